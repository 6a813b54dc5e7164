/*
 * Shows a horizontal strip of count fixed-size thumbnails that load their images over the network
 * only while near the visible slot. The constructor builds the strip and starts a background
 * thread that plays a sound clip. It also schedules a jump to a random slot after 500 ms and a
 * smooth scroll one slot further after 4000 ms. onPageScrolled turns the scroll offset into a slot
 * index and keeps only the thumbs within two slots active. Each active thumb downloads on its own
 * thread and hands the bitmap to the main thread. prepareHide, under the panel's lock shared with
 * the sound thread, stops the sound and deactivates every thumb.
 */
package app.ads.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ads.overlay.DurakUtils;
import app.widgets.SnapScrollView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public final class GalleryView extends OverlayPanel implements DurakUtils.IntListener
{
    /**
     * Starts at -1, which no scroll offset of zero or more maps to, so the first onPageScrolled
     * always applies a window. Until that call, no thumb is active or loads.
     */
    private int selectedIndex = -1;
    private ArrayList<ThumbView> thumbs = null;
    /**
     * Written by the sound thread and released by prepareHide, both under the GalleryView lock
     * together with hidden.
     */
    private MediaPlayer player = null;
    private boolean hidden = false;

    public GalleryView(int count)
    {
        super(4);
        try
        {
            final float width = getWidth();
            final float height = getHeight();
            final float margin = width / 9f;
            // Truncated to whole pixels so the slot step matches the one onPageScrolled derives
            // from the width.
            final float cellWidth = (int)(width - margin * 2.5);
            final float innerWidth = width - 2 * margin;
            final float innerHeight = height - 2 * margin;
            final SnapScrollView scroller = DurakUtils.addHorizontalScroll(this, this, margin, margin, innerWidth, innerHeight);
            final LinearLayout stripe = DurakUtils.addScaledLinearLayout(scroller, innerWidth, false);
            // A half-margin spacer precedes the first thumb and follows each one, so the slot
            // pitch is cellWidth + margin/2. With a width of 900, that is 650 + 50 = 700.
            DurakUtils.addColumnLayout(stripe, margin / 2f);
            thumbs = new ArrayList<>();
            for (int i = 0; i < count; i++)
            {
                // Every thumb gets the truncated slot width and the full inner height; ThumbView
                // truncates both to int again.
                ThumbView thumb = new ThumbView(cellWidth, innerHeight, i);
                thumbs.add(thumb);
                stripe.addView(thumb);
                DurakUtils.addColumnLayout(stripe, margin / 2f);
            }
            // Asks for layout right away, so the strip has its full width before the delayed
            // scrolls run.
            stripe.requestLayout();
            stripe.computeScroll();
            // Sound
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        // prepare() blocks while the clip loads, hence the thread. Any failure is
                        // swallowed and the gallery shows without sound. The clip is handed to the
                        // field only when loaded, and a gallery hidden meanwhile releases it unplayed.
                        MediaPlayer sound = new MediaPlayer();
                        sound.setDataSource("http://" + DurakUtils.directHost + "/adv/don.mp3");
                        sound.prepare();
                        synchronized (GalleryView.this)
                        {
                            if (hidden)
                            {
                                sound.release();
                                return;
                            }
                            player = sound;
                            player.start();
                        }
                    }
                    catch (Throwable ex2)
                    { }
                }
            }
            .start();
            // Scroll to
            final int target = (int)((count - 1) * Math.random());
            // Math.random() is below 1, so target lies in 0..count-2 and next never passes the
            // last slot. With count 1, both scrolls aim at slot 1, beyond the only thumb.
            final int next = target + 1;
            // Both delayed scrolls are posted to the main looper and run even if the panel has
            // been hidden by then.
            new Handler(getContext().getMainLooper()).postDelayed(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The offset is target pitches plus a quarter margin. With a pitch of 700,
                        // a margin of 100 and a target of 2, that gives 1400 + 25 = 1425.
                        scroller.scrollTo(target * (int)(cellWidth + margin / 2f) + (int)(margin / 4f), 0);
                    }
                    catch (Throwable ex)
                    {
                        DurakUtils.logDebug("dG_2", ex);
                    }
                }
            }, 500);
            // Scroll smoothly to one slot from target
            new Handler(getContext().getMainLooper()).postDelayed(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        scroller.smoothScrollTo(next * (int)(cellWidth + margin / 2f) + (int)(margin / 4f), 0);
                    }
                    catch (Throwable ex)
                    {
                        DurakUtils.logDebug("dG_3", ex);
                    }
                }
            }, 4000);
        }
        catch (Throwable ex)
        {
            DurakUtils.logDebug("dG_", ex);
        }
    }

    @Override
    public void onPageScrolled(int position)
    {
        try
        {
            final float width = getWidth();
            // Rebuilds the pitch the constructor used from the current width alone: a width of 900
            // gives 650 + 50 = 700.
            final float cellWidth = (int)(width - width / 9f * 2.5) + width / 9f / 2f;
            // Integer division picks the slot whose pitch range holds the offset. For example,
            // 1425 / 700 gives slot 2.
            final int index = (int)(position / cellWidth);
            if (index == selectedIndex)
            {
                return;
            }
            selectedIndex = index;
            int count = thumbs.size();
            for (int i = 0; i < count; i++)
            {
                final ThumbView view = thumbs.get(i);
                // Keeps a window of five thumbs loaded. Selecting slot 2 activates 0 through 4,
                // and every other thumb is deactivated, dropping its bitmap.
                view.setActive(i >= selectedIndex - 2 && i <= selectedIndex + 2);
            }
        }
        catch (Throwable ex)
        {
            DurakUtils.logDebug("dG_HS", ex);
        }
    }

    @Override
    public void prepareHide()
    {
        try
        {
            // Setting hidden under the same lock the sound thread uses means a clip that finishes
            // loading later is released instead of started.
            synchronized (this)
            {
                hidden = true;
                if (player != null)
                {
                    player.release();
                    player = null;
                }
            }
            int count = thumbs.size();
            for (int i = 0; i < count; i++)
            {
                final ThumbView thumb = thumbs.get(i);
                thumb.setActive(false);
            }
        }
        catch (Throwable ex)
        {
            DurakUtils.logDebug("dG_C", ex);
        }
    }

    public void onDraw(Canvas canvas)
    {
        try
        {
            super.onDraw(canvas);
            // Window
            final int x = getWidth();
            final int y = getHeight();
            // The corners are inset by x/18, half the margin, which frames the space between the
            // strip and the panel edge.
            DurakUtils.drawCorners(x / 18f, x / 18f, x - x / 18, y - x / 18, canvas, bounds);
        }
        catch (Throwable ex)
        {
            DurakUtils.logDebug("dG_D", ex);
        }
    }

    /**
     * An image view of fixed size that holds a bitmap only while it is active and recycles it when
     * deactivated.
     */
    private class ThumbView extends ImageView
    {
        int width;
        int height;
        Bitmap bitmap = null;
        int index;
        // Set and read on the main thread only, as is the bitmap a download hands over.
        boolean active;

        ThumbView(float xx, float yy, int i)
        {
            super(DurakUtils.gameContext.getContext());
            try
            {
                width = (int)xx;
                height = (int)yy;
                index = i;
            }
            catch (Throwable ex)
            {
                DurakUtils.logDebug("dGG_", ex);
            }
        }

        void setActive(boolean active)
        {
            try
            {
                this.active = active;
                if (active)
                {
                    // A thumb that already holds a live bitmap starts no new download.
                    if (bitmap != null && !bitmap.isRecycled())
                    {
                        return;
                    }
                    new Thread()
                    {
                        public void run()
                        {
                            InputStream input = null;
                            try
                            {
                                // Slot indexes are one-based and zero-padded to three digits, so
                                // index 0 requests 001.jpg and index 11 requests 012.jpg.
                                String url = "http://" + DurakUtils.directHost + "/gallery/" + String.format(Locale.US, "%03d", index + 1) + ".jpg";
                                URLConnection connection = (new URL(url)).openConnection();
                                connection.setDoInput(true);
                                input = connection.getInputStream();
                                // If decoding fails, decodeStream returns null, nothing is posted,
                                // and the thumb stays blank.
                                final Bitmap newBitmap = BitmapFactory.decodeStream(input);
                                if (newBitmap != null)
                                {
                                    // The swap, setImageBitmap and invalidate run on the main
                                    // thread, not on this download thread, so a thumb made inactive
                                    // meanwhile drops the new bitmap and a drawn one is never
                                    // recycled under the draw.
                                    new Handler(GalleryView.this.getContext().getMainLooper()).post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            try
                                            {
                                                if (!ThumbView.this.active)
                                                {
                                                    newBitmap.recycle();
                                                    return;
                                                }
                                                // Recycles any earlier bitmap before taking the new
                                                // one, so each thumb holds at most one.
                                                if (bitmap != null)
                                                {
                                                    if (!bitmap.isRecycled())
                                                    {
                                                        bitmap.recycle();
                                                    }
                                                    bitmap = null;
                                                }
                                                bitmap = newBitmap;
                                                setImageBitmap(bitmap);
                                                invalidate();
                                            }
                                            catch (Throwable ex)
                                            {
                                                DurakUtils.logDebug("dGG_O3", ex);
                                            }
                                        }
                                    });
                                }
                            }
                            catch (Throwable ex)
                            {
                                DurakUtils.logDebug("dGG_O2", ex);
                            }
                            finally
                            {
                                // The stream is closed whether the download succeeded or failed,
                                // and close errors are ignored.
                                try
                                {
                                    if (input != null)
                                    {
                                        input.close();
                                    }
                                }
                                catch (Throwable ex2)
                                { }
                            }
                        }
                    }.start();
                }
                else
                {
                    // Deactivation recycles the bitmap and invalidates, so the view redraws
                    // without it.
                    if (bitmap != null && !bitmap.isRecycled())
                    {
                        bitmap.recycle();
                    }
                    bitmap = null;
                    invalidate();
                }
            }
            catch (Throwable ex)
            {
                DurakUtils.logDebug("dGG_O", ex);
            }
        }

        public void onDraw(Canvas canvas)
        {
            try
            {
                // Skips drawing when there is no usable bitmap, so the ImageView never draws a
                // bitmap that setActive(false) has recycled but that is still set on it.
                if (bitmap == null || bitmap.isRecycled())
                {
                    return;
                }
                super.onDraw(canvas);
            }
            catch (Throwable ex)
            { }
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            try
            {
                // Ignores the parent's measure specs and always reports the size given at
                // construction.
                setMeasuredDimension(width, height);
            }
            catch (Throwable ex)
            {
                DurakUtils.logDebug("dGG_M", ex);
            }
        }
    }
}
