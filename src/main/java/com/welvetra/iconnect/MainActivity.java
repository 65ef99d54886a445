/*
 * MainActivity hosts the bottom-navigation screens and keeps one device link open, over Bluetooth
 * through BluetoothChatService or over TCP through TcpClient, chosen by the saved "connectionType"
 * value, where 2 selects TCP. A broadcast receiver handles discovery results and in-app
 * "ACTION_CONTROLL" commands that search, connect to a list position or queue bytes to write.
 * Queued bytes wait in listSendByte, which a 100 ms timer drains one command at a time and sends
 * only when AnalysisUtils.sendTime is 0 or more than 3 s old. Bytes read come back through
 * mHandler and are passed on to TcpClient's uiHandler, and link status reaches the screens as
 * EventBus messages. onResume starts the send timer and a 200 ms Bluetooth poll, and onPause
 * cancels both.
 */
package com.welvetra.iconnect;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.example.viewbind.ListViewAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.welvetra.iconnect.bean.LeDeviceList;
import com.welvetra.iconnect.bean.MessageWrap;
import com.welvetra.iconnect.utils.AnalysisUtils;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.BluetoothChatService;
import com.welvetra.iconnect.utils.CommonUtil;
import com.welvetra.iconnect.utils.DialogUtils;
import com.welvetra.iconnect.utils.LangUtils;
import com.welvetra.iconnect.utils.TcpClient;
import com.welvetra.iconnect.utils.ToastUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends BaseActivity {

    /**
     * Static, so the list of found devices outlives this activity instance; connect_device
     * commands pick an entry by its index in mLeDevices.
     */
    public static LeDeviceList mLeDeviceList = new LeDeviceList();
    Set<BluetoothDevice> pairedDevices;
    // Member fields
    private BluetoothAdapter mBtAdapter;

    /**
     * Device the next setupChat call connects to; set either when discovery finds bleMac or by a
     * connect_device command.
     */
    public BluetoothDevice curBluetoothDevice = null;
    /**
     * True while a discovery started by ScanLeDevice runs; ScanLeDevice ignores a new search while
     * it is set, and it is cleared when discovery finishes while isScandBLE is false.
     */
    private boolean mScanning;
    private boolean isScandBLE = false;
    /**
     * Set true once Bluetooth is seen enabled or enabled from the dialog, and not reset here, so
     * later checkBlue calls still take the setup branch and return true.
     */
    private boolean flag = false;

    /**
     * Built lazily once and reused, so repeated checks show the same dialog instead of stacking
     * new ones.
     */
    AlertDialog bleAlertDialog = null;
    int sort_id = 0;
    /**
     * A cancelled Timer cannot be scheduled again, so initSendTimer replaces this instance on
     * every resume after onPause cancelled the old one.
     */
    private Timer timerSend = new Timer();
    /**
     * Null means no Bluetooth poll is running; onResume starts one only when it is null, and the
     * poll clears it after it reconnects.
     */
    private Timer initTimer = null;
    private BluetoothChatService mChatService = null;
    private String ssid = "";
    /**
     * MAC handed in by the launching intent; a discovered device with this address is connected to
     * automatically, and a non-empty value also adds the settings menu.
     */
    public String bleMac = "";
    /**
     * Allows only one automatic connect per search: cleared on the first address match and armed
     * again by reconnect().
     */
    private boolean reconnectBle = true;

    /**
     * Set in onDestroy so a late disconnect no longer shows a toast.
     */
    boolean isDestroy = false;
    int one_time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which keeps the connection type saved earlier instead of
        // overwriting it.
        int communicationType = getIntent().getIntExtra("connectionType",0);
        if(communicationType!= 0){
            AppUtils.saveInt(this,"connectionType", communicationType);
        }

        IntentFilter filter = new IntentFilter("ACTION_CONTROLL");
        // Only the in-app command action is registered here; the discovery actions are added to
        // the same receiver later in checkBlue.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(BluetoothDevice.ACTION_FOUND.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                String deviceName = device.getName();
                // When bleMac is null, equals returns false and no automatic connect happens; the
                // check runs before the name filter, so the target connects even if it reports no
                // name.
                if(reconnectBle && device.getAddress().equals(bleMac)){
                    curBluetoothDevice = device;
                    reconnectBle = false;
                    // Cancel discovery because it's costly and we're about to connect
                    mBtAdapter.cancelDiscovery();
                    setupChat();
                }

                // Devices without a name are left out of the list, though they can still be
                // auto-connected above.
                if(deviceName!=null&&deviceName.length()>0){
                    mLeDeviceList.addDevice(rssi, device);
                    EventBus.getDefault().post(MessageWrap.getInstance("refresh"));
                }
            }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                EventBus.getDefault().post(MessageWrap.getInstance("finish"));
                // An empty result asks for fine location first and, only once that is granted, for
                // coarse location, using request codes 1 and 2.
                int blue_count = mLeDeviceList.getCount();
                System.out.println("blue_count:"+blue_count);
                if(blue_count==0){
                    if(ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }else if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                    }
                }
                if(!isScandBLE){
                    mScanning = false;
                }
            }else if("ACTION_CONTROLL".equals(action)){
                String ctype = intent.getStringExtra("ctype");
                if(ctype!=null){
                    // Scanning starts only when checkPower returns true, which also makes sure
                    // mBtAdapter has been set before ScanLeDevice uses it.
                    if(ctype.equals("search_device")){
                        System.out.println("ctype:"+ctype);
                        if(checkPower()){
                            ScanLeDevice(true);
                        }
                    }else if(ctype.equals("connect_device")){
                        int position = intent.getIntExtra("position",-1);
                        // The default of -1 and any index past the list end are ignored.
                        if(position>=0&&position<mLeDeviceList.mLeDevices.size()){
                            // state 3: connected
                            if(mChatService!=null&&mChatService.getState()==3){
                                mChatService.stop();
                                // Connect two seconds after the stop, without holding the main thread meanwhile
                                mHandler.postDelayed(() -> {
                                    curBluetoothDevice = mLeDeviceList.mLeDevices.get(position);
                                    setupChat();
                                }, 2000);
                                // Returning here skips the immediate connect below; the delayed
                                // task connects after the old link stops.
                                return;
                            }
                            curBluetoothDevice = mLeDeviceList.mLeDevices.get(position);
                            setupChat();
                        }
                    }else if(ctype.equals("write_data")){
                        // Bytes are only queued here; the send timer writes them later, and the
                        // lock is needed because that timer removes entries on its own thread.
                        byte[] byteData = intent.getByteArrayExtra("wdata");
                        if(byteData!=null){
                            synchronized(listSendByte){
                                listSendByte.add(byteData);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Receives BluetoothChatService messages: what 1 is a state change with the state in arg1 (0
     * none, 2 connecting, 3 connected), 2 is bytes read, 3 is bytes written, 4 the device name and
     * 5 a toast text.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            System.out.println("msg.what:"+msg.what);
            switch (msg.what) {
                case 1: // state change
                    System.out.println("MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3: // connected
                            System.out.println("blue status connect ok...");

                            Toast.makeText(context,
                                    context.getResources().getString(R.string.bluetooth_conntected),
                                    Toast.LENGTH_SHORT).show();

                            if(curBluetoothDevice!=null) {
                                // Posts "name address" of the connected device so the screens can
                                // show it.
                                EventBus.getDefault().post(MessageWrap.getInstance(curBluetoothDevice.getName()+" "+curBluetoothDevice.getAddress()));
                            }
                            break;

                        case 2: // connecting
                            System.out.println("blue status connecting...");
                            break;

                        case 0: // disconnected
                            System.out.println("blue status connect dis...");
                            if(!isDestroy){
                                Toast.makeText(context,
                                        context.getResources().getString(R.string.bluetooth_conntect_fail),
                                        Toast.LENGTH_SHORT).show();
                            }
                            // The not-connected text is posted even after destroy; only the toast
                            // is held back.
                            EventBus.getDefault().post(MessageWrap.getInstance(context.getResources().getString(R.string.shebeiweilianjie)));
                            break;

                    }
                    break;

                case 3: // data written
                    // Written bytes are only logged, as a hex string.
                    byte[] wBuf = (byte[]) msg.obj;
                    try{
                        String strwBuf = CommonUtil.getHexString(wBuf,0,wBuf.length);
                        System.out.println("strwBuf:"+ strwBuf);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;

                case 2: // data read
                    byte[] rBuf = (byte[]) msg.obj;
                    // Read bytes are not parsed here; dealData hands them on.
                    dealData(rBuf);
                    break;

                case 4:
                    // save the connected device's name
                    String mConnectedDeviceName = msg.getData().getString("device_name");
                    System.out.println("mConnectedDeviceName:"+ mConnectedDeviceName);
                    break;

                case 5:
                    String strToast = msg.getData().getString("toast");
                    System.out.println("strToast:"+ strToast);
                    break;

                case 101:
                    int baudRate = msg.arg1;

                    break;
            }
        }
    };

    /**
     * For TCP it connects straight to the configured server; otherwise it arms reconnectBle and
     * broadcasts search_device to this activity's own receiver, whose scan then connects to bleMac
     * when discovery finds it.
     */
    public void reconnect() {
        ToastUtil.showToast(this,getString(R.string.connect_device));
        if(AppUtils.getInt(this, "connectionType")==2){
            TcpClient.getInstance().connectServer(Config.server_url, Config.server_port);
        }else { //蓝牙
            reconnectBle = true;
            Intent intent = new Intent("ACTION_CONTROLL");
            intent.putExtra("ctype","search_device");
            sendBroadcast(intent);
        }
    }

    /**
     * Time the dialog enabled Bluetooth; checkBlue does not show the dialog again within 1000 ms
     * of it.
     */
    long closeTime=0;
    /**
     * Cleared when checkBlue finds Bluetooth off; the resume poll sets it back and shows a toast
     * once when it sees the adapter enabled.
     */
    boolean blueOpen = true;

    /**
     * Returns true only when the permission is granted, the type is not TCP and checkBlue
     * succeeds, so for type 2 it always returns false after the permission check.
     */
    public boolean checkPower(){
        boolean reStatus = false;
        if(getPermissions(ACCESS_FINE)) {
            if(AppUtils.getInt(context,"connectionType")!=2){
                reStatus = checkBlue();
            }
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.open_hint), Toast.LENGTH_SHORT).show();
        }
        return reStatus;
    }

    @Override
    protected void onDestroy() {
        // Teardown is wrapped in one try, so a failure such as unregistering a receiver that is
        // not registered only prints a stack trace.
        super.onDestroy();
        if(bleMac!=null&&bleMac.equals("")){
        }
        isDestroy = true;
        try {
            if(mChatService!=null) {
                mChatService.stop();
            }
            if (mBtAdapter != null) {
                mBtAdapter.cancelDiscovery();
            }
            unregisterReceiver(mReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        System.out.println("+ ON RESUME +");
        // Polls every 200 ms from time 0 on the timer's own thread, which is why UI work goes
        // through runOnUiThread.
        if(initTimer==null){
            initTimer = new Timer();
            initTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if(mBluetoothAdapter!=null&&mBluetoothAdapter.isEnabled()){
                        if(!blueOpen){
                            blueOpen = true;
                            runOnUiThread(()->{
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.hint_ble_3), Toast.LENGTH_SHORT).show();
                            });
                        }
                        // state 0: no connection
                        if(mChatService!=null&&mChatService.getState()==0){
                            // Restarts the service, reconnects on the UI thread and then stops the
                            // poll, so this happens once per poll.
                            mChatService.start();
                            runOnUiThread(()->{
                                reconnect();
                            });
                            initTimer.cancel();
                            initTimer = null;
                        }
                    }
                }
            },0,200);
        }
        // A fresh send timer starts on every resume, since onPause cancelled the previous one.
        initSendTimer();
        if(AppUtils.getInt(context,"connectionType")==2){
            getWlanStatus();
        }else{
            checkPower();
        }
    }

    @Override
    public void onPause(){
        // Only the timer stops; commands still queued in listSendByte stay there and are sent
        // after the next resume.
        timerSend.cancel();
        if(initTimer!=null){
            initTimer.cancel();
            initTimer = null;
        }
        super.onPause();
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_main);
        ssid = getIntent().getStringExtra("ssid");
        bleMac = getIntent().getStringExtra("mac");
        BottomNavigationView navView = findViewById(R.id.nav_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(context.getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(view -> finish());
        // The settings menu appears only for a known MAC, and its screen returns with request code
        // 1001.
        if(bleMac!=null&&!bleMac.equals("")){
            toolbar.inflateMenu(R.menu.right_menu);
            toolbar.setOnMenuItemClickListener(menuItem -> {
                Intent intent = new Intent(MainActivity.this,LocalDeviceSettingActivity.class);
                intent.putExtra("mac",bleMac);
                startActivityForResult(intent,1001);
                return false;
            });
        }

        TextView title = findViewById(R.id.toolbar_title);
        navView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_control, R.id.navigation_note, R.id.navigation_setting,R.id.navigation_person
               )
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // This listener also runs for the start destination, so it replaces the back icon and
        // finish() handler set above; only navigation_ele keeps a back arrow, which goes to the
        // note screen.
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            if(destination.getId()==R.id.navigation_control){
                title.setText(context.getResources().getString(R.string.title_control));

            }
            if(destination.getId()==R.id.navigation_note){
                title.setText(context.getResources().getString(R.string.title_note));
            }
            if(destination.getId()==R.id.navigation_setting){
                title.setText(context.getResources().getString(R.string.title_setting));
            }
            if(destination.getId()==R.id.navigation_person){
                title.setText(context.getResources().getString(R.string.title_person));
            }
            if(destination.getId()==R.id.navigation_ele){
                title.setText(context.getResources().getString(R.string.ele_count));
                toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
                toolbar.setNavigationOnClickListener(view -> navController.navigate(R.id.action_ele_to_note));
            }else{
                toolbar.setNavigationIcon(null);
                toolbar.setNavigationOnClickListener(view -> {});
            }
        });
        NavigationUI.setupWithNavController(navView, navController);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A DELETE_RESULT from the settings screen is passed on to this activity's caller and the
        // activity closes.
        if(requestCode==1001&&resultCode==Config.DELETE_RESULT){
            setResult(Config.DELETE_RESULT);
            finish();
        }
    }

    /**
     * This expects the first fragment to be the NavHostFragment. It returns the first child whose
     * class is fragmentClass or a superclass of it, or null.
     */
    public Fragment getFragment(Class<?> fragmentClass){
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if(fragmentList!=null&&fragmentList.size()>0){
            Fragment fragment = fragmentList.get(0);
            // The cast assumes the first fragment is the NavHostFragment; any other type throws
            // ClassCastException.
            List<Fragment> childFragments = ((NavHostFragment)fragment).getChildFragmentManager().getFragments();
            if(childFragments!=null&&childFragments.size()>0){
                for(int i=0;i<childFragments.size();i++){
                    Fragment child = childFragments.get(i);
                    if(child.getClass().isAssignableFrom(fragmentClass)){
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Both buttons only close the dialog; neither runs any other action.
     */
    private void updateDialog(String str) {
        new AlertDialog.Builder(context)
                .setMessage(str)
                .setPositiveButton(context.getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, which) -> {}).create().show();

    }

    /**
     * Shows the given string array as a list and highlights the row whose 1-based index matches
     * the saved value; a tap saves position plus one.
     */
    public void selectDialog(Context context,int array){
        List<String> types = Arrays.asList(context.getResources().getStringArray(array));
        ListViewAdapter listViewAdapter = new ListViewAdapter<String>(context, R.layout.item_device, types) {
            @Override
            protected void convert(ViewHolder holder, String data, int position) {
                holder.setText(R.id.tv_name, data);
                if(array==R.array.communication) {
                    // Example: a saved connectionType of 2 highlights position 1, the second row.
                    if(position + 1 == AppUtils.getInt(context,"connectionType")){
                        holder.setTextColor(R.id.tv_name,getResources().getColor(R.color.white));
                        holder.setBackColor(R.id.ll_back,getResources().getColor(R.color.purple_200));
                    }
                }
                if(array==R.array.language) {
                    if(position + 1 == AppUtils.getInt(context,"lang")){
                        holder.setTextColor(R.id.tv_name,getResources().getColor(R.color.white));
                        holder.setBackColor(R.id.ll_back,getResources().getColor(R.color.purple_200));
                    }
                }
            }
        };
        AlertDialog dialog1 = new AlertDialog.Builder(context)
                .setAdapter(listViewAdapter, (dialog, which) -> {

                }).create();

        dialog1.show();
        DialogUtils.resetDialog2(this,dialog1);

        listViewAdapter.setOnItemClickListener((view, position) -> {
            if(array==R.array.communication){
                System.out.println("----which:"+position);
                // Position 0 gives type 1, which posts "vis"; any other type posts "gone".
                int cType = position+1;
                AppUtils.saveInt(context,"connectionType",cType);
                if(cType==1){
                    EventBus.getDefault().post(MessageWrap.getInstance("vis"));
                }else{
                    EventBus.getDefault().post(MessageWrap.getInstance("gone"));
                }

            }
            if(array==R.array.language){
                System.out.println("main select lang position:"+ position);
                // Languages also use 1-based values, so the first row selects language 1.
                LangUtils.selectLanguage(context, position+1);
            }
            dialog1.dismiss();
        });
    }

    /**
     * Enabling is ignored while a scan runs; otherwise the list is cleared and "refresh" posted
     * before discovery, so the screen empties at once. Disabling only logs and resets mScanning
     * and does not cancel discovery.
     */
    private void ScanLeDevice(boolean enable) {
        System.out.println("ScanLeDevice enable:"+enable);
        if (enable) {
            if(mScanning){
                return;
            }else{
                Toast.makeText(this, context.getResources().getString(R.string.hint_ble_7), Toast.LENGTH_SHORT).show();
                mLeDeviceList.clear();
                EventBus.getDefault().post(MessageWrap.getInstance("refresh"));
                doDiscovery();
            }
        } else {
            if(!mScanning){
                System.out.println("the le scan is already off");
                return;
            }else{
                System.out.println("stop the le scan");
            }
        }
        // With Bluetooth off no discovery starts and no finished broadcast comes, so no scan is running
        mScanning = enable && mBtAdapter.isEnabled();
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        System.out.println("doDiscovery()");
        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
        System.out.println("start SPP Discovery");
    }

    /**
     * 链接蓝牙
     */
    private void setupChat() {
        System.out.println("setupConnect...");
        if(curBluetoothDevice!=null){
            if(mChatService==null) {
                mChatService = new BluetoothChatService(this, mHandler);
            }
            mChatService.connect(curBluetoothDevice);
        }
    }

    public void getWlanStatus(){
        // If WiFi is off, the confirm button opens the system WiFi settings screen through its
        // explicit component name.
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnabled = wm.isWifiEnabled();
        if(!wifiEnabled){//wifi
            AlertDialog wifiDialog = new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.hint_wifi))
                    .setPositiveButton(getResources().getString(R.string.confirm),(dialog,which)->{
                        Intent intent = new Intent();
                        intent.setClassName("com.android.settings","com.android.settings.Settings$WifiSettingsActivity");
                        startActivity(intent);
                    }).setNegativeButton(getResources().getString(R.string.cancel),(dialog,which)->{dialog.dismiss();}).create();
            wifiDialog.show();
            DialogUtils.resetDialog2(this, wifiDialog);
        }

    }


    /**
     * Returns true when flag is set; on its first successful pass it takes the adapter, creates
     * the chat service, registers mReceiver for the found and discovery-finished actions and logs
     * the bonded devices.
     */
    public boolean checkBlue(){
        System.out.println("-------------------------------------checkBlue..1");
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if(defaultAdapter!=null) {
            if(defaultAdapter.isEnabled()){
                System.out.println("--------------------------------checkBlue..2");
                flag = true;
            }
            else {
                if(bleAlertDialog==null){
                    bleAlertDialog = new AlertDialog.Builder(this)
                            .setMessage(getResources().getString(R.string.hint_ble_2))
                            .setPositiveButton(getResources().getString(R.string.confirm), (dialog, which) -> {
                                // flag is set before the second checkBlue call, so that call runs
                                // the setup branch whatever the adapter reports at that moment.
                                if(turnOnBluetooth()){
                                    flag = true;
                                    checkBlue();
                                    bleAlertDialog.dismiss();
                                    // Recorded so a check within the next 1000 ms does not reopen
                                    // the dialog.
                                    closeTime = System.currentTimeMillis();
                                }else{
                                    Toast.makeText(this, getResources().getString(R.string.hint_ble_4), Toast.LENGTH_SHORT).show();
                                }
                            }).setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                                dialog.dismiss();
                            }).create();
                }
                // closeTime starts at 0, so the first check always shows the dialog; after an
                // enable at time T, checks up to T+1000 ms skip it.
                if (System.currentTimeMillis() - closeTime > 1000) {
                    bleAlertDialog.show();
                    DialogUtils.resetDialog2(this, bleAlertDialog);
                }
                blueOpen = false;
            }
            System.out.println("----------------------------------------checkBlue..3");
            if(flag==true){
                System.out.println("----------------------------------------checkBlue..3.1");
                // Setup runs only while mBtAdapter is null, so the receiver is registered for
                // these actions once.
                if(mBtAdapter==null) {
                    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                    mChatService = new BluetoothChatService(this, mHandler);
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    registerReceiver(mReceiver, filter);

                    //Register for broadcast when discovery has finished
                    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    registerReceiver(mReceiver, filter);
                    pairedDevices = mBtAdapter.getBondedDevices();
                    Log.d("paitDevice", "" + pairedDevices.size());
                    if (pairedDevices.size() > 0) {

                        for (BluetoothDevice device : pairedDevices) {
                            Log.d("paitDevice", device.getName() + "\n" + device.getAddress());
                        }
                    }
                    System.out.println("checkBlue..4");
                }
                return true;
            }
        }else{
            Toast.makeText(this, getResources().getString(R.string.hint_ble_5), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Returns false when the device has no adapter or enable() refuses the request.
     */
    public static boolean turnOnBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.enable();
        }
        return false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the ACCESS_FINE request is handled; granting it runs checkBlue again, so Bluetooth
        // setup follows at once.
        if(requestCode == ACCESS_FINE){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                checkBlue();
            }else{
                Toast.makeText(context, getResources().getString(R.string.hint_ble_6), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Null or empty input is dropped; other bytes go to TcpClient's uiHandler as a what 100
     * message with keys data, size and requestCode 1001.
     */
    public void dealData(byte[] u8Message){
        System.out.println("dealData blue...");
        if(u8Message!=null&&u8Message.length>0) {
            Message message = new Message();
            message.what = 100;
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", u8Message);
            bundle.putInt("size",u8Message.length);
            bundle.putInt("requestCode", 1001);
            message.setData(bundle);
            TcpClient.getInstance().uiHandler.sendMessage(message);
        }
    }

    /**
     * Period in milliseconds of the send timer.
     */
    private int sendMillis = 100;
    /**
     * Shared by the main thread, which adds, and the timer thread, which removes, so every access
     * locks on the list itself.
     */
    final List<byte[]> listSendByte = new LinkedList<byte[]>();
    private void initSendTimer(){
        System.out.println("initSendTimer...");
        timerSend = new Timer();
        timerSend.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long curTime = System.currentTimeMillis();
                    // Example: with sendTime 10000, a tick at 12000 skips because 9000 is not
                    // above 10000, and a tick at 13001 sends because 10001 is.
                    if (AnalysisUtils.sendTime==0||curTime - 3000 > AnalysisUtils.sendTime) {
                        byte[] wbyte = null;
                        synchronized (listSendByte) {
                            int lSize = listSendByte.size();
                            // Example: 6 queued commands drop the oldest 4 and keep 2, and the
                            // first of those is sent; 4 or fewer are never trimmed. The logged
                            // size is the count before trimming.
                            if (lSize > 4) {
                                for(int i=0;i<lSize-2;i++){// backlog: drop older commands, keep the latest two
                                    listSendByte.remove(0);
                                }
                            }
                            if (listSendByte.size() > 0) {
                                System.out.println("initSendTimer------listSendByte.size:" + lSize);
                                wbyte = listSendByte.get(0);
                                listSendByte.remove(0);
                            }
                        }
                        // A command shorter than 5 bytes is still removed from the queue but never
                        // sent.
                        if (wbyte != null && wbyte.length >= 5) {
                            int func_code = wbyte[1] & 0xff;
                            if (func_code == 3) {
                                // Bytes 2 and 3 form a big-endian value: 0x80 and 0x10 give
                                // 128*256+16 = 32784, so dataStart becomes 16.
                                int reg_addr = (wbyte[2] & 0xff) * 256 + (wbyte[3] & 0xff);
                                AnalysisUtils.dataStart = reg_addr - 32768;
                                System.out.println("initSendTimer-----functionCode:" + func_code + " reg_addr:" + reg_addr + " dataStart:" + AnalysisUtils.dataStart);
                            }
                            // Stamped before the write, so the next command waits at least 3 s
                            // whether or not this write succeeds.
                            AnalysisUtils.sendTime = System.currentTimeMillis();
                            int comType = AppUtils.getInt(MainActivity.this, "connectionType");
                            // A stored 0 counts as 1 and goes over Bluetooth; any other value
                            // besides 1 goes through TcpClient with request code 1001.
                            if(comType==0)
                                comType = 1;
                            System.out.println("-------connectionType:"+comType);
                            if (comType == 1) {
                                if (mChatService != null) {
                                    // Exceptions are caught so none escapes run(); an uncaught
                                    // exception would end the timer thread and stop all later
                                    // sends.
                                    try {
                                        System.out.println("mChatService.write:" + CommonUtil.getHexString(wbyte, 0, wbyte.length));
                                        mChatService.write(wbyte);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                TcpClient.getInstance().sendByteCmd(wbyte, 1001);
                            }
                        }
                    }
            }
        },0,sendMillis);
    }

}
