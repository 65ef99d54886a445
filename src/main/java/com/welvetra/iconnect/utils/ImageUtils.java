/*
 * Draws a view onto a new ARGB bitmap of the given size, using the view's current layout.
 */
package com.welvetra.iconnect.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public final class ImageUtils {

    /** 把 View 画到 width x height 的位图上 */
    public static Bitmap createViewBitmap(View v, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The view draws at its own laid-out size; parts outside width x height are cut off.
        v.draw(new Canvas(bitmap));
        return bitmap;
    }
}
