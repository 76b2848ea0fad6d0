package gr.quaribex.app.utaxi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button set Custom Font throw assets.fonts throw typefaceStyle, as CustomFont does for TextView.
 */
public class CustomButtonFont extends Button {

    public CustomButtonFont(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyFontFromAttributes(context, attrs);
    }

    /**
     * Maps the typefaceStyle attribute (0 to 6) to a font file under assets/fonts. Other values
     * return an empty string, which leaves the default typeface in place.
     */
    private String fontFileName(int typefaceStyle) {
        String fileName = "";
        switch (typefaceStyle) {
            case 0:
                fileName = "OpenSans-Regular.ttf";
                break;
            case 1:
                fileName = "OpenSans-Bold.ttf";
                break;
            case 2:
                fileName = "OpenSans-Italic.ttf";
                break;
            case 3:
                fileName = "OpenSans-BoldItalic.ttf";
                break;
            case 4:
                fileName = "OpenSans-Semibold.ttf";
                break;
            case 5:
                fileName = "OpenSans-SemiboldItalic.ttf";
                break;
            case 6:
                fileName = "OpenSans-Light.ttf";
                break;
        }
        return fileName;
    }

    private void applyFontFromAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray values = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFont, 0, 0);
        try {
            // Defaults to 0, so a view without the attribute gets OpenSans-Regular.
            final int textStyle = values.getInteger(0, 0);
            final String fileName = fontFileName(textStyle);
            if (!fileName.equals("")) {
                setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName));
            }
        } finally {
            values.recycle();
        }
    }
}
