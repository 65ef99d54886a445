/*
 * Converts pixels to dp, rounding half up: 45 px at density 2.0 gives 22.5 + 0.5, so 23.
 */
package com.welvetra.iconnect.utils;

import android.content.Context;

public final class DensityUtil {

    /** px 转 dip */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
