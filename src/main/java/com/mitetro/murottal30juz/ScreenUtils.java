package com.mitetro.murottal30juz;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Facts about the screen that ColumnGridLayoutManager needs.
 */
public final class ScreenUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        // A square or undefined orientation counts as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width of the current display, in pixels.
     */
    public static int getScreenWidth(Context context) {
        // The width follows the current rotation, so it changes when the screen turns.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
