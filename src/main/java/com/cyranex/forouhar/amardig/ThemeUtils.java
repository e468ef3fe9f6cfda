package com.cyranex.forouhar.amardig;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme and from the toolbar theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColorAttr(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The style an attribute of the theme points to, or 0.
     */
    static int resolveStyleId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style applied over it.
     */
    static Resources.Theme resolveTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * The text colour of a toolbar theme (its primary text colour).
     */
    static int readToolbarTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The dimmer colour that shows an indicator as off: the theme's secondary text colour, or the
     * primary colour at half its opacity when the theme has none.
     */
    static int deriveSecondaryColor(Resources.Theme theme, int primaryColor) {
        int half = (primaryColor & 0x00FFFFFF) | ((Color.alpha(primaryColor) / 2) << 24);
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, half);
        a.recycle();
        return color;
    }
}
