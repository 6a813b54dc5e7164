package app.ads.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

import ads.overlay.AdRuntime;
import ads.overlay.R;

public class OverlayPanel
  extends RelativeLayout
  implements AdRuntime.ViewIntListener
{
  private Bitmap backgroundBitmap = null;
  protected final Rect bounds = new Rect();
  protected Paint paint = null;
  
  /**
   * Slot picks the panel size; any other slot gives a 0x0 panel. For a 1280x720 board with
   * tableWidth 80, slots 1-5 give 680x680, 720x640, 640x720, 720x720 and 640x360.
   */
  protected OverlayPanel(int slot)
  {
    super(AdRuntime.gameContext.getContext());
    try
    {
      // start from the shorter side of the board and size the panel by slot
      float height = AdRuntime.boardWidth < AdRuntime.boardHeight ? AdRuntime.boardWidth : AdRuntime.boardHeight;
      float width;
      switch (slot)
      {
      case 1: 
        width = height - AdRuntime.tableWidth / 2.0F;
        height -= AdRuntime.tableWidth / 2.0F;
        break;
      case 2: 
        width = height;
        height -= AdRuntime.tableWidth;
        break;
      case 3: 
        width = height - AdRuntime.tableWidth;
        break;
      case 4: 
        width = height;
        break;
      case 5: 
        width = height - AdRuntime.tableWidth;
        height = 4.5F * AdRuntime.tableWidth;
        break;
      default: 
        width = 0.0F;
        height = 0.0F;
        break;
      }
      // Starts just past the right edge of the board, off screen, so animateSlide(true) can slide
      // it in from there.
      setX(AdRuntime.boardWidth);
      setY((AdRuntime.boardHeight - height) / 2.0F);
      int layoutWidth = (int)width;
      int layoutHeight = (int)height;
      setLayoutParams(new RelativeLayout.LayoutParams(layoutWidth, layoutHeight));
      // Lays out right away so getWidth() and getHeight() return the final size inside subclass
      // constructors, which size their children from them.
      layout(0, 0, layoutWidth, layoutHeight);
      setBackgroundColor(-16744448);
      // The panel's own background is only decoded when AdRuntime has a background bitmap, and it
      // is scaled to the panel's layout size.
      if (AdRuntime.backgroundBitmap != null) {
        this.backgroundBitmap = AdRuntime.decodeResourceScaled(getContext().getResources(), R.drawable.dlg, layoutWidth, layoutHeight);
      }
      if (AdRuntime.gameContext != null)
      {
        AdRuntime.gameContext.addView(this);
        AdRuntime.gameContext.bringChildToFront(this);
      }
    }
    catch (Throwable localThrowable)
    {
      // Any failure is only logged, so a subclass may get a panel that is only partly set up.
      AdRuntime.logDebug("d_", localThrowable);
    }
  }
  
  /**
   * Removes just one dialog per call: the first non-null one in the order knock, score, rotation,
   * mode, settings. Its field is cleared, so the next call moves on to the next dialog.
   */
  private void removeTopView()
  {
    try
    {
      if (AdRuntime.gameContext.knockDialog != null)
      {
        AdRuntime.gameContext.removeView(AdRuntime.gameContext.knockDialog);
        AdRuntime.gameContext.knockDialog = null;
      }
      else if (AdRuntime.gameContext.scoreDialog != null)
      {
        AdRuntime.gameContext.removeView(AdRuntime.gameContext.scoreDialog);
        AdRuntime.gameContext.scoreDialog = null;
      }
      else if (AdRuntime.gameContext.rotationDialog != null)
      {
        AdRuntime.gameContext.removeView(AdRuntime.gameContext.rotationDialog);
        AdRuntime.gameContext.rotationDialog = null;
      }
      else if (AdRuntime.gameContext.modeDialog != null)
      {
        AdRuntime.gameContext.removeView(AdRuntime.gameContext.modeDialog);
        AdRuntime.gameContext.modeDialog = null;
      }
      else if (AdRuntime.gameContext.settingsDialog != null)
      {
        AdRuntime.gameContext.removeView(AdRuntime.gameContext.settingsDialog);
        AdRuntime.gameContext.settingsDialog = null;
      }
    }
    catch (Throwable localThrowable)
    {
      AdRuntime.logDebug("d_R", localThrowable);
    }
  }
  
  /**
   * Slides between the right edge of the board and a centered X position. For a board 1280 wide
   * and a panel 720 wide, that is between 1280 and 280.
   */
  public void animateSlide(boolean show)
  {
    try
    {
      if (!show) {
        // Subclasses stop their work (keyboard, recorder) before the slide-out starts.
        prepareHide();
      }
      int startX;
      int endX;
      if (show)
      {
        startX = AdRuntime.boardWidth;
        endX = (AdRuntime.boardWidth - getWidth()) / 2;
      }
      else
      {
        startX = (AdRuntime.boardWidth - getWidth()) / 2;
        endX = AdRuntime.boardWidth;
      }
      AnimatorSet anim = new AnimatorSet();
      // The duration gets shorter as cardScale grows.
      anim.setDuration(250 / AdRuntime.cardScale);
      anim.play(ObjectAnimator.ofFloat(this, "X", new float[] { startX, endX }));
      if (!show) {
        anim.addListener(new AnimatorListenerAdapter()
        {
          @Override
          public void onAnimationEnd(Animator animator)
          {
            try
            {
              OverlayPanel.this.removeTopView();
            }
            catch (Throwable localThrowable)
            {
              OverlayPanel.this.removeTopView();
            }
          }
        });
      }
      anim.start();
    }
    catch (Throwable localThrowable)
    {
      AdRuntime.logDebug("d_S", localThrowable);
      // If the animator fails, the panel jumps to its end position, and a hide still removes the
      // dialog.
      setX(show ? (AdRuntime.boardWidth - getWidth()) / 2.0F : AdRuntime.boardWidth);
      if (!show) {
        removeTopView();
      }
    }
  }
  
  @Override
  public void onClick(View paramView, int paramInt) {}
  
  @Override
  public void onDraw(Canvas paramCanvas)
  {
    try
    {
      // The paint is made once and shared with subclasses, which draw their text with it; its text
      // size is screenWidth.
      if (this.paint == null)
      {
        this.paint = new Paint(1);
        this.paint.setTypeface(Typeface.DEFAULT_BOLD);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTextSize(AdRuntime.screenWidth);
        this.paint.setColor(-8016);
      }
      int width = getWidth();
      int height = getHeight();
      if (this.backgroundBitmap != null)
      {
        // A recycled bitmap can't be drawn, so nothing is painted in that case.
        if (!this.backgroundBitmap.isRecycled())
        {
          this.bounds.set(0, 0, width, height);
          paramCanvas.drawBitmap(this.backgroundBitmap, null, this.bounds, null);
        }
      }
      else
      {
        // no background image: draw a light and a dark frame edge
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(AdRuntime.density2 * 2.0F);
        this.paint.setColor(-16736256);
        // Each edge is inset by density2, so a stroke 2*density2 wide stays inside the view. The
        // top and left edges use the first color, the bottom and right edges the second.
        paramCanvas.drawLine(AdRuntime.density2, AdRuntime.density2, AdRuntime.density2, height - AdRuntime.density2 * 2.0F, this.paint);
        paramCanvas.drawLine(AdRuntime.density2, AdRuntime.density2, width - AdRuntime.density2 * 2.0F, AdRuntime.density2, this.paint);
        this.paint.setColor(-16760832);
        paramCanvas.drawLine(width - AdRuntime.density2, height - AdRuntime.density2, width - AdRuntime.density2, AdRuntime.density2, this.paint);
        paramCanvas.drawLine(width - AdRuntime.density2, height - AdRuntime.density2, AdRuntime.density2, height - AdRuntime.density2, this.paint);
      }
    }
    catch (Throwable localThrowable)
    {
      AdRuntime.logDebug("d_D", localThrowable);
    }
  }
  
  public void onShown() {}
  
  public void prepareHide() {}
  
  protected void setActive(boolean paramBoolean) {}
  
  public void setCaption(String paramString) {}
}
