/*
 * Reads screen-dependent layout values from resources on each call, so the system's resource
 * qualifiers pick the value for the current configuration.
 */
package com.valvoria.neffex;

import android.content.Context;

/**
 * Layout settings that depend on the screen, from resources (values-sw600dp holds the larger
 * screens' values).
 */
public class DisplayUtils {
    public static boolean isMultiColumnLayout(Context context) {
        return context.getResources().getBoolean(R.bool.multi_column_layout);
    }

    /**
     * The width, in pixels, that the default number of grid columns share.
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
