/*
 * Drives the app's Wi-Fi mode over loopback sockets, with a Guest thread acting as the other
 * device: it splits the byte stream on the "<X>" end mark, records each frame and answers game
 * frames as a guest would. In the first test the app is the guest: the test hands a service to
 * Robolectric's NSD shadow, resolves it to its own ServerSocket and plays the host side by hand.
 * In the other tests the app hosts: hostPort reads the lobby's listening socket, Guests connect to
 * it, join sends the request and accepts it in the app, and joinAndStart also deals.
 */
package ads.overlay;

import static ads.overlay.TableDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ads.view.ConfirmView;
import app.widgets.IconButton;
import app.widgets.MenuPanel;
import chi.gb.dn.discovery.GameView;
import chi.gb.dn.discovery.LanGameHost;
import chi.gb.dn.discovery.SlotOne;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Wi-Fi game hosted by the app, with the test speaking the protocol as the other device. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    /**
     * Runs after each test, passed or failed, so leave() is still reached when an assertion stops
     * a test early.
     */
    @After
    public void leaveTheApp() throws Exception {
        leave();
    }

    /** The other device: reads frames, acknowledges as a guest does, and keeps what it got. */
    static class Guest extends Thread {
        final InputStream in;
        final OutputStream out;
        /**
         * Written by the reader thread and read by the test thread through got(), so a
         * copy-on-write list lets both use it without a lock.
         */
        final List<String> frames = new CopyOnWriteArrayList<>();

        Guest(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        Guest(Socket socket) throws java.io.IOException {
            this(socket.getInputStream(), socket.getOutputStream());
        }

        /**
         * The flag is set before the streams close: closing the input makes the blocked read
         * throw, run() sleeps and loops, and the loop then sees closed and ends instead of
         * retrying for ever.
         */
        void close() throws java.io.IOException {
            closed = true;
            in.close();
            out.close();
        }

        /**
         * Both the test thread and the reader thread (through onFrame) write here, so locking on
         * the stream keeps two frames from interleaving their bytes; the end mark is added here
         * and must not be in the payload.
         */
        void send(String payload) throws Exception {
            synchronized (out) {
                out.write((payload + "<X>").getBytes());
                out.flush();
            }
        }

        /**
         * Set by the test thread and read by the reader thread, hence volatile.
         */
        volatile boolean closed;

        @Override
        public void run() {
            // Any exception that escapes the loop, including a failed reply in onFrame, ends the
            // thread quietly; frames already kept stay in the list.
            try {
                // Collects bytes until the buffer ends with the end mark; reset after each frame.
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                while (!closed) {
                    int b;
                    try {
                        b = in.read();
                    } catch (java.io.IOException pipeWriterGone) {
                        Thread.sleep(50);
                        continue;
                    }
                    // End of stream: the other side closed the socket.
                    if (b < 0) break;
                    frame.write(b);
                    // ISO-8859-1 maps each byte to one char, so removing three chars removes
                    // exactly the three bytes of "<X>": "conf_<X>" becomes "conf_".
                    String s = frame.toString("ISO-8859-1");
                    if (!s.endsWith("<X>")) continue;
                    s = s.substring(0, s.length() - 3);
                    frame.reset();
                    // Kept before answering, so got() sees the frame even if the reply fails.
                    frames.add(s);
                    onFrame(s);
                }
            } catch (Exception ignored) {
            }
        }

        /** Answers as a guest device does. */
        void onFrame(String s) throws Exception {
            // A bare foto_ gets foto_0_, a deal (play_) gets over_, and each listed tag gets
            // conf_; matches() needs the whole string, so "move_1_5_" matches but a bare "move"
            // does not, and frames such as stol_, join_ or game_ get no reply.
            if (s.equals("foto_")) send("foto_0_");
            else if (s.startsWith("play_")) send("over_");
            else if (s.matches("(move|answ|addd|pere|aper|nmov|nadd|take|chat|audi)_.*")) send("conf_");
        }

        boolean got(String prefix) {
            // Frames are never removed, so once a prefix has arrived this stays true for the rest
            // of the test.
            return frames.stream().anyMatch(f -> f.startsWith(prefix));
        }
    }


    static void openWifiLobby() throws InterruptedException {
        // The connection panel is looked up only after this click, because it is searched inside
        // gameContext.settingsDialog; the panel index and the button numbers are the ones the
        // lobby needs, in this order.
        click(find(DurakUtils.gameContext, IconButton.class).get(0));
        MenuPanel connection = find(DurakUtils.gameContext.settingsDialog, MenuPanel.class).get(4);
        click(button(connection, 11, MenuPanel.class));
        click(button(connection, 12, MenuPanel.class));
        click(button(connection, 3, MenuPanel.class));
    }

    /** A deal of the 36 cards in order, seat 1 the test's host, seat 3 the app. */
    static String playFrame() {
        StringBuilder deck = new StringBuilder();
        // The deck is 36 two-digit card indexes in order, "0001…35", so every hand is known in
        // advance.
        for (int i = 0; i < 36; i++) deck.append(String.format("%02d", i));
        // After the deck come the members of seats 1, 2 and 3; the empty field between the names
        // leaves seat 2 empty.
        return "play_3_0_0_4_" + deck + "_1Hosty__1Guest";
    }

    /**
     * The lobby's listener while its discovery round runs, else null. A round that ends between the
     * shadow's two reads of its registry makes it throw, which means no round runs.
     */
    static android.net.nsd.NsdManager.DiscoveryListener roundListener(org.robolectric.shadows.ShadowNsdManager nsd) {
        try {
            // The type must be the one the app discovers, or the list stays empty; the first
            // listener is taken as the round's.
            List<android.net.nsd.NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners("_http._tcp.");
            return listeners.isEmpty() ? null : listeners.get(0);
        } catch (NullPointerException roundEnded) {
            return null;
        }
    }

    @Test
    public void theAppFindsAHostJoinsAndPlaysAsTheGuest() throws Exception {
        // The name is stored before start so that the app's join frame carries it, which the test
        // checks below as join_1Guest.
        preferences().edit().putString("G.name", "Guest").commit();
        start(2, 1, false, false);
        openWifiLobby();
        LanGameHost lobby = (LanGameHost) DurakUtils.gameContext.modeDialog;
        android.net.nsd.NsdManager nsd = (android.net.nsd.NsdManager) DurakUtils.gameContext.getContext().getSystemService(android.content.Context.NSD_SERVICE);
        // The shadow holds the registered discovery and resolve listeners, so the test can call
        // them as the network would.
        org.robolectric.shadows.ShadowNsdManager shadowNsd = org.robolectric.shadow.api.Shadow.extract(nsd);
        // Port 0 picks a free port; the socket listens on loopback only, where the resolved
        // address below sends the app.
        ServerSocket host = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        android.net.nsd.NsdServiceInfo found = new android.net.nsd.NsdServiceInfo();
        // The app is expected to list this service as "Hosty".
        found.setServiceName("durak_Hosty");
        found.setServiceType("_http._tcp.");
        // A one-element array, because the lambda passed to waitFor cannot assign a local
        // variable.
        android.net.nsd.NsdManager.DiscoveryListener[] round = {null};
        assertTrue("a discovery round runs", waitFor(() -> (round[0] = roundListener(shadowNsd)) != null, 10));
        // Calls the app's listener directly, as if the service had been found on the network.
        round[0].onServiceFound(found);
        assertTrue("the host is listed", waitFor(() -> shown(lobby, "Hosty") != null, 10));
        shown(lobby, "Hosty").performClick();
        pump(500);
        click(button(lobby, 51, android.view.View.class));
        android.net.nsd.NsdServiceInfo resolved = new android.net.nsd.NsdServiceInfo();
        resolved.setServiceName("durak_Hosty");
        resolved.setHost(java.net.InetAddress.getByName("127.0.0.1"));
        resolved.setPort(host.getLocalPort());
        // The resolve listener was registered for the service selected above; the resolved info
        // points at the test's socket, so the app connects to it.
        shadowNsd.getResolveListeners(found).get(0).onServiceResolved(resolved);

        // accept() blocks until the app connects, so it has to come after the service is resolved.
        Guest app = new Guest(host.accept());
        app.start();
        assertTrue("the app asks to join", waitFor(() -> app.got("join_1Guest"), 10));
        // Tells the app who is seated, with the host's name before the guest's, then waits before
        // dealing.
        app.send("stol_2_1Hosty__1Guest__");
        pump(1000);
        app.send(playFrame());
        // over_ is the app's answer to the deal sent just before.
        assertTrue("the app answers the deal", waitFor(() -> app.got("over_"), 10));
        assertTrue("the app opens seat 3", waitFor(() -> DurakUtils.gameContext instanceof chi.gb.dn.discovery.SlotThree && DurakUtils.hand3.size() == 6, 30));
        assertEquals(3, DurakUtils.getMyHand());
        // Waits up to 100 pumps of 100 for seat 1 to attack, without asserting; the next lines
        // fail if it never does.
        for (int i = 0; i < 100 && DurakUtils.getAttacker() != 1; i++) pump(100);
        TileView attack = DurakUtils.hand1.getCard(0);
        // Because the deck order is fixed, the host's first card is known; move_1_ plays it as
        // seat 1.
        app.send("move_1_" + attack.getIndex() + "_");
        assertTrue("the host's move is applied", waitFor(() -> DurakUtils.tableCards.size() == 1, 10));
        // Short-circuits when conf_ has already arrived, otherwise waits for it.
        assertTrue(app.got("conf_") || waitFor(() -> app.got("conf_"), 5));
        app.close();
        host.close();
    }

    /** Opens the Wi-Fi lobby as host; the port its guests connect to. */
    static int hostPort() throws Exception {
        openWifiLobby();
        LanGameHost lobby = (LanGameHost) DurakUtils.gameContext.modeDialog;
        // The lobby's listening socket is a private field of GameView, reached by reflection.
        java.lang.reflect.Field listening = GameView.class.getDeclaredField("listenSocket");
        listening.setAccessible(true);
        assertTrue(waitFor(() -> {
            // A failed reflective read counts as not yet listening, so the wait keeps polling.
            try { return listening.get(lobby) != null; } catch (Exception e) { return false; }
        }, 5));
        // The socket is read again after the wait, since the value inside the lambda is not kept.
        return ((ServerSocket) listening.get(lobby)).getLocalPort();
    }

    /** Hosts a Wi-Fi table for a guest who joins at once; the guest answers as a device does. */
    static Guest hostForGuest() throws Exception {
        int port = hostPort();
        // The guest connects at once and joins as Bob; the lobby is taken from modeDialog after
        // hostPort has opened it.
        return joinAndStart(new Guest(new Socket("127.0.0.1", port)), "join_1Bob", (GameView) DurakUtils.gameContext.modeDialog);
    }

    /** The guest asks to join and the host accepts. */
    static void join(Guest guest, String join) throws Exception {
        // The reader starts before the request, so every frame the host sends back is recorded and
        // answered.
        guest.start();
        guest.send(join);
        // The host shows the request in knockDialog; button 50 of that dialog accepts it.
        assertTrue("the join request is shown", waitFor(() -> DurakUtils.gameContext.knockDialog instanceof ConfirmView, 5));
        click(button(DurakUtils.gameContext.knockDialog, 50, ConfirmView.class));
        assertTrue("the guest gets the table list", waitFor(() -> guest.got("stol_"), 5));
        // After accepting, the guest should receive the table list (stol_) and then a game_ frame.
        assertTrue(waitFor(() -> guest.got("game_"), 10));
    }

    /** The guest asks to join, the host accepts and starts, and both are dealt: seat 1 and seat 3. */
    static Guest joinAndStart(Guest guest, String join, GameView lobby) throws Exception {
        join(guest, join);
        // Button 3 of the lobby starts the game; the Guest answers the play_ it gets with over_ by
        // itself.
        click(button(lobby, 3, GameView.class));
        assertTrue("the guest is dealt seat 3", waitFor(() -> guest.got("play_3_"), 10));
        assertTrue("the host opens its table", waitFor(() -> DurakUtils.gameContext instanceof SlotOne && dealt(), 30));
        return guest;
    }

    /** Hosts a Wi-Fi lobby that Cleo, Dana and Bara join in turn: seats C, D and B. */
    static Guest[] threeGuests() throws Exception {
        preferences().edit().putString("G.name", "Host").commit();
        start(2, 1, false, false);
        int port = hostPort();
        // All three sockets connect before any of them joins; they then join one by one, each
        // accepted before the next asks.
        Guest[] guests = {new Guest(new Socket("127.0.0.1", port)), new Guest(new Socket("127.0.0.1", port)), new Guest(new Socket("127.0.0.1", port))};
        join(guests[0], "join_1Cleo");
        join(guests[1], "join_1Dana");
        join(guests[2], "join_1Bara");
        return guests;
    }

    @Test
    public void aDeviceThatDropsInTheMiddleOfItsJoinRequestLeavesTheLobbyOpen() throws Exception {
        preferences().edit().putString("G.name", "Host").commit();
        start(2, 1, false, false);
        int port = hostPort();
        // Sends part of a join frame with no end mark and closes the socket; the next join passes
        // only if the lobby still accepts a full request after this.
        try (Socket dropped = new Socket("127.0.0.1", port)) {
            dropped.getOutputStream().write("join_1Bo".getBytes());
        }
        Guest cleo = new Guest(new Socket("127.0.0.1", port));
        join(cleo, "join_1Cleo");
        cleo.close();
    }

    @Test
    public void aGuestWhoLeavesTheLobbyIsDealtNoSeat() throws Exception {
        Guest[] guests = threeGuests();
        Guest cleo = guests[0], dana = guests[1], bara = guests[2];
        dana.close();
        // With Dana gone from D, Bara's socket is expected to move from B to D.
        assertTrue("seat B moves into D", waitFor(() -> DurakUtils.socketB == null && DurakUtils.socketD != null, 10));
        click(button(DurakUtils.gameContext.modeDialog, 3, GameView.class));
        assertTrue("the moved guest is dealt seat 4", waitFor(() -> bara.got("play_4_"), 10));
        String deal = cleo.frames.stream().filter(f -> f.startsWith("play_3_")).findFirst().orElse("");
        // Cleo's deal should end with the host in seat 1, seat 2 empty, then Cleo in seat 3 and
        // Bara in seat 4.
        assertTrue(deal, deal.endsWith("Host__1Cleo_1Bara"));
        cleo.close();
        bara.close();
    }

    @Test
    public void aGuestWhoLeavesSeatBOrCIsDealtNoSeat() throws Exception {
        Guest[] guests = threeGuests();
        Guest cleo = guests[0], dana = guests[1], bara = guests[2];
        bara.close();
        assertTrue("seat B is emptied", waitFor(() -> DurakUtils.socketB == null, 10));
        cleo.close();
        // After B empties and Cleo leaves C, Dana is expected to move from D into C.
        assertTrue("seat D moves into C", waitFor(() -> DurakUtils.socketD == null && DurakUtils.socketC != null, 10));
        click(button(DurakUtils.gameContext.modeDialog, 3, GameView.class));
        assertTrue("the moved guest is dealt seat 3", waitFor(() -> dana.got("play_3_"), 10));
        String deal = dana.frames.stream().filter(f -> f.startsWith("play_3_")).findFirst().orElse("");
        // The trailing empty field is seat 4, left empty.
        assertTrue(deal, deal.endsWith("Host__1Dana_"));
        dana.close();
    }

    @Test
    public void aGuestWhoLeavesSeatDWithNoBIsDealtNoSeat() throws Exception {
        preferences().edit().putString("G.name", "Host").commit();
        start(2, 1, false, false);
        int port = hostPort();
        Guest cleo = new Guest(new Socket("127.0.0.1", port)), dana = new Guest(new Socket("127.0.0.1", port));
        join(cleo, "join_1Cleo");
        join(dana, "join_1Dana");
        dana.close();
        assertTrue("seat D is emptied", waitFor(() -> DurakUtils.socketD == null, 10));
        click(button(DurakUtils.gameContext.modeDialog, 3, GameView.class));
        assertTrue(waitFor(() -> cleo.got("play_3_"), 10));
        String deal = cleo.frames.stream().filter(f -> f.startsWith("play_3_")).findFirst().orElse("");
        // Only Cleo remains, so seat 4 is empty and the deal ends after her name.
        assertTrue(deal, deal.endsWith("Host__1Cleo_"));
        cleo.close();
    }

    @Test
    public void aWholeRoundEndsAndSeatOneDealsTheNext() throws Exception {
        preferences().edit().putString("G.name", "Host").commit();
        start(2, 1, false, false);
        int games = MainActivity.claMGames;
        Guest guest = hostForGuest();
        // Plays for up to 400 seconds of wall-clock time, stopping as soon as the game count goes
        // up.
        long end = System.currentTimeMillis() + 400_000;
        while (System.currentTimeMillis() < end && MainActivity.claMGames == games) {
            pump(100);
            // When the guest at seat 3 defends, nobody has taken yet and an attack is open, the
            // guest takes, so the round can move on without a guest defence.
            if (DurakUtils.getDefender() == 3 && DurakUtils.getTaker() == 0 && openAttack()) {
                guest.send("take_1_1_");
                waitFor(() -> DurakUtils.getTaker() == 3, 5);
            }
            move();
        }
        assertEquals("the round is counted", games + 1, MainActivity.claMGames);
        // Deals the guest has had so far; the next round must bring one more.
        long deals = guest.frames.stream().filter(f -> f.startsWith("play_3_")).count();
        tap();
        assertTrue("seat 1 deals the next round", waitFor(() -> guest.frames.stream().filter(f -> f.startsWith("play_3_")).count() > deals, 10));
        guest.close();
    }

    @Test
    public void aGuestJoinsIsAcceptedAndMovesGoBothWays() throws Exception {
        // Denies the microphone permission to the app before the game starts.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        preferences().edit().putString("G.name", "Host").commit();
        start(2, 1, false, false);
        Guest guest = hostForGuest();
        assertEquals(3, DurakUtils.deviceKind);

        // Up to 100 pumps of 100, waiting until the host is the attacker and it is the host's
        // turn.
        for (int i = 0; i < 100 && !(DurakUtils.getAttacker() == 1 && DurakUtils.gameContext.myTurn); i++) pump(100);
        assertEquals("the host attacks first", 1, DurakUtils.getAttacker());
        assertTrue(playAnyCard());
        assertTrue("the move reaches the guest", waitFor(() -> guest.got("move_1_"), 10));
        // The guest at seat 3 takes the host's card.
        guest.send("take_1_1_");
        assertTrue("the guest's take is applied", waitFor(() -> DurakUtils.getTaker() == 3, 10));

        // A chat from seat 3 to seat 1; the app shows it as a toast.
        guest.send("chat_3_1_Hello there");
        assertTrue("a chat message shows", waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("Hello there"), 10));
        // Plays out the rest of the move, swiping while the host has throws left, so the chat
        // button is reached once the table is idle.
        for (int i = 0; i < 50 && DurakUtils.gameContext.isBusy(); i++) {
            if (DurakUtils.gameContext.myTurn && DurakUtils.throwsLeft > 0) swipe(false);
            pump(200);
        }
        click(find(DurakUtils.gameContext, IconButton.class).get(1));
        // The second icon button opens the chat panel in settingsDialog.
        app.ads.view.ChatPanel chat = (app.ads.view.ChatPanel) DurakUtils.gameContext.settingsDialog;
        find(chat, app.widgets.InputField.class).get(0).setValue("Hi Bob");
        click(button(chat, 35, android.view.View.class));
        // The host's chat goes from seat 1 to seat 3 with the typed text.
        assertTrue("the chat reaches seat 3", waitFor(() -> guest.got("chat_1_3_Hi Bob"), 10));

        java.io.File voice = new java.io.File(DurakUtils.autoPlayPath);
        // Creates the folder for the voice file, so a missing directory is not what stops it being
        // saved.
        voice.getParentFile().mkdirs();
        guest.send("audi_3_1_RIFFvoice");
        // "RIFFvoice" is 9 bytes, so a file of length 9 means the payload after the tag was saved
        // whole.
        assertTrue("a voice message is saved", waitFor(() -> voice.exists() && voice.length() == 9, 10));
        // Closing the guest's streams is what the host sees as a lost player; the toast must then
        // be string 45.
        guest.close();
        assertTrue("a lost player ends the game with its toast", waitFor(() -> app.widgets.Strings.get(45).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10));
    }
}
