/*
 * TextView that, when constructed, reads an integer style from the CustomFont styleable
 * attributes, maps it to an OpenSans file and loads it from assets/fonts as its typeface. Style
 * codes outside 0 to 6 keep the default typeface. setTypefaceFromAsset can later replace the
 * typeface by file name, and it reports failure instead of throwing. getTypeFace returns the
 * static sharedTypeface field, which starts as null and is separate from the typeface set on the
 * view.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * TextView set Custom Font throw assets.fonts throw typefaceStyle and typefaceName
 *
 */
public class CustomFont extends TextView {

    private static Typeface sharedTypeface=null;

    public CustomFont(final Context context,final AttributeSet attrs) {
        super(context, attrs);
        applyFontFromAttributes(context, attrs);

    }

     
    /**
     * Package-visible and static so other classes in this package can reuse the style-to-file
     * mapping; for example, 6 gives OpenSans-Light.ttf and 7 gives the empty string.
     */
    static String fontFileName(int typefaceStyle) {
        String fileName="";
              switch (typefaceStyle) {
              case 0:
                fileName="OpenSans-Regular.ttf";
              break;
              case 1:
                fileName="OpenSans-Bold.ttf";
              break;
              case 2:
                fileName="OpenSans-Italic.ttf";
              break;
              case 3:
                fileName="OpenSans-BoldItalic.ttf";
              break;
              case 4:
                fileName="OpenSans-Semibold.ttf";
              break;
              case 5:
                fileName="OpenSans-SemiboldItalic.ttf";
              break;
              case 6:
                fileName="OpenSans-Light.ttf";
              break;
          }
        return fileName;
    }
    
  private void applyFontFromAttributes(final Context context, final AttributeSet attrs){

      final TypedArray values = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFont, 0, 0);
      try {
        final int textStyle = values.getInteger(0, 0);
        final String fileName = fontFileName(textStyle);
        if (!fileName.equals("")){
            final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
            setTypeface(typeface);
        }
      } finally {
          // Recycled in finally so the TypedArray is released even if the font asset fails to
          // load.
          values.recycle();
      }
    }

  /**
   * fontName is a file name relative to assets/fonts. Any exception from loading is logged and
   * turns into false, leaving the current typeface unchanged; on success the font is applied and
   * true is returned.
   */
  public boolean setTypefaceFromAsset(final Context context, final String fontName) {

    Typeface typeface = null;
    try {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
    } catch (Exception e) {
        Log.e(this.getClass().getName(),"Error to get typeface: "+e.getMessage());
        return false;
    }
    setTypeface(typeface);
    return true;
}
  
    public Typeface getTypeFace(){
      return sharedTypeface;
   }
}
