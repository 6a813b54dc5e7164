/*
 * Runs a lobby over TCP through DurakUtils.serverHost. The constructor starts a thread that
 * connects to port 16760, sends the user id, reads a session port, reconnects to that port and
 * starts the primary receiver. That receiver dispatches frames by a four-letter tag. A bare tag is
 * a query or command, answered with the name, country, gender or photo, or it shows the menu.
 * Longer frames carry list, join, stol, game and play data. Join requests and answers travel as
 * join_ messages, and while discovering is set a thread sends "list_" every 4 s.
 */
package chi.gb.dn.discovery;

import android.view.View;

import ads.overlay.DurakUtils;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public final class SocketPeer extends GameView {
	/**
	 * Set by handleMessage when a join request addressed to this user is accepted for display;
	 * setActive uses both to address the answer.
	 */
	private String remoteId, remoteName;
	/**
	 * Port for the first contact; a session port must then lie in the range 16761 to 17760.
	 */
	private final int port = 16760;
	private final int timeout = 1000;

	public SocketPeer() {
		super(2);
		this.remoteName = this.remoteId = "";
		this.sendGameFlags();
	}

	/**
	 * array is a join payload split on "_". If field 0 is this user's id, the message answers this
	 * user's own request: a '0' in field 2 for the selected target ends the game. If field 1 is
	 * this user's id, the message is a request. It is refused when the spinner is running, a knock
	 * dialog is open or there is no field 2; otherwise it is remembered and shown. Any other
	 * message is refused. For example, with userId "7", {"42","7","x"} stores "42" and "7", and a
	 * later accept sends "join_42_7_1_".
	 */
	private void handleMessage(final String[] array) {
		try {
			if (array.length < 2) {
				DurakUtils.reportError("djodj2", "arr_len");
				return;
			}
			String s;
			if (array[0].compareTo(DurakUtils.userId) == 0) {
				if (array[1].compareTo((String) this.selectedItem) == 0 && array.length > 2 && array[2].charAt(0) == '0') {
					this.endGame();
				}
				return;
			} else if (array[1].compareTo(DurakUtils.userId) == 0) {
				if (spinnerView.isAnimating() || DurakUtils.gameContext.knockDialog != null || array.length <= 2) {
					s = "join_" + array[0] + "_" + array[1] + "_0_";
				} else {
					this.remoteId = array[0];
					this.remoteName = array[1];
					this.handleRemoteMove(array[2]);
					return;
				}
			} else {
				s = "join_" + array[0] + "_" + array[1] + "_0_";
			}
			sendToAll(s);
		} catch (final Throwable t) {
			DurakUtils.logException("djodj", t);
		}
	}

	/**
	 * Starts the connect thread, which first closes any old socketA. It allows 15000 ms for the
	 * first connect.
	 */
	private void sendGameFlags() {
		new Thread() {
			@Override
			public void run() {
				try {
					SocketPeer.this.setSpinner(true);
					GameLink.closeSocket(DurakUtils.socketA);
					final InetAddress inetAddress;
					try {
						inetAddress = InetAddress.getByName(DurakUtils.serverHost);
					} catch (Throwable t) {
						DurakUtils.showToast(27, 1);
						SocketPeer.this.setSpinner(false);
						return;
					}
					DurakUtils.socketA = new Socket();
					try {
						((Socket) DurakUtils.socketA).connect(new InetSocketAddress(inetAddress, SocketPeer.this.port), 15000);
					} catch (Throwable ex) {
						// A failed connect on a socket that is still open closes it and shows
						// toast 27. In both branches, finally clears the spinner.
						if (DurakUtils.socketA != null && !GameLink.isSocketDead(DurakUtils.socketA)) {
							GameLink.closeSocket(DurakUtils.socketA);
							DurakUtils.logDebug("djoc3", ex);
							DurakUtils.showToast(27, 1);
							SocketPeer.this.setSpinner(false);
							return;
						}
						return;
					}
					SocketPeer.this.sendToAll(DurakUtils.userId);
					final InputStream inputStream;
					try {
						inputStream = ((Socket) DurakUtils.socketA).getInputStream();
					} catch (Throwable t2) {
						GameLink.closeSocket(DurakUtils.socketA);
						SocketPeer.this.setSpinner(false);
						DurakUtils.showToast(27, 1);
						return;
					}
					final byte[] data = GameLink.readFrame(inputStream);
					GameLink.closeSocket(DurakUtils.socketA);
					// The first length bytes are parsed as a decimal port and need at least 5
					// digits. For example, "16800" reconnects to 16800, while "16760" is outside
					// the range and shows toast 26.
					final int length = data.length - 3;
					if (length >= 5) {
						final int sessionPort = Integer.parseInt(new String(data, 0, length));
						if (sessionPort <= SocketPeer.this.port || sessionPort > 17760) {
							DurakUtils.showToast(26, 1);
							return;
						}
						try {
							DurakUtils.socketA = new Socket(inetAddress, sessionPort);
						} catch (Throwable ex2) {
							DurakUtils.logDebug("djoc6", ex2);
							SocketPeer.this.setSpinner(false);
							DurakUtils.showToast(27, 1);
							return;
						}
						SocketPeer.this.startPrimaryReceiver();
					} else {
						SocketPeer.this.setSpinner(false);
						DurakUtils.showToast(27, 1);
					}
				} catch (Throwable throwable) {
					DurakUtils.logDebug("djoc", throwable);
					DurakUtils.showToast(27, 1);
				} finally {
					// Runs on every path, including the early returns.
					SocketPeer.this.setSpinner(false);
				}
			}
		}.start();
	}

	@Override
	protected void removeTopView() {
		// The play message is sent only at stage 6. It carries the debug flag, the ads flag and
		// loserHand, the seat that starts the deal.
		if (this.stage != 6) {
			return;
		}
		this.sendToAll("play_" + (DurakUtils.transferVariant ? "1_" : "0_") + (DurakUtils.teamGame ? "1_" : "0_") + DurakUtils.loserHand + "_");
	}

	@Override
	public void onButtonClick(final View view, final int viewId) {
		try {
			super.onButtonClick(view, viewId);
			// Stops list polling, then sends "join_<userId>_<selected>_"; the addressed peer's
			// handleMessage sees its own id in field 1.
			if (viewId == 51) {
				this.toggleDiscovery(false);
				this.sendToAll("join_" + DurakUtils.userId + "_" + this.selectedItem + "_");
			}
		} catch (Throwable throwable) {
			DurakUtils.logException("djob", throwable);
		}
	}

	@Override
	public void setCaption(final String caption) {
		super.setCaption(caption);
		// The selection is the caption text itself; handleMessage compares field 1 of replies with
		// it.
		this.selectedItem = caption;
	}

	@Override
	protected void setActive(final boolean accepted) {
		super.setActive(accepted);
		// Answers the stored request, for example "join_42_7_0_" for a refusal.
		this.sendToAll("join_" + this.remoteId + "_" + this.remoteName + "_" + (accepted ? "1_" : "0_"));
	}

	@Override
	void toggleDiscovery(final boolean start) {
		// A stop only clears the flag; the polling thread ends after its current sleep, up to 4 s
		// later.
		if (!start) {
			this.discovering = false;
			return;
		}
		if (this.discovering) {
			return;
		}
		// Set before the thread starts, so a second call or a stop made meanwhile is not lost.
		this.discovering = true;
		new Thread() {
			public void run() {
				while (SocketPeer.this.discovering) {
					SocketPeer.this.sendToAll("list_");
					try {
						Thread.sleep(4000L);
					} catch (Throwable t) {
					}
				}
			}
		}.start();
	}

	@Override
	void startPrimaryReceiver() {
		// Any earlier receiver thread is interrupted so only one of them reads socketA.
		if (this.primaryThread != null) {
			this.primaryThread.interrupt();
			this.primaryThread = null;
		}
		if (DurakUtils.socketA == null) {
			DurakUtils.reportError("djor2", "so");
			return;
		}
		this.primaryThread = new Thread() {
			@Override
			public void run() {
				final InputStream inputStream;
				try {
					inputStream = ((Socket) DurakUtils.socketA).getInputStream();
				} catch (Throwable throwable) {
					DurakUtils.logException("djor2", throwable);
					return;
				}
				try {
					while (!Thread.currentThread().isInterrupted()) {
						final byte[] data = GameLink.readFrame(inputStream);
						final int n = data.length - 3;
						// A frame shorter than the tag plus its separator ends the reader; if the
						// socket is still open, it is closed and toast 27 is shown.
						if (n < 5) {
							if (DurakUtils.socketA != null && !GameLink.isSocketDead(DurakUtils.socketA)) {
								GameLink.closeSocket(DurakUtils.socketA);
								DurakUtils.showToast(27, 1);
								return;
							}
							return;
						}
						// A frame with exactly 5 counted bytes is a bare tag. A "foto" tag sends
						// the photo, waits 1 s and starts list polling; a bare "stol" tag shows
						// the menu and starts polling. Unknown tags are skipped.
						if (n == 5) {
							if (data[0] == 'n' && data[1] == 'a' && data[2] == 'm' && data[3] == 'e') {
								SocketPeer.this.sendToAll("name_" + DurakUtils.userName);
							} else if (data[0] == 'c' && data[1] == 'o' && data[2] == 'u' && data[3] == 'n') {
								SocketPeer.this.sendToAll("coun_" + Locale.getDefault().getDisplayCountry(Locale.US));
							} else if (data[0] == 'g' && data[1] == 'e' && data[2] == 'n' && data[3] == 'd') {
								SocketPeer.this.sendToAll("gend_" + (DurakUtils.userMale ? "1" : "0"));
							} else {
								if (data[0] != 'f' || data[1] != 'o' || data[2] != 't' || data[3] != 'o') {
									if (data[0] == 's' && data[1] == 't' && data[2] == 'o' && data[3] == 'l') {
										SocketPeer.this.setSpinner(false);
										SocketPeer.this.showMenu();
										SocketPeer.this.toggleDiscovery(true);
										DurakUtils.showToast(45, 0);
									}
									continue;
								}
								SocketPeer.this.sendPhotoTo(DurakUtils.socketA);
								try {
									Thread.sleep(1000);
								} catch (Throwable t) {
								}
								SocketPeer.this.toggleDiscovery(true);
							}
							continue;
						}
						// Longer frames carry text from offset 5 that is n - 5 bytes long; list
						// entries are separated by '|', the other tags by '_'.
						if (data[0] == 'l' && data[1] == 'i' && data[2] == 's' && data[3] == 't') {
							SocketPeer.this.menuView.showEntries(new String(data, 5, n - 5).split("\\|"));
						} else if (data[0] == 'j' && data[1] == 'o' && data[2] == 'i' && data[3] == 'n') {
							SocketPeer.this.handleMessage(new String(data, 5, n - 5).split("_"));
						} else if (data[0] == 's' && data[1] == 't' && data[2] == 'o' && data[3] == 'l') {
							SocketPeer.this.toggleDiscovery(false);
							SocketPeer.this.showKnockLog(new String(data, 5, n - 5).split("_"));
						} else if (data[0] == 'g' && data[1] == 'a' && data[2] == 'm' && data[3] == 'e') {
							SocketPeer.this.applyReadyStates(new String(data, 5, n - 5).split("_"));
						} else if (data[0] == 'p' && data[1] == 'l' && data[2] == 'a' && data[3] == 'y') {
							// Starting the game ends this reader, so no further frames are read
							// here.
							SocketPeer.this.startRemoteGame(new String(data, 5, n - 5).split("_"), 2);
							return;
						}
					}
				} catch (final Throwable throwable) {
					DurakUtils.logDebug("djor", throwable);
				}
			}
		};
		this.primaryThread.start();
	}
}
