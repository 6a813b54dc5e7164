package app.widgets;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.overlay.mainActivity;

/**
 * Horizontal row of small icon, gap, photo, gap and label, in that order.
 */
public final class ItemRow extends LinearLayout {

	private TextView labelView;
	private BitmapView iconView;
	private BitmapView mainIcon;

	public ItemRow ( String lab ) {

		super ( mainActivity.gameContext.getContext() );

		try {

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams ( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			rlp.leftMargin = 0;
			rlp.topMargin = 0;
			setLayoutParams ( rlp );

			setOrientation ( HORIZONTAL );

			// Children align to the bottom until alignTop switches them to the top.
			setGravity ( Gravity.BOTTOM );
			iconView = mainActivity.addSlotView ( this, 0, 0, mainActivity.screenWidth, mainActivity.screenWidth, 0, null, false );
			mainActivity.addColumnLayout ( this, mainActivity.screenWidth / 2f );
			
			mainIcon = mainActivity.addSlotView ( this, 0, 0, mainActivity.photoSize, mainActivity.photoSize, 0, null, false );
			mainActivity.addColumnLayout ( this, mainActivity.screenWidth / 2f );
			labelView = mainActivity.addTextView ( this, 0, 0, mainActivity.thumbWidth * 2, 0, lab, 1, false );

			// The photo starts as the shared male avatar, selected and center-cropped.
			// getIconBitmap returns null until a real bitmap is set, because BitmapView hides the
			// avatars.
			mainIcon.setBitmap ( mainActivity.maleAvatar );
			mainIcon.select();
			mainIcon.setScaleType ( ImageView.ScaleType.CENTER_CROP );
    		
		} catch ( Throwable err ) { mainActivity.logDebug ( "tL_", err ); }

	}

	/**
	 * Returns an empty string if reading the label fails.
	 */
	public String getLabelText() {
		
		try {

	    	return labelView.getText().toString();

		} catch ( Throwable err ) { mainActivity.logDebug ( "tL_Gt", err ); }
		
		return "";

	}

	public void setIconRotation ( float angle ) {

		try {

			mainIcon.setRotation ( angle );

		} catch ( Throwable err ) { mainActivity.logDebug ( "tL_R", err ); }

	}

	/**
	 * Posted to the main looper, so this can be called from any thread.
	 */
	public void setIconBitmap ( final Bitmap bitmap ) {
		
		Handler mainHandler = new Handler ( getContext().getMainLooper() );
		
		mainHandler.post (

			new Runnable() {
				
				@Override
				public void run() {
					
					try {
						
			    		iconView.setBitmap ( bitmap );

					} catch ( Throwable err ) { mainActivity.logDebug ( "tL_Tr", err ); }
					
				}
				
			}
			
		);

	}
	
	/**
	 * Runs on the caller's thread, unlike setIconBitmap. A null bitmap removes the photo for good:
	 * mainIcon stays null, getIconBitmap then returns null, and setIconRotation only logs an
	 * error.
	 */
	public void setIcon ( Bitmap bitmap, float angle ) {

		try {

			if ( bitmap == null ) {
				
				removeView ( mainIcon );
				mainIcon = null;

			} else {
				
				mainIcon.setBitmap ( bitmap );
				mainIcon.setRotation ( angle );
				
			}

		} catch ( Throwable err ) { mainActivity.logDebug ( "tL_Sp", err ); }

	}

	public Bitmap getIconBitmap() {
		
		Bitmap result = null;

		try {

	    	if ( mainIcon != null ) result = mainIcon.getBitmap();

		} catch ( Throwable err ) { mainActivity.logDebug ( "tL_Sp", err ); }

    	return result;
    	
	}
    
	public void alignTop() {

		try {

			setGravity ( Gravity.TOP );

		} catch ( Throwable err ) { mainActivity.logDebug ( "tL_G", err ); }

	}

}
