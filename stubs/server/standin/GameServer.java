// Stand-in for the internet game server (control port 16760 and one session port per client):
// it lets clients meet in a lobby, seats accepted invitations at a table, deals on play_,
// relays the game, chat and voice frames between the table's members, answers a member's photo
// request with the others' photos, and tells the others when one leaves (stol_ in the lobby,
// fish_ in a game).
// Run alone: java stubs/server/standin/GameServer.java
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameServer {
    public static final int CONTROL_PORT = 16760;
    private static final byte[] END = "<X>".getBytes(StandardCharsets.ISO_8859_1);

    /** A client in the lobby or at a table. */
    public final class Client extends Thread {
        final Socket socket;
        public final String id;
        public String name = "", country = "", gender = "1";
        public Table table;
        int seat;
        /** The photo answered to foto_ on arrival, without its tag; null for none. */
        byte[] photo;
        /** Photos still to send this member, each after the bare foto_ that acknowledges the last. */
        final java.util.Deque<byte[]> photos = new java.util.ArrayDeque<>();
        boolean sendingPhotos;

        Client(Socket socket, String id) {
            this.socket = socket;
            this.id = id;
        }

        synchronized void send(byte[] payload) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(payload);
                out.write(END);
                out.flush();
            } catch (IOException ignored) {
            }
        }

        void send(String payload) {
            send(payload.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void run() {
            try {
                send("name_");
                send("coun_");
                send("gend_");
                send("foto_");
                InputStream in = socket.getInputStream();
                for (byte[] frame; (frame = read(in)) != null; ) handle(frame);
            } catch (IOException ignored) {
            }
            leave(this);
        }

        private void handle(byte[] frame) {
            String text = new String(frame, StandardCharsets.UTF_8);
            String tag = text.length() >= 5 ? text.substring(0, 5) : text;
            String[] f = text.split("_");
            received.add(id + " " + (text.length() > 60 ? text.substring(0, 60) : text));
            switch (tag) {
                case "name_": name = text.substring(5); break;
                case "coun_": country = text.substring(5); break;
                case "gend_": gender = text.substring(5); break;
                case "list_": send("list_" + lobbyList(this)); break;
                case "join_": invitation(this, f); break;
                case "game_": if (table != null) table.others(this, frame); break;
                case "play_": if (table != null && f.length >= 4) table.deal(f[1], f[2], f[3]); break;
                case "chat_": case "audi_": route(this, frame, f); break;
                case "move_": case "answ_": case "addd_": case "pere_": case "aper_":
                case "nmov_": case "nadd_": case "take_":
                    if (table != null && text.length() > 5) {
                        table.others(this, frame);
                        send("conf_");
                    }
                    break;
                case "foto_":
                    if (table == null && frame.length > 5) photo = text.startsWith("foto_0_") ? null : java.util.Arrays.copyOfRange(frame, 5, frame.length);
                    else if (table != null && frame.length == 5) sendNextPhoto();
                    else if (table != null) table.others(this, frame);
                    break;
                default: break;
            }
        }

        /** A bare foto_ asks for the others' photos, or acknowledges the last one sent. */
        private synchronized void sendNextPhoto() {
            if (!sendingPhotos) {
                photos.clear();
                for (int s = 1; s <= 4; s++) {
                    Client c = table.seats[s];
                    if (c != null && c != this && c.photo != null) {
                        byte[] tag = ("foto_" + s + "_").getBytes(StandardCharsets.ISO_8859_1);
                        byte[] frame = java.util.Arrays.copyOf(tag, tag.length + c.photo.length);
                        System.arraycopy(c.photo, 0, frame, tag.length, c.photo.length);
                        photos.add(frame);
                    }
                }
            }
            sendingPhotos = !photos.isEmpty();
            if (sendingPhotos) send(photos.poll());
        }
    }

    /** Players seated together: the host in seat 1, guests in seats 3, 4, then 2. */
    public final class Table {
        public final Client[] seats = new Client[5];
        boolean playing;

        void others(Client from, byte[] frame) {
            for (Client c : seats) if (c != null && c != from) c.send(frame);
        }

        String name(int seat) {
            return seats[seat] == null ? "" : seats[seat].name;
        }

        String member(int seat) {
            return seats[seat] == null ? "" : seats[seat].gender + name(seat);
        }

        void listSeats() {
            int n = 0;
            for (Client c : seats) if (c != null) n++;
            String stol = "stol_" + n + "_" + name(1) + "_" + name(3) + "_" + name(4) + "_" + name(2) + "_";
            for (Client c : seats) if (c != null) c.send(stol);
        }

        void deal(String transfer, String team, String first) {
            List<Integer> deck = new ArrayList<>();
            for (int i = 0; i < 36; i++) deck.add(i);
            Collections.shuffle(deck);
            StringBuilder cards = new StringBuilder();
            for (int c : deck) cards.append(String.format("%02d", c));
            String rest = transfer + "_" + team + "_" + first + "_" + cards + "_" + member(1) + "_" + member(2) + "_" + member(3) + "_" + member(4);
            playing = true;
            for (int s = 1; s <= 4; s++) if (seats[s] != null) seats[s].send("play_" + s + "_" + rest);
        }
    }

    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final ServerSocket control;
    private int nextPort = CONTROL_PORT + 1;

    private GameServer(ServerSocket control) {
        this.control = control;
    }

    /** Starts on 127.0.0.1:16760, the port the app asks for. */
    public static GameServer start() throws IOException {
        GameServer server = new GameServer(new ServerSocket(CONTROL_PORT, 50, InetAddress.getByName("127.0.0.1")));
        Thread acceptor = new Thread(server::acceptClients);
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public void stop() throws IOException {
        control.close();
        for (Client c : clients) c.socket.close();
    }

    public List<Client> clients() {
        return clients;
    }

    private void acceptClients() {
        while (!control.isClosed()) {
            try (Socket first = control.accept()) {
                byte[] id = read(first.getInputStream());
                if (id == null) continue;
                ServerSocket session = openSessionPort();
                OutputStream out = first.getOutputStream();
                out.write((session.getLocalPort() + "<X>").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String clientId = new String(id, StandardCharsets.UTF_8);
                Thread opener = new Thread(() -> {
                    try (ServerSocket s = session) {
                        Client client = new Client(s.accept(), clientId);
                        clients.add(client);
                        client.start();
                    } catch (IOException ignored) {
                    }
                });
                opener.setDaemon(true);
                opener.start();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized ServerSocket openSessionPort() throws IOException {
        for (int tries = 0; tries < 1000; tries++) {
            int port = nextPort;
            nextPort = nextPort >= 17760 ? CONTROL_PORT + 1 : nextPort + 1;
            try {
                return new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
            } catch (IOException inUse) {
                // try the next one
            }
        }
        throw new IOException("no free session port");
    }

    private String lobbyList(Client asking) {
        StringBuilder list = new StringBuilder();
        for (Client c : clients) {
            if (c != asking && c.table == null && !c.name.isEmpty()) list.append(c.name).append('|').append(c.country).append('|').append(c.id).append('|');
        }
        return list.toString();
    }

    private Client find(String id) {
        for (Client c : clients) if (c.id.equals(id)) return c;
        return null;
    }

    /** join_A_B_ invites B; join_A_B_1_ or _0_ is B's answer, and 1 seats A at B's table. */
    private synchronized void invitation(Client from, String[] f) {
        if (f.length < 3) return;
        Client inviter = find(f[1]), invited = find(f[2]);
        if (inviter == null || invited == null) return;
        if (f.length == 3 && from == inviter) {
            invited.send("join_" + inviter.id + "_" + invited.id + "_" + inviter.gender + inviter.name);
        } else if (f.length >= 4 && from == invited) {
            inviter.send("join_" + inviter.id + "_" + invited.id + "_" + f[3] + "_");
            if (!f[3].startsWith("1") || inviter.table != null) return;
            if (invited.table == null) {
                invited.table = new Table();
                invited.table.seats[1] = invited;
                invited.seat = 1;
            }
            Table table = invited.table;
            for (int seat : new int[] {3, 4, 2}) {
                if (table.seats[seat] == null) {
                    table.seats[seat] = inviter;
                    inviter.table = table;
                    inviter.seat = seat;
                    break;
                }
            }
            table.listSeats();
        }
    }

    /** chat_ and audi_ frames go to the seat in byte 7, or to everyone else for 0. */
    private void route(Client from, byte[] frame, String[] f) {
        if (from.table == null || frame.length < 8) return;
        int to = frame[7] - '0';
        if (to == 0) from.table.others(from, frame);
        else if (to >= 1 && to <= 4 && from.table.seats[to] != null) from.table.seats[to].send(frame);
        from.send("conf_");
    }

    private synchronized void leave(Client client) {
        clients.remove(client);
        Table table = client.table;
        if (table == null) return;
        table.seats[client.seat] = null;
        for (Client c : table.seats) {
            if (c != null) {
                c.send(table.playing ? "fish_" : "stol_");
                c.table = null;
            }
        }
    }

    /** One frame without its end mark, or null at the end of the stream. */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int a = -1, b = -1;
        for (int c; (c = in.read()) >= 0; a = b, b = c) {
            frame.write(c);
            if (a == '<' && b == 'X' && c == '>') {
                byte[] bytes = frame.toByteArray();
                byte[] payload = new byte[bytes.length - 3];
                System.arraycopy(bytes, 0, payload, 0, payload.length);
                return payload;
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("game server stand-in on 127.0.0.1:" + CONTROL_PORT);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }
}
