/*
 * Unit conversion and image shrinking: compressImage decodes a content uri into a bitmap and hands
 * it to compress, which scales it and encodes it to bytes.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DimensionUtils {

    public static float dpToPx(float dp, Context context) {
        // For example 16dp at density 3.0 gives 48.0px; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Scales bitmap down so that its longer side is at most maxSize, and compresses it. */
    public static byte[] compress(Bitmap bitmap, int maxSize, Bitmap.CompressFormat format, int quality) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > maxSize) {
            // The same ratio for both sides keeps the aspect: 4000x3000 with maxSize 1000 gives
            // ratio 0.25 and 1000x750; Math.max(1, ...) keeps a thin side, say 1 pixel high, from
            // rounding to 0, which createScaledBitmap rejects.
            float ratio = maxSize / (float) longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                    Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    /** Decodes the image at uri, scales it to at most maxSize and compresses it; null when it is no image. */
    public static byte[] compressImage(Context context, Uri uri, int maxSize, Bitmap.CompressFormat format, int quality) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        return bitmap == null ? null : compress(bitmap, maxSize, format, quality);
    }
}
