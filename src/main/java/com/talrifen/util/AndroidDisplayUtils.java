package com.talrifen.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Provides utility methods related to displays
 */
public class AndroidDisplayUtils
{
    private AndroidDisplayUtils()
    {
    }

    /**
     * @param context
     * @return The display metrics of the current display
     */
    public static final DisplayMetrics getDisplayMetrics(Context context)
    {
        // context must be an Activity. Any other Context fails the cast with ClassCastException.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics;
    }

    public static synchronized float getScaledDensity(Context context)
    {
        return AndroidDisplayUtils.getDisplayMetrics(context).scaledDensity;
    }

    /**
     * Converts dp to px with the display density, e.g. 10 dp at density 2.0 gives 20.0 px.
     */
    public static final float dipToPixelFloat(Context context, float dip)
    {
        // based on Reference to DisplayMetrics specification
        return (dip * AndroidDisplayUtils.getDisplayMetrics(context).density);
    }

    public static final int dipToPixel(Context context, int dip)
    {
        // Rounds to the nearest pixel, halves upward: 1.5 px becomes 2.
        return Math.round(AndroidDisplayUtils.dipToPixelFloat(context, dip));
    }

}
