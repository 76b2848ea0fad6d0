package gr.quaribex.app.utaxi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

/**
 * Button set Custom Font throw assets.fonts throw typefaceStyle, as CustomFont does for TextView.
 */
public class CustomButtonFont extends Button {

    public CustomButtonFont(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyFontFromAttributes(this, context, attrs);
    }

    /** Sets the OpenSans font that the view's typefaceStyle attribute names, for any TextView. */
    static void applyFontFromAttributes(final TextView view, final Context context, final AttributeSet attrs) {
        final TypedArray values = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFont, 0, 0);
        try {
            // Defaults to 0, so a view without the attribute gets OpenSans-Regular.
            final int textStyle = values.getInteger(0, 0);
            final String fileName = CustomFont.fontFileName(textStyle);
            if (!fileName.equals("")) {
                view.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName));
            }
        } finally {
            values.recycle();
        }
    }
}
