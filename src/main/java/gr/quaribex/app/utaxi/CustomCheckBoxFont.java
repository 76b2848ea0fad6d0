/*
 * CheckBox that picks its typeface once, while it is being constructed. It reads an integer style
 * from the CustomFont styleable attributes, turns it into an OpenSans file name and loads that
 * file from the app's assets/fonts folder. Style codes outside 0 to 6 leave the platform's default
 * typeface in place. getTypeFace returns the static sharedTypeface field, which is separate from
 * the typeface set on the view.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * CheckBox set Custom Font throw defined typefaceStyle
 *
 */
public class CustomCheckBoxFont extends CheckBox {

		private static Typeface sharedTypeface;

        public CustomCheckBoxFont(final Context context,final AttributeSet attrs) {
            super(context, attrs);
            applyFontFromAttributes(context, attrs);
        
            }
  
		    
        /**
         * Maps style codes 0 to 6 to OpenSans files; for example, 4 gives OpenSans-Semibold.ttf.
         * Any other code, negatives included, falls through the switch and returns the empty
         * string.
         */
        private String fontFileName(final int typefaceStyle) {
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
            // Index 0 is the first attribute of the CustomFont styleable; when the XML omits it,
            // the default 0 selects the regular font.
            final int textStyle = values.getInteger(0, 0);
            final String fileName = fontFileName(textStyle);
            if (!fileName.equals("")){
                final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
                setTypeface(typeface);
            }
          } finally {
              // Recycling in finally releases the TypedArray even when loading the asset throws.
              values.recycle();
          }
        }
        
    public Typeface getTypeFace(){
          return sharedTypeface;
       } 
    
    }
