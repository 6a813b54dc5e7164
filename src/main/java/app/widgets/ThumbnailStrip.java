/*
 * Square photo slot inside PhotoPanel that doubles as a horizontal picker. Collapsed, it draws the
 * photo saved as foto.png in the app's files dir, or the avatar chosen by userMale. A tap on it
 * goes to PhotoPanel.setPhotoState, which calls setExpanded to widen the strip to the panel's
 * width in steps and then fill it with both avatars and up to 20 gallery images. Picking one of
 * those sends its bitmap back through setPhotoState, which narrows the strip and calls savePhoto.
 * savePhoto writes the photo, or deletes the file for an avatar, on a background thread and
 * finally posts a redraw.
 */
package app.widgets;

import static ads.overlay.DurakUtils.addHorizontalScroll;
import static ads.overlay.DurakUtils.addScaledLinearLayout;
import static ads.overlay.DurakUtils.addBitmapView;
import static ads.overlay.DurakUtils.decodeFileScaled;
import static ads.overlay.DurakUtils.drawCorners;
import static ads.overlay.DurakUtils.femaleAvatar;
import static ads.overlay.DurakUtils.fitRect;
import static ads.overlay.DurakUtils.gameContext;
import static ads.overlay.DurakUtils.listGalleryImages;
import static ads.overlay.DurakUtils.logDebug;
import static ads.overlay.DurakUtils.maleAvatar;
import static ads.overlay.DurakUtils.userMale;
import static ads.overlay.DurakUtils.cellSize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class ThumbnailStrip extends RelativeLayout implements View.OnTouchListener {

    /**
     * Current mode, read by PhotoPanel. setExpanded sets it before its width animation starts, so
     * it already holds the target mode during the resize.
     */
    public boolean expanded = false;
    /**
     * Receives every tap through setPhotoState and supplies the width the strip grows to.
     */
    private PhotoPanel owner = null;
    /**
     * Scaled copy of the saved photo, or null to draw an avatar. It is written by the savePhoto
     * thread and read in onDraw.
     */
    private Bitmap photoBitmap = null;
    /**
     * Holds the inset drawing area and is then passed to drawCorners.
     */
    private final Rect bounds = new Rect();

    public ThumbnailStrip(PhotoPanel o, float c) {
        super(gameContext.getContext());
        try {
            setX(0);
            setY(0);
            setLayoutParams(new LayoutParams((int) c, (int) c));
            layout(0, 0, (int) c, (int) c);
            setBackgroundColor(Color.TRANSPARENT);
            owner = o;
            // With null nothing is written or deleted; the call only loads an existing foto.png so
            // a previous photo shows from the start.
            savePhoto(null);
        }
        catch (Throwable t) {
            logDebug("tP_", t);
        }
    }

    /**
     * Fills the expanded strip with a scrollable row of square thumbnails, each reporting taps to
     * onTouch.
     */
    private void loadThumbnails() {
        try {
            // the scroll view is inset by cellSize/4 and each slot is square with side getHeight
            // minus cellSize/2, e.g. 280 and 100 give 230 px slots.
            SnapScrollView sv = addHorizontalScroll(this, null,
                                (float) cellSize / 4, (float) cellSize / 4, ((ViewGroup) getParent()).getWidth() -
                                cellSize / 2, getHeight() - cellSize / 2);
            LinearLayout scrollLayout = addScaledLinearLayout(sv,
                                            (float) getHeight() - cellSize / 2, false);
            // The two avatars always come first; picking one of them makes savePhoto clear the
            // stored photo.
            addBitmapView(scrollLayout, 0, 0, (float) getHeight() - cellSize / 2,
                    (float) getHeight() - cellSize / 2, 0, maleAvatar, false).
                    setOnTouchListener(this);
            addBitmapView(scrollLayout, 0, 0, (float) getHeight() - cellSize / 2,
                    (float) getHeight() - cellSize / 2, 0, femaleAvatar, false).
                    setOnTouchListener(this);
            ArrayList<String> fl = listGalleryImages();
            for (int i = 0, j = fl.size(); i < j; i++) {
                try {
                    // At most 20 gallery images are added, indices 0 to 19.
                    if (i > 19) break;
                    Bitmap b = decodeFileScaled(fl.get(i), getHeight() -
                            cellSize / 2, getHeight() - cellSize / 2);
                    // A file that decodes to null or throws is skipped without logging, so one bad
                    // image does not stop the rest.
                    if (null != b)
                        addBitmapView(scrollLayout, 0, 0, (float) getHeight() - cellSize / 2,
                                (float) getHeight() - cellSize / 2, 0, b, false).
                                setOnTouchListener(this);
                }
                catch(Throwable t) {}
            }
            scrollLayout.requestLayout();
            scrollLayout.computeScroll();
        }
        catch (Throwable t) {
            logDebug("tP_SI", t);
        }
    }

    /**
     * Stores or clears the chosen photo off the main thread, then reloads photoBitmap from the
     * file and posts a redraw. A null bitmap only reloads.
     */
    private void savePhoto(final Bitmap bitmap) {
        Thread h = new Thread() {
            public void run() {
                try {
                    if (null != bitmap) {
                        // Avatars are recognised by reference; any other bitmap is written as PNG,
                        // replacing an earlier file.
                        if ((bitmap != maleAvatar) && (bitmap != femaleAvatar)) {
                            FileOutputStream fileOutputStream = null;
                            try {
                                File file = new File(getContext().getFilesDir(), "foto.png");
                                fileOutputStream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                            }
                            catch(Throwable t) {
                                logDebug("tP_SP2", t);
                            }
                            finally {
                                if (null != fileOutputStream) {
                                    try {
                                        fileOutputStream.close();
                                    }
                                    catch(Throwable t) {}
                                }
                            }
                        }
                        else {
                            // Picking an avatar deletes the stored photo and clears photoBitmap,
                            // so onDraw falls back to the avatar.
                            File photoFile = new File(getContext().getFilesDir(), "foto.png");
                            if (photoFile.exists()) photoFile.delete();
                            photoBitmap = null;
                        }
                    }
                    // Runs in every case, so after a save the photo is read back from the file at
                    // slot size instead of being kept at the size passed in.
                    File photoFile = new File(getContext().getFilesDir(), "foto.png");
                    if (photoFile.exists()) {
                        photoBitmap = decodeFileScaled(photoFile.getAbsolutePath(),
                                getHeight() - cellSize / 2, getHeight() - cellSize / 2);
                    }
                    // The redraw is posted because this worker thread may not touch the view
                    // directly.
                    Handler mainHandler = new Handler(getContext().getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                invalidate();
                            }
                            catch (Throwable t) {
                            }
                        }
                    });
                }
                catch (Throwable t) {
                    logDebug("tP_SP", t);
                }
            }
        };
        h.start();
    }

    public void setExpanded(final Bitmap bitmap, boolean exp) {
        try {
            // Asking for the current mode returns at once, before any views are removed.
            if (exp == expanded) return;
            // Old children go first, so thumbnails vanish before a collapse and an expand starts
            // empty until loadThumbnails runs.
            removeAllViews();
            expanded = exp;
            // The end widths are captured once: h is the collapsed side and w is the owner's full
            // width.
            final int h = getHeight(), w = owner.getWidth();
            // grow or shrink the width step by step, then fill in the content
            Thread t = new Thread() {
                public void run() {
                    try {
                        // Steps of h/2 move between h and w. For example, h 280 and w 700 post
                        // widths 280, 420, 560 when expanding and 700, 560, 420 when collapsing,
                        // and the final post then sets 700 or 280.
                        for (int i0 = expanded ? h : w; expanded ? (i0 < w) : (i0 > h);
                                 i0 +=  expanded ? h / 2 : -(h / 2)) {
                            final int i = i0;
                            Handler mainHandler = new Handler(getContext().getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        setLayoutParams(new LayoutParams(i, h));
                                    }
                                    catch(Throwable t) {
                                        logDebug("tP_SM4", t);
                                    }
                                }
                            });
                            try {
                                // A 30 ms pause between steps paces the resize.
                                Thread.sleep(30);
                            }
                            catch(Throwable t) {}
                        }
                        Handler mainHandler = new Handler(getContext().getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The final post sets the exact end width, since the steps
                                    // stop short of it, and only then loads thumbnails or saves
                                    // the choice.
                                    setLayoutParams(new LayoutParams(expanded ? w : h, h));
                                    if (expanded)
                                        loadThumbnails();
                                    else
                                        savePhoto(bitmap);
                                }
                                catch(Throwable t) {
                                    logDebug("tP_SM3", t);
                                }
                            }
                        });
                    }
                    catch(Throwable t) {
                        logDebug("tP_SM2", t);
                    }
                }
            };
            t.start();
        }
        catch(Throwable t) {
            logDebug("tP_SM", t);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            int w = getWidth(), h = getHeight();
            if (!expanded) {
                // the drawing area is inset by cellSize/4; a photo is fitted by its own size, an
                // avatar by a fixed 50 by 50.
                bounds.set(cellSize / 4, cellSize / 4, w - cellSize / 4, h - cellSize / 4);
                Bitmap b;
                Rect r;
                if (null != photoBitmap) {
                    b = photoBitmap;
                    r = fitRect(bounds, (double) photoBitmap.getWidth(),
                            (double) photoBitmap.getHeight());
                }
                else {
                    b = userMale ? maleAvatar : femaleAvatar;
                    r = fitRect(bounds, 50.0, 50.0);
                }
                canvas.drawBitmap(b, null, r, null);
            }
            // Corners are drawn in both modes over the whole strip, after any image.
            drawCorners(0, 0, (float) w, (float) h, canvas, bounds);
        }
        catch (Throwable t) {
            logDebug("tP_D", t);
        }
    }

    @Override
    public boolean performClick() {
        // Runs the default click handling and then reports the click as handled.
        super.performClick();
        return true;
    }

    /**
     * Listener for thumbnails. It consumes ACTION_DOWN so ACTION_UP arrives, then reports the
     * picked image.
     */
    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_UP:
                    v.performClick();
                    if (null != owner)
                        owner.setPhotoState(((BitmapView) v).bitmap, false);
                    return true;
                default:
                    break;
            }
        }
        catch(Throwable t) {
            logDebug("tP_T", t);
        }
        return false;
    }

    /**
     * Handles taps that reach the strip itself rather than a thumbnail.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_UP:
                    performClick();
                    if (null != owner)
                        owner.setPhotoState(maleAvatar, true);
                    return true;
                default:
                    break;
            }
        }
        catch(Throwable t) {
            logDebug("tP_Te", t);
        }
        return false;
    }

}
