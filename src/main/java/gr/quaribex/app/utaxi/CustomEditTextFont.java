package gr.quaribex.app.utaxi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText set Custom Font throw assets.fonts throw typefaceStyle, as CustomFont does for TextView.
 */
public class CustomEditTextFont extends EditText {

    public CustomEditTextFont(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        CustomButtonFont.applyFontFromAttributes(this, context, attrs);
    }
}
