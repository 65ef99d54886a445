/*
 * Guides the user through adding a device as a series of panels chosen by step. With tabIndex 0 it
 * takes home Wi-Fi credentials, lists access points whose SSID starts with Config.wifiPrefix,
 * sends the credentials over TCP, reads the device MAC back, and polls the server until the device
 * reports in. It then registers the device under a name. With tabIndex 1 it lists those access
 * points together with Bluetooth devices matching Config.blePrefix, and either hands off to
 * MainActivity or opens a Bluetooth connection. Several java.util.Timer tasks drive scanning,
 * progress and sending, posting UI work through runOnUiThread; nextStep and stopTimer cancel them.
 */
package com.welvetra.iconnect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.espressif.iot.esptouch.util.TouchNetUtil;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.welvetra.iconnect.adapter.ScanDeviceAdapter;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.LeDeviceList;
import com.welvetra.iconnect.bean.MessageWrap;
import com.welvetra.iconnect.bean.MyScanResult;
import com.welvetra.iconnect.bean.StateResult;
import com.welvetra.iconnect.ui.LoadingDialog;
import com.welvetra.iconnect.utils.AnalysisUtils;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.BluetoothChatService;
import com.welvetra.iconnect.utils.DialogUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.TcpClient;
import com.welvetra.iconnect.utils.ToastUtil;
import com.welvetra.iconnect.utils.WifiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * context, getPermissions, ACCESS_FINE and setView are not declared here and come from
 * BaseActivity. setView is where this class builds its screen.
 */
public class AddNewDeviceActivity extends BaseActivity {


    /**
     * Static, so the list outlives a single activity instance. ScanLeDevice(true) empties it
     * before each discovery, mReceiver fills it, and the "connect_device" control action picks
     * from it by index.
     */
    public static LeDeviceList mLeDeviceList = new LeDeviceList();
    private LinearLayout llStep1;
    private LinearLayout llStep2;
    private LinearLayout llStep3;
    private ListView wifiListView;
    private Button next;
    private Timer countTimer;
    private WifiUtil wifiUtil;
    private EditText etWifi;
    private EditText etPassword;
    private CheckBox cb_remember;
    private TextView tvAddress;
    private EditText etDeviceName;
    private MyApplication myApplication;
    private LinearLayout llStep4;
    private LinearLayout llStep5;
    private LinearLayout llStep6;
    private Button next2;
    private EditText etBleName;
    /**
     * Set after the dialog's confirm button has turned Bluetooth on. checkBlue shows the dialog
     * again only once more than 1000 ms have passed since this time.
     */
    long closeTime = 0;
    /**
     * Becomes false when checkBlue finds Bluetooth off. The onResume polling timer shows the
     * "Bluetooth on" hint once on seeing the adapter enabled again, then sets this back to true.
     */
    boolean blueOpen = true;
    AlertDialog bleAlertDialog = null;
    private LinearLayout ll_scan_tips;
    private LinearLayout llConnectStep1;
    private LinearLayout llConnectStep2;
    private TextView tv_connect_percent;
    private TextView tv_connect_status;
    private LinearLayout ll_no_found;
    private LinearLayout ll_scan;
    private LinearLayout ll_scan_finish;
    private LinearLayout llStep7;
    private TextView tvTimeCount;
    private LoadingDialog loadingDialog;
    private LinearLayout llConnectStepBt;
    private TextView tv_connect_tips;
    AlertDialog gotoWifiDialog;
    private LinearLayout ll_local_connect;
    private TextView toolbarTitle;
    private BluetoothAdapter mBtAdapter;
    private CircularProgressBar circularProgressBar;
    private ScanDeviceAdapter scanDeviceAdapter;
    /**
     * Set when a Bluetooth entry is tapped, or by the "connect_device" control action. mHandler
     * advances to step 7 only while it is non-null, and step 7 reads its name and address.
     */
    public BluetoothDevice curBluetoothDevice = null;
    private boolean isScandBLE = false;
    private boolean wifiConnect = false;
    private ImageView iv_scan_bluetooth;
    /**
     * Only ever set to true in this class. Once Bluetooth has been seen enabled, every later
     * checkBlue call passes the flag check.
     */
    private boolean flag = false;

    /**
     * Rebuilt as bleList followed by wifiList whenever either list changes, then handed to the
     * adapter. Its size decides between the "not found" and "finished" panels when a scan ends.
     */
    private final List<MyScanResult> scanList = new ArrayList<>();
    /**
     * Created lazily by checkBlue, setupChat or the onResume timer, always with mHandler, so
     * connection state changes come back through handleMessage.
     */
    private BluetoothChatService mChatService =  null;

    /**
     * Set in onDestroy. Stopping the chat service there can report the disconnected state, and
     * this keeps handleMessage from toasting a connection failure afterwards.
     */
    boolean isDestroy = false;
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("msg.what:" + msg.what);
            switch (msg.what) {
                case 1: // state change
                    System.out.println("MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3: // connected
                            System.out.println("blue status connect ok...");
                            // The countdown timer is cancelled before the step changes. Otherwise
                            // its 60-second callback could later redraw the scan panels over step
                            // 7.
                            if(curBluetoothDevice != null) {
                                if(countTimer != null){
                                    countTimer.cancel();
                                    countTimer = null;
                                }
                                step = 7;
                                nextStep();
                            }
                            break;
                        case 2: // connecting
                            ToastUtil.showToast(context, context.getResources().getString(R.string.connect_device));
                            System.out.println("blue status connecting...");
                            break;
                        case 0: // not connected
                            System.out.println("blue status connect dis...");
                            if(!isDestroy)
                            ToastUtil.showToast(context, context.getResources().getString(R.string.bluetooth_conntect_fail));
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Start of the current 60-second scan. Each scan tick derives the elapsed whole seconds from
     * it.
     */
    private long startTime = 0;
    private TextView tv_wifi_tips;

    /**
     * Access points whose SSID has the Wi-Fi prefix, each flagged with whether it equals the SSID
     * the phone is joined to.
     */
    private final List<MyScanResult> wifiList = new ArrayList<>();
    /**
     * Bluetooth devices whose name has the Bluetooth prefix. It is rebuilt from mLeDeviceList on
     * each discovery event.
     */
    private final List<MyScanResult> bleList = new ArrayList<>();
    /**
     * Which panel is shown: 1 credentials, 2 scan list, 3 sending progress, 4 short success pause,
     * 5 naming, 6 failure with re-add, 7 Bluetooth device naming. Change it only together with a
     * call to nextStep, which redraws from it.
     */
    private int step = 1;
    /**
     * Progress within step 3. 1 is a network test at 8%, 2 is TCP sending from 10%, 3 is waiting
     * for the device from 40%, and 4 is the last phase at 70%. The value -1 marks the tab 1
     * local-connect panel.
     */
    private int connectStep = 1;
    /**
     * Current SSID from checkWifi, or "" when none is known. The credentials keys and prefix
     * checks read it.
     */
    String mSsid = "";
    String mBssid = "";
    /**
     * Collects text from the TCP replies until a complete "AT+MAC=...@" frame arrives. After that
     * it holds the lowercased MAC, which is sent to the server and shown in step 5.
     */
    String wifi_res = "";
    /**
     * Value from getWifiRouteIPAddress, captured when the TCP send starts and later sent as
     * ipAddress when the device is added.
     */
    String connectIp = "";
    /**
     * SSID of the last tapped list entry, passed to MainActivity as the "ssid" extra.
     */
    private String needConnectWifiName = "LDSOLAR-W01";
    /**
     * Copied from etWifi on entering steps 1 and 2. It becomes the network name in the AT+WIFI
     * command and the wifiName form field.
     */
    private String wifiName = "LDSOLAR-W01";
    private final String needConnectWifiPwd = "YOUR_WIFI_PASSWORD";

    private WifiManager mWifiManager;
    private long sendTime = 0;
    /**
     * Intent extra with a default of 0. 0 runs credential provisioning; 1 runs the local mode with
     * Bluetooth discovery.
     */
    private int tabIndex = 0;

    @Override
    protected void setView() {
        // initView must run before nextStep and before any Wi-Fi change callback, because both
        // write to the views it looks up.
        setContentView(R.layout.activity_add_new_device);

        tabIndex = getIntent().getIntExtra("tabIndex",0);
        loadingDialog = new LoadingDialog(this, OkhttpUtil.getInstance());
        loadingDialog.setTitle(getString(R.string.adding_title));

        wifiUtil = new WifiUtil(this);

        initView();

        // The TcpClient singleton delivers the device's reply to dataReceiveListener, which
        // extracts the MAC.
        TcpClient.getInstance().setOnDataReceiveListener(dataReceiveListener);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        myApplication = (MyApplication) this.getApplication();
        // Each value the application delivers re-reads the Wi-Fi state, so the SSID field, list
        // marks and next2 button follow network changes.
        myApplication.observeBroadcast(this, s -> {
            System.out.println("onCreate: Broadcast=" + s);
            onWifiChanged();
        });
        // Tab 1 has no credentials panel and starts on the scan list with the scan tips hidden.
        step = tabIndex == 0 ? 1 : 2;
        if(tabIndex == 1)
        ll_scan_tips.setVisibility(View.GONE);
        nextStep();
    }


    /**
     * Polls the server with the MAC until it reports a lastTime newer than three minutes ago, then
     * shows step 4. For example, with lastTime 100 s old, 100000 ms is under 180000 ms, so it
     * advances; at 200 s old it asks again. Polling repeats only while checkOnline is true, which
     * step 4, step 6 and stepBack clear.
     */
    private void sendForCheckDeviceOnline() {
        FormBody body = new FormBody.Builder().add("mac", wifi_res).build();
        OkhttpUtil.use("https://203.0.113.10/battery/app/getDeviceData2", body, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure re-sends at once, with no pause between attempts.
                if(checkOnline)
                sendForCheckDeviceOnline();
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    assert response.body() != null;
                    final String string = response.body().string();
                    Log.e("111111111111111", string);
                    Log.e("222222222222222", wifi_res);
                    JSONObject resObject = new JSONObject(string);
                    int status = resObject.optInt("status");
                    // A status other than 1, a missing data object or an unparsable body sends
                    // nothing further, so polling ends there.
                    if (status == 1) {
                        runOnUiThread(() -> {
                            JSONObject dataObject = resObject.optJSONObject("data");
                            if (dataObject != null) {

                                long lastTime = dataObject.optLong("lastTime");
                                if(lastTime > System.currentTimeMillis() - 3 * 60 * 1000){
                                    step = 4;
                                    nextStep();
                                }else{
                                    if(checkOnline)
                                    sendForCheckDeviceOnline();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        stepBack();
    }

    /**
     * Back handling shared by the system back key and the toolbar arrow.
     */
    private void stepBack() {
        // Back is ignored on the naming panel, so the user must finish registration there.
        if(step == 5){
        }else if(step == 1|| (tabIndex == 1 && step == 2 && llStep2.getVisibility() == View.VISIBLE)){
        finish();
        }else{
        // Polling and every timer stop before redrawing, so a pending callback cannot move step
        // after the user has gone back.
        checkOnline = false;
        stopTimer();
            // In tab 0, step 2 goes back to 1, and steps 3, 4, 6 and 7 all go back to the scan
            // list.
            if(tabIndex == 0)
                step = step == 2 ? 1 : 2;
            else{
                // In tab 1 the step is kept. Hiding the local-connect panels and redrawing brings
                // llStep2 back.
                ll_local_connect.setVisibility(View.GONE);
                llConnectStepBt.setVisibility(View.GONE);

            }
        nextStep();
        }
    }

    /**
     * Polls for the TCP connection before sending credentials. It is cancelled after the one send,
     * or by stopTimer.
     */
    private Timer tcpTimer;
    private final TcpClient.OnDataReceiveListener dataReceiveListener = new TcpClient.OnDataReceiveListener() {
        @Override
        public void onConnectSuccess() {
        }

        @Override
        public void onDataReceive(byte[] buf, int length, int cmd) {
            System.out.println("onDataReceive....:" + AnalysisUtils.bytesToHexString(buf));
            byte[] res = new byte[length];
            System.arraycopy(buf, 0, res, 0, length);
            System.out.println("ceshi12312321312");
            System.out.println(new String(res));
            String str = new String(res);
            wifi_res = wifi_res + str;
            if (wifi_res.startsWith("AT+MAC=") && wifi_res.endsWith("@")) {
                wifi_res = wifi_res.replace("AT+MAC=", "");
                wifi_res = wifi_res.replace(":@","").replace("@","");
                wifi_res = wifi_res.toLowerCase();
                System.out.println("-------wifi_res:" + wifi_res);
                System.out.println("------------------at mSsid:"+mSsid);
                // Turning polling on and moving to connectStep 3 shows 40%. Restarting
                // connectTimer resets its counter, so the device gets a fresh 60 seconds to come
                // online.
                checkOnline = true;

                    connectStep = 3;
                    step3Operate();
                    startConnectTimer();

                sendForCheckDeviceOnline();
            }

        }

        @Override
        public void onConnectFail() {
        }


    };

    /**
     * Records the route address, replaces any earlier poller, and checks every 200 ms starting at
     * once. The first tick that finds the connection open sends "AT+WIFI=" + wifiName + "," +
     * password with command id 1001 and stops polling. For example, name "Home" and password "abc"
     * give "AT+WIFI=Home,abc".
     */
    private void startTcpTimer() {
        System.out.println("startTcpTimer");
        connectIp = wifiUtil.getWifiRouteIPAddress();
        if(tcpTimer!= null) tcpTimer.cancel();
        tcpTimer = new Timer();
        tcpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (TcpClient.getInstance().isConnect()) {
                    System.out.println("AT+WIFI=" + wifiName);
                    TcpClient.getInstance().sendByteCmd(("AT+WIFI=" + wifiName + "," + etPassword.getText().toString()).getBytes(), 1001);
                    tcpTimer.cancel();
                    tcpTimer = null;
                }
            }
        }, 0, 200);

    }

    private void initView() {
        // Tapping the background hides the soft keyboard when some view holds focus.
        findViewById(R.id.rv_bg).setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        Toolbar mToolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.add_device);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        mToolbar.setNavigationOnClickListener(v -> stepBack());

        tv_wifi_tips = findViewById(R.id.tv_wifi_tips);
        llStep1 = findViewById(R.id.ll_step1);
        ll_local_connect = findViewById(R.id.ll_local_connect);
        llStep2 = findViewById(R.id.ll_step2);
        llStep3 = findViewById(R.id.ll_step3);
        llStep4 = findViewById(R.id.ll_step4);
        llStep5 = findViewById(R.id.ll_step5);
        llStep6 = findViewById(R.id.ll_step6);
        llStep7 = findViewById(R.id.ll_step7);
        ll_scan_tips = findViewById(R.id.ll_scan_tips);
        llConnectStep1 = findViewById(R.id.ll_connect_step);
        llConnectStep2 = findViewById(R.id.ll_connect_step2);
        llConnectStepBt = findViewById(R.id.ll_connect_step_bt);
        tv_connect_percent = findViewById(R.id.tv_connect_percent);
        tv_connect_status = findViewById(R.id.tv_connect_status);
        ll_no_found = findViewById(R.id.ll_no_found);
        ll_scan_finish = findViewById(R.id.ll_scan_finish);
        ll_scan = findViewById(R.id.ll_scan);
        iv_scan_bluetooth = findViewById(R.id.iv_scan_bluetooth);
        etBleName = findViewById(R.id.et_ble_name);
        next = findViewById(R.id.bt_next);
        findViewById(R.id.iv_problem).setVisibility(View.VISIBLE);
        // The problem icon asks sendForHelp for the problem page in tab 1, and for the help detail
        // page in tab 0.
        findViewById(R.id.iv_problem).setOnClickListener(v -> sendForHelp( tabIndex == 1 ? 1: 3));
        tvTimeCount = findViewById(R.id.tv_time_count);
        etDeviceName = findViewById(R.id.et_device_name);
        tvAddress = findViewById(R.id.tv_address_select);
        circularProgressBar = findViewById(R.id.circularProgressBar);
        // Sixty matches the 60-second scan, so each elapsed second advances the ring by one unit.
        circularProgressBar.setProgressMax(60);
        etWifi = findViewById(R.id.et_wifi);
        etPassword = findViewById(R.id.et_password);
        wifiListView = findViewById(R.id.wifi_list_view);
        scanDeviceAdapter = new ScanDeviceAdapter(this);
        // In tab 0 a tapped access point goes to step 3 if the phone is already on it, and
        // otherwise opens Wi-Fi settings. In tab 1 a Wi-Fi entry opens MainActivity or the
        // local-connect panel, and any other entry starts a Bluetooth connection.
        scanDeviceAdapter.setOnConnectClickListener(result -> {
            needConnectWifiName = result.getSsid();
            if(tabIndex == 0) {
                if (result.isConnect()) {
                    step = 3;
                    nextStep();
                } else {
                    gotoWifi();
                }
            }else{
                if(result.getType() == 1){
                    if (result.isConnect()) {
                        gotoMainActivity();
                    } else {
                        // -1 makes next2, through connectNextStep and connectSuccess, open
                        // MainActivity once the phone has joined the device network.
                        connectStep = -1;
                        ll_local_connect.setVisibility(View.VISIBLE);
                        tv_wifi_tips.setText(getString(R.string.please_connect_wifi) + " \"" + Config.wifiPrefix + "-xxx\"" + getString(R.string.return_app) + " " + getString(R.string.app_name) + " APP");
                        llConnectStepBt.setVisibility(View.VISIBLE);
                        llStep2.setVisibility(View.GONE);
                        // The scan countdown stops so its end-of-scan callback does not redraw the
                        // list over the local-connect panel.
                        if(countTimer != null) {
                            countTimer.cancel();
                            countTimer = null;
                        }
                        next.setVisibility(View.GONE);
                        // next2 is enabled only while the phone is already on an SSID with the
                        // device prefix. onWifiChanged re-evaluates this when the network changes.
                        if(mSsid.startsWith(Config.wifiPrefix)) {
                            next2.setEnabled(true);
                            next2.setBackgroundResource(R.drawable.btn_background);
                        }
                        else{
                            next2.setEnabled(false);
                            next2.setBackgroundResource(R.drawable.btn_background_pressed);
                        }
                    }
                }else {
                    // The connection result arrives later through mHandler. State 3 with this
                    // device set leads to step 7.
                    curBluetoothDevice = result.getBluetoothDevice();
                    setupChat();
                }
            }
        });

        wifiListView.setAdapter(scanDeviceAdapter);
        findViewById(R.id.tv_help).setOnClickListener(v -> sendForHelp(2));
        findViewById(R.id.tv_help2).setOnClickListener(v -> sendForHelp(2));
        findViewById(R.id.tv_help3).setOnClickListener(v -> sendForHelp(2));
        // Redrawing the current step restarts scanning on step 2, because nextStep cancels the
        // countdown and then calls startScan.
        findViewById(R.id.scan).setOnClickListener(v -> nextStep());
        next.setOnClickListener(v -> nextClick());
        cb_remember = findViewById(R.id.cb_remember);
        findViewById(R.id.tv_change_wifi).setOnClickListener(v -> gotoWifi());
        ((TextView) findViewById(R.id.tvGroupName)).setText(getString(R.string.title_person));
        tv_connect_tips = findViewById(R.id.tv_connect_tips);

        if (Config.wifiPrefix != null) {
            tv_connect_tips.setText(getString(R.string.please_connect_wifi) + " \"" + Config.wifiPrefix + "-xxx\"" + getString(R.string.return_app) + " " + getString(R.string.app_name) + " APP");
        }
        findViewById(R.id.bt_goto_wifi).setOnClickListener(v -> {

            gotoWifi();
        });
        next2 = findViewById(R.id.bt_next2);
        next2.setOnClickListener(v -> connectNextStep());
    }


    private void gotoWifi() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }


    /**
     * Reuses one BluetoothChatService and asks it to connect. Nothing happens while no device is
     * selected.
     */
    private void setupChat() {
        System.out.println("setupConnect...");
        if (curBluetoothDevice != null) {
            if(mChatService == null)
            mChatService = new BluetoothChatService(this, mHandler);
            mChatService.connect(curBluetoothDevice);
        }
    }

    /**
     * The "connectionType" extra of 2 and the chosen SSID go to MainActivity. The result code
     * Config.TCP_BACK_RESULT tells the caller this screen ended by handing off.
     */
    private void gotoMainActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("connectionType", 2);
        intent.putExtra("ssid", needConnectWifiName);
        startActivity(intent);
        setResult(Config.TCP_BACK_RESULT);
        finish();
    }


    /**
     * Acts on the bottom button according to the visible step. Steps 3 and 4 have no branch
     * because the button is hidden there.
     */
    private void nextClick() {


        if (step == 1) {

            if (etWifi.getText().toString().equals("")) {
                ToastUtil.showToast(getApplicationContext(), getString(R.string.input_wifi_name));
                return;
            }
            if (etPassword.getText().toString().equals("")) {
                ToastUtil.showToast(getApplicationContext(), getString(R.string.input_password));
                return;
            }
            // The remember flag is stored under a key ending in the SSID. The password is saved
            // only when the box is checked; unchecking writes "false", so onWifiChanged stops
            // restoring it.
            String remember = "false";
            if (cb_remember.isChecked()) {
                remember = "true";
                AppUtils.saveObject(etPassword.getText().toString(), this, "wifi_pwd_" + mSsid);
            }
            AppUtils.saveObject(remember, this, "wifi_pwd_remember_" + mSsid);

            step = 2;
            nextStep();
        } else if (step == 2) {

            // With no matching network joined, the button (labelled re-scan after a timeout)
            // starts a new scan. Otherwise it proceeds to sending.
            if (!wifiConnect) {
                startScan();
            } else {
                step = 3;
                nextStep();
            }
        } else if (step == 5) {

            // Starts the 20-second window within which sendToAddDevice keeps retrying.
            sendTime = System.currentTimeMillis();
            sendToAddDevice();
        } else if (step == 6) {
            step = 1;
            nextStep();
        } else if (step == 7) {
            if(etBleName.getText().toString().equals("")){
                ToastUtil.showToast(this, getString(R.string.please_input_device_name));
                return;
            }
            // The device address is added to the "local_device" string set, and the typed name is
            // stored under a key built from that address.
            AppUtils.saveStringSetObject(curBluetoothDevice.getAddress(),this,"local_device");
            AppUtils.saveObject(etBleName.getText().toString(),this,"device_mac_" + curBluetoothDevice.getAddress());
            finish();
        }
    }

    /**
     * Registers the device with the server. The name must have 1 to 10 characters: an empty name
     * or an 11-character name shows a toast and sends nothing. The form carries the user id and
     * token, the MAC, the shown address text, the Wi-Fi name and connectIp, with a fixed model and
     * group "0".
     */
    private void sendToAddDevice() {
        String deviceName = etDeviceName.getText().toString();
        if(deviceName.length()>0){
            if(deviceName.length() > 10){
                ToastUtil.showToast(this,getString(R.string.input_device_name_too_length));
                return;
            }
        }else{
            ToastUtil.showToast(this, getString(R.string.tig_enter_device_name));
            return;
        }

        loadingDialog.show(this);

        FormBody body = new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .add("name", deviceName)
                .add("model", "ESP8266")
                .add("mac", wifi_res)
                .add("address", tvAddress.getText().toString())
                .add("wifiName", wifiName)
                .add("ipAddress", connectIp)
                .add("groupId", "0")
                .build();
        OkhttpUtil.use("https://203.0.113.10/battery/app/addDevice", body, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Retries after one second until 20 s have passed since sendTime. A failure 5 s in
                // sleeps 1 s and resends, while one 21 s in shows the network error. Each retry
                // validates the name and shows the loading dialog again.
                if (System.currentTimeMillis() - sendTime > 20000) {
                    runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        ToastUtil.showNetErrorToast(AddNewDeviceActivity.this);
                    });
                } else {
                    try {
                        Thread.sleep(1000);
                        sendToAddDevice();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    assert response.body() != null;
                    String string = response.body().string();
                    Log.e("111111111111111", string);
                    JSONObject object = new JSONObject(string);
                    runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        // Language setting 1 shows the "msg" field and any other value shows
                        // "englishMsg". The screen closes only on status 1.
                        String msg = AppUtils.getInt(AddNewDeviceActivity.this, "lang") == 1 ? object.optString("msg") : object.optString("englishMsg");
                        ToastUtil.showToast(AddNewDeviceActivity.this, msg);
                        if (object.optInt("status") == 1) {
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A body that fails to parse gets the same one-second retry within the
                    // 20-second window, then a JSON error toast.
                    if (System.currentTimeMillis() - sendTime > 20000) {
                        runOnUiThread(() -> {
                            loadingDialog.dismiss();
                            ToastUtil.showJsonErrorToast(AddNewDeviceActivity.this);
                        });
                    } else {
                        try {
                            Thread.sleep(1000);
                            sendToAddDevice();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Redraws everything from step. The countdown timer is cancelled here before the switch, which
     * matters because startScan returns early while countTimer is non-null.
     */
    private void nextStep() {
        llStep1.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        llStep2.setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        llStep3.setVisibility(step == 3 ? View.VISIBLE : View.GONE);
        llStep4.setVisibility(step == 4 ? View.VISIBLE : View.GONE);
        llStep5.setVisibility(step == 5 ? View.VISIBLE : View.GONE);
        llStep6.setVisibility(step == 6 ? View.VISIBLE : View.GONE);
        llStep7.setVisibility(step == 7 ? View.VISIBLE : View.GONE);
        llConnectStepBt.setVisibility(View.GONE);
        // The bottom button starts visible on steps 1, 5, 6 and 7. On step 2 the scan decides
        // whether to show it.
        next.setVisibility((step == 1 || step == 5 || step == 6 || step == 7) ? View.VISIBLE : View.GONE);
        tv_wifi_tips.setText("");
        if(countTimer!= null){
            countTimer.cancel();
            countTimer = null;
        }
        switch (step) {
            case 1:
                toolbarTitle.setText(R.string.connect_device);
                next.setEnabled(true);
                next.setText(R.string.next);
                next.setBackgroundResource(R.drawable.bg_all_corner_blue);
                // Re-reading the Wi-Fi state first fills etWifi with the current SSID before
                // wifiName is copied from it.
                onWifiChanged();
                wifiName = etWifi.getText().toString();
                break;
            case 2:
                toolbarTitle.setText(R.string.add_device);
                startScan();
                wifiName = etWifi.getText().toString();
                break;
            case 3:
                // Clearing wifi_res means a new MAC frame is collected only from replies after
                // this point.
                wifi_res = "";
                toolbarTitle.setText(R.string.connect_device);
                connectStep = 2;
                step3Operate();
                break;
            case 4:
                // Reaching step 4 stops polling and the connect timeout, then a one-shot timer
                // shows the naming panel 2000 ms later.
                checkOnline = false;
                if(connectTimer != null){
                    connectTimer.cancel();
                    connectTimer =null;
                }
                if(successTimer != null) successTimer.cancel();
                successTimer = new Timer();
                successTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        successTimer.cancel();
                        successTimer = null;
                        runOnUiThread(() -> {
                            step = 5;
                            nextStep();
                        });
                    }
                }, 2000);
                break;
            case 5:
                next.setText(R.string.done);
                next.setEnabled(true);
                next.setBackgroundResource(R.drawable.btn_background);
                tvAddress.setText(wifi_res);
                    break;
            case 6:
                next.setText(R.string.re_add);
                break;

            case 7:
                next.setText(R.string.done);
                next.setEnabled(true);
                next.setBackgroundResource(R.drawable.btn_background);
                // Assumes a selected Bluetooth device, which is the only way mHandler reaches step
                // 7.
                etBleName.setText(curBluetoothDevice.getName());
                break;
        }
    }

    /**
     * The three checks are independent ifs, so more than one can act. For example, with
     * connectStep 2 on step 4 it reconnects and sends over TCP, and also jumps to step 5.
     */
    private void connectNextStep() {
        if(connectStep == -1 || connectStep == 2){
            connectSuccess();
        }
        if(step == 4) {
            step = 5;
            nextStep();
        }
        if(step == 1){
            // On step 1 it proceeds only when the phone has joined a network with the device
            // prefix, otherwise it toasts the instruction.
            if(mSsid.startsWith(Config.wifiPrefix)){

            connectSuccess();
            }else{
                ToastUtil.showToast(this, getString(R.string.please_connect_wifi) + " \"" + Config.wifiPrefix + "-xxx\"" + getString(R.string.return_app) + " " + getString(R.string.app_name) + " APP");
            }
        }
    }

    /**
     * Draws the progress panel for connectStep. Phase 4 swaps in the second layout. Phases 1 and 2
     * also start work; phases 3 and 4 only change the labels.
     */
    private void step3Operate() {
        llConnectStep1.setVisibility(connectStep != 4 ? View.VISIBLE : View.GONE);
        llConnectStep2.setVisibility(connectStep != 4 ? View.GONE : View.VISIBLE);
        tv_wifi_tips.setText("");
        switch (connectStep) {
            case 1:
                tv_connect_status.setText(R.string.check_network);
                tv_connect_percent.setText("8%");
                connectSuccess();
                break;
            case 2:
                tv_connect_status.setText(R.string.get_connect_info);
                tv_connect_percent.setText("10%");
                // The 60-second timeout starts before the TCP connection is attempted, so a
                // connection that never opens still ends in step 6.
                startConnectTimer();
                connectStep = 2;
                connectSuccess();
                break;
            case 3:
                tv_connect_status.setText(R.string.send_to_device);
                tv_connect_percent.setText("40%");
                break;
            case 4:
                tv_connect_status.setText(R.string.device_connecting);
                tv_connect_percent.setText("70%");
                break;
        }
    }

    /**
     * Starts the work for the current connectStep after cancelling any scan countdown.
     */
    private void connectSuccess() {
        if(countTimer != null){
            countTimer.cancel();
            countTimer = null;
        }
        if (connectStep == 1) {
            // Only HTTP 200 from the network test moves to the scan list; any other code or a
            // failure shows "no network".
            OkhttpUtil.testNetUseful(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("onFailure", e.getMessage());
                    runOnUiThread(() -> {
                        ToastUtil.showToast(getApplicationContext(), getString(R.string.no_network));
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    int code = response.code();
                    runOnUiThread(() -> {
                        if (200 == code) {
                            step = 2;
                            nextStep();
                        } else {
                            ToastUtil.showToast(getApplicationContext(), getString(R.string.no_network));
                        }
                    });
                }
            });
        } else if (connectStep == 2) {

            // Connects only when no connection is open. startTcpTimer then waits for the
            // connection before sending.
            if(!TcpClient.getInstance().isConnect())
            TcpClient.getInstance().connectServer(Config.server_url, Config.server_port);
            startTcpTimer();
        }else if(connectStep == -1){
            gotoMainActivity();
        }
    }

    /**
     * Runs a 60-second scan for device access points, and in tab 1 also for Bluetooth devices.
     * Progress is redrawn from a 500 ms timer.
     */
    private void startScan() {

        // Only one scan runs at a time. A second call while the countdown exists does nothing.
        if (countTimer != null) return;
        wifiConnect = false;
        if(tabIndex == 1){
            if(checkPower())
            ScanLeDevice(true);
        }
        // The prefixes are fetched again on each scan, so list filtering uses whatever the server
        // last returned.
        sendForWifiPrefix();
        next.setVisibility(View.GONE);
        bleList.clear();
        scanList.clear();
        scanDeviceAdapter.fresh(scanList);
        mWifiManager.startScan();
        startTime = System.currentTimeMillis();
        countTimer = new Timer();
        ll_no_found.setVisibility(View.GONE);
        ll_scan_finish.setVisibility(View.GONE);
        ll_scan.setVisibility(View.VISIBLE);
        if (tabIndex == 0) ll_scan_tips.setVisibility(View.VISIBLE);
        circularProgressBar.setVisibility(View.VISIBLE);
        tvTimeCount.setTextSize(16);
        tvTimeCount.setTextColor(getResources().getColor(R.color.text_normal));
        iv_scan_bluetooth.setImageResource(R.drawable.ic_scan_bluetooth);

        countTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Elapsed whole seconds. For example, 12.6 s since startTime gives 12.
                int time = (int) ((System.currentTimeMillis() - startTime) / 1000L);
                // After 60 s the countdown stops. The "not found" panel is shown if the list is
                // empty, otherwise the "finished" panel, and the button becomes re-scan.
                if (time >= 60) {
                    countTimer.cancel();
                    countTimer = null;

                    runOnUiThread(() -> {
                        ll_scan.setVisibility(View.GONE);
                        if(scanList.size() == 0) {
                            ll_scan_tips.setVisibility(View.GONE);
                            ll_no_found.setVisibility(View.VISIBLE);
                            tvTimeCount.setText(R.string.re_scan);
                            tvTimeCount.setTextSize(13f);
                        }else{
                            ll_scan_finish.setVisibility(View.VISIBLE);
                        }
                        if(tabIndex == 1){
                            if (mBtAdapter != null && mBtAdapter.isDiscovering())
                            mBtAdapter.cancelDiscovery();
                        }
                        next.setText(R.string.re_scan);
                        next.setEnabled(true);
                        next.setVisibility(View.VISIBLE);
                        next.setBackgroundResource(R.drawable.btn_background);
                        circularProgressBar.setVisibility(View.GONE);
                        tvTimeCount.setText(R.string.re_scan);
                        tvTimeCount.setTextColor(getResources().getColor(R.color.text_select));
                        iv_scan_bluetooth.setImageResource(R.drawable.ic_scan_bluetooth_blue);
                    });
                } else {
                    runOnUiThread(() -> {
                        // The list is rebuilt from cached results when it is empty or on even
                        // seconds. With 500 ms ticks, each even second rebuilds twice and odd
                        // seconds leave a non-empty list alone.
                        if (scanList.size() == 0 || time%2 == 0 ) {
                            scanList.clear();
                            wifiList.clear();
                            List<ScanResult> scanResults = wifiUtil.getmWifiManager().getScanResults();
                            for (ScanResult scanResult : scanResults) {
                                // Only SSIDs with the Wi-Fi prefix are kept. wifiConnect becomes
                                // true once any kept SSID equals the joined one, and stays true
                                // for this pass.
                                if (Config.wifiPrefix != null && scanResult.SSID.startsWith(Config.wifiPrefix)) {
                                    System.out.println(scanResult.SSID);
                                    if(!wifiConnect)
                                       wifiConnect = scanResult.SSID.equals(mSsid);
                                        wifiList.add(new MyScanResult(scanResult.SSID, scanResult.SSID.equals(mSsid)));
                                }
                            }
                            scanList.addAll(bleList);
                            scanList.addAll(wifiList);
                            scanDeviceAdapter.fresh(scanList);
                            if (tabIndex == 0) {
                                showNextStepByWifiConnect();
                            }
                        }
                        // A fresh hardware Wi-Fi scan is requested when the elapsed second is 30.
                        if (time != 0 && time % 30 == 0)
                            mWifiManager.startScan();
                        // The arithmetic runs before the concatenation, so at 12 s the label reads
                        // "48S" and the ring shows 12 of 60.
                        tvTimeCount.setText(60 - time + "S");
                        circularProgressBar.setProgress(time);
                    });

                }
            }
        }, 0, 500);
    }


    private Timer connectTimer;

    /**
     * Drives the percent label once per second from a counter starting at 0. Seconds 0 to 30 show
     * 10 + second, plus 30 in phase 3. For example, phase 2 at second 12 shows 22%, and phase 3 at
     * second 5 shows 45%.
     */
    private void startConnectTimer() {
        if (connectTimer != null) connectTimer.cancel();
        connectTimer = new Timer();
        AtomicInteger time = new AtomicInteger();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(() -> {
                    int second = time.getAndIncrement();
                    if(second <= 30){
                        tv_connect_percent.setText((10 + (connectStep == 3 ? 30 : 0) + second) + "%");
                        // At second 30 phase 3 advances to 4, and any other phase moves to 3;
                        // step3Operate then redraws the labels.
                        if(second == 30){
                            connectStep = connectStep == 3? 4 : 3;
                            step3Operate();

                        }
                    }else if(second >= 60){
                    if (connectTimer != null) {
                        connectTimer.cancel();
                        connectTimer = null;
                        step = 6;
                        checkOnline = false;
                        nextStep();
                    }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Type 2 opens the help center directly. Other types fetch page addresses from the server and
     * open the matching one in WebActivity.
     */
    private void sendForHelp(int type) {
        if(type == 2){
            Intent intent = new Intent(this,HelpCenterActivity.class);
            startActivity(intent);
            return;
        }
        FormBody body = new FormBody.Builder()
                .build();
        OkhttpUtil.use("https://203.0.113.10/battery/app/recommendApp", body, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    ToastUtil.showNetErrorToast(AddNewDeviceActivity.this);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    assert response.body() != null;
                    String string = response.body().string();
                    Log.e("recommendApp", string);
                    JSONObject resObject = new JSONObject(string);
                    runOnUiThread(() -> {
                        int status = resObject.optInt("status");
                        if (status == 1) {
                            JSONObject dataObject = resObject.optJSONObject("data");
                            if (dataObject != null) {
                                int lang = AppUtils.getInt(AddNewDeviceActivity.this, "lang");
                                Intent intent = new Intent(AddNewDeviceActivity.this, WebActivity.class);
                                intent.putExtra("title", getString(R.string.new_instruction));
                                if(type == 1) {
                                    intent.putExtra("type", 4);
                                    // The URL gets "&cen=" with 0 when the language setting is 1
                                    // and 1 otherwise, plus "&t=" with the current milliseconds.
                                    // For example, with language 2 it ends in "&cen=1&t=" followed
                                    // by that number.
                                    intent.putExtra("url", dataObject.optString("problemHelpUrl") + "&cen=" + (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
                                }else{
                                    intent.putExtra("type", 4);
                                    intent.putExtra("url", dataObject.optString("helpDetailUrl") + "&cen=" + (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
                                }
                                startActivity(intent);
                            }
                        } else {
                            String msg = AppUtils.getInt(AddNewDeviceActivity.this, "lang") == 1 ? resObject.optString("msg") : resObject.optString("englishMsg");
                            ToastUtil.showToast(AddNewDeviceActivity.this, msg);
                        }
                    });
                } catch (Exception e) {
                    // An unparsable help response closes this screen as well as showing the JSON
                    // error.
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        finish();
                        ToastUtil.showJsonErrorToast(AddNewDeviceActivity.this);
                    });
                }
            }
        });
    }


    /**
     * Bluetooth is checked only when getPermissions(ACCESS_FINE) returns true. Otherwise a hint
     * toast is shown and false returned.
     */
    public boolean checkPower() {

        if(getPermissions(ACCESS_FINE)){
            return checkBlue();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.open_hint), Toast.LENGTH_SHORT).show();
        return false;
        }
    }

    /**
     * Handles Bluetooth discovery results and the custom "ACTION_CONTROLL" action. Each discovery
     * event rebuilds bleList and scanList and refreshes the adapter on the UI thread.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            System.out.println("action-----001100....:" + action);
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                String name = device.getName();
                // Devices without a name are not stored. Stored devices appear in the list only
                // when their name has the Bluetooth prefix.
                if(name != null && name.length() > 0) {
                    mLeDeviceList.addDevice(rssi, device);
                    EventBus.getDefault().post(MessageWrap.getInstance("refresh"));
                    bleList.clear();
                    scanList.clear();
                    for (BluetoothDevice device1 : mLeDeviceList.mLeDevices) {
                        if (Config.blePrefix != null && device1.getName().startsWith(Config.blePrefix)) {
                            bleList.add(new MyScanResult(device1.getName(), device1.getAddress(), device1));
                        }
                    }

                    scanList.addAll(bleList);
                    scanList.addAll(wifiList);
                    runOnUiThread( () -> scanDeviceAdapter.fresh(scanList));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                EventBus.getDefault().post(MessageWrap.getInstance("finish"));
                int blue_count = mLeDeviceList.getCount();
                System.out.println("blue_count:" + blue_count);
                // When discovery found nothing, location permission is requested: fine location
                // with request code 1, otherwise coarse with code 2.
                if (blue_count == 0) {
                    if (ActivityCompat.checkSelfPermission(AddNewDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AddNewDeviceActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    } else if (ActivityCompat.checkSelfPermission(AddNewDeviceActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AddNewDeviceActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                    }
                }
                // The scanning guard is cleared so the next ScanLeDevice(true) can start discovery
                // again.
                if (!isScandBLE) mScanning = false;
                bleList.clear();
                scanList.clear();
                for (BluetoothDevice device : mLeDeviceList.mLeDevices) {
                    if (Config.blePrefix != null && device.getName().startsWith(Config.blePrefix)) {
                        bleList.add(new MyScanResult(device.getName(), device.getAddress(), device));
                    }
                }
                scanList.addAll(bleList);
                scanList.addAll(wifiList);
                runOnUiThread( () -> scanDeviceAdapter.fresh(scanList));
            } else if ("ACTION_CONTROLL".equals(action)) {
                System.out.println("-----controll");
                String value = intent.getStringExtra("ctype");
                System.out.println("ctype:" + value);
                if (value != null) {
                    if (value.equals("search_device")) {
                        if(checkPower()){
                            ScanLeDevice(true);
                        }
                    } else if (value.equals("connect_device")) {
                        // Out-of-range or missing positions (default -1) leave the current device
                        // unchanged.
                        int position = intent.getIntExtra("position", -1);
                        if (position >= 0 && position < mLeDeviceList.mLeDevices.size()) {
                            curBluetoothDevice = mLeDeviceList.mLeDevices.get(position);
                        }

                    }
                }
            }
        }
    };


    private boolean mScanning;


    /**
     * Starting clears the shared device list and runs classic discovery. The mScanning guard
     * ignores repeat starts until the discovery-finished broadcast clears it. Stopping only logs
     * and clears the guard.
     */
    private void ScanLeDevice(final boolean enable) {
        System.out.println("ScanLeDevice enable:" + enable);
        if (enable) {
            if (mScanning)
                return;

            Toast.makeText(AddNewDeviceActivity.this, context.getResources().getString(R.string.hint_ble_7), Toast.LENGTH_SHORT).show();

            mLeDeviceList.clear();
            EventBus.getDefault().post(MessageWrap.getInstance("refresh"));
            doDiscovery();
        } else {
            if (!mScanning) {
                System.out.println("the le scan is already off");
                return;
            }
            System.out.println("stop the le scan");
        }
        mScanning = enable;
    }

    /**
     * A running discovery is cancelled first, so each call restarts discovery from the beginning.
     */
    private void doDiscovery() {
        System.out.println("doDiscovery()");
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
        System.out.println("start SPP Discovery");
    }

    /**
     * Returns true once Bluetooth has been seen enabled. While it is off, it offers a dialog to
     * enable it and returns false. It also returns false, with a toast, when the device has no
     * Bluetooth adapter.
     */
    @SuppressLint("MissingPermission")
    public boolean checkBlue() {
        System.out.println("-------------------------------------checkBlue..1");
        BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter!=null){
            if(mBluetoothAdapter.isEnabled()){
                System.out.println("--------------------------------checkBlue..2");
                flag = true;//蓝牙是开启的
            }else{
                //没有开启，，1.通知用户去开启，，2，直接开启
                if(bleAlertDialog == null) {
                    // The dialog is built once and reused. Its confirm button turns Bluetooth on
                    // and re-runs this check.
                    bleAlertDialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.hint_ble_2))
                            .setPositiveButton(getResources().getString(R.string.confirm),
                                    (dialog, which) -> {
                                        // start bluetooth  enable
                                        if (turnOnBluetooth()){
                                            flag = true;
                                            checkBlue();
                                            bleAlertDialog.dismiss();
                                            closeTime = System.currentTimeMillis();
                                        }
                                        else
                                            Toast.makeText(AddNewDeviceActivity.this, getResources().getString(R.string.hint_ble_4), Toast.LENGTH_SHORT).show();
                                    }
                            )
                            .setNegativeButton(getResources().getString(R.string.cancel), (dialog, i) -> {
                                dialog.dismiss();
                            }).create();
                }
                // The dialog is suppressed for 1000 ms after the confirm button succeeds.
                if(System.currentTimeMillis() - closeTime > 1000l) {
                    bleAlertDialog.show();
                    DialogUtils.resetDialog2(this, bleAlertDialog);
                }
                blueOpen = false;
            }
            System.out.println("----------------------------------------checkBlue..3");
            if(flag){
                System.out.println("----------------------------------------checkBlue..3.1");
                // The first successful check creates the adapter reference and chat service and
                // registers mReceiver for found and finished events. A non-null mBtAdapter, which
                // the onResume timer may also set, skips this block.
                if(mBtAdapter == null) {
                    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                    mChatService = new BluetoothChatService(this, mHandler);
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    registerReceiver(mReceiver, filter);
                    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    registerReceiver(mReceiver, filter);
                    System.out.println("checkBlue..4");
                }
                return true;
            }
        }else{
            Toast.makeText(this, getResources().getString(R.string.hint_ble_5),
                    Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    /**
     * Turn on the blue
     */
    public boolean turnOnBluetooth() {
        // Returns the adapter's enable() result, or false when the device has no Bluetooth
        // adapter.
        boolean result = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (bluetoothAdapter != null) {
            result = bluetoothAdapter.enable();
        } else {
            result = false;
        }
        return result;
    }
    /**
     * Re-reads permission, location and Wi-Fi state, then refreshes whatever depends on the SSID:
     * credentials fields on step 1, the list on step 2 in tab 0, and the next2 button.
     */
    private void onWifiChanged() {
        StateResult stateResult = check();
        System.out.println("-----ssid:" + stateResult.ssid + " ssidbyte:" + AnalysisUtils.bytesToHexStringWithSpace(stateResult.ssidBytes) + " bssid:" + stateResult.bssid);
        mSsid = stateResult.ssid;
        wifiConnect = false;
        mBssid = stateResult.bssid;
        if (mSsid == null) mSsid = "";
        CharSequence message = stateResult.message;
        if (stateResult.wifiConnected) {
            // A 5 GHz network is warned about only on the credentials step in tab 0.
            if (stateResult.is5G && step <= 1 && tabIndex == 0) {
                message = getString(R.string.esptouch1_wifi_5g_message);
                ToastUtil.showToast(this, getString(R.string.esptouch_message_wifi_frequency));
            }
        } else {
            ToastUtil.showToast(this, getString(R.string.esptouch1_configure_wifi_change_message));
        }
        if (step == 1) {

            // A 5 GHz SSID is not filled in, leaving the user to type a network name. The password
            // is cleared and restored only when remembered for this SSID.
            etWifi.setText(stateResult.is5G ? "" : mSsid);
            etPassword.setText("");
            String remember = AppUtils.getObject(this, "wifi_pwd_remember_" + mSsid);

            if (remember != null && remember.equals("true")) {
                cb_remember.setChecked(true);
                String pwd = AppUtils.getObject(this, "wifi_pwd_" + mSsid);
                Log.e("记住密码", "wifi_pwd_" + mSsid);
                if (pwd != null)
                    etPassword.setText(pwd);
            }


        } else if (step == 2) {
            if(tabIndex == 0){
                // Rebuilt here only when no scan is running, because a running scan refreshes the
                // list on its own ticks.
                if (countTimer == null) {

                    scanList.clear();
                    wifiList.clear();
                    List<ScanResult> scanResults = wifiUtil.getmWifiManager().getScanResults();
                    for (ScanResult scanResult : scanResults) {
                        if (Config.wifiPrefix != null && scanResult.SSID.startsWith(Config.wifiPrefix)) {
                            System.out.println(scanResult.SSID);
                            if (!wifiConnect) wifiConnect = scanResult.SSID.equals(mSsid);
                            wifiList.add(new MyScanResult(scanResult.SSID, scanResult.SSID.equals(mSsid)));
                        }
                    }

                    scanList.addAll(bleList);
                    scanList.addAll(wifiList);
                    scanDeviceAdapter.fresh(scanList);
                }
                showNextStepByWifiConnect();
            }
        }

        // next2 follows whether the joined network has the device prefix.
        if (Config.wifiPrefix != null && mSsid.startsWith(Config.wifiPrefix))
        {
            next2.setEnabled(true);
            next2.setBackgroundResource(R.drawable.btn_background);
        }
        else{
            next2.setEnabled(false);
            next2.setBackgroundResource(R.drawable.btn_background_pressed);
        }

    }

    private void showNextStepByWifiConnect() {
        next.setText(R.string.next);
        next.setVisibility(wifiConnect ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs the checks in order and returns the first that fails. Later results get the earlier
     * checks' flags set to passed.
     */
    private StateResult check() {
        StateResult checkPermission = checkPermission();
        if (!checkPermission.permissionGranted) {
            return checkPermission;
        }

        StateResult checkLocation = checkLocation();
        checkLocation.permissionGranted = true;
        if (checkLocation.locationRequirement) {
            return checkLocation;
        }

        StateResult checkWifi = checkWifi();
        checkWifi.permissionGranted = true;
        checkWifi.locationRequirement = false;
        return checkWifi;
    }

    /**
     * On Android 6.0 and later, missing fine location permission yields a message whose second
     * line is coloured. The string resource must contain exactly one newline, or this throws
     * IllegalArgumentException.
     */
    protected StateResult checkPermission() {
        StateResult stateResult = new StateResult();
        stateResult.permissionGranted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean locationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (!locationPermission) {
                String message = getString(R.string.esptouch_message_permission);
                String[] split = message.split("\n");

                if (split.length != 2) {
                    throw new IllegalArgumentException("Invalid String @RES esptouch_message_permission");
                }

                SpannableStringBuilder ssb = new SpannableStringBuilder(split[0]);
                ssb.append('\n');
                Spannable sp = new SpannableString(split[1]);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFF0022FF);
                sp.setSpan(colorSpan, 0, sp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ssb.append(sp);
                stateResult.message = ssb;
                return stateResult;
            }
        }
        stateResult.permissionGranted = true;
        return stateResult;
    }

    /**
     * On Android 9 and later, location services must be on. locationRequirement stays true with a
     * message when they are off.
     */
    protected StateResult checkLocation() {
        StateResult stateResult = new StateResult();
        stateResult.locationRequirement = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = getSystemService(LocationManager.class);
            boolean locationEnable = locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
            if (!locationEnable) {
                stateResult.message = getString(R.string.esptouch_message_location);
                return stateResult;
            }
        }
        stateResult.locationRequirement = false;
        return stateResult;
    }

    /**
     * Fills ssid, bssid, address and the 5 GHz flag from the current connection, or returns with
     * wifiConnected false and a message when Wi-Fi is not connected.
     */
    protected StateResult checkWifi() {
        StateResult result = new StateResult();
        result.wifiConnected = false;

        WifiInfo info = mWifiManager.getConnectionInfo();
        boolean wifiConnected = TouchNetUtil.isWifiConnected(mWifiManager);
        if (!wifiConnected) {
            result.message = getString(R.string.esptouch_message_wifi_connection);
            return result;
        }

        String ssidOrigin = TouchNetUtil.getSsidString(info);
        int ipValue = info.getIpAddress();
        // An IP of 0 falls back to an interface IPv4 lookup, then IPv6.
        if (ipValue != 0) result.address = TouchNetUtil.getAddress(ipValue);
        else {
            result.address = TouchNetUtil.getIPv4Address();
            if (result.address == null) result.address = TouchNetUtil.getIPv6Address();
        }

        result.wifiConnected = true;
        result.message = "";

        // if it is a 5G address, try to find if there are 2.4G address around
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A 5 GHz connection is treated as 2.4 GHz when any scan result with the same SSID is
            // on a non-5 GHz frequency.
            result.is5G = TouchNetUtil.is5G(info.getFrequency());
            if (result.is5G) {
                List<ScanResult> scanResults = mWifiManager.getScanResults();
                for (ScanResult scanResult : scanResults) {
                    if (scanResult.SSID.equals(ssidOrigin)) {
                        if (!TouchNetUtil.is5G(scanResult.frequency)) {
                            result.is5G = false;
                            break;
                        }
                    }
                }
            }
        }

        if (result.is5G) {
            result.message = getString(R.string.esptouch_message_wifi_frequency);
        }

        result.ssid = ssidOrigin;
        // Uses the raw SSID bytes when available, otherwise the bytes of the SSID string.
        result.ssidBytes = TouchNetUtil.getRawSsidBytesOrElse(info, ssidOrigin.getBytes());
        result.bssid = info.getBSSID();
        return result;
    }


    /**
     * Stores the server's Wi-Fi and Bluetooth prefixes in Config, which filter every list built
     * afterwards, and updates the connection tips text.
     */
    private void sendForWifiPrefix() {
        FormBody body = new FormBody.Builder()
                .build();
        OkhttpUtil.use("https://203.0.113.10/battery/app/recommendApp", body, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    ToastUtil.showNetErrorToast(AddNewDeviceActivity.this);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    assert response.body() != null;
                    String string = response.body().string();
                    Log.e("recommendApp", string);
                    JSONObject resObject = new JSONObject(string);
                    runOnUiThread(() -> {
                        int status = resObject.optInt("status");
                        if (status == 1) {
                            JSONObject dataObject = resObject.optJSONObject("data");
                            if (dataObject != null) {
                                Config.wifiPrefix = dataObject.optString("wifiPrefix");
                                Config.blePrefix = dataObject.optString("blePrefix");
                                if (Config.wifiPrefix != null) {
                                    tv_connect_tips.setText(getString(R.string.please_connect_wifi) + " \"" + Config.wifiPrefix + "-xxx\"" + getString(R.string.return_app) + " " + getString(R.string.app_name) + " APP");
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        ToastUtil.showJsonErrorToast(AddNewDeviceActivity.this);
                    });
                }
            }
        });
    }

    private Timer initTimer;
    /**
     * In tab 1, a timer checks every 200 ms until Bluetooth is usable, then starts the chat
     * service and discovery.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(tabIndex == 1){
            if(initTimer == null) {
            initTimer = new Timer();
            initTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // A missing permission only ends this tick; the check runs again 200 ms later.
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        return;
                    } else {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                            if (ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.BLUETOOTH_CONNECT)
                                    != PackageManager.PERMISSION_GRANTED) {

                                return;
                            }
                            if (ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.BLUETOOTH_SCAN)
                                    != PackageManager.PERMISSION_GRANTED) {

                                return;
                            }
                        }
                        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (mBtAdapter.isEnabled()) {
                            if (!blueOpen) {
                                blueOpen = true;
                                runOnUiThread(() -> Toast.makeText(AddNewDeviceActivity.this, getResources().getString(R.string.hint_ble_3), Toast.LENGTH_SHORT).show());
                            }
                            // The timer stops only after an idle chat service has been started and
                            // discovery begun. When no service exists yet, one is created and
                            // receivers registered, and the next tick starts it.
                            if (mChatService != null) {
                                // idle
                                if (mChatService.getState() == 0) {
                                    mChatService.start();
                                    runOnUiThread(() -> ScanLeDevice(true));
                                    initTimer.cancel();
                                    initTimer = null;
                                }
                            } else {
                                mChatService = new BluetoothChatService(AddNewDeviceActivity.this, mHandler);
                                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                                registerReceiver(mReceiver, filter);
                                filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                                registerReceiver(mReceiver, filter);
                            }
                        }
                    }
                }
            },0,200);
            }
        }

        // Re-reads Wi-Fi on each resume, which picks up networks joined in system settings.
        getPermissions(ACCESS_FINE);
        onWifiChanged();
    }

    private Timer successTimer;

    /**
     * Cancels and clears the countdown, connect, success and TCP timers. Each stays null
     * afterwards, so startScan and the other starters can run again.
     */
    private void stopTimer() {
        if (countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        if(successTimer != null){
            successTimer.cancel();
            successTimer = null;
        }
        if (tcpTimer != null) {
            tcpTimer.cancel();
            tcpTimer = null;
        }
    }
    /**
     * Keeps the device-online polling alive while true. MAC receipt sets it; step 4, step 6 and
     * stepBack clear it.
     */
    boolean checkOnline = false;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroy = true;
        if(initTimer != null){
            initTimer.cancel();
            initTimer = null;
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, for example in tab 0. The try block keeps that from skipping stopTimer
        // below.
        try {

            if(mChatService != null)
                mChatService.stop();
            // Make sure we're not doing discovery anymore
            if (mBtAdapter != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                mBtAdapter.cancelDiscovery();
            }
            // Unregister broadcast listeners
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopTimer();
    }



}
