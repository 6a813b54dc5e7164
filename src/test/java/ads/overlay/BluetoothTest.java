/*
 * Drives the app through Bluetooth games under Robolectric, with the test playing the far device.
 * Each test starts the app with TableDriver's start, opens the Bluetooth lobby through the
 * settings menu with clickLobby, and openLobby then answers the adapter and discoverability steps.
 * After that the test feeds adapter broadcasts and shadow sockets to the app and speaks the game's
 * text frames through WifiTest.Guest. One test joins a host found by a scan, one hosts and accepts
 * an incoming socket taken from the lobby's listenSocket field, and one checks that the activity
 * still stops when the adapter refuses to change state.
 */
package ads.overlay;

import static ads.overlay.TableDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import app.ads.view.ConfirmView;
import app.widgets.IconButton;
import app.widgets.MenuPanel;
import chi.gb.dn.discovery.BluetoothPeer;
import chi.gb.dn.discovery.GameView;
import chi.gb.dn.discovery.SlotOne;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** A Bluetooth game hosted by the app; Robolectric's shadows are the radio, the test the other device. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    @After
    public void leaveTheApp() throws Exception {
        leave();
    }

    /** Bluetooth without the right to turn the adapter on or off. */
    @org.robolectric.annotation.Implements(BluetoothAdapter.class)
    public static class NoPermissionAdapter extends org.robolectric.shadows.ShadowBluetoothAdapter {
        /**
         * Static, so a test can switch the refusal from outside the shadow instance; while it is
         * false, enable and disable fall through to Robolectric's usual adapter shadow.
         */
        static boolean denied;

        @org.robolectric.annotation.Implementation
        protected boolean enable() {
            // Throws the SecurityException Android raises when the caller lacks the Bluetooth
            // connect permission.
            if (denied) throw new SecurityException("BLUETOOTH_CONNECT");
            return super.enable();
        }

        @org.robolectric.annotation.Implementation
        protected boolean disable() {
            if (denied) throw new SecurityException("BLUETOOTH_CONNECT");
            return super.disable();
        }
    }

    /**
     * Taps the first IconButton to open the settings, takes the fifth MenuPanel of the settings
     * (index 4), and taps its buttons tagged 11 and then 3 in that order. The cast fails with a
     * ClassCastException if the dialog then open is not a BluetoothPeer.
     */
    static BluetoothPeer clickLobby() throws Exception {
        click(find(DurakUtils.gameContext, IconButton.class).get(0));
        MenuPanel connection = find(DurakUtils.gameContext.settingsDialog, MenuPanel.class).get(4);
        click(button(connection, 11, MenuPanel.class));
        click(button(connection, 3, MenuPanel.class));
        return (BluetoothPeer) DurakUtils.gameContext.modeDialog;
    }

    /**
     * The adapter's state and the ACTION_STATE_CHANGED broadcast are set by hand so the app's
     * receiver sees the adapter on. The app's next activity-for-result request must be the
     * discoverability request. For that request the result code is the granted duration in
     * seconds, so 600 answers yes.
     */
    static BluetoothPeer openLobby(MainActivity activity) throws Exception {
        BluetoothPeer lobby = clickLobby();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue("the adapter is switched on", waitFor(adapter::isEnabled, 5));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        pump(500);
        Intent discoverable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        shadowOf(activity).receiveResult(discoverable, 600, null);
        return lobby;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = RfcommDeviceShadow.class)
    public void theAppFindsAHostConnectsOverRfcommAndPlaysAsTheGuest() throws Exception {
        preferences().edit().putString("G.name", "Mia").commit();
        MainActivity activity = start(2, 1, false, false).get();
        BluetoothPeer lobby = openLobby(activity);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A remote device with a name, so the lobby can list it as "Hosty"; the SDP setting makes
        // fetchUuidsWithSdp report success for it.
        android.bluetooth.BluetoothDevice host = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(host).setName("Hosty");
        shadowOf(host).setFetchUuidsWithSdpResult(true);
        // The found broadcast is sent only once the app's scan is running, followed by the
        // scan-finished broadcast.
        assertTrue("the scan runs", waitFor(adapter::isDiscovering, 10));
        activity.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, host));
        pump(300);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue("the host is listed", waitFor(() -> shown(lobby, "Hosty") != null, 10));
        // Selects the listed host, then taps the lobby button tagged 51.
        shown(lobby, "Hosty").performClick();
        pump(500);
        click(button(lobby, 51, android.view.View.class));
        // The ACTION_UUID broadcast hands the app the host's service record with one UUID, which
        // is what leads it to open the connection.
        activity.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_UUID).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, host)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_UUID, new android.os.Parcelable[] { android.os.ParcelUuid.fromString("00001300-0000-1000-8000-240822011607") }));
        // opened fills when the app asks the device for an insecure RFCOMM socket, through
        // RfcommDeviceShadow in this test's config.
        assertTrue("the app connects", waitFor(() -> !RfcommDeviceShadow.opened.isEmpty(), 10));
        ShadowBluetoothSocket radio = shadowOf(RfcommDeviceShadow.opened.get(0));
        // The guest reads what the app writes through the socket's output sink and writes into the
        // feeder the app reads from.
        WifiTest.Guest other = new WifiTest.Guest(radio.getOutputStreamSink(), radio.getInputStreamFeeder());
        other.start();
        // The join frame carries the name stored under G.name before start.
        assertTrue("the app asks to join", waitFor(() -> other.got("join_1Mia"), 10));
        other.send("stol_2_1Hosty__1Mia__");
        pump(1000);
        other.send(WifiTest.playFrame());
        assertTrue("the app answers the deal", waitFor(() -> other.got("over_"), 10));
        // Waits up to 30 for the app to switch to a SlotThree table with six cards dealt to seat
        // 3.
        assertTrue("the app opens seat 3", waitFor(() -> DurakUtils.gameContext instanceof chi.gb.dn.discovery.SlotThree && DurakUtils.hand3.size() == 6, 30));
        assertEquals(1, DurakUtils.deviceKind);
        // At most 100 pumps of 100 for seat 1 to attack, then the host sends its move as the index
        // of the first card in hand1.
        for (int i = 0; i < 100 && DurakUtils.getAttacker() != 1; i++) pump(100);
        other.send("move_1_" + DurakUtils.hand1.getCard(0).getIndex() + "_");
        assertTrue("the host's move is applied", waitFor(() -> DurakUtils.tableCards.size() == 1, 10));
        other.close();
    }

    @Test
    public void aGuestConnectsOverRfcommIsAcceptedAndGetsTheMoves() throws Exception {
        preferences().edit().putString("G.name", "Host").commit();
        MainActivity activity = start(2, 1, false, false).get();
        BluetoothPeer lobby = openLobby(activity);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // listenSocket is private to GameView, so reflection reads it; the lobby sets it only
        // after it starts listening, hence the wait that follows.
        java.lang.reflect.Field listening = GameView.class.getDeclaredField("listenSocket");
        listening.setAccessible(true);
        assertTrue(waitFor(() -> {
            try { return listening.get(lobby) instanceof BluetoothServerSocket; } catch (Exception e) { return false; }
        }, 5));
        // deviceConnected hands the server socket an incoming link from this address and returns
        // the app's end of it.
        BluetoothSocket link = shadowOf((BluetoothServerSocket) listening.get(lobby)).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        ShadowBluetoothSocket radio = shadowOf(link);
        WifiTest.Guest guest = WifiTest.joinAndStart(new WifiTest.Guest(radio.getOutputStreamSink(), radio.getInputStreamFeeder()), "join_0Mia", lobby);
        assertEquals(1, DurakUtils.deviceKind);
        // Polls until seat 1 attacks and it is the app's turn, so that playAnyCard has a legal
        // move.
        for (int i = 0; i < 100 && !(DurakUtils.getAttacker() == 1 && DurakUtils.gameContext.myTurn); i++) pump(100);
        assertTrue(playAnyCard());
        assertTrue("the move goes over the radio", waitFor(() -> guest.got("move_1_"), 10));
        guest.close();
    }

    @Test
    @org.robolectric.annotation.Config(shadows = NoPermissionAdapter.class)
    public void anAdapterThatIsOnAlreadyAsksForDiscoverabilityAndStopsWithoutTheRightToTurnItOn() throws Exception {
        // The adapter is on before the app starts, and the refusal is raised only afterwards.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        NoPermissionAdapter.denied = true;
        preferences().edit().putString("G.name", "Host").commit();
        org.robolectric.android.controller.ActivityController<MainActivity> app = start(2, 1, false, false);
        clickLobby();
        pump(1500);
        // Skips every other requested activity until the discoverability request or the end of the
        // queue; null means it never came.
        org.robolectric.shadows.ShadowActivity.IntentForResult prompt;
        do prompt = shadowOf(app.get()).getNextStartedActivityForResult();
        while (prompt != null && !BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(prompt.intent.getAction()));
        assertTrue("the discoverability prompt", prompt != null);
        // The refusal is lifted only while the adapter is switched off, so the activity stops with
        // the adapter off and every enable refused.
        NoPermissionAdapter.denied = false;
        shadowOf(adapter).setEnabled(false);
        NoPermissionAdapter.denied = true;
        // Turning the adapter back on throws; the activity still stops, as the framework demands.
        app.pause().stop();
    }
}
