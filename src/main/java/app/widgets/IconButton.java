/*
 * A PositionedView that draws one square icon and, when it is released, acts according to which
 * icon it shows. The constructor picks the icon resource, swapping chat for audio when both
 * permissions are granted, then decodes it as a cellSize square and sets its bounds. onTouchEvent
 * claims the down event so that the up event follows. On up it ignores the tap while the game
 * context is missing or busy; otherwise it opens settings, shows a toast when deviceKind is 0, or
 * opens chat in text or audio mode.
 */
package app.widgets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import ads.overlay.R;
import ads.overlay.DurakUtils;

public final class IconButton extends PositionedView {

	private int iconRes = 0;
	private Bitmap icon = null;

	public IconButton (Context context, int ires) {
		
		// The view starts with no owner and a zero position and size.
		super ( context, null, 0, 0, 0, 0 );
    		
		try {

			iconRes = ires;

			// the chat button becomes the audio one once storage and microphone access are granted
			if ( iconRes == R.drawable.but_chat &&
					android.support.v4.content.ContextCompat.checkSelfPermission (
							DurakUtils.gameContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED && 
					android.support.v4.content.ContextCompat.checkSelfPermission (
							DurakUtils.gameContext.getContext(), Manifest.permission.RECORD_AUDIO ) == PackageManager.PERMISSION_GRANTED ) iconRes = R.drawable.but_audi;
			
			// The icon is decoded as a cellSize square. Bounds is a square of side cellSize
			// that starts cellSize from the left: with cellSize 48 it is (48, 0, 96, 48).
			icon = DurakUtils.decodeResourceScaled ( getContext().getResources(), iconRes, DurakUtils.cellSize, DurakUtils.cellSize );

			bounds.set ( DurakUtils.cellSize, 0, DurakUtils.cellSize + DurakUtils.cellSize, DurakUtils.cellSize );
    		
		} catch ( Throwable err ) { DurakUtils.logDebug ( "tBo_", err ); }

	}

	@Override
    public void onDraw ( Canvas canvas ) {
		
    	try {
    		
    		// A null source rect scales the whole bitmap into bounds.
    		if ( icon != null ) canvas.drawBitmap ( icon, null, bounds, null );

    	} catch ( Throwable err ) { DurakUtils.logDebug ( "tBo_D", err ); }
    	
    }

	@SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent ( MotionEvent event ) {
		
    	try {

        	switch ( event.getAction() ) {

        	case MotionEvent.ACTION_DOWN :

        		// Returning true on down is what lets this view receive the matching up event.
        		return true;

        	case MotionEvent.ACTION_UP :

        		// performClick runs before the busy check, so the click is reported even when the
        		// tap is then ignored.
        		performClick();

        		if ( DurakUtils.gameContext == null || DurakUtils.gameContext.isBusy() ) return true;

        		if ( iconRes == R.drawable.but_opts ) {

        			DurakUtils.gameContext.showSettingsDialog();

        		} else {

        			// The options check comes first, so deviceKind 0 blocks only the two chat
        			// modes.
        			if ( DurakUtils.deviceKind == 0 )
        				
        				DurakUtils.showToast ( 67, 1 );

        			else if ( iconRes == R.drawable.but_chat ) {
        			
        				DurakUtils.gameContext.openChat ( false );

        			} else if ( iconRes == R.drawable.but_audi ) {

        				DurakUtils.gameContext.openChat ( true );

        			}

        		}

            	return true;

        	}
        	
    	} catch ( Throwable err ) { DurakUtils.logDebug ( "tBo_T", err ); }
    	
   		// Moves, cancels and caught exceptions all return false.
   		return false;
    	
    }

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

}
