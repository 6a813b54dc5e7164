package app.widgets;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import ads.overlay.R;
import ads.overlay.DurakUtils;

/**
 * One menu row. mode picks the buttons, table view and caption it holds, and button taps come back
 * to onButtonClick by tag.
 */
public final class MenuPanel extends RelativeLayout implements ads.overlay.DurakUtils.ViewIntListener {

	private int mode = 0;
	private Paint paint = null;

	private ControlPanel controlPanel = null;
	private NetworkBadge toggleButton = null;

	public MenuPanel ( float width, int mode )  {
		
		super ( DurakUtils.gameContext.getContext() );

		// Widths are in sevenths of width, with sp as the gap between items.
		float t = width / 7f;
		float sp = DurakUtils.cellSize / 5f;
		
		try {
			
			setBackgroundColor ( Color.TRANSPARENT );
			this.mode = mode;

			switch ( this.mode ) {
			
			case 1 :
				
				// Mode 1 example: width 700 and cellSize 50 give t 100 and sp 10. Both
				// buttons are 140 wide, at x 0 and 150, each followed by a 10 gap, and the table
				// spans 300 to 700.
				float btw = (float) (t * 1.5 - sp);
				DurakUtils.addButton ( this, this,  0, 0, btw, DurakUtils.cellSize, 4, R.drawable.but_1 );
				DurakUtils.addButton ( this, this, t * 1.5f, 0, btw, DurakUtils.cellSize, 5, R.drawable.but_2 );
				DurakUtils.addControlPanel ( this, null, t * 3, 0, t * 4, DurakUtils.cellSize, 1 );
				
				break;
			
			case 2 :
				
				controlPanel = DurakUtils.addControlPanel ( this, null, t * 3, 0, t * 4, DurakUtils.cellSize, 2 );
				break;
				
			case 3 :

				controlPanel = DurakUtils.addControlPanel ( this, null, t * 3, 0, t * 4, DurakUtils.cellSize, 3 );
				break;

			case 4 :

				// The tag shown follows layoutMode: 1 shows 7, anything else shows 8.
				// onButtonClick keeps the two in step.
				toggleButton = DurakUtils.addButton ( this, this, t * 3, 0, t * 4, DurakUtils.cellSize, DurakUtils.layoutMode == 1 ? 7 : 8, R.drawable.but_1 );
				break;
				
			case 5 :

				int nt = 0;

				// The starting network type comes from deviceKind, and any other value falls back
				// to 11.
				switch ( DurakUtils.deviceKind ) {

				case 1 : nt = 12; break;
				case 2 : nt = 13; break;
				case 3 : nt = 14; break;
				default: nt = 11; break;

				}

				// The card is shortened by the right button and one gap. With t 100, cellSize 50
				// and sp 10 it is 340 wide and ends at 640, and the button spans 650 to 700.
				toggleButton = DurakUtils.addButton ( this, this, t * 3, 0, t * 4 - DurakUtils.cellSize - sp, DurakUtils.cellSize, nt, R.drawable.but_2 );

				DurakUtils.addButton ( this, this, width - DurakUtils.cellSize, 0, DurakUtils.cellSize, DurakUtils.cellSize, 3, R.drawable.but_r );

				break;

			}
			
		} catch ( Throwable err ) { DurakUtils.logDebug ( "tCo_", err ); }

	}

	public void refresh() {

		try {
			
			if ( controlPanel != null ) controlPanel.invalidate ();
			if ( toggleButton != null ) toggleButton.invalidate ();
			invalidate ();
    		
		} catch ( Throwable err ) { DurakUtils.logDebug ( "tCo_I", err ); }

	}

	@Override
	public void onButtonClick ( View sender, int tag ) {

    	try {
    		
    		// Tags 11 to 14 come from the mode 5 card and cycle 11, 12, 14, 13, then back to 11.
    		switch ( tag ) {
    		
    		case 12 :
    			
    			((NetworkBadge) sender).setButtonId ( 14 );
        		break;

    		case 14 :
    			
    			((NetworkBadge) sender).setButtonId ( 13 );
        		break;

    		case 13 :
    			
    			((NetworkBadge) sender).setButtonId ( 11 );
        		break;

    		case 11 :
    			
    			((NetworkBadge) sender).setButtonId ( 12 );
        		break;

    		case 3 :
    			
    			if ( DurakUtils.gameContext == null ) break;
    			// A pending upgrade takes precedence over passing the tap on to settingsDialog.
    			if ( DurakUtils.upgradeAvailable ) {
    				
    				DurakUtils.gameContext.showUpgradeDialog();
    				break;
    				
    			}

    			if ( DurakUtils.gameContext.settingsDialog != null )
    				
    				DurakUtils.gameContext.settingsDialog.onButtonClick ( sender, tag );
    			
    			break;

    		case 4 :

    			// game rules in the current language
    			String url = "http://en.wikipedia.org/wiki/Durak";

    			// Language codes not listed keep the default page set above.
    			switch ( Strings.languageIndex ) {

    			case 1 : url = "http://uk.wikipedia.org/wiki/%D0%94%D1%83%D1%80%D0%B5%D0%BD%D1%8C_%28%D0%BA%D0%B0%D1%80%D1%82%D0%B8%29"; break;
    			case 2 : url = "http://be.wikipedia.org/wiki/%D0%94%D1%83%D1%80%D0%B0%D0%BD%D1%8C,_%D0%BA%D0%B0%D1%80%D1%82%D0%B0%D1%87%D0%BD%D0%B0%D1%8F_%D0%B3%D1%83%D0%BB%D1%8C%D0%BD%D1%8F"; break;
    			case 7 : url = "http://et.wikipedia.org/wiki/Turakas"; break;
    			case 8 : url = "http://fi.wikipedia.org/wiki/Durak_%28korttipeli%29"; break;
    			case 9 : url = "http://fr.wikipedia.org/wiki/Durak"; break;
    			case 10 : url = "http://de.wikipedia.org/wiki/Durak_%28Kartenspiel%29"; break;
    			case 15 : url = "http://lv.wikipedia.org/wiki/C%C5%ABkas_%28k%C4%81r%C5%A1u_sp%C4%93le%29"; break;
    			case 16 : url = "http://lt.wikipedia.org/wiki/Durnius_%28kort%C5%B3_%C5%BEaidimas%29"; break;
    			case 17 : url = "http://nl.wikipedia.org/wiki/Doerak_%28kaartspel%29"; break;
    			case 18 : url = "http://pl.wikipedia.org/wiki/Dure%C5%84"; break;
    			case 21 : url = "http://es.wikipedia.org/wiki/Durak"; break;
    			case 22 : url = "http://sv.wikipedia.org/wiki/Durak"; break;
    			case 24 : url = "http://ru.wikipedia.org/wiki/%D0%94%D1%83%D1%80%D0%B0%D0%BA_%28%D0%BA%D0%B0%D1%80%D1%82%D0%BE%D1%87%D0%BD%D0%B0%D1%8F_%D0%B8%D0%B3%D1%80%D0%B0%29"; break;
    			case 26 : url = "http://ja.wikipedia.org/wiki/%E3%83%89%E3%82%A5%E3%83%A9%E3%83%BC%E3%82%AF"; break;

    			}

    			getContext().startActivity ( new Intent ( Intent.ACTION_VIEW, Uri.parse ( url ) ) );
    			break;

    		case 5 :
    			
    			DurakUtils.gameContext.showAboutDialog();
    			break;

    		// Tags 8 and 7 toggle layoutMode between 1 and 0 and swap the card to the other
    		// tag, matching the constructor's choice.
    		case 8 :

    			DurakUtils.layoutMode = 1;
    			((NetworkBadge) sender).setButtonId ( 7 );
        		break;

    		case 7 :

    			DurakUtils.layoutMode = 0;
    			((NetworkBadge) sender).setButtonId ( 8 );
        		break;

    		}
    		
        	} catch ( Throwable err ) { DurakUtils.logDebug ( "tCo_B", err ); }

	}

	/**
	 * Only a mode 5 panel reports its card's network type; any other mode, or a failure, gives 0.
	 * The value lags behind a pending setButtonId.
	 */
	public int getCount() {

    	try {
    		
			if ( 5 == mode && toggleButton != null ) return toggleButton.getButtonId ();
			
		} catch ( Throwable err ) { DurakUtils.logDebug ( "tCo_GB", err ); }
    	
    	return 0;

	}

    @Override
    public void onDraw ( Canvas canvas ) {

    	try {
    		
    		if ( paint == null ) {
    			
    			paint = new Paint ( Paint.ANTI_ALIAS_FLAG );
    			paint.setStyle ( Paint.Style.FILL );
    		    paint.setTypeface ( Typeface.DEFAULT );
    		    paint.setColor ( -8016 );
    		    paint.setTextSize ( DurakUtils.textSize );

    		}
    		
    		String txt = "";
    		
    		// Mode 1 draws no caption, and an unknown mode draws an empty string.
    		switch ( mode ) {
    		
    		case 1	:
    			
    			return;
    			
    		case 2	: txt = Strings.get ( 9 ); break;
    		case 3	: txt = Strings.get ( 62 ); break;
    		case 4	: txt = Strings.get ( 6 ); break;
    		case 5	: txt = Strings.get ( 10 ); break;
    		
    		}
    		
    		// The caption starts at x 0, with the same baseline rule as NetworkBadge.
    		canvas.drawText ( txt, 0, DurakUtils.cellSize / 5f + DurakUtils.textSize, paint );

    	} catch ( Throwable err ) { DurakUtils.logDebug ( "tCo_D", err ); }

    }

}
