/*
 * Builds one ad panel on top of OverlayPanel in one of five layouts picked by an integer type: 0
 * and 1 show a supplied bitmap with text and a link, 2 shows a fixed string and an icon downloaded
 * in the background, 3 hosts a banner AdView, and 4 lays out a native ad. Every constructor first
 * runs AdItemView(int), which reads the panel size and derives the unit u and margins that all
 * child positions and onDraw rely on. Clicks arrive in onButtonClick, which either opens the
 * stored link or slides the ad dialog away, and prepareHide releases banner or native ad resources
 * before the panel goes.
 */
package app.ads.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.overlay.DurakUtils;
import ads.overlay.R;

import app.widgets.NetworkBadge;
import app.widgets.Strings;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public final class AdItemView extends OverlayPanel {
	private AdView adView = null;
	private NativeAd nativeAd = null;
	private MediaView mediaView = null;
	/**
	 * kingIcon is drawn as a small square icon and image as the large picture; either may stay
	 * null, and onDraw skips whichever is missing.
	 */
	private Bitmap kingIcon = null, image = null;
	private NetworkBadge button = null;
	/**
	 * Layout metrics fixed once in AdItemView(int); cw and ch are the size of the native media
	 * area, which onDraw reuses for the image rectangle.
	 */
	private float w = 0f, h = 0f, u = 0f, m = 0f, cw = 0.0f, ch = 0.0f;
	/**
	 * Selects the layout in every switch: 0 and 1 come from the bitmap constructor, 2 starts the
	 * icon download, 3 is the banner and 4 the native ad.
	 */
	private int type = 0;
	private String link = "", headline = "", bodyText = "";
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Any failure while placing the banner is only logged, so the panel still exists without its
	 * banner.
	 */
	public AdItemView(AdView adv) { 
		// Type 3 centers a 300 x 250 dp banner inside the panel, with dp converted to pixels
		// through density.
		this(3); try { adView = adv; adView.setX((getWidth() - 300 * DurakUtils.density) / 2); adView.setY((getHeight() - 250 * DurakUtils.density) / 2); addView(adView); } catch (Throwable e) { DurakUtils.logDebug("dm_Am", e); }
	}
	
	public AdItemView(NativeAd nad) { 
		this(4); 
		try { 
			nativeAd = nad; headline = nad.getAdHeadline(); bodyText = nad.getAdBodyText(); 
			
			// The AdChoices holder is 1.2u square at x = w - 1.7u; with w = 900 and u = 100 it
			// spans 730 to 850, ending u/2 from the right edge.
			NativeAdLayout adchoiceLayout = new NativeAdLayout(getContext());
			adchoiceLayout.setLayoutParams(new RelativeLayout.LayoutParams((int)(u * 1.2), (int)(u * 1.2)));
			adchoiceLayout.layout(0, 0, (int)(u * 1.2), (int)(u * 1.2)); adchoiceLayout.setX((int)(w - u * 1.7)); adchoiceLayout.setY((int)(u * 0.8)); 
			addView(adchoiceLayout);
			AdOptionsView adOptions = new AdOptionsView(getContext(), nad, adchoiceLayout); adOptions.setIconColor((int)0xFFFFE0B0); adchoiceLayout.addView(adOptions);
	        MediaView mediaIcon = new MediaView(getContext()); mediaIcon.setLayoutParams(new RelativeLayout.LayoutParams((int)(u * 1.1), (int)(u * 1.1))); mediaIcon.layout(0, 0, (int)(u * 1.1), (int)(u * 1.1)); mediaIcon.setX(u / 2); mediaIcon.setY(u); addView(mediaIcon);		
			// The media view takes the same rectangle that onDraw type 4 uses for image and frames
			// with drawCorners, starting at x = u/2 + m, y = 2.5u + 1.5m.
			mediaView = new MediaView(getContext()); mediaView.setLayoutParams(new RelativeLayout.LayoutParams((int)cw, (int)ch)); mediaView.layout(0, 0, (int)cw, (int)ch); mediaView.setX(u / 2 + m); mediaView.setY((int)(u * 2.5 + m * 1.5)); addView(mediaView);
			
			// The right button is kept in the field so onButtonClick can tell it apart; its label
			// is replaced only when the ad supplies a call to action.
			button = DurakUtils.addButton(this, this, w / 2 + DurakUtils.cellSize / 9.0f, h - u / 2 - DurakUtils.cellSize, w / 2 - u / 2 - DurakUtils.cellSize / 9.0f, DurakUtils.cellSize, 1, R.drawable.but_2);
			if (nativeAd.hasCallToAction()) 
				button.setLabel(nad.getAdCallToAction());
			DurakUtils.addButton(this, this, u / 2, h - u / 2 - DurakUtils.cellSize, w / 2 - u / 2 - DurakUtils.cellSize / 9.0f, DurakUtils.cellSize, 24, R.drawable.but_1);
			
            List<View> clickableViews = new ArrayList<>(); clickableViews.add(mediaIcon); clickableViews.add(mediaView); clickableViews.add(button);
            // Only the icon, media view and call-to-action button are registered as clickable, so
            // the left button still reaches onButtonClick to close the dialog.
            nativeAd.registerViewForInteraction(this, mediaView, mediaIcon, clickableViews);		
		} catch (Throwable e) { DurakUtils.logDebug("dm_fb", e); } 
	}
	
	public AdItemView(int t, Bitmap abm, String text, String url) {
		this(t);
		try {
			link = url; 
			switch (type) {
			case 0: 
				kingIcon = abm;
				TextView tv = new TextView(getContext());
				tv.setLayoutParams(new FrameLayout.LayoutParams((int)(u * 5.5), -2));
				tv.setText(text); tv.setTextColor(0xFFFFE0B0); tv.setTypeface(Typeface.DEFAULT); tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DurakUtils.textSize / DurakUtils.density);
				// Scroll area starts at 3u and is 5.5u wide, ending at 8.5u = w - u/2, and stops
				// above the button row.
				DurakUtils.addScrollView(this, u * 3, u, u * 5.5f, (float)(h - u * 1.5 - DurakUtils.cellSize)).addView(tv);
				DurakUtils.addButton(this, this, u, h - u / 2 - DurakUtils.cellSize, u * 3.6f, DurakUtils.cellSize, 24, R.drawable.but_1); 
				// Buttons at u and 4.9u, each 3.6u wide, also end at 8.5u; the id passed depends
				// on whether a link exists.
				button = DurakUtils.addButton(this, this, u * 4.9f, h - u / 2 - DurakUtils.cellSize, u * 3.6f, DurakUtils.cellSize, link.length() > 0 ? 21 : 1, R.drawable.but_2);				
				break;				
			case 1:
				image = abm;
				// The view is placed low with width h - 1.5u - cellSize - m/2, so that after the
				// 270 degree turn below it runs upward from its y and ends exactly at y = u.
				TextView tw = DurakUtils.addTextView(this, u / 3, h - u / 2 - DurakUtils.cellSize - m / 2, (float)(h - u * 1.5 - DurakUtils.cellSize - m / 2), u, text, 1, true); 
				tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((u / 3) * 2) / DurakUtils.density);
				// Pivot at the top-left corner makes the rotation turn the text in place around
				// its own origin, reading bottom to top along the left edge.
				tw.setPivotX(0); tw.setPivotY(0); tw.setRotation(270f);
				DurakUtils.addButton(this, this, u * 1.5f, h - u / 2 - DurakUtils.cellSize, u * 3.4f, DurakUtils.cellSize, 24, R.drawable.but_1); 
				button = DurakUtils.addButton(this, this, u * 5.1f, h - u / 2 - DurakUtils.cellSize, u * 3.4f, DurakUtils.cellSize, link.length() > 0 ? 21 : 1, R.drawable.but_2);
				break;
			default: return;
			}
		} catch (Throwable e) { DurakUtils.logDebug("dm_mi", e); }
	}

	/**
	 * Shared setup that every other constructor runs first through this(t), so w, h, u, m, cw and
	 * ch exist before any child is positioned. u is one ninth of the width: with w = 900 and
	 * density = 2, u = 100, m = 16 and cw = 900 - 100 - 32 = 768.
	 */
	public AdItemView(int t) {
		super(4); 
		try {
			textPaint.setTypeface(Typeface.DEFAULT); textPaint.setStyle(Paint.Style.FILL); textPaint.setColor(0xFFFFE0B0); 
			// m and cw, ch are truncated to whole pixels because they later become integer view
			// sizes.
			w = getWidth(); h = getHeight(); u = w / 9.0f; m = (int)(8 * DurakUtils.density); cw = (int)(w - u - m * 2); ch = (int)(h - u * 3 - DurakUtils.cellSize - m * 3);
			type = t; 
			switch (type) {
			case 2: 
				DurakUtils.addTextView(this, u * 3, u, u * 5, u * 2, Strings.get(39), 0, true); 
				DurakUtils.addButton(this, this, u * 3, h - u - DurakUtils.cellSize, (float)(u * 2.5 - DurakUtils.cellSize / 10), DurakUtils.cellSize, 24, R.drawable.but_1);
				// Buttons start at 3u and 5.5u + cellSize/10, each 2.5u - cellSize/10 wide, so the
				// right one ends at 8u.
				button = DurakUtils.addButton(this, this, (float)(u * 5.5 + DurakUtils.cellSize / 10), h - u - DurakUtils.cellSize, (float)(u * 2.5 - DurakUtils.cellSize / 10), DurakUtils.cellSize, link.length() > 0 ? 21 : 1, R.drawable.but_2);					
				
				// download the icon in the background and redraw on the main thread
				new Thread() {
					public void run() {
						InputStream in = null;
						try {							
							// The icon file name depends on the app variant; the stream is decoded
							// off the main thread because it is network input.
							String ifilename = (DurakUtils.getAppVariant() == 1 ? "ico_ch_king.png" : "ico_pi_king.png");
							URL url = new URL("http://" + DurakUtils.directHost + "/adv/" + ifilename);
							URLConnection conn = url.openConnection();
							conn.setDoInput(true); in = conn.getInputStream();
							kingIcon = BitmapFactory.decodeStream(in);	
							// invalidate is posted to the main looper so the redraw that picks up
							// kingIcon runs on the UI thread.
							new Handler(DurakUtils.gameContext.getContext().getMainLooper()).post(new Runnable() {
								public void run() { try { invalidate(); } catch (Throwable e) { DurakUtils.logDebug("dM_3", e); } };
							});
						} catch (Throwable e) 
						{ DurakUtils.logDebug("dM_2", e); }
						finally {
							if (in != null) 
								try { in.close(); } catch (Throwable ee) { 	}
						}
					}
				}.start();
			default: break;
			}
		} catch (Throwable e) { DurakUtils.logDebug("dm_", e); }
	}
	
	/**
	 * Acts only for types 0 to 2 and only when link has text before "://"; other types or links do
	 * nothing.
	 */
	private void removeTopView() {
		try {
			switch (type) {
			case 0: 
			case 1:
			case 2: if (link.length() == 0) return;
				if (link.indexOf("://") <= 0) return;
				
				try { 
					// Logs the part of the link after "://", so the scheme is left out of the
					// entry.
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); DurakUtils.sendLog("link", "dm_ob_1", link.substring(link.indexOf("://") + 3));
				} catch (Throwable e) {
					try { 
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + link.substring("market://".length())))); DurakUtils.sendLog("link", "dm_ob_2", link.substring(link.indexOf("://") + 3));
					} catch (Throwable ee) { DurakUtils.logDebug("dm_dc2", ee); } 
				}
				break;
			default:
			}
			
		} catch (Throwable e) {
			DurakUtils.logAdvert("dm_dc", e.getMessage());
		}
	}	
	private void drawText(String str, Canvas c, TextPaint textPaint, Rect rect) {			
		try {
			// StaticLayout wraps the text to the rectangle width; the save and restore pair undoes
			// the translate and clip for later drawing.
			c.save(); StaticLayout layout = new StaticLayout(str, textPaint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			// Clipping to the rectangle size hides lines that do not fit its height instead of
			// letting them overflow.
			c.translate(rect.left, rect.top); c.clipRect(new Rect(0, 0, rect.width(), rect.height())); layout.draw(c); c.restore();
		} catch (Throwable e) { DurakUtils.logAdvert("dM_Tr", e.getMessage()); }
	}
	
	@Override
	public void onButtonClick(View v, int id) {
		try {
			// Only the stored right button opens the link; every other button asks the ad dialog
			// to slide out.
			if (button == v)
				removeTopView();	
			else if (DurakUtils.gameContext != null && DurakUtils.gameContext.adDialog != null)
				DurakUtils.gameContext.adDialog.animateSlide(false);
		} catch (Throwable e) { DurakUtils.logAdvert("dm_b", e.getMessage()); }
	}
	
	@Override
	public void prepareHide() {
		try {
			switch (type) {
			case 3: if (adView != null) adView.destroy(); break;
			// Types 0 to 2 hold no ad SDK objects, so nothing is released for them.
			case 4: if (mediaView != null) mediaView.destroy(); if (nativeAd != null) { nativeAd.unregisterView(); nativeAd.destroy(); } break;
			}	
		} catch (Throwable e) { DurakUtils.logAdvert("dm_oc", e.getMessage()); }	
	}

	@Override
	public void onDraw(Canvas c) {
		try {
			super.onDraw(c);
			switch (type) {
			case 0: case 1: case 2:
				if (kingIcon != null) { bounds.set((int)u, (int)u, (int)(u * 2.5), (int)(u * 2.5)); c.drawBitmap(kingIcon, null, bounds, null); }
				if (image == null) return;
				bounds.set((int)(u * 1.5 + m), (int)(u + m), (int)(w - u / 2 - m), (int)(h - u / 2 - DurakUtils.cellSize - m / 2 - m));						
				c.drawBitmap(image, null, DurakUtils.fitRect(bounds, image.getWidth(), image.getHeight()), null);
				DurakUtils.drawCorners(u * 1.5f, u, w - u / 2, h - u / 2 - DurakUtils.cellSize - m / 2, c, bounds);
				break;
				
			case 3: 
				// Corners are skipped unless the panel is wider than 320 dp; with density 2,
				// widths up to 640 px draw nothing here.
				if (w <= 320 * DurakUtils.density) return;
				DurakUtils.drawCorners(u / 2, u / 2, w - u / 2, h - u / 2, c, bounds); break;
				
			case 4:
				if (kingIcon != null) { bounds.set((int)u / 2, (int)u, (int)(u * 1.5), (int)(u * 2.1)); c.drawBitmap(kingIcon, null, bounds, null); } 
				// Headline is drawn at 0.55u text size to the right of the icon, body text below
				// it at 0.3u.
				if (headline != null) { bounds.set((int)(u * 2), (int)(u * 0.85), (int)(w - u * 2), (int)(u * 1.6)); textPaint.setTextSize((float)(u * 0.55)); drawText(headline, c, textPaint, bounds); }
				if (bodyText != null) { bounds.set((int)(u * 2), (int)(u * 1.5), (int)(w - u / 2), (int)(u * 2.5 + m / 2 - DurakUtils.density)); textPaint.setTextSize((float)(u * 0.3)); drawText(bodyText, c, textPaint, bounds); }
				if (image != null) {										
					bounds.set((int)(u / 2 + m), (int)(u * 2.5 + m * 1.5), (int)(u / 2 + m + cw), (int)(u * 2.5 + m * 1.5 + ch));						
					c.drawBitmap(image, null, bounds, null);
				} 
				DurakUtils.drawCorners(u / 2, (float)(u * 2.5 + m / 2), w - u / 2, h - u / 2 - DurakUtils.cellSize - m / 2, c, bounds); 
				break;
			default: return;
			}	
		} catch (Throwable e) { DurakUtils.logAdvert("dm_d", e.getMessage()); }
	}

}
