package com.brirenex.lgudjsiulkentrungofln;

import android.content.Context;

/**
 * Display settings of the grid, from resources.
 */
final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    static boolean useAdaptiveColumns(Context context)
    {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * @return the width in pixels that a row of the grid is laid out for
     */
    static int getReferenceGridWidth(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
    }
}
