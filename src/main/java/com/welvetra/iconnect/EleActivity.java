/*
 * Shows a device's total and same-day energy in two text views. setView reads the device id and
 * mac from the launching intent and builds the toolbar. It then posts a fixed command string for
 * that mac. Only when that post gets a response does a 1.5 s timer call sendForGetDeviceData,
 * which posts the user id, token and device id and fills both views from the reply. Both HTTP
 * callbacks run off the main thread, so view updates go through runOnUiThread.
 */
package com.welvetra.iconnect;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.utils.OkhttpUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 云端设备的电量统计：总发电量和当日发电量
 */
public class EleActivity extends BaseActivity {

    /**
     * Supplies the userId and token sent with the data request.
     */
    private MyApplication myApplication;
    /**
     * Is 0 when the intent has no deviceId extra.
     */
    private int deviceId;
    /**
     * Is null when the intent has no mac extra; it is sent as the mac form field of the command
     * post.
     */
    private String mac;
    private TextView tvTotalEle, tvTodayEle;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_ele);
        myApplication = (MyApplication) getApplication();
        deviceId = getIntent().getIntExtra("deviceId", 0);
        mac = getIntent().getStringExtra("mac");

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.ele_count);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(view -> finish());
        tvTotalEle = findViewById(R.id.tv_total_ele);
        tvTodayEle = findViewById(R.id.tv_today_ele);

        //读取总发电量和当日发电量
        sendForDeviceData("01 03 80 67 00 02 5C 14");
    }

    /**
     * 向服务器发送设备指令数据，成功后延迟读取设备数据
     */
    private void sendForDeviceData(String data) {
        FormBody formBody = new FormBody.Builder()
                .add("mac", mac)
                .add("data", data)
                .build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/setAppData", formBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any response that reaches onResponse starts the read, whatever its status. Each
                // response creates its own Timer, which runs the read once on that timer's thread
                // after 1500 ms.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendForGetDeviceData();
                    }
                }, 1500);//延迟1.5s
            }
        });
    }

    /**
     * Fetches the stored totals for deviceId using the logged-in user's id and token. It is only
     * reached from the timer in sendForDeviceData.
     */
    private void sendForGetDeviceData() {
        FormBody body = new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .add("id", "" + deviceId)
                .build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/getDeviceData", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The whole body is read as text. A body that isn't JSON throws, is caught
                    // below, and leaves the views unchanged.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    JSONObject jsonData = jsonObject.optJSONObject("data");
                    // The views change only when status is 1 and data is an object; any other
                    // reply shows nothing.
                    if (jsonObject.optInt("status") == 1 && jsonData != null) {
                        runOnUiThread(() -> {
                            // optDouble gives NaN for a missing key, so the text becomes NaNKWH; a
                            // value of 12.5 shows as 12.5KWH.
                            tvTotalEle.setText(jsonData.optDouble("totalEle") + "KWH");
                            tvTodayEle.setText(jsonData.optDouble("todayEle") + "KWH");
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
