// Stand-in for uCrop's util.BitmapLoadUtils: the power-of-two sample size for a decode.
package com.yalantis.ucrop.util;

import android.graphics.BitmapFactory;

public class BitmapLoadUtils {
    // The largest power of two that keeps both decoded sides at or above the requested ones
    // (a side asked as 0 counts as 1).
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= Math.max(reqWidth, 1)
                && options.outHeight / (sampleSize * 2) >= Math.max(reqHeight, 1)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
