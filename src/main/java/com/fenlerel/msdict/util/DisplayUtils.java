/*
 * Screen helpers: dp/px conversion uses the system display density, so at density 2.0, 16 dp gives
 * 32 px.
 */
package com.fenlerel.msdict.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenlerel.msdict.viewer.AppResources;

public class DisplayUtils {

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * A null context counts as single-pane.
     */
    public static boolean isMultiPane(Context context) {
        return context != null && context.getResources().getBoolean(AppResources.Bools.multi_pane_layout);
    }

    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager, the size falls back to the resources' display metrics.
        if (wm != null) {
            wm.getDefaultDisplay().getSize(size);
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        return size;
    }
}
