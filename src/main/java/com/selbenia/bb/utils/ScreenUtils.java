/*
 * Reads the display size in pixels from the context's display metrics and converts dp to pixels
 * with the screen density.
 */
package com.selbenia.bb.utils;

import android.content.Context;

/**
 * 屏幕尺寸与单位换算
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Rounds to the nearest pixel: 18dp at density 3 gives 54.
     */
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds instead of truncating: 11dp at density 1.5 is 16.5,
        // then 17.0, cast to 17.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
