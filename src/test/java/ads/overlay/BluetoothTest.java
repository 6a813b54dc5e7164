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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** A Bluetooth game hosted by the app; Robolectric's shadows are the radio, the test the other device. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    @Test
    public void aGuestConnectsOverRfcommIsAcceptedAndGetsTheMoves() throws Exception {
        preferences().edit().putString("G.name", "Host").commit();
        MainActivity activity = start(2, 1, false, false).get();
        click(find(DurakUtils.gameContext, IconButton.class).get(0));
        MenuPanel connection = find(DurakUtils.gameContext.settingsDialog, MenuPanel.class).get(4);
        click(button(connection, 11, MenuPanel.class));
        click(button(connection, 3, MenuPanel.class));
        assertTrue(DurakUtils.gameContext.modeDialog instanceof BluetoothPeer);
        BluetoothPeer lobby = (BluetoothPeer) DurakUtils.gameContext.modeDialog;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue("the adapter is switched on", waitFor(adapter::isEnabled, 5));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        pump(500);
        Intent discoverable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        shadowOf(activity).receiveResult(discoverable, 600, null);

        java.lang.reflect.Field listening = GameView.class.getDeclaredField("pendingB");
        listening.setAccessible(true);
        assertTrue(waitFor(() -> {
            try { return listening.get(lobby) instanceof BluetoothServerSocket; } catch (Exception e) { return false; }
        }, 5));
        BluetoothSocket link = shadowOf((BluetoothServerSocket) listening.get(lobby)).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        ShadowBluetoothSocket radio = shadowOf(link);
        WifiTest.Guest guest = new WifiTest.Guest(radio.getOutputStreamSink(), radio.getInputStreamFeeder());
        guest.start();
        guest.send("join_0Mia");
        assertTrue("the join request is shown", waitFor(() -> DurakUtils.gameContext.knockDialog instanceof ConfirmView, 5));
        click(button(DurakUtils.gameContext.knockDialog, 50, ConfirmView.class));
        assertTrue("the guest gets the table list", waitFor(() -> guest.got("stol_"), 5));
        assertTrue(waitFor(() -> guest.got("game_"), 10));

        click(button(lobby, 3, GameView.class));
        assertTrue("the guest is dealt seat 3", waitFor(() -> guest.got("play_3_"), 10));
        assertTrue("the host opens its table", waitFor(() -> DurakUtils.gameContext instanceof SlotOne && dealt(), 30));
        assertEquals(1, DurakUtils.deviceKind);
        for (int i = 0; i < 100 && !(DurakUtils.getAttacker() == 1 && DurakUtils.gameContext.myTurn); i++) pump(100);
        assertTrue(playAnyCard());
        assertTrue("the move goes over the radio", waitFor(() -> guest.got("move_1_"), 10));
        guest.close();
    }
}
