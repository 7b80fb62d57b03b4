/*
 * AsyncTask that turns a picking app's answer into a file: onPreExecute tells the callback,
 * doInBackground reads the image from the answer's uri or its "data" bitmap, scales and encodes it
 * through DimensionUtils and writes it into the cache directory, and onPostExecute hands the path
 * or the failure back on the main thread.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Turns the answer of a camera or a file picker into an image file: the picture is scaled to at
 * most maxSize, written in the format asked, and its path handed to the callback.
 */
public class ImagePicker extends AsyncTask<Intent, Void, String> {

    public interface ImageSelectionCallback {
        void onPreExecute();

        void onResult(String imagePath);

        void onException(Exception e);
    }

    private final Context context;
    private final Bitmap.CompressFormat format;
    private final int quality;
    private final int maxSize;
    private final ImageSelectionCallback callback;
    private Exception exception;

    public ImagePicker(Context context, Bitmap.CompressFormat format, int quality, int maxSize, ImageSelectionCallback callback) {
        // The application context, so a running pick does not hold on to the activity that started
        // it.
        this.context = context.getApplicationContext();
        this.format = format;
        this.quality = quality;
        this.maxSize = maxSize;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onPreExecute();
    }

    @Override
    protected String doInBackground(Intent... results) {
        try {
            byte[] data;
            if (results[0].getData() != null) {
                data = DimensionUtils.compressImage(context, results[0].getData(), maxSize, format, quality);
            } else {
                // a camera without an output file answers with a small picture in "data"
                data = DimensionUtils.compress(results[0].getParcelableExtra("data"), maxSize, format, quality);
            }
            if (data == null) {
                return null;
            }
            // Always the same name per format, e.g. "picked.jpeg" for JPEG, so each pick
            // overwrites the last; Locale.UK keeps the lower-casing independent of the device
            // language.
            File file = new File(context.getCacheDir(), "picked." + format.name().toLowerCase(Locale.UK));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String imagePath) {
        // After a caught exception the callback gets onException and then onResult with null; a
        // null path without an exception means the uri held no decodable image.
        if (exception != null) {
            callback.onException(exception);
        }
        callback.onResult(imagePath);
    }
}
