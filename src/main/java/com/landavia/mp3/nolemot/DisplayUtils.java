/*
 * Stateless helpers that read screen facts from a context's resources.
 */
package com.landavia.mp3.nolemot;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts that grids size their columns by.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Whether grids pick their column count from their width (a bool resource).
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The screen's shorter side in pixels, so that columns keep their portrait width in landscape.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080x1920 screen gives 1080 in portrait and in landscape alike.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
