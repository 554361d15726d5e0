package net.zalsarix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.zalsarix.app.util.Log;

public class Utils {

    private static final String TAG = "Utils";

    // FIT keeps the aspect ratio and makes the image fit inside the given bounds
    public enum ScalingLogic { FIT }

    /**
     * Decodes src, scales it as scalingLogic says to fit maxWidth x maxHeight and writes it as JPEG
     * at quality into dst; src is deleted afterwards only when deleteSource is set. Returns false on
     * any failure.
     */
    public static boolean writeResizedFileToFile(Context ctx, File src, File dst, int maxWidth, int maxHeight, ScalingLogic scalingLogic, int quality, boolean deleteSource) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src.getPath(), options);
            int srcWidth = options.outWidth;
            int srcHeight = options.outHeight;
            float scale = Math.min(1f, Math.min((float) maxWidth / srcWidth, (float) maxHeight / srcHeight));
            int width = Math.round(srcWidth * scale);
            int height = Math.round(srcHeight * scale);

            // decode sampled down by powers of two while that still leaves at least the target size
            options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (srcWidth / (options.inSampleSize * 2) >= width && srcHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            Bitmap decoded = BitmapFactory.decodeFile(src.getPath(), options);
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);

            try (OutputStream out = new FileOutputStream(dst)) {
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    return false;
                }
            }
            if (deleteSource) {
                src.delete();
            }
            return true;
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "writeResizedFileToFile: " + e);
            return false;
        }
    }
}
