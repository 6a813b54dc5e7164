/*
 * Shows a chat panel that either takes a typed message or records a short voice clip, then sends
 * it as bytes over the game's sockets to other seats. The constructor picks the mode. It either
 * sets up a text field with the keyboard or starts a recording thread, and then adds the send
 * buttons. That thread and onDraw share tick, recording and recorder, and each tick redraws a
 * blinking icon and a moving dot. onButtonClick builds a seat header, sends the message on a new
 * thread and slides the panel away. prepareHide stops any recording still running.
 */
package app.ads.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ads.overlay.DurakUtils;
import ads.overlay.R;
import chi.gb.dn.discovery.GameLink;
import app.widgets.InputField;
import app.widgets.Strings;

import java.io.File;
import java.io.FileInputStream;

public final class ChatPanel
  extends OverlayPanel
{
  /**
   * Chosen once in the constructor; onDraw, onButtonClick and prepareHide each branch on it.
   */
  private boolean audioMode;
  /**
   * Dot drawn along the progress bar in audio mode; it is decoded on the recording thread, so
   * onDraw skips it until then.
   */
  private Bitmap dotBitmap;
  /**
   * Set only in text mode; onButtonClick and prepareHide read it only when audioMode is false.
   */
  private InputField inputField;
  /**
   * Held by the recording thread until onButtonClick or prepareHide stops and releases it;
   * whichever does so sets it to null so the others skip it.
   */
  private MediaRecorder recorder;
  /**
   * Cleared by onButtonClick and prepareHide to end the recording loop before its 11 ticks.
   */
  private boolean recording;
  /**
   * Half-second steps recorded so far, from 0 to 11; onDraw uses it for the blink and the dot
   * position.
   */
  private int tick;
  /**
   * Icon drawn at the top left; in audio mode it stays null until the recording thread decodes it,
   * so nothing shows before then.
   */
  private Bitmap toggleBitmap = null;
  
  public ChatPanel(boolean audio)
  {
    // Slot 1 gives a square panel, cellSize/2 smaller than the shorter board side.
    super(1);
    this.dotBitmap = null;
    this.audioMode = false;
    this.recording = false;
    this.tick = 0;
    this.recorder = null;
    float unit;
    try
    {
      // A ninth of the panel width is the layout unit for every control; with a width of 720 it is
      // 80.
      unit = getWidth() / 9.0F;
      this.audioMode = audio;
      if (!this.audioMode)
      {
        float fieldLeft = unit * 4.0F;
        // The field starts four units across and one unit down, and is four units wide and one and
        // a half units tall.
        this.inputField = DurakUtils.addEditText(this, fieldLeft, unit, fieldLeft, unit * 1.5F, true);
        this.toggleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.but_chat2);
        // Focus and the soft keyboard are requested half a second later on the main thread, not
        // while the panel is still being built.
        new Handler(getContext().getMainLooper()).postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              ChatPanel.this.inputField.setFocusableInTouchMode(true);
              if (ChatPanel.this.inputField.requestFocus())
              {
                InputMethodManager localInputMethodManager = (InputMethodManager)ChatPanel.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (localInputMethodManager != null)
                {
                  localInputMethodManager.showSoftInput(ChatPanel.this.inputField, 0, null);
                  ChatPanel.this.inputField.requestFocus();
                }
              }
            }
            catch (Throwable localThrowable)
            {
              DurakUtils.logDebug("dC_imm", localThrowable);
            }
          }
        }, 500L);
      }
      else
      {
        // Recording runs on its own thread because it sleeps between ticks; redraws are posted
        // back to the main thread.
        new Thread()
        {
          @Override
          public void run()
          {
            try
            {
              // Any clip left at the output path is deleted first, so an older clip is not sent in
              // place of this one.
              File file = new File(DurakUtils.autoPlayOffPath);
              if (file.exists()) {
                file.delete();
              }
              try
              {
                // Waits a second before loading the icons and starting the recorder.
                Thread.sleep(1000L);
              }
              catch (Throwable localThrowable) {}
              ChatPanel.this.toggleBitmap = BitmapFactory.decodeResource(ChatPanel.this.getResources(), R.drawable.but_audi2);
              ChatPanel.this.dotBitmap = BitmapFactory.decodeResource(ChatPanel.this.getContext().getResources(), R.drawable.dot);
              // The recorder writes a mono clip at 24000 bits per second and 44100 samples per
              // second to the same path onButtonClick reads.
              ChatPanel.this.recorder = new MediaRecorder();
              ChatPanel.this.recorder.setAudioSource(1);
              ChatPanel.this.recorder.setOutputFormat(2);
              ChatPanel.this.recorder.setAudioEncoder(3);
              ChatPanel.this.recorder.setAudioChannels(1);
              ChatPanel.this.recorder.setAudioEncodingBitRate(24000);
              ChatPanel.this.recorder.setAudioSamplingRate(44100);
              ChatPanel.this.recorder.setOutputFile(DurakUtils.autoPlayOffPath);
              try
              {
                ChatPanel.this.recorder.prepare();
                ChatPanel.this.recorder.start();
                ChatPanel.this.recording = true;
                ChatPanel.this.tick = 0;
                // record for at most 11 half-second ticks, redrawing the progress each tick
                while ((ChatPanel.this.tick < 11) && (ChatPanel.this.recording))
                {
                  new Handler(ChatPanel.this.getContext().getMainLooper()).post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      try
                      {
                        ChatPanel.this.invalidate();
                      }
                      catch (Throwable localThrowable)
                      {
                        DurakUtils.logDebug("dC_2", localThrowable);
                      }
                    }
                  });
                  try
                  {
                    Thread.sleep(500L);
                  }
                  catch (Throwable localThrowable) {}
                  // tick grows after the sleep, so the first redraw shows tick 0 and the last one
                  // posted shows tick 10, the dot's end position.
                  ChatPanel.this.tick++;
                }
              }
              catch (Throwable localThrowable)
              {
                DurakUtils.logDebug("dC_mR", localThrowable);
              }
              // If onButtonClick or prepareHide already released the recorder, there is nothing left to
              // stop.
              if (ChatPanel.this.recorder == null) {
                return;
              }
            }
            catch (Throwable localThrowable)
            {
              DurakUtils.logException("dC_1", localThrowable);
              return;
            }
            try
            {
              // Reached when the recorder is still set after the loop, as after all 11 ticks; the
              // send button then reads the finished file.
              ChatPanel.this.recorder.stop();
              ChatPanel.this.recorder.release();
              ChatPanel.this.recorder = null;
            }
            catch (Throwable localThrowable) {}
          }
        }.start();
      }
    }
    catch (Throwable localThrowable)
    {
      DurakUtils.logDebug("dC_", localThrowable);
      // Any failure in the mode setup returns here, so no send buttons are added.
      return;
    }
    try
    {
      // The buttons start below the icon row and each one moves the next down by 1.2 cellSize.
      float top = (float)(unit * 2.5D + DurakUtils.cellSize / 5);
      // With unit 80 and cellSize 80, the first button sits at 216 and later ones at 312, 408 and
      // 504. The all-seats button is added only when seat four is in play.
      if (DurakUtils.hand4.inPlay)
      {
        float buttonLeft = unit * 4.0F;
        // Id 37 falls into onButtonClick's default case, so this button sends to every seat.
        DurakUtils.addButton(this, this, buttonLeft, top, buttonLeft, DurakUtils.cellSize, 37, R.drawable.but_1);
        top += DurakUtils.cellSize * 1.2F;
      }
      // One button per connected seat, skipping the seat given by getMyHand, which onButtonClick uses
      // as the own seat.
      if ((DurakUtils.getMyHand() != 1) && (DurakUtils.hand1.inPlay))
      {
        float buttonLeft = unit * 4.0F;
        // Each seat button carries the label text of that seat's slot view, and the drawables
        // alternate between two images.
        DurakUtils.addButton(this, this, buttonLeft, top, buttonLeft, DurakUtils.cellSize, 33, R.drawable.but_2).setLabel(DurakUtils.gameContext.slotView1.getLabelText());
        top += DurakUtils.cellSize * 1.2F;
      }
      if ((DurakUtils.getMyHand() != 2) && (DurakUtils.hand2.inPlay))
      {
        float buttonLeft = unit * 4.0F;
        DurakUtils.addButton(this, this, buttonLeft, top, buttonLeft, DurakUtils.cellSize, 34, R.drawable.but_1).setLabel(DurakUtils.gameContext.slotView2.getLabelText());
        top += DurakUtils.cellSize * 1.2F;
      }
      if ((DurakUtils.getMyHand() != 3) && (DurakUtils.hand3.inPlay))
      {
        float buttonLeft = unit * 4.0F;
        DurakUtils.addButton(this, this, buttonLeft, top, buttonLeft, DurakUtils.cellSize, 35, R.drawable.but_2).setLabel(DurakUtils.gameContext.slotView3.getLabelText());
        top += DurakUtils.cellSize * 1.2F;
      }
      if ((DurakUtils.getMyHand() != 4) && (DurakUtils.hand4.inPlay))
      {
        float buttonLeft = unit * 4.0F;
        // The last seat button does not move top, since no button follows it.
        DurakUtils.addButton(this, this, buttonLeft, top, buttonLeft, DurakUtils.cellSize, 36, R.drawable.but_1).setLabel(DurakUtils.gameContext.slotView4.getLabelText());
      }
    }
    catch (Throwable localThrowable)
    {
      DurakUtils.logDebug("dC_", localThrowable);
    }
  }
  
  @Override
  public void onButtonClick(View view, final int id)
  {
    // The turn flag is read before the sending thread starts and is written back at the end of
    // this method.
    final boolean myTurn = DurakUtils.gameContext.myTurn;
    new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          // header: own seat, then the target seat ("0" for everyone)
          StringBuilder builder;
          // Button ids 33 to 36 address seats one to four; any other id, such as 37, gives target
          // 0. For own seat 2 and id 33, the header is "2_1_".
          switch (id)
          {
          case 33: 
            builder = new StringBuilder();
            builder.append(DurakUtils.getMyHand());
            builder.append("_1_");
            break;
          case 34: 
            builder = new StringBuilder();
            builder.append(DurakUtils.getMyHand());
            builder.append("_2_");
            break;
          case 35: 
            builder = new StringBuilder();
            builder.append(DurakUtils.getMyHand());
            builder.append("_3_");
            break;
          case 36: 
            builder = new StringBuilder();
            builder.append(DurakUtils.getMyHand());
            builder.append("_4_");
            break;
          default: 
            builder = new StringBuilder();
            builder.append(DurakUtils.getMyHand());
            builder.append("_0_");
            break;
          }
          String header = builder.toString();
          byte[] bytes;
          if (!ChatPanel.this.audioMode)
          {
            // Line breaks become spaces and the text is trimmed. An empty message sends nothing,
            // though the panel still slides away.
            String text = ChatPanel.this.inputField.getValue().replace("\r\n", " ").replace("\n", " ").trim();
            if (text.length() == 0) {
              return;
            }
            // For own seat 2, target 1 and the text hi, the payload is the bytes of "chat_2_1_hi".
            bytes = ("chat_" + header + text).getBytes();
          }
          else
          {
            // Stopping here ends the clip early; stop throws when nothing was recorded, and
            // release still runs.
            if (ChatPanel.this.recorder != null) {
              try
              {
                try { ChatPanel.this.recorder.stop(); } catch (Throwable nothingRecorded) {}
                ChatPanel.this.recorder.release();
                ChatPanel.this.recorder = null;
              }
              catch (Throwable localThrowable) {}
            }
            // Clearing recording ends the loop on the recording thread, which then finds recorder
            // null and returns.
            ChatPanel.this.recording = false;
            File file = new File(DurakUtils.autoPlayOffPath);
            // No file means nothing was recorded, so nothing is sent.
            if (!file.exists()) {
              return;
            }
            int length = (int)file.length();
            FileInputStream stream = new FileInputStream(file);
            // 9-byte text prefix followed by the recorded audio
            String prefix = "audi_" + header;
            // The nine prefix bytes are "audi_" plus a four-character header such as "2_1_"; the
            // clip's bytes follow from index 9.
            bytes = new byte[length + 9];
            for (int i = 0; i < 9; i++) {
              bytes[i] = (byte)prefix.charAt(i);
            }
            stream.read(bytes, 9, length);
            stream.close();
          }
          Object link;
          // In deviceKind 2, everything goes through socketA.
          if (DurakUtils.deviceKind == 2)
          {
            link = DurakUtils.socketA;
          }
          else if (DurakUtils.getMyHand() == 1)
          {
            // With own seat 1 the message fans out: character 2 of the header is the target digit,
            // and target 0 goes to sockets B, C and D. For target 3, only socket C gets it and the
            // method returns.
            char target = header.charAt(2);
            if ((target == '2') || (target == '0')) {
              GameLink.sendBytesToSocket(true, bytes, DurakUtils.socketB);
            }
            if ((target == '3') || (target == '0')) {
              GameLink.sendBytesToSocket(true, bytes, DurakUtils.socketC);
            }
            if ((target != '4') && (target != '0')) {
              return;
            }
            link = DurakUtils.socketD;
          }
          else
          {
            // Any other own seat sends only to socketA, whatever the target.
            link = DurakUtils.socketA;
          }
          GameLink.sendBytesToSocket(true, bytes, link);
        }
        catch (Throwable localThrowable)
        {
          DurakUtils.logException("dC_Bt", localThrowable);
        }
      }
    }.start();
    DurakUtils.gameContext.myTurn = myTurn;
    // Sliding out also calls prepareHide, which stops any recording still running, and then
    // removes the top dialog when the slide ends.
    animateSlide(false);
  }
  
  @Override
  public void prepareHide()
  {
    if (!this.audioMode)
    {
      // The keyboard is hidden after the same half-second delay used to show it.
      new Handler(getContext().getMainLooper()).postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            InputMethodManager localInputMethodManager = (InputMethodManager)ChatPanel.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (localInputMethodManager != null) {
              localInputMethodManager.hideSoftInputFromWindow(ChatPanel.this.inputField.getWindowToken(), 0);
            }
          }
          catch (Throwable localThrowable)
          {
            DurakUtils.logDebug("dC_C", localThrowable);
          }
        }
      }, 500L);
    }
    else
    {
      // Works on a local copy of the field, because the recording thread and onButtonClick also
      // clear it.
      MediaRecorder currentRecorder = this.recorder;
      if (currentRecorder != null) {
        try
        {
          // stop throws when nothing was recorded yet; the recorder is released all the same.
          try { currentRecorder.stop(); } catch (Throwable nothingRecorded) {}
          currentRecorder.release();
          this.recorder = null;
          // Clearing recording ends the tick loop early on the recording thread.
          this.recording = false;
        }
        catch (Throwable localThrowable) {}
      }
    }
  }
  
  @Override
  public void onDraw(Canvas canvas)
  {
    try
    {
      super.onDraw(canvas);
      float unit = getWidth() / 9.0F;
      if (!this.audioMode)
      {
        if (this.toggleBitmap != null)
        {
          // The icon fills the square from 1 to 2.5 units; with unit 80, that is 80 to 200.
          this.bounds.set((int)unit, (int)unit, (int)(unit * 2.5D), (int)(unit * 2.5D));
          canvas.drawBitmap(this.toggleBitmap, null, this.bounds, null);
        }
      }
      else
      {
        // blink the icon while recording
        if ((this.toggleBitmap != null) && (this.tick % 2 == 0))
        {
          // Even ticks draw the icon and odd ticks leave it out, so it flashes once a second.
          this.bounds.set((int)unit, (int)unit, (int)(unit * 2.5D), (int)(unit * 2.5D));
          canvas.drawBitmap(this.toggleBitmap, null, this.bounds, null);
        }
        float barLeft = unit * 4.0F;
        // The dot moves in 10 steps from 4 units to 8 units minus its own width. With unit 80 and
        // cellSize 80: step is 28, and at tick 10 the dot spans 600 to 640, the end of the bar.
        float step = (barLeft - DurakUtils.cellSize / 2.0F) / 10.0F;
        float dotX = barLeft + this.tick * step;
        float barY = unit * 1.5F;
        // The bar runs from 4 to 8 units across and 8 density units above and below barY, which is
        // 1.5 units down.
        DurakUtils.drawCorners(barLeft, barY - DurakUtils.density * 8.0F, unit * 8.0F, DurakUtils.density * 8.0F + barY, canvas, this.bounds);
        if (this.dotBitmap != null)
        {
          this.bounds.set((int)dotX, (int)(barY - DurakUtils.cellSize / 2), (int)(dotX + DurakUtils.cellSize / 2), (int)(barY + DurakUtils.cellSize / 2));
          canvas.drawBitmap(this.dotBitmap, null, this.bounds, null);
        }
      }
      String str = Strings.get(32) + ":";
      // The label sits cellSize/5 below the top of the first button, one text size down.
      canvas.drawText(str, unit, (int)(unit * 2.5D + DurakUtils.cellSize / 5.0F * 2.0F + DurakUtils.textSize), this.paint);
    }
    catch (Throwable localThrowable)
    {
      DurakUtils.logDebug("dC_D", localThrowable);
    }
  }
}
