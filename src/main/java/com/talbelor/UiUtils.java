/*
 * Reads two grid settings from the resources, so both follow the configuration qualifiers of the
 * current device: whether the column count adapts to the width, and the pixel width that the
 * minimum number of columns should fill.
 */
package com.talbelor;

import android.content.Context;

/**
 * Reads the grid settings from the resources.
 */
final class UiUtils {
    static boolean useDynamicColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_dynamic_columns);
    }

    /** the width, in pixels, that the minimum number of columns should fill */
    static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
