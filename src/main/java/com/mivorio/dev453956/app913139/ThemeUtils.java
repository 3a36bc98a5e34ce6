package com.mivorio.dev453956.app913139;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours from themes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points to, or 0 when the theme does not set it. */
    public static int resolveAttributeResourceId(Context context, int attribute) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final resource. An unset attribute gives 0, which
        // callers must treat as "none".
        return context.getTheme().resolveAttribute(attribute, value, true) ? value.resourceId : 0;
    }

    /** A dark theme is one whose primary text is light. */
    public static boolean isDarkTheme(Context context, int themeResId) {
        // The theme is applied over the context's, so the colours it refers to resolve within it.
        TypedArray attributes = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Black is the fallback, so a theme without a primary text colour counts as light.
        int textColor = attributes.getColor(0, Color.BLACK);
        attributes.recycle();
        // The red, green and blue weights 299, 587 and 114 sum to 1000. White gives 255 and is
        // dark. Grey 128 gives exactly 128, which is not above 128, so it is light.
        return (Color.red(textColor) * 299 + Color.green(textColor) * 587 + Color.blue(textColor) * 114) / 1000 > 128;
    }

    /** Near-white text for a dark background, near-black for a light one. */
    public static int getTextColor(boolean darkBackground) {
        // The alpha bytes 0xDF and 0xDE leave the text slightly translucent.
        return darkBackground ? 0xDFFFFFFF : 0xDE000000;
    }
}
