/*
 * PagerTabStrip whose title text views get an OpenSans typeface chosen by the integer style in the
 * CustomFont styleable attributes. The font is applied once, from the constructor, to the TextView
 * children that exist at that moment. An unknown style code leaves the titles on the default
 * typeface. onLayout adds nothing to the parent's layout.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;

/**
 * PagerTabStrip that sets a custom font from assets.fonts on its tab titles through typefaceStyle
 *
 */
public class CustomPagerTabStripFont extends PagerTabStrip {

        public CustomPagerTabStripFont(final Context context,final AttributeSet attrs) {
            super(context, attrs);
			// Runs after super(), so only the children that the parent constructor has already
			// added are styled.
			applyFontToTabs(context, attrs);

            }

        /**
         * Same 0 to 6 mapping as the other custom font views; other codes give an empty string,
         * and no font is loaded.
         */
        private String fontFileName(int typefaceStyle) {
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

      private void applyFontToTabs(final Context context, final AttributeSet attrs){

          final TypedArray values = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFont, 0, 0);
          try {
            final int textStyle = values.getInteger(0, 0);
            final String fileName = fontFileName(textStyle);
            if (!fileName.equals("")){
                // One Typeface instance is created and shared by every matching child.
                final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
                // Walks the direct children only; views added to the strip later do not get this
                // font.
                for (int i = 0; i < this.getChildCount(); i++) {
                    if (this.getChildAt(i) instanceof TextView) {
                        ((TextView) this.getChildAt(i)).setTypeface(typeface);
                    }
                }
            }
          } finally {
              // Recycled in finally so the TypedArray is released even if the asset lookup throws.
              values.recycle();
          }
        }    
        
      @Override
      protected void onLayout( boolean changed, int l, int t, int r, int b) {
		  super.onLayout(changed, l, t, r, b);
      }
      
}
