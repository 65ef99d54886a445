/*
 * Walks the user through putting a device on the phone's Wi-Fi and then registering it with the
 * server. The `step` field drives one click handler on the next button, and showStep shows one of
 * seven panels for each stage. In the smart-config path, the phone's SSID, BSSID and typed
 * password go to an esptouch AsyncTask, whose progress callback hands each device that answers to
 * addList. In the AP path, the credentials go out as an AT command over TcpClient, and the
 * device's MAC reply also reaches addList. addList moves to the naming panel, and sendToAddDevice
 * posts the name, MAC and Wi-Fi name, closing the screen when the server returns status 1.
 */
package com.welvetra.iconnect;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.location.LocationManagerCompat;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.AddDeviceItem;
import com.welvetra.iconnect.bean.DeviceGroup;
import com.welvetra.iconnect.bean.StateResult;
import com.welvetra.iconnect.ui.LoadingDialog;
import com.welvetra.iconnect.utils.AnalysisUtils;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.LangUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.TcpClient;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddDeviceActivity extends BaseActivity {

    /**
     * Device picked for registration. Every addList call replaces it, and so does the first list
     * entry when the naming panel opens. sendToAddDevice reads its title, MAC and IP.
     */
    private AddDeviceItem addDeviceItem;
    private LoadingDialog loadingDialog;
    private TextView toolbarTitle;
    Button next;
    TextView tvTimeCount;
    private EditText etDeviceName;
    private TextView tvAddress;
    CircularProgressBar circularProgressBar;
    private EditText etWifi;
    private EditText etPassword2;
    private Button apMatch;
    private LinearLayout llStep1;
    private LinearLayout llStep2;
    private LinearLayout llStep3;
    private LinearLayout llStep4;
    private LinearLayout llStep5;
    private LinearLayout llStep6;
    private LinearLayout llStep7;
    private CheckBox cbCheck, cbCheckAP;
    private Spinner spGroup;

    private final List<DeviceGroup> groups = new ArrayList<>();
    private final List<String> spinnerList = new ArrayList<>();
    private MyApplication myApplication;

    /**
     * Stage read by the next button: 1 enter the Wi-Fi password, 2 confirm the device is ready, 3
     * searching or result shown, 4 name and register, -1 enter AP-mode credentials. It is changed
     * by the click handler, apMatch, searchDevice, addList and the success timer.
     */
    private int step = 1;
    private TextView deviceTitle;
    private TextView deviceMac;

    /**
     * SSID of the phone's current Wi-Fi, set by onWifiChanged, which turns null into an empty
     * string. An empty value also skips the saved-password lookup and save.
     */
    String mSsid = "";
    String mBssid = "";
    /**
     * Raw SSID bytes from the connection info. executeEsptouch uses them as they are and encodes
     * mSsid only when this is null.
     */
    private byte[] mSsidBytes;
    private TextView tv_wifi;
    private EditText et_password;
    private CheckBox cb_remember;
    /**
     * The esptouch task that is running, or null. A new search cancels the old one, onPostExecute
     * clears it, and losing Wi-Fi cancels it in onWifiChanged.
     */
    private EsptouchAsyncTask4 mTask;
    /**
     * Devices found in the current attempt, kept free of repeated MACs by addList and cleared
     * before each search. Index 0 is the device offered for registration.
     */
    public List<AddDeviceItem> listAddDeviceItem;
    private WifiManager mWifiManager;
    /**
     * Runs the esptouch send off the UI thread and reports each responding device as a progress
     * item. It holds the activity only through a WeakReference, so the task does not keep a closed
     * screen in memory.
     */
    private static class EsptouchAsyncTask4 extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {

        private final WeakReference<AddDeviceActivity> mActivity;

        // guards creation of the esptouch task
        private final Object mLock = new Object();

        private IEsptouchTask mEsptouchTask;


        private AlertDialog mResultDialog;

        EsptouchAsyncTask4(AddDeviceActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        void cancelEsptouch() {
            System.out.println("cancelEsptouch...");
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            System.out.println("onPreExecute...");
        }

        /**
         * Runs on the UI thread for each result published from the esptouch listener. It turns the
         * hex BSSID into a colon-separated MAC and passes it to addList with a fixed model title
         * and the device's IP.
         */
        @Override
        protected void onProgressUpdate(IEsptouchResult... result) {
            AddDeviceActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            IEsptouchResult esptouchResult = result[0];
            System.out.println("EspTouchResult: " + esptouchResult);

            if (esptouchResult != null) {

                System.out.println(String.format(Locale.ENGLISH,
                        "%s,%s\n", esptouchResult.getInetAddress().getHostAddress(), esptouchResult.getBssid()));

                // Only a non-empty BSSID with an even number of characters is formatted, because
                // the loop consumes two characters at a time.
                String bssid = esptouchResult.getBssid();
                if(bssid != null && bssid.length() > 0 && bssid.length() % 2 == 0) {
                    System.out.println("------ssid:"+bssid+" len:"+bssid.length());
                    // insert a colon between each pair of hex digits
                    String mac = "";
                    // Example: "a1b2c3" gives i=0 "a1", then i=2 "a1:b2", then i=4 "a1:b2:c3". The
                    // bound length-2 makes the last pair the final one taken.
                    for(int i = 0; i <= bssid.length() - 2; i+=2) {
                        if(mac.length() > 0) mac+=":";
                            System.out.println("ssid i:"+i);
                            mac += bssid.substring(i,i+2);
                            System.out.println("ssid i:"+i+" new_ssid:"+mac);

                    }
                    if(mac.length() > 0) {
                        try {
                            // Lowercased so it compares equal, in addList, to MACs from the TCP
                            // reply, which are lowercased too.
                            mac = mac.toLowerCase();
                            activity.addList(new AddDeviceItem("ESP8266", mac, esptouchResult.getInetAddress().getHostAddress()));
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }


        /**
         * Builds the esptouch task under mLock, then blocks outside the lock until the expected
         * number of devices answer or the library gives up.
         */
        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            AddDeviceActivity activity = mActivity.get();
            int taskResultCount;
            synchronized (mLock) {
                // The parameter order matches the execute call in executeEsptouch: SSID, BSSID,
                // password, result count as text, broadcast flag.
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] deviceCountData = params[3];
                byte[] broadcastData = params[4];
                // The count arrives as ASCII digits, so "1" parses to 1 and the search ends after
                // the first device. Empty bytes give -1 instead.
                taskResultCount = deviceCountData.length == 0 ? -1 : Integer.parseInt(new String(deviceCountData));
                Context context = activity.getApplicationContext();
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
                // A first byte of 1 selects broadcast packets. executeEsptouch passes 0, so
                // broadcast is off.
                mEsptouchTask.setPackageBroadcast(broadcastData[0] == 1);
                // Every device found is published at once, so onProgressUpdate reaches addList
                // while the search is still running.
                mEsptouchTask.setEsptouchListener(this::publishProgress);
            }
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        /**
         * Clears mTask and calls endSearch on every path. The visible screen moves on through
         * addList or the countdown timer, not here.
         */
        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {


            System.out.println("onPostExecute....");
            try {
                AddDeviceActivity activity = mActivity.get();
                activity.mTask = null;
                if (result == null) {
                    activity.endSearch();
                    return;
                }
                // An empty result list throws on get(0), and the catch below takes it.
                IEsptouchResult firstResult = result.get(0);
                // check whether the task is cancelled and no results received
                if (firstResult.isCancelled()) {
                    activity.endSearch();
                    return;
                }
                if (firstResult.isSuc()) {
                    activity.endSearch();
                } else {
                    activity.endSearch();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Inflates the layout, binds views, and registers the TCP listener and all click handlers. It
     * also subscribes to Wi-Fi broadcasts, so onWifiChanged fills mSsid before the first click
     * normally needs it.
     */
    @Override
    protected void setView() {
        setContentView(R.layout.activity_add_device);
        initView();


        // Attaches this screen's listener to the shared TcpClient instance so that AT+MAC replies
        // from the device reach addList.
        TcpClient.getInstance().setOnDataReceiveListener(dataReceiveListener);

        myApplication = (MyApplication) getApplication();

        next.setOnClickListener(v -> {
            switch (step) {
                case 1:


                    // Rejects SSIDs whose name contains "5g" in any case, such as "Home_5G". This
                    // name test is separate from the frequency check in checkWifi.
                    if(mSsid!=null && mSsid.toLowerCase().indexOf("5g") == -1) {
                        // Unticked so that the step 2 button stays disabled until the user ticks
                        // the confirm row again.
                        cbCheck.setChecked(false);

                        if (et_password.getText().toString().length() > 0) {
                            System.out.println("next.setOnClickListener...1");
                            next.setEnabled(false);
                            next.setBackgroundResource(R.drawable.bg_all_corner_gray);
                            next.setText(R.string.add_device);

                            step = 2;
                            apMatch.setVisibility(View.GONE);
                            showStep(2);
                            isAp = false;
                        } else {

                            ToastUtil.showToast(AddDeviceActivity.this, getString(R.string.please_input_right_password));
                        }
                    }else {

                        ToastUtil.showToast(AddDeviceActivity.this, getString(R.string.esptouch_message_wifi_frequency));
                    }
                    break;
                case 2:
                    // Cleared before the search so that duplicate checks and index 0 refer only to
                    // devices from this attempt.
                    listAddDeviceItem.clear();
                    showStep(3);
                    searchDevice();

                    // The progress bar is scaled to 60, one unit per second of the smart-config
                    // countdown.
                    circularProgressBar.setProgress(0);
                    circularProgressBar.setProgressMax(60);
                    // Stops any leftover countdown so that two timers never update the same views.
                    if(countTimer!=null) {
                    countTimer.cancel();
                }
                startTime = System.currentTimeMillis();
                countTimer = new Timer();
                // Ticks every 100 ms and uses whole elapsed seconds. For example, after 12.3 s
                // second is 12, the label reads "48S" and progress is 12 of 60. At 60 the timer
                // cancels itself and the timeout panel appears with a rescan button.
                countTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        int second = (int) ((System.currentTimeMillis() - startTime) / 1000);
                        int max = 60;
                        if(second >= max) {
                            // Cancelling from inside run stops further ticks. Nulling the field
                            // lets the next search create a fresh timer.
                            countTimer.cancel();
                            countTimer = null;
                            runOnUiThread(() -> {
                                //搜索超时
                                showStep(5);
                                next.setText(getString(R.string.re_scan));
                                next.setBackgroundResource(R.drawable.btn_background);
                                next.setEnabled(true);
                            });
                        }else {
                            runOnUiThread(()->{
                                tvTimeCount.setText((max-second)+"S");
                                circularProgressBar.setProgress(second);
                            });
                        }


                    }
                },0,100);


                break;
            case 3:
                // Clicking from the timeout panel returns to step 1 to rescan. Execution then
                // continues, but the success panel is hidden, so nothing more happens.
                if(llStep5.getVisibility() == View.VISIBLE) {
                    showStep(1);
                    step = 1;
                    next.setText(getString(R.string.match_net));
                    apMatch.setVisibility(View.VISIBLE);
                }
                // The user clicked before the 2-second auto-advance, so the pending timer is
                // dropped to avoid showing the naming panel twice.
                if(successTimer!=null) {
                    successTimer.cancel();
                    successTimer = null;
                }
                // Does immediately what the success timer would do after 2 s: load the first found
                // device into the naming panel.
                if(llStep6.getVisibility() == View.VISIBLE) {  //wifi配置成功
                    if(listAddDeviceItem.size() > 0) {
                        addDeviceItem = listAddDeviceItem.get(0);
                        deviceTitle.setText(addDeviceItem.getTitle());
                        deviceMac.setText(addDeviceItem.getMac());
                        tvAddress.setText(addDeviceItem.getMac());
                        step = 4;

                        showStep(4);
                        next.setText(getString(R.string.add_device));
                    }
                }

                break;
            case 4:
                // Marks the start of the 20-second retry window checked by sendToAddDevice's
                // callbacks. It is set only here, so recursive retries do not extend the window.
                sendTime = System.currentTimeMillis();
                sendToAddDevice();
                break;

            case -1:  //使用AP配网

                // The AP path needs an open TCP link to the device. Without one, the user gets a
                // toast and the step stays at -1.
                if(!TcpClient.getInstance().isConnect()) {
                    ToastUtil.showToast(AddDeviceActivity.this, getString(R.string.lianjieshibai));
                    return;
                }
                String strWifi = etWifi.getText().toString();
                // The same "5g" name test as step 1, applied to the typed SSID.
                if(strWifi!=null && strWifi.toLowerCase().indexOf("5g") > -1) {
                    ToastUtil.showToast(AddDeviceActivity.this, getString(R.string.esptouch_message_wifi_frequency));
                    return;
                }
                // Sends "AT+WIFI=" followed by the SSID, a comma and the password as
                // platform-default bytes, with type 1001.
                TcpClient.getInstance().sendByteCmd(("AT+WIFI=" + etWifi.getText().toString() + "," + etPassword2.getText().toString()).getBytes(),1001);

                listAddDeviceItem.clear();
                showStep(3);
                // Also starts the esptouch search with the phone's own network, so a device found
                // that way reaches addList as well.
                searchDevice();

                circularProgressBar.setProgress(0);
                // A 10-second countdown with the same tick logic as step 2. For example, at 3.5 s
                // the label reads "7S".
                circularProgressBar.setProgressMax(10);
                if(countTimer!=null) {
                    countTimer.cancel();
                }
                startTime = System.currentTimeMillis();
                countTimer = new Timer();
                countTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        int second = (int) ((System.currentTimeMillis() - startTime) / 1000);
                        int max = 10;
                        if (second >= max) {
                            countTimer.cancel();
                            countTimer = null;
                            runOnUiThread(() -> {
                                //搜索超时
                                showStep(5);
                                next.setText(getString(R.string.re_scan));
                                next.setBackgroundResource(R.drawable.btn_background);
                                next.setEnabled(true);
                            });
                        } else {
                            runOnUiThread(() -> {
                                tvTimeCount.setText((max - second) + "S");
                                circularProgressBar.setProgress(second);
                            });
                        }


                    }
                }, 0, 100);
                break;
        }
    });

        // Switches to AP mode. It clears the credential fields, shows panel 7, sets step to -1,
        // and sets isAp so registration reports the typed SSID.
        apMatch.setOnClickListener(v -> {

            etWifi.setText("");
            etPassword2.setText("");
            showStep(7);
            apMatch.setVisibility(View.GONE);

            // Kept disabled until the AP confirm row is ticked.
            next.setEnabled(false);
            next.setBackgroundResource(R.drawable.bg_all_corner_gray);
            next.setText(R.string.add_device);
            step = -1;
            isAp = true;
        });

        System.out.println("AddDeviceActivity onCreate...");

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        // Each broadcast that MyApplication delivers re-reads the Wi-Fi state through
        // onWifiChanged.
        myApplication.observeBroadcast(AddDeviceActivity.this, s -> {
            System.out.println("onCreate: Broadcast=" + s);
            onWifiChanged();
        });

        // Tapping the row flips the checkbox and keeps the next button's enabled state and
        // background in line with it. The AP row below works the same way.
        findViewById(R.id.ll_check).setOnClickListener(view -> {
            cbCheck.setChecked(!cbCheck.isChecked());
            next.setBackgroundResource(cbCheck.isChecked()?R.drawable.bg_all_corner_blue:R.drawable.bg_all_corner_gray);
            next.setEnabled(cbCheck.isChecked());
        });

        findViewById(R.id.ll_check_ap).setOnClickListener(view -> {
            cbCheckAP.setChecked(!cbCheckAP.isChecked());
            next.setBackgroundResource(cbCheckAP.isChecked()?R.drawable.bg_all_corner_blue:R.drawable.bg_all_corner_gray);
            next.setEnabled(cbCheckAP.isChecked());
        });

        // The group label is fixed to the personal title, matching the groupId "0" that
        // registration always sends.
        TextView tvGroupName = findViewById(R.id.tvGroupName);
        tvGroupName.setText(getString(R.string.title_person));
    }
    Timer countTimer;
    long startTime = 0;
    /**
     * Shows exactly one of the seven panels: 1 password, 2 prepare, 3 searching, 4 naming, 5
     * timeout, 6 success, 7 AP credentials. Any other value hides them all.
     */
    void  showStep(int currentStep) {
        llStep1.setVisibility(currentStep == 1 ? View.VISIBLE : View.GONE);
        llStep2.setVisibility(currentStep == 2 ? View.VISIBLE : View.GONE);
        llStep3.setVisibility(currentStep == 3 ? View.VISIBLE : View.GONE);
        llStep4.setVisibility(currentStep == 4 ? View.VISIBLE : View.GONE);
        llStep5.setVisibility(currentStep == 5 ? View.VISIBLE : View.GONE);
        llStep6.setVisibility(currentStep == 6 ? View.VISIBLE : View.GONE);
        llStep7.setVisibility(currentStep == 7 ? View.VISIBLE : View.GONE);
    }

    /**
     * 初始化组件
     */
    private void initView() {
        // Loading dialog shown while registration is in flight and dismissed by the registration
        // callbacks.
        loadingDialog = new LoadingDialog(this,OkhttpUtil.getInstance());
        loadingDialog.setTitle(getString(R.string.adding_title));
        next = findViewById(R.id.bt_next);
        tvTimeCount = findViewById(R.id.tv_time_count);
        etDeviceName = findViewById(R.id.et_device_name);
        tvAddress = findViewById(R.id.tv_address_select);
        circularProgressBar = findViewById(R.id.circularProgressBar);
        // Default scale. Each search sets it again to 60 or 10.
        circularProgressBar.setProgressMax(60);
        etWifi = findViewById(R.id.et_wifi);
        etPassword2 = findViewById(R.id.et_password2);
        apMatch = findViewById(R.id.bt_ap_match);

        llStep1 = findViewById(R.id.ll_step1);
        llStep2 = findViewById(R.id.ll_step2);
        llStep3 = findViewById(R.id.ll_step3);
        llStep4 = findViewById(R.id.ll_step4);
        llStep5 = findViewById(R.id.ll_step5);
        llStep6 = findViewById(R.id.ll_step6);
        llStep7 = findViewById(R.id.ll_step7);
        cbCheck = findViewById(R.id.cb_check);
        cbCheckAP = findViewById(R.id.cb_check_ap);
        spGroup = findViewById(R.id.sp_group);
        deviceTitle = findViewById(R.id.tv_device_title);
        deviceMac = findViewById(R.id.tv_device_mac);

        // Created here, before any search, so addList and the click handler never see a null list.
        listAddDeviceItem = new ArrayList<>();
        listAddDeviceItem.add(new AddDeviceItem("ESP8266", "B8:C3:85:9E:82:AC", "192.168.0.1"));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.add_device);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(view -> finish());
        findViewById(R.id.iv_problem).setVisibility(View.VISIBLE);

        // Opens the system Wi-Fi settings by explicit component name. A network change made there
        // comes back through the broadcast to onWifiChanged.
        findViewById(R.id.tv_change_wifi).setOnClickListener(view -> {
            Intent intent=new Intent();
            intent.setClassName("com.android.settings","com.android.settings.Settings$WifiSettingsActivity");
            startActivity(intent);
        });
        // Type 1 asks the server for a troubleshooting page, and type 2 opens the local help
        // screen.
        findViewById(R.id.tv_wifi_problem).setOnClickListener(view -> sendForHelp(1));
        findViewById(R.id.tv_wifi_problem2).setOnClickListener(view -> sendForHelp(1));
        findViewById(R.id.tv_help).setOnClickListener(view -> sendForHelp(2));
        findViewById(R.id.tv_help2).setOnClickListener(view -> sendForHelp(2));
        tv_wifi = findViewById(R.id.tv_wifi);
        et_password = findViewById(R.id.et_password);
        cb_remember = findViewById(R.id.cb_remember);
    }
    /**
     * Records a found device and shows the success panel. The esptouch progress callback and the
     * TCP listener both call it. A null item is ignored. A repeated MAC is not added again but
     * still becomes addDeviceItem and still triggers the panel change. Items with a null MAC never
     * count as repeats.
     */
    public void addList(AddDeviceItem addDeviceItem) {
        if(addDeviceItem == null) return;
        boolean isExist = false;
        for(int i = 0 ; i < listAddDeviceItem.size(); i++) {
            AddDeviceItem item = listAddDeviceItem.get(i);
            // Exact string match on the MAC. Both sources supply lowercase colon-separated text.
            if(item != null && item.getMac() != null && addDeviceItem.getMac() != null && item.getMac().equals(addDeviceItem.getMac())) {
                isExist = true;
            }
        }
        this.addDeviceItem = addDeviceItem;
        System.out.println("mac:"+addDeviceItem.getMac()+" isExist:"+isExist);
        if(!isExist) listAddDeviceItem.add(addDeviceItem);
        // Posted with runOnUiThread so the view changes run on the UI thread whichever thread
        // calls addList.
        runOnUiThread(() -> {
            // Set to step 3 so that clicking next while panel 6 shows takes the success branch.
            step = 3;
            // Stops the countdown so that its timeout cannot replace the success panel.
            if(countTimer!=null) {
                countTimer.cancel();
                countTimer = null;
            }

            showStep(6);
            next.setBackgroundResource(R.drawable.btn_background);
            next.setEnabled(true);
            next.setText(getString(R.string.wifi_setting_success));
            // Only the first success schedules the auto-advance. Later calls while it is pending
            // reuse it.
            if(successTimer == null) {

                successTimer = new Timer();
                // Fires once after 2000 ms and shows the naming panel for list entry 0, even if
                // more devices arrived since.
                successTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(()->{
                            AddDeviceActivity.this.addDeviceItem = listAddDeviceItem.get(0);
                            deviceTitle.setText(AddDeviceActivity.this.addDeviceItem.getTitle());
                            deviceMac.setText(AddDeviceActivity.this.addDeviceItem.getMac());
                            tvAddress.setText(AddDeviceActivity.this.addDeviceItem.getMac());
                            step = 4;

                            showStep(4);
                            next.setText(getString(R.string.add_device));
                        });
                    }
                },2000);
            }
        });


    }


    /**
     * Pending auto-advance to the naming panel, or null. The step 3 click cancels and clears it.
     */
    private Timer successTimer;
    /**
     * Checks that the name has 1 to 10 characters (an 11-character name is rejected), then shows
     * the loading dialog and posts the registration form. On a network failure or an unparsable
     * reply, it calls itself again after 1 s until 20 s have passed since sendTime, then dismisses
     * the dialog with an error toast.
     */
    private void sendToAddDevice() {
        String name = etDeviceName.getText().toString();
        if(name == null || name.length() == 0) {
            ToastUtil.showToast(this, getString(R.string.tig_enter_device_name));
            return;
        }else if(name.length() > 10) {
            ToastUtil.showToast(this, getString(R.string.input_device_name_too_length));
            return;
        }

        loadingDialog.show(this);
        // A null IP becomes an empty string. MACs from the TCP reply always carry "" as their IP.
        String ipAddress = addDeviceItem.getIp();
        if(ipAddress == null) ipAddress = "";
        System.out.println("sendToAddDevice mSsid:"+mSsid+" ip:"+ipAddress);
        // The "address" field carries the MAC text shown in tvAddress. "wifiName" is the typed AP
        // SSID when isAp is set, otherwise the phone's SSID.
        OkhttpUtil.use("https://203.0.113.10/battery/app/addDevice",
                new FormBody.Builder()
                        .add("userId", "" + myApplication.userId)
                        .add("token", myApplication.token)
                        .add("name", name)
                        .add("model", addDeviceItem.getTitle())
                        .add("mac", addDeviceItem.getMac())
                        .add("address", tvAddress.getText().toString())
                        .add("wifiName", isAp ? etWifi.getText().toString() : mSsid)
                        .add("ipAddress", ipAddress)
                        .add("groupId", "0")
                        .build(),
                new Callback(){
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Example: a failure 21 s after the click shows the error toast, while a
                        // failure at 5 s sleeps, then rebuilds the request and re-reads the name
                        // field.
                        e.printStackTrace();
                        // retry every second until 20 seconds have passed
                        if(System.currentTimeMillis() - sendTime > 20000) {
                            runOnUiThread(()->{
                                loadingDialog.dismiss();
                                ToastUtil.showNetErrorToast(AddDeviceActivity.this);
                            });
                        }else {
                            try {
                                // The sleep blocks the callback's own thread for a second before
                                // the retry.
                                Thread.sleep(1000);
                                sendToAddDevice();
                            }catch (Exception ex) {

                            }
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // A missing body makes requireNonNull throw, which takes the same
                            // retry path as bad JSON.
                            String text = Objects.requireNonNull(response.body()).string();
                            Log.e("111111111111111", text);
                            JSONObject jsonObject = new JSONObject(text);
                            runOnUiThread(() -> {
                                loadingDialog.dismiss();
                                String msg;
                                // A language preference of 1 selects the "msg" field. Any other
                                // value selects "englishMsg".
                                if (AppUtils.getInt(AddDeviceActivity.this, "lang") == 1) {
                                    msg = jsonObject.optString("msg");
                                } else {
                                    msg = jsonObject.optString("englishMsg");
                                }
                                if (msg != null) {
                                    ToastUtil.showToast(AddDeviceActivity.this, msg);
                                }
                                // Only status 1 closes the screen. Any other status leaves the
                                // naming panel up so the user can try again.
                                if (jsonObject.optInt("status") == 1) {
                                    finish();
                                }

                            });
                        }catch (Exception e) {
                            e.printStackTrace();
                            // JSON errors use the same 20-second window as network failures.
                            if(System.currentTimeMillis() - sendTime > 20000) {
                                runOnUiThread(()->{
                                    loadingDialog.dismiss();
                                    ToastUtil.showJsonErrorToast(AddDeviceActivity.this);

                                });
                            }else {
                                try {
                                    Thread.sleep(1000);
                                    sendToAddDevice();
                                }catch (Exception ex) {

                                }
                            }
                        }

                    }
                });
    }
    /**
     * Start time of the current registration attempt, set only by the step 4 click.
     */
    private long sendTime = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the group list on every resume and warns with a toast when the phone is on 5 GHz
     * Wi-Fi.
     */
    @Override
    protected void onResume() {
        super.onResume();

        sendForDeviceGroup();

        if(AppUtils.isWifi5G(this)) {
            ToastUtil.showToast(this, getString(R.string.wifi_tips));
        }
    }

    /**
     * Copies the SSID, raw SSID bytes and BSSID from check(). When permission or location stops
     * check() early, those fields are unset, so mSsid falls back to "". A remembered password is
     * filled in for a known SSID, and a running search is cancelled when Wi-Fi is lost.
     */
    private void onWifiChanged() {
        StateResult result = check();
        System.out.println("-----ssid:" + result.ssid+" ssidbyte:"+ AnalysisUtils.bytesToHexStringWithSpace(result.ssidBytes)
        +" bssid:"+result.bssid);
        mSsid = result.ssid;
        mSsidBytes = result.ssidBytes;
        mBssid = result.bssid;
        if(mSsid == null) mSsid = "";
        tv_wifi.setText(mSsid);
        if(mSsid!=null && mSsid.length() > 0) {
            // Saved per SSID: "wifi_pwd_remember_" plus the SSID holds "true" or "false", and
            // "wifi_pwd_" plus the SSID holds the password. Both are written by executeEsptouch.
            String wifi_pwd_remember = AppUtils.getObject(this,"wifi_pwd_remember_"+mSsid);
            if (wifi_pwd_remember != null && wifi_pwd_remember.equals("true")) {
                cb_remember.setChecked(true);
                String wifi_pwd = AppUtils.getObject(this, "wifi_pwd_" + mSsid);
                if (wifi_pwd != null)
                    et_password.setText(wifi_pwd);
            }
        }
        CharSequence message = result.message;
        if(result.wifiConnected) {
            boolean is5G = result.is5G;
            if(is5G) {
                message = getString(R.string.esptouch1_wifi_5g_message);
            }

        }else{
            // Wi-Fi dropped during a search. The task is cancelled and the user is told the
            // network changed.
            if(mTask!=null) {
                mTask.cancelEsptouch();
                mTask = null;
                ToastUtil.showToast(this, getString(R.string.esptouch1_configure_wifi_change_message));
            }
        }

    }

    /**
     * Runs permission, then location, then Wi-Fi, and returns the first stage that fails along
     * with its message. Each stage builds a new StateResult, so the flags of stages already passed
     * are set again here.
     */
    private StateResult check() {
        StateResult result = checkPermission();
        if (!result.permissionGranted) {
            return result;
        }

        result = checkLocation();
        result.permissionGranted = true;
        if (result.locationRequirement) {
            return result;
        }

        result = checkWifi();
        result.permissionGranted = true;
        result.locationRequirement = false;

        return result;
    }

    protected StateResult checkPermission() {
        StateResult result = new StateResult();
        result.permissionGranted = false;
        // The runtime permission check applies only from Android M. On older versions it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isFine = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (!isFine) {
                // The resource must split into exactly two lines, or IllegalArgumentException is
                // thrown. The second line is drawn in a fixed colour.
                String[] permissionHints = getString(R.string.esptouch_message_permission).split("\n");
                if (permissionHints.length != 2) {
                    throw new IllegalArgumentException(
                            "Invalid String @RES esptouch_message_permission");
                }
                SpannableStringBuilder ssb = new SpannableStringBuilder(permissionHints[0]);
                ssb.append('\n');
                SpannableString ss_hl = new SpannableString(permissionHints[1]);
                ForegroundColorSpan color_hl = new ForegroundColorSpan(0xFF0022FF);
                ss_hl.setSpan(color_hl, 0, ss_hl.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                ssb.append(ss_hl);
                result.message = ssb;
                return result;
            }
        }
        result.permissionGranted = true;
        return result;
    }

    protected StateResult checkLocation() {
        StateResult result = new StateResult();
        result.locationRequirement = true;

        // From Android P, location services must be switched on. Older versions skip this test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = getSystemService(LocationManager.class);
            boolean locationEnabled = locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
            if (!locationEnabled) {
                result.message = getString(R.string.esptouch_message_location);
                return result;
            }
        }
        result.locationRequirement = false;

        return result;
    }

    protected StateResult checkWifi() {
        StateResult result = new StateResult();
        result.wifiConnected = false;
        // Connection info is read first but used only after the connected test passes.
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (!TouchNetUtil.isWifiConnected(mWifiManager)) {
            result.message = getString(R.string.esptouch_message_wifi_connection);
            return result;
        }
        String ssid = TouchNetUtil.getSsidString(info);
        int ipValue = info.getIpAddress();
        // An IP of 0 means WifiInfo has none, so the code falls back to an interface IPv4 address,
        // then IPv6.
        if (ipValue != 0) {
            result.address = TouchNetUtil.getAddress(info.getIpAddress());
        } else {
            result.address = TouchNetUtil.getIPv4Address();
            if (result.address == null) {
                result.address = TouchNetUtil.getIPv6Address();
            }
        }
        result.wifiConnected = true;
        result.message = "";
        // Frequency is read only from Lollipop, and is5G is not set here on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int frequency = info.getFrequency();
            result.is5G = TouchNetUtil.is5G(frequency);
        }
        if(result.is5G) {
            result.message = getString(R.string.esptouch_message_wifi_frequency);
        }

        result.ssid = ssid;
        // Uses the raw SSID bytes when the library can extract them, otherwise ssid.getBytes() in
        // the platform charset.
        result.ssidBytes = TouchNetUtil.getRawSsidBytesOrElse(info, ssid.getBytes());
        result.bssid = info.getBSSID();

        return result;
    }

    /**
     * Unticks both confirm boxes, so returning to a prepare panel needs a fresh tick. The next
     * button is disabled with the adding label until addList or a timeout enables it again.
     */
    private void searchDevice() {


        cbCheck.setChecked(false);
        cbCheckAP.setChecked(false);
        next.setEnabled(false);
        next.setBackgroundResource(R.drawable.bg_all_corner_gray);
        next.setText(R.string.adding_title);

        executeEsptouch();

        step = 3;

    }
    public void endSearch() {

    }
    /**
     * Packs five byte arrays for the task, with an expected count of 1 and broadcast off, and
     * cancels any earlier task first. Any exception is printed and swallowed, so the countdown
     * then simply runs to its timeout.
     */
    private void executeEsptouch() {

        try {
            byte[] ssid = mSsidBytes;
            if (ssid == null) {
                ssid = ByteUtil.getBytesByString(mSsid);
            }
            CharSequence pwdStr = et_password.getText();
            byte[] password = pwdStr == null ? null : ByteUtil.getBytesByString(pwdStr.toString());
            byte[] bssid = TouchNetUtil.parseBssid2bytes(mBssid);
            String taskResultCountStr = "1";
            byte[] data = taskResultCountStr.getBytes();
            byte[] isBroadcastBytes = {0};

            // Only one search runs at a time. The previous task is cancelled before the new one
            // starts.
            if (mTask != null) {
                mTask.cancelEsptouch();
            }
            mTask = new EsptouchAsyncTask4(this);
            mTask.execute(ssid, bssid, password, data, isBroadcastBytes);
            if (mSsid != null && mSsid.length() > 0) {
                String remember = "false";
                if (cb_remember.isChecked()) {
                    remember = "true";
                    // The password is stored only when remember is ticked, but the flag is stored
                    // either way. Unticking therefore stops the restore, because onWifiChanged
                    // reads the password only when the flag is "true".
                    AppUtils.saveObject(pwdStr.toString(), this, "wifi_pwd_" + mSsid);
                }
                AppUtils.saveObject(remember, this, "wifi_pwd_remember_" + mSsid);

            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Chooses the Wi-Fi name source in sendToAddDevice. Step 1 clears it and apMatch sets it.
     */
    boolean isAp = false;
    /**
     * Attaches the base context after passing it through LangUtils.configWrap, so resources this
     * screen loads come from the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LangUtils.configWrap(newBase));
    }

    /**
     * Type 2 opens HelpCenterActivity at once. Any other type fetches help URLs from the server
     * and opens problemHelpUrl in WebActivity with extra type 3.
     */
    private void sendForHelp(int type) {

        if(type == 2) {
            Intent intent = new Intent(AddDeviceActivity.this, HelpCenterActivity.class);
            startActivity(intent);
            return;
        }
        OkhttpUtil.use("https://203.0.113.10/battery/app/recommendApp",
                new FormBody.Builder().build(),
                new Callback(){
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        runOnUiThread(()->{
                            ToastUtil.showNetErrorToast(AddDeviceActivity.this);
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            String text = Objects.requireNonNull(response.body()).string();
                            Log.e("recommendApp", text);
                            JSONObject jsonObject = new JSONObject(text);
                            runOnUiThread(()->{
                                if(jsonObject.optInt("status") == 1) {
                                    JSONObject dataObject = jsonObject.optJSONObject("data");
                                    if(dataObject != null) {

                                        int lang = AppUtils.getInt(AddDeviceActivity.this,"lang");
                                        Intent intent = new Intent(AddDeviceActivity.this, WebActivity.class);
                                        if (type == 1) {
                                            intent.putExtra("type", 3);
                                            // The URL is the server's text plus "&cen=" (0 when
                                            // the language preference is 1, else 1) and "&t=" with
                                            // the current time in milliseconds. Because of the
                                            // "&", the server URL must already carry a query
                                            // string.
                                            intent.putExtra("url", dataObject.optString("problemHelpUrl") + "&cen=" + (lang == 1 ? 0 : 1)+"&t="+(new Date().getTime()));
                                        } else {
                                            intent.putExtra("type", 1);
                                            intent.putExtra("url", dataObject.optString("helpDetailUrl") + "&cen=" + (lang == 1 ? 0 : 1)+"&t="+(new Date().getTime()));
                                        }
                                        startActivity(intent);
                                    }
                                }else{
                                    String msg;
                                    if(AppUtils.getInt(AddDeviceActivity.this,"lang") == 1) {
                                        msg = jsonObject.optString("msg");
                                    }else {
                                        msg = jsonObject.optString("englishMsg");
                                    }
                                    if(msg!=null) {
                                        ToastUtil.showToast(AddDeviceActivity.this, msg);
                                    }
                                }
                            });
                        }catch (Exception e) {
                            // A body that is not JSON closes this screen after the error toast.
                            e.printStackTrace();
                            runOnUiThread(()->{
                                finish();
                                ToastUtil.showJsonErrorToast(AddDeviceActivity.this);

                            });
                        }
                    }
                });
    }


    /**
     * Only the countdown timer is cancelled here. successTimer and the esptouch task are left as
     * they are.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(countTimer!=null)countTimer.cancel();
    }
    /**
     * Rebuilds the groups and spinnerList lists index for index from the server's data and swaps
     * in a new spinner adapter on the UI thread. Failures are only logged.
     */
    private void sendForDeviceGroup() {
        OkhttpUtil.use("https://203.0.113.10/battery/app/listAllGroup",
                new FormBody.Builder().add("userId", "" + myApplication.userId)
                        .add("token", myApplication.token)
                        .build(),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            String text = Objects.requireNonNull(response.body()).string();
                            Log.e("listAllGroup", text);
                            JSONObject jsonObject = new JSONObject(text);

                            if (jsonObject.optInt("status") == 1) {
                                JSONArray dataArray = jsonObject.optJSONArray("data");
                                if (dataArray != null) {
                                    // Both lists are cleared only when status is 1 and a data
                                    // array exists, so earlier entries survive a bad reply.
                                    groups.clear();
                                    spinnerList.clear();
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject dataObject = dataArray.optJSONObject(i);
                                        if (dataObject != null) {
                                            DeviceGroup deviceGroup = new DeviceGroup(dataObject.optInt("id"), dataObject.optString("name"), dataObject.optInt("deviceCount"));
                                            // Group id 0 is shown under the localized personal
                                            // title rather than the server's name.
                                            if(deviceGroup.getId() == 0) deviceGroup.setName(getString(R.string.title_person));
                                            spinnerList.add(deviceGroup.getName());
                                            groups.add(deviceGroup);
                                        }
                                    }
                                    runOnUiThread(() -> {
                                        ArrayAdapter<String> adapter = new ArrayAdapter<>(AddDeviceActivity.this,
                                                R.layout.custom_spinner_text_item,
                                                spinnerList);
                                        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
                                        spGroup.setAdapter(adapter);

                                    });

                                }
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Receives replies from the device over TcpClient in AP mode. Only onDataReceive does any
     * work.
     */
    private final TcpClient.OnDataReceiveListener dataReceiveListener = new TcpClient.OnDataReceiveListener() {

        @Override
        public void onConnectSuccess() {

        }

        @Override
        public void onDataReceive(byte[] data, int len, int type) {

            System.out.println("onDataReceive....:" + AnalysisUtils.bytesToHexString(data));

            // Only the first len bytes are copied, because data may be a larger reused buffer.
            byte[] buffer = new byte[len];
            System.arraycopy(data, 0, buffer, 0, len);
            System.out.println("ceshi12312321312");
            System.out.println(new String(buffer));
            String str = new String(buffer);
            // Replies can arrive split across calls, so chunks build up in wifi_res until the text
            // starts with "AT+MAC=" and ends with "@".
            wifi_res+=str;
            if(wifi_res.startsWith("AT+MAC=") && wifi_res.endsWith("@")) {
                wifi_res = wifi_res.replace("AT+MAC=","");
                // Example: "AT+MAC=AA:BB:CC:DD:EE:FF:@" loses its prefix, then ":@", then is
                // lowercased to "aa:bb:cc:dd:ee:ff". A reply without the colon before "@" loses
                // just the "@".
                wifi_res = wifi_res.replace(":@","").replace("@","");
                wifi_res = wifi_res.toLowerCase();
                System.out.println("-------wifi_res:"+wifi_res);
                addList(new AddDeviceItem("ESP8266",wifi_res,""));
                wifi_res = ""; // the next reply starts afresh
                System.out.println("------------------at mSsid:"+mSsid);
            }

        }

        @Override
        public void onConnectFail() {

        }
    };
    /**
     * Accumulates TCP reply text across onDataReceive calls and is reset after each complete MAC
     * reply.
     */
    String wifi_res = "";

}
