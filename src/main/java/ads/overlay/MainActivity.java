/*
 * Sets up and runs the card game's single Android screen. It loads and saves settings and per-mode
 * game and win counts in the activity's private preferences, and gives the device a random
 * eight-letter id, which is kept in a file on external storage when that is writable. It sizes the
 * table from the display on a background thread, then posts back to the main thread to swap in an
 * AutoPlayer screen, play a greeting and send a stats log. Other code calls the public play
 * methods at game events. Each picks a voice clip by language, speaker sex and sometimes hour, and
 * most avoid repeating the previous pick through static index fields. Every clip goes through one
 * shared static MediaPlayer, and onStop and onDestroy save state and tear down the table view.
 */
package ads.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.widgets.Strings;
import chi.gb.dn.advice.AutoPlayer;
import chi.gb.dn.discovery.BluetoothPeer;
import chi.gb.dn.discovery.GameLink;
import chi.gb.dn.report.CrashReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Every field this class declares is static, as are the DurakUtils and Strings values it reads and
 * writes. Settings, counters, clip indices and the media player therefore outlive a recreated
 * activity and are visible to other classes without an instance.
 */
public class MainActivity extends Activity {
	/**
	 * Set in onStart to whether the default Bluetooth adapter was on. onStop reads it to turn the
	 * adapter back on if it has since gone off, or, when it was off, to call
	 * BluetoothPeer.sendGameFlags instead. It stays false on devices with no adapter.
	 */
	private static boolean bluetoothWasEnabled;
	
	/**
	 * Sixteen public counters form a games/wins pair for each of cla1, cla2, cla3, claM, per1,
	 * per2, per3 and perM. syncPreferences stores them under matching G.* keys with a default of 0
	 * and no range check. startDisplayInit turns each pair into a whole-number win percentage for
	 * the startup log.
	 */
	public static int cla1Games;
	public static int cla1Wins;
	public static int cla2Games;
	public static int cla2Wins;
	public static int cla3Games;
	public static int cla3Wins;
	public static int claMGames;
	public static int claMWins;
	public static int per1Games;
	public static int per1Wins;
	public static int per2Games;
	public static int per2Wins;
	public static int per3Games;
	public static int per3Wins;
	public static int perMGames;
	public static int perMWins;

	/**
	 * Sets DurakUtils.userId to eight random letters, then tries to make it persist through a file
	 * named tmi under Android/data on external storage. If the file exists, its first line
	 * replaces the random id. Otherwise the random id is written there, so later runs read the
	 * same value back. If storage isn't writable, nothing is saved and the id is altered as below.
	 */
	private void loadUserId() {
		try {
			// The id is cleared first, so an exception before the random id is built leaves it
			// empty rather than holding a value from an earlier call.
			DurakUtils.userId = "";
			String  sequence    = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
			int     sequenceLen = sequence.length();
			StringBuilder     stringBuilder = new StringBuilder();
			for (int k = 0; k < 8; ++k)
			{
				// Math.random() is in [0, 1), so the product is below 52 and the cast gives an
				// index from 0 to 51 into the letter sequence.
				stringBuilder.append(sequence.charAt((int)(Math.random() * sequenceLen)));
			}
			DurakUtils.userId = stringBuilder.toString();
			File externalDir    = Environment.getExternalStorageDirectory();
			if ( ! externalDir.canWrite()) {
				// Marks an id that couldn't be saved by replacing its first three letters with 000
				// and lowercasing the rest. For example aBcDeFgH becomes 000defgh, which keeps the
				// length at eight.
				DurakUtils.userId = "000" + DurakUtils.userId.substring(3).toLowerCase();
				return;
			}
			File   dataDir = new File(externalDir.getAbsolutePath() + "/Android/data");
			// mkdirs returns false when the folder already exists or can't be made, and the result
			// is ignored. If the folder is truly missing, the reader or writer below throws and
			// the catch keeps the random id.
			dataDir.mkdirs();
			File userIdFileHandle = new File(dataDir, "tmi");
			if (userIdFileHandle.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(userIdFileHandle));
				// readLine returns null for an empty file, and in that case userId becomes null
				// rather than falling back to the random id.
				DurakUtils.userId = reader.readLine();
				reader.close();
				}
			else {
				// The false argument truncates any existing file. The id is written with no line
				// ending, and readLine on a later run still returns it whole.
				FileWriter writer = new FileWriter(userIdFileHandle, false);
				writer.write(DurakUtils.userId, 0, DurakUtils.userId.length());
				writer.close();
				}
		} catch (Throwable   e) {
			// A failure while reading or writing leaves whichever id was assigned last: the random
			// one, or the one read from the file.
			DurakUtils.logDebug("A_Gi", e);
		}
	}

	/**
	 * Runs on a new thread: after a 300 ms pause it derives every layout size from the display and
	 * loads resources through DurakUtils.loadResources. Only when that load succeeds does it post
	 * the first screen, greeting and stats log to the main thread. A failed load logs and shows
	 * toast 38 instead, and nothing is posted.
	 */
	private void startDisplayInit() {
		new Thread() {
			@Override
			public void run() {
				try {
					// An interrupt only ends the pause early, and setup carries on.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				try {
					Point size = new Point(0, 0);
					// getSize fills the point with the display width and height in pixels. Both
					// sides feed the text, cell, board and card sizes below.
					getWindow().getWindowManager().getDefaultDisplay().getSize(size);
					DurakUtils.density = getResources().getDisplayMetrics().density;
					// Example for 720x1280 at density 3: screenSize is 720. The divisor is 25
					// because both sides exceed 320, so textSize is 28. A side of 320 or less
					// keeps the divisor at 23.
					int screenSize  = Math.min(size.x, size.y);
					int gameMargin  = 23;
					if (size.x > 320 && size.y > 320) { gameMargin = 25; }
					DurakUtils.textSize = screenSize / gameMargin;
					// 720 / 10 = 72, below the 35 dp floor of 105 px, so cellSize becomes 105.
					DurakUtils.cellSize = Math.min(size.x, size.y) / 10;
					if (DurakUtils.cellSize < 35.0F * DurakUtils.density) {
						DurakUtils.cellSize = (int)(35.0F * DurakUtils.density);
					}
					// The board takes the full display size, unlike the card sizes, which depend
					// only on the shorter side.
					DurakUtils.boardWidth  = size.x;
					DurakUtils.boardHeight = size.y;
					screenSize  = Math.min(DurakUtils.boardWidth, DurakUtils.boardHeight);
					// Continuing the 720 example: 720 / 5.4 is 133.3, so cardWidth is 133.
					// cardHeight is 133 * 197 / 125 = 26201 / 125, truncated to 209. avatarSize is
					// (209 - 133) / 2 = 38, and photoSize is 133 * 0.7 = 93.1, truncated to 93.
					DurakUtils.cardWidth  = (int) (((double) screenSize) / 5.4D);
					DurakUtils.cardHeight = DurakUtils.cardWidth * 197 / 125;
					DurakUtils.avatarSize  = (DurakUtils.cardHeight - DurakUtils.cardWidth) / 2;
					DurakUtils.photoSize   = (int) (((double) DurakUtils.cardWidth) * 0.7D);
					// This runs only after every size above is set, so loadResources can scale
					// images to them.
					if ( ! DurakUtils.loadResources(MainActivity.this)) {
						DurakUtils.sendLog("__img", "A_DI", "SI");
						DurakUtils.showToast(38, 1);
					} else {
						// The handler targets the main looper because setContentView, views and
						// dialogs must be touched on the UI thread, and this code runs on the
						// background thread.
						Handler mainHandler = new Handler(getMainLooper());
						mainHandler.post(new Runnable() {
							@Override public void run() {
								try {
									// Any non-zero app variant gives the ch_ tag. onBackPressed
									// instead tests for variant 1 when choosing its icon, so a
									// variant of 2 would get the ch_ tag with the pik icon.
									DurakUtils.userTag  = DurakUtils.getAppVariant() != 0 ? "ch_" : "pi_";
									try {
										// Crash reporter failures are swallowed on their own, so
										// the first screen, greeting and log still run.
										CrashReporter.install(MainActivity.this);
									} catch (Throwable ignored) {
									}
									// showScreen swaps the view only after a 600 ms delay, so the
									// greeting below starts while the startup table is still
									// showing.
									showScreen(new AutoPlayer(MainActivity.this), DurakUtils.buildDeckCode());
									playHello();
									// Fields are joined by ^: the user name, then one percentage
									// for each counter pair. A pair reports (wins * 100) / games
									// only after more than 20 games, otherwise 0. For example, 45
									// wins in 60 games gives 4500 / 60 = 75, while 15 wins in 20
									// games gives 0.
									DurakUtils.sendLog(
											"log",
											"a1",
											DurakUtils.userName + "^" +
											(cla1Games > 20 ? ((cla1Wins * 100) / cla1Games) : "0") + "^" +
											(cla2Games > 20 ? ((cla2Wins * 100) / cla2Games) : "0") + "^" +
											(cla3Games > 20 ? ((cla3Wins * 100) / cla3Games) : "0") + "^" +
											(claMGames > 20 ? ((claMWins * 100) / claMGames) : "0") + "^" +
											(per1Games > 20 ? ((per1Wins * 100) / per1Games) : "0") + "^" +
											(per2Games > 20 ? ((per2Wins * 100) / per2Games) : "0") + "^" +
											(per3Games > 20 ? ((per3Wins * 100) / per3Games) : "0") + "^" +
											(perMGames > 20 ? ((perMWins * 100) / perMGames) : "0") + "^"
											);
								} catch (Throwable e) {
									// A failure here, for example in showScreen or the log, is
									// logged. The resources are already loaded, and the startup
									// table stays on screen.
									DurakUtils.logException("A_DI2", e);
								}
							}
						});
					}
				} catch (Throwable e) {
					// This also catches errors from the display query or size arithmetic. In that
					// case loadResources may not have run at all.
					DurakUtils.logException("A_DI", e);
					}
			}
		}.start();
	}

	/**
	 * Collects every permission the package declares that isn't granted yet, and asks for all of
	 * them in a single request with code 1. Nothing is requested when everything is granted or the
	 * package declares none.
	 */
	private void requestPermissions() {
		try {
			// requestedPermissions is null when the package declares no permissions, which the
			// null check below covers.
			String[] permissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			List    missing = new ArrayList();
			if (permissions != null) {
				for (String permission: permissions) {
					try {
						// Each check has its own try, so one failing check doesn't stop the rest
						// from being tested.
						if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
							missing.add(permission);
						}
					} catch (Throwable ignored) {
					}
				}
			}
			if (missing.size() > 0) {
				// The request returns at once, and the user answers later in a system dialog.
				ActivityCompat.requestPermissions(this, (String[])missing.toArray(new String[missing.size()]), 1);
			}
		} catch (Throwable   e) {
			DurakUtils.logDebug("A_Gp", e);
		}
	}

	/**
	 * Builds the startup table, sets up the sound player, reads settings, asks for permissions,
	 * loads the user id and then starts display setup. The table view must exist before anything
	 * else runs, because showScreen, onBackPressed, onStop and onDestroy all reach it through
	 * DurakUtils.gameContext.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try {
			// DurakUtils.gameContext is the single shared reference to the current table view.
			// This first one, built with 0, 0 and dealing set, stays on screen until showScreen
			// replaces it.
			DurakUtils.gameContext = new CardTableView(this, 0, 0);
			DurakUtils.gameContext.dealing = true;
			setContentView(DurakUtils.gameContext);
			// MediaPlayer.create returns null on failure; the play methods check for that.
			// A recreated activity releases the player of the one it replaces.
			if (soundPlayer != null) { soundPlayer.release(); }
			soundPlayer = MediaPlayer.create(this, R.raw.blank);
			// Preferences must load before startDisplayInit. Its posted work reads languageIndex
			// for the greeting, soundOn in playRaw and the win counts for the log.
			syncPreferences(false);
			// The permission request doesn't wait for the user's answer. On a first run,
			// loadUserId below can therefore still find external storage unwritable and produce a
			// 000-prefixed id.
			requestPermissions();
			loadUserId();
			// Started last, so the user id, preferences and the player created above are all set
			// when its posted work reads them.
			startDisplayInit();
		} catch (Throwable e) {
			// A failure in any step is logged, and the steps after it are skipped. The activity
			// keeps running with whatever was already set.
			DurakUtils.logException("A_Cr", e);
		}
	}

    /**
     * Picks a greeting by local hour and language. Ukrainian and Russian split the hours into 0-5,
     * 6-11, 12-17 and 18-23. English plays a morning clip for 6-11 and an evening clip for 18-23,
     * and shares three generic clips across 0-5 and 12-17. Any languageIndex other than 1 and 24
     * uses English.
     */
    private void playHello() {
        try {
            Calendar calendar  = Calendar.getInstance();
            // HOUR_OF_DAY runs 0 to 23 in the device's time zone and drives every bucket below.
            int      timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int      resourceId = 0;
            switch (Strings.languageIndex) {
                case 1: // Ukranian
                    if (timeOfDay < 6) {
                        // The cast of random * 3 gives 0, 1 or 2, and each value has a case, so
                        // resourceId is always set in this branch. The same holds for each random
                        // switch in this method.
                        switch ((int) (Math.random() * 3.0D)) {
                            case 0:
                                resourceId = R.raw.hello_ua_0;
                                break;
                            case 1:
                                resourceId = R.raw.hello_ua_1;
                                break;
                            case 2:
                                resourceId = R.raw.hello_ua_2;
                                break;
                        }
                    } else if (timeOfDay < 12) {
                        resourceId = R.raw.hello_ua_ranok_0;
                    } else if (timeOfDay < 18) {
                        switch ((int) (Math.random() * 2.0D)) {
                            case 0:
                                resourceId = R.raw.hello_ua_den_0;
                                break;

                            case 1:
                                resourceId = R.raw.hello_ua_den_1;
                                break;
                        }
                    } else {
                        switch ((int) (Math.random() * 2.0D)) {
                            case 0:
                                resourceId = R.raw.hello_ua_vechir_0;
                                break;

                            case 1:
                                resourceId = R.raw.hello_ua_vechir_1;
                                break;
                        }
                    }

                    break;
                case 24: // Russian
                    if (timeOfDay < 6) {
                        switch ((int) (Math.random() * 4.0D)) {
                            case 0:
                                resourceId = R.raw.hello_ru_0;
                                break;

                            case 1:
                                resourceId = R.raw.hello_ru_1;
                                break;

                            case 2:
                                resourceId = R.raw.hello_ru_2;
                                break;

                            case 3:
                                resourceId = R.raw.hello_ru_3;
                                break;
                        }
                    } else if (timeOfDay < 12) {
                        switch ((int) (Math.random() * 2.0D)) {
                            case 0:
                                resourceId = R.raw.hello_ru_ytro_0;
                                break;

                            case 1:
                                resourceId = R.raw.hello_ru_ytro_1;
                                break;
                        }
                    } else if (timeOfDay < 18) {
                        switch ((int) (Math.random() * 3.0D)) {
                            case 0:
                                resourceId = R.raw.hello_ru_den_0;
                                break;

                            case 1:
                                resourceId = R.raw.hello_ru_den_1;
                                break;

                            case 2:
                                resourceId = R.raw.hello_ru_den_2;
                                break;
                        }
                    } else {
                        resourceId = R.raw.hello_ru_vecher_0;
                    }
                    break;
                default: // English
                    // The hour is tested in this order. For example, hour 5 fails the first test
                    // and isn't above 17, so it reaches the generic clips, and hour 12 does the
                    // same.
                    if (timeOfDay > 5 && timeOfDay < 12) {
                        resourceId = R.raw.hello_en_morning_0;
                    } else if (timeOfDay > 17) {
                        resourceId = R.raw.hello_en_evening_0;
                    } else {
                        switch ((int) (Math.random() * 3.0D)) {
                            case 0:
                                resourceId = R.raw.hello_en_0;
                                break;

                            case 1:
                                resourceId = R.raw.hello_en_1;
                                break;

                            case 2:
                                resourceId = R.raw.hello_en_2;
                                break;
                        }
                    }
                    break;

            }
            // The sound setting and player checks happen in playRaw, so the clip is chosen even
            // when sound is off.
            playRaw(resourceId);
        } catch (Throwable e) {
            DurakUtils.logDebug("A_SHe", e);
        }
    }


	/**
	 * Writes every setting and counter in a single editor when isSaving is true, or reads them all
	 * back when it is false. Out-of-range ints are replaced with defaults on reading. Keys must
	 * match exactly between the two branches. This uses the activity's own preferences file,
	 * separate from the localPreferences file used by onStart.
	 */
	private void syncPreferences(boolean isSaving) {
		try {
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (isSaving) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("G.name", DurakUtils.userName);
				editor.putString("G.servDs", DurakUtils.serverHost);
				editor.putString("G.server", DurakUtils.directHost);
				// Booleans are stored as 1 or 0 ints. The reading side tests G.upgrade with > 0
				// but every other flag with == 1, so a stored 2 reads as true only for G.upgrade.
				editor.putInt("G.upgrade", DurakUtils.upgradeAvailable ? 1 : 0);
				editor.putInt("La.la", Strings.languageIndex);
				editor.putInt("G.mode", DurakUtils.deviceKind);
				editor.putInt("G.layout", DurakUtils.layoutMode);
				editor.putInt("G.igrokov", DurakUtils.playerCount);
				editor.putInt("G.level", DurakUtils.aiLevel);
				editor.putInt("G.stol", DurakUtils.backgroundIndex);
				editor.putInt("G.cset", DurakUtils.cardBackIndex);
				editor.putInt("G.fast", DurakUtils.speed);
				editor.putInt("G.gender", DurakUtils.userMale   ? 1 : 0);
				editor.putInt("G.sound", DurakUtils.soundOn    ? 1 : 0);
				editor.putInt("G.perevod", DurakUtils.transferVariant    ? 1 : 0);
				editor.putInt("G.dvadva", DurakUtils.teamGame    ? 1 : 0);
				editor.putInt("G.cla1g", cla1Games);
				editor.putInt("G.cla1w", cla1Wins);
				editor.putInt("G.cla2g", cla2Games);
				editor.putInt("G.cla2w", cla2Wins);
				editor.putInt("G.cla3g", cla3Games);
				editor.putInt("G.cla3w", cla3Wins);
				editor.putInt("G.claMg", claMGames);
				editor.putInt("G.claMw", claMWins);
				editor.putInt("G.per1g", per1Games);
				editor.putInt("G.per1w", per1Wins);
				editor.putInt("G.per2g", per2Games);
				editor.putInt("G.per2w", per2Wins);
				editor.putInt("G.per3g", per3Games);
				editor.putInt("G.per3w", per3Wins);
				editor.putInt("G.perMg", perMGames);
				editor.putInt("G.perMw", perMWins);
				// apply returns without waiting for the write to reach disk. onStop relies on this
				// call to keep settings across runs.
				editor.apply();
				}
			else {
				DurakUtils.userName = preferences.getString("G.name", "");
				// The two host keys default to whatever DurakUtils already holds, so a missing key
				// leaves those values unchanged.
				DurakUtils.serverHost = preferences.getString("G.servDs", DurakUtils.serverHost);
				DurakUtils.directHost = preferences.getString("G.server", DurakUtils.directHost);
				DurakUtils.upgradeAvailable = preferences.getInt("G.upgrade", 0) > 0;
				// The default of -1 is outside 0 to 27, so a first run, or any stored value
				// outside that range, takes the language from the device country instead. For
				// example, a stored 30 leads to countryToLocaleId.
				Strings.languageIndex = preferences.getInt("La.la", -1);
				if (Strings.languageIndex < 0 || Strings.languageIndex > 27) {
					Strings.languageIndex = countryToLocaleId();
				}
				DurakUtils.deviceKind = preferences.getInt("G.mode", 0);
				// Each clamp below resets a bad value to the same default used when the key is
				// missing. The accepted ranges are deviceKind 0 to 3, layoutMode 0 to 1,
				// playerCount 2 to 4, aiLevel 1 to 3, backgroundIndex 0 to 3, cardBackIndex 0 to 2
				// and speed 1 to 5.
				if (DurakUtils.deviceKind < 0 || DurakUtils.deviceKind > 3) {
					DurakUtils.deviceKind = 0;
				}
				DurakUtils.layoutMode = preferences.getInt("G.layout", 0);
				if (DurakUtils.layoutMode < 0 || DurakUtils.layoutMode > 1) {
					DurakUtils.layoutMode = 0;
				}
				DurakUtils.playerCount = preferences.getInt("G.igrokov", 4);
				if (DurakUtils.playerCount < 2 || DurakUtils.playerCount > 4) {
					DurakUtils.playerCount = 4;
				}
				DurakUtils.aiLevel = preferences.getInt("G.level", 1);
				if (DurakUtils.aiLevel < 1 || DurakUtils.aiLevel > 3) {
					DurakUtils.aiLevel = 1;
				}
				DurakUtils.backgroundIndex = preferences.getInt("G.stol", 1);
				if (DurakUtils.backgroundIndex < 0 || DurakUtils.backgroundIndex > 3) {
					DurakUtils.backgroundIndex = 1;
				}
				DurakUtils.cardBackIndex = preferences.getInt("G.cset", 0);
				if (DurakUtils.cardBackIndex < 0 || DurakUtils.cardBackIndex >= 3) {
					DurakUtils.cardBackIndex = 0;
				}
				DurakUtils.speed = preferences.getInt("G.fast", 1);
				if (DurakUtils.speed < 1 || DurakUtils.speed > 5) {
					DurakUtils.speed = 1;
				}
				// G.gender and G.sound default to 1, so a first run has userMale and soundOn set
				// to true. G.perevod and G.dvadva default to 0, giving false.
				DurakUtils.userMale = preferences.getInt("G.gender", 1) == 1;
				DurakUtils.soundOn = preferences.getInt("G.sound", 1) == 1;
				DurakUtils.transferVariant = preferences.getInt("G.perevod", 0) == 1;
				DurakUtils.teamGame = preferences.getInt("G.dvadva", 0) == 1;
				// Counters are read with no range check, and the win percentage in
				// startDisplayInit only applies the more-than-20-games test.
				cla1Games = preferences.getInt("G.cla1g", 0);
				cla1Wins = preferences.getInt("G.cla1w", 0);
				cla2Games = preferences.getInt("G.cla2g", 0);
				cla2Wins = preferences.getInt("G.cla2w", 0);
				cla3Games = preferences.getInt("G.cla3g", 0);
				cla3Wins = preferences.getInt("G.cla3w", 0);
				claMGames = preferences.getInt("G.claMg", 0);
				claMWins = preferences.getInt("G.claMw", 0);
				per1Games = preferences.getInt("G.per1g", 0);
				per1Wins = preferences.getInt("G.per1w", 0);
				per2Games = preferences.getInt("G.per2g", 0);
				per2Wins = preferences.getInt("G.per2w", 0);
				per3Games = preferences.getInt("G.per3g", 0);
				per3Wins = preferences.getInt("G.per3w", 0);
				perMGames = preferences.getInt("G.perMg", 0);
				perMWins = preferences.getInt("G.perMw", 0);
			}
		} catch (Throwable e){
			// A failure partway through leaves the fields already read or written as they are, and
			// the later ones untouched.
			DurakUtils.logDebug("A_Pr", e);
		}
	}

	/**
	 * Maps the device country, not its language, to a languageIndex. Several countries share a
	 * code: PT and BR give 19, and ES and MX give 21. Any other country, or an empty country
	 * string, gives 0.
	 */
	private int countryToLocaleId() {
		try {
			// getCountry gives the region code in upper case, or an empty string when none is set.
			// compareTo returning 0 means an exact, case-sensitive match.
			String country = Locale.getDefault().getCountry();
			if (country.compareTo("RU") == 0) {
				return 24; // Russian
			}
			if (country.compareTo("UA") == 0) {
				return 1; // Ukrainian
			}
			if (country.compareTo("BY") == 0) {
				return 2; // Belarusian
			}
			if (country.compareTo("KZ") == 0) {
				return 3; // Kazakh
			}
			if (country.compareTo("LV") == 0) {
				return 15; // Latvian
			}
			if (country.compareTo("LT") == 0) {
				return 16; // Lithuanian
			}
			if (country.compareTo("EE") == 0) {
				return 7; // Estonian
			}
			if (country.compareTo("HR") == 0) {
				return 5; // Croatian
			}
			if (country.compareTo("CZ") == 0) {
				return 4; // Czech
			}
			if (country.compareTo("DK") == 0) {
				return 6; // Danish
			}
			if (country.compareTo("FI") == 0) {
				return 8; // Finnish
			}
			if (country.compareTo("FR") == 0) {
				return 9; // French
			}
			if (country.compareTo("DE") == 0) {
				return 10; // German
			}
			if (country.compareTo("GR") == 0) {
				return 11; // Greek
			}
			if (country.compareTo("HU") == 0) {
				return 12; // Hungarian
			}
			if (country.compareTo("IS") == 0) {
				return 13; // Icelandic
			}
			if (country.compareTo("IT") == 0) {
				return 14; // Italian
			}
			if (country.compareTo("NL") == 0) {
				return 17; // Dutch
			}
			if (country.compareTo("PL") == 0) {
				return 18; // Polish
			}
			if (country.compareTo("SI") == 0) {
				return 20; // Slovenian
			}
			if (country.compareTo("ES") == 0) {
				return 21; // Spanish
			}
			if (country.compareTo("SE") == 0) {
				return 22; // Swedish
			}
			if (country.compareTo("TH") == 0) {
				return 23; // Thai
			}
			if (country.compareTo("CN") == 0) {
				return 25; // Chinese
			}
			if (country.compareTo("JP") == 0) {
				return 26; // Japanese
			}
			if (country.compareTo("KR") == 0) {
				return 27; // Korean
			}
			if (country.compareTo("PT") == 0) {
				return 19; // Portuguese
			}
			if (country.compareTo("BR") == 0) {
				return 19; // Portuguese
			}
			if (country.compareTo("MX") == 0) {
				return 21; // Spanish
			}
		} catch (Throwable e) {
			DurakUtils.logDebug("A_Sl", e);
			}
		// Reached for any unlisted country, and also after an exception, so English is the
		// fallback in both cases.
		return 0; // English (default)
	}

	/**
	 * The single player behind every clip, created in onCreate from R.raw.blank. Each play call
	 * resets it, so a new clip cuts off the previous one. Because it is static, it outlives the
	 * activity, which is why onCreate releases the old one before creating a new one.
	 */
	private static MediaPlayer soundPlayer;

	/**
	 * Streams the file at DurakUtils.autoPlayPath through the same shared player, replacing any
	 * clip in progress. Preparation is asynchronous, and playback starts from the prepared
	 * listener. Nothing happens when soundOn is false or the player is null.
	 */
	public void playMusic() {
		if ( ! DurakUtils.soundOn) return;
		MediaPlayer player = soundPlayer;
		if (player == null) return;
		try {
			// reset returns the player to its idle state, which setDataSource requires. It also
			// stops any clip that is playing.
			player.reset();
			soundPlayer.setDataSource(DurakUtils.autoPlayPath);
			soundPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer player) {
					// The same seek-then-start sequence as in playRaw, run once preparation
					// finishes.
					soundPlayer.seekTo(0);
					soundPlayer.start();
					}
			});
			// The what and extra codes are logged under their MediaPlayer names, and any other
			// code is logged as def__ or def. Returning true marks the error as handled, so the
			// player doesn't go on to call a completion listener.
			soundPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					String errorCode = "def__";
					switch (what) {
						case MediaPlayer.MEDIA_ERROR_SERVER_DIED: errorCode = "SERVER_DIED__"; break;
						case MediaPlayer.MEDIA_ERROR_UNKNOWN:     errorCode = "UNKNOWN__";     break;
						}
					String extraCode = "def";
					switch (extra) {
						case MediaPlayer.MEDIA_ERROR_IO:          extraCode = "IO";            break;
						case MediaPlayer.MEDIA_ERROR_MALFORMED:   extraCode = "MALFORMED";     break;
						case MediaPlayer.MEDIA_ERROR_TIMED_OUT:   extraCode = "TIMED_OUT";     break;
						case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: extraCode = "UNSUPPORTED";   break;
						}
					DurakUtils.logInfo("MA_SA", "err__" + errorCode + extraCode);
					return true;
				}
			});
			// prepareAsync returns at once, and the prepared listener above starts playback later
			// on the player's callback thread.
			soundPlayer.prepareAsync();
		} catch (Throwable   e) {
			DurakUtils.logDebug("MA_SA", e);
		}
	}

	/**
	 * Plays one raw resource on the single shared player, so starting a clip cuts off whatever was
	 * playing. Nothing plays when soundOn is false or the player is null. Every failure, including
	 * an unknown id, is swallowed.
	 */
	public void playRaw(int resourceId) {
		try {
			if ( ! DurakUtils.soundOn) return;
			MediaPlayer player = soundPlayer;
			if (player == null) return;
			// An invalid id, including the 0 that the chooser methods start with, throws here. The
			// catch below then swallows it, so nothing plays.
			AssetFileDescriptor descriptor = getResources().openRawResourceFd(resourceId);
			if (descriptor == null) return;
			player.reset();
			// The offset and declared length select the clip's bytes inside the package file that
			// the descriptor points into.
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getDeclaredLength());
			// The descriptor is closed once setDataSource returns, and the player keeps its own
			// access to the data.
			descriptor.close();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer player) {
					soundPlayer.seekTo(0);
					soundPlayer.start();
					}
			});
			// prepare blocks the calling thread until the data source is ready. The calling game
			// code therefore waits for each clip to load.
			soundPlayer.prepare();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Replaces the table view in three steps on the main looper. Any mode dialog slides out at
	 * once, any settings dialog slides out after 300 ms, and after 600 ms the old view is reset
	 * and removed and screen becomes gameContext and the content view. name is then passed to
	 * loadGame. The fixed delays run the slide-outs before the swap, and posting makes the method
	 * callable from any thread. A null screen does nothing.
	 */
	public void showScreen(final CardTableView screen, final String name) {
		if (screen == null) return;
		if (DurakUtils.gameContext != null) {
			if (DurakUtils.gameContext.modeDialog != null) {
				(new Handler(getMainLooper())).post(new Runnable() {
						@Override
						public void run() {
							try {
								DurakUtils.gameContext.modeDialog.animateSlide(false);
							} catch (Throwable e) {
								DurakUtils.logDebug("A_Ng3", e);
							}
						}
					});
			}
			if (DurakUtils.gameContext.settingsDialog != null) {
				(new Handler(getMainLooper())).postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								DurakUtils.gameContext.settingsDialog.animateSlide(false);
							} catch (Throwable e) {
								DurakUtils.logDebug("A_Ng2", e);
							}
						}
					}, 300L);
			}
		}
		(new Handler(getMainLooper())).postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (DurakUtils.gameContext != null) {
							// onReset runs before the view is detached, while it is still attached
							// to its parent.
							DurakUtils.gameContext.onReset();
							ViewParent parentView = DurakUtils.gameContext.getParent();
							if (parentView != null) {
								((ViewGroup)parentView).removeView(DurakUtils.gameContext);
								// gameContext is cleared only when the view had a parent. Either
								// way it is reassigned to screen on the next line.
								DurakUtils.gameContext = null;
								}
							}
						DurakUtils.gameContext = screen;
						setContentView(DurakUtils.gameContext);
						// loadGame runs after setContentView, so the new view is already attached
						// when it loads name.
						DurakUtils.gameContext.loadGame(name);
					} catch (Throwable e) {
						DurakUtils.logDebug("A_Ng", e);
					}
				}
			}, 600L);
	}


	/**
	 * Lets the table view handle Back first, and when handleBack returns true nothing else
	 * happens. Otherwise a confirm dialog appears using string 47 as its title. String 23 just
	 * dismisses it, and string 22 disables input, plays a goodbye clip and closes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (DurakUtils.gameContext != null) {
			if (DurakUtils.gameContext.handleBack()) { return; }
		}
		(new AlertDialog.Builder(this)).
		setIcon((DurakUtils.getAppVariant() == 1) ? R.drawable.ico_chi : R.drawable.ico_pik).
		setTitle(Strings.get(47)).
		setNegativeButton(Strings.get(23), null).
		setPositiveButton(Strings.get(22), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				try {
					// Input is disabled before the goodbye clip and the close. playRaw prepares
					// the clip synchronously, so the closing steps wait for it to load.
					DurakUtils.gameContext.inputDisabled = true;
					playBye();
					// The default onBackPressed already finishes the activity, and the explicit
					// finish after it has the same effect.
					MainActivity.super.onBackPressed();
					finish();
				} catch (Throwable e) {
					DurakUtils.logDebug("A_Bp2", e);
				}
			}
		}).
		create().show();
	}
	/**
	 * Remembers playGo's last pick for every language. A pick from the six-clip Russian list can
	 * carry over to a three-clip list. For example, after 4 the English draw of 0 to 2 never
	 * equals 4, so any of its three clips is accepted.
	 */
	private static int goIndex;
    /**
     * Plays a clip chosen from three Ukrainian, six Russian or three English options, never the
     * same index twice in a row. Unlike the voice methods further down, it doesn't check
     * deviceKind.
     */
    public void playGo() {
        try {
            int resourceId = 0;
            switch (Strings.languageIndex) {
                case 1: // Ukranian
                    goIndex = randomIndexExcluding(goIndex, 3);
                    switch (goIndex) {
                        case 0:
                            resourceId = R.raw.hodi_ua_0;
                            break;
                        case 1:
                            resourceId = R.raw.hodi_ua_1;
                            break;
                        case 2:
                            resourceId = R.raw.hodi_ua_2;
                            break;
                    }
                    break;
                case 24: // Russian
                    goIndex = randomIndexExcluding(goIndex, 6);
                    switch (goIndex) {
                        case 0:
                            resourceId = R.raw.hodi_ru_0;
                            break;
                        case 1:
                            resourceId = R.raw.hodi_ru_1;
                            break;
                        case 2:
                            resourceId = R.raw.hodi_ru_2;
                            break;
                        case 3:
                            resourceId = R.raw.hodi_ru_3;
                            break;
                        case 4:
                            resourceId = R.raw.hodi_ru_4;
                            break;
                        case 5:
                            resourceId = R.raw.hodi_ru_5;
                            break;
                    }
                    break;
                default: // English
                    goIndex = randomIndexExcluding(goIndex, 3);
                    switch (goIndex) {
                        case 0:
                            resourceId = R.raw.hodi_en_0;
                            break;
                        case 1:
                            resourceId = R.raw.hodi_en_1;
                            break;
                        case 2:
                            resourceId = R.raw.hodi_en_2;
                            break;
                    }
                    break;

            }
            playRaw(resourceId);
        } catch (Throwable e) {
            DurakUtils.logDebug("A_SHo", e);
        }
    }
	/**
	 * A single index shared by wins and losses. For example, a loss that picks 2 makes the next
	 * win in English skip won__2 as well.
	 */
	private static int lostWonIndex;
	/**
	 * Plays a win or loss clip. No Ukrainian case exists, so languageIndex 1 falls to the English
	 * lists. The Russian lists add Russian clips after the shared lost__ and won__ ones, giving 6
	 * losses and 14 wins against 3 and 5 in English. It doesn't check deviceKind.
	 */
	public void playWinLose(boolean isWin) {
		try {
			int resourceId = 0;
			if ( ! isWin) {
				switch (Strings.languageIndex) {
					case 24: // Russian
						lostWonIndex = randomIndexExcluding(lostWonIndex, 6);
						switch (lostWonIndex) {
							case 0:
								resourceId = R.raw.lost__0;   break;
							case 1:
								resourceId = R.raw.lost__1;   break;
							case 2:
								resourceId = R.raw.lost__2;   break;
							case 3:
								resourceId = R.raw.lost_ru_0; break;
							case 4:
								resourceId = R.raw.lost_ru_1; break;
							case 5:
								resourceId = R.raw.lost_ru_2; break;
						}
						break;
					default: // English
						lostWonIndex = randomIndexExcluding(lostWonIndex, 3);
						switch (lostWonIndex) {
							case 0:
								resourceId = R.raw.lost__0; break;
							case 1:
								resourceId = R.raw.lost__1; break;
							case 2:
								resourceId = R.raw.lost__2; break;
						}
						break;
				}
			} else {
				switch (Strings.languageIndex) {
					case 24: // Russian
						lostWonIndex = randomIndexExcluding(lostWonIndex, 14);
						switch (lostWonIndex) {
							case 0:
								resourceId = R.raw.won__0;   break;
							case 1:
								resourceId = R.raw.won__1;   break;
							case 2:
								resourceId = R.raw.won__2;   break;
							case 3:
								resourceId = R.raw.won__3;   break;
							case 4:
								resourceId = R.raw.won__4;   break;
							case 5:
								resourceId = R.raw.won_ru_0; break;
							case 6:
								resourceId = R.raw.won_ru_1; break;
							case 7:
								resourceId = R.raw.won_ru_2; break;
							case 8:
								resourceId = R.raw.won_ru_3; break;
							case 9:
								resourceId = R.raw.won_ru_4; break;
							case 10:
								resourceId = R.raw.won_ru_5; break;
							case 11:
								resourceId = R.raw.won_ru_6; break;
							case 12:
								resourceId = R.raw.won_ru_7; break;
							case 13:
								resourceId = R.raw.won_ru_8; break;
						}
						break;
					default: // English
						lostWonIndex = randomIndexExcluding(lostWonIndex, 5);
						switch (lostWonIndex) {
							case 0:
								resourceId = R.raw.won__0; break;
							case 1:
								resourceId = R.raw.won__1; break;
							case 2:
								resourceId = R.raw.won__2; break;
							case 3:
								resourceId = R.raw.won__3; break;
							case 4:
								resourceId = R.raw.won__4; break;
						}
						break;
				}
			}
			playRaw(resourceId);
		} catch (Throwable e) {
			DurakUtils.logDebug("A_SLW", e);
		}
	}
	private static int beatenMaleIndex;
	private static int beatenFemaleIndex;
	/**
	 * Returns silently for deviceKind 1 or 3, a check shared by every voice method from here to
	 * playTransfer. Male and female picks rotate through separate index fields, each shared across
	 * languages, so a high index left by one language only widens the next draw in another.
	 */
	public void playBeaten(boolean isMale) {
		try {
			if (DurakUtils.deviceKind == 1 || DurakUtils.deviceKind == 3) return;
			int resourceId = 0;
			switch (Strings.languageIndex) {
				case 1: // Ukranian
					if (isMale) {
						beatenMaleIndex = randomIndexExcluding(beatenMaleIndex, 4);
						switch (beatenMaleIndex) {
							case 0:
								resourceId = R.raw.otboy_ua_m_0; break;
							case 1:
								resourceId = R.raw.otboy_ua_m_1; break;
							case 2:
								resourceId = R.raw.otboy_ua_m_2; break;
							case 3:
								resourceId = R.raw.otboy_ua_m_3; break;
						}
					} else {
						beatenFemaleIndex = randomIndexExcluding(beatenFemaleIndex, 3);
						switch (beatenFemaleIndex) {
							case 0:
								resourceId = R.raw.otboy_ua_w_0; break;
							case 1:
								resourceId = R.raw.otboy_ua_w_1; break;
							case 2:
								resourceId = R.raw.otboy_ua_w_2; break;
						}
					}
					break;
				case 24: // Russian
					if (isMale) {
						beatenMaleIndex = randomIndexExcluding(beatenMaleIndex, 3);
						switch (beatenMaleIndex) {
							case 0:
								resourceId = R.raw.otboy_ru_m_0; break;
							case 1:
								resourceId = R.raw.otboy_ru_m_1; break;
							case 2:
								resourceId = R.raw.otboy_ru_m_2; break;
						}
					} else {
						beatenFemaleIndex = randomIndexExcluding(beatenFemaleIndex, 6);
						switch (beatenFemaleIndex) {
							case 0:
								resourceId = R.raw.otboy_ru_w_0; break;
							case 1:
								resourceId = R.raw.otboy_ru_w_1; break;
							case 2:
								resourceId = R.raw.otboy_ru_w_2; break;
							case 3:
								resourceId = R.raw.otboy_ru_w_3; break;
							case 4:
								resourceId = R.raw.otboy_ru_w_4; break;
							case 5:
								resourceId = R.raw.otboy_ru_w_5; break;
						}
					}
					break;
				default: // English
					if (isMale) {
						beatenMaleIndex = randomIndexExcluding(beatenMaleIndex, 2);
						switch (beatenMaleIndex) {
							case 0:
								resourceId = R.raw.otboy_en_m_0; break;
							case 1:
								resourceId = R.raw.otboy_en_m_1; break;
						}
					} else {
						beatenFemaleIndex = randomIndexExcluding(beatenFemaleIndex, 2);
						switch (beatenFemaleIndex) {
							case 0:
								resourceId = R.raw.otboy_en_w_0; break;
							case 1:
								resourceId = R.raw.otboy_en_w_1; break;
						}
					}
					break;
			}
			playRaw(resourceId);
		} catch   (Throwable   e) {
			DurakUtils.logDebug("A_SO", e);
		}
	}
	private static int takeMaleIndex;
	private static int takeFemaleIndex;
	/**
	 * The male lists for all three languages start with the shared take__m_0 to take__m_2 clips,
	 * followed by the language's own clips. For example, a Russian male draw of 3 plays
	 * take_ru_m_0. English female speech has only two clips, so it alternates between them.
	 */
	public void playTake(boolean isMale) {
		try {
			if (DurakUtils.deviceKind == 1 || DurakUtils.deviceKind == 3) return;
			int resourceId = 0;
			switch (Strings.languageIndex) {
				case 1: // Ukranian
					if (isMale) {
						takeMaleIndex = randomIndexExcluding(takeMaleIndex, 10);
						switch (takeMaleIndex) {
							case 0:
								resourceId = R.raw.take__m_0;   break;
							case 1:
								resourceId = R.raw.take__m_1;   break;
							case 2:
								resourceId = R.raw.take__m_2;   break;
							case 3:
								resourceId = R.raw.take_ua_m_0; break;
							case 4:
								resourceId = R.raw.take_ua_m_1; break;
							case 5:
								resourceId = R.raw.take_ua_m_2; break;
							case 6:
								resourceId = R.raw.take_ua_m_3; break;
							case 7:
								resourceId = R.raw.take_ua_m_4; break;
							case 8:
								resourceId = R.raw.take_ua_m_5; break;
							case 9:
								resourceId = R.raw.take_ua_m_6; break;
						}
					} else {
						takeFemaleIndex = randomIndexExcluding(takeFemaleIndex, 10);
						switch (takeFemaleIndex) {
							case 0:
								resourceId = R.raw.take_ua_w_0; break;
							case 1:
								resourceId = R.raw.take_ua_w_1; break;
							case 2:
								resourceId = R.raw.take_ua_w_2; break;
							case 3:
								resourceId = R.raw.take_ua_w_3; break;
							case 4:
								resourceId = R.raw.take_ua_w_4; break;
							case 5:
								resourceId = R.raw.take_ua_w_5; break;
							case 6:
								resourceId = R.raw.take_ua_w_6; break;
							case 7:
								resourceId = R.raw.take_ua_w_7; break;
							case 8:
								resourceId = R.raw.take_ua_w_8; break;
							case 9:
								resourceId = R.raw.take_ua_w_9; break;
						}
					}
					break;
				case 24: // Russian
					if (isMale) {
						takeMaleIndex = randomIndexExcluding(takeMaleIndex, 16);
						switch (takeMaleIndex) {
							case 0:
								resourceId = R.raw.take__m_0;   break;
							case 1:
								resourceId = R.raw.take__m_1;   break;
							case 2:
								resourceId = R.raw.take__m_2;   break;
							case 3:
								resourceId = R.raw.take_ru_m_0; break;
							case 4:
								resourceId = R.raw.take_ru_m_1; break;
							case 5:
								resourceId = R.raw.take_ru_m_2; break;
							case 6:
								resourceId = R.raw.take_ru_m_3; break;
							case 7:
								resourceId = R.raw.take_ru_m_4; break;
							case 8:
								resourceId = R.raw.take_ru_m_5; break;
							case 9:
								resourceId = R.raw.take_ru_m_6; break;
							case 10:
								resourceId = R.raw.take_ru_m_7; break;
							case 11:
								resourceId = R.raw.take_ru_m_8; break;
							case 12:
								resourceId = R.raw.take_ru_m_9; break;
							case 13:
								resourceId = R.raw.take_ru_m_10; break;
							case 14:
								resourceId = R.raw.take_ru_m_11; break;
							case 15:
								resourceId = R.raw.take_ru_m_12; break;
						}
					} else {
						takeFemaleIndex = randomIndexExcluding(takeFemaleIndex, 13);
						switch (takeFemaleIndex) {
							case 0:
								resourceId = R.raw.take_ru_w_0; break;
							case 1:
								resourceId = R.raw.take_ru_w_1; break;
							case 2:
								resourceId = R.raw.take_ru_w_2; break;
							case 3:
								resourceId = R.raw.take_ru_w_3; break;
							case 4:
								resourceId = R.raw.take_ru_w_4; break;
							case 5:
								resourceId = R.raw.take_ru_w_5; break;
							case 6:
								resourceId = R.raw.take_ru_w_6; break;
							case 7:
								resourceId = R.raw.take_ru_w_7; break;
							case 8:
								resourceId = R.raw.take_ru_w_8; break;
							case 9:
								resourceId = R.raw.take_ru_w_9; break;
							case 10:
								resourceId = R.raw.take_ru_w_10; break;
							case 11:
								resourceId = R.raw.take_ru_w_11; break;
							case 12:
								resourceId = R.raw.take_ru_w_12; break;
						}
					}
					break;
				default: // English
					if (isMale) {
						takeMaleIndex = randomIndexExcluding(takeMaleIndex, 8);
						switch (takeMaleIndex) {
							case 0:
								resourceId = R.raw.take__m_0;   break;
							case 1:
								resourceId = R.raw.take__m_1;   break;
							case 2:
								resourceId = R.raw.take__m_2;   break;
							case 3:
								resourceId = R.raw.take_en_m_0; break;
							case 4:
								resourceId = R.raw.take_en_m_1; break;
							case 5:
								resourceId = R.raw.take_en_m_2; break;
							case 6:
								resourceId = R.raw.take_en_m_3; break;
							case 7:
								resourceId = R.raw.take_en_m_4; break;
						}
					} else {
						takeFemaleIndex = randomIndexExcluding(takeFemaleIndex, 2);
						switch (takeFemaleIndex) {
							case 0:
								resourceId = R.raw.take_en_w_0; break;
							case 1:
								resourceId = R.raw.take_en_w_1; break;
						}
					}
					break;
			}
			playRaw(resourceId);
		} catch   (Throwable   e) {
			DurakUtils.logDebug("A_Tk", e);
		}
	}
	private static int noMaleIndex;
	private static int noFemaleIndex;
	/**
	 * In English a male speaker has no clip, so the method returns before playRaw and noMaleIndex
	 * is left unchanged.
	 */
	public void playNo(boolean isMale) {
		try {
			if (DurakUtils.deviceKind == 1 || DurakUtils.deviceKind == 3) return;
			int resourceId = 0;
			switch (Strings.languageIndex) {
				case 1: // Ukranian
					if (isMale) {
						noMaleIndex = randomIndexExcluding(noMaleIndex, 4);
						switch (noMaleIndex) {
							case 0:
								resourceId = R.raw.nema_ua_m_0; break;
							case 1:
								resourceId = R.raw.nema_ua_m_1; break;
							case 2:
								resourceId = R.raw.nema_ua_m_2; break;
							case 3:
								resourceId = R.raw.nema_ua_m_3; break;
						}
					} else {
						noFemaleIndex = randomIndexExcluding(noFemaleIndex, 3);
						switch (noFemaleIndex) {
							case 0:
								resourceId = R.raw.nema_ua_w_0; break;
							case 1:
								resourceId = R.raw.nema_ua_w_1; break;
							case 2:
								resourceId = R.raw.nema_ua_w_2; break;
						}
					}
					break;
				case 24: // Russian
					if (isMale) {
						noMaleIndex = randomIndexExcluding(noMaleIndex, 3);
						switch (noMaleIndex) {
							case 0:
								resourceId = R.raw.nema_ru_m_0; break;
							case 1:
								resourceId = R.raw.nema_ru_m_1; break;
							case 2:
								resourceId = R.raw.nema_ru_m_2; break;
						}
					} else {
						noFemaleIndex = randomIndexExcluding(noFemaleIndex, 7);
						switch (noFemaleIndex) {
							case 0:
								resourceId = R.raw.nema_ru_w_0; break;
							case 1:
								resourceId = R.raw.nema_ru_w_1; break;
							case 2:
								resourceId = R.raw.nema_ru_w_2; break;
							case 3:
								resourceId = R.raw.nema_ru_w_3; break;
							case 4:
								resourceId = R.raw.nema_ru_w_4; break;
							case 5:
								resourceId = R.raw.nema_ru_w_5; break;
							case 6:
								resourceId = R.raw.nema_ru_w_6; break;
						}
					}
					break;
				default: // English
					if (isMale) {
						// Returns before playRaw, so nothing plays.
						return;
					} else {
						noFemaleIndex = randomIndexExcluding(noFemaleIndex, 3);
						switch (noFemaleIndex) {
							case 0:
								resourceId = R.raw.nema_en_w_0; break;
							case 1:
								resourceId = R.raw.nema_en_w_1; break;
							case 2:
								resourceId = R.raw.nema_en_w_2; break;
						}
					}
					break;
			}
			playRaw(resourceId);
		} catch   (Throwable   e) {
			DurakUtils.logDebug("A_SN", e);
		}
	}
	private static int cardMaleIndex;
	private static int cardFemaleIndex;
	/**
	 * Chooses a clip by rank, then language, then sex. Ranks 0 to 4 use the c6 to c10 sets, 5 the
	 * cv set, 6 the cd set and 7 the ck set. Rank 8 returns silently, and any other rank leaves
	 * resourceId at 0, which playRaw can't open, so it is silent too. Every rank rotates through
	 * the same two index fields, one per sex.
	 */
	public void playCardVoice(boolean isMale, int rank) {
		try {
			if (DurakUtils.deviceKind == 1 || DurakUtils.deviceKind == 3) return;
			int resourceId = 0;
			switch (rank) {
				case 0: switch (Strings.languageIndex) {
						case 1:  // Ukranian
							if (isMale) {
								cardMaleIndex = randomIndexExcluding(cardMaleIndex, 2);
								switch (cardMaleIndex) {
									case 0:
										resourceId = R.raw.c6_ua_m_0; break;
									case 1:
										resourceId = R.raw.c6_ua_m_1; break;
								}
							} else {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c6_ua_w_0; break;
									case 1:
										resourceId = R.raw.c6_ua_w_1; break;
								}
							}
							break;
						case 24: // Russian
							if (isMale) {
								cardMaleIndex = randomIndexExcluding(cardMaleIndex, 2);
								switch (cardMaleIndex) {
									case 0:
										resourceId = R.raw.c6_ru_m_0; break;
									case 1:
										resourceId = R.raw.c6_ru_m_1; break;
								}
							} else {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 4);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c6_ru_w_0; break;
									case 1:
										resourceId = R.raw.c6_ru_w_1; break;
									case 2:
										resourceId = R.raw.c6_ru_w_2; break;
									case 3:
										resourceId = R.raw.c6_ru_w_3; break;
								}
							}
							break;
						default: // English
							if (isMale) {
								// English male has a single clip here and in the next three ranks,
								// so cardMaleIndex isn't touched.
								resourceId = R.raw.c6_en_m_0;
							} else {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c6_en_w_0; break;
									case 1:
										resourceId = R.raw.c6_en_w_1; break;
								}
							}
							break;
					} break;
				case 1: switch(Strings.languageIndex) {
						case 1:  // Ukranian
							if (isMale) {
								cardMaleIndex = randomIndexExcluding(cardMaleIndex, 2);
								switch (cardMaleIndex) {
									case 0:
										resourceId = R.raw.c7_ua_m_0; break;
									case 1:
										resourceId = R.raw.c7_ua_m_1; break;
								}
							} else {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c7_ua_w_0; break;
									case 1:
										resourceId = R.raw.c7_ua_w_1; break;
								}
							}
							break;
						case 24: // Russian
							if (isMale) {
								cardMaleIndex = randomIndexExcluding(cardMaleIndex, 3);
								switch (cardMaleIndex) {
									case 0:
										resourceId = R.raw.c7_ru_m_0; break;
									case 1:
										resourceId = R.raw.c7_ru_m_1; break;
									case 2:
										resourceId = R.raw.c7_ru_m_2; break;
								}
							} else {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 4);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c7_ru_w_0; break;
									case 1:
										resourceId = R.raw.c7_ru_w_1; break;
									case 2:
										resourceId = R.raw.c7_ru_w_2; break;
									case 3:
										resourceId = R.raw.c7_ru_w_3; break;
								}
							}
							break;
						default: // English
							if (isMale) {
								resourceId = R.raw.c7_en_m_0;
							} else {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c7_en_w_0; break;
									case 1:
										resourceId = R.raw.c7_en_w_1; break;
								}
							}
							break;
					} break;
				case 2: switch(Strings.languageIndex) {
						case 1:  // Ukranian
							if (isMale) {
								cardMaleIndex = randomIndexExcluding(cardMaleIndex, 2);
								switch (cardMaleIndex) {
									case 0:
										resourceId = R.raw.c8_ua_m_0; break;
									case 1:
										resourceId = R.raw.c8_ua_m_1; break;
								}
							} else {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c8_ua_w_0; break;
									case 1:
										resourceId = R.raw.c8_ua_w_1; break;
								}
							}
							break;
						case 24: // Russian
							if (isMale) {
								cardMaleIndex = randomIndexExcluding(cardMaleIndex, 3);
								switch (cardMaleIndex) {
									case 0:
										resourceId = R.raw.c8_ru_m_0; break;
									case 1:
										resourceId = R.raw.c8_ru_m_1; break;
									case 2:
										resourceId = R.raw.c8_ru_m_2; break;
								}
							} else {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 5);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c8_ru_w_0; break;
									case 1:
										resourceId = R.raw.c8_ru_w_1; break;
									case 2:
										resourceId = R.raw.c8_ru_w_2; break;
									case 3:
										resourceId = R.raw.c8_ru_w_3; break;
									case 4:
										resourceId = R.raw.c8_ru_w_4; break;
								}
							}
							break;
						default: // English
							if (isMale) {
								resourceId = R.raw.c8_en_m_0;
							} else {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c8_en_w_0; break;
									case 1:
										resourceId = R.raw.c8_en_w_1; break;
								}
							}
							break;
					} break;
				case 3: switch(Strings.languageIndex) {
						case 1:  // Ukranian
							if (isMale) {
								cardMaleIndex = randomIndexExcluding(cardMaleIndex, 2);
								switch (cardMaleIndex) {
									case 0:
										resourceId = R.raw.c9_ua_m_0; break;
									case 1:
										resourceId = R.raw.c9_ua_m_1; break;
								}
							} else {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c9_ua_w_0; break;
									case 1:
										resourceId = R.raw.c9_ua_w_1; break;
								}
							}
							break;
						case 24: // Russian
							if (isMale) {
								cardMaleIndex = randomIndexExcluding(cardMaleIndex, 3);
								switch (cardMaleIndex) {
									case 0:
										resourceId = R.raw.c9_ru_m_0; break;
									case 1:
										resourceId = R.raw.c9_ru_m_1; break;
									case 2:
										resourceId = R.raw.c9_ru_m_2; break;
								}
							} else {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 4);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c9_ru_w_0; break;
									case 1:
										resourceId = R.raw.c9_ru_w_1; break;
									case 2:
										resourceId = R.raw.c9_ru_w_2; break;
									case 3:
										resourceId = R.raw.c9_ru_w_3; break;
								}
							}
							break;
						default: // English
							if (isMale) {
								resourceId = R.raw.c9_en_m_0;
							} else {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c9_en_w_0; break;
									case 1:
										resourceId = R.raw.c9_en_w_1; break;
								}
							}
							break;
					} break;
				// For this rank the sex is tested before the language. Ukrainian male has one
				// clip, and an English female speaker returns silently.
				case 4:
					if (isMale) {
						switch (Strings.languageIndex) {
							case 1:  // Ukranian
								resourceId = R.raw.c10_ua_m_0;
								break;
							case 24: // Russian
								cardMaleIndex = randomIndexExcluding(cardMaleIndex, 3);
								switch (cardMaleIndex) {
									case 0:
										resourceId = R.raw.c10_ru_m_0; break;
									case 1:
										resourceId = R.raw.c10_ru_m_1; break;
									case 2:
										resourceId = R.raw.c10_ru_m_2; break;
								}
								break;
							default: // English
								cardMaleIndex = randomIndexExcluding(cardMaleIndex, 2);
								switch (cardMaleIndex) {
									case 0:
										resourceId = R.raw.c10_en_m_0; break;
									case 1:
										resourceId = R.raw.c10_en_m_1; break;
								}
								break;
						}
					} else {
						switch (Strings.languageIndex) {
							case 1:  // Ukranian
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c10_ua_w_0; break;
									case 1:
										resourceId = R.raw.c10_ua_w_1; break;
								}
								break;
							case 24: // Russian
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 4);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.c10_ru_w_0; break;
									case 1:
										resourceId = R.raw.c10_ru_w_1; break;
									case 2:
										resourceId = R.raw.c10_ru_w_2; break;
									case 3:
										resourceId = R.raw.c10_ru_w_3; break;
								}
								break;
							default: // English
								return;
						}
					}
					break;
				case 5: // Jack
					switch (Strings.languageIndex) {
						case 1:  // Ukranian
						case 24: // Russian
							return;
						default: // English
							if ( ! isMale) {
								resourceId = R.raw.cv_en_w_0;
							} else { return; }
							break;
					}
					break;
				// This rank has clips only for a female speaker. Ukrainian and Russian both use
				// the same cd_xx pair, and English has its own pair.
				case 6: switch(Strings.languageIndex) {
						case 1:  // Ukranian
							if ( ! isMale) {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.cd_xx_w_0; break;
									case 1:
										resourceId = R.raw.cd_xx_w_1; break;
								}
							} else { return; }
							break;
						case 24: // Russian
							if ( ! isMale) {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.cd_xx_w_0; break;
									case 1:
										resourceId = R.raw.cd_xx_w_1; break;
								}
							} else { return; }
							break;
						default: // English
							if ( ! isMale) {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.cd_en_w_0; break;
									case 1:
										resourceId = R.raw.cd_en_w_1; break;
								}
							} else { return; }
							break;
					} break;
				case 7: switch(Strings.languageIndex) {
						case 1:  // Ukranian
							if ( ! isMale) {
								cardFemaleIndex = randomIndexExcluding(cardFemaleIndex, 2);
								switch (cardFemaleIndex) {
									case 0:
										resourceId = R.raw.ck_ua_w_0; break;
									case 1:
										resourceId = R.raw.ck_ua_w_1; break;
								}
							} else { return; }
							break;
						case 24: // Russian
							// Russian is the only language in this rank with a male clip. Each sex
							// has one, so no index is drawn.
							resourceId = isMale ? R.raw.ck_ru_m_0 : R.raw.ck_ru_w_0;
							break;
						default: // English
							if ( ! isMale) {
								resourceId = R.raw.ck_en_w_0;
							} else { return; }
							break;
					} break;
				case 8: return;
				default: break;
			}
			playRaw(resourceId);
		} catch   (Throwable   e) {
			DurakUtils.logDebug("A_SC", e);
		}
	}
	private static int laughMaleIndex;
	private static int laughFemaleIndex;
	/**
	 * Every language builds on the shared laugh__m_0 to laugh__m_5 and laugh__w_0 to laugh__w_10
	 * sets. Ukrainian adds two female clips, and Russian adds one male and one female clip. For
	 * example, a Ukrainian female draw of 11 plays laugh_ua_w_0.
	 */
	public void playLaugh(boolean isMale) {
		try {
			if (DurakUtils.deviceKind == 1 || DurakUtils.deviceKind == 3) return;
			int resourceId = 0;
			switch (Strings.languageIndex) {
				case 1: // Ukranian
					if (isMale) {
						laughMaleIndex = randomIndexExcluding(laughMaleIndex, 6);
						switch (laughMaleIndex) {
							case 0:
								resourceId = R.raw.laugh__m_0; break;
							case 1:
								resourceId = R.raw.laugh__m_1; break;
							case 2:
								resourceId = R.raw.laugh__m_2; break;
							case 3:
								resourceId = R.raw.laugh__m_3; break;
							case 4:
								resourceId = R.raw.laugh__m_4; break;
							case 5:
								resourceId = R.raw.laugh__m_5; break;
						}
					} else {
						laughFemaleIndex = randomIndexExcluding(laughFemaleIndex, 13);
						switch (laughFemaleIndex) {
							case 0:
								resourceId = R.raw.laugh__w_0;    break;
							case 1:
								resourceId = R.raw.laugh__w_1;    break;
							case 2:
								resourceId = R.raw.laugh__w_2;    break;
							case 3:
								resourceId = R.raw.laugh__w_3;    break;
							case 4:
								resourceId = R.raw.laugh__w_4;    break;
							case 5:
								resourceId = R.raw.laugh__w_5;    break;
							case 6:
								resourceId = R.raw.laugh__w_6;    break;
							case 7:
								resourceId = R.raw.laugh__w_7;    break;
							case 8:
								resourceId = R.raw.laugh__w_8;    break;
							case 9:
								resourceId = R.raw.laugh__w_9;    break;
							case 10:
								resourceId = R.raw.laugh__w_10;   break;
							case 11:
								resourceId = R.raw.laugh_ua_w_0;  break;
							case 12:
								resourceId = R.raw.laugh_ua_w_1;  break;
						}
					}
					break;
				case 24: // Russian
					if (isMale) {
						laughMaleIndex = randomIndexExcluding(laughMaleIndex, 7);
						switch (laughMaleIndex) {
							case 0:
								resourceId = R.raw.laugh__m_0;   break;
							case 1:
								resourceId = R.raw.laugh__m_1;   break;
							case 2:
								resourceId = R.raw.laugh__m_2;   break;
							case 3:
								resourceId = R.raw.laugh__m_3;   break;
							case 4:
								resourceId = R.raw.laugh__m_4;   break;
							case 5:
								resourceId = R.raw.laugh__m_5;   break;
							case 6:
								resourceId = R.raw.laugh_ru_m_0; break;
						}
					} else {
						laughFemaleIndex = randomIndexExcluding(laughFemaleIndex, 12);
						switch (laughFemaleIndex) {
							case 0:
								resourceId = R.raw.laugh__w_0;   break;
							case 1:
								resourceId = R.raw.laugh__w_1;   break;
							case 2:
								resourceId = R.raw.laugh__w_2;   break;
							case 3:
								resourceId = R.raw.laugh__w_3;   break;
							case 4:
								resourceId = R.raw.laugh__w_4;   break;
							case 5:
								resourceId = R.raw.laugh__w_5;   break;
							case 6:
								resourceId = R.raw.laugh__w_6;   break;
							case 7:
								resourceId = R.raw.laugh__w_7;   break;
							case 8:
								resourceId = R.raw.laugh__w_8;   break;
							case 9:
								resourceId = R.raw.laugh__w_9;   break;
							case 10:
								resourceId = R.raw.laugh__w_10;  break;
							case 11:
								resourceId = R.raw.laugh_ru_w_0; break;
						}
					}
					break;
				default: // English
					if (isMale) {
						laughMaleIndex = randomIndexExcluding(laughMaleIndex, 6);
						switch (laughMaleIndex) {
							case 0:
								resourceId = R.raw.laugh__m_0; break;
							case 1:
								resourceId = R.raw.laugh__m_1; break;
							case 2:
								resourceId = R.raw.laugh__m_2; break;
							case 3:
								resourceId = R.raw.laugh__m_3; break;
							case 4:
								resourceId = R.raw.laugh__m_4; break;
							case 5:
								resourceId = R.raw.laugh__m_5; break;
						}
					} else {
						laughFemaleIndex = randomIndexExcluding(laughFemaleIndex, 11);
						switch (laughFemaleIndex) {
							case 0:
								resourceId = R.raw.laugh__w_0; break;
							case 1:
								resourceId = R.raw.laugh__w_1; break;
							case 2:
								resourceId = R.raw.laugh__w_2; break;
							case 3:
								resourceId = R.raw.laugh__w_3; break;
							case 4:
								resourceId = R.raw.laugh__w_4; break;
							case 5:
								resourceId = R.raw.laugh__w_5; break;
							case 6:
								resourceId = R.raw.laugh__w_6; break;
							case 7:
								resourceId = R.raw.laugh__w_7; break;
							case 8:
								resourceId = R.raw.laugh__w_8; break;
							case 9:
								resourceId = R.raw.laugh__w_9; break;
							case 10:
								resourceId = R.raw.laugh__w_10; break;
						}
					}
					break;
			}
			playRaw(resourceId);
		} catch (Throwable e) {
			DurakUtils.logDebug("A_SL", e);
		}
	}
	private static int kissMaleIndex;
	private static int kissFemaleIndex;
	/**
	 * Each list starts with the shared kiss__0. An English male speaker always gets kiss__0 and
	 * leaves kissMaleIndex unchanged, while English female speech has seven clips of its own.
	 */
	public void playKiss(boolean isMale) {
		try {
			if (DurakUtils.deviceKind == 1 || DurakUtils.deviceKind == 3) return;
			int resourceId = 0;
			switch (Strings.languageIndex) {
				case 1: // Ukranian
					if (isMale) {
						kissMaleIndex = randomIndexExcluding(kissMaleIndex, 3);
						switch (kissMaleIndex) {
							case 0:
								resourceId = R.raw.kiss__0;    break;
							case 1:
								resourceId = R.raw.kiss_ua_m_0; break;
							case 2:
								resourceId = R.raw.kiss_ua_m_1; break;
						}
					} else {
						kissFemaleIndex = randomIndexExcluding(kissFemaleIndex, 4);
						switch (kissFemaleIndex) {
							case 0:
								resourceId = R.raw.kiss__0;    break;
							case 1:
								resourceId = R.raw.kiss_ua_w_0; break;
							case 2:
								resourceId = R.raw.kiss_ua_w_1; break;
							case 3:
								resourceId = R.raw.kiss_ua_w_2; break;
						}
					}
					break;
				case 24: // Russian
					if (isMale) {
						kissMaleIndex = randomIndexExcluding(kissMaleIndex, 4);
						switch (kissMaleIndex) {
							case 0:
								resourceId = R.raw.kiss__0;    break;
							case 1:
								resourceId = R.raw.kiss_ru_m_0; break;
							case 2:
								resourceId = R.raw.kiss_ru_m_1; break;
							case 3:
								resourceId = R.raw.kiss_ru_m_2; break;
						}
					} else {
						kissFemaleIndex = randomIndexExcluding(kissFemaleIndex, 6);
						switch (kissFemaleIndex) {
							case 0:
								resourceId = R.raw.kiss__0;    break;
							case 1:
								resourceId = R.raw.kiss_ru_w_0; break;
							case 2:
								resourceId = R.raw.kiss_ru_w_1; break;
							case 3:
								resourceId = R.raw.kiss_ru_w_2; break;
							case 4:
								resourceId = R.raw.kiss_ru_w_3; break;
							case 5:
								resourceId = R.raw.kiss_ru_w_4; break;
						}
					}
					break;
				default: // English
					if (isMale) {
						resourceId = R.raw.kiss__0;
					} else {
						kissFemaleIndex = randomIndexExcluding(kissFemaleIndex, 7);
						switch (kissFemaleIndex) {
							case 0:
								resourceId = R.raw.kiss_en_w_0; break;
							case 1:
								resourceId = R.raw.kiss_en_w_1; break;
							case 2:
								resourceId = R.raw.kiss_en_w_2; break;
							case 3:
								resourceId = R.raw.kiss_en_w_3; break;
							case 4:
								resourceId = R.raw.kiss_en_w_4; break;
							case 5:
								resourceId = R.raw.kiss_en_w_5; break;
							case 6:
								resourceId = R.raw.kiss_en_w_6; break;
						}
					}
					break;
			}
			playRaw(resourceId);
		} catch (Throwable e) {
			DurakUtils.logDebug("A_SK", e);
		}
	}
	private static int addMaleIndex;
	private static int addFemaleIndex;
	/**
	 * No clips are shared between languages here. The lists hold five male and four female
	 * Ukrainian clips, five male and nine female Russian clips, and two male and six female
	 * English clips.
	 */
	public void playAdd(boolean isMale) {
		try {
			if (DurakUtils.deviceKind == 1 || DurakUtils.deviceKind == 3) return;
			int resourceId = 0;
			switch (Strings.languageIndex) {
				case 1: // Ukranian
					if (isMale) {
						addMaleIndex = randomIndexExcluding(addMaleIndex, 5);
						switch (addMaleIndex) {
							case 0:
								resourceId = R.raw.add_ua_m_0; break;
							case 1:
								resourceId = R.raw.add_ua_m_1; break;
							case 2:
								resourceId = R.raw.add_ua_m_2; break;
							case 3:
								resourceId = R.raw.add_ua_m_3; break;
							case 4:
								resourceId = R.raw.add_ua_m_4; break;
						}
					} else {
						addFemaleIndex = randomIndexExcluding(addFemaleIndex, 4);
						switch (addFemaleIndex) {
							case 0:
								resourceId = R.raw.add_ua_w_0; break;
							case 1:
								resourceId = R.raw.add_ua_w_1; break;
							case 2:
								resourceId = R.raw.add_ua_w_2; break;
							case 3:
								resourceId = R.raw.add_ua_w_3; break;
						}
					}
					break;
				case 24: // Russian
					if (isMale) {
						addMaleIndex = randomIndexExcluding(addMaleIndex, 5);
						switch (addMaleIndex) {
							case 0:
								resourceId = R.raw.add_ru_m_0; break;
							case 1:
								resourceId = R.raw.add_ru_m_1; break;
							case 2:
								resourceId = R.raw.add_ru_m_2; break;
							case 3:
								resourceId = R.raw.add_ru_m_3; break;
							case 4:
								resourceId = R.raw.add_ru_m_4; break;
						}
					} else {
						addFemaleIndex = randomIndexExcluding(addFemaleIndex, 9);
						switch (addFemaleIndex) {
							case 0:
								resourceId = R.raw.add_ru_w_0; break;
							case 1:
								resourceId = R.raw.add_ru_w_1; break;
							case 2:
								resourceId = R.raw.add_ru_w_2; break;
							case 3:
								resourceId = R.raw.add_ru_w_3; break;
							case 4:
								resourceId = R.raw.add_ru_w_4; break;
							case 5:
								resourceId = R.raw.add_ru_w_5; break;
							case 6:
								resourceId = R.raw.add_ru_w_6; break;
							case 7:
								resourceId = R.raw.add_ru_w_7; break;
							case 8:
								resourceId = R.raw.add_ru_w_8; break;
						}
					}
					break;
				default: // English
					if (isMale) {
						addMaleIndex = randomIndexExcluding(addMaleIndex, 2);
						switch (addMaleIndex) {
							case 0:
								resourceId = R.raw.add_en_m_0; break;
							case 1:
								resourceId = R.raw.add_en_m_1; break;
						}
					} else {
						addFemaleIndex = randomIndexExcluding(addFemaleIndex, 6);
						switch (addFemaleIndex) {
							case 0:
								resourceId = R.raw.add_en_w_0; break;
							case 1:
								resourceId = R.raw.add_en_w_1; break;
							case 2:
								resourceId = R.raw.add_en_w_2; break;
							case 3:
								resourceId = R.raw.add_en_w_3; break;
							case 4:
								resourceId = R.raw.add_en_w_4; break;
							case 5:
								resourceId = R.raw.add_en_w_5; break;
						}
					}
					break;
			}
			playRaw(resourceId);
		} catch (Throwable e) {
			DurakUtils.logDebug("A_SA", e);
		}
	}
	private static int transferMaleIndex;
	private static int transferFemaleIndex;
	/**
	 * The last index in each rotating list doesn't name a clip. It hands off to playCardVoice with
	 * the same sex and rank, which makes its own pick and plays it, and this method then returns
	 * without calling playRaw. For example, a Russian female draw of 3 calls playCardVoice(false,
	 * rank). English male always plays perevod_en_m_0.
	 */
	public void playTransfer(boolean isMale, int rank) {
		try {
			if (DurakUtils.deviceKind == 1 || DurakUtils.deviceKind == 3) return;
			int resourceId = 0;
			switch (Strings.languageIndex) {
				case 1: // Ukranian
					if (isMale) {
						transferMaleIndex = randomIndexExcluding(transferMaleIndex, 3);
						switch (transferMaleIndex) {
							case 0:
								resourceId = R.raw.perevod_ua_m_0; break;
							case 1:
								resourceId = R.raw.perevod_ua_m_1; break;
							case 2:
								playCardVoice(true, rank); return;
						}
					} else {
						transferFemaleIndex = randomIndexExcluding(transferFemaleIndex, 5);
						switch (transferFemaleIndex) {
							case 0:
								resourceId = R.raw.perevod_ua_w_0; break;
							case 1:
								resourceId = R.raw.perevod_ua_w_1; break;
							case 2:
								resourceId = R.raw.perevod_ua_w_2; break;
							case 3:
								resourceId = R.raw.perevod_ua_w_3; break;
							case 4:
								playCardVoice(false, rank); return;
						}
					}
					break;
				case 24: // Russian
					if (isMale) {
						transferMaleIndex = randomIndexExcluding(transferMaleIndex, 3);
						switch (transferMaleIndex) {
							case 0:
								resourceId = R.raw.perevod_ru_m_0; break;
							case 1:
								resourceId = R.raw.perevod_ru_m_1; break;
							case 2:
								playCardVoice(true, rank); return;
						}
					} else {
						transferFemaleIndex = randomIndexExcluding(transferFemaleIndex, 4);
						switch (transferFemaleIndex) {
							case 0:
								resourceId = R.raw.perevod_ru_w_0; break;
							case 1:
								resourceId = R.raw.perevod_ru_w_1; break;
							case 2:
								resourceId = R.raw.perevod_ru_w_2; break;
							case 3:
								playCardVoice(false, rank); return;
						}
					}
					break;
				default: // English
					if (isMale) {
						resourceId = R.raw.perevod_en_m_0;
					} else {
						transferFemaleIndex = randomIndexExcluding(transferFemaleIndex, 4);
						switch (transferFemaleIndex) {
							case 0:
								resourceId = R.raw.perevod_en_w_0; break;
							case 1:
								resourceId = R.raw.perevod_en_w_1; break;
							case 2:
								resourceId = R.raw.perevod_en_w_2; break;
							case 3:
								playCardVoice(false, rank); return;
						}
					}
					break;

			}
			playRaw(resourceId);
		} catch (Throwable e) {
			DurakUtils.logDebug("A_SP", e);
		}
	}
	/**
	 * Called from the exit confirmation in onBackPressed. Ukrainian and Russian use a night set
	 * from hour 22 through hour 5 and a general set otherwise, while English has no hour test.
	 * Draws use plain Math.random with no exclusion, so the same clip can repeat.
	 */
	private void playBye() {
		try {
			int resourceId = 0;
			Calendar calendar  = Calendar.getInstance();
			int      timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);
			switch (Strings.languageIndex) {
				case 1: // Ukranian
					if (timeOfDay > 21 || timeOfDay < 6) {
						switch ((int) (Math.random() * 2.0D)) {
							case 0:
								resourceId = R.raw.bye_ua_noch_0; break;
							case 1:
								resourceId = R.raw.bye_ua_noch_1; break;
						}
					} else {
						switch ((int) (Math.random() * 6.0D)) {
							case 0:
								resourceId = R.raw.bye_ua_0; break;
							case 1:
								resourceId = R.raw.bye_ua_1; break;
							case 2:
								resourceId = R.raw.bye_ua_2; break;
							case 3:
								resourceId = R.raw.bye_ua_3; break;
							case 4:
								resourceId = R.raw.bye_ua_4; break;
							case 5:
								resourceId = R.raw.bye_ua_5; break;
						}
					}
					break;
				case 24: // Russian
					if (timeOfDay > 21 || timeOfDay < 6) {
						switch ((int) (Math.random() * 2.0D)) {
							case 0:
								resourceId = R.raw.bye_ru_noch_0; break;
							case 1:
								resourceId = R.raw.bye_ru_noch_1; break;
						}
					} else {
						switch ((int) (Math.random() * 9.0D)) {
							case 0:
								resourceId = R.raw.bye_ru_0; break;
							case 1:
								resourceId = R.raw.bye_ru_1; break;
							case 2:
								resourceId = R.raw.bye_ru_2; break;
							case 3:
								resourceId = R.raw.bye_ru_3; break;
							case 4:
								resourceId = R.raw.bye_ru_4; break;
							case 5:
								resourceId = R.raw.bye_ru_5; break;
							case 6:
								resourceId = R.raw.bye_ru_6; break;
							case 7:
								resourceId = R.raw.bye_ru_7; break;
							case 8:
								resourceId = R.raw.bye_ru_8; break;
						}
					}
					break;
				default: // English
					switch ((int) (Math.random() * 4.0D)) {
						case 0:
							resourceId = R.raw.bye_en_0; break;
						case 1:
							resourceId = R.raw.bye_en_1; break;
						case 2:
							resourceId = R.raw.bye_en_2; break;
						case 3:
							resourceId = R.raw.bye_en_3; break;
					}
					break;
			}
			playRaw(resourceId);
		} catch (Throwable e) {
			DurakUtils.logDebug("A_Sb", e);
		}
	}
	// Picks a random index below maxCount that differs from the previous one
	private static int randomIndexExcluding(int excludedIndex, int maxCount) {
		// Stays -1 only if the first draw throws. The catch then breaks out and the method returns
		// -1, which matches no case, so the caller's resourceId stays 0.
		int randomIndex = -1;
		// Draws again until the value differs from excludedIndex, which takes maxCount / (maxCount
		// - 1) draws on average. With maxCount 2 and a previous 0, the result is always 1. The
		// index fields start at 0, so the first call for each field never returns 0.
		do {
			try {
				randomIndex = (int)(Math.random() * maxCount);
			} catch   (Throwable   e) {
				DurakUtils.logDebug("A_Gr", e);
				break;
			}
		} while (randomIndex == excludedIndex);
		return randomIndex;
	}

	/**
	 * Shows a one-time notice and records whether Bluetooth is on. The notice uses the
	 * localPreferences file, separate from the activity preferences that syncPreferences manages.
	 */
	@Override
	protected void onStart() {
		try {
			super.onStart();
			final SharedPreferences prefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
			// isFirstRun defaults to true and is cleared only by the Close button. Dismissing the
			// dialog with Back or a tap outside skips the listener, so the notice appears again on
			// the next start.
			if (prefs.getBoolean("isFirstRun", true)) {
				new AlertDialog.Builder(this)
					.setTitle("Cookies")
					.setMessage("We use device identifiers to personalise content and ads, to provide social media features and to analyse our traffic. We also share such identifiers and other information from your device with our social media, advertising and analytics partners.")
					.setNeutralButton("Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								prefs.edit().putBoolean("isFirstRun", false).apply();
							} catch(Throwable e) {
								DurakUtils.logDebug("A_St2", e);
							}
						}
					})
					.show();
			}
			// getDefaultAdapter returns null on a device without Bluetooth, and then
			// bluetoothWasEnabled keeps its previous value.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) { bluetoothWasEnabled = adapter.isEnabled(); }
			// loserHand is reset to 4 on every start.
			DurakUtils.loserHand = 4;
		} catch (Throwable e) {
			DurakUtils.logDebug("A_St", e);
		}
	}

	/**
	 * Acts only on request code 160760 with result 600 while a mode dialog is showing. In that
	 * case it casts the dialog to BluetoothPeer and turns its listener and discovery back on.
	 * Every other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == 160760 && resultCode == 600 && DurakUtils.gameContext != null) {
				if (DurakUtils.gameContext.modeDialog != null) {
					((BluetoothPeer)DurakUtils.gameContext.modeDialog).toggleListener(true);
					((BluetoothPeer)DurakUtils.gameContext.modeDialog).toggleDiscovery(true);
				}
			}
		} catch (Exception e) {
			// A null pointer exits quietly, while other exceptions, such as a failed cast when the
			// dialog is not a BluetoothPeer, are logged.
			if (e instanceof NullPointerException) { return; }
			DurakUtils.logDebug("A_Re", e);
		} catch (Error error) {
			DurakUtils.logDebug("A_Rs", error);
		}
	}

	/**
	 * Saves settings first, so they are kept even if a later step throws, for example when
	 * gameContext is null. It then hides and removes any mode dialog and restores or reports
	 * Bluetooth state. super.onStop sits in finally because Android requires it to run even after
	 * a failure.
	 */
	@Override
	protected void onStop() {
		try {
			syncPreferences(true);
			if (DurakUtils.gameContext.modeDialog != null) {
				// prepareHide runs before the dialog is removed from the table view, and the field
				// is then cleared so later code sees no dialog.
				DurakUtils.gameContext.modeDialog.prepareHide();
				DurakUtils.gameContext.removeView(DurakUtils.gameContext.modeDialog);
				DurakUtils.gameContext.modeDialog = null;
			}
			if (bluetoothWasEnabled) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				// The adapter is turned back on only if it was on at onStart and is off now. If it
				// is already on, nothing is done.
				if (adapter != null && ! adapter.isEnabled()) { adapter.enable(); }
			} else { BluetoothPeer.sendGameFlags(); }
		} catch   (Throwable   e) {
			DurakUtils.logDebug("A_Sp", e);
		} finally {
			super.onStop();
		}
	}
	/**
	 * Resets the table view, closes all GameLink sockets and asks the runtime to run pending
	 * finalizers. super.onDestroy is in finally, so it runs even when one of these steps throws.
	 */
	@Override
	public void onDestroy() {
		try {
			DurakUtils.gameContext.onReset();
			GameLink.closeAllSockets();
			System.runFinalization();
		} catch (Throwable e) {
			DurakUtils.logDebug("A_De", e);
		} finally {
			super.onDestroy();
		}
	}

}
