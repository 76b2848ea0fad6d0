/*
 * Decodes an image file at reduced resolution. decodeSampledBitmap gets its options from
 * decodeSampledOptions, which first measures the file and then asks calculateInSampleSize for a
 * subsampling factor; the file is decoded a second time using those options.
 */
package gr.quaribex.app.utaxi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class BitmapUtils {
    public static BitmapFactory.Options decodeSampledOptions(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call reads only the size into outWidth and outHeight
        // and loads no pixels.
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        // Cleared so the returned options decode real pixels instead of only reading the size
        // again.
        options.inJustDecodeBounds = false;
        return options;
    }

    public static int calculateInSampleSize(
            int rawWidth, int rawHeight, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        // Example: a 2000x1000 raw image with 500x500 requested uses the height branch, giving
        // round(1000/500) = 2; an image within both limits keeps 1.
        if (rawWidth > reqWidth || rawHeight > reqHeight) {

            // Scale by the ratio of the smaller raw dimension to its requested size
            if (rawWidth < rawHeight) {
                inSampleSize = Math.round((float) rawWidth / (float) reqWidth);
            }
            else {
                inSampleSize = Math.round((float) rawHeight / (float) reqHeight);
            }

        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String path,int reqWidth, int reqHeight) {
        return BitmapFactory.decodeFile(path, BitmapUtils.decodeSampledOptions(path, reqWidth, reqHeight));
    }
}
