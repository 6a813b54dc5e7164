/*
 * Decides what to show in the game's ad slot and shows it. fetchPromo is the entry point: on a
 * background thread it queries the gallery page on DurakUtils.directHost. Depending on the reply
 * it opens a GalleryView, parses a tagged promo message for showPromo, or falls back to loadAds.
 * loadAds uses DurakUtils.statusCode to pick a Facebook native ad, an AdMob interstitial or an
 * AdMob medium-rectangle banner. The three show methods share failureCount: loadAds resets it, and
 * each gets one retry after 5 s before logging the error. Every result lands in
 * gameContext.adDialog on the main looper.
 */
package ads.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import app.ads.view.GalleryView;
import app.ads.view.AdItemView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

final class AdLoader {
	/** pick the ad service by status code and load an ad */
    public static void loadAds() { (new Handler(DurakUtils.gameContext.getContext()
		.getMainLooper())).post(new Runnable() { @Override public void run() { try { failureCount = 0;
			// Runs on the main looper because the ad SDK views are created here. A status code
			// with neither prefix shows nothing.
			if (DurakUtils.statusCode.startsWith("fBook")) showNativeAd(); else if (DurakUtils.statusCode.startsWith("adMob")) {
				String appUnit = "", appAds = "";
				int appVariant = DurakUtils.getAppVariant();
				// Index 5 is the character right after the five-letter "adMob" prefix, so "adMob2"
				// gives '2'. Any character other than '1', '2' or '3' takes the adMob0 branch. A
				// code of exactly "adMob" throws here and is logged under "rg". getAppVariant()
				// equal to 1 picks the first ID pair of each branch; any other value picks the
				// second.
				char serviceType = DurakUtils.statusCode.charAt(5);
				if ('3' == serviceType) {
					// adMob3
					if (1 == appVariant) {
						appAds = "YOUR_ADMOB_APP_ID_A";
						appUnit = "YOUR_ADMOB_UNIT_ID_3A";
					} else {
						appAds = "YOUR_ADMOB_APP_ID_B";
						appUnit = "YOUR_ADMOB_UNIT_ID_3B";
					}
				} else if ('2' == serviceType) {
					// adMob2
					if (1 == appVariant) {
						appAds = "YOUR_ADMOB_APP_ID_C";
						appUnit = "YOUR_ADMOB_UNIT_ID_2A";
					} else {
						appAds = "YOUR_ADMOB_APP_ID_D";
						appUnit = "YOUR_ADMOB_UNIT_ID_2B";
					}
				} else if ('1' == serviceType) {
					// adMob1
					if (1 == appVariant) {
						appAds = "YOUR_ADMOB_APP_ID_A";
						appUnit = "YOUR_ADMOB_UNIT_ID_1A";
					} else {
						appAds = "YOUR_ADMOB_APP_ID_B";
						appUnit = "YOUR_ADMOB_UNIT_ID_1B";
					}
				} else {
					// adMob0
					if (1 == appVariant) {
						appAds = "YOUR_ADMOB_APP_ID_C";
						appUnit = "YOUR_ADMOB_UNIT_ID_0A";
					} else {
						appAds = "YOUR_ADMOB_APP_ID_D";
						appUnit = "YOUR_ADMOB_UNIT_ID_0B";
					}
				}
		        // Codes 2 and 3 get a full-screen interstitial; 0, 1 and anything else get the
		        // banner.
		        if ('2' == serviceType || '3' == serviceType)
					showInterstitial(appAds, appUnit);
				else showBanner(appAds, appUnit);
	        }
        } catch (Throwable fault) {
			DurakUtils.logAdvert("rg", fault.getMessage());
		} } });
	}

    /** show promotional message */
	public static void showPromo(final String text) { try {
		// Nothing is shown for an empty message or while another ad dialog is still set.
		if (text.length() == 0 || DurakUtils.gameContext.adDialog != null) return;
		final int codeLength = text.length();
		String codeBeg = "[mess]", codeEnd = "[/mess]";
		int begInd = text.indexOf(codeBeg), endInd = text.indexOf(codeEnd);
		int code = 0;
		// Each tag pair is read only from its first occurrences, and only when the opening tag
		// comes before the closing one. A missing or misordered pair leaves that field at its
		// default.
		if (begInd >= 0 && begInd < codeLength && endInd > 0 && endInd < codeLength && begInd < endInd) {
			codeBeg = text.substring(begInd + codeBeg.length(), endInd);
			try {
				// A non-numeric [mess] body is ignored and leaves code at 0.
				code = Integer.parseInt(codeBeg);
			} catch (Throwable fault) { }
		}
		codeBeg = "[img]";
		codeEnd = "[/img]";
		String url = "";
		begInd = text.indexOf(codeBeg);
		endInd = text.indexOf(codeEnd);
		if (begInd >= 0 && begInd < codeLength && endInd > 0 && endInd < codeLength && begInd < endInd) {
			url = text.substring(begInd + codeBeg.length(), endInd);
		}
		codeBeg = "[link]";
		codeEnd = "[/link]";
		String link = "";
		begInd = text.indexOf(codeBeg);
		endInd = text.indexOf(codeEnd);
		if (begInd >= 0 && begInd < codeLength && endInd > 0 && endInd < codeLength && begInd < endInd) {
			link = text.substring(begInd + codeBeg.length(), endInd);
		}
		codeBeg = "[text]";
		codeEnd = "[/text]";
		String body = "";
		begInd = text.indexOf(codeBeg);
		endInd = text.indexOf(codeEnd);
		if (begInd >= 0 && begInd < codeLength && endInd > 0 && endInd < codeLength && begInd < endInd) {
			codeBeg = text.substring(begInd + codeBeg.length(), endInd);
			// The text body uses '^' as a line separator, and empty pieces are dropped. For
			// example "Hi^^there" becomes "Hi\r\nthere\r\n".
			String[] splitTable = codeBeg.split("\\^");
			StringBuilder buffer = new StringBuilder();
			for (String next : splitTable) {
				if (next.length() > 0) buffer.append(next + "\r\n");
			} body = buffer.toString();
		}
		final String imageUrl = url, promoText = body, promoLink = link;
		// Any nonzero [mess] number selects style 1; no tag, zero or an unparsable value gives
		// style 0.
		final int style = code != 0 ? 1 : 0;
		(new Thread() { @Override public void run() {
			try {
				Bitmap icon = null;
				// A missing or empty [img] URL, or a failed download, just leaves icon null, and
				// the promo is still shown without an image.
				try (InputStream input = (new URL(imageUrl)).openStream()) {
					icon = BitmapFactory.decodeStream(input);
				} catch (Throwable fault) { }
				final Activity activity = (Activity)DurakUtils.gameContext.getContext();
				// Polls every 500 ms on this worker thread until the game is neither busy nor
				// dealing, so the dialog never opens mid-move.
				while (DurakUtils.gameContext.busy || DurakUtils.gameContext.dealing) {
					try {
						Thread.sleep(500);
					} catch (Throwable fault) { }
				}
				final Bitmap image = icon;
				(new Handler(activity.getMainLooper())).postDelayed(new Runnable() { @Override public void run() { try {
					// Runs 500 ms after posting, on the main looper, since views must be built
					// there.
					DurakUtils.gameContext.adDialog = new AdItemView(style, image, promoText, promoLink);
					DurakUtils.gameContext.adDialog.animateSlide(true);
					((MainActivity)activity).playRaw(R.raw.rotation);
				} catch (Throwable fault) {
					DurakUtils.logAdvert("r_M5", fault.getMessage());
				} } }, 500);
			} catch (Throwable fault) {
				DurakUtils.logAdvert("r_M4", fault.getMessage());
			} } }).start();
	} catch (Throwable fault) {
		DurakUtils.logAdvert("r_M", fault.getMessage());
	} }

	// ******************************************************************
	// private stuff

	/** load gallery or promo data, else load ads */
	final static void fetchPromo() { (new Thread() { @Override public void run() { try {
		// With no network, nothing is shown at all, not even a fallback ad.
		if (!DurakUtils.isNetworkAvailable()) return;
		final Activity activity = (Activity)DurakUtils.gameContext.getContext();
		StringBuilder buffer = new StringBuilder();
		String url;
		try {
			// The query carries the user tag followed by the URL-encoded user id, the app's
			// versionCode and the first entry of the current language row.
			url = "http://" + DurakUtils.directHost + "/durak/gallery.aspx?us=" + DurakUtils.userTag
				+ URLEncoder.encode(DurakUtils.userId, "utf-8") + "&bd=" + activity.getPackageManager()
				.getPackageInfo(activity.getPackageName(), 0).versionCode + "&os=and_&la="
				+ app.widgets.Strings.languages[app.widgets.Strings.languageIndex][0];
			URLConnection loader = (new URL(url)).openConnection();
			loader.setDoInput(true);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(loader.getInputStream()))) {
				for (String next = null;;) {
					next = reader.readLine();
					if (next == null) break;
					// readLine drops line breaks, so a multi-line reply is joined into one string
					// before the prefix checks.
					buffer.append(next);
				}
			}
		} catch (Throwable fault) {
			DurakUtils.logAdvert("r_G4", fault.getMessage());
		}
		url = buffer.toString();
		// An empty reply, including one after a failed request, ends the flow without loading any
		// ad.
		if (url.length() == 0) return;
		// Both "count" and "promo" are five characters, hence substring(5). For example,
		// "count250" opens GalleryView(250) after 1 s. "count100", "count1000" or an unparsable
		// number falls through to the promo check and then to loadAds.
		if (DurakUtils.isRussianRegion() && url.startsWith("count")) {
			int count = 0;
			try {
				count = Integer.parseInt(url.substring(5));
			} catch (Throwable fault) {
				DurakUtils.logAdvert("r_G3", fault.getMessage());
			} if (count > 100 && count < 1000) {
				final int chance = count;
				(new Handler(activity.getMainLooper())).postDelayed(new Runnable() { @Override public void run() { try {
					DurakUtils.gameContext.adDialog = new GalleryView(chance);
					DurakUtils.gameContext.adDialog.animateSlide(true);
				} catch (Throwable fault) {
					DurakUtils.logAdvert("r_G2", fault.getMessage());
				} } }, 1000); return;
			}
		} if (url.startsWith("promo")) showPromo(url.substring(5));
		else loadAds();
	} catch (Throwable fault) {
		DurakUtils.logAdvert("r_G", fault.getMessage());
	} } }).start(); }

    /** number of retries after a failed load */
    private static int failureCount;

    /** Google AdMob interstitial */
    private static void showInterstitial(final String appID, final String unitID) { try {
    	final Context context = DurakUtils.gameContext.getContext();
    	// The SDK is initialized with the chosen app ID on every call, including the retry.
    	MobileAds.initialize(context, appID);
		final InterstitialAd interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(unitID);
		interstitialAd.setAdListener(new AdListener() {
			@Override public void onAdLoaded() {
				// The ad is shown as soon as it arrives; nothing keeps it for later.
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
					DurakUtils.logAdvert("rami", "OK");
				}
			}

			@Override public void onAdFailedToLoad(int errorCode) {
				DurakUtils.logNothing("rami", "fail");
				// Only the first failure since the last loadAds schedules a retry after 5 s. The
				// retried call does not reset the counter, so a second failure is logged.
				if (failureCount < 1) {
					failureCount++;
					(new Handler(DurakUtils.gameContext.getContext().getMainLooper()))
						.postDelayed(new Runnable() { @Override public void run() { try {
						showInterstitial(appID, unitID);
					} catch (Throwable fault) {
						DurakUtils.logAdvert("rami", "sec_" + fault.getMessage());
					} } }, 5000);
					return;
				}
				String nickname = "";
				// Error codes outside these four log as a bare "fa_".
				switch (errorCode) {
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					nickname = "INTERNAL_ERROR"; break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					nickname = "INVALID_REQUEST"; break;
				case AdRequest.ERROR_CODE_NO_FILL:
					nickname = "NO_FILL"; break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					nickname = "NETWORK_ERROR"; break;
				} DurakUtils.logAdvert("rami", "fa_" + nickname);
			}

			@Override public void onAdOpened() { }

			@Override public void onAdLeftApplication() { }

			@Override public void onAdClosed() { }

			@Override public void onAdClicked() { }
		});
		interstitialAd.loadAd(new AdRequest.Builder().build());
    } catch (Throwable fault) {
		DurakUtils.logAdvert("rami", fault.getMessage());
	} }

	/** Google AdMob banner - medium rectangle */
	private static void showBanner(final String appID, final String unitID) { try {
		final Context context = DurakUtils.gameContext.getContext();
	    MobileAds.initialize(context, appID);
		final AdView adView = new AdView(context);
		adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		adView.setAdUnitId(unitID);
		adView.setAdListener(new AdListener() {
			@Override public void onAdLoaded() {
				(new Handler(context.getMainLooper())).post(new Runnable() { @Override public void run() { try {
					// Dropping the listener means any later load event on the same view no longer
					// reaches this code and cannot build a second dialog.
					adView.setAdListener(null);
					DurakUtils.gameContext.adDialog = new AdItemView(adView);
					DurakUtils.gameContext.adDialog.animateSlide(true);
					((MainActivity)DurakUtils.gameContext.getContext()).playRaw(R.raw.rotation);
					DurakUtils.logAdvert("ramn", "OK");
				} catch (Throwable fault) {
					DurakUtils.logAdvert("ramn3", fault.getMessage());
				} } });
			}

			@Override public void onAdFailedToLoad(int errorCode) {
				DurakUtils.logNothing("ramn", "fail");
				// Same single retry rule as the interstitial, sharing the same counter.
				if (failureCount < 1) {
					failureCount++;
					(new Handler(DurakUtils.gameContext.getContext().getMainLooper()))
						.postDelayed(new Runnable() { @Override public void run() { try {
						showBanner(appID, unitID);
					} catch (Throwable fault) {
						DurakUtils.logAdvert("ramn", "sec_" + fault.getMessage());
					} } }, 5000);
					return;
				}
				String nickname = "";
				switch (errorCode) {
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					nickname = "INTERNAL_ERROR"; break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					nickname = "INVALID_REQUEST"; break;
				case AdRequest.ERROR_CODE_NO_FILL:
					nickname = "NO_FILL"; break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					nickname = "NETWORK_ERROR"; break;
				} DurakUtils.logAdvert("ramn", "fa_" + nickname);
			}

			@Override public void onAdOpened() { }

			@Override public void onAdLeftApplication() { }

			@Override public void onAdClosed() { }
		});
		adView.loadAd(new AdRequest.Builder().build());
	} catch (Throwable fault) {
		DurakUtils.logAdvert("ramn", fault.getMessage());
	} }

	/** Facebook Ads */
	private static void showNativeAd() { try {
		final Context context = DurakUtils.gameContext.getContext();
		AudienceNetworkAds.initialize(context);
		// The placement ID follows the same app-variant rule as the AdMob IDs.
		final NativeAd nativeAd = new NativeAd(context, (1 == DurakUtils.getAppVariant() ?
			"YOUR_FB_PLACEMENT_ID_A" : "YOUR_FB_PLACEMENT_ID_B"));
		nativeAd.setAdListener(new NativeAdListener() {
			@Override public void onMediaDownloaded(Ad ad) { }

			@Override public void onError(Ad ad, AdError adError) {
				// A failed native load retries itself once after 5 s, sharing failureCount with
				// the AdMob paths.
				if (failureCount < 1) {
					failureCount++;
					(new Handler(DurakUtils.gameContext.getContext().getMainLooper()))
						.postDelayed(new Runnable() { @Override public void run() { try {
						showNativeAd();
					} catch (Throwable fault) {
						DurakUtils.logAdvert("rami", "sec_" + fault.getMessage());
					} } }, 5000);
					return;
				}
				String nickname = "";
				// Only the listed codes get a name; any other code logs "fa__" followed by the SDK
				// message.
				switch (adError.getErrorCode()) {
				case 3001:
					nickname = "MEDIATION_ERROR_CODE"; break;
				case 1000:
					nickname = "NETWORK_ERROR_CODE"; break;
				case 1001:
					nickname = "NO_FILL_ERROR_CODE"; break;
				case 2000:
					nickname = "SERVER_ERROR_CODE"; break;
				case 2001:
					nickname = "INTERNAL_ERROR_CODE"; break;
				case 1002:
					nickname = "LOAD_TOO_FREQUENTLY"; break;
				} DurakUtils.logAdvert("rfb", "fa_" + nickname + "_" + adError.getErrorMessage());
			}

			@Override public void onLoggingImpression(Ad ad) { }

			@Override public void onAdLoaded(Ad ad) {
				// Only a load event for this exact NativeAd instance builds the dialog.
				if (ad != null && ad == nativeAd) {
					(new Handler(context.getMainLooper())).post(new Runnable() { @Override public void run() { try {
						// Any earlier view binding is released before AdItemView takes over the
						// ad.
						nativeAd.unregisterView();
						DurakUtils.gameContext.adDialog = new AdItemView(nativeAd);
						DurakUtils.gameContext.adDialog.animateSlide(true);
						((MainActivity)DurakUtils.gameContext.getContext()).playRaw(R.raw.rotation);
						DurakUtils.logAdvert("rfb", "OK");
					} catch (Throwable fault) {
						DurakUtils.logAdvert("rfb2", fault.getMessage());
					} } });
				}
			}

			@Override public void onAdClicked(Ad ad) { }
		});
		nativeAd.loadAd();
	} catch (Throwable fault) {
		DurakUtils.logAdvert("rfb", fault.getMessage());
	} }
}
