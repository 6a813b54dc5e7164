package app.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import ads.overlay.R;
import ads.overlay.DurakUtils;

/**
 * Badge that shows the label for a network type with a small icon, and reports its type to the
 * owner when tapped.
 */
public final class NetworkBadge extends PositionedView {
	
	private int buttonId = 0;
	private String label = "";

	private Bitmap icon = null;
	private final Rect iconBounds = new Rect();

	private Paint paint = null;

	public NetworkBadge ( Context context, View own, float xo, float yo, float w, float h, int id, int imageId ) {
		
		super ( context, own, xo, yo, w, h );
		
		try {

			Resources res = getContext().getResources();
			icon = DurakUtils.decodeResourceScaled ( res, imageId, (int) w, (int) h );
			bounds.set ( 0, 0, (int) w, (int) h );
			
			// The small icon square is inset by cellSize / 6 and sized from the height: with h
			// 60 and cellSize 48 the inset is 8, giving (8, 8, 52, 52).
			iconBounds.set ( DurakUtils.cellSize / 6, DurakUtils.cellSize / 6, (int) (h - DurakUtils.cellSize / 6), (int) (h - DurakUtils.cellSize / 6) );

			buttonId = id;
    		
		} catch ( Throwable err ) { DurakUtils.logDebug ( "tB_", err ); }

	}

	public int getButtonId() {
		
		return buttonId;
		
	}

	/**
	 * The change is posted to the main looper, so this may be called from any thread. getButtonId
	 * returns the old value until the post runs.
	 */
	public void setButtonId ( final int id ) {
		
		Handler mainHandler = new Handler ( getContext().getMainLooper() );
		
		mainHandler.post (

			new Runnable() {
				
				@Override
				public void run() {
					
		    		try {

		    			buttonId = id;
		    			invalidate();
		    		
		    		} catch ( Throwable err ) { DurakUtils.logException ( "tB_SR", err ); }
					
				}
				
			}
			
		);

	}
	
	/**
	 * Posted like setButtonId. The label only shows when Strings.get gives an empty string for the
	 * current type.
	 */
	public void setLabel ( final String lab ) {
		
		Handler mainHandler = new Handler ( getContext().getMainLooper() );
		
		mainHandler.post (

			new Runnable() {
				
				@Override
				public void run() {
					
		    		try {

		    			label = lab;
		    			invalidate();
		    		
		    		} catch ( Throwable err ) { DurakUtils.logException ( "tB_SS", err ); }
					
				}
				
			}
			
		);

	}

	@Override
    public void onDraw ( Canvas canvas ) {

    	try {
    		
    		if ( paint == null ) {

    			paint = new Paint ( Paint.ANTI_ALIAS_FLAG );
    			paint.setStyle ( Paint.Style.FILL );
    		    paint.setTypeface ( Typeface.DEFAULT_BOLD );
    		    paint.setTextSize ( DurakUtils.textSize );
    		    paint.setColor ( -8016 );

    		}
    		
    		if ( icon != null ) {

    			canvas.drawBitmap ( icon, null, bounds, null );

    		}
    		
    		int iconId = 0;
    		int txtl = DurakUtils.cellSize / 5;
    		String txt = Strings.get ( buttonId );

    		// Text for the type wins and the free label is the fallback. With neither, nothing
    		// past the background icon is drawn.
    		if ( txt.length() == 0 ) txt = label;
    		if ( txt.length() == 0 ) return;

			// Types outside 11 to 14 leave iconId at 0.
			switch ( buttonId ) {
			
			case 11 : iconId = R.drawable.ico_andr; break;
			case 12 : iconId = R.drawable.ico_btoo; break;
			case 13 : iconId = R.drawable.ico_inet; break;
			case 14 : iconId = R.drawable.ico_wifi; break;
			
			}
			
			Resources res = getContext().getResources();

			if ( res != null ) {
				
				Bitmap bma = DurakUtils.decodeResourceScaled ( res, iconId, iconBounds.height(), iconBounds.height() );
				
				if ( bma != null ) {
					
	    			canvas.drawBitmap ( bma, null, iconBounds, null );
	    			// Once the small icon is drawn, text starts at the view height, past the icon
	    			// square. Otherwise it starts at cellSize / 5.
	    			txtl = getHeight();
	    			
				}
				
			}

    		// Text size is textSize, so the baseline sits one text height below a cellSize /
    		// 5 margin: with cellSize 50 and textSize 30 that is 40.
    		canvas.drawText ( txt, txtl, DurakUtils.cellSize / 5f + DurakUtils.textSize, paint );

    	} catch ( Throwable err ) { DurakUtils.logDebug ( "tB_D", err ); }

    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent ( MotionEvent event ) {
    	
    	try {

        	switch ( event.getAction() ) {

        	case MotionEvent.ACTION_DOWN :

        		return true;

        	case MotionEvent.ACTION_UP :

        		// owner has to implement ViewIntListener. The tap reports the current buttonId as
        		// the tag.
        		if ( owner != null ) ((ads.overlay.DurakUtils.ViewIntListener) owner).onButtonClick ( this, buttonId );
        		return true;

        	}
        	
    	} catch ( Throwable err ) { DurakUtils.logDebug ( "tB_T", err ); }

		performClick();
    	return false;
    	
    }

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

}
