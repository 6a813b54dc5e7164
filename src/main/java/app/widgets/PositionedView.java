/*
 * A base View placed at an absolute position with a fixed size, and it reports that size on every
 * measure whatever the parent asks. place moves the view, stores the size, sets RelativeLayout
 * params of that size and lays the view out at once. owner is kept for subclasses to send events
 * to.
 */
package app.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import ads.overlay.DurakUtils;

public class PositionedView extends View {

    protected final Rect bounds = new Rect();

	protected PositionedView ( Context context, View own, float xo, float yo, float w, float h ) {
		
		super ( context );
		
		try {
			
			setBackgroundColor ( Color.TRANSPARENT );

			owner = own;
			place ( xo, yo, w, h );
    		
		} catch ( Throwable err ) { DurakUtils.logDebug ( "tC_", err ); }

	}

	public void place ( float xo, float yo, float w, float h ) {

		try {
			
			setX ( xo );
			setY ( yo );
			width = (int) w;
			height = (int) h;
			
			setLayoutParams ( new RelativeLayout.LayoutParams ( width, height ) );
			// Laying out at the origin right away gives the view its size before the parent's own
			// layout pass; setX and setY supply the offset.
			layout ( 0, 0, width, height );
			invalidate();
    		
		} catch ( Throwable err ) { DurakUtils.logDebug ( "tC_Ss", err ); }

	}
	
	@Override
	protected void onMeasure ( int x, int y ) {
		
		try {

			// The parent's measure specs are ignored.
			setMeasuredDimension ( width, height );
    		
		} catch ( Throwable err ) { DurakUtils.logDebug ( "tC_M", err ); }
		
	}
	
    View owner = null;
    
	private int width = 0;
	private int height = 0;
	
}
