/*
 * Runs the networked side of a card table view: one reader thread per peer socket parses incoming
 * frames, and the overridden move methods apply a move on this table and then broadcast it. Every
 * message is a byte payload followed by the marker "<X>"; writeFrame appends the marker and
 * readFrame returns it still attached, so callers subtract 3. Most frames are answered with
 * "conf_", which sets the static ackReceived flag that writeFrame polls when asked to wait. When
 * deviceKind isn't 2 and the own hand is at most 1, readers on sockets B, C and D also relay
 * moves, chat and audio between those peers. Move methods do their work on new threads and return
 * at once, chaining into one another through null-card calls.
 */
package chi.gb.dn.discovery;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.Toast;

import ads.overlay.CardTableView;
import ads.overlay.DurakUtils;
import ads.overlay.HandLayout;
import ads.overlay.MainActivity;
import ads.overlay.TileView;
import chi.gb.dn.advice.HandAnalyzer;
import app.widgets.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Network game table: exchanges moves, chat, photos and audio with the other players over Bluetooth or TCP sockets.
 */
public class GameLink extends CardTableView {

    /**
     * Photo handshake state per peer socket B, C and D. The first bare "foto_" from a peer finds
     * its pending flag false, sets it, and starts the photo sender; each later bare "foto_" sets
     * the ack flag the sender polls before its next picture. Ack flags start true, so a sender
     * whose own photo is absent still goes on to the avatars.
     */
    private boolean photoPendingB = false, photoAckB = true;
    private boolean photoPendingC = false, photoAckC = true;
    private boolean photoPendingD = false, photoAckD = true;

    /**
     * Reader threads for sockets A to D. The constructor starts either the last three or only the
     * first, and onReset interrupts and drops whichever exist.
     */
    private Thread readerThread1 = null;
    private Thread readerThread2 = null;
    private Thread readerThread3 = null;
    private Thread readerThread4 = null;

    /**
     * Static and shared by every reader and every socket: a "conf_" from any peer sets it, so it
     * only tells writeFrame that some confirmation came after its write, not which peer sent it.
     */
    private static volatile boolean ackReceived = true;
    /**
     * Held for the whole of an awaited write, including its poll of up to 20 seconds, so two
     * awaiting writers never reset and read ackReceived over each other.
     */
    private static final java.util.concurrent.locks.ReentrantLock ACK_LOCK = new java.util.concurrent.locks.ReentrantLock();

    /**
     * Reads socket A and applies frames on this table only, relaying nothing. It is the only
     * reader started when this device is not the one holding sockets B, C and D, and it stops on a
     * lost peer, a stol or play frame, an aper error or any exception.
     */
    private class SocketReader1 extends Thread {
        @Override
        public void run() {
            // Stream choice goes by deviceKind: 1 means a BluetoothSocket, any other value a plain
            // TCP Socket; a socket of the other type throws ClassCastException and the thread ends
            // after logging.
            InputStream socketIn;
            OutputStream socketOut;
            try {
                if (1 == DurakUtils.deviceKind) {
                    socketIn = ((BluetoothSocket) DurakUtils.socketA).getInputStream();
                    socketOut = ((BluetoothSocket) DurakUtils.socketA).getOutputStream();
                } else {
                    socketIn = ((Socket) DurakUtils.socketA).getInputStream();
                    socketOut = ((Socket) DurakUtils.socketA).getOutputStream();
                }
            } catch (Throwable th) {
                // The log call itself is guarded, so a failure while logging is logged once more
                // under a shorter tag.
                try {
                    DurakUtils.logException("gor12", th);
                } catch (Throwable th2) {
                    DurakUtils.logException("gor1", th2);
                }
                return;
            }
            try {
                final OutputStream socketOut2 = socketOut;
                // After six seconds a bare "foto_" goes to the other side; the hub reader takes
                // this first one as a request and starts sending its pictures one at a time.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(6000);
                            writeFrame(false, "foto_".getBytes(), socketOut2);
                        } catch (Throwable th) {
                            DurakUtils.logException("gor13", th);
                        }
                    }
                }.start();
                // The interrupt from onReset is only seen between frames; a thread blocked inside
                // readFrame keeps waiting until data arrives, the stream ends or the read fails.
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] frame = GameLink.readFrame(socketIn);
                    // readFrame returns payload plus the three marker bytes, so this is the
                    // payload length; the empty array returned for a closed or failed stream gives
                    // -3.
                    int frameLen = frame.length - 3;
                    // Any payload under five bytes, including the -3 of a lost stream, counts as a
                    // lost peer and ends the reader.
                    if (frameLen < 5) {
                        if (DurakUtils.socketA != null) {
                            // Only a socket still open is closed and reported, so a socket that
                            // closeSocket or the link already shut ends the reader quietly.
                            if (!isSocketDead(DurakUtils.socketA)) {
                                GameLink.closeSocket(DurakUtils.socketA);
                                GameLink.this.endGameOnLostPeer();
                            }
                        }
                        return;
                    } else if (frameLen == 5) {
                        if (frame[0] == 'c' && frame[1] == 'o' && frame[2] == 'n' && frame[3] == 'f') {
                            // Wakes whichever writeFrame call is polling for a confirmation.
                            ackReceived = true;
                        } else if (frame[0] == 'f' && frame[1] == 'i' && frame[2] == 's' && frame[3] == 'h') {
                            // fish_ is what the hub's endGameOnLostPeer broadcasts. On any device
                            // that runs this reader, deviceKind is 2 or the own hand is above 1,
                            // so endGameOnLostPeer here does not broadcast fish_ again.
                            GameLink.this.endGameOnLostPeer();
                        } else if (frame[0] == 's' && frame[1] == 't' && frame[2] == 'o' && frame[3] == 'l') {
                            // stol_ stops this reader after the freeze, while the hub readers keep
                            // reading after the same word.
                            GameLink.this.returnToLobby();
                            return;
                        }
                    } else {
                        // Long photo frame "foto_N_" has the sender's seat digit at index 5 and
                        // image bytes from index 7. The bare "foto_" reply is the acknowledgement
                        // that lets the sender's loop send its next picture.
                        if (frame[0] == 'f' && frame[1] == 'o' && frame[2] == 't' && frame[3] == 'o') {
                            writeFrame(false, "foto_".getBytes(), socketOut);
                            GameLink.this.showPhotoFrame(frame, frameLen);
                        } else if (frame[0] == 'c' && frame[1] == 'h' && frame[2] == 'a' && frame[3] == 't') {
                            // Chat payload is "chat_from_to_text"; confirmation goes out first,
                            // then applyConfig gets the parts after the "chat_" prefix. Text
                            // containing "_" is cut at its first underscore, since only parts[2]
                            // is shown.
                            writeFrame(false, "conf_".getBytes(), socketOut);
                            int chatLen = frameLen - 5;
                            GameLink.this.applyConfig(new String(frame, 5, chatLen).split("_"));
                        } else if (frame[0] == 'a' && frame[1] == 'u' && frame[2] == 'd' && frame[3] == 'i') {
                            // Audio frame: its header "audi_F_T_" is nine bytes long, and
                            // savePhotoFrame writes everything after it to a file and plays it.
                            writeFrame(false, "conf_".getBytes(), socketOut);
                            GameLink.this.savePhotoFrame(frame, frameLen);
                        } else if (frame[0] == 'p' && frame[1] == 'l' && frame[2] == 'a' && frame[3] == 'y') {
                            // over_ tells the hub this peer has taken its play frame; the hub's
                            // launch loop waits for it before messaging the next peer. The reader
                            // then returns, so this view stops reading once the new screen is
                            // built.
                            writeFrame(false, "over_".getBytes(), socketOut);
                            GameLink.this.openPlayerScreen(new String(frame, 5, frameLen - 5).split("_"));
                            return;
                        } else {
                            // Move frame "verb_seat_card[_slot]_", e.g. "move_2_15_" splits into
                            // move, 2, 15. Seat must be 1 to 4 and card 0 to 37, else the frame is
                            // skipped without confirmation; a non-numeric field throws and ends
                            // the reader through the outer catch.
                            String[] parts = new String(frame, 0, frameLen).split("_");
                            if (parts.length < 3) continue;
                            int seat = Integer.parseInt(parts[1]);
                            if (seat < 1 || seat > 4) continue;
                            int cardId = Integer.parseInt(parts[2]);
                            if (cardId < 0 || cardId > 37) continue;
                            // Confirming before applying lets the sender's broadcast return while
                            // this table is still playing out the move.
                            writeFrame(false, "conf_".getBytes(), socketOut);
                            GameLink.super.tryLock();
                            // Remote moves go to the overrides, which place the card but only
                            // broadcast when the seat is this device's own, so the move isn't
                            // echoed; nmov, nadd and take call the base methods directly for the
                            // same reason.
                            if ("move".compareTo(parts[0]) == 0) GameLink.this.canPlayCard(DurakUtils.findCard(seat, cardId));
                            else if ("answ".compareTo(parts[0]) == 0) GameLink.this.canPickUp(DurakUtils.findCard(seat, cardId));
                            else if ("addd".compareTo(parts[0]) == 0) GameLink.this.canDrawCard(DurakUtils.findCard(seat, cardId));
                            else if ("nmov".compareTo(parts[0]) == 0) GameLink.super.triggerMove();
                            else if ("nadd".compareTo(parts[0]) == 0) GameLink.super.advanceTurn();
                            else if ("take".compareTo(parts[0]) == 0) GameLink.super.pickUpDiscard();
                            else if ("pere".compareTo(parts[0]) == 0) GameLink.this.findFreeSlot(DurakUtils.findCard(seat, cardId));
                            else if ("aper".compareTo(parts[0]) == 0) {
                                // aper also needs a pile slot in parts[3], from 1 to 7. A missing
                                // card, missing slot field or out-of-range slot ends the game and
                                // this reader, reporting "ap_c_", "ap_ar_" or "ap_in_" with the
                                // offending value.
                                TileView card = DurakUtils.findCard(seat, cardId);
                                String err;
                                if (card == null) {
                                    GameLink.this.endGameOnLostPeer();
                                    err = "ap_c_" + cardId;
                                } else if (parts.length < 4) {
                                    GameLink.this.endGameOnLostPeer();
                                    err = "ap_ar_" + parts.length;
                                } else {
                                    int slot = Integer.parseInt(parts[3]);
                                    if (slot < 1 || slot > 7) {
                                        GameLink.this.endGameOnLostPeer();
                                        err = "ap_in_" + slot;
                                    } else {
                                        GameLink.this.canAddToPile(card, slot);
                                        continue;
                                    }
                                }
                                DurakUtils.reportError("gor1", err);
                                return;
                            } else {
                                // Any other verb that passed the range checks only clears the
                                // animating flag.
                                GameLink.this.animating = false;
                            }
                        }
                    }
                }
            } catch (Throwable th3) {
                // Any throwable, such as NumberFormatException from a garbled move frame, ends
                // this reader without closing the socket or ending the game.
                DurakUtils.logException("gor1", th3);
            }
        }
    }

    /**
     * Hub reader for socket B, seat 2. Besides applying frames here, it relays chat and audio to
     * the seats named in the frame and every accepted move frame to sockets C and D, so peers hear
     * each other only through this device. It sends no opening "foto_" of its own; the peer's
     * reader does that.
     */
    private class SocketReader2 extends Thread {
        @Override
        public void run() {
            InputStream socketIn;
            OutputStream socketOut;
            try {
                if (1 == DurakUtils.deviceKind) {
                    socketIn = ((BluetoothSocket) DurakUtils.socketB).getInputStream();
                    socketOut = ((BluetoothSocket) DurakUtils.socketB).getOutputStream();
                } else {
                    socketIn = ((Socket) DurakUtils.socketB).getInputStream();
                    socketOut = ((Socket) DurakUtils.socketB).getOutputStream();
                }
            } catch (Throwable th) {
                try {
                    // The logging call is itself guarded, as in SocketReader1.
                    DurakUtils.logException("gor22", th);
                } catch (Throwable th2) {
                    DurakUtils.logException("gor2", th2);
                }
                return;
            }
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] frame = GameLink.readFrame(socketIn);
                    int frameLen = frame.length - 3;
                    // Same lost-peer rule as SocketReader1: a short or empty frame closes socket
                    // B, clearing its static slot, and ends the game.
                    if (frameLen < 5) {
                        if (DurakUtils.socketB != null) {
                            if (!isSocketDead(DurakUtils.socketB)) {
                                GameLink.closeSocket(DurakUtils.socketB);
                                GameLink.this.endGameOnLostPeer();
                            }
                        }
                        return;
                    } else if (frameLen == 5) {
                        if (frame[0] == 'c' && frame[1] == 'o' && frame[2] == 'n' && frame[3] == 'f') {
                            ackReceived = true;
                        } else if (frame[0] == 'f' && frame[1] == 'o' && frame[2] == 't' && frame[3] == 'o') {
                            // The first bare foto_ from seat 2 is its request: start sending this
                            // device's photo and the seat 3 and 4 avatars. Later bare foto_ frames
                            // are acks for those sends.
                            if (!photoPendingB) {
                                photoPendingB = true;
                                GameLink.this.sendPhotosToB();
                            } else {
                                photoAckB = true;
                            }
                        } else if (frame[0] == 'f' && frame[1] == 'i' && frame[2] == 's' && frame[3] == 'h') {
                            // On seat 1 endGameOnLostPeer broadcasts fish_ to every connected
                            // peer, the sender included.
                            GameLink.this.endGameOnLostPeer();
                        } else if (frame[0] == 's' && frame[1] == 't' && frame[2] == 'o' && frame[3] == 'l') {
                            // Unlike SocketReader1, the hub keeps reading after stol_.
                            GameLink.this.returnToLobby();
                        } else if (frame[0] == 'o' && frame[1] == 'v' && frame[2] == 'e' && frame[3] == 'r') {
                            // A peer has taken its play frame; the launch loop in isInputBlocked
                            // waits for pendingPeers to change. This reader then stops, just as
                            // the peer's reader stops after sending over_.
                            DurakUtils.pendingPeers--;
                            return;
                        }
                    } else {
                        if (frame[0] == 'f' && frame[1] == 'o' && frame[2] == 't' && frame[3] == 'o') {
                            writeFrame(false, "foto_".getBytes(), socketOut);
                            GameLink.this.showPhotoFrame(frame, frameLen);
                        } else if (frame[0] == 'c' && frame[1] == 'h' && frame[2] == 'a' && frame[3] == 't') {
                            writeFrame(false, "conf_".getBytes(), socketOut);
                            // Routing goes by the target digit at index 7 of "chat_F_T_...": '0'
                            // goes to every other peer and to this device, '3' or '4' only to that
                            // socket, '1' only here; '2', the sender itself, goes nowhere. Each
                            // relay waits for that peer's confirmation, blocking this reader
                            // meanwhile.
                            byte[] relay = Arrays.copyOf(frame, frameLen);
                            if ('4' == frame[7] || '0' == frame[7]) sendBytesToSocket(true, relay, DurakUtils.socketD);
                            if ('3' == frame[7] || '0' == frame[7]) sendBytesToSocket(true, relay, DurakUtils.socketC);
                            if ('1' == frame[7] || '0' == frame[7]) {
                                int chatLen = frameLen - 5;
                                GameLink.this.applyConfig(new String(frame, 5, chatLen).split("_"));
                            }
                        } else if (frame[0] == 'a' && frame[1] == 'u' && frame[2] == 'd' && frame[3] == 'i') {
                            writeFrame(false, "conf_".getBytes(), socketOut);
                            // Same routing as chat; the file is written and played here only when
                            // the target is '1' or '0'.
                            byte[] relay = Arrays.copyOf(frame, frameLen);
                            if ('4' == frame[7] || '0' == frame[7]) sendBytesToSocket(true, relay, DurakUtils.socketD);
                            if ('3' == frame[7] || '0' == frame[7]) sendBytesToSocket(true, relay, DurakUtils.socketC);
                            if ('1' == frame[7] || '0' == frame[7]) GameLink.this.savePhotoFrame(frame, frameLen);
                        } else if (frame[0] == 'p' && frame[1] == 'l' && frame[2] == 'a' && frame[3] == 'y') {
                            // No over_ reply here; only the peer-side reader sends one.
                            GameLink.this.openPlayerScreen(new String(frame, 5, frameLen - 5).split("_"));
                            return;
                        } else {
                            String[] parts = new String(frame, 0, frameLen).split("_");
                            if (parts.length < 3) continue;
                            int seat = Integer.parseInt(parts[1]);
                            if (seat < 1 || seat > 4) continue;
                            int cardId = Integer.parseInt(parts[2]);
                            if (cardId < 0 || cardId > 37) continue;
                            writeFrame(false, "conf_".getBytes(), socketOut);
                            GameLink.super.tryLock();
                            // Every accepted move from seat 2 is forwarded unchanged to seats 3
                            // and 4 before being applied, each forward waiting up to 20 seconds
                            // for a confirmation.
                            if (DurakUtils.socketC != null) sendBytesToSocket(true, Arrays.copyOf(frame, frameLen), DurakUtils.socketC);
                            if (DurakUtils.socketD != null) sendBytesToSocket(true, Arrays.copyOf(frame, frameLen), DurakUtils.socketD);
                            if ("move".compareTo(parts[0]) == 0) GameLink.this.canPlayCard(DurakUtils.findCard(seat, cardId));
                            else if ("answ".compareTo(parts[0]) == 0) GameLink.this.canPickUp(DurakUtils.findCard(seat, cardId));
                            else if ("addd".compareTo(parts[0]) == 0) GameLink.this.canDrawCard(DurakUtils.findCard(seat, cardId));
                            else if ("nmov".compareTo(parts[0]) == 0) GameLink.super.triggerMove();
                            else if ("nadd".compareTo(parts[0]) == 0) GameLink.super.advanceTurn();
                            else if ("take".compareTo(parts[0]) == 0) GameLink.super.pickUpDiscard();
                            else if ("pere".compareTo(parts[0]) == 0) GameLink.this.findFreeSlot(DurakUtils.findCard(seat, cardId));
                            else if ("aper".compareTo(parts[0]) == 0) {
                                TileView card = DurakUtils.findCard(seat, cardId);
                                String err;
                                if (card == null) {
                                    GameLink.this.endGameOnLostPeer();
                                    err = "ap_c_" + cardId;
                                } else if (parts.length < 4) {
                                    GameLink.this.endGameOnLostPeer();
                                    err = "ap_ar_" + parts.length;
                                } else {
                                    int slot = Integer.parseInt(parts[3]);
                                    if (slot < 1 || slot > 7) {
                                        GameLink.this.endGameOnLostPeer();
                                        err = "ap_in_" + slot;
                                    } else {
                                        GameLink.this.canAddToPile(card, slot);
                                        continue;
                                    }
                                }
                                // The report tag names the socket, so errors from the three hub
                                // readers can be told apart.
                                DurakUtils.reportError("gor2", err);
                                return;
                            } else {
                                GameLink.this.animating = false;
                            }
                        }
                    }
                }
            } catch (Throwable th3) {
                DurakUtils.logException("gor2", th3);
            }
        }
    }

    /**
     * Hub reader for socket C, seat 3. It matches SocketReader2 except that it relays to sockets B
     * and D, starts sendPhotosToC on the first bare foto_, and logs its failures through logDebug.
     */
    private class SocketReader3 extends Thread {
        @Override
        public void run() {
            InputStream socketIn;
            OutputStream socketOut;
            try {
                if (1 == DurakUtils.deviceKind) {
                    socketIn = ((BluetoothSocket) DurakUtils.socketC).getInputStream();
                    socketOut = ((BluetoothSocket) DurakUtils.socketC).getOutputStream();
                } else {
                    socketIn = ((Socket) DurakUtils.socketC).getInputStream();
                    socketOut = ((Socket) DurakUtils.socketC).getOutputStream();
                }
            } catch (Throwable th) {
                try {
                    DurakUtils.logException("gor32", th);
                } catch (Throwable th2) {
                    DurakUtils.logDebug("gor3", th2);
                }
                return;
            }
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] frame = GameLink.readFrame(socketIn);
                    int frameLen = frame.length - 3;
                    // A short or empty frame closes socket C and ends the game; the static socketC
                    // slot becomes null, so later relays to seat 3 are skipped.
                    if (frameLen < 5) {
                        if (DurakUtils.socketC != null) {
                            if (!isSocketDead(DurakUtils.socketC)) {
                                GameLink.closeSocket(DurakUtils.socketC);
                                GameLink.this.endGameOnLostPeer();
                            }
                        }
                        return;
                    } else if (frameLen == 5) {
                        if (frame[0] == 'c' && frame[1] == 'o' && frame[2] == 'n' && frame[3] == 'f') {
                            ackReceived = true;
                        } else if (frame[0] == 'f' && frame[1] == 'o' && frame[2] == 't' && frame[3] == 'o') {
                            // First bare foto_ from seat 3 starts the picture sender; later ones
                            // are acknowledgements.
                            if (!photoPendingC) {
                                photoPendingC = true;
                                GameLink.this.sendPhotosToC();
                            } else {
                                photoAckC = true;
                            }
                        } else if (frame[0] == 'f' && frame[1] == 'i' && frame[2] == 's' && frame[3] == 'h') {
                            GameLink.this.endGameOnLostPeer();
                        } else if (frame[0] == 's' && frame[1] == 't' && frame[2] == 'o' && frame[3] == 'l') {
                            GameLink.this.returnToLobby();
                        } else if (frame[0] == 'o' && frame[1] == 'v' && frame[2] == 'e' && frame[3] == 'r') {
                            DurakUtils.pendingPeers--;
                            return;
                        }
                    } else {
                        if (frame[0] == 'f' && frame[1] == 'o' && frame[2] == 't' && frame[3] == 'o') {
                            writeFrame(false, "foto_".getBytes(), socketOut);
                            GameLink.this.showPhotoFrame(frame, frameLen);
                        } else if (frame[0] == 'c' && frame[1] == 'h' && frame[2] == 'a' && frame[3] == 't') {
                            writeFrame(false, "conf_".getBytes(), socketOut);
                            byte[] relay = Arrays.copyOf(frame, frameLen);
                            // Target digits here are '4' and '2', the two other peers; '3' would
                            // be the sender and is not relayed.
                            if ('4' == frame[7] || '0' == frame[7]) sendBytesToSocket(true, relay, DurakUtils.socketD);
                            if ('2' == frame[7] || '0' == frame[7]) sendBytesToSocket(true, relay, DurakUtils.socketB);
                            if ('1' == frame[7] || '0' == frame[7]) {
                                int chatLen = frameLen - 5;
                                GameLink.this.applyConfig(new String(frame, 5, chatLen).split("_"));
                            }
                        } else if (frame[0] == 'a' && frame[1] == 'u' && frame[2] == 'd' && frame[3] == 'i') {
                            writeFrame(false, "conf_".getBytes(), socketOut);
                            byte[] relay = Arrays.copyOf(frame, frameLen);
                            if ('4' == frame[7] || '0' == frame[7]) sendBytesToSocket(true, relay, DurakUtils.socketD);
                            if ('2' == frame[7] || '0' == frame[7]) sendBytesToSocket(true, relay, DurakUtils.socketB);
                            if ('1' == frame[7] || '0' == frame[7]) GameLink.this.savePhotoFrame(frame, frameLen);
                        } else if (frame[0] == 'p' && frame[1] == 'l' && frame[2] == 'a' && frame[3] == 'y') {
                            GameLink.this.openPlayerScreen(new String(frame, 5, frameLen - 5).split("_"));
                            return;
                        } else {
                            // Same move format and range checks as the other readers; a frame that
                            // fails them is dropped without a reply, leaving the sender to time
                            // out.
                            String[] parts = new String(frame, 0, frameLen).split("_");
                            if (parts.length < 3) continue;
                            int seat = Integer.parseInt(parts[1]);
                            if (seat < 1 || seat > 4) continue;
                            int cardId = Integer.parseInt(parts[2]);
                            if (cardId < 0 || cardId > 37) continue;
                            writeFrame(false, "conf_".getBytes(), socketOut);
                            GameLink.super.tryLock();
                            // Moves from seat 3 go on to seats 2 and 4, each forward awaiting a
                            // confirmation before the move is applied here.
                            if (DurakUtils.socketB != null) sendBytesToSocket(true, Arrays.copyOf(frame, frameLen), DurakUtils.socketB);
                            if (DurakUtils.socketD != null) sendBytesToSocket(true, Arrays.copyOf(frame, frameLen), DurakUtils.socketD);
                            if ("move".compareTo(parts[0]) == 0) GameLink.this.canPlayCard(DurakUtils.findCard(seat, cardId));
                            else if ("answ".compareTo(parts[0]) == 0) GameLink.this.canPickUp(DurakUtils.findCard(seat, cardId));
                            else if ("addd".compareTo(parts[0]) == 0) GameLink.this.canDrawCard(DurakUtils.findCard(seat, cardId));
                            else if ("nmov".compareTo(parts[0]) == 0) GameLink.super.triggerMove();
                            else if ("nadd".compareTo(parts[0]) == 0) GameLink.super.advanceTurn();
                            else if ("take".compareTo(parts[0]) == 0) GameLink.super.pickUpDiscard();
                            else if ("pere".compareTo(parts[0]) == 0) GameLink.this.findFreeSlot(DurakUtils.findCard(seat, cardId));
                            else if ("aper".compareTo(parts[0]) == 0) {
                                TileView card = DurakUtils.findCard(seat, cardId);
                                String err;
                                if (card == null) {
                                    GameLink.this.endGameOnLostPeer();
                                    err = "ap_c_" + cardId;
                                } else if (parts.length < 4) {
                                    GameLink.this.endGameOnLostPeer();
                                    err = "ap_ar_" + parts.length;
                                } else {
                                    int slot = Integer.parseInt(parts[3]);
                                    if (slot < 1 || slot > 7) {
                                        GameLink.this.endGameOnLostPeer();
                                        err = "ap_in_" + slot;
                                    } else {
                                        GameLink.this.canAddToPile(card, slot);
                                        continue;
                                    }
                                }
                                DurakUtils.reportError("gor3", err);
                                return;
                            } else {
                                GameLink.this.animating = false;
                            }
                        }
                    }
                }
            } catch (Throwable th3) {
                // Any failure, including a bad number in a move frame, ends this reader with only
                // a debug log.
                DurakUtils.logDebug("gor3", th3);
            }
        }
    }

    /**
     * Hub reader for socket D, seat 4. It matches SocketReader2 except that it relays to sockets C
     * and B and starts sendPhotosToD on the first bare foto_.
     */
    private class SocketReader4 extends Thread {
        @Override
        public void run() {
            InputStream socketIn;
            OutputStream socketOut;
            try {
                if (1 == DurakUtils.deviceKind) {
                    socketIn = ((BluetoothSocket) DurakUtils.socketD).getInputStream();
                    socketOut = ((BluetoothSocket) DurakUtils.socketD).getOutputStream();
                } else {
                    socketIn = ((Socket) DurakUtils.socketD).getInputStream();
                    socketOut = ((Socket) DurakUtils.socketD).getOutputStream();
                }
            } catch (Throwable th) {
                try {
                    DurakUtils.logException("gor42", th);
                } catch (Throwable th2) {
                    DurakUtils.logException("gor4", th2);
                }
                return;
            }
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] frame = GameLink.readFrame(socketIn);
                    int frameLen = frame.length - 3;
                    // A short or empty frame closes socket D and ends the game; socketD becomes
                    // null, which later makes hand-4 checks and relays skip that seat.
                    if (frameLen < 5) {
                        if (DurakUtils.socketD != null) {
                            if (!isSocketDead(DurakUtils.socketD)) {
                                GameLink.closeSocket(DurakUtils.socketD);
                                GameLink.this.endGameOnLostPeer();
                            }
                        }
                        return;
                    } else if (frameLen == 5) {
                        if (frame[0] == 'c' && frame[1] == 'o' && frame[2] == 'n' && frame[3] == 'f') {
                            ackReceived = true;
                        } else if (frame[0] == 'f' && frame[1] == 'o' && frame[2] == 't' && frame[3] == 'o') {
                            // First bare foto_ from seat 4 starts the picture sender; later ones
                            // are acknowledgements.
                            if (!photoPendingD) {
                                photoPendingD = true;
                                GameLink.this.sendPhotosToD();
                            } else {
                                photoAckD = true;
                            }
                        } else if (frame[0] == 'f' && frame[1] == 'i' && frame[2] == 's' && frame[3] == 'h') {
                            GameLink.this.endGameOnLostPeer();
                        } else if (frame[0] == 's' && frame[1] == 't' && frame[2] == 'o' && frame[3] == 'l') {
                            GameLink.this.returnToLobby();
                        } else if (frame[0] == 'o' && frame[1] == 'v' && frame[2] == 'e' && frame[3] == 'r') {
                            DurakUtils.pendingPeers--;
                            return;
                        }
                    } else {
                        if (frame[0] == 'f' && frame[1] == 'o' && frame[2] == 't' && frame[3] == 'o') {
                            writeFrame(false, "foto_".getBytes(), socketOut);
                            GameLink.this.showPhotoFrame(frame, frameLen);
                        } else if (frame[0] == 'c' && frame[1] == 'h' && frame[2] == 'a' && frame[3] == 't') {
                            writeFrame(false, "conf_".getBytes(), socketOut);
                            byte[] relay = Arrays.copyOf(frame, frameLen);
                            // Target digits here are '3' and '2'; '4' would be the sender.
                            if ('3' == frame[7] || '0' == frame[7]) sendBytesToSocket(true, relay, DurakUtils.socketC);
                            if ('2' == frame[7] || '0' == frame[7]) sendBytesToSocket(true, relay, DurakUtils.socketB);
                            if ('1' == frame[7] || '0' == frame[7]) {
                                int chatLen = frameLen - 5;
                                GameLink.this.applyConfig(new String(frame, 5, chatLen).split("_"));
                            }
                        } else if (frame[0] == 'a' && frame[1] == 'u' && frame[2] == 'd' && frame[3] == 'i') {
                            writeFrame(false, "conf_".getBytes(), socketOut);
                            byte[] relay = Arrays.copyOf(frame, frameLen);
                            if ('3' == frame[7] || '0' == frame[7]) sendBytesToSocket(true, relay, DurakUtils.socketC);
                            if ('2' == frame[7] || '0' == frame[7]) sendBytesToSocket(true, relay, DurakUtils.socketB);
                            if ('1' == frame[7] || '0' == frame[7]) GameLink.this.savePhotoFrame(frame, frameLen);
                        } else if (frame[0] == 'p' && frame[1] == 'l' && frame[2] == 'a' && frame[3] == 'y') {
                            GameLink.this.openPlayerScreen(new String(frame, 5, frameLen - 5).split("_"));
                            return;
                        } else {
                            // Same move format and range checks as the other readers.
                            String[] parts = new String(frame, 0, frameLen).split("_");
                            if (parts.length < 3) continue;
                            int seat = Integer.parseInt(parts[1]);
                            if (seat < 1 || seat > 4) continue;
                            int cardId = Integer.parseInt(parts[2]);
                            if (cardId < 0 || cardId > 37) continue;
                            writeFrame(false, "conf_".getBytes(), socketOut);
                            GameLink.super.tryLock();
                            // Moves from seat 4 go on to seats 2 and 3 before being applied here.
                            if (DurakUtils.socketB != null) sendBytesToSocket(true, Arrays.copyOf(frame, frameLen), DurakUtils.socketB);
                            if (DurakUtils.socketC != null) sendBytesToSocket(true, Arrays.copyOf(frame, frameLen), DurakUtils.socketC);
                            if ("move".compareTo(parts[0]) == 0) GameLink.this.canPlayCard(DurakUtils.findCard(seat, cardId));
                            else if ("answ".compareTo(parts[0]) == 0) GameLink.this.canPickUp(DurakUtils.findCard(seat, cardId));
                            else if ("addd".compareTo(parts[0]) == 0) GameLink.this.canDrawCard(DurakUtils.findCard(seat, cardId));
                            else if ("nmov".compareTo(parts[0]) == 0) GameLink.super.triggerMove();
                            else if ("nadd".compareTo(parts[0]) == 0) GameLink.super.advanceTurn();
                            else if ("take".compareTo(parts[0]) == 0) GameLink.super.pickUpDiscard();
                            else if ("pere".compareTo(parts[0]) == 0) GameLink.this.findFreeSlot(DurakUtils.findCard(seat, cardId));
                            else if ("aper".compareTo(parts[0]) == 0) {
                                TileView card = DurakUtils.findCard(seat, cardId);
                                String err;
                                if (card == null) {
                                    GameLink.this.endGameOnLostPeer();
                                    err = "ap_c_" + cardId;
                                } else if (parts.length < 4) {
                                    GameLink.this.endGameOnLostPeer();
                                    err = "ap_ar_" + parts.length;
                                } else {
                                    int slot = Integer.parseInt(parts[3]);
                                    if (slot < 1 || slot > 7) {
                                        GameLink.this.endGameOnLostPeer();
                                        err = "ap_in_" + slot;
                                    } else {
                                        GameLink.this.canAddToPile(card, slot);
                                        continue;
                                    }
                                }
                                DurakUtils.reportError("gor4", err);
                                return;
                            } else {
                                GameLink.this.animating = false;
                            }
                        }
                    }
                }
            } catch (Throwable th3) {
                DurakUtils.logException("gor4", th3);
            }
        }
    }

    /**
     * Starts reading as soon as the view exists. When deviceKind isn't 2 and the own hand is at
     * most 1, one reader runs per non-null socket B, C and D; otherwise a single reader runs on
     * socket A. An exception while starting is logged and may leave some readers unstarted.
     */
    GameLink(Context con, int w, int h) {
        super(con, w, h);
        try {
            if (DurakUtils.deviceKind != 2 && DurakUtils.getMyHand() <= 1) {
                if (DurakUtils.socketB != null) {
                    readerThread2 = new SocketReader2();
                    readerThread2.start();
                }
                if (DurakUtils.socketC != null) {
                    readerThread3 = new SocketReader3();
                    readerThread3.start();
                }
                if (DurakUtils.socketD != null) {
                    readerThread4 = new SocketReader4();
                    readerThread4.start();
                }
                return;
            }
            readerThread1 = new SocketReader1();
            readerThread1.start();
        } catch (Throwable th) {
            DurakUtils.logException("go", th);
        }
    }

    /**
     * Sends cmd's first cmdLen bytes, e.g. "foto_1_" with 7, followed by the bitmap as PNG,
     * without waiting for a confirmation; the photo senders poll their own ack flag instead.
     * cmdLen above cmd's byte length makes arraycopy throw, and the send is only logged. A null
     * socket or one of another type sends nothing.
     */
    public static void sendPhoto(String cmd, int cmdLen, Bitmap bm, Object socket) {
        try {
            OutputStream out;
            if (socket instanceof BluetoothSocket) {
                out = ((BluetoothSocket) socket).getOutputStream();
            } else if (socket instanceof Socket) {
                out = ((Socket) socket).getOutputStream();
            } else {
                return;
            }
            byte[] header = cmd.getBytes();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] pngData = bos.toByteArray();
            byte[] frame = new byte[cmdLen + pngData.length];
            System.arraycopy(header, 0, frame, 0, cmdLen);
            System.arraycopy(pngData, 0, frame, cmdLen, pngData.length);
            writeFrame(false, frame, out);
        } catch (Throwable th) {
            DurakUtils.logDebug("gosf", th);
        }
    }

    /**
     * A null socket returns at once, so relays may pass absent seats. An unknown socket type is
     * reported under "el". With awaitAck the call blocks up to 20 seconds on the shared flag, and
     * the result is dropped, so callers cannot see a missed confirmation.
     */
    public static void sendBytesToSocket(boolean awaitAck, byte[] data, Object socket) {
        if (socket == null) return;
        try {
            OutputStream out;
            if (socket instanceof Socket) {
                out = ((Socket) socket).getOutputStream();
            } else if (socket instanceof BluetoothSocket) {
                out = ((BluetoothSocket) socket).getOutputStream();
            } else {
                DurakUtils.reportError("gowb", "el");
                return;
            }
            writeFrame(awaitAck, data, out);
        } catch (Throwable th) {
            DurakUtils.logDebug("gowb", th);
        }
    }

    /**
     * Decodes on the main thread from index 7 and places the avatar by where the sender's seat
     * sits relative to this device: own+1 turns 270 degrees, own+2 is unturned, own+3 turns 90.
     * E.g. own hand 2 and sender '1' puts it on slotView1 at 90; own hand 1 and sender '3' puts it
     * on slotView3 at 0. A sender digit equal to the own hand, or undecodable bytes, changes
     * nothing.
     */
    private void showPhotoFrame(final byte[] frame, final int len) {
        Handler mainHandler = new Handler(getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap avatar = BitmapFactory.decodeByteArray(frame, 7, len - 7);
                    // decodeByteArray returns null for bytes it cannot read as an image, so a
                    // truncated or damaged photo is silently dropped.
                    if (avatar == null) return;
                    switch (DurakUtils.getMyHand()) {
                        case 1:
                            switch (frame[5]) {
                                case '4':
                                    slotView4.setAvatar(avatar, 90.0f);
                                    break;
                                case '3':
                                    slotView3.setAvatar(avatar, 0.0f);
                                    break;
                                case '2':
                                    slotView2.setAvatar(avatar, 270.0f);
                                    break;
                            }
                            break;
                        case 2:
                            switch (frame[5]) {
                                case '4':
                                    slotView4.setAvatar(avatar, 0.0f);
                                    break;
                                case '3':
                                    slotView3.setAvatar(avatar, 270.0f);
                                    break;
                                case '1':
                                    slotView1.setAvatar(avatar, 90.0f);
                                    break;
                            }
                            break;
                        case 3:
                            switch (frame[5]) {
                                case '4':
                                    slotView4.setAvatar(avatar, 270.0f);
                                    break;
                                case '2':
                                    slotView2.setAvatar(avatar, 90.0f);
                                    break;
                                case '1':
                                    slotView1.setAvatar(avatar, 0.0f);
                                    break;
                            }
                            break;
                        case 4:
                            switch (frame[5]) {
                                case '3':
                                    slotView3.setAvatar(avatar, 90.0f);
                                    break;
                                case '2':
                                    slotView2.setAvatar(avatar, 0.0f);
                                    break;
                                case '1':
                                    slotView1.setAvatar(avatar, 270.0f);
                                    break;
                            }
                            break;
                    }
                } catch (Throwable th) {
                    DurakUtils.logDebug("gomf", th);
                }
            }
        });
    }

    /**
     * parts holds from, to and text; ids outside 0 to 4 drop the message. From 0 to 0 shows string
     * 60 as a notice, and from 0 to any other target shows nothing. Otherwise the sender's slot
     * label heads the text, and an empty label drops it. Routing by target happens only in the hub
     * readers. A missing text part throws and is only logged.
     */
    private void applyConfig(String[] parts) {
        try {
            String fromSlot;
            int fromId = Integer.parseInt(parts[0]);
            if (fromId < 0 || fromId > 4) return;
            int toId = Integer.parseInt(parts[1]);
            if (toId < 0 || toId > 4) return;
            if (fromId == 0) {
                if (toId == 0) {
                    Handler h = new Handler(DurakUtils.gameContext.getContext().getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Context ctx = DurakUtils.gameContext.getContext();
                                int secs = 60;
                                // Two long toasts are queued one after the other, keeping the text
                                // on screen for two toast durations.
                                Toast.makeText(ctx, Strings.get(secs), Toast.LENGTH_LONG).show();
                                Toast.makeText(ctx, Strings.get(secs), Toast.LENGTH_LONG).show();
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                }
                return;
            }
            // Labels are read from DurakUtils.gameContext, the current table view, which need not
            // be this instance.
            fromSlot = "";
            switch (fromId) {
                case 1: fromSlot = DurakUtils.gameContext.slotView1.getLabelText(); break;
                case 2: fromSlot = DurakUtils.gameContext.slotView2.getLabelText(); break;
                case 3: fromSlot = DurakUtils.gameContext.slotView3.getLabelText(); break;
                case 4: fromSlot = DurakUtils.gameContext.slotView4.getLabelText(); break;
            }
            if (fromSlot.length() > 0) {
                // The text appears under its sender's label, e.g. label "Ann" and text "hi" show
                // "Ann:" then a blank line then "hi".
                final String msg = fromSlot + ":\r\n\r\n" + parts[2];
                Handler h = new Handler(DurakUtils.gameContext.getContext().getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(DurakUtils.gameContext.getContext(), msg, Toast.LENGTH_LONG).show();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        } catch (Throwable th) {
            DurakUtils.logException("gomc", th);
        }
    }

    /**
     * Checks if the socket is broken or disconnected.
     */
    public static boolean isSocketDead(Object socket) {
        // For a TCP Socket only isClosed counts, so one whose peer went away but which wasn't
        // closed here still reports alive. Null, other types and exceptions all report dead.
        try {
            if (socket == null) return true;
            if (socket instanceof Socket) return ((Socket) socket).isClosed();
            if (socket instanceof BluetoothSocket) return !((BluetoothSocket) socket).isConnected();
        } catch (Throwable th) {
            DurakUtils.logDebug("gosc", th);
        }
        return true;
    }

    /**
     * Sends a text frame to all connected participants, with optional ack waiting.
     */
    public static boolean broadcastText(boolean awaitAck, String msg) {
        // Starts true and turns false on any failed write or exception; with no sockets at all it
        // stays true. Writes go A, B, C, D in order, each awaited write finishing its wait of up
        // to 20 seconds before the next, so three silent peers can hold a call for a minute.
        boolean result = true;
        try {
            if (DurakUtils.deviceKind == 2) {
                // deviceKind 2 always writes only to socket A as a TCP Socket; a null socketA
                // throws, which the catch turns into false.
                Socket mainNode = (Socket) DurakUtils.socketA;
                return writeFrame(awaitAck, msg.getBytes(), mainNode.getOutputStream());
            }
            if (DurakUtils.socketA != null) {
                OutputStream out;
                if (DurakUtils.deviceKind == 1) {
                    out = ((BluetoothSocket) DurakUtils.socketA).getOutputStream();
                } else {
                    out = ((Socket) DurakUtils.socketA).getOutputStream();
                }
                result = writeFrame(awaitAck, msg.getBytes(), out);
            }
            if (DurakUtils.socketB != null) {
                OutputStream out;
                if (DurakUtils.deviceKind == 1) {
                    out = ((BluetoothSocket) DurakUtils.socketB).getOutputStream();
                } else {
                    out = ((Socket) DurakUtils.socketB).getOutputStream();
                }
                if (!writeFrame(awaitAck, msg.getBytes(), out)) result = false;
            }
            if (DurakUtils.socketC != null) {
                OutputStream out;
                if (DurakUtils.deviceKind == 1) {
                    out = ((BluetoothSocket) DurakUtils.socketC).getOutputStream();
                } else {
                    out = ((Socket) DurakUtils.socketC).getOutputStream();
                }
                if (!writeFrame(awaitAck, msg.getBytes(), out)) result = false;
            }
            if (DurakUtils.socketD != null) {
                OutputStream out;
                if (DurakUtils.deviceKind == 1) {
                    out = ((BluetoothSocket) DurakUtils.socketD).getOutputStream();
                } else {
                    out = ((Socket) DurakUtils.socketD).getOutputStream();
                }
                if (!writeFrame(awaitAck, msg.getBytes(), out)) result = false;
            }
        } catch (Throwable th) {
            DurakUtils.logException("gows", th);
            result = false;
        }
        return result;
    }

    public static boolean writeFrame(boolean awaitAck, byte[] data, OutputStream out) {
        // Writes that wait for an acknowledgement go one at a time; a plain write, such as a
        // reader's confirmation, only waits for the stream, not for another write's wait.
        if (awaitAck) ACK_LOCK.lock();
        try {
            // Cleared before writing, so a confirmation set before this call is discarded.
            if (awaitAck) ackReceived = false;
            int dataLen = data.length;
            // Frame is data plus "<X>", e.g. "conf_" goes out as the eight bytes "conf_<X>".
            byte[] frame = new byte[dataLen + 3];
            System.arraycopy(data, 0, frame, 0, dataLen);
            frame[dataLen] = '<';
            frame[dataLen + 1] = 'X';
            frame[dataLen + 2] = '>';
            // Writers using this same stream object take turns, so two frames' bytes aren't
            // interleaved.
            synchronized (out) {
                out.write(frame, 0, frame.length);
                out.flush();
            }
            // Polls every 100 ms at most 200 times, about 20 seconds; the return tells whether any
            // confirmation came, and a timeout returns false without closing anything.
            if (awaitAck) {
                int waits = 0;
                while (!ackReceived && waits < 200) {
                    try {
                        Thread.sleep(100);
                    } catch (Throwable ignored) {
                    }
                    waits++;
                }
                return ackReceived;
            }
            return true;
        } catch (Throwable th) {
            // Any write failure returns false; finally still releases the lock when one was taken.
            return false;
        } finally {
            if (awaitAck) ACK_LOCK.unlock();
        }
    }

    /**
     * Reads one byte at a time until the collected bytes end with "<X>", returning them with the
     * marker kept so callers subtract 3. Bytes gather in chunks of 10240 that are appended to the
     * buffer, so a long photo frame copies the whole buffer once per chunk. Any exception returns
     * an empty array, the same as end of stream.
     */
    public static byte[] readFrame(InputStream in) {
        try {
            int totalRead = 0;
            byte[] buffer = new byte[0];
            while (true) {
                // Keeps the bytes read so far; buffer is rebuilt further down with room for the
                // new chunk.
                byte[] saved = new byte[totalRead];
                System.arraycopy(buffer, 0, saved, 0, totalRead);
                int chunkRead = 0;
                byte[] chunk = new byte[10240];
                for (; chunkRead < chunk.length; chunkRead++) {
                    int next = in.read();
                    // The end of the stream, even in the middle of a frame, is a lost peer.
                    if (next == -1) {
                        return new byte[0];
                    }
                    chunk[chunkRead] = (byte) next;
                    // The marker test runs inside the chunk; chunkRead is bumped past '>' so the
                    // stored chunk includes it.
                    if (chunkRead >= 2 && chunk[chunkRead - 2] == '<' && chunk[chunkRead - 1] == 'X' && chunk[chunkRead] == '>') {
                        chunkRead++;
                        break;
                    }
                }
                if (chunkRead <= 0) {
                    break;
                }
                totalRead += chunkRead;
                buffer = new byte[totalRead];
                System.arraycopy(saved, 0, buffer, 0, totalRead - chunkRead);
                System.arraycopy(chunk, 0, buffer, totalRead - chunkRead, chunkRead);
                // A full chunk that still lacks the marker loops back for another chunk.
                if (buffer[totalRead - 3] == '<' && buffer[totalRead - 2] == 'X' && buffer[totalRead - 1] == '>') {
                    break;
                }
            }
            return buffer;
        } catch (Throwable th) {
            return new byte[0];
        }
    }

    /**
     * Null is ignored. Only a socket that isSocketDead calls alive is closed, and close errors are
     * swallowed.
     */
    public static void closeSocket(Object socket) {
        if (socket == null) return;
        try {
            if (!isSocketDead(socket)) {
                if (socket instanceof Socket) {
                    try { ((Socket) socket).close(); } catch (Throwable th) { }
                } else if (socket instanceof BluetoothSocket) {
                    try { ((BluetoothSocket) socket).close(); } catch (Throwable th) { }
                }
            }
            // A socket that was already dead leaves its seat too.
            if (DurakUtils.socketA == socket) DurakUtils.socketA = null;
            else if (DurakUtils.socketB == socket) DurakUtils.socketB = null;
            else if (DurakUtils.socketC == socket) DurakUtils.socketC = null;
            else if (DurakUtils.socketD == socket) DurakUtils.socketD = null;
        } catch (Throwable th) {
            DurakUtils.logDebug("gocs", th);
        }
    }

    /**
     * Replaces the file at autoPlayPath with the payload after the nine-byte "audi_F_T_" header
     * and asks the activity to play it; a context that isn't MainActivity throws and is only
     * logged. It runs on the reader thread, so reading pauses while the file is written.
     */
    private void savePhotoFrame(byte[] frame, int len) {
        try {
            File wavFile = new File(DurakUtils.autoPlayPath);
            if (wavFile.exists()) wavFile.delete();
            FileOutputStream fos = new FileOutputStream(wavFile);
            fos.write(frame, 9, len - 9);
            fos.close();
            ((MainActivity) getContext()).playMusic();
        } catch (Throwable th) {
            DurakUtils.logDebug("goma", th);
        }
    }

    /**
     * Builds the next screen on the main thread from a split play payload: data[0] is the seat, 1
     * to 4, choosing the Slot class; data[1] to data[4] go to showScreen, and data[5] to data[8]
     * form the new view's configuration, with data[8] optional. Fewer than eight parts or a seat
     * outside 1 to 4 is reported and nothing changes.
     */
    private void openPlayerScreen(final String[] data) {
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (data.length < 8) {
                        DurakUtils.reportError("gomp", "ar");
                        return;
                    }
                    int slotId = Integer.parseInt(data[0]);
                    if (slotId < 1 || slotId > 4) {
                        DurakUtils.reportError("gomp", "in_" + slotId);
                        return;
                    }
                    GameLink layer = null;
                    // Each part is rejoined with a trailing "_", e.g. data[5] to data[7] as a, b,
                    // c with no data[8] give "a_b_c__".
                    String cfg = data[5] + "_" + data[6] + "_" + data[7] + "_" + (data.length >= 9 ? data[8] : "") + "_";
                    switch (slotId) {
                        case 1:
                            layer = new SlotOne(getContext(), DurakUtils.deviceKind, cfg);
                            break;
                        case 2:
                            layer = new SlotTwo(getContext(), DurakUtils.deviceKind, cfg);
                            break;
                        case 3:
                            layer = new SlotThree(getContext(), DurakUtils.deviceKind, cfg);
                            break;
                        case 4:
                            layer = new SlotFour(getContext(), DurakUtils.deviceKind, cfg);
                            break;
                    }
                    ((MainActivity) getContext()).showScreen(layer, data[1] + "_" + data[2] + "_" + data[3] + "_" + data[4] + "_");
                } catch (Throwable th) {
                    DurakUtils.logException("gomp", th);
                }
            }
        });
    }

    // Closes every peer socket.
    public static void closeAllSockets() {
        // Each closeSocket call also clears the static slot it closes, so seats left empty are
        // skipped by later broadcasts and relays.
        closeSocket(DurakUtils.socketA);
        closeSocket(DurakUtils.socketB);
        closeSocket(DurakUtils.socketC);
        closeSocket(DurakUtils.socketD);
    }

    /**
     * Freezes play on this device: inputDisabled set to true is the state that isInputBlocked on
     * seat 1 later takes as the cue to deal a new game. Message 45 always shows, and message 46 is
     * added on seat 1 when hand 4 is in play. Only a seat-1 device whose deviceKind isn't 2
     * broadcasts fish_, without waiting, so its peers freeze too; peers whose hand isn't 1 don't
     * pass it on.
     */
    private void endGameOnLostPeer() {
        try {
            myTurn = true;
            inputDisabled = true;
            DurakUtils.teamGame = false;
            int msgId = 45;
            DurakUtils.showToast(msgId, 1);
            if (DurakUtils.deviceKind == 2) {
                if (DurakUtils.getMyHand() == 1 && DurakUtils.hand4.inPlay) {
                    msgId = 46;
                    DurakUtils.showToast(msgId, 1);
                }
            } else if (DurakUtils.getMyHand() == 1) {
                broadcastText(false, "fish_");
                if (DurakUtils.hand4.inPlay) {
                    msgId = 46;
                    DurakUtils.showToast(msgId, 1);
                }
            }
        } catch (Throwable th) {
            DurakUtils.logException("gof", th);
        }
    }

    /**
     * Same freeze as endGameOnLostPeer but without any broadcast; with deviceKind 2 it also calls
     * showModeDialog with 13.
     */
    private void returnToLobby() {
        try {
            myTurn = true;
            inputDisabled = true;
            DurakUtils.teamGame = false;
            DurakUtils.showToast(45, 1);
            if (DurakUtils.deviceKind == 2) {
                int dialogStyle = 13;
                showModeDialog(dialogStyle);
            }
        } catch (Throwable th) {
            DurakUtils.logException("gos", th);
        }
    }

    /**
     * Sends on its own thread up to three pictures to seat 2, in order: own photo tagged seat 1,
     * then the avatars of seats 3 and 4 when those hands are in play. Each send waits for
     * photoAckB for at most 50 polls of 400 ms, 20 seconds, and the next picture goes only if that
     * flag came back true, so one timeout drops the rest. photoPendingB is never cleared here, so
     * this runs once per view.
     */
    private void sendPhotosToB() {
        new Thread() {
            @Override
            public void run() {
                try {
                    File photoFile = new File(DurakUtils.gameContext.getContext().getFilesDir(), "foto.png");
                    // The own photo comes from foto.png in the app's files directory, scaled to
                    // photoSize; with no file there is no own picture and sending starts with the
                    // avatars.
                    Bitmap myPic = photoFile.exists() ? DurakUtils.decodeFileScaled(photoFile.getAbsolutePath(), DurakUtils.photoSize, DurakUtils.photoSize) : null;
                    Bitmap rightPic = DurakUtils.hand3.inPlay ? slotView3.getAvatar() : null;
                    Bitmap leftPic = DurakUtils.hand4.inPlay ? slotView4.getAvatar() : null;
                    int timeout;
                    if (myPic != null) {
                        photoAckB = false;
                        sendPhoto("foto_1_", 7, myPic, DurakUtils.socketB);
                        timeout = 0;
                        while (!photoAckB && timeout < 50) {
                            try { Thread.sleep(400); } catch (Throwable ignored) {}
                            timeout++;
                        }
                    }
                    if (rightPic != null && photoAckB) {
                        photoAckB = false;
                        sendPhoto("foto_3_", 7, rightPic, DurakUtils.socketB);
                        timeout = 0;
                        while (!photoAckB && timeout < 50) {
                            try { Thread.sleep(400); } catch (Throwable ignored) {}
                            timeout++;
                        }
                    }
                    if (leftPic != null && photoAckB) {
                        photoAckB = false;
                        sendPhoto("foto_4_", 7, leftPic, DurakUtils.socketB);
                        timeout = 0;
                        while (!photoAckB && timeout < 50) {
                            try { Thread.sleep(400); } catch (Throwable ignored) {}
                            timeout++;
                        }
                    }
                } catch (Throwable th) {
                    DurakUtils.logDebug("gosf2", th);
                }
            }
        }.start();
    }

    /**
     * Same as sendPhotosToB for seat 3: own photo tagged 1, then the avatars of seats 2 and 4,
     * each gated on photoAckC.
     */
    private void sendPhotosToC() {
        new Thread() {
            @Override
            public void run() {
                try {
                    File photoFile = new File(DurakUtils.gameContext.getContext().getFilesDir(), "foto.png");
                    Bitmap myPic = photoFile.exists() ? DurakUtils.decodeFileScaled(photoFile.getAbsolutePath(), DurakUtils.photoSize, DurakUtils.photoSize) : null;
                    Bitmap rightPic = DurakUtils.hand2.inPlay ? slotView2.getAvatar() : null;
                    Bitmap leftPic = DurakUtils.hand4.inPlay ? slotView4.getAvatar() : null;
                    int timeout;
                    if (myPic != null) {
                        photoAckC = false;
                        sendPhoto("foto_1_", 7, myPic, DurakUtils.socketC);
                        timeout = 0;
                        while (!photoAckC && timeout < 50) {
                            try { Thread.sleep(400); } catch (Throwable ignored) {}
                            timeout++;
                        }
                    }
                    if (rightPic != null && photoAckC) {
                        photoAckC = false;
                        sendPhoto("foto_2_", 7, rightPic, DurakUtils.socketC);
                        timeout = 0;
                        while (!photoAckC && timeout < 50) {
                            try { Thread.sleep(400); } catch (Throwable ignored) {}
                            timeout++;
                        }
                    }
                    if (leftPic != null && photoAckC) {
                        photoAckC = false;
                        sendPhoto("foto_4_", 7, leftPic, DurakUtils.socketC);
                        timeout = 0;
                        while (!photoAckC && timeout < 50) {
                            try { Thread.sleep(400); } catch (Throwable ignored) {}
                            timeout++;
                        }
                    }
                } catch (Throwable th) {
                    DurakUtils.logDebug("gosf3", th);
                }
            }
        }.start();
    }

    /**
     * Same as sendPhotosToB for seat 4: own photo tagged 1, then the avatars of seats 2 and 3,
     * each gated on photoAckD.
     */
    private void sendPhotosToD() {
        new Thread() {
            @Override
            public void run() {
                try {
                    File photoFile = new File(DurakUtils.gameContext.getContext().getFilesDir(), "foto.png");
                    Bitmap myPic = photoFile.exists() ? DurakUtils.decodeFileScaled(photoFile.getAbsolutePath(), DurakUtils.photoSize, DurakUtils.photoSize) : null;
                    Bitmap rightPic = DurakUtils.hand2.inPlay ? slotView2.getAvatar() : null;
                    Bitmap topPic = DurakUtils.hand3.inPlay ? slotView3.getAvatar() : null;
                    int timeout;
                    if (myPic != null) {
                        photoAckD = false;
                        sendPhoto("foto_1_", 7, myPic, DurakUtils.socketD);
                        timeout = 0;
                        while (!photoAckD && timeout < 50) {
                            try { Thread.sleep(400); } catch (Throwable ignored) {}
                            timeout++;
                        }
                    }
                    if (rightPic != null && photoAckD) {
                        photoAckD = false;
                        sendPhoto("foto_2_", 7, rightPic, DurakUtils.socketD);
                        timeout = 0;
                        while (!photoAckD && timeout < 50) {
                            try { Thread.sleep(400); } catch (Throwable ignored) {}
                            timeout++;
                        }
                    }
                    if (topPic != null && photoAckD) {
                        photoAckD = false;
                        sendPhoto("foto_3_", 7, topPic, DurakUtils.socketD);
                        timeout = 0;
                        while (!photoAckD && timeout < 50) {
                            try { Thread.sleep(400); } catch (Throwable ignored) {}
                            timeout++;
                        }
                    }
                } catch (Throwable th) {
                    DurakUtils.logDebug("gosf4", th);
                }
            }
        }.start();
    }

    /**
     * Interrupts and forgets the readers. A reader blocked in readFrame sees the interrupt only
     * after its current frame arrives or its stream ends; sockets stay open, and the photo and
     * move threads already started keep running.
     */
    @Override
    public void onReset() {
        try {
            if (readerThread1 != null) {
                readerThread1.interrupt();
                readerThread1 = null;
            }
            if (readerThread2 != null) {
                readerThread2.interrupt();
                readerThread2 = null;
            }
            if (readerThread3 != null) {
                readerThread3.interrupt();
                readerThread3 = null;
            }
            if (readerThread4 != null) {
                readerThread4.interrupt();
                readerThread4 = null;
            }
        } catch (Throwable th) {
            DurakUtils.logException("goc", th);
        }
    }

    /**
     * Places the attacker's card from a new thread and returns false at once, without waiting for
     * the result. Order on the thread: base legality check, empty-hand and null-card exits,
     * removal and placement, broadcast when the seat is the device's own, then the chained next
     * step.
     */
    @Override
    protected boolean canPlayCard(final TileView card) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The base call decides legality; a refusal ends here with nothing changed.
                    if (!GameLink.super.canPlayCard(card)) return;
                    int mySlot = DurakUtils.getAttacker();
                    HandLayout myHand = DurakUtils.getHand(mySlot);
                    if (myHand == null) {
                        DurakUtils.reportError("gom", "ha_" + mySlot);
                        return;
                    }
                    // Calls the base triggerMove, not the override, so no nmov frame goes out;
                    // every device reaching this point with the same hand takes the step itself.
                    if (myHand.size() == 0) {
                        GameLink.super.triggerMove();
                        return;
                    }
                    // Chained calls pass a null card; after the base check it only clears
                    // animating.
                    if (card == null) {
                        GameLink.this.animating = false;
                        return;
                    }
                    GameLink.this.myTurn = false;
                    // A card not found in the hand is only logged; placement still goes ahead.
                    if (!myHand.removeCard(card)) DurakUtils.logInfo("gom", "nHR");
                    if (!GameLink.this.placeCardOnSlot(mySlot, card, -1)) {
                        DurakUtils.reportError("gom", "tt");
                        return;
                    }
                    // Only the device owning the seat broadcasts; remote moves arrive through a
                    // reader and stay local. A failed broadcast leaves the card placed here but
                    // stops the chain.
                    if (mySlot == DurakUtils.getMyHand()) {
                        if (!broadcastText(true, "move_" + mySlot + "_" + card.getIndex() + "_")) {
                            return;
                        }
                    }
                    // canDiscard picks the next step: after a 300 ms pause canDrawCard(null)
                    // starts the adding step, otherwise canPickUp(null) starts the defender's
                    // step.
                    if (GameLink.this.canDiscard) {
                        try { Thread.sleep(300); } catch (Throwable ignored) {}
                        GameLink.this.canDrawCard(null);
                        return;
                    }
                    GameLink.this.animating = false;
                    GameLink.this.canPickUp((TileView) null);
                } catch (Throwable th) {
                    DurakUtils.logException("gom", th);
                }
            }
        }.start();
        // The outcome comes later from the thread; this return never reports it.
        return false;
    }

    /**
     * Places the defender's card on pile slot pId, or on the slot DurakUtils.pickSlotIndex(card)
     * gives when pId is negative, from a new thread, and returns false at once. The table then
     * decides whether the pile stays open, the turn ends, or play goes back to the attacker.
     */
    @Override
    protected boolean canAddToPile(final TileView card, final int pId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!GameLink.super.canAddToPile(card, pId)) return;
                    int mySlot = DurakUtils.getDefender();
                    int ownSeat = DurakUtils.getMyHand();
                    HandLayout myHand = DurakUtils.getHand(mySlot);
                    if (myHand == null) {
                        DurakUtils.reportError("goap", "ha_" + mySlot);
                        return;
                    }
                    // A null card, as the chained call passes, stops after the base check.
                    if (card == null) return;
                    int targetSlot = pId;
                    // E.g. pId -1 from a chained call asks pickSlotIndex; a negative answer there
                    // means no slot, and nothing is placed.
                    if (targetSlot < 0) targetSlot = DurakUtils.pickSlotIndex(card);
                    if (targetSlot < 0) return;
                    if (!myHand.removeCard(card)) DurakUtils.logInfo("goap", "nHR");
                    if (!GameLink.this.placeCardOnSlot(mySlot, card, targetSlot)) {
                        DurakUtils.reportError("goap", "tt");
                        return;
                    }
                    if (mySlot == ownSeat) {
                        // The slot travels as the fourth field, which the readers require for aper
                        // and check lies in 1 to 7.
                        if (!broadcastText(true, "aper_" + mySlot + "_" + card.getIndex() + "_" + targetSlot + "_")) {
                            return;
                        }
                    }
                    // An attack card without a cover card means the pile is still open.
                    for (int i = 0; i < 8 && DurakUtils.tableCards.get(i) != null; i += 2) {
                        // Pairs sit at even and odd indices, e.g. index 2 holds an attack card and
                        // 3 its cover; the scan stops at the first empty even index or after index
                        // 6, and an uncovered attack card chains canAddToPile(null, -1).
                        if (DurakUtils.tableCards.get(i + 1) == null) {
                            GameLink.this.animating = false;
                            GameLink.this.canAddToPile((TileView) null, -1);
                            return;
                        }
                    }
                    int pileSize = DurakUtils.tableCards.size();
                    // An empty defender hand or 12 or more table entries ends the turn, with the
                    // attacker's seat passed to finishTurn.
                    if (myHand.size() == 0 || pileSize >= 12) {
                        GameLink.this.finishTurn(DurakUtils.getAttacker());
                        return;
                    }
                    // With exactly eight filled entries, the turn also ends when the four
                    // even-index cards share one rank and the four odd-index cards share one rank.
                    // E.g. ranks 7,9,7,9,7,9,7,9 end it; 7,9,7,9,8,9,7,9 do not.
                    if (pileSize == 8) {
                        TileView c0 = DurakUtils.tableCards.get(0), c1 = DurakUtils.tableCards.get(1),
                                c2 = DurakUtils.tableCards.get(2), c3 = DurakUtils.tableCards.get(3),
                                c4 = DurakUtils.tableCards.get(4), c5 = DurakUtils.tableCards.get(5),
                                c6 = DurakUtils.tableCards.get(6), c7 = DurakUtils.tableCards.get(7);
                        if (c0 != null && c1 != null && c2 != null && c3 != null && c4 != null && c5 != null && c6 != null && c7 != null) {
                            int alt1 = HandAnalyzer.rankOf(c0.getIndex());
                            int alt2 = HandAnalyzer.rankOf(c1.getIndex());
                            boolean altA = alt1 == HandAnalyzer.rankOf(c2.getIndex()) && alt1 == HandAnalyzer.rankOf(c4.getIndex()) && alt1 == HandAnalyzer.rankOf(c6.getIndex());
                            boolean altB = alt2 == HandAnalyzer.rankOf(c3.getIndex()) && alt2 == HandAnalyzer.rankOf(c5.getIndex()) && alt2 == HandAnalyzer.rankOf(c7.getIndex());
                            if (altA && altB) {
                                GameLink.this.finishTurn(DurakUtils.getAttacker());
                                return;
                            }
                        }
                    }
                    // Otherwise the attacker's next step starts through canPlayCard(null).
                    GameLink.this.animating = false;
                    GameLink.this.canPlayCard((TileView) null);
                } catch (Throwable th) {
                    DurakUtils.logException("goap", th);
                }
            }
        }.start();
        return false;
    }

    /**
     * Same shape as canPlayCard but for the defender: the card goes to the next free spot, slot
     * -1, and is broadcast as answ. Then the same end checks as canAddToPile run, without its
     * open-pile scan, before play passes to canPlayCard(null).
     */
    @Override
    protected boolean canPickUp(final TileView card) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!GameLink.super.canPickUp(card)) return;
                    int mySlot = DurakUtils.getDefender();
                    HandLayout myHand = DurakUtils.getHand(mySlot);
                    if (myHand == null) {
                        DurakUtils.reportError("goan", "ha_" + mySlot);
                        return;
                    }
                    if (card == null) {
                        GameLink.this.animating = false;
                        return;
                    }
                    GameLink.this.myTurn = false;
                    if (!myHand.removeCard(card)) DurakUtils.logInfo("goan", "nHR");
                    if (!GameLink.this.placeCardOnSlot(mySlot, card, -1)) {
                        DurakUtils.reportError("goan", "tt");
                        return;
                    }
                    if (mySlot == DurakUtils.getMyHand()) {
                        if (!broadcastText(true, "answ_" + mySlot + "_" + card.getIndex() + "_")) {
                            return;
                        }
                    }
                    // The attacker's seat is read after placement and passed to finishTurn when
                    // the turn ends.
                    int nextSlot = DurakUtils.getAttacker();
                    int pileSize = DurakUtils.tableCards.size();
                    if (myHand.size() == 0 || pileSize >= 12) {
                        GameLink.this.finishTurn(nextSlot);
                        return;
                    }
                    if (pileSize == 8) {
                        TileView c0 = DurakUtils.tableCards.get(0), c1 = DurakUtils.tableCards.get(1),
                                c2 = DurakUtils.tableCards.get(2), c3 = DurakUtils.tableCards.get(3),
                                c4 = DurakUtils.tableCards.get(4), c5 = DurakUtils.tableCards.get(5),
                                c6 = DurakUtils.tableCards.get(6), c7 = DurakUtils.tableCards.get(7);
                        if (c0 != null && c1 != null && c2 != null && c3 != null && c4 != null && c5 != null && c6 != null && c7 != null) {
                            int alt1 = HandAnalyzer.rankOf(c0.getIndex());
                            int alt2 = HandAnalyzer.rankOf(c1.getIndex());
                            boolean altA = alt1 == HandAnalyzer.rankOf(c2.getIndex()) && alt1 == HandAnalyzer.rankOf(c4.getIndex()) && alt1 == HandAnalyzer.rankOf(c6.getIndex());
                            boolean altB = alt2 == HandAnalyzer.rankOf(c3.getIndex()) && alt2 == HandAnalyzer.rankOf(c5.getIndex()) && alt2 == HandAnalyzer.rankOf(c7.getIndex());
                            if (altA && altB) {
                                GameLink.this.finishTurn(nextSlot);
                                return;
                            }
                        }
                    }
                    GameLink.this.animating = false;
                    GameLink.this.canPlayCard((TileView) null);
                } catch (Throwable th) {
                    DurakUtils.logException("goan", th);
                }
            }
        }.start();
        // Returns before the thread runs, like the other move overrides.
        return false;
    }

    /**
     * For the attacker adding cards: an empty hand calls the base applyPenalty or advanceTurn, so
     * no nadd frame goes out; a null card only clears animating; otherwise the card is placed,
     * broadcast as addd when the seat is the own one, and counted.
     */
    @Override
    protected boolean canDrawCard(final TileView card) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!GameLink.super.canDrawCard(card)) return;
                    int mySlot = DurakUtils.getAttacker();
                    HandLayout myHand = DurakUtils.getHand(mySlot);
                    if (myHand == null) {
                        DurakUtils.reportError("goad", "ha_" + mySlot);
                        return;
                    }
                    if (myHand.size() == 0) {
                        if (GameLink.this.canDiscard) GameLink.super.applyPenalty();
                        else GameLink.super.advanceTurn();
                        return;
                    }
                    if (card == null) {
                        GameLink.this.animating = false;
                        return;
                    }
                    GameLink.this.myTurn = false;
                    if (!myHand.removeCard(card)) DurakUtils.logInfo("goad", "nHR");
                    if (!GameLink.this.placeCardOnSlot(mySlot, card, -1)) {
                        DurakUtils.reportError("goad", "tt");
                        return;
                    }
                    if (mySlot == DurakUtils.getMyHand()) {
                        if (!broadcastText(true, "addd_" + mySlot + "_" + card.getIndex() + "_")) {
                            return;
                        }
                    }
                    // Counted for local and remote cards alike; at zero or below endRound runs,
                    // otherwise canDrawCard(null) chains to the next add.
                    DurakUtils.throwsLeft--;
                    if (DurakUtils.throwsLeft <= 0) {
                        GameLink.this.endRound();
                        return;
                    }
                    GameLink.this.animating = false;
                    GameLink.this.canDrawCard(null);
                } catch (Throwable th) {
                    DurakUtils.logException("goad", th);
                }
            }
        }.start();
        return false;
    }

    /**
     * Returns -1 at once; on the thread the base findFreeSlot computes the slot and the defender's
     * card is placed there. The pere frame carries no slot, so each receiving device recomputes it
     * with its own findFreeSlot before resolveTurn runs.
     */
    @Override
    protected int findFreeSlot(final TileView card) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (card == null) {
                        DurakUtils.reportError("gop", "c_0");
                        return;
                    }
                    int mySlot = DurakUtils.getDefender();
                    HandLayout myHand = DurakUtils.getHand(mySlot);
                    if (myHand == null) {
                        DurakUtils.reportError("gop", "ha_" + mySlot);
                        return;
                    }
                    int targetSlot = GameLink.super.findFreeSlot(card);
                    // A negative slot means there is nowhere to put the card; it is logged and the
                    // card stays in hand.
                    if (targetSlot < 0) {
                        DurakUtils.logInfo("gop", "ind<0");
                        return;
                    }
                    GameLink.this.myTurn = false;
                    if (!myHand.removeCard(card)) DurakUtils.logInfo("gop", "nHR");
                    if (!GameLink.this.placeCardOnSlot(mySlot, card, targetSlot)) {
                        DurakUtils.reportError("gop", "tt");
                        return;
                    }
                    if (mySlot == DurakUtils.getMyHand()) {
                        if (!broadcastText(true, "pere_" + mySlot + "_" + card.getIndex() + "_")) {
                            return;
                        }
                    }
                    GameLink.this.resolveTurn();
                } catch (Throwable th) {
                    DurakUtils.logException("gop", th);
                }
            }
        }.start();
        return -1;
    }

    /**
     * Broadcasts nmov with seat and card both 1, values that pass the readers' range checks, waits
     * for confirmations, and only then runs the base move; a failed broadcast cancels the local
     * step too. Receivers call the base method, not this override, so nothing is echoed.
     */
    @Override
    public void triggerMove() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!broadcastText(true, "nmov_1_1_")) return;
                    GameLink.super.triggerMove();
                } catch (Throwable th) {
                    DurakUtils.logException("gonm", th);
                }
            }
        }.start();
    }

    /**
     * Same pattern as triggerMove with nadd: broadcast first, base advanceTurn only after every
     * write succeeds.
     */
    @Override
    public void advanceTurn() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!broadcastText(true, "nadd_1_1_")) return;
                    GameLink.super.advanceTurn();
                } catch (Throwable th) {
                    DurakUtils.logException("gona", th);
                }
            }
        }.start();
    }

    /**
     * Same pattern with take: broadcast first, base pickUpDiscard only after every write succeeds.
     */
    @Override
    public void pickUpDiscard() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!broadcastText(true, "take_1_1_")) return;
                    GameLink.super.pickUpDiscard();
                } catch (Throwable th) {
                    DurakUtils.logException("go_l", th);
                }
            }
        }.start();
    }

    /**
     * Returns true when this call starts a new deal, else false. Only seat 1 acts, and only when
     * not already dealing and input was disabled by a finished game.
     */
    @Override
    protected boolean isInputBlocked() {
        try {
            if (1 != DurakUtils.getMyHand()) return false;
            if (dealing) return false;
            if (!inputDisabled) return false;
            // With deviceKind 2, play goes to socket A with transfer, team and loser fields,
            // without waiting, and nothing is dealt here.
            if (DurakUtils.deviceKind == 2) {
                dealing = true;
                myTurn = false;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            String gameCmd = "play_" + (DurakUtils.transferVariant ? "1_" : "0_") + (DurakUtils.teamGame ? "1_" : "0_") + DurakUtils.loserHand + "_";
                            broadcastText(false, gameCmd);
                        } catch (Throwable th) {
                            DurakUtils.logException("gotn4", th);
                        }
                    }
                }.start();
                return true;
            }
            String topName = "";
            String leftName = "";
            String rightName = "";
            Bitmap topPhoto = null;
            Bitmap leftPhoto = null;
            Bitmap rightPhoto = null;
            // Peers are packed into sockets C, then D, then B: top takes C, else D, else B; left
            // takes D, else what is left in B; right is whatever B still holds. E.g. only B
            // connected moves it to C; B and D connected ends with D in C and B in D.
            if (DurakUtils.socketC != null) {
                // Each name is "1" or "0" from the hand's male flag, followed by that slot's
                // label.
                topName = (DurakUtils.hand3.male ? "1" : "0") + slotView3.getLabelText();
                topPhoto = slotView3.getAvatar();
            } else if (DurakUtils.socketD != null) {
                topName = (DurakUtils.hand4.male ? "1" : "0") + slotView4.getLabelText();
                topPhoto = slotView4.getAvatar();
                DurakUtils.socketC = DurakUtils.socketD;
                DurakUtils.socketD = null;
            } else if (DurakUtils.socketB != null) {
                topName = (DurakUtils.hand2.male ? "1" : "0") + slotView2.getLabelText();
                topPhoto = slotView2.getAvatar();
                DurakUtils.socketC = DurakUtils.socketB;
                DurakUtils.socketB = null;
            }
            if (DurakUtils.socketD != null) {
                leftName = (DurakUtils.hand4.male ? "1" : "0") + slotView4.getLabelText();
                leftPhoto = slotView4.getAvatar();
            } else if (DurakUtils.socketB != null) {
                leftName = (DurakUtils.hand2.male ? "1" : "0") + slotView2.getLabelText();
                leftPhoto = slotView2.getAvatar();
                DurakUtils.socketD = DurakUtils.socketB;
                DurakUtils.socketB = null;
            }
            if (DurakUtils.socketB != null) {
                rightName = (DurakUtils.hand2.male ? "1" : "0") + slotView2.getLabelText();
                rightPhoto = slotView2.getAvatar();
            }
            // With no peer at all the top name stays empty and nothing is dealt.
            if (topName.length() == 0) return false;
            dealing = true;
            myTurn = false;
            super.animateCollect();
            // launchCmd is the deck code, then own flag and name, then the right, top and left
            // names, each closed by "_".
            final String launchCmd = DurakUtils.buildDeckCode() + (DurakUtils.userMale ? "_1" : "_0") + DurakUtils.userName + "_" + rightName + "_" + topName + "_" + leftName + "_";
            final Bitmap slot1 = topPhoto, slot2 = leftPhoto, slot3 = rightPhoto;
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(900);
                    } catch (Throwable ignored) {
                    }
                    try {
                        // pendingPeers starts at the number of peers after packing: 3 when B is
                        // still set, 2 when D is, else 1; each over_ a hub reader receives
                        // decrements it.
                        DurakUtils.pendingPeers = 1;
                        if (DurakUtils.socketB != null) DurakUtils.pendingPeers = 3;
                        else if (DurakUtils.socketD != null) DurakUtils.pendingPeers = 2;
                        int tick;
                        // Each peer gets "play_N_" plus launchCmd with its own seat N; the loop
                        // waits up to 200 polls of 50 ms, 10 seconds, for that peer's over_ to
                        // change pendingPeers before the next send. A missing reply just times
                        // out.
                        if (DurakUtils.socketB != null) {
                            int initialMargin = DurakUtils.pendingPeers;
                            String fullCmd = "play_2_" + launchCmd;
                            sendBytesToSocket(false, fullCmd.getBytes(), DurakUtils.socketB);
                            tick = 0;
                            while (initialMargin == DurakUtils.pendingPeers && tick < 200) {
                                try { Thread.sleep(50); } catch (Throwable ignored) {}
                                tick++;
                            }
                        }
                        if (DurakUtils.socketC != null) {
                            int initialMargin = DurakUtils.pendingPeers;
                            String fullCmd = "play_3_" + launchCmd;
                            sendBytesToSocket(false, fullCmd.getBytes(), DurakUtils.socketC);
                            tick = 0;
                            while (initialMargin == DurakUtils.pendingPeers && tick < 200) {
                                try { Thread.sleep(50); } catch (Throwable ignored) {}
                                tick++;
                            }
                        }
                        if (DurakUtils.socketD != null) {
                            int initialMargin = DurakUtils.pendingPeers;
                            String fullCmd = "play_4_" + launchCmd;
                            sendBytesToSocket(false, fullCmd.getBytes(), DurakUtils.socketD);
                            tick = 0;
                            while (initialMargin == DurakUtils.pendingPeers && tick < 200) {
                                try { Thread.sleep(50); } catch (Throwable ignored) {}
                                tick++;
                            }
                        }
                        // Opens seat 1's screen from the same command, then waits up to one second
                        // for gameContext to switch to the new view.
                        CardTableView originalView = DurakUtils.gameContext;
                        openPlayerScreen(("1_" + launchCmd).split("_"));
                        tick = 0;
                        while (originalView == DurakUtils.gameContext && tick < 10) {
                            try { Thread.sleep(100); } catch (Throwable ignored) {}
                            tick++;
                        }
                        // One second later, on the main thread, the new view gets the saved
                        // photos: right on slot 2 turned 270, top on slot 3 unturned, left on slot
                        // 4 turned 90, the same angles showPhotoFrame uses for seat 1.
                        Handler launchHandler = new Handler(getContext().getMainLooper());
                        launchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (DurakUtils.socketB != null && slot3 != null) {
                                        DurakUtils.gameContext.slotView2.setAvatar(slot3, 270.0f);
                                    }
                                    if (DurakUtils.socketC != null && slot1 != null) {
                                        DurakUtils.gameContext.slotView3.setAvatar(slot1, 0.0f);
                                    }
                                    if (DurakUtils.socketD != null && slot2 != null) {
                                        DurakUtils.gameContext.slotView4.setAvatar(slot2, 90.0f);
                                    }
                                } catch (Throwable th) {
                                    DurakUtils.logException("gotn3", th);
                                }
                            }
                        }, 1000);
                    } catch (Throwable th) {
                        DurakUtils.logException("gotn2", th);
                    }
                }
            }.start();
            return true;
        } catch (Throwable th) {
            // Any failure while packing seats or building names is logged and reported as not
            // blocked.
            DurakUtils.logException("gotn", th);
            return false;
        }
    }
}
