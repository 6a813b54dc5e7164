/*
 * A horizontal row of a small icon, a photo and a text label, with half-textSize column gaps
 * between them, built through DurakUtils helpers. The photo starts as the shared avatar and can be
 * replaced, rotated or removed; getAvatar reports only a real photo. setIconBitmap posts its
 * change to the main thread, while the other setters run on the caller's thread.
 */
package app.widgets;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.overlay.DurakUtils;

public final class ItemRow extends LinearLayout {

	private TextView labelView;
	private BitmapView iconView;
	private BitmapView photoView;

	public ItemRow ( String label ) {

		super ( DurakUtils.gameContext.getContext() );

		try {

			// With wrap-content params and zero margins, the row sizes itself to its children.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams ( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			rlp.leftMargin = 0;
			rlp.topMargin = 0;
			setLayoutParams ( rlp );

			setOrientation ( HORIZONTAL );

			// Bottom gravity lines up children of different heights along their lower edge;
			// alignTop switches this to the top.
			setGravity ( Gravity.BOTTOM );
			// The icon is a square of side textSize.
			iconView = DurakUtils.addBitmapView ( this, 0, 0, DurakUtils.textSize, DurakUtils.textSize, 0, null, false );
			DurakUtils.addColumnLayout ( this, DurakUtils.textSize / 2f );
			
			photoView = DurakUtils.addBitmapView ( this, 0, 0, DurakUtils.photoSize, DurakUtils.photoSize, 0, null, false );
			DurakUtils.addColumnLayout ( this, DurakUtils.textSize / 2f );
			// The label is two card widths wide.
			labelView = DurakUtils.addTextView ( this, 0, 0, DurakUtils.cardWidth * 2, 0, label, 1, false );

			// The photo starts as the shared male avatar, selected and center-cropped.
			// getAvatar returns null until a real bitmap is set, because BitmapView hides the
			// avatars.
			photoView.setBitmap ( DurakUtils.maleAvatar );
			photoView.select();
			photoView.setScaleType ( ImageView.ScaleType.CENTER_CROP );
    		
		} catch ( Throwable err ) { DurakUtils.logDebug ( "tL_", err ); }

	}

	public String getLabelText() {
		
		try {

	    	return labelView.getText().toString();

		} catch ( Throwable err ) { DurakUtils.logDebug ( "tL_Gt", err ); }
		
		return "";

	}

	public void setAngle ( float angle ) {

		try {

			photoView.setRotation ( angle );

		} catch ( Throwable err ) { DurakUtils.logDebug ( "tL_R", err ); }

	}

	public void setIconBitmap ( final Bitmap bitmap ) {
		
		// The post runs after the main thread's pending work, so even a call made on the main
		// thread takes effect later.
		Handler mainHandler = new Handler ( getContext().getMainLooper() );
		
		mainHandler.post (

			new Runnable() {
				
				@Override
				public void run() {
					
					try {
						
			    		iconView.setBitmap ( bitmap );

					} catch ( Throwable err ) { DurakUtils.logDebug ( "tL_Tr", err ); }
					
				}
				
			}
			
		);

	}
	
	/**
	 * Runs on the caller's thread, unlike setIconBitmap. A null bitmap removes the photo for good:
	 * photoView stays null, getAvatar then returns null, and setAngle only logs an
	 * error.
	 */
	public void setAvatar ( Bitmap bitmap, float angle ) {

		try {

			if ( bitmap == null ) {
				
				removeView ( photoView );
				photoView = null;

			} else {
				
				// If setBitmap rejects a recycled bitmap, the rotation below is still applied to
				// the old image.
				photoView.setBitmap ( bitmap );
				photoView.setRotation ( angle );
				
			}

		} catch ( Throwable err ) { DurakUtils.logDebug ( "tL_Sp", err ); }

	}

	public Bitmap getAvatar() {
		
		Bitmap result = null;

		try {

	    	// BitmapView returns null while the photo is still an avatar.
	    	if ( photoView != null ) result = photoView.getBitmap();

		} catch ( Throwable err ) { DurakUtils.logDebug ( "tL_Sp", err ); }

    	return result;
    	
	}
    
	public void alignTop() {

		try {

			// This changes the vertical alignment of all three children.
			setGravity ( Gravity.TOP );

		} catch ( Throwable err ) { DurakUtils.logDebug ( "tL_G", err ); }

	}

}
