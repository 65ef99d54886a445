/*
 * Wraps a progress dialog whose title is set separately and applied each time it is shown. show
 * moves its work to the UI thread through the Activity, and dismiss posts itself to the main
 * looper when called from another thread. Cancelling the dialog with back cancels every queued and
 * running call on the given OkHttp client, not just one request.
 */
package com.welvetra.iconnect.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.welvetra.iconnect.R;

import okhttp3.OkHttpClient;

/**
 * 加载中对话框：进度条 + 标题。用户按返回取消时，取消 client 正在进行的请求。
 * show / dismiss 可在任意线程调用，都在主线程执行。
 */
public class LoadingDialog {
    private final Dialog dialog;
    private final TextView tvTitle;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read only inside show, so a setTitle call takes effect on the next show.
     */
    private String title = "";

    public LoadingDialog(Context context, OkHttpClient client) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        // cancelAll stops every call of this client's dispatcher, including calls started by other
        // screens.
        dialog.setOnCancelListener(d -> client.dispatcher().cancelAll());
        tvTitle = dialog.findViewById(R.id.tv_loading_title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void show(Activity activity) {
        activity.runOnUiThread(() -> {
            tvTitle.setText(title);
            // The guard lets show be called again just to update the title without showing a
            // second window.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    public void dismiss() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } else {
            // The posted call runs this same method on the main thread, where it takes the first
            // branch.
            mainHandler.post(this::dismiss);
        }
    }
}
