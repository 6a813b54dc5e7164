package ads.overlay;

import static ads.overlay.TableDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ads.view.ConfirmView;
import app.widgets.IconButton;
import app.widgets.MenuPanel;
import chi.gb.dn.discovery.GameView;
import chi.gb.dn.discovery.SlotOne;
import chi.gb.dn.discovery.SocketPeer;
import java.io.InputStream;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import standin.GameServer;

/** An internet game through the game server's stand-in, the other player spoken by the test. */
@RunWith(RobolectricTestRunner.class)
public class InternetTest {

    /**
     * One server per test, created in startServer and stopped in stopServer.
     */
    GameServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start();
        preferences().edit().putString("G.servDs", "127.0.0.1").putString("G.name", "Host").commit();
    }

    @After
    public void stopServer() throws Exception {
        // The finally makes sure the server stops even when leave throws.
        try {
            leave();
        } finally {
            server.stop();
        }
    }

    static void openInternetLobby() throws InterruptedException {
        click(find(DurakUtils.gameContext, IconButton.class).get(0));
        MenuPanel connection = find(DurakUtils.gameContext.settingsDialog, MenuPanel.class).get(4);
        // The same start as the Bluetooth lobby, but with the buttons tagged 11, 12 and 14 tapped
        // in turn before tag 3.
        for (int tag : new int[] {11, 12, 14}) click(button(connection, tag, MenuPanel.class));
        click(button(connection, 3, MenuPanel.class));
    }

    /**
     * With no photo, a foto_ request falls through to the guest's default frame handling.
     */
    static WifiTest.Guest connect(String id) throws Exception {
        return connect(id, null);
    }

    /** The other player: gets a session port, then answers the server as the app does, with this photo. */
    static WifiTest.Guest connect(String id, byte[] photo) throws Exception {
        String port;
        // The control exchange writes the id ended by the three-character mark <X>. It then reads
        // byte by byte, each byte taken as a char, until the reply ends with <X> or the stream
        // ends, and cuts the mark off: a reply of 40123<X> gives the port 40123.
        try (Socket control = new Socket("127.0.0.1", GameServer.CONTROL_PORT)) {
            control.getOutputStream().write((id + "<X>").getBytes());
            InputStream in = control.getInputStream();
            StringBuilder reply = new StringBuilder();
            for (int b; !reply.toString().endsWith("<X>") && (b = in.read()) >= 0; ) reply.append((char) b);
            port = reply.substring(0, reply.length() - 3);
        }
        Socket session = new Socket("127.0.0.1", Integer.parseInt(port));
        // The guest answers the server's name, country, gender and photo questions, in the way the
        // app does, with fixed values.
        WifiTest.Guest other = new WifiTest.Guest(session) {
            @Override
            void onFrame(String frame) throws Exception {
                // The photo goes out as raw bytes between foto_ and <X>, written under the
                // stream's lock so that the three writes form one frame.
                if (frame.equals("name_")) send("name_Tina");
                else if (frame.equals("coun_")) send("coun_Ukraine");
                else if (frame.equals("gend_")) send("gend_0");
                else if (frame.equals("foto_") && photo != null) synchronized (out) { out.write("foto_".getBytes()); out.write(photo); out.write("<X>".getBytes()); }
                else super.onFrame(frame);
            }
        };
        other.start();
        return other;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anInvitationIsAcceptedAndTheAppHostsARoundThroughTheServer() throws Exception {
        // NATIVE graphics let compress produce real PNG bytes. The same bytes become the app's own
        // foto.png and Tina's photo.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        MainActivity activity = start(2, 1, false, false).get();
        java.nio.file.Files.write(new java.io.File(activity.getFilesDir(), "foto.png").toPath(), png.toByteArray());
        openInternetLobby();
        assertTrue(DurakUtils.gameContext.modeDialog instanceof SocketPeer);
        SocketPeer lobby = (SocketPeer) DurakUtils.gameContext.modeDialog;
        // The app registers with the name Host from the @Before preferences, and only then is its
        // userId read.
        assertTrue("the app identifies itself", waitFor(() -> server.clients().stream().anyMatch(c -> c.name.equals("Host")), 10));
        String appId = DurakUtils.userId;

        WifiTest.Guest tina = connect("tina0001", png.toByteArray());
        // Entries in received begin with the sender's id and a space, then the frame.
        assertTrue("the app lists the players online", waitFor(() -> server.received.stream().anyMatch(r -> r.startsWith(appId + " list_")), 10));
        // An invitation is join_ followed by the inviter's and the invitee's ids; the answer
        // appends 1 for yes and 0 for no, as the later checks show.
        tina.send("join_tina0001_" + appId + "_");
        assertTrue("the invitation is shown", waitFor(() -> DurakUtils.gameContext.knockDialog instanceof ConfirmView, 10));
        WifiTest.Guest olga = connect("olga0002");
        pump(1000);
        olga.send("join_olga0002_" + appId + "_");
        // While one invitation's dialog is open, a second inviter gets the 0 answer without any
        // tap.
        assertTrue("a second invitation is declined while one is open", waitFor(() -> olga.got("join_olga0002_" + appId + "_0_"), 10));
        olga.close();
        // The button tagged 50 accepts, as the _1_ answer that follows shows.
        click(button(DurakUtils.gameContext.knockDialog, 50, ConfirmView.class));
        assertTrue("the inviter hears the answer", waitFor(() -> tina.got("join_tina0001_" + appId + "_1_"), 10));
        assertTrue("both are seated", waitFor(() -> tina.got("stol_2_"), 10));
        // The seat list shows plain names, seat number first, lines ended by \r\n.
        assertTrue("the table lists the plain names", waitFor(() -> find(lobby, android.widget.TextView.class).stream().anyMatch(t -> t.getText().toString().contains("1 - Host \r\n2 - Tina ")), 10));

        pump(1000);
        // The lobby's button tagged 3 starts the round, and the server then deals seat 3 to Tina.
        click(button(lobby, 3, GameView.class));
        assertTrue("the server deals seat 3", waitFor(() -> tina.got("play_3_"), 10));
        assertTrue("the app opens its table", waitFor(() -> DurakUtils.gameContext instanceof SlotOne && dealt(), 30));
        // deviceKind is 2 here, where the Bluetooth tests see 1.
        assertEquals(2, DurakUtils.deviceKind);
        // Tina asks for the app's photo; the answer begins with foto_ and seat 1.
        tina.send("foto_");
        assertTrue("the app's photo reaches the other player", waitFor(() -> tina.got("foto_1_"), 10));
        // The app asks for Tina's photo, and the guest sends the PNG from connect; it must then
        // appear on seat 3's view.
        assertTrue("the other player's photo shows on the app's table", waitFor(() -> DurakUtils.gameContext.slotView3.getAvatar() != null, 15));
        for (int i = 0; i < 100 && !(DurakUtils.getAttacker() == 1 && DurakUtils.gameContext.myTurn); i++) pump(100);
        assertTrue(playAnyCard());
        assertTrue("the move is relayed", waitFor(() -> tina.got("move_1_"), 10));
        // A take frame from Tina makes seat 3 the taker on the app's table.
        tina.send("take_1_1_");
        assertTrue("the other player's take is applied", waitFor(() -> DurakUtils.getTaker() == 3, 10));
        // A chat frame from seat 3 reaches the app as a toast with its text.
        tina.send("chat_3_1_Good luck");
        assertTrue("chat goes through the server", waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("Good luck"), 10));
        tina.close();
    }

    @Test
    public void theAppInvitesAListedPlayerJoinsItsTableAndLeavesWhenTheTableIsDissolved() throws Exception {
        // Tina connects before the app starts, so she is already online when the lobby lists the
        // players.
        WifiTest.Guest tina = connect("tina0001");
        start(2, 1, false, false);
        openInternetLobby();
        SocketPeer lobby = (SocketPeer) DurakUtils.gameContext.modeDialog;
        assertTrue("the players online are listed", waitFor(() -> shown(lobby, "Tina") != null, 15));
        shown(lobby, "Tina").performClick();
        pump(500);
        // Selecting Tina and tapping the button tagged 51 sends the invitation.
        click(button(lobby, 51, android.view.View.class));
        String appId = DurakUtils.userId;
        assertTrue("the invitation reaches the player", waitFor(() -> tina.got("join_" + appId + "_tina0001_"), 10));
        tina.send("join_" + appId + "_tina0001_1_");
        assertTrue("the app is seated at the table", waitFor(() -> server.clients().stream().anyMatch(c -> c.id.equals(appId) && c.table != null), 10));
        pump(1000);
        // Closing Tina's socket dissolves the table, and the app shows the toast of string 45.
        tina.close();
        assertTrue("the dissolved table shows its toast", waitFor(() -> app.widgets.Strings.get(45).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10));
    }

    @Test
    public void aWholeRoundEndsWithTheResultFromSeatOneAndATapDealsTheNext() throws Exception {
        start(2, 1, false, false);
        openInternetLobby();
        SocketPeer lobby = (SocketPeer) DurakUtils.gameContext.modeDialog;
        assertTrue(waitFor(() -> server.clients().stream().anyMatch(c -> c.name.equals("Host")), 10));
        WifiTest.Guest tina = connect("tina0001");
        pump(1000);
        tina.send("join_tina0001_" + DurakUtils.userId + "_");
        assertTrue(waitFor(() -> DurakUtils.gameContext.knockDialog instanceof ConfirmView, 10));
        click(button(DurakUtils.gameContext.knockDialog, 50, ConfirmView.class));
        assertTrue(waitFor(() -> tina.got("stol_2_"), 10));
        pump(1000);
        click(button(lobby, 3, GameView.class));
        assertTrue(waitFor(() -> DurakUtils.gameContext instanceof SlotOne && dealt(), 30));

        // A wall-clock limit of 400 seconds for the whole round, which ends once the server logs
        // an over_2 frame.
        long end = System.currentTimeMillis() + 400_000;
        while (System.currentTimeMillis() < end && server.received.stream().noneMatch(r -> r.contains(" over_2"))) {
            pump(100);
            // Whenever the app attacks seat 3 and nobody is taking yet, Tina takes, so the round
            // goes on without her playing cards; move plays the app's side.
            if (DurakUtils.getDefender() == 3 && DurakUtils.getTaker() == 0 && openAttack()) {
                tina.send("take_1_1_");
                waitFor(() -> DurakUtils.getTaker() == 3, 5);
            }
            move();
        }
        assertTrue("seat 1 sends the result", server.received.stream().anyMatch(r -> r.contains(" over_2")));
        // The deals before the tap, so a new play_3_ frame proves that the tap dealt a new round.
        long deals = tina.frames.stream().filter(f -> f.startsWith("play_3_")).count();
        tap();
        assertTrue("a tap deals the next round", waitFor(() -> tina.frames.stream().filter(f -> f.startsWith("play_3_")).count() > deals, 10));
        tina.close();
    }
}
