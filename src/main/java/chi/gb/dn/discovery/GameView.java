/*
 * Runs the lobby for a networked card table. It builds the menu and table layouts, tracks who is
 * seated, and hands off to a game screen once the host starts play. The host keeps one reader
 * thread per peer socket (B, C, D); each asks its peer for a photo, stores the reply and
 * rebroadcasts the two rule flags. A joined client keeps one reader on socketA that reacts to
 * foto, stol, game and play frames. Whenever seating changes, sendStatus builds a "stol_" list
 * that goes to every peer and also to the host's own showKnockLog. Starting play runs from
 * removeTopView to the play frames, then each peer's "over_", then startRemoteGame, which sets
 * restarting so that prepareHide leaves the sockets open.
 */
package chi.gb.dn.discovery;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import ads.overlay.CardTableView;
import ads.overlay.DurakUtils;
import ads.overlay.MainActivity;
import ads.overlay.R;
import app.ads.view.OverlayPanel;
import app.widgets.DeviceListPanel;
import app.widgets.NetworkBadge;
import app.widgets.SpinnerView;
import app.widgets.Strings;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

/**
 * Lobby panel for one table of up to four seats over Bluetooth (connection type 1) or plain
 * sockets (any other type). The host talks to peers through socketB, socketC and socketD, and a
 * joined client talks to the host through socketA. Frames are tagged with a four-letter word and
 * '_': "foto", "stol", "game", "play" and "over".
 */
public class GameView extends OverlayPanel {

    /**
     * Player list text, rewritten by showKnockLog. It is built in the constructor's first try
     * block, so if that block fails the constructor returns and every widget stays null.
     */
    private TextView logView;
    /**
     * Host-only start button, shown with code 3 in showGameView and switched to code 1 after one
     * click.
     */
    private NetworkBadge sendButton;
    /**
     * Its code works as a mode: 1 in the menu, 51 after setCaption gets a non-empty caption, and
     * 40 at the table, where a click opens the stats dialog.
     */
    NetworkBadge cancelButton;
    /**
     * Shows code 17 or 18 to match teamGame.
     */
    private NetworkBadge toggleAButton;
    /**
     * Shows code 15 or 16 to match transferVariant.
     */
    private NetworkBadge toggleBButton;

    /**
     * Device list, shown only in the menu layout and cleared each time showMenu runs.
     */
    DeviceListPanel menuView;
    /**
     * Busy indicator, shown in the menu and for a client waiting at a table.
     */
    SpinnerView spinnerView;

    /**
     * Only handleRemoteMove assigns it, and only to true.
     */
    boolean joinAnswered;
    boolean joinAccepted;

    /**
     * Screen state. 5 is the menu, 6 is hosting (entered from 5 through setActive(true)) and 7 is
     * joined to a host (entered from 5 when the first "stol" list arrives). showMenu sets it back
     * to 5, and host-only paths test for 6.
     */
    int stage = 5;

    /**
     * Number of seats filled, taken from the first field of each "stol" list and reset to 0 by
     * showMenu. Toggle A refuses to change while it is below 4.
     */
    private int tablePlayerCount = 0;

    GameView(int connectionType) {
        super(2);

        float cellWidth;
        float cellHeight;
        float buttonTop;

        try {
            // Stored before any layout work. Every socket cast and the icon choice in onDraw
            // branch on it, with 1 meaning Bluetooth.
            this.connectionType = connectionType;

            // The layout grid is nine equal columns across the panel, with square cells.
            cellWidth = getWidth() / 9f;
            cellHeight = cellWidth;

            // Leaves room for three button rows of cellSize with gaps of cellSize/5, ending
            // half a cell above the bottom. For example, with cellSize 100 the rows start at
            // buttonTop, +120 and +240, and the last ends at buttonTop + 340.
            buttonTop = getHeight() - cellHeight / 2f - DurakUtils.cellSize * 3 - DurakUtils.cellSize / 5f * 2f;

            logView = DurakUtils.addTextView(null, cellWidth * 3, cellHeight, cellWidth * 5.5f, cellHeight * 4, "", 6, true);

        } catch (Throwable ex) {
            DurakUtils.logDebug("dJ_", ex);
            return;
        }

        try {
            // For example, height 1600, cell width 100 and cellSize 100 give 1600 - 150 - 120 =
            // 1330, which is passed as the list panel's last argument.
            float buttonX = (float) ((double) getHeight() - (double) cellHeight * 1.5D - 1.2 * (double) DurakUtils.cellSize);
            menuView = DurakUtils.addDeviceListPanel(null, this, cellWidth * 3, cellWidth, cellWidth * 5.5f, buttonX);
            toggleAButton = DurakUtils.addButton(null, this, cellWidth * 3.0F, buttonTop, cellWidth * 4.5f, DurakUtils.cellSize, 17, R.drawable.but_1);
            float secondRowTop = buttonTop + (DurakUtils.cellSize + DurakUtils.cellSize / 5f);
            // The starting code follows the current transferVariant. Toggle A is not set here and
            // shows 17 once showGameView runs, which matches teamGame being cleared below.
            toggleBButton = DurakUtils.addButton(null, this, cellWidth * 3.0F, secondRowTop, cellWidth * 4.5f, DurakUtils.cellSize, DurakUtils.transferVariant ? 16 : 15, R.drawable.but_2);


            float sendButtonX = cellWidth * 7.5f;

            // A square button one cellSize wide on the second row, set one ninth of a cell right
            // of column 7.5.
            sendButton = DurakUtils.addButton(null, this, sendButtonX + DurakUtils.cellSize / 9f, secondRowTop, DurakUtils.cellSize, DurakUtils.cellSize, 3, R.drawable.but_r);
            float thirdRowTop = secondRowTop + (DurakUtils.cellSize + DurakUtils.cellSize / 5f);
            cancelButton = DurakUtils.addButton(null, this, cellWidth * 3.0F, thirdRowTop, cellWidth * 4.5f, DurakUtils.cellSize, 1, R.drawable.but_1);


            // The spinner is half a cellSize square, inset a quarter cell on each side. That
            // centres it in the cellSize square below the send button, on the third row.
            spinnerView = DurakUtils.addSpinnerView(null, sendButtonX + DurakUtils.cellSize / 4f, thirdRowTop + DurakUtils.cellSize / 4f, DurakUtils.cellSize / 2f, DurakUtils.cellSize / 2f);


            // Team play needs four players, so each new lobby starts with it off. Sockets left
            // from an earlier table are closed before the menu appears.
            DurakUtils.teamGame = false;
            GameLink.closeAllSockets();
            BluetoothPeer.sendGameFlags();
            showMenu();
        } catch (Throwable ex) {
            DurakUtils.logDebug("dJ_", ex);
        }

    }

    /**
     * Host-only broadcast of both toggles as "game_<ads>_<debug>_", where '1' means on.
     * showDevices reads the same two fields.
     */
    private void sendGameFlags() {
        // teamGame is written first and transferVariant second, the same order in which
        // applyReadyStates reads them.
        if (stage == 6)
            sendToAll("game_" + (DurakUtils.teamGame ? "1_" : "0_") + (DurakUtils.transferVariant ? "1_" : "0_"));
    }

    /**
     * Host only. Sends "play_<seat>_..." to each peer in seat order B, C, D. After each send it
     * waits up to 200 × 50 ms = 10 s for that peer's "over_" to lower pendingPeers, then starts its
     * own game as seat 1.
     */
    void removeTopView() {

        // Runs on its own thread because it sleeps while waiting for acknowledgements.
        new Thread() {
            @Override
            public void run() {

                try {
                    if (stage != 6) {
                        return;
                    }

                    // pendingPeers starts as the number of peers. Seats fill C, then D, then B, so
                    // an occupied B means three peers and an occupied D means two.
                    DurakUtils.pendingPeers = 1;

                    // With only C seated the value stays 1, so that peer's single "over_" takes it
                    // to 0.
                    if (DurakUtils.socketB != null) DurakUtils.pendingPeers = 3;
                    else if (DurakUtils.socketD != null) DurakUtils.pendingPeers = 2;

                    // The common tail of every play frame: the deck code, then '1' or '0' from
                    // userMale joined to the host's name, then the three stored peer names. Empty
                    // seats add empty fields.
                    String gameParams = DurakUtils.buildDeckCode() + (DurakUtils.userMale ? "_1" : "_0") + DurakUtils.userName + "_" + nameB + "_" + nameC + "_" + nameD;

                    if (DurakUtils.socketB != null) {

                        // A snapshot for the wait loop. That peer's reader thread lowers
                        // pendingPeers when its "over_" arrives, which ends the wait.
                        int previousFlag = DurakUtils.pendingPeers;
                        // The seat number is 2 for B, 3 for C and 4 for D. The peer's
                        // startRemoteGame reads it back as parts[0].
                        GameLink.sendBytesToSocket(false, ("play_2_" + gameParams).getBytes(), DurakUtils.socketB);

                        // The wait ends as soon as pendingPeers moves by any amount or the time runs
                        // out. A peer that never answers only delays the next send.
                        for (int i = 0; previousFlag == DurakUtils.pendingPeers && i < 200; ++i) {
                            try {
                                Thread.sleep(50L);
                            } catch (Throwable ignored) {
                            }
                        }
                    }

                    if (DurakUtils.socketC != null) {

                        int previousFlag = DurakUtils.pendingPeers;
                        GameLink.sendBytesToSocket(false, ("play_3_" + gameParams).getBytes(), DurakUtils.socketC);

                        for (int i = 0; previousFlag == DurakUtils.pendingPeers && i < 200; ++i) {
                            try {
                                Thread.sleep(50L);
                            } catch (Throwable ignored) {
                            }
                        }
                    }

                    if (DurakUtils.socketD != null) {

                        int previousFlag = DurakUtils.pendingPeers;
                        GameLink.sendBytesToSocket(false, ("play_4_" + gameParams).getBytes(), DurakUtils.socketD);

                        for (int i = 0; previousFlag == DurakUtils.pendingPeers && i < 200; ++i) {
                            try {
                                Thread.sleep(50L);
                            } catch (Throwable ignored) {
                            }
                        }
                    }

                    // The host takes seat 1 with the same fields. Its role is 1 over Bluetooth and
                    // 3 otherwise, the same rule clients apply when they receive play.
                    startRemoteGame(("1_" + gameParams).split("_"), 1 != GameView.this.connectionType ? 3 : 1);

                } catch (Throwable ex) {
                    DurakUtils.logException("djps", ex);
                }
            }
        }.start();
    }

    /**
     * Toggle codes flip with state. Clicking 15 sets transferVariant and shows 16, and clicking 16
     * clears it and shows 15. Codes 17 and 18 do the same for teamGame. Only the host (stage 6)
     * may toggle, and toggle A also needs four players.
     */
    @Override
    public void onButtonClick(View targetButton, int buttonCode) {

        try {
            switch (buttonCode) {

                case 3:
                    if (stage != 6) {
                        return;
                    }
                    // Code 1 has no case here, so later clicks do nothing and play is sent only
                    // once.
                    sendButton.setButtonId(1);
                    removeTopView();
                    break;

                case 40:
                    // The cancel button carries this code while the table layout is shown.
                    DurakUtils.gameContext.showStatsDialog(true);
                    break;

                case 51:
                    // Reached only after setCaption switched the button to 51. The button goes
                    // back to 1 and the spinner starts.
                    cancelButton.setButtonId(1);
                    setSpinner(true);
                    break;

                case 15:
                case 16:
                    if (stage != 6) {
                        return;
                    }
                    // The flag is set from the clicked code rather than flipped, so the shown code
                    // and the flag always agree afterwards. sendGameFlags then passes the new
                    // value to the peers.
                    DurakUtils.transferVariant = buttonCode != 16;
                    ((NetworkBadge) targetButton).setButtonId(DurakUtils.transferVariant ? 16 : 15);
                    sendGameFlags();
                    break;

                case 17:
                case 18:
                    if (stage != 6) {
                        return;
                    }
                    // Team play is refused below four players. showKnockLog also forces it off
                    // when the count drops below four.
                    if (tablePlayerCount < 4) {
                        return;
                    }
                    DurakUtils.teamGame = buttonCode != 18;
                    ((NetworkBadge) targetButton).setButtonId(DurakUtils.teamGame ? 18 : 17);
                    sendGameFlags();
                    break;
            }
        } catch (Throwable ex) {
            DurakUtils.logDebug("djb", ex);
        }

    }

    /**
     * Answers a foto request by sending the saved photo, scaled to photoSize, through
     * GameLink.sendPhoto. If there is no file, the file doesn't decode or anything throws, it
     * sends "foto_0_" instead. The hosts' readers take that '0' after the tag as "no photo". The
     * fallback goes through sendToAll, so it reaches every open socket rather than only
     * targetSocket.
     */
    void sendPhotoTo(Object targetSocket) {

        try {
            // The photo is read from foto.png in the app's private files directory.
            File file = new File(getContext().getFilesDir(), "foto.png");
            if (file.exists()) {
                Bitmap rawBitmap = DurakUtils.decodeFileScaled(file.getAbsolutePath(), DurakUtils.photoSize, DurakUtils.photoSize);
                if (rawBitmap != null) {
                    GameLink.sendPhoto("foto_", 5, rawBitmap, targetSocket);
                    return;
                }
            }
        } catch (Throwable ex) {
            DurakUtils.logDebug("djmf", ex);
        }

        sendToAll("foto_0_");
    }

    /**
     * A non-empty caption switches the cancel button to code 51. A null or empty caption changes
     * nothing.
     */
    @Override
    public void setCaption(String caption) {

        if (caption != null && caption.length() > 0) {
            cancelButton.setButtonId(51);
        }

    }

    /**
     * Activation while in the menu makes this device the host, with stage 6 and the table layout.
     * In any other stage, or on deactivation, nothing happens.
     */
    @Override
    protected void setActive(boolean active) {

        if (active && (stage == 5)) {
            stage = 6;
            showGameView();
        }

    }

    /**
     * The client's handling of a "game" frame: parts[0] and parts[1] are the host's teamGame and
     * transferVariant. The work is posted to the main thread because it updates buttons.
     */
    void applyReadyStates(final String[] parts) {

        new Handler(DurakUtils.gameContext.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (parts.length < 2) {
                        DurakUtils.reportError("dJ_Mg", "arr");
                        return;
                    }

                    // 49 is the character '1'. Any other first character, including '0', means
                    // off. An empty field throws at charAt and is logged.
                    DurakUtils.teamGame = parts[0].charAt(0) == 49;
                    DurakUtils.transferVariant = parts[1].charAt(0) == 49;

                    toggleAButton.setButtonId(DurakUtils.teamGame ? 18 : 17);
                    toggleBButton.setButtonId(DurakUtils.transferVariant ? 16 : 15);


                } catch (Throwable ex) {
                    DurakUtils.logDebug("djmg", ex);
                }
            }
        });
    }

    /**
     * parts[0] is the seat (1–4) and picks SlotOne to SlotFour. parts[1..4] go to showScreen, and
     * parts[5..8] become the extra args (parts[8] is optional). Fewer than 8 parts or a seat
     * outside 1–4 is reported and nothing starts.
     */
    void startRemoteGame(final String[] parts, final int localPlayerRole) {

        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (parts.length < 8) {
                        DurakUtils.reportError("djmp", "arr_" + parts.length);
                        return;
                    }

                    int gameType = Integer.parseInt(parts[0]);
                    if (gameType >= 1 && gameType <= 4) {

                        // restarting stops prepareHide from closing the sockets and from making
                        // the Bluetooth sendGameFlags call.
                        restarting = true;
                        GameView.this.prepareHide();

                        // For example, eight parts whose last three are "x", "y" and "z" give
                        // "x_y_z__". A ninth part fills the empty slot before the final '_'.
                        String additionalArgs = parts[5] + "_" + parts[6] + "_" + parts[7] + "_" + (parts.length >= 9 ? parts[8] : "") + "_";

                        // Captured before showScreen so that the poll below can tell when
                        // DurakUtils.gameContext has been replaced.
                        final CardTableView previousTable = DurakUtils.gameContext;
                        GameLink currentGame = null;

                        switch (gameType) {
                            case 1:
                                currentGame = new SlotOne(GameView.this.getContext(), localPlayerRole, additionalArgs);
                                break;

                            case 2:
                                currentGame = new SlotTwo(GameView.this.getContext(), localPlayerRole, additionalArgs);
                                break;

                            case 3:
                                currentGame = new SlotThree(GameView.this.getContext(), localPlayerRole, additionalArgs);
                                break;

                            case 4:
                                currentGame = new SlotFour(GameView.this.getContext(), localPlayerRole, additionalArgs);
                        }

                        ((MainActivity) getContext()).showScreen(currentGame, parts[1] + "_" + parts[2] + "_" + parts[3] + "_" + parts[4] + "_");


                        // Only the host holds peer photos, so a client stops here.
                        if (stage != 6) {
                            return;
                        }

                        // Polls up to 300 × 300 ms = 90 s for showScreen to install a new table,
                        // then applies the photos on the main thread.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // wait until the new table has replaced the previous one
                                    for (int i = 0; previousTable == DurakUtils.gameContext && i < 300; ++i) {
                                        try {
                                            Thread.sleep(300L);
                                        } catch (Throwable ignored) {
                                        }
                                    }

                                    new Handler(getContext().getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Each photo goes to its seat's slot, rotated 270, 0
                                                // and 90 degrees for B, C and D. A seat whose photo
                                                // never arrived is skipped. If the 90 s poll ran
                                                // out, the avatars go to whatever gameContext is
                                                // current at that point.
                                                if (DurakUtils.socketB != null && photoB != null) {
                                                    DurakUtils.gameContext.slotView2.setAvatar(photoB, 270f);
                                                }

                                                if (DurakUtils.socketC != null && photoC != null) {
                                                    DurakUtils.gameContext.slotView3.setAvatar(photoC, 0f);
                                                }

                                                if (DurakUtils.socketD != null && photoD != null) {
                                                    DurakUtils.gameContext.slotView4.setAvatar(photoD, 90f);
                                                }

                                            } catch (Throwable ex) {
                                                DurakUtils.logException("djmp3", ex);
                                            }
                                        }
                                    });
                                } catch (Throwable ex) {
                                    DurakUtils.logException("djmp2", ex);
                                }
                            }
                        }.start();
                    } else {
                        DurakUtils.reportError("djmp", "ind_" + gameType);
                    }
                } catch (Throwable ex) {
                    DurakUtils.logException("djmp", ex);
                }

            }
        });
    }

    /**
     * A payload under two characters, or one that arrives while a knock dialog is already open, is
     * not shown and only sets joinAnswered. Otherwise the first character and the remainder go to
     * the dialog.
     */
    void handleRemoteMove(String payload) {

        if (payload.length() < 2) {
            this.joinAnswered = true;
        } else if (DurakUtils.gameContext.knockDialog != null) {
            this.joinAnswered = true;
        } else {
            DurakUtils.gameContext.showKnockDialog(payload.charAt(0), payload.substring(1));
        }
    }

    /**
     * Shows a "stol" seat list, where parts[0] is the player count and the other parts are names
     * in seat order. The host calls it with its own list from sendStatus, and a client calls it
     * from its socketA reader.
     */
    void showKnockLog(final String[] parts) {

        new Handler(this.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {
                    // split drops trailing empty strings, so "1_Ann_" gives ["1", "Ann"] and takes
                    // this branch. The panel goes back to the menu, discovery restarts and toast
                    // 45 is shown.
                    if (parts.length < 3) {
                        setSpinner(false);
                        showMenu();
                        toggleDiscovery(true);
                        DurakUtils.showToast(45, 0);
                        return;
                    }

                    // The first list to reach a device that is still in the menu marks it as
                    // joined to a host.
                    if (stage == 5) {
                        stage = 7;
                        showGameView();

                        try {
                            Thread.sleep(100L);
                        } catch (Throwable ignored) {
                        }
                    }

                    float cellWidth = GameView.this.getWidth() / 9f;
                    float cellHeight = GameView.this.getHeight() - 2f * cellWidth - cellWidth - DurakUtils.cellSize * 3;
                    // onDraw uses textSize as the text size, so this ratio is about how many
                    // log lines fit. For example, with width 900, height 1600, cellSize 100 and
                    // textSize 40: (1000 - 40) / 40 = 24, which is not narrow, so a blank line
                    // follows the title.
                    boolean isNarrowScreen = (float) (cellHeight - (double) DurakUtils.cellSize * 0.4D) / DurakUtils.textSize < 7;

                    int previousPlayerCount = tablePlayerCount;

                    // A non-numeric count throws and is logged. The list text then stays as it
                    // was.
                    tablePlayerCount = Integer.parseInt(parts[0]);

                    StringBuilder logBuilder = new StringBuilder(Strings.get(68) + "\r\n" + (isNarrowScreen ? "" : "\r\n"));

                    int currentIndex;
                    // Always four numbered rows. With tablePlayerCount 2 they are: "1 - A", "2 - B", "3
                    // - <waiting text>", "4 -". With four players no waiting row is added.
                    for (currentIndex = 1; currentIndex <= tablePlayerCount && currentIndex < parts.length; ++currentIndex) {
                        logBuilder.append(String.format(Locale.US, "%d - %s \r\n", currentIndex, parts[currentIndex]));
                    }

                    if (currentIndex <= 4) {
                        logBuilder.append(String.format(Locale.US, "%d - %s \r\n", currentIndex++, Strings.get(66)));
                    }

                    for (; currentIndex <= 4; ++currentIndex) {
                        logBuilder.append(String.format(Locale.US, "%d -    \r\n", currentIndex));
                    }

                    GameView.this.logView.setText(logBuilder.toString());

                    // Fewer than four players cannot play as teams, so the flag is cleared and
                    // toggle A is reset here on every device.
                    if (tablePlayerCount < 4) {
                        DurakUtils.teamGame = false;
                        toggleAButton.setButtonId(17);
                    }

                    // A higher count means someone joined. The host resends the flags so the
                    // newcomer sees the current rules, and a client plays the knock sound. A lower
                    // count triggers neither.
                    if (previousPlayerCount < tablePlayerCount) {
                        if (stage == 6) {
                            sendGameFlags();
                        } else {
                            ((MainActivity) GameView.this.getContext()).playRaw(R.raw.knock);
                        }
                    }

                } catch (Throwable ex) {
                    DurakUtils.logDebug("djms", ex);
                }

            }
        });
    }

    /**
     * Tears down the lobby. It interrupts the four reader threads, whose loops check the interrupt
     * flag before each read, then stops the spinner and calls the listener and discovery hooks
     * with false. Sockets are closed only when no game is starting.
     */
    @Override
    public void prepareHide() {

        try {
            if (primaryThread != null) {
                primaryThread.interrupt();
                primaryThread = null;
            }

            if (secondaryThread != null) {
                secondaryThread.interrupt();
                secondaryThread = null;
            }

            if (tertiaryThread != null) {
                tertiaryThread.interrupt();
                tertiaryThread = null;
            }

            if (quaternaryThread != null) {
                quaternaryThread.interrupt();
                quaternaryThread = null;
            }

            if (spinnerView != null) {
                spinnerView.setAnimating(false);
            }

            this.toggleListener(false);
            this.toggleDiscovery(false);

            if (!this.restarting) {
                GameLink.closeAllSockets();
                // This follow-up call is made only for Bluetooth.
                if (1 == this.connectionType) BluetoothPeer.sendGameFlags();
            }

        } catch (Throwable ex) {
            DurakUtils.logDebug("djcl", ex);
        }

    }

    /**
     * Writes the same frame to every non-null socket from A to D on a new thread, so callers on
     * the main thread don't block. All writes share one try block, so an exception on one socket
     * skips the sockets after it.
     */
    void sendToAll(final String data) {

        new Thread() {
            @Override
            public void run() {

                try {
                    if (DurakUtils.socketA != null) {
                        GameLink.writeFrame(false, data.getBytes(), 1 == GameView.this.connectionType ? ((BluetoothSocket) DurakUtils.socketA).getOutputStream() : ((Socket) DurakUtils.socketA).getOutputStream());
                    }

                    if (DurakUtils.socketB != null) {
                        GameLink.writeFrame(false, data.getBytes(), 1 == GameView.this.connectionType ? ((BluetoothSocket) DurakUtils.socketB).getOutputStream() : ((Socket) DurakUtils.socketB).getOutputStream());
                    }

                    if (DurakUtils.socketC != null) {
                        GameLink.writeFrame(false, data.getBytes(), 1 == GameView.this.connectionType ? ((BluetoothSocket) DurakUtils.socketC).getOutputStream() : ((Socket) DurakUtils.socketC).getOutputStream());
                    }

                    if (DurakUtils.socketD != null) {
                        GameLink.writeFrame(false, data.getBytes(), 1 == GameView.this.connectionType ? ((BluetoothSocket) DurakUtils.socketD).getOutputStream() : ((Socket) DurakUtils.socketD).getOutputStream());
                    }
                } catch (Throwable ex) {
                    DurakUtils.logException("djW", ex);
                }

            }
        }.start();
    }

    void toggleListener(boolean start) {
    }

    /**
     * Rebuilds the menu layout on the main thread. Resetting stage to 5 is what lets a later
     * setActive(true) or stol list move it to 6 or 7 again.
     */
    void showMenu() {

        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {
                    tablePlayerCount = 0;
                    stage = 5;
                    removeAllViews();
                    addView(menuView);
                    menuView.clearList();
                    addView(cancelButton);
                    cancelButton.setButtonId(1);
                    addView(spinnerView);
                } catch (Throwable ex) {
                    DurakUtils.logDebug("djls", ex);
                }
            }
        });
    }

    void toggleDiscovery(boolean start) {
    }

    /**
     * Decoded on the first draw for connection types 1 to 3, then reused.
     */
    private Bitmap iconBitmap;

    /**
     * Builds the table layout for stages 6 and 7 on the main thread. The runnable reads stage only
     * when it runs, so callers set stage first. The host gets the start button, and a joined
     * client gets the running spinner instead.
     */
    void showGameView() {

        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {
                    toggleDiscovery(false);
                    setSpinner(false);
                    removeAllViews();
                    addView(logView);
                    addView(toggleAButton);
                    // Resets the display to team play off, regardless of the current teamGame
                    // value.
                    toggleAButton.setButtonId(17);
                    addView(toggleBButton);
                    addView(cancelButton);
                    cancelButton.setButtonId(40);

                    if (stage == 6) {
                        addView(sendButton);
                        sendButton.setButtonId(3);
                    }

                    if (stage == 7) {
                        addView(spinnerView);
                        setSpinner(true);
                    }
                } catch (Throwable ex) {
                    DurakUtils.logDebug("djss", ex);
                }

            }
        });
    }

    /**
     * Callable from any thread, because the change is posted to the main looper. It reaches that
     * looper through DurakUtils.gameContext.
     */
    void setSpinner(final boolean state) {

        new Handler(DurakUtils.gameContext.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {
                    spinnerView.setAnimating(state);
                } catch (Throwable ex) {
                    DurakUtils.logDebug("dJ_Sp", ex);
                }

            }
        });
    }

    /**
     * Host only. It counts itself plus each seated peer and lists names in C, D, B order. For
     * example, host Ann with C holding "1Bob" sends "stol_2_Ann_Bob_" to all peers and shows ["2",
     * "Ann", "Bob"] locally.
     */
    void sendStatus() {

        try {
            if (stage != 6) return;

            StringBuilder statusBuilder = new StringBuilder(DurakUtils.userName + "_");

            int playersReady = 1;

            if (DurakUtils.socketC != null) {
                ++playersReady;
                // substring(1) drops the single character stored in front of each peer name.
                statusBuilder.append(nameC.substring(1)).append("_");
            }

            if (DurakUtils.socketD != null) {
                ++playersReady;
                statusBuilder.append(nameD.substring(1)).append("_");
            }

            if (DurakUtils.socketB != null) {
                ++playersReady;
                statusBuilder.append(nameB.substring(1)).append("_");
            }

            String response = "stol_" + playersReady + "_" + statusBuilder.toString();

            sendToAll(response);
            // substring(5) strips "stol_", so the host's own view parses exactly what the clients
            // receive.
            showKnockLog(response.substring(5).split("_"));

        } catch (Throwable ex) {
            DurakUtils.logException("djsd", ex);
        }

    }

    void endGame() {
        idleFlag = false;
        setSpinner(false);
        DurakUtils.showToast(58, 1);
        toggleDiscovery(true);
    }

    boolean idleFlag;
    Thread serverThread = null;
    Thread primaryThread = null;
    private Thread secondaryThread = null;
    private Thread tertiaryThread = null;
    private Thread quaternaryThread = null;
    boolean discovering = false;
    /**
     * Set by startRemoteGame just before prepareHide, so the sockets stay open when the game
     * screen is shown. Nothing in this class clears it.
     */
    private boolean restarting = false;

    /**
     * Client reader on socketA. It replaces any earlier reader, then handles one frame at a time
     * until the link drops, a play frame arrives or the thread is interrupted.
     */
    void startPrimaryReceiver() {

        if (primaryThread != null) {
            primaryThread.interrupt();
            primaryThread = null;
        }

        if (DurakUtils.socketA == null) {
            DurakUtils.reportError("djr12", "so");
        } else {
            primaryThread = new Thread() {
                @Override
                public void run() {

                    try {
                        InputStream inStream;
                        OutputStream outStream;

                        if (1 == GameView.this.connectionType) {
                            inStream = ((BluetoothSocket) DurakUtils.socketA).getInputStream();
                            outStream = ((BluetoothSocket) DurakUtils.socketA).getOutputStream();
                        } else {
                            inStream = ((Socket) DurakUtils.socketA).getInputStream();
                            outStream = ((Socket) DurakUtils.socketA).getOutputStream();
                        }

                        try {
                            while (!Thread.currentThread().isInterrupted()) {
                                String content;
                                byte[] parsed = GameLink.readFrame(inStream);
                                // The last three bytes of a frame are not part of the message. A
                                // message shorter than five bytes, too short for a tag and '_', is
                                // handled as a lost link.
                                int setEvent = parsed.length - 3;

                                if (setEvent < 5) {
                                    // The socket is closed and the panel reset to the menu only
                                    // while the socket is still reported alive. Otherwise the
                                    // reader just ends.
                                    if (DurakUtils.socketA != null && !GameLink.isSocketDead(DurakUtils.socketA)) {
                                        GameLink.closeSocket(DurakUtils.socketA);
                                        GameView.this.toggleListener(true);
                                        GameView.this.showMenu();
                                        GameView.this.toggleDiscovery(true);
                                        DurakUtils.showToast(45, 1);
                                    }
                                    return;
                                }

                                // Exactly five bytes is a bare tag. Only "foto_" is acted on here,
                                // by sending this device's photo to the host.
                                if (setEvent == 5) {
                                    if (parsed[0] == 'f' && parsed[1] == 'o' && parsed[2] == 't' && parsed[3] == 'o') {
                                        GameView.this.sendPhotoTo(DurakUtils.socketA);
                                    }
                                    continue;
                                }

                                if (parsed[0] == 's' && parsed[1] == 't' && parsed[2] == 'o' && parsed[3] == 'l') {
                                    // The payload starts at index 5, after the four-letter tag and
                                    // its '_'.
                                    content = new String(parsed, 5, setEvent - 5);
                                    GameView.this.showKnockLog(content.split("_"));
                                    continue;
                                }

                                if (parsed[0] == 'g' && parsed[1] == 'a' && parsed[2] == 'm' && parsed[3] == 'e') {
                                    content = new String(parsed, 5, setEvent - 5);
                                    GameView.this.applyReadyStates(content.split("_"));
                                    continue;
                                }

                                if (parsed[0] == 'p' && parsed[1] == 'l' && parsed[2] == 'a' && parsed[3] == 'y') {
                                    // Acknowledges before starting, which lowers the host's
                                    // pendingPeers and ends its wait for this seat. The reader
                                    // then returns and stops reading socketA.
                                    GameLink.writeFrame(false, "over_".getBytes(), outStream);
                                    content = new String(parsed, 5, setEvent - 5);
                                    GameView.this.startRemoteGame(content.split("_"), GameView.this.connectionType != 1 ? 3 : 1);
                                    return;
                                }
                            }
                        } catch (Throwable ex) {
                            DurakUtils.logDebug("djr1", ex);
                        }

                    } catch (Throwable ex) {
                        DurakUtils.logException("djr13", ex);
                    }

                }
            };
            primaryThread.start();
        }

    }

    Object selectedItem = null;
    Object listenSocket = null;

    Object[] foundItems = null;
    private int connectionType;
    String nameB = "";
    String nameC = "";
    String nameD = "";

    /**
     * Host reader for seat B, with the same frame lengths and tag checks as the client reader.
     */
    void startSecondaryReceiver() {

        if (secondaryThread != null) {
            secondaryThread.interrupt();
            secondaryThread = null;
        }

        if (DurakUtils.socketB == null) {
            DurakUtils.reportError("djr22", "so");
        } else {
            secondaryThread = new Thread() {
                @Override
                public void run() {

                    try {
                        InputStream inStream;
                        OutputStream outStream;

                        if (1 == GameView.this.connectionType) {
                            inStream = ((BluetoothSocket) DurakUtils.socketB).getInputStream();
                            outStream = ((BluetoothSocket) DurakUtils.socketB).getOutputStream();
                        } else {
                            inStream = ((Socket) DurakUtils.socketB).getInputStream();
                            outStream = ((Socket) DurakUtils.socketB).getOutputStream();
                        }

                        try {
                            // Asks for the peer's photo first. The peer answers through
                            // sendPhotoTo with a photo frame or "foto_0_".
                            GameLink.writeFrame(false, "foto_".getBytes(), outStream);

                            while (!Thread.currentThread().isInterrupted()) {
                                byte[] parsed = GameLink.readFrame(inStream);
                                int setEvent = parsed.length - 3;
                                if (setEvent < 5) {
                                    // B leaving frees only its own seat. No other seat moves, and
                                    // the new list goes out through sendStatus.
                                    if (DurakUtils.socketB != null) {
                                        GameLink.closeSocket(DurakUtils.socketB);
                                        nameB = "";
                                        GameView.this.sendStatus();
                                    }

                                    return;
                                }

                                if (setEvent == 5) {
                                    if (parsed[0] == 'o' && parsed[1] == 'v' && parsed[2] == 'e' && parsed[3] == 'r') {
                                        // A peer's acknowledgement of "play". Lowering pendingPeers
                                        // releases the host's wait in removeTopView, and this
                                        // reader ends.
                                        --DurakUtils.pendingPeers;
                                        return;
                                    }
                                } else if (parsed[0] == 'f' && parsed[1] == 'o' && parsed[2] == 't' && parsed[3] == 'o') {
                                    // A '0' right after the tag means the peer has no photo, so
                                    // photoB keeps its earlier value.
                                    if (parsed[5] != '0') {
                                        photoB = BitmapFactory.decodeByteArray(parsed, 5, setEvent - 5);
                                    }

                                    // Sent after every photo reply, so a newly seated peer learns
                                    // the current toggles.
                                    GameView.this.sendGameFlags();
                                }
                            }
                        } catch (Throwable ex) {
                            DurakUtils.logDebug("djr2", ex);
                        }
                    } catch (Throwable ex) {
                        DurakUtils.logException("djr23", ex);
                    }

                }
            };
            secondaryThread.start();
        }

    }

    private Bitmap photoB = null;

    /**
     * Host reader for seat C, with the same frame handling as seat B. A departure here shifts the
     * remaining peers up.
     */
    void startTertiaryReceiver() {

        if (tertiaryThread != null) {
            tertiaryThread.interrupt();
            tertiaryThread = null;
        }

        if (DurakUtils.socketC == null) {
            DurakUtils.reportError("djr32", "so");
        } else {
            tertiaryThread = new Thread() {
                @Override
                public void run() {

                    try {
                        InputStream inStream;
                        OutputStream outStream;

                        if (1 == GameView.this.connectionType) {
                            inStream = ((BluetoothSocket) DurakUtils.socketC).getInputStream();
                            outStream = ((BluetoothSocket) DurakUtils.socketC).getOutputStream();
                        } else {
                            inStream = ((Socket) DurakUtils.socketC).getInputStream();
                            outStream = ((Socket) DurakUtils.socketC).getOutputStream();
                        }

                        try {
                            GameLink.writeFrame(false, "foto_".getBytes(), outStream);

                            while (!Thread.currentThread().isInterrupted()) {
                                byte[] parsed = GameLink.readFrame(inStream);
                                int setEvent = parsed.length - 3;
                                if (setEvent < 5) {
                                    if (DurakUtils.socketC != null) {
                                        GameLink.closeSocket(DurakUtils.socketC);
                                        // D's socket takes seat C. If D was empty too, nobody is
                                        // left, and the host goes back to the menu with toast 45.
                                        DurakUtils.socketC = DurakUtils.socketD;
                                        if (DurakUtils.socketC == null) {
                                            GameView.this.showMenu();
                                            GameView.this.toggleDiscovery(true);
                                            DurakUtils.showToast(45, 1);
                                            return;
                                        }

                                        // move the remaining players up one seat
                                        nameC = nameD;
                                        // This reads the new socketC and interrupts the current
                                        // thread, which returns right afterwards. The new reader
                                        // asks the moved peer for its photo again, so photoC is
                                        // not copied from photoD.
                                        startTertiaryReceiver();
                                        if (quaternaryThread != null) {
                                            quaternaryThread.interrupt();
                                            quaternaryThread = null;
                                        }

                                        nameD = "";
                                        // B then moves into D, keeping seats filled in C, D, B
                                        // order. For example, with C, D and B seated and C
                                        // leaving, the old D becomes C, the old B becomes D, and B
                                        // is left empty.
                                        DurakUtils.socketD = DurakUtils.socketB;
                                        if (DurakUtils.socketD != null) {
                                            nameD = nameB;
                                            startQuaternaryReceiver();
                                            if (secondaryThread != null) {
                                                secondaryThread.interrupt();
                                                secondaryThread = null;
                                            }

                                            DurakUtils.socketB = null;
                                            nameB = "";
                                        }

                                        // The count drops by one, and the new list goes to every
                                        // remaining peer.
                                        GameView.this.sendStatus();
                                    }

                                    return;
                                }

                                if (setEvent == 5) {
                                    if (parsed[0] == 'o' && parsed[1] == 'v' && parsed[2] == 'e' && parsed[3] == 'r') {
                                        --DurakUtils.pendingPeers;
                                        return;
                                    }
                                } else if (parsed[0] == 'f' && parsed[1] == 'o' && parsed[2] == 't' && parsed[3] == 'o') {
                                    if (parsed[5] != '0') {
                                        photoC = BitmapFactory.decodeByteArray(parsed, 5, setEvent - 5);
                                    }

                                    GameView.this.sendGameFlags();
                                }
                            }
                        } catch (Throwable ex) {
                            DurakUtils.logDebug("djr3", ex);
                        }
                    } catch (Throwable ex) {
                        DurakUtils.logException("djr33", ex);
                    }

                }
            };
            tertiaryThread.start();
        }

    }

    private Bitmap photoC = null;

    void startQuaternaryReceiver() {

        if (quaternaryThread != null) {
            quaternaryThread.interrupt();
            quaternaryThread = null;
        }

        if (DurakUtils.socketD == null) {
            DurakUtils.reportError("djr42", "so");
        } else {
            // Host reader for seat D, with the same frame handling. On departure, only B moves.
            quaternaryThread = new Thread() {
                @Override
                public void run() {

                    try {
                        InputStream inStream;
                        OutputStream outStream;

                        if (1 == GameView.this.connectionType) {
                            inStream = ((BluetoothSocket) DurakUtils.socketD).getInputStream();
                            outStream = ((BluetoothSocket) DurakUtils.socketD).getOutputStream();
                        } else {
                            inStream = ((Socket) DurakUtils.socketD).getInputStream();
                            outStream = ((Socket) DurakUtils.socketD).getOutputStream();
                        }

                        try {
                            GameLink.writeFrame(false, "foto_".getBytes(), outStream);

                            while (!Thread.currentThread().isInterrupted()) {
                                byte[] parsed = GameLink.readFrame(inStream);
                                int setEvent = parsed.length - 3;
                                // When D leaves, B moves into D, and the list is rebroadcast.
                                if (setEvent < 5) {
                                    if (DurakUtils.socketD != null) {
                                        GameLink.closeSocket(DurakUtils.socketD);
                                        nameD = "";
                                        // For example, with C, D and B seated and D leaving, the
                                        // old B becomes D and its reader restarts on seat D. B is
                                        // emptied and the count falls from 4 to 3.
                                        DurakUtils.socketD = DurakUtils.socketB;
                                        if (DurakUtils.socketD != null) {
                                            nameD = nameB;
                                            startQuaternaryReceiver();
                                            if (secondaryThread != null) {
                                                secondaryThread.interrupt();
                                                secondaryThread = null;
                                            }

                                            DurakUtils.socketB = null;
                                            nameB = "";
                                        }

                                        GameView.this.sendStatus();
                                    }

                                    return;
                                }

                                if (setEvent == 5) {
                                    if (parsed[0] == 'o' && parsed[1] == 'v' && parsed[2] == 'e' && parsed[3] == 'r') {
                                        --DurakUtils.pendingPeers;
                                        return;
                                    }
                                } else if (parsed[0] == 'f' && parsed[1] == 'o' && parsed[2] == 't' && parsed[3] == 'o') {
                                    if (parsed[5] != '0') {
                                        photoD = BitmapFactory.decodeByteArray(parsed, 5, setEvent - 5);
                                    }

                                    GameView.this.sendGameFlags();
                                }
                            }
                        } catch (Throwable ex) {
                            DurakUtils.logDebug("djr4", ex);
                        }
                    } catch (Throwable ex) {
                        DurakUtils.logException("djr43", ex);
                    }

                }
            };
            quaternaryThread.start();
        }

    }

    private Bitmap photoD = null;

    @Override
    public void onDraw(Canvas canvas) {

        try {
            super.onDraw(canvas);

            if (iconBitmap == null) {
                switch (connectionType) {

                    case 1:
                        iconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_btoo);
                        break;

                    case 2:
                        iconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_inet);
                        break;

                    case 3:
                        iconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_wifi);
                }
            }

            float cellWidth = getWidth() / 9f;
            // For example, width 900 gives a cell width of 100 and an icon square from (100, 100)
            // to (250, 250).
            bounds.set((int) cellWidth, (int) cellWidth, (int) (cellWidth * 2.5D), (int) (cellWidth * 2.5D));
            canvas.drawBitmap(iconBitmap, null, this.bounds, null);

            // The menu shows only the connection icon.
            if (stage == 5) {
                return;
            }

            paint.setTypeface(Typeface.DEFAULT);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(DurakUtils.textSize);
            paint.setColor(0xFFFFE0B0);

            // For example, height 1600 with cell width and cellSize both 100 puts the baselines at
            // 1600 - 50 - 280 = 1270 and 1390. These fall inside the first two button rows (tops
            // 1210 and 1330), at x 100, left of the buttons at x 300. So the two captions sit
            // beside toggles A and B.
            float textY = (float) ((double) (getHeight() - cellWidth / 2f) - (double) DurakUtils.cellSize * 2.8D);
            canvas.drawText(Strings.get(48), cellWidth, textY, paint);
            textY = (float) ((double) textY + (double) DurakUtils.cellSize * 1.2D);
            canvas.drawText(Strings.get(10), cellWidth, textY, paint);

        } catch (Throwable ex) {
            DurakUtils.logDebug("djd", ex);
        }

    }
}
