/*
 * Shows a scrollable list built from one of three sources (Bluetooth devices, string triples, or
 * network service infos) and reports a tapped row to a listener view that it casts to
 * OverlayPanel. The constructor builds the inner list layout once. Each show method posts its work
 * to the main looper, clears the list, adds one clickable TextView or one label-gap-value row per
 * item, and then requests layout. A tap turns that row bold and white and passes either its text
 * or, for triples, the third field to setCaption. onDraw only adds the corner decoration over the
 * whole panel.
 */
package app.widgets;

import static ads.overlay.DurakUtils.addColumnLayout;
import static ads.overlay.DurakUtils.addLinearLayout;
import static ads.overlay.DurakUtils.addScaledLinearLayout;
import static ads.overlay.DurakUtils.addScrollView;
import static ads.overlay.DurakUtils.addTextView;
import static ads.overlay.DurakUtils.density;
import static ads.overlay.DurakUtils.drawCorners;
import static ads.overlay.DurakUtils.gameContext;
import static ads.overlay.DurakUtils.logDebug;
import static ads.overlay.DurakUtils.textSize;
import static ads.overlay.DurakUtils.cellSize;
import static ads.overlay.DurakUtils.userId;

import android.bluetooth.BluetoothDevice;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.view.OverlayPanel;

import java.util.ArrayList;
import java.util.List;

public final class DeviceListPanel extends RelativeLayout {

    /**
     * Inner column of the scroll view that every show method clears and refills. It stays null if
     * building failed in the constructor, which clearList checks for.
     */
    private LinearLayout listLayout = null;
    /**
     * Scratch rectangle reused on every draw and handed to drawCorners, rather than allocated
     * inside onDraw.
     */
    private final Rect bounds = new Rect();
    /**
     * Receiver of row taps. It is cast to OverlayPanel inside each click handler, outside any try,
     * and null just skips the caption update.
     */
    private View selectionListener = null;

    public DeviceListPanel(View listener, float w, float h) {
        super(gameContext.getContext());
        try {
            // Sets the frame at once so getWidth and getHeight have values before the first layout
            // pass. The show methods size their rows from getWidth.
            layout(0, 0, (int) w, (int) h);
            setBackgroundColor(Color.TRANSPARENT);
            selectionListener = listener;
            // the scroll view is inset by cellSize/5 on every side, e.g. cellSize 100 and w
            // 500 give a 20 px inset and a 460 px wide list.
            listLayout = addScaledLinearLayout(addScrollView(this, (float) cellSize / 5,
                  (float) cellSize / 5, w - 2 * (float) cellSize / 5, h - 2 * (float) cellSize / 5), w, true);
        }
        catch (Throwable t) {
            // A failure while building is only logged and may leave listLayout null and the panel
            // empty.
            logDebug("tL_", t);
        }
    }

    /**
     * Removes every row. Unlike the show methods it runs on the calling thread, so callers off the
     * main thread should go through a show method instead.
     */
    public void clearList() {
        try {
            if (null != listLayout)
                listLayout.removeAllViews();
        }
        catch (Throwable t) {
            logDebug("tL_C", t);
        }
    }

    /**
     * Lists Bluetooth devices by name, one full-width row per device, replacing what was shown.
     */
    public void showDevices(final Object[] devices) {
        // The work is posted even when called on the main thread, so views are only touched there
        // and the list changes shortly after this method returns.
        Handler mainHandler = new Handler(getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    clearList();
                    // Each element must be a BluetoothDevice. Another type throws
                    // ClassCastException, which is logged and leaves the rows added before it in
                    // place. A null array clears the list and is logged.
                    for (Object d : devices) {
                        TextView tv = addTextView(listLayout, 0, 0, getWidth(),
                                cellSize, ((BluetoothDevice) d).getName(), 1, false);
                        // text size follows textSize/density times 1.2, the same in all three
                        // lists.
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1.2f *
                                (float) textSize / density);
                        // Only the tapped view is restyled, and its visible text, the device name,
                        // becomes the caption.
                        tv.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView t = (TextView) v;
                                t.setTypeface(Typeface.DEFAULT_BOLD);
                                t.setTextColor(Color.WHITE);
                                if (null != selectionListener)
                                    ((OverlayPanel) selectionListener).setCaption(t.getText().toString());
                            }
                        });
                    }
                    // Asks for a new layout pass so the scroll view picks up the new content
                    // height.
                    listLayout.requestLayout();
                    listLayout.computeScroll();
                }
                catch (Throwable t) {
                    logDebug("tL_B", t);
                }
            }
        });
    }

    /**
     * Lists string triples (name, value, id) as two-column rows sorted case-insensitively by name,
     * leaving out any triple whose id equals userId.
     */
    public void showEntries(final String[] entries) {
        Handler mainHandler = new Handler(getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fewer than three strings return before clearList, so the rows already shown
                    // stay. A trailing incomplete triple is dropped by the checks at the top of
                    // the loop.
                    if (entries.length < 3) return;
                    clearList();
                    // entries come in triples; sort them by the first field and skip the own id
                    List<String[]> list = new ArrayList<String[]>();
                    int i = 0;
                    while (true) {
                        if (i >= entries.length) break;
                        if ((i + 2) >= entries.length) break;
                        // compareTo is case-sensitive, so an id that differs from userId only in
                        // case is still listed.
                        if (entries[i + 2].compareTo(userId) != 0) {
                            // Insertion sort: j stops at the first stored row whose upper-cased
                            // name is greater, so equal names keep arrival order. For example,
                            // names bob, Alice, BOB end up as Alice, bob, BOB.
                            String s = entries[i].toUpperCase();
                            int j = 0;
                            while (j < list.size()) {
                                if (s.compareTo(list.get(j)[0].toUpperCase()) < 0)
                                    break;
                                else
                                    j++;
                            }
                            if (j < list.size())
                                list.add(j, new String[] { entries[i], entries[i + 1], entries[i + 2] });
                            else
                                list.add(new String[] { entries[i], entries[i + 1], entries[i + 2] });
                        }
                        i += 3;
                    }
                    // The widths come from the panel's own width and split it 50/5/45 percent. For
                    // example, a 500 px panel gives a 250 px name, a 25 px gap and a 225 px value.
                    float labelWidth = 0.5f * (float) getWidth();
                    float lineWidth = 0.05f * (float) getWidth();
                    float valueWidth = 0.45f * (float) getWidth();
                    for (i = 0; i < list.size(); i++) {
                        String[] s = list.get(i);
                        // uid is captured by both click handlers, so a tap on either column sets
                        // the caption to the id rather than to the text shown.
                        String uid = s[2];
                        // Each triple gets its own horizontal row of height cellSize holding name,
                        // gap and value.
                        LinearLayout l = addLinearLayout(listLayout, cellSize);
                        String n = s[0];
                        TextView tv = addTextView(l, 0, 0, labelWidth, cellSize,
                              n, 1, false);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1.2f *
                                (float) textSize / density);
                        tv.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView t = (TextView) v;
                                t.setTypeface(Typeface.DEFAULT_BOLD);
                                t.setTextColor(Color.WHITE);
                                if (null != selectionListener)
                                    ((OverlayPanel) selectionListener).setCaption(uid);
                            }
                        });
                        // Blank column of lineWidth that separates the two texts.
                        addColumnLayout(l, lineWidth);
                        tv = addTextView(l, 0, 0, valueWidth, cellSize,
                              s[1], 1, false);
                        tv.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView t = (TextView) v;
                                t.setTypeface(Typeface.DEFAULT_BOLD);
                                t.setTextColor(Color.WHITE);
                                if (null != selectionListener)
                                    ((OverlayPanel) selectionListener).setCaption(uid);
                            }
                        });
                    }
                    // Re-layout so the scroll range matches the new number of rows.
                    listLayout.requestLayout();
                    listLayout.computeScroll();
                }
                catch (Throwable t) {
                    logDebug("tL_O", t);
                }
            }
        });
    }

    /**
     * Lists network service infos by name with the first six characters dropped. Names shorter
     * than seven characters get no row.
     */
    public void showServices(final Object[] services) {
        Handler mainHandler = new Handler(getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    clearList();
                    for (Object i : services) {
                        // Each element must be an NsdServiceInfo; another type throws, and the
                        // failure is logged with the rows added so far kept.
                        String s = ((NsdServiceInfo) i).getServiceName();
                        // Length 7 or more guarantees substring(6) keeps at least one character.
                        // For example, a 12-character name shows its last 6.
                        if (s.length() >= 7) {
                            TextView tv = addTextView(listLayout, 0, 0, getWidth(),
                                            cellSize, s.substring(6), 1, false);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1.2f *
                                    (float) textSize / density);
                            tv.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView t = (TextView) v;
                                    t.setTypeface(Typeface.DEFAULT_BOLD);
                                    t.setTextColor(Color.WHITE);
                                    // The caption is the shortened text on screen, not the full
                                    // service name.
                                    if (null != selectionListener)
                                        ((OverlayPanel) selectionListener).setCaption(t.getText().toString());
                                }
                            });
                        }
                    }
                    listLayout.requestLayout();
                    listLayout.computeScroll();
                }
                catch (Throwable t) {
                    logDebug("tL_W", t);
                }
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // Draws only the corners across the whole panel; the rows are child views drawn by the
            // framework.
            drawCorners(0, 0, (float) getWidth(), (float) getHeight(), canvas, bounds);
        }
        catch (Throwable t) {
            logDebug("tL_D", t);
        }
    }

}
