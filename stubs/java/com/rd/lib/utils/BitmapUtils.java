/*
 * Stand-in for BitmapUtils of the vendor's utility library (not available here): scaling a bitmap to
 * a size and saving it as a JPEG file.
 */
package com.rd.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Scales the source to cover width x height and crops the centre; null for an empty size.
     */
    public static Bitmap getScaleBitmap(Bitmap src, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        float scale = Math.max(width / (float) src.getWidth(), height / (float) src.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - src.getWidth() * scale) / 2, (height - src.getHeight() * scale) / 2);
        Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(dst).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return dst;
    }

    /**
     * Scales the source to exactly width x height; null for an empty size.
     */
    public static Bitmap getZoomBitmap(Bitmap src, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    public static void saveBitmapToFile(Bitmap bitmap, int quality, String path) throws IOException {
        File file = new File(path);
        if (null != file.getParentFile()) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
