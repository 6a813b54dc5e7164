/*
 * Lets a player host a game on the local network or join one hosted by another device. The
 * constructor starts both halves. toggleListener opens a server socket on a free port, registers
 * it with NsdManager under this player's name, and waits for join requests that the UI accepts or
 * declines through setActive. toggleDiscovery repeatedly scans for other hosts and feeds the menu.
 * Picking a listed host via setCaption and pressing button 51 resolves it, and connectTo sends a
 * join frame; on a "stol" reply this device stops hosting and scanning and plays as a client.
 * Background threads share listenSocket, discovering, discovered and the join flags with the UI.
 */
package chi.gb.dn.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;

import ads.overlay.DurakUtils;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

// Hosts and finds LAN games over network service discovery.
public final class LanGameHost extends GameView {

    /**
     * The same DNS-SD type is used both to register and to browse, so hosts and joiners see each
     * other; the name prefix, not this type, tells game services apart from others on the network.
     */
    private final String serviceType = "_http._tcp.";

    public LanGameHost() {
        super(3);
        // The "durak_" prefix is what discovery filters on, and this very name is skipped, so a
        // host never lists its own game.
        serviceName = "durak_" + DurakUtils.userName;
        discovered = null;
        nsdManager = null;
        registrationListener = null;
        // Runs first because it calls registerService(false), which creates nsdManager before the
        // discovery thread started by toggleDiscovery(true) uses it.
        toggleListener(true);
        toggleDiscovery(true);
    }

    /**
     * Registered name of this host's service; onServiceFound compares found names to it exactly to
     * hide this device's own game.
     */
    private final String serviceName;
    /**
     * Services found in the current discovery cycle, at most one per name; the NsdManager callback
     * adds to it while the discovery thread clears and copies it.
     */
    private List<NsdServiceInfo> discovered;
    /**
     * Created lazily by registerService and then reused for resolving, registering and browsing.
     */
    private NsdManager nsdManager;
    /**
     * One listener is kept for the life of this object, so unregisterService always gets the same
     * listener that was used to register.
     */
    private NsdManager.RegistrationListener registrationListener;

    /**
     * Acts on button 51 after the base class has handled the click. With no game selected the
     * session ends; otherwise the selected service is resolved to a host and port, which connectTo
     * uses. A failed resolve also ends the game.
     */
    @Override
    public void onButtonClick(View buttonView, int buttonCode) {
        try {
            super.onButtonClick(buttonView, buttonCode);

            // join the selected game
            if (buttonCode == 51) {
                if (selectedItem == null) {
                    endGame();
                } else {
                    nsdManager.resolveService((NsdServiceInfo) selectedItem, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                            endGame();
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo resolved) {
                            connectTo(resolved);
                        }
                    });
                }
            }
        } catch (Throwable t) {
            DurakUtils.logException("djwob", t);
        }
    }

    /**
     * The socket work runs on a new thread so the blocking connect and read do not hold up the
     * caller. Any connect, read or reply-format failure closes the socket and ends the game.
     */
    private void connectTo(final NsdServiceInfo info) {
        new Thread() {
            @Override
            public void run() {
                Socket socket;

                try {
                    socket = new Socket(info.getHost(), info.getPort());
                } catch (Throwable t) {
                    try {
                        endGame();
                    } catch (Throwable t2) {
                        endGame();
                        DurakUtils.logDebug("djwc", t2);
                    }
                    return;
                }

                try {
                    // The join frame is "join_", then "1" or "0" from userMale, then the user
                    // name, so a male player named "xy" sends "join_1xy".
                    GameLink.writeFrame(false, ("join_" + (DurakUtils.userMale ? "1" : "0") + DurakUtils.userName).getBytes(),
                            socket.getOutputStream());

                    byte[] response;
                    try {
                        response = GameLink.readFrame(socket.getInputStream());
                    } catch (Throwable t) {
                        GameLink.closeSocket(socket);
                        endGame();
                        return;
                    }

                    // The reply must be at least 9 bytes (textLen at least 6). The text read later
                    // runs from byte 5 up to three bytes before the end, skipping byte 4. For a
                    // 12-byte reply, textLen is 9 and the string covers bytes 5 to 8.
                    int textLen = response.length - 3;
                    if (textLen < 6) {
                        GameLink.closeSocket(socket);
                        endGame();
                        return;
                    }

                    // must start with "stol"
                    if (response[0] != 115 || response[1] != 116 || response[2] != 111 || response[3] != 108) {
                        GameLink.closeSocket(socket);
                        endGame();
                        return;
                    }

                    // Hosting and scanning stop before the socket is handed over, so this device
                    // no longer advertises or lists games once it has joined one. Discovery ends
                    // after its current cycle.
                    LanGameHost.this.toggleDiscovery(false);
                    LanGameHost.this.toggleListener(false);
                    LanGameHost.this.setSpinner(false);
                    // The host's connection becomes socketA, which the receiver started next reads
                    // from.
                    DurakUtils.socketA = socket;
                    LanGameHost.this.startPrimaryReceiver();
                    LanGameHost.this.showGameView();
                    // The reply text is split on underscores into the list passed to showKnockLog.
                    LanGameHost.this.showKnockLog(new String(response, 5, textLen - 5).split("_"));
                } catch (Throwable t) {
                    GameLink.closeSocket(socket);
                    endGame();
                    DurakUtils.logDebug("djwc", t);
                }
            }
        }.start();
    }

    /**
     * Maps the caption back to a discovered service by adding the "durak_" prefix that hosts
     * register with, so a caption "xy" selects the service named "durak_xy". The first match wins.
     * If nothing matches, selectedItem stays null, and button 51 then ends the game.
     */
    @Override
    public void setCaption(String text) {
        try {
            super.setCaption(text);
            selectedItem = null;

            for (Object item : foundItems) {
                if (("durak_" + text).equals(((NsdServiceInfo) item).getServiceName())) {
                    selectedItem = item;
                    return;
                }
            }
        } catch (Throwable t) {
            DurakUtils.logDebug("djwol", t);
        }
    }

    /**
     * Receives the user's answer to a pending join request. joinAccepted holds the answer, and
     * setting joinAnswered ends the wait of the server thread in toggleListener; the answer is
     * stored first.
     */
    @Override
    protected void setActive(boolean value) {
        super.setActive(value);
        joinAccepted = value;
        joinAnswered = true;
    }

    /**
     * Always stops the current listener and unregisters the service first, so a call with true
     * restarts hosting on a newly chosen port and a call with false starts nothing new.
     */
    @Override
    void toggleListener(boolean start) {
        try {
            if (serverThread != null) {
                serverThread.interrupt();
                serverThread = null;
            }

            // Closing the socket is what ends the old thread. Interrupting a thread blocked in
            // accept does not wake it, but accept throws once its socket is closed, and the catch
            // in that loop then breaks out.
            if (listenSocket != null) {
                try {
                    ((ServerSocket) listenSocket).close();
                } catch (Throwable ignored) {
                }
                listenSocket = null;
            }

            registerService(false);
            if (!start) {
                return;
            }

            serverThread = new Thread() {
                @Override
                public void run() {
                    ServerSocket serverSocket;
                    try {
                        // Port 0 lets the system pick a free port, which registerService then
                        // reads and advertises.
                        listenSocket = serverSocket = new ServerSocket(0);
                    } catch (Throwable t) {
                        DurakUtils.logException("djwa2", t);
                        return;
                    }

                    if (listenSocket == null) {
                        DurakUtils.reportError("djwa3", "ss_");
                        return;
                    }

                    // Registration happens only after the socket exists, because registerService
                    // reads the port from it.
                    LanGameHost.this.registerService(true);

                    while (!Thread.currentThread().isInterrupted()) {
                        Socket client = null;
                        try {
                            client = serverSocket.accept();
                            byte[] request = GameLink.readFrame(client.getInputStream());
                            // A request needs at least 10 bytes (dataLen at least 7) and the
                            // "join" prefix. The name is taken from byte 5 up to three bytes
                            // before the end, and it must be at least 2 characters long.
                            int dataLen = request.length - 3;
                            // must start with "join"
                            if (dataLen >= 7 && request[0] == 106 && request[1] == 111 && request[2] == 105 && request[3] == 110) {
                                String name = new String(request, 5, dataLen - 5);
                                if (name.length() >= 2) {
                                    // Both flags are reset before handleRemoteMove raises the
                                    // request, so an answer given for an earlier request is not
                                    // applied to this one.
                                    joinAccepted = false;
                                    joinAnswered = false;
                                    LanGameHost.this.handleRemoteMove(name);

                                    // Polls every 500 ms until setActive sets joinAnswered, or
                                    // until hosting stops, which leaves the request unanswered.
                                    while (!joinAnswered && !Thread.currentThread().isInterrupted()) {
                                        try {
                                            Thread.sleep(500L);
                                        } catch (InterruptedException stopped) {
                                            Thread.currentThread().interrupt();
                                        }
                                    }

                                    // An accepted player takes the first free slot in the order
                                    // socketC, socketD, socketB. Each slot gets its name, a status
                                    // broadcast and its own receiver thread. The continue skips
                                    // the close below, so the accepted socket stays open.
                                    if (joinAccepted) {
                                        if (DurakUtils.socketC == null) {
                                            DurakUtils.socketC = client;
                                            LanGameHost.this.nameC = name;
                                            LanGameHost.this.sendStatus();
                                            LanGameHost.this.startTertiaryReceiver();
                                            // Scanning stops when the socketC slot is filled;
                                            // filling the other slots leaves it as it is.
                                            LanGameHost.this.toggleDiscovery(false);
                                            continue;
                                        }

                                        if (DurakUtils.socketD == null) {
                                            DurakUtils.socketD = client;
                                            LanGameHost.this.nameD = name;
                                            LanGameHost.this.sendStatus();
                                            LanGameHost.this.startQuaternaryReceiver();
                                            continue;
                                        }

                                        if (DurakUtils.socketB == null) {
                                            DurakUtils.socketB = client;
                                            LanGameHost.this.nameB = name;
                                            LanGameHost.this.sendStatus();
                                            LanGameHost.this.startSecondaryReceiver();
                                            continue;
                                        }
                                    }

                                    // Reached when the request was declined, was never answered,
                                    // or all three slots are taken. The client gets "join_0_" and
                                    // the connection is then closed.
                                    OutputStream out = client.getOutputStream();
                                    GameLink.writeFrame(false, "join_0_".getBytes(), out);
                                }
                            }

                            // Requests with a wrong prefix, too few bytes or a short name get no
                            // reply and are only closed.
                            GameLink.closeSocket(client);
                        } catch (Throwable stopped) {
                            // A client that fails before it is answered is closed, and the loop
                            // goes on. An accept error, including the close from toggleListener,
                            // ends the loop.
                            if (client != null) {
                                GameLink.closeSocket(client);
                                continue;
                            }
                            break;
                        }
                    }

                    // A listener started since then has its own socket in listenSocket, which stays.
                    if (listenSocket != serverSocket) {
                        return;
                    }
                    try {
                        ((ServerSocket) listenSocket).close();
                    } catch (Throwable ignored) {
                    }
                    listenSocket = null;
                }
            };
            serverThread.start();
        } catch (Throwable t) {
            DurakUtils.logException("djwa", t);
        }
    }

    /**
     * With false, only the flag is cleared, and the running loop notices it after its current
     * cycle, up to about 4.2 seconds later. With true, a new loop starts unless one is already
     * marked as running.
     */
    @Override
    void toggleDiscovery(boolean start) {
        if (!start) {
            discovering = false;
            return;
        }

        if (discovering) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    // The list is created on the first run and kept for later loops.
                    if (discovered == null) {
                        discovered = new ArrayList<>();
                    }

                    // One listener is built for each loop and reused in every cycle of it.
                    NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
                        @Override
                        public void onDiscoveryStarted(String serviceType) {
                        }

                        @Override
                        public void onServiceFound(NsdServiceInfo info) {
                            try {
                                String foundName = info.getServiceName();
                                // only other players' games
                                if (!foundName.startsWith("durak_") || foundName.equals(serviceName)) {
                                    return;
                                }

                                // Duplicates are matched by service name, so a host reported more
                                // than once in a cycle is listed once.
                                for (NsdServiceInfo known : discovered) {
                                    if (known == null) {
                                        continue;
                                    }

                                    if (foundName.compareTo(known.getServiceName()) == 0) {
                                        return;
                                    }
                                }

                                discovered.add(info);
                            } catch (Throwable t) {
                                DurakUtils.logDebug("djwdlsf", t);
                            }
                        }

                        @Override
                        public void onServiceLost(NsdServiceInfo info) {
                        }

                        @Override
                        public void onDiscoveryStopped(String serviceType) {
                        }

                        @Override
                        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                            // Lets a later toggleDiscovery(true) start discovery again.
                            if (DurakUtils.gameContext.modeDialog != null) {
                                ((LanGameHost) DurakUtils.gameContext.modeDialog).discovering = false;
                            }
                        }

                        @Override
                        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                        }
                    };

                    // Each cycle browses for 4 seconds, stops, waits 200 ms for late callbacks,
                    // and then publishes a snapshot to foundItems and the menu. Since
                    // onServiceLost does nothing, clearing the list at the start of each cycle is
                    // what drops a host that stopped advertising.
                    discovering = true;
                    while (discovering) {
                        discovered.clear();
                        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);

                        try {
                            Thread.sleep(4000L);
                        } catch (Throwable ignored) {
                        }

                        // The listener is stopped here because it is passed to discoverServices
                        // again in the next cycle.
                        nsdManager.stopServiceDiscovery(listener);

                        try {
                            Thread.sleep(200L);
                        } catch (Throwable ignored) {
                        }

                        // toArray gives the menu its own array, so later adds by the callback do
                        // not change what is shown.
                        foundItems = discovered.toArray();
                        menuView.showServices(foundItems);
                    }
                } catch (Throwable t) {
                    DurakUtils.logException("djwdl", t);
                }
            }
        }.start();
    }

    // Unregisters the service and, if asked, registers it again on the server's port.
    private void registerService(boolean register) {
        try {
            if (nsdManager == null) {
                nsdManager = (NsdManager) DurakUtils.gameContext.getContext().getSystemService(Context.NSD_SERVICE);
            }

            if (registrationListener == null) {
                registrationListener = new NsdManager.RegistrationListener() {
                    @Override
                    public void onServiceRegistered(NsdServiceInfo info) {
                    }

                    @Override
                    public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
                    }

                    @Override
                    public void onServiceUnregistered(NsdServiceInfo info) {
                    }

                    @Override
                    public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
                    }
                };
            }

            // Unregistering first lets this method serve both to stop and to re-register. The call
            // throws when nothing is registered with this listener, and that exception is ignored.
            try {
                nsdManager.unregisterService(registrationListener);
            } catch (Throwable ignored) {
            }

            if (!register) {
                return;
            }

            // Precondition: listenSocket is open. getLocalPort returns -1 when it is not bound.
            int port = ((ServerSocket) listenSocket).getLocalPort();
            // A port of -1 or 0 means the socket is not bound, so nothing is registered.
            if (port <= 0) {
                DurakUtils.reportError("djwr", "prt");
                return;
            }

            // Only the type, name and port are advertised; a joining device gets the host address
            // by resolving the service.
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceType(serviceType);
            info.setServiceName(serviceName);
            info.setPort(port);
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        } catch (Throwable t) {
            DurakUtils.logException("djwr", t);
        }
    }
}
