/*
 * Builds a menu panel with a scrolling column of icon rows, texts, a message field and a send
 * button, and draws a name-and-version line and a logo above it. The send button posts the field
 * text as feedback to a server on a background thread and reports the result with a toast. The
 * logo is decoded on the first draw and kept in a field.
 */
package app.ads.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ads.overlay.DurakUtils;
import ads.overlay.R;
import app.widgets.InputField;
import app.widgets.Strings;

import java.net.URLEncoder;

public final class MainMenuPanel
  extends OverlayPanel
{
  /**
   * Decoded on the first onDraw and kept; a recycled bitmap is not drawn.
   */
  private Bitmap logoBitmap = null;
  /**
   * Read by the send handler on a background thread and cleared on the main thread after a
   * successful send.
   */
  private InputField messageField;
  
  /**
   * Slot 2 makes the panel as wide as the shorter board side and cellSize less tall. unit is a
   * ninth of the width: for a width of 720, unit is 80, text starts at 120 and the column is 560
   * wide.
   */
  public MainMenuPanel()
  {
    super(2);
    try
    {
      float width = getWidth();
      float height = getHeight();
      float unit = width / 9.0F;
      float textLeft = 1.5F * unit;
      float columnWidth = 7.0F * unit;
      // The scroll view starts 1.5 units across and 2.5 units down and leaves a unit below it; for
      // a 720 by 640 panel, it is 560 by 400 at 120, 200.
      LinearLayout localLinearLayout1 = DurakUtils.addScaledLinearLayout(DurakUtils.addScrollView(this, textLeft, 2.5F * unit, columnWidth, height - unit * 3.0F), columnWidth, true);
      DurakUtils.addLinearLayout(localLinearLayout1, DurakUtils.cellSize / 5.0F);
      RelativeLayout row = DurakUtils.addRelativeLayout(localLinearLayout1, columnWidth, unit + DurakUtils.cellSize / 3.0F, false);
      // Each row puts a one-unit icon at its left and a 5.5-unit text at 1.5 units, raised by 3
      // density units; rows after the first are 7.5 units wide.
      DurakUtils.addBitmapView(row, 0.0F, 0.0F, unit, unit, R.drawable.ico_andr, null, true);
      float textWidth = 5.5F * unit;
      DurakUtils.addTextView(row, textLeft, DurakUtils.density * -3.0F, textWidth, unit + DurakUtils.cellSize / 3.0F, Strings.get(52), 0, true);
      float rowWidth = 7.5F * unit;
      row = DurakUtils.addRelativeLayout(localLinearLayout1, rowWidth, unit + DurakUtils.cellSize / 3.0F, false);
      DurakUtils.addBitmapView(row, 0.0F, 0.0F, unit, unit, R.drawable.ico_btoo, null, true);
      DurakUtils.addTextView(row, textLeft, DurakUtils.density * -3.0F, textWidth, unit + DurakUtils.cellSize / 3.0F, Strings.get(53), 0, true);
      row = DurakUtils.addRelativeLayout(localLinearLayout1, rowWidth, unit + DurakUtils.cellSize / 3.0F, false);
      DurakUtils.addBitmapView(row, 0.0F, 0.0F, unit, unit, R.drawable.ico_inet, null, true);
      DurakUtils.addTextView(row, textLeft, DurakUtils.density * -3.0F, textWidth, unit + DurakUtils.cellSize / 3.0F, Strings.get(54), 0, true);
      // The last icon row is a full cellSize taller than a unit, not a third of cellSize.
      row = DurakUtils.addRelativeLayout(localLinearLayout1, rowWidth, unit + DurakUtils.cellSize, false);
      DurakUtils.addBitmapView(row, 0.0F, 0.0F, unit, unit, R.drawable.ico_wifi, null, true);
      DurakUtils.addTextView(row, textLeft, DurakUtils.density * -3.0F, textWidth, unit + DurakUtils.cellSize / 3.0F, Strings.get(55), 0, true);
      // Two strings joined by four line breaks, passed with a height of 0.
      DurakUtils.addTextView(localLinearLayout1, 0.0F, 0.0F, rowWidth, 0.0F, Strings.get(30) + "\r\n\r\n\r\n\r\n" + Strings.get(31), 0, false);
      DurakUtils.addLinearLayout(localLinearLayout1, DurakUtils.cellSize / 5.0F);
      // The message field is 6.5 units wide and two cells tall.
      this.messageField = DurakUtils.addEditText(localLinearLayout1, 0.0F, 0.0F, unit * 6.5F, DurakUtils.cellSize * 2, false);
      DurakUtils.addLinearLayout(localLinearLayout1, DurakUtils.cellSize / 5.0F);
      // Button id 32 is the one onButtonClick reacts to.
      DurakUtils.addButton(localLinearLayout1, this, unit * 2.0F, 0.0F, unit * 4.5F, DurakUtils.cellSize, 32, R.drawable.but_1);
      DurakUtils.addLinearLayout(localLinearLayout1, unit / 2.0F);
    }
    catch (Throwable localThrowable)
    {
      DurakUtils.logDebug("dA_", localThrowable);
    }
  }
  
  @Override
  public void onButtonClick(View view, int id)
  {
    if (id == 32) {
      try
      {
        // Without a network, toast 27 is shown and no thread starts.
        if (!DurakUtils.isNetworkAvailable())
        {
          DurakUtils.showToast(27, 1);
          return;
        }
        new Thread()
        {
          @Override
          public void run()
          {
            try
            {
              String str = MainMenuPanel.this.messageField.getValue().replace("\r\n", " ").replace("\n", " ");
              // After line breaks become spaces, messages under five characters are dropped
              // without a toast.
              if (str.length() < 5) {
                return;
              }
              // Toast 26 stays unless the response is "00"; then toast 25 is shown and the field
              // is cleared.
              int messageId = 26;
              // The text is URL-encoded as UTF-8 and sent as a1, with a0 set to feed.
              String response = DurakUtils.fetchUrl("log.aspx?a0=feed&a1=" + URLEncoder.encode(str, "utf-8") + "&a2=a2");
              // "00" means the feedback was accepted
              if ((response.length() > 0) && (response.equals("00")))
              {
                messageId = 25;
                // Clearing the field is posted to the main thread because the field is a view.
                new Handler(MainMenuPanel.this.getContext().getMainLooper()).post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    try
                    {
                      MainMenuPanel.this.messageField.setValue("");
                    }
                    catch (Throwable localThrowable)
                    {
                      DurakUtils.logDebug("dA_B3", localThrowable);
                    }
                  }
                });
              }
              DurakUtils.showToast(messageId, 1);
            }
            catch (Throwable localThrowable)
            {
              DurakUtils.logDebug("dA_B2", localThrowable);
            }
          }
        }.start();
      }
      catch (Throwable localThrowable)
      {
        DurakUtils.logDebug("dA_B", localThrowable);
      }
    }
  }
  
  @Override
  public void onDraw(Canvas canvas)
  {
    try
    {
      super.onDraw(canvas);
      if (this.logoBitmap == null) {
        // Variant 1 gets the ico_chi logo and any other variant the ico_pik one.
        this.logoBitmap = BitmapFactory.decodeResource(getResources(), DurakUtils.getAppVariant() == 1 ? R.drawable.ico_chi : R.drawable.ico_pik);
      }
      // The app name and the package's version name are joined by a comma, four spaces and v.
      String str = getContext().getString(R.string.app_name) + ",    v " + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
      float unit = getWidth() / 9.0F;
      float textX = 3.5F * unit;
      // The baselines sit one and two and a half text sizes below unit, since textSize is the
      // paint's text size.
      canvas.drawText(str, textX, (int)(DurakUtils.textSize + unit), this.paint);
      canvas.drawText("Sample Games Co.", textX, (int)(DurakUtils.textSize * 2.5D + unit), this.paint);
      if ((this.logoBitmap == null) || (this.logoBitmap.isRecycled())) {
        return;
      }
      // The logo fills the square from 1 to 2.5 units, to the left of the text, which starts at
      // 3.5 units.
      this.bounds.set((int)unit, (int)unit, (int)(unit * 2.5D), (int)(unit * 2.5D));
      canvas.drawBitmap(this.logoBitmap, null, this.bounds, null);
    }
    catch (Throwable localThrowable)
    {
      DurakUtils.logDebug("dA_D", localThrowable);
    }
  }
}
