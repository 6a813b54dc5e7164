/*
 * An ImageView that holds one bitmap, decoded to a fixed size given at construction, and draws a
 * border along its edges once selected. setBitmapResource decodes a resource at the stored width
 * and height and hands the result to setBitmap, which stores it, gives it to the ImageView and
 * redraws. onDraw draws nothing while no usable bitmap is held, then adds the border when select
 * has been called. getBitmap hides the shared male and female avatars by returning null for them.
 */
package app.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import ads.overlay.DurakUtils;

public final class BitmapView extends android.widget.ImageView {

	public BitmapView ( float w, float h ) {
		
		super ( DurakUtils.gameContext.getContext() );

		try {
			
			// Fractions are truncated: 47.9 becomes 47. These values set the decode size and the
			// border corners, not the view's layout size.
			width = (int) w;
			height = (int) h;

		} catch ( Throwable err ) { DurakUtils.logDebug ( "tIv_", err ); }

	}

    public void select() {

    	try {
    		
    		// Selection only ever turns on; nothing in this class clears it.
    		selected = true;
    		invalidate();
    		
    	} catch ( Throwable err ) { DurakUtils.logDebug ( "tIv_F", err ); }

    }

    public void setBitmapResource ( int resId ) {
    	
    	try {
    		
			Resources res = getContext().getResources();
			bitmap = DurakUtils.decodeResourceScaled ( res, resId, width, height );
			if ( bitmap != null ) setBitmap ( bitmap );

    	} catch ( Throwable err ) { DurakUtils.logDebug ( "tIv_IR", err ); }
    	
    }
    
   	public void setBitmap ( Bitmap value ) {
		
		try {

			// A null clears the image. A recycled bitmap is reported and rejected, which keeps the
			// previous bitmap and skips the redraw.
			if ( value == null ) {
				
				bitmap = null;

			} else if ( value.isRecycled() ) {

				DurakUtils.reportError ( "tIv_IB2", "else" );
				return;

			} else bitmap = value;
   			
   			setImageBitmap ( bitmap );
			invalidate();
		
		} catch ( Throwable err ) { DurakUtils.logDebug ( "tIv_Sb", err ); }
		
    }

   	public Bitmap getBitmap() {
		
		Bitmap result = null;

		try {

			// This is an identity check, so only the shared avatar objects themselves are hidden.
			if ( bitmap != DurakUtils.maleAvatar && bitmap != DurakUtils.femaleAvatar ) result = bitmap;

		} catch ( Throwable err ) { DurakUtils.logDebug ( "tIv_Gb", err ); }
		
		return result;

    }
   	
    @Override
    public void onDraw ( Canvas canvas ) {
    	
		try {

			// Without a live bitmap even the ImageView's own drawing is skipped.
			if ( bitmap == null ) return;
			if ( bitmap.isRecycled() ) return;

			super.onDraw ( canvas );

			if ( selected ) {
				
				// The paint is built once, on the first selected draw, with a stroke of 2 density
				// units.
				if ( borderPaint == null ) {
					
					borderPaint = new Paint ( Paint.ANTI_ALIAS_FLAG );
					borderPaint.setStyle ( Paint.Style.STROKE );
		    	    borderPaint.setStrokeWidth ( DurakUtils.density * 2 );
		    	    borderPaint.setColor ( -16752640 );

				}
				
				// The border's corners come from the constructor's width and height, not from the
				// measured view size.
				canvas.drawLine ( 0, 0, 0, height, borderPaint );
				canvas.drawLine ( 0, 0, width, 0, borderPaint );
				canvas.drawLine ( width, height, width, 0, borderPaint );
				canvas.drawLine ( width, height, 0, height, borderPaint );

			}

		} catch ( Throwable err ) { DurakUtils.logDebug ( "tIv_D", err ); }

    }

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	public Bitmap bitmap = null;

	private Paint borderPaint = null;
	private Boolean selected = false;

	private int width;
	private int height;
	
}
