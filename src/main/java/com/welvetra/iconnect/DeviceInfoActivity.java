/*
 * Device information screen for the DeviceItem passed in the Intent. Each command is a hex-byte
 * string posted with the device MAC to setAppData. When its response parses, a request to
 * getDeviceData is scheduled 1500 ms later on one shared Timer. That request sends the user id,
 * token and device id. The JSON it returns is turned into a DeviceData and passed to
 * AnalysisUtils.receiveData. The type, version and code views are then filled from
 * AnalysisUtils.curElements. Opening the screen sends one command, the read button sends three,
 * and the recover button sends one after confirmation.
 */
package com.welvetra.iconnect;

import android.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.DeviceData;
import com.welvetra.iconnect.bean.DeviceItem;
import com.welvetra.iconnect.utils.AnalysisUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class DeviceInfoActivity extends BaseActivity {

    private MyApplication myApplication;
    /**
     * Created lazily by the first command response and shared by every later read-back. It stays
     * null if no response ever parses.
     */
    private Timer timer;

    /**
     * These views are filled only from getDeviceData responses, never from the Intent.
     */
    private TextView tvDeviceType,tvVersionCode,tvCode;
    private DeviceItem deviceItem;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_device_info);
        myApplication = (MyApplication) getApplication();
        // The MAC and id of this item address every request, so it must be present before initView
        // or any send.
        deviceItem = (DeviceItem) getIntent().getSerializableExtra("deviceItem");
        initView();
        // One command is sent on open, so the info views fill after its read-back about 1.5 s
        // later.
        sendForDeviceData("01 06 80 24 00 01 21 C1");

        initListener();
    }

    private void initListener() {
        // The three commands are sent without waiting for each other. Each parsed response
        // schedules its own read-back, so up to three getDeviceData requests follow, and the last
        // one to finish sets the views.
        findViewById(R.id.bt_read).setOnClickListener(view -> {
            sendForDeviceData("01 06 80 24 00 01 21 C1");
            sendForDeviceData("01 03 80 28 00 01 2D C2");
            sendForDeviceData("01 03 80 65 00 02 FD D4");
        });

        findViewById(R.id.bt_recover).setOnClickListener(view -> {
            // The command is sent only on confirm; cancel does nothing.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setPositiveButton(getResources().getString(R.string.confirm), (dialogInterface, i) -> sendForDeviceData("01 06 80 27 00 01 D1 C1"))
                    .setNegativeButton(getResources().getString(R.string.cancel), (dialogInterface, i) -> {})
                    .setMessage(getResources().getString(R.string.recover_hint)).create();
            dialog.show();

            // The window attributes are changed after show. The dialog is made 95% of the display
            // width, for example 1026 px on a 1080 px display.
            Window dialogWindow = dialog.getWindow();
            Display d = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            p.width = (int)(d.getWidth() * 0.95);
            p.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(p);
        });

    }

    private void initView() {
        tvDeviceType = findViewById(R.id.tv_device_type);
        tvVersionCode = findViewById(R.id.tv_version_code);
        tvCode = findViewById(R.id.tv_code);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.device_info);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(view -> finish());

        TextView tvMac = findViewById(R.id.tv_mac);
        tvMac.setText(deviceItem.getMac());
    }

    /**
     * Called only from the timer task, so the request starts on the timer's thread, and OkHttp
     * calls back on its own thread.
     */
    private void sendForGetDeviceData(){
        OkhttpUtil.use("https://203.0.113.10/battery/app/getDeviceData", new FormBody.Builder()
                .add("userId", myApplication.userId+"")
                .add("token", myApplication.token)
                .add("id", deviceItem.getId()+"")
                .build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read and parsed on the callback thread, and only view updates are
                // posted to the UI thread. Any exception, such as a missing body or invalid JSON,
                // is printed and leaves the views unchanged.
                try {
                    ResponseBody body = response.body();
                    assert body != null;
                    String str = body.string();
                    JSONObject json = new JSONObject(str);
                    Log.e("getDeviceData", str);
                    runOnUiThread(() -> {
                        // The views change only when status is 1 and a data object is present.
                        if (json.optInt("status")==1){
                            JSONObject data = json.optJSONObject("data");
                            if (data!=null){ //设备数据解析
                                // Arguments are positional, so this key order is the order the
                                // constructor takes. Missing keys become 0 through optInt and
                                // optLong, and NaN through optDouble.
                                DeviceData deviceData = new DeviceData(data.optInt("sysVoltage"),
                                        data.optDouble("batteryVoltage"),
                                        data.optDouble("batteryCurrent"),
                                        data.optDouble("pvVoltage"),
                                        data.optDouble("loadCurrent"),
                                        data.optDouble("batteryTemp"),
                                        data.optDouble("controlTemp"),
                                        data.optInt("chargePower"),
                                        data.optInt("chargeAhHigh16"),
                                        data.optInt("chargeAhLow16"),
                                        data.optInt("dischargeAhHigh16"),
                                        data.optInt("dischargeAhLow16"),
                                        data.optDouble("floatingVoltage"),
                                        data.optDouble("boostVoltage"),
                                        data.optDouble("underRecoveryVoltage"),
                                        data.optDouble("underOffVoltage"),
                                        data.optInt("loadWorkTime"),
                                        data.optInt("type"),
                                        data.optInt("status"),
                                        data.optInt("pvNormal"),
                                        data.optInt("pvIsCharge"),
                                        data.optInt("pvOverVoltage"),
                                        data.optInt("batteryUnderVoltage"),
                                        data.optInt("batteryOverVoltage"),
                                        data.optInt("loadShort"),
                                        data.optInt("loadOverload"),
                                        data.optInt("mpptStatus"),
                                        data.optInt("limitPowerStatus"),
                                        data.optInt("constantVoltageChargingStatus"),
                                        data.optInt("overTempProtectionStatus"),
                                        data.optInt("chargeStatus"),
                                        data.optInt("batteryUnderVoltageTimes"),
                                        data.optInt("controlRunDays"),
                                        data.optInt("loadOverTimes"),
                                        data.optInt("chargeFullTimes"),
                                        data.optDouble("inputCurrent"),
                                        data.optString("deviceType"),
                                        data.optString("versionCode"),
                                        data.optString("codeHigh16"),
                                        data.optString("codeLow16"),
                                        data.optDouble("totalEle"),
                                        data.optDouble("todayEle"),
                                        data.optLong("lastTime")
                                        );
                                // The views read AnalysisUtils.curElements rather than deviceData,
                                // so they show whatever receiveData leaves there.
                                AnalysisUtils.receiveData(deviceData);
                                tvDeviceType.setText(AnalysisUtils.curElements.getDeviceType());
                                tvVersionCode.setText(AnalysisUtils.curElements.getVersionCode());
                                // The two code strings are joined with no separator, for example
                                // "12AB" and "34CD" give "12AB34CD".
                                tvCode.setText(AnalysisUtils.curElements.getCodeHigh16()+AnalysisUtils.curElements.getCodeLow16());
                            }
                        }
                    });
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops any read-back still pending. After this, a late command response makes
        // schedule throw, and that response's catch absorbs it.
        if (timer != null) timer.cancel();
    }

    /**
     * Posts one command string for this device's MAC. The response is parsed only to check that it
     * is JSON.
     */
    private void sendForDeviceData(String data) {
        OkhttpUtil.use("https://203.0.113.10/battery/app/setAppData", new FormBody.Builder().add("mac", deviceItem.getMac()).add("data", data).build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    assert body != null;
                    String str = body.string();
                    // A non-JSON response throws here, so no read-back is scheduled for that
                    // command.
                    new JSONObject(str);
                    // Read the device data back after the command has had time to apply
                    if (timer == null) timer = new Timer(); // one timer for every read-back, cancelled in onDestroy
                    // Each call adds one more task to the same timer thread, and the tasks run in
                    // order of due time.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            sendForGetDeviceData();
                        }
                    }, 1500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
