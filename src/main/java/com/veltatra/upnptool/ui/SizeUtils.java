/*
 * Converts dp and sp values to pixels for a context's display, and turns density and screen-size
 * constants into readable labels.
 */
package com.veltatra.upnptool.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class SizeUtils
{
    /**
     * Returns pixels, so at a display density scale of 2.0, 10 dip gives 20.0.
     */
    public static float getDip (Context context, float dip)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Unlike dip, sp also follows the user's font scale, so the same number can give a different
     * result from getDip.
     */
    public static float getSp (Context context, float sp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * A name is given only when the density exactly matches one of the listed constants; any other
     * value stays "Unknown". The newer constants are compared only on SDK levels that define them.
     */
    public static String getDensityString (int density)
    {
        String densityString = "Unknown";
        
        if (density == DisplayMetrics.DENSITY_DEFAULT)
            densityString = "Default";
        else
        if (density == DisplayMetrics.DENSITY_HIGH)
            densityString = "High";
        else
        if (density == DisplayMetrics.DENSITY_LOW)
            densityString = "Low";
        else
        if (density == DisplayMetrics.DENSITY_MEDIUM)
            densityString = "Medium";
        else
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) &&
             density == DisplayMetrics.DENSITY_TV)
            densityString = "Tv";
        else
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) &&
             density == DisplayMetrics.DENSITY_XHIGH)
            densityString = "XHigh";
        else
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) &&
             density == DisplayMetrics.DENSITY_XXHIGH)
            densityString = "XXHigh";
 
        return densityString;
    }
    
    /**
     * Only the size bits of a screenLayout value are compared, so other layout flags in the same
     * int have no effect. XLarge is checked after the switch and only on Gingerbread or later.
     */
    public static String getScreenSizeString (int screenSize)
    {
        String screenSizeString = "Unknown";
        
        switch (screenSize & Configuration.SCREENLAYOUT_SIZE_MASK)
        {
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            screenSizeString = "Small";
            break;
            
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            screenSizeString = "Normal";
            break;
            
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            screenSizeString = "Large";
            break;
        }
        
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) &&
            (screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            screenSizeString = "XLarge";
        
        return screenSizeString;
    }    

}
