/*
 * Shows a win-statistics panel with "games / wins" and win-percentage rows, followed by a block of
 * stored best entries. The constructor splits the "best" preference into bestValues, adds a toggle
 * button when the layout is not flipped, and calls refreshText to fill the row strings from
 * MainActivity's static counters. onButtonClick switches between sets 15 and 16 by calling
 * refreshText again. onDraw only reads the cached strings, so any change to the shown text has to
 * go through refreshText before a redraw.
 */
package app.ads.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;

import ads.overlay.DurakUtils;
import ads.overlay.MainActivity;
import ads.overlay.R;
import app.widgets.NetworkBadge;
import app.widgets.Strings;

/**
 * Row text is cached in fields so that onDraw does no arithmetic. Every field starts as "", so a
 * row with no data draws as blank text.
 */
public final class ScoreView extends OverlayPanel {
    /**
     * Decoded on the first onDraw and reused for later draws.
     */
    private Bitmap icon;
    private String score1;
    private String percent1;
    private String score2;
    private String percent2;
    private String score3;
    private String percent3;
    private String best1;
    private String bestPercent1;
    private String best2;
    private String bestPercent2;
    private String best3;
    private String bestPercent3;
    private String[] bestValues;
    /**
     * Set once, in the constructor. When true, the panel uses the two-row layout with no toggle
     * button.
     */
    private boolean flipped;

    public ScoreView(boolean backButton) {
        super(3);
        String string;
        this.icon = null;
        this.score1 = "";
        this.percent1 = "";
        this.score2 = "";
        this.percent2 = "";
        this.score3 = "";
        this.percent3 = "";
        this.best1 = "";
        this.bestPercent1 = "";
        this.best2 = "";
        this.bestPercent2 = "";
        this.best3 = "";
        this.bestPercent3 = "";
        // A one-element default keeps the array non-null, and its length of 1 fails every length
        // check in refreshText, so no best entries are read.
        this.bestValues = new String[]{""};
        try {
            this.flipped = backButton;
            // Stored best results are separated by '^'
            string = ((Activity) getContext()).getPreferences(0).getString("best", "");
            // String.split drops trailing empty strings, so "a^b^^" yields only two elements and
            // can fall below the length thresholds in refreshText.
            if (string != null && string.length() > 0) {
                try {
                    this.bestValues = string.split("\\^");
                } catch (Throwable th) {
                    // On any failure the array is reset to the one-element default, which shows no
                    // best entries.
                    this.bestValues = new String[]{""};
                }
            }
            // Only the unflipped layout gets the toggle. Its starting type matches the set passed
            // to refreshText below: 16 in the transfer variant, 15 otherwise.
            if (!this.flipped) {
                // The button is placed from the panel's size in ninths of the width. At a width of
                // 900 the column is 100, so the values passed are 400, height - 100 - cellSize,
                // 400 and cellSize.
                float width = (float) getWidth();
                float height = (float) getHeight();
                float f = width / 9.0f;
                DurakUtils.addButton(this, this, f * 4.0f, (height - f) - ((float) DurakUtils.cellSize), f * 4.0f, (float) DurakUtils.cellSize, DurakUtils.transferVariant ? 16 : 15, R.drawable.but_1);
            }
            // refreshText also calls invalidate, so the first draw shows the filled rows.
            refreshText(!DurakUtils.transferVariant ? 15 : 16);
        } catch (Throwable th2) {
            // After a failure the fields keep their empty defaults, and onDraw draws blank rows.
            DurakUtils.logException("dSs_", th2);
        }
    }

    /**
     * Fills the row strings for the flipped layout or for set i. Stored best entries come in name,
     * percent pairs: 0-5 for set 15, 6-7 and 14-15 for the flipped layout, and 8-13 for the other
     * set. A block is read only when the array reaches its last index. Otherwise sets 15 and 16
     * show no best entries, and the flipped layout keeps what its fields already hold.
     */
    private void refreshText(int i) {
        try {
            if (this.bestValues == null) {
                return;
            }
            if (this.flipped) {
                // The flipped layout reads only the claM and perM counters and fills just two
                // rows.
                this.score1 = MainActivity.claMGames + " / " + MainActivity.claMWins;
                // A percentage appears only from 20 games on. Integer division truncates, so 7
                // wins in 22 games gives 700 / 22 = 31, shown as "31 %".
                if (MainActivity.claMGames >= 20) {
                    this.percent1 = ((MainActivity.claMWins * 100) / MainActivity.claMGames) + " %";
                }
                this.score2 = MainActivity.perMGames + " / " + MainActivity.perMWins;
                if (MainActivity.perMGames >= 20) {
                    this.percent2 = ((MainActivity.perMWins * 100) / MainActivity.perMGames) + " %";
                }
                if (this.bestValues.length >= 8) {
                    this.best1 = this.bestValues[6];
                    this.bestPercent1 = this.bestValues[7] + " %";
                }
                if (this.bestValues.length >= 16) {
                    this.best2 = this.bestValues[14];
                    this.bestPercent2 = this.bestValues[15] + " %";
                }
            } else if (i == 15) {
                // Set 15 reads the cla1..cla3 counters. Any other i falls through to the
                // per1..per3 counters below.
                this.score1 = MainActivity.cla1Games + " / " + MainActivity.cla1Wins;
                if (MainActivity.cla1Games >= 20) {
                    this.percent1 = ((MainActivity.cla1Wins * 100) / MainActivity.cla1Games) + " %";
                } else {
                    // Clearing below 20 games stops a percentage from the previously shown set
                    // from staying on screen.
                    this.percent1 = "";
                }
                this.score2 = MainActivity.cla2Games + " / " + MainActivity.cla2Wins;
                if (MainActivity.cla2Games >= 20) {
                    this.percent2 = ((MainActivity.cla2Wins * 100) / MainActivity.cla2Games) + " %";
                } else {
                    this.percent2 = "";
                }
                this.score3 = MainActivity.cla3Games + " / " + MainActivity.cla3Wins;
                if (MainActivity.cla3Games >= 20) {
                    this.percent3 = ((MainActivity.cla3Wins * 100) / MainActivity.cla3Games) + " %";
                } else {
                    this.percent3 = "";
                }
                // A length of 6 guarantees that index 5 exists, so all six reads are in bounds.
                if (this.bestValues.length >= 6) {
                    this.best1 = this.bestValues[0];
                    this.bestPercent1 = this.bestValues[1] + " %";
                    this.best2 = this.bestValues[2];
                    this.bestPercent2 = this.bestValues[3] + " %";
                    this.best3 = this.bestValues[4];
                    this.bestPercent3 = this.bestValues[5] + " %";
                } else {
                    this.best1 = this.bestPercent1 = this.best2 = this.bestPercent2 = this.best3 = this.bestPercent3 = "";
                }
            } else {
                this.score1 = MainActivity.per1Games + " / " + MainActivity.per1Wins;
                if (MainActivity.per1Games >= 20) {
                    this.percent1 = ((MainActivity.per1Wins * 100) / MainActivity.per1Games) + " %";
                } else {
                    this.percent1 = "";
                }
                this.score2 = MainActivity.per2Games + " / " + MainActivity.per2Wins;
                if (MainActivity.per2Games >= 20) {
                    this.percent2 = ((MainActivity.per2Wins * 100) / MainActivity.per2Games) + " %";
                } else {
                    this.percent2 = "";
                }
                this.score3 = MainActivity.per3Games + " / " + MainActivity.per3Wins;
                if (MainActivity.per3Games >= 20) {
                    this.percent3 = ((MainActivity.per3Wins * 100) / MainActivity.per3Games) + " %";
                } else {
                    this.percent3 = "";
                }
                // A length of 14 guarantees that index 13 exists.
                if (this.bestValues.length >= 14) {
                    this.best1 = this.bestValues[8];
                    this.bestPercent1 = this.bestValues[9] + " %";
                    this.best2 = this.bestValues[10];
                    this.bestPercent2 = this.bestValues[11] + " %";
                    this.best3 = this.bestValues[12];
                    this.bestPercent3 = this.bestValues[13] + " %";
                } else {
                    this.best1 = this.bestPercent1 = this.best2 = this.bestPercent2 = this.best3 = this.bestPercent3 = "";
                }
            }
            // Schedules onDraw so the new strings are shown.
            invalidate();
        } catch (Throwable th) {
            DurakUtils.logException("dSs_Sd", th);
        }
    }

    @Override
    public void onButtonClick(View view, int i) {
        try {
            // The button id records which set is shown. A click loads the other set and relabels
            // the button with that set's id, so the next click switches back.
            switch (i) {
                case 15:
                    ((NetworkBadge) view).setButtonId(16);
                    refreshText(16);
                    break;
                case 16:
                    ((NetworkBadge) view).setButtonId(15);
                    refreshText(15);
                    break;
            }
            // Also runs for ids other than 15 and 16, which change nothing else.
            invalidate();
        } catch (Throwable th) {
            DurakUtils.logException("dSs_B", th);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            // BitmapFactory returns null when decoding fails, so a failed decode is retried on the
            // next draw. Variant 1 picks one drawable and every other variant picks the second.
            if (this.icon == null) {
                int i = DurakUtils.getAppVariant() == 1 ? R.drawable.ico_chi : R.drawable.ico_pik;
                this.icon = BitmapFactory.decodeResource(getResources(), i);
            }
            // The layout uses ninths of the width. At a width of 900 the column is 100, so scores
            // start at x 400, percentages at 700, and the clip ends at 680.
            float column = getWidth() / 9.0f;
            float lineHeight = DurakUtils.textSize * 1.1f;
            float scoreX = column * 4.0f;
            canvas.drawText(Strings.get(40) + ":", scoreX, DurakUtils.textSize + column, this.paint);
            // The name baseline is cut to a whole pixel. With textSize 40 and column 100 it is 88
            // + 100 = 188.
            float nameY = (float) ((int) ((((double) DurakUtils.textSize) * 2.2d) + ((double) column)));
            canvas.drawText(DurakUtils.userName, scoreX, nameY, this.paint);
            // The title and name lines above are drawn with whatever typeface the paint had
            // before. The paint is a field, so this setting stays in place after this draw.
            this.paint.setTypeface(Typeface.DEFAULT);
            // The icon spans from 1 to 2.5 columns, which is 100..250 at a width of 900. The
            // header baseline goes one textSize below that.
            double iconSize = ((double) column) * 2.5d;
            float headerY = (float) (((double) DurakUtils.textSize) + iconSize);
            canvas.drawText(Strings.get(41) + "/" + Strings.get(42), scoreX, headerY, this.paint);
            float percentX = 7.0f * column;
            canvas.drawText(Strings.get(43), percentX, headerY, this.paint);
            // Best names are clipped so they do not run into the percent column
            float clipRight = 6.8f * column;
            float y;
            String lastText;
            if (!this.flipped) {
                // Rows step by lineHeight (1.1 textSize), and blocks are separated by 2 textSize.
                // With textSize 40 and column 100, the header is at 290, the rows at 370, 414 and
                // 458, the best title at 538, and the best rows at 618, 662 and 706.
                y = headerY + DurakUtils.textSize * 2;
                canvas.drawText(Strings.get(20) + " 1", column, y, this.paint);
                canvas.drawText(this.score1, scoreX, y, this.paint);
                canvas.drawText(this.percent1, percentX, y, this.paint);
                y = y + lineHeight;
                canvas.drawText(Strings.get(20) + " 2", column, y, this.paint);
                canvas.drawText(this.score2, scoreX, y, this.paint);
                canvas.drawText(this.percent2, percentX, y, this.paint);
                y = y + lineHeight;
                canvas.drawText(Strings.get(20) + " 3", column, y, this.paint);
                canvas.drawText(this.score3, scoreX, y, this.paint);
                canvas.drawText(this.percent3, percentX, y, this.paint);
                y = y + DurakUtils.textSize * 2;
                canvas.drawText(Strings.get(44), column, y, this.paint);
                y = y + DurakUtils.textSize * 2;
                canvas.drawText(Strings.get(20) + " 1", column, y, this.paint);
                // The save before each clip pairs with the restore after the name, so the
                // percentage drawn next is not clipped.
                canvas.save();
                // The clip runs from one textSize above the baseline to 4 * density below it,
                // covering ascent and descenders. save/restore keeps it off the following draws.
                canvas.clipRect(scoreX, y - DurakUtils.textSize, clipRight, DurakUtils.density * 4.0f + y);
                canvas.drawText(this.best1, scoreX, y, this.paint);
                canvas.restore();
                canvas.drawText(this.bestPercent1, percentX, y, this.paint);
                y = y + lineHeight;
                canvas.drawText(Strings.get(20) + " 2", column, y, this.paint);
                canvas.save();
                canvas.clipRect(scoreX, y - DurakUtils.textSize, clipRight, DurakUtils.density * 4.0f + y);
                canvas.drawText(this.best2, scoreX, y, this.paint);
                canvas.restore();
                canvas.drawText(this.bestPercent2, percentX, y, this.paint);
                y = y + lineHeight;
                canvas.drawText(Strings.get(20) + " 3", column, y, this.paint);
                canvas.save();
                canvas.clipRect(scoreX, y - DurakUtils.textSize, clipRight, DurakUtils.density * 4.0f + y);
                canvas.drawText(this.best3, scoreX, y, this.paint);
                canvas.restore();
                // The last percentage is drawn after the branch, by the line shared with the
                // flipped layout.
                lastText = this.bestPercent3;
            } else {
                // The flipped layout labels its rows with strings 15 and 16 instead of numbered
                // rows, and has two rows per block, so it ends one lineHeight higher.
                y = headerY + DurakUtils.textSize * 2;
                canvas.drawText(Strings.get(15), column, y, this.paint);
                canvas.drawText(this.score1, scoreX, y, this.paint);
                canvas.drawText(this.percent1, percentX, y, this.paint);
                y = y + lineHeight;
                canvas.drawText(Strings.get(16), column, y, this.paint);
                canvas.drawText(this.score2, scoreX, y, this.paint);
                canvas.drawText(this.percent2, percentX, y, this.paint);
                y = y + DurakUtils.textSize * 2;
                canvas.drawText(Strings.get(44), column, y, this.paint);
                y = y + DurakUtils.textSize * 2;
                canvas.drawText(Strings.get(15), column, y, this.paint);
                canvas.save();
                canvas.clipRect(scoreX, y - DurakUtils.textSize, clipRight, DurakUtils.density * 4.0f + y);
                canvas.drawText(this.best1, scoreX, y, this.paint);
                canvas.restore();
                canvas.drawText(this.bestPercent1, percentX, y, this.paint);
                y = y + lineHeight;
                canvas.drawText(Strings.get(16), column, y, this.paint);
                canvas.save();
                canvas.clipRect(scoreX, y - DurakUtils.textSize, clipRight, DurakUtils.density * 4.0f + y);
                canvas.drawText(this.best2, scoreX, y, this.paint);
                canvas.restore();
                lastText = this.bestPercent2;
            }
            // This is bestPercent3 in the three-row layout and bestPercent2 in the flipped one,
            // drawn at the last row's baseline.
            canvas.drawText(lastText, percentX, y, this.paint);
            // Canvas throws when asked to draw a recycled bitmap, so the icon is skipped once it
            // has been recycled.
            if (this.icon != null && !this.icon.isRecycled()) {
                // The destination square runs from column to 2.5 columns on both axes, 100 to 250
                // at a width of 900. A null source draws the whole bitmap scaled into it. The icon
                // is drawn last, so it covers any text in that area.
                this.bounds.set((int) column, (int) column, (int) iconSize, (int) iconSize);
                canvas.drawBitmap(this.icon, null, this.bounds, null);
            }
        } catch (Throwable th) {
            // A failure skips the rest of the frame, and the panel tries again on the next onDraw.
            DurakUtils.logException("dSs_D", th);
        }
    }
}
