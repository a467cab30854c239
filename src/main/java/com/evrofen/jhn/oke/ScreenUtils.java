/*
 * Reads the screen's orientation and pixel width from the given Context's resources, so both
 * follow that Context's current configuration.
 */
package com.evrofen.jhn.oke;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen's orientation and width.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Any orientation other than landscape, including undefined, gives false.
     */
    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The width of the screen in pixels, in the current orientation. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
