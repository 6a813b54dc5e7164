/*
 * An EditText with a transparent background whose text is read and written as plain strings, with
 * corners drawn over the standard text rendering. getValue returns an empty string instead of null
 * when there is no text or reading it fails.
 */
package app.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;

import ads.overlay.DurakUtils;

public final class InputField extends android.widget.EditText {

    private final Rect textBounds = new Rect();

	public InputField() {

		super ( DurakUtils.gameContext.getContext() );

		try {

			setBackgroundColor ( Color.TRANSPARENT );

		} catch ( Throwable err ) { DurakUtils.logDebug ( "tEt_", err ); }

	}

	public String getValue() {

		try {

			Editable text = super.getText();

			if ( text != null ) return text.toString();

		} catch ( Throwable err ) { DurakUtils.logDebug ( "tEt_GT", err ); }

		return "";

	}

	public void setValue ( String value ) {

		try {

			super.setText ( value );

		} catch ( Throwable err ) { DurakUtils.logDebug ( "tEt_ST", err ); }

	}

	@Override
    public void onDraw ( Canvas canvas ) {

    	try {
    		
    		// The text is drawn first so that the corners are painted on top of it.
    		super.onDraw ( canvas );

    		// The same Rect is passed on every draw instead of a new one each frame.
    		DurakUtils.drawCorners ( 0, 0, getWidth(), getHeight(), canvas, textBounds );

    	} catch ( Throwable err ) { DurakUtils.logDebug ( "tEt_D", err ); }

    }

}
