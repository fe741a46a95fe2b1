/*
 * Keeps longs in the private bm_cloud preferences file and decodes images scaled down for a target
 * size.
 */
package com.plugin.cloudapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FileUtils {
    private static final String PREFS = "bm_cloud";

    /** The long stored under key, 0 when nothing was stored. */
    public static long getLastLong(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0);
    }

    public static void saveLastLong(Context context, String key, long value) {
        // commit writes synchronously, so the value is stored when the call returns.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    /** Decodes at the largest power-of-two sample size that still covers width by height. */
    public static Bitmap decodeSampledBitmapFromPath(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // A 4000x3000 image for 1000x700 stops at 4 (1000x750), because 8 would give 500 wide.
        while (options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
