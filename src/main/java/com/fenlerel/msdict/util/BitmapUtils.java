/*
 * Converts a drawable into a bitmap of an exact size.
 */
package com.fenlerel.msdict.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

    /** Draws the drawable into a bitmap of the given size. */
    public static Bitmap toBitmap(Drawable drawable, int width, int height) {
        // A drawable that already wraps a bitmap is scaled directly.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), width, height, true);
        }
        // Any other drawable is rendered into a new ARGB bitmap, stretched to fill its bounds.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
