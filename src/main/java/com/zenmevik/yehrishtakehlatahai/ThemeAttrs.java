package com.zenmevik.yehrishtakehlatahai;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Theme attribute lookups
 */
public class ThemeAttrs {
    /**
     * Returns a color attribute of the context's theme
     * @param context Context whose theme is read
     * @param attrRes The color attribute
     * @return The color, 0 if the theme has none
     */
    public static int getColor(Context context, int attrRes) {
        // obtainStyledAttributes resolves the attribute through the context's theme, so the same
        // attribute id can give different colors in differently themed contexts
        TypedArray values = context.obtainStyledAttributes(new int[] {attrRes});
        int color = values.getColor(0, 0);
        // The array is read before recycle(), because a recycled TypedArray must not be used again
        values.recycle();
        return color;
    }

    /**
     * Returns the resource an attribute of the context's theme refers to
     * @param context Context whose theme is read
     * @param attrRes The reference attribute
     * @return The resource id, 0 if the theme does not set the attribute
     */
    public static int getAttrRes(Context context, int attrRes) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attrRes});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * Returns a theme made of one style
     * @param context Context whose resources hold the style
     * @param themeRes The style of the theme
     * @return The theme
     */
    public static Resources.Theme getTheme(Context context, int themeRes) {
        // newTheme() starts with no attributes, so the new theme holds only what the style and its
        // parents set
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * Returns the primary text color of a theme
     * @param theme The theme
     * @return The color of android:textColorPrimary, 0 if the theme has none
     */
    public static int getThemeColor(Resources.Theme theme) {
        // Reads from the given theme alone, so a theme from getTheme() answers for its own style
        // and not for the context's theme
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * Returns a color faded by the disabled alpha of a theme, as used for controls that are off
     * @param theme The theme
     * @param color The color to fade
     * @return The color with its alpha multiplied by android:disabledAlpha (0.5 if the theme has none)
     */
    public static int getThemeTint(Resources.Theme theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only the alpha byte changes. With opaque black and a disabledAlpha of 0.5, round(255 *
        // 0.5) = 128 gives 0x80000000.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00FFFFFF);
    }
}
