/*
 * Both public methods pass their dialog to one shared helper, which works because both dialog
 * classes extend android.app.Dialog.
 */
package com.welvetra.iconnect.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 对话框显示后调用：宽度设为屏幕宽度的 95%，居中
 */
public final class DialogUtils {

    public static void resetDialog(Activity activity, android.app.AlertDialog dialog) {
        reset(activity, dialog);
    }

    public static void resetDialog2(Activity activity, androidx.appcompat.app.AlertDialog dialog) {
        reset(activity, dialog);
    }

    private static void reset(Activity activity, Dialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Width is 95% of the screen width in pixels, cut down to an int: 1080 becomes 1026.
        layoutParams.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.95);
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }
}
