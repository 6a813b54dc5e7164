/*
 * Runs a Bluetooth game lobby on top of GameView. The constructor turns the adapter on and asks
 * for discoverability, toggleDiscovery scans for named devices and shows them, and toggleListener
 * accepts incoming join frames on serviceUuid. Button 51 with a selected device starts an SDP UUID
 * fetch; uuidReceiver checks the result for serviceUuid and hands the device to connectToDevice,
 * which sends a join frame and waits for a stol reply. idleFlag is shared by the scan loop, the
 * receivers, the button handler and the connect thread. endGame shows the device list again and
 * restarts the listener.
 */
package chi.gb.dn.discovery;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;

import ads.overlay.DurakUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BluetoothPeer extends GameView {

    /**
     * Set once in the constructor; every later method reads it directly.
     */
    private BluetoothAdapter adapter = null;
    /**
     * Both receivers are created lazily in toggleDiscovery and reused, so the same instances can
     * be unregistered before they are registered again.
     */
    private BroadcastReceiver discoveryReceiver = null, uuidReceiver = null;
    /**
     * Created by the first scan thread and cleared at the start of each scan round; it never holds
     * two devices with the same name.
     */
    private List<BluetoothDevice> foundDevices = null;
    /**
     * Used both for the listener's service record and for outgoing connects. uuidReceiver compares
     * it as text with UUID.toString(), so it must stay in that exact canonical form.
     */
    private final String serviceUuid = "00001300-0000-1000-8000-240822011607";

    /**
     * Names the adapter after the user and registers stateReceiver. A background thread then
     * either runs that receiver directly or switches the adapter on, so that either way the
     * discoverable request is made once the adapter is on.
     */
    public BluetoothPeer() {
        super(1);
        try {
            this.adapter = BluetoothAdapter.getDefaultAdapter();
            this.adapter.setName(DurakUtils.userName);
            // Checks the adapter state itself rather than the intent, so it also works when called
            // with a null intent. It unregisters itself on the first STATE_ON, so later state
            // changes do not repeat the discoverable request.
            final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
                @Override
                public synchronized void onReceive(final Context context, final Intent intent) {
                    try {
                        if (BluetoothPeer.this.adapter.getState() == BluetoothAdapter.STATE_ON) {
                            try {
                                BluetoothPeer.this.getContext().unregisterReceiver(this);
                            } catch (Throwable ignore) {
                            }
                            final Intent request = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                            // The duration extra is in seconds, so 600 asks for ten minutes of
                            // discoverability.
                            request.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 600);
                            ((Activity) BluetoothPeer.this.getContext()).startActivityForResult(request, 160760);
                        }
                    } catch (Throwable throwable) {
                        DurakUtils.logException("dJb_2", throwable);
                    }
                }
            };
            getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Throwable t) {
                    }
                    try {
                        // An adapter that is on already sends no state change, so the receiver
                        // is run here.
                        if (BluetoothPeer.this.adapter.isEnabled()) {
                            // The direct call is posted to the main looper so that it runs on the
                            // main thread, as a real broadcast would, before it starts the
                            // activity.
                            new Handler(getContext().getMainLooper()).post(new Runnable() {
                                public void run() {
                                    stateReceiver.onReceive(getContext(), null);
                                }
                            });
                        } else {
                            // enable() returns before the adapter is on; the registered
                            // stateReceiver fires once the state reaches STATE_ON.
                            BluetoothPeer.this.adapter.enable();
                        }
                    } catch (Throwable t) {
                        DurakUtils.logDebug("djb2", t);
                    }
                }
            }.start();
        } catch (Throwable throwable) {
            DurakUtils.logException("djb", throwable);
        }
    }

    /**
     * Switches Bluetooth off on the default adapter, cancelling any scan first. A missing adapter
     * or one that is already off is left alone, and any throwable is only logged.
     */
    public static void sendGameFlags() {
        try {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                if (adapter.isDiscovering())
                    adapter.cancelDiscovery();
                adapter.disable();
            }
        } catch (Throwable throwable) {
            DurakUtils.logDebug("djbbo", throwable);
        }
    }

    /**
     * On a new thread, opens an insecure RFCOMM socket to serviceUuid, sends one join frame and
     * reads one reply. A stol reply keeps the socket as socketA and opens the game view. A failed
     * connect, a failed read, a short reply or any other tag closes the socket and calls endGame.
     */
    private void connectToDevice(final BluetoothDevice device) {
        new Thread() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    // While idleFlag is set, uuidReceiver ignores ACTION_UUID broadcasts, so a
                    // repeated UUID result cannot start a second connect while this one runs.
                    BluetoothPeer.this.idleFlag = true;
                    socket = device.createInsecureRfcommSocketToServiceRecord(
                            UUID.fromString(BluetoothPeer.this.serviceUuid));
                    if (socket == null) {
                        BluetoothPeer.this.endGame();
                        return;
                    }
                    try {
                        socket.connect();
                    } catch (Throwable ex) {
                        if (!GameLink.isSocketDead(socket))
                            GameLink.closeSocket(socket);
                        BluetoothPeer.this.endGame();
                        return;
                    }
                    // The payload is "join_", a '1' or '0' gender digit, then the name; for
                    // example, a male user named Ann sends "join_1Ann". The listener reads from
                    // offset 5, so it gets "1Ann".
                    GameLink.writeFrame(false, ("join_" + (DurakUtils.userMale ? "1" : "0") + DurakUtils.userName).getBytes(),
                            socket.getOutputStream());
                    final byte[] data;
                    try {
                        data = GameLink.readFrame(socket.getInputStream());
                    } catch (Throwable ex) {
                        GameLink.closeSocket(socket);
                        BluetoothPeer.this.endGame();
                        return;
                    }
                    // length is the frame size minus 3, so a reply must have at least 9 bytes. The
                    // text after the 5-byte prefix is length - 5 bytes long; for example, 14 bytes
                    // give a length of 11 and 6 characters of text.
                    final int length = data.length - 3;
                    if (length < 6) {
                        GameLink.closeSocket(socket);
                        BluetoothPeer.this.endGame();
                    } else if (data[0] == 's' && data[1] == 't' && data[2] == 'o' && data[3] == 'l') {
                        BluetoothPeer.this.toggleListener(false);
                        BluetoothPeer.this.setSpinner(false);
                        // startPrimaryReceiver reads the shared socketA, so socketA must be
                        // assigned before that call.
                        DurakUtils.socketA = socket;
                        BluetoothPeer.this.startPrimaryReceiver();
                        BluetoothPeer.this.showGameView();
                        BluetoothPeer.this.showKnockLog(new String(data, 5, length - 5).split("_"));
                    } else {
                        GameLink.closeSocket(socket);
                        BluetoothPeer.this.endGame();
                    }
                } catch (Throwable throwable) {
                    DurakUtils.logException("djbc", throwable);
                    GameLink.closeSocket(socket);
                    BluetoothPeer.this.endGame();
                }
            }
        }.start();
    }

    @Override
    public void onButtonClick(final View view, final int viewId) {
        try {
            super.onButtonClick(view, viewId);
            // Button 51 joins the selected device, or ends the game when nothing is selected.
            // Clearing discovering stops the scan loop, and toggleListener(false) stops the local
            // listener.
            if (viewId == 51) {
                // With nothing selected, the button ends the game. With a selection, the scan loop
                // and the listener are stopped first. This thread then spins until the adapter
                // reports that the scan has ended. Only then is idleFlag cleared, so the scan wait
                // ends and uuidReceiver accepts the SDP result.
                if (this.selectedItem == null)
                    this.endGame();
                else {
                    this.discovering = false;
                    this.adapter.cancelDiscovery();
                    this.toggleListener(false);
                    while (this.adapter.isDiscovering()) {
                    }
                    this.idleFlag = false;
                    // fetchUuidsWithSdp returns false when the query cannot start. Otherwise the
                    // answer arrives later as ACTION_UUID in uuidReceiver.
                    if (!((BluetoothDevice) this.selectedItem).fetchUuidsWithSdp())
                        this.endGame();
                }
            }
        } catch (Throwable throwable) {
            DurakUtils.logException("djbob", throwable);
        }
    }

    /**
     * Selects the first found device whose name equals the caption. If no name matches,
     * selectedItem stays null and button 51 then ends the game. If foundItems is still null, the
     * loop throws, the throwable is logged and the selection stays null.
     */
    @Override
    public void setCaption(final String text) {
        try {
            super.setCaption(text);
            this.selectedItem = null;
            for (final Object d : this.foundItems) {
                if (text.equals(((BluetoothDevice) d).getName())) {
                    this.selectedItem = d;
                    break;
                }
            }
        } catch (Throwable throwable) {
            DurakUtils.logException("djbol", throwable);
        }
    }

    /**
     * Records the join answer for the listener thread. joinAccepted is written before
     * joinAnswered, the flag that the listener's polling loop waits on.
     */
    @Override
    protected void setActive(final boolean accepted) {
        super.setActive(accepted);
        this.joinAccepted = accepted;
        this.joinAnswered = true;
    }

    /**
     * Always stops any current server thread and closes its socket first, so true restarts the
     * listener and false only stops it.
     */
    @Override
    public void toggleListener(final boolean start) {
        try {
            if (this.serverThread != null) {
                this.serverThread.interrupt();
                this.serverThread = null;
            }
            if (this.listenSocket != null) {
                try {
                    ((BluetoothServerSocket) this.listenSocket).close();
                } catch (Throwable t) {
                }
                this.listenSocket = null;
            }
            if (!start)
                return;
            this.serverThread = new Thread() {
                public void run() {
                    final BluetoothServerSocket serverSocket;
                    try {
                        // The server socket is kept in listenSocket so another thread can close it.
                        // Closing it makes the blocking accept() throw, which ends this loop;
                        // interrupting the thread alone does not unblock accept().
                        serverSocket = (BluetoothServerSocket) (BluetoothPeer.this.listenSocket = BluetoothPeer.this.adapter
                                .listenUsingInsecureRfcommWithServiceRecord("Durak",
                                UUID.fromString(BluetoothPeer.this.serviceUuid)));
                    } catch (Throwable ex) {
                        DurakUtils.logDebug("djba2", ex);
                        return;
                    }
                    if (serverSocket == null) {
                        DurakUtils.reportError("djba3", "ss_");
                        return;
                    }
                    try {
                        final long interruptCheckInterval = 500;
                        while (!Thread.currentThread().isInterrupted()) {
                            final BluetoothSocket socket = serverSocket.accept();
                            // A connection that fails before it is answered is closed below, and
                            // the loop goes on listening.
                            try {
                                // Reads exactly one frame from each accepted connection before
                                // deciding whether to keep it.
                                final byte[] data = GameLink.readFrame(socket.getInputStream());
                                final int length = data.length - 3;
                                // A length of at least 7 means at least 10 bytes, which gives the
                                // gender digit plus at least one character of name after the
                                // prefix.
                                if (length >= 7 && data[0] == 'j' && data[1] == 'o'
                                        && data[2] == 'i' && data[3] == 'n') {
                                    final String moveData = new String(data, 5, length - 5);
                                    if (moveData.length() >= 2) {
                                        // Both flags are cleared, then this thread polls every 500 ms
                                        // until setActive reports the answer through joinAnswered and
                                        // joinAccepted.
                                        BluetoothPeer.this.joinAccepted = BluetoothPeer.this.joinAnswered = false;
                                        // Passes the gender digit and name to handleRemoteMove.
                                        // The answer comes back through setActive, which sets
                                        // joinAnswered.
                                        BluetoothPeer.this.handleRemoteMove(moveData);
                                        while (!BluetoothPeer.this.joinAnswered && !Thread.currentThread().isInterrupted())
                                            try {
                                                Thread.sleep(interruptCheckInterval);
                                            } catch (InterruptedException stopped) {
                                                Thread.currentThread().interrupt();
                                            }
                                        if (BluetoothPeer.this.joinAccepted) {
                                            // Accepted guests fill the slots in order C, D, then B.
                                            // Only the first one also stops the scanning side through
                                            // toggleDiscovery(false). A socket placed in a slot is kept open;
                                            // continue skips the close below.
                                            if (DurakUtils.socketC == null) {
                                                DurakUtils.socketC = socket;
                                                BluetoothPeer.this.nameC = moveData;
                                                BluetoothPeer.this.sendStatus();
                                                BluetoothPeer.this.startTertiaryReceiver();
                                                BluetoothPeer.this.toggleDiscovery(false);
                                                continue;
                                            }
                                            if (DurakUtils.socketD == null) {
                                                DurakUtils.socketD = socket;
                                                BluetoothPeer.this.nameD = moveData;
                                                BluetoothPeer.this.sendStatus();
                                                BluetoothPeer.this.startQuaternaryReceiver();
                                                continue;
                                            }
                                            if (DurakUtils.socketB == null) {
                                                DurakUtils.socketB = socket;
                                                BluetoothPeer.this.nameB = moveData;
                                                BluetoothPeer.this.sendStatus();
                                                BluetoothPeer.this.startSecondaryReceiver();
                                                continue;
                                            }
                                        }
                                        // Reached when the join is declined, when all three slots
                                        // are already taken, or when the thread is interrupted
                                        // before an answer, because joinAccepted is still false.
                                        // The guest gets "join_0_", which its connectToDevice
                                        // treats as a non-stol reply and ends its game.
                                        final OutputStream outputStream = socket.getOutputStream();
                                        GameLink.writeFrame(false, "join_0_".getBytes(), outputStream);
                                    }
                                }
                            } catch (Throwable ex) {
                            }
                            // Reached after a rejection or after any read or write failure; a kept
                            // socket never reaches this line.
                            GameLink.closeSocket(socket);
                        }
                    } catch (Throwable ex) {
                    }
                    // Runs when the loop exits by interrupt or by any exception, including the
                    // close done from toggleListener.
                    // A listener started since then has its own socket in listenSocket, which stays.
                    if (BluetoothPeer.this.listenSocket == serverSocket) {
                        try {
                            ((BluetoothServerSocket) BluetoothPeer.this.listenSocket).close();
                        } catch (Throwable ignore) {
                        }
                        BluetoothPeer.this.listenSocket = null;
                    }
                }
            };
            this.serverThread.start();
        } catch (Throwable throwable) {
            DurakUtils.logException("djba", throwable);
        }
    }

    /**
     * Always clears the selection, stops any running scan and unregisters both receivers. Only
     * with true does it register them again and start a new scan thread.
     */
    @Override
    public void toggleDiscovery(final boolean start) {
        this.selectedItem = null;
        cancelButton.setButtonId(1);
        this.discovering = false;
        if (this.adapter.isDiscovering())
            this.adapter.cancelDiscovery();
        if (this.discoveryReceiver == null) {
            this.discoveryReceiver = new BroadcastReceiver() {
                public synchronized void onReceive(final Context context, final Intent intent) {
                    try {
                        final String action = intent.getAction();
                        if (action == null)
                            return;
                        // A device is kept only if it has a non-empty name not already in the
                        // list. setCaption picks devices by name, so two devices with the same
                        // name could not be told apart.
                        if (0 == BluetoothDevice.ACTION_FOUND.compareTo(action)) {
                            final BluetoothDevice device = (BluetoothDevice) intent
                                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (device == null)
                                return;
                            final String name = device.getName();
                            if (name == null)
                                return;
                            if (name.length() == 0)
                                return;
                            for (final BluetoothDevice bluetoothDevice : BluetoothPeer.this.foundDevices) {
                                if (bluetoothDevice == null)
                                    continue;
                                if (0 == name.compareTo(bluetoothDevice.getName()))
                                    return;
                            }
                            BluetoothPeer.this.foundDevices.add(device);
                        } else if (0 == BluetoothAdapter.ACTION_DISCOVERY_FINISHED.compareTo(action)) {
                            BluetoothPeer.this.idleFlag = false;
                        }
                    } catch (Throwable throwable) {
                        DurakUtils.logDebug("djbbrd", throwable);
                    }
                }
            };
        }
        if (this.uuidReceiver == null) {
            this.uuidReceiver = new BroadcastReceiver() {
                public synchronized void onReceive(final Context context, final Intent intent) {
                    try {
                        // While idleFlag is set, whether during a scan round or during a connect,
                        // UUID results are dropped.
                        if (BluetoothPeer.this.idleFlag)
                            return;
                        final String action = intent.getAction();
                        if (action == null)
                            return;
                        if (0 != BluetoothDevice.ACTION_UUID.compareTo(action))
                            return;
                        final BluetoothDevice device = (BluetoothDevice) intent
                                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        final Parcelable[] uuids = intent
                                .getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                        if (uuids == null) {
                            BluetoothPeer.this.endGame();
                            return;
                        }
                        // Checks the UUIDs from last to first. The first match connects to that
                        // device; a null list or no match ends the game.
                        int i = uuids.length - 1;
                        while (i >= 0) {
                            if (0 == uuids[i].toString().compareTo(BluetoothPeer.this.serviceUuid)) {
                                BluetoothPeer.this.connectToDevice(device);
                                return;
                            }
                            --i;
                        }
                        BluetoothPeer.this.endGame();
                    } catch (Throwable throwable) {
                        DurakUtils.logDebug("djbbru", throwable);
                    }
                }
            };
        }
        try {
            this.getContext().unregisterReceiver(this.discoveryReceiver);
        } catch (Throwable ignore) {
        }
        try {
            this.getContext().unregisterReceiver(this.uuidReceiver);
        } catch (Throwable ignore) {
        }
        if (start) {
            final IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            this.getContext().registerReceiver(this.discoveryReceiver, intentFilter);
            this.getContext().registerReceiver(this.uuidReceiver, new IntentFilter(BluetoothDevice.ACTION_UUID));
            if (this.foundItems == null)
                this.setSpinner(true);
            // Each round clears the list, starts discovery and waits up to 40 × 500 ms = 20 s, or
            // less if idleFlag is cleared, then cancels the scan. An empty round repeats and
            // leaves the shown list as it was. The spinner is turned off only on the first
            // non-empty round, while foundItems is still null.
            new Thread() {
                public void run() {
                    try {
                        if (BluetoothPeer.this.foundDevices == null)
                            BluetoothPeer.this.foundDevices = new ArrayList<BluetoothDevice>();
                        BluetoothPeer.this.discovering = true;
                        while (BluetoothPeer.this.discovering) {
                            // Cleared by ACTION_DISCOVERY_FINISHED or by button 51, either of
                            // which ends this round's wait early.
                            BluetoothPeer.this.idleFlag = true;
                            BluetoothPeer.this.foundDevices.clear();
                            BluetoothPeer.this.adapter.startDiscovery();
                            int n = 0;
                            while (n < 40 && BluetoothPeer.this.idleFlag) {
                                try {
                                    Thread.sleep(500);
                                } catch (Throwable t) {
                                }
                                ++n;
                            }
                            if (BluetoothPeer.this.adapter.isDiscovering())
                                BluetoothPeer.this.adapter.cancelDiscovery();
                            if (BluetoothPeer.this.foundDevices.size() == 0)
                                continue;
                            if (BluetoothPeer.this.foundItems == null)
                                BluetoothPeer.this.setSpinner(false);
                            // Shows an array copy, because foundDevices is cleared at the start of
                            // the next round.
                            BluetoothPeer.this.foundItems = BluetoothPeer.this.foundDevices.toArray();
                            BluetoothPeer.this.menuView.showDevices(BluetoothPeer.this.foundItems);
                        }
                    } catch (Throwable throwable) {
                        DurakUtils.logException("djbdi", throwable);
                    }
                }
            }.start();
        }
    }

    /**
     * After the base handling, shows the last device list again and restarts the listener, so this
     * device can again take joins.
     */
    @Override
    void endGame() {
        super.endGame();
        if (this.foundItems != null)
            this.menuView.showDevices(this.foundItems);
        this.toggleListener(true);
    }
}
