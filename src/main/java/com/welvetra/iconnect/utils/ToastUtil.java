/*
 * Shows short toasts from any thread: on the main thread it shows at once, and on any other thread
 * it posts the same call to a handler bound to the main looper. The two helpers show fixed error
 * messages read from string resources.
 */
package com.welvetra.iconnect.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welvetra.iconnect.R;

/**
 * Toast 总在主线程显示（调用方常在 OkHttp 的工作线程里）
 */
public final class ToastUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(Context context, String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            // The lambda keeps context and msg until the main looper runs it, which can be after
            // the caller has returned.
            mainHandler.post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
        }
    }

    public static void showNetErrorToast(Context context) {
        showToast(context, context.getString(R.string.net_error));
    }

    public static void showJsonErrorToast(Context context) {
        showToast(context, context.getString(R.string.json_error));
    }
}
