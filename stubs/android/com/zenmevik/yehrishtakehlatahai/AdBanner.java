package com.zenmevik.yehrishtakehlatahai;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: loading and refreshing the banner run and show nothing; the ad
 * space stays empty.
 */
public class AdBanner {
    /**
     * Loads an ad into the ad space; the stand-in leaves it empty
     * @param context Context of the ad space
     * @param adLayout The ad space, may be null
     */
    public static void load(Context context, LinearLayout adLayout) {
    }

    /**
     * Refreshes the loaded ad; the stand-in has none
     */
    public static void refresh() {
    }
}
