/*
 * Shows the app's version and a QR code fetched from the server on an About screen. setView
 * inflates the layout, initView wires the toolbar and fills the version label from the package
 * info, and sendForAboutUs posts through OkhttpUtil. The OkHttp callback runs off the main thread,
 * so each view or toast change is pushed through runOnUiThread. A status of 1 with a data object
 * renders the QR code, any other status shows a server message, and a transport or parse failure
 * shows an error toast.
 */
package com.welvetra.iconnect;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.QRCodeUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity {
    private ImageView ivCode;
    private TextView tvVersion;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_about_us);
        // initView runs first so ivCode and tvVersion are assigned before the network callback
        // writes to them.
        initView();
        sendForAboutUs();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        TextView tvTitle = findViewById(R.id.toolbar_title);
        tvTitle.setText(R.string.about_me);

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(v -> finish());

        ivCode = findViewById(R.id.iv_code);
        tvVersion = findViewById(R.id.tv_version);

        // 获取版本号
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // The label is the app name followed by " V" and versionName, e.g. a versionName of
            // 2.0 gives "<app name> V2.0"; a lookup failure leaves the label as laid out.
            String version = getString(R.string.app_name) + " V" + packageInfo.versionName;
            tvVersion.setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendForAboutUs() {
        FormBody.Builder params = new FormBody.Builder();
        // No fields are added, so the POST carries an empty form body.
        OkhttpUtil.use("https://203.0.113.10/battery/app/recommendApp", params.build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> ToastUtil.showNetErrorToast(AboutUsActivity.this));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    // Any exception from reading the body or from the JSONObject parse falls to
                    // the outer catch, which closes the screen.
                    String json = body.string();
                    Log.e("recommendApp", json);

                    JSONObject obj = new JSONObject(json);
                    runOnUiThread(() -> {
                        // optInt returns 0 when status is absent, so a missing status takes the
                        // message branch.
                        if (obj.optInt("status") == 1) {
                            JSONObject jsonData = obj.optJSONObject("data");
                            // The QR code is drawn only when a data object exists, from its
                            // recommendApp string with size argument 450; a null data leaves both
                            // views unchanged.
                            if (jsonData != null) {
                                // 生成二维码
                                ivCode.setImageBitmap(QRCodeUtil.createQRCode(jsonData.optString("recommendApp"), 450));
                                // 获取版本号
                                try {
                                    PackageManager packageManager = getPackageManager();
                                    PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                                    // On success the label is rewritten without the app-name
                                    // prefix, e.g. "V2.0" instead of "<app name> V2.0".
                                    String version = "V" + packageInfo.versionName;
                                    tvVersion.setText(version);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            String msg;
                            // A stored lang of 1 selects the msg field, and any other value
                            // selects englishMsg.
                            if (AppUtils.getInt(AboutUsActivity.this, "lang") == 1) {
                                msg = obj.optString("msg");
                            } else {
                                msg = obj.optString("englishMsg");
                            }
                            if (msg != null) {
                                ToastUtil.showToast(AboutUsActivity.this, msg);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        // A malformed response ends the activity as well as showing the JSON error
                        // toast.
                        finish();
                        ToastUtil.showJsonErrorToast(AboutUsActivity.this);
                    });
                }
            }
        });
    }
}
