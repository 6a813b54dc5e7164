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

import ads.overlay.DurakUtils;
import ads.overlay.R;

public class OverlayPanel
  extends RelativeLayout
  implements DurakUtils.ViewIntListener
{
  private Bitmap backgroundBitmap = null;
  protected final Rect bounds = new Rect();
  protected Paint paint = null;
  
  /**
   * Slot picks the panel size; any other slot gives a 0x0 panel. For a 1280x720 board with
   * cellSize 80, slots 1-5 give 680x680, 720x640, 640x720, 720x720 and 640x360.
   */
  protected OverlayPanel(int slot)
  {
    super(DurakUtils.gameContext.getContext());
    try
    {
      // start from the shorter side of the board and size the panel by slot
      float height = DurakUtils.boardWidth < DurakUtils.boardHeight ? DurakUtils.boardWidth : DurakUtils.boardHeight;
      float width;
      switch (slot)
      {
      case 1: 
        width = height - DurakUtils.cellSize / 2.0F;
        height -= DurakUtils.cellSize / 2.0F;
        break;
      case 2: 
        width = height;
        height -= DurakUtils.cellSize;
        break;
      case 3: 
        width = height - DurakUtils.cellSize;
        break;
      case 4: 
        width = height;
        break;
      case 5: 
        width = height - DurakUtils.cellSize;
        height = 4.5F * DurakUtils.cellSize;
        break;
      default: 
        width = 0.0F;
        height = 0.0F;
        break;
      }
      // Starts just past the right edge of the board, off screen, so animateSlide(true) can slide
      // it in from there.
      setX(DurakUtils.boardWidth);
      setY((DurakUtils.boardHeight - height) / 2.0F);
      int layoutWidth = (int)width;
      int layoutHeight = (int)height;
      setLayoutParams(new RelativeLayout.LayoutParams(layoutWidth, layoutHeight));
      // Lays out right away so getWidth() and getHeight() return the final size inside subclass
      // constructors, which size their children from them.
      layout(0, 0, layoutWidth, layoutHeight);
      setBackgroundColor(-16744448);
      // The panel's own background is only decoded when DurakUtils has a background bitmap, and it
      // is scaled to the panel's layout size.
      if (DurakUtils.backgroundBitmap != null) {
        this.backgroundBitmap = DurakUtils.decodeResourceScaled(getContext().getResources(), R.drawable.dlg, layoutWidth, layoutHeight);
      }
      if (DurakUtils.gameContext != null)
      {
        DurakUtils.gameContext.addView(this);
        DurakUtils.gameContext.bringChildToFront(this);
      }
    }
    catch (Throwable localThrowable)
    {
      // Any failure is only logged, so a subclass may get a panel that is only partly set up.
      DurakUtils.logDebug("d_", localThrowable);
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
      if (DurakUtils.gameContext.knockDialog != null)
      {
        DurakUtils.gameContext.removeView(DurakUtils.gameContext.knockDialog);
        DurakUtils.gameContext.knockDialog = null;
      }
      else if (DurakUtils.gameContext.adDialog != null)
      {
        DurakUtils.gameContext.removeView(DurakUtils.gameContext.adDialog);
        DurakUtils.gameContext.adDialog = null;
      }
      else if (DurakUtils.gameContext.statsDialog != null)
      {
        DurakUtils.gameContext.removeView(DurakUtils.gameContext.statsDialog);
        DurakUtils.gameContext.statsDialog = null;
      }
      else if (DurakUtils.gameContext.modeDialog != null)
      {
        DurakUtils.gameContext.removeView(DurakUtils.gameContext.modeDialog);
        DurakUtils.gameContext.modeDialog = null;
      }
      else if (DurakUtils.gameContext.settingsDialog != null)
      {
        DurakUtils.gameContext.removeView(DurakUtils.gameContext.settingsDialog);
        DurakUtils.gameContext.settingsDialog = null;
      }
    }
    catch (Throwable localThrowable)
    {
      DurakUtils.logDebug("d_R", localThrowable);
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
        startX = DurakUtils.boardWidth;
        endX = (DurakUtils.boardWidth - getWidth()) / 2;
      }
      else
      {
        startX = (DurakUtils.boardWidth - getWidth()) / 2;
        endX = DurakUtils.boardWidth;
      }
      AnimatorSet anim = new AnimatorSet();
      // The duration gets shorter as speed grows.
      anim.setDuration(250 / DurakUtils.speed);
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
      DurakUtils.logDebug("d_S", localThrowable);
      // If the animator fails, the panel jumps to its end position, and a hide still removes the
      // dialog.
      setX(show ? (DurakUtils.boardWidth - getWidth()) / 2.0F : DurakUtils.boardWidth);
      if (!show) {
        removeTopView();
      }
    }
  }
  
  @Override
  public void onButtonClick(View view, int id) {}
  
  @Override
  public void onDraw(Canvas canvas)
  {
    try
    {
      // The paint is made once and shared with subclasses, which draw their text with it; its text
      // size is textSize.
      if (this.paint == null)
      {
        this.paint = new Paint(1);
        this.paint.setTypeface(Typeface.DEFAULT_BOLD);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTextSize(DurakUtils.textSize);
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
          canvas.drawBitmap(this.backgroundBitmap, null, this.bounds, null);
        }
      }
      else
      {
        // no background image: draw a light and a dark frame edge
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(DurakUtils.density * 2.0F);
        this.paint.setColor(-16736256);
        // Each edge is inset by density, so a stroke 2*density wide stays inside the view. The
        // top and left edges use the first color, the bottom and right edges the second.
        canvas.drawLine(DurakUtils.density, DurakUtils.density, DurakUtils.density, height - DurakUtils.density * 2.0F, this.paint);
        canvas.drawLine(DurakUtils.density, DurakUtils.density, width - DurakUtils.density * 2.0F, DurakUtils.density, this.paint);
        this.paint.setColor(-16760832);
        canvas.drawLine(width - DurakUtils.density, height - DurakUtils.density, width - DurakUtils.density, DurakUtils.density, this.paint);
        canvas.drawLine(width - DurakUtils.density, height - DurakUtils.density, DurakUtils.density, height - DurakUtils.density, this.paint);
        // The shared paint goes back to the filled text color that subclasses draw with.
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(-8016);
      }
    }
    catch (Throwable localThrowable)
    {
      DurakUtils.logDebug("d_D", localThrowable);
    }
  }
  
  public void onShown() {}
  
  public void prepareHide() {}
  
  protected void setActive(boolean active) {}
  
  public void setCaption(String caption) {}
}
