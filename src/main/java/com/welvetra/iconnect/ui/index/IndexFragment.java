/*
 * Fragment with two tabs: cloud devices, fetched from the HTTP server 20 per page with
 * pull-to-refresh and load-more, and local devices, rebuilt from per-MAC entries kept through
 * AppUtils. While resumed, a one-second timer sends live-data requests for up to five rows
 * starting at the first visible cloud row, moves the advertisement banner every sixth tick, and
 * reloads the list when the static refreshDevice flag is set. A second timer probes the network
 * each second and switches between normal and no-network layouts. OkHttp callbacks run off the
 * main thread and post view changes through runOnUiThread, most of them first checking
 * getActivity() and isAdded(). The list, paging flags and the five-slot checks array are state
 * shared by the timer thread, the callbacks and the UI thread.
 */
package com.welvetra.iconnect.ui.index;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.welvetra.iconnect.AddNewDeviceActivity;
import com.welvetra.iconnect.CloudActivity;
import com.welvetra.iconnect.Config;
import com.welvetra.iconnect.DetailActivity;
import com.welvetra.iconnect.MainActivity;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.WebActivity;
import com.welvetra.iconnect.adapter.DeviceListAdapter;
import com.welvetra.iconnect.adapter.LocalDeviceListAdapter;
import com.welvetra.iconnect.adapter.MyViewPagerAdapter;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.DeviceItem;
import com.welvetra.iconnect.ui.LoadingDialog;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.CommonUtil;
import com.welvetra.iconnect.utils.DialogUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexFragment extends Fragment {

    /**
     * Tab 0 holds cloud devices and tab 1 local devices; the selected index decides which list is
     * shown, which list a delete acts on, and whether pull-to-refresh is enabled.
     */
    TabLayout tabLayout;
    private LoadingDialog loadingDialog;
    private TwinklingRefreshLayout refreshLayout;
    private ListView listView;
    private ListView localDeviceListView;
    private LocalDeviceListAdapter localDeviceListAdapter;
    /**
     * Rebuilt in place by initLocalDeviceList or refreshBoundDevice; after each rebuild it is
     * handed to localDeviceListAdapter.fresh.
     */
    private final List<DeviceItem> localDeviceList = new ArrayList<>();
    private AlertDialog alertDialog = null;
    private AlertDialog wifiDialog = null;
    private Button add_local_device;
    private LinearLayout ll_no_net;
    /**
     * Row index set by a long-click on either list and read by the delete confirmation, which
     * indexes list or localDeviceList depending on the tab selected when OK is pressed.
     */
    private int position;
    private List<DeviceItem> list;
    private DeviceListAdapter deviceListAdapter;
    /**
     * True while a load-more request is being built and answered: the page field sent becomes page
     * + 1 and the response appends instead of replacing. finish() sets it back to false.
     */
    private boolean load = false;
    /**
     * Last page already appended. Set to 1 when a refresh response arrives, and raised by one only
     * when a load-more response carries a non-empty array.
     */
    private int page = 1;
    /**
     * Static; when true, the next list response clears the list and restarts at page 1. finish()
     * resets it after every response.
     */
    public static boolean refresh = true;
    private MyApplication myApplication;
    /**
     * Index of the first visible cloud row, kept up to date by the scroll listener. The polling
     * timer works on the window firstPosition to firstPosition + 4.
     */
    private int firstPosition = 0;
    /**
     * One slot per offset in the five-row polling window; a slot is false while its
     * getDeviceListData request is pending. The timer skips a whole tick while any slot is false,
     * so a new round starts only after the last one has finished. Arrays.asList gives a fixed-size
     * list, so only set() is used on it.
     */
    private final List<Boolean> checks = Arrays.asList(true, true, true, true, true);
    private Timer timer;
    /**
     * Static; sent as the groupId form field of every listDevice request.
     */
    public static int groupId;
    /**
     * Banner pages, indicator dots and detail URLs, filled by index from one advertisement
     * response; urls can differ in length from images, which is why a tap checks against
     * urls.size().
     */
    private final ArrayList<ImageView> images = new ArrayList<>();
    private final ArrayList<ImageView> bottom = new ArrayList<>();
    private final ArrayList<String> urls = new ArrayList<>();
    private ViewPager viewPager;
    private LinearLayout llBottom;
    /**
     * Index of the banner page on screen, or -1 when the advertisement response had no photos.
     */
    int advertisePosition = -1;
    /**
     * Time of the last ACTION_DOWN on the banner; a release less than 100 ms later counts as a
     * tap.
     */
    private long downTime = 0;
    /**
     * Counts polling-timer ticks; the banner advances whenever the count is a multiple of 6, which
     * is every 6 s at the 1000 ms period.
     */
    private int showAdvertiseTime = 0;
    private Timer initTimer = null;
    /**
     * Result of the latest reachability probe, true only when it answered with HTTP 200.
     */
    public boolean connect = false;
    /**
     * True until the first probe result arrives; only a failing first result switches the view to
     * the local tab.
     */
    private boolean first = true;
    /**
     * Static request to reload the cloud list; the next polling tick clears it and calls
     * sendForDevice on the UI thread.
     */
    public static boolean refreshDevice = false;
    private LinearLayout llNoData;
    private TextView tvTitle;
    /**
     * Set once Bluetooth is found enabled or enable() succeeds; while true, checkBlue schedules
     * another read of the bonded devices.
     */
    private boolean flag = false;

    private BluetoothAdapter mBluetoothAdapter;
    private Button addDevice;

    androidx.appcompat.app.AlertDialog bleAlertDialog = null;

    /**
     * Time the Bluetooth dialog was last confirmed successfully; the dialog is not shown again
     * within 1000 ms of it.
     */
    long closeTime = 0;
    boolean blueOpen = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before the listeners below are attached, because it assigns listView,
        // localDeviceListView and refreshLayout.
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initView(view);
        // Assigned after initView; the click handlers created there read myApplication only when
        // tapped, by which time it is set.
        myApplication = (MyApplication) requireActivity().getApplication();
        listView.setOnItemClickListener((adapterView, itemView, position, l) -> {
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            // DeviceItem is passed as an Intent extra, so the detail screen gets the row's data as
            // it was at tap time.
            intent.putExtra("deviceItem", list.get(position));
            requireActivity().startActivity(intent);
        });
        listView.setOnItemLongClickListener((adapterView, itemView, position, l) -> {
            // Both long-click handlers share this field and the dialog; the confirm handler picks
            // list or localDeviceList by the selected tab.
            this.position = position;
            showAlertDialog();
            return true;
        });
        localDeviceListView.setOnItemLongClickListener((adapterView, itemView, position, l) -> {
            this.position = position;
            showAlertDialog();
            return true;
        });
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // Makes the response replace the list from page 1 instead of appending.
                refresh = true;
                sendForDevice();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // Makes the request ask for page + 1 and the response append to the list.
                load = true;
                sendForDevice();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstPosition = firstVisibleItem;
            }
        });
        // Local rows open MainActivity with connectionType 1 and the row's MAC; unlike cloud rows,
        // no DeviceItem is passed.
        localDeviceListView.setOnItemClickListener((adapterView, itemView, i, l) ->
                startActivity(new Intent(requireContext(), MainActivity.class)
                        .putExtra("connectionType", 1)
                        .putExtra("mac", localDeviceList.get(i).getMac())));
        return view;
    }


    private void initView(View view) {
        add_local_device = view.findViewById(R.id.add_local_device);
        llNoData = view.findViewById(R.id.ll_no_data);
        listView = view.findViewById(R.id.lv_device);
        localDeviceListView = view.findViewById(R.id.lv_local_device);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        ll_no_net = view.findViewById(R.id.ll_no_net);
        // The list starts empty and is handed to the adapter at once, so the ListView has an
        // adapter before the first response arrives.
        list = new ArrayList<>();
        deviceListAdapter = new DeviceListAdapter(getContext());
        deviceListAdapter.fresh(list);
        listView.setAdapter(deviceListAdapter);
        loadingDialog = new LoadingDialog(requireContext(), OkhttpUtil.getInstance());
        viewPager = view.findViewById(R.id.vp_images);
        llBottom = view.findViewById(R.id.ll_bottom);
        addDevice = (Button) view.findViewById(R.id.add_device);
        // A userId of 0 is treated as logged out. The selected tab index is passed so the add
        // screen knows the target list, and request code 10001 brings the result back to
        // onActivityResult.
        addDevice.setOnClickListener(v -> {
            if (myApplication.userId == 0) {
                ToastUtil.showToast(getContext(), getResources().getString(R.string.please_login));
                return;
            }
            Intent intent = new Intent(getContext(), AddNewDeviceActivity.class);
            intent.putExtra("tabIndex", tabLayout.getSelectedTabPosition());
            startActivityForResult(intent, 10001);
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every dot is reset to gray first, so only the dot of the selected page shows the
                // highlighted drawable.
                for (ImageView imageView : bottom) {
                    imageView.setImageResource(R.drawable.point_gray);
                }
                advertisePosition = position;
                bottom.get(advertisePosition).setImageResource(R.drawable.point_normal);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Tells a tap from a swipe: a release within 100 ms of the press on a page that has a URL
        // opens WebActivity. The URL gets cen=0 when the stored lang is 1, otherwise cen=1, plus
        // the current time in milliseconds. Returning false leaves the event to the ViewPager, so
        // swiping keeps working.
        viewPager.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downTime = System.currentTimeMillis();
            }
            //松开
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (System.currentTimeMillis() - downTime < 100
                        && advertisePosition >= 0 && advertisePosition < urls.size()) {
                    int lang = AppUtils.getInt(requireContext(), "lang");
                    Intent intent = new Intent(requireContext(), WebActivity.class);
                    intent.putExtra("url", urls.get(advertisePosition) + "&cen=" + (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
                    startActivity(intent);
                }
            }
            return false;
        });
        tabLayout = view.findViewById(R.id.tabLayout);
        localDeviceListAdapter = new LocalDeviceListAdapter(requireContext());
        localDeviceListView.setAdapter(localDeviceListAdapter);
        // The cloud tab is added first and starts with the selected text color; the local tab
        // starts with the normal color.
        tabLayout.addTab(tabLayout.newTab().setCustomView(CommonUtil.tab_icon(requireContext(), R.string.cloud_device, R.drawable.ic_cloud_device_style, R.color.text_select)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(CommonUtil.tab_icon(requireContext(), R.string.local_device, R.drawable.ic_wireless_style, R.color.text_normal)));

        add_local_device.setOnClickListener(v -> {
            // Only the cloud tab requires login; adding a local device is allowed while logged
            // out.
            if (myApplication.userId == 0 && tabLayout.getSelectedTabPosition() == 0) {
                ToastUtil.showToast(getContext(), getResources().getString(R.string.please_login));
                return;
            }
            Intent intent = new Intent(getContext(), AddNewDeviceActivity.class);
            intent.putExtra("tabIndex", tabLayout.getSelectedTabPosition());
            startActivityForResult(intent, 10001);
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switches every tab-dependent view: pull-to-refresh only on the cloud tab, the
                // matching list and add button, and the text color of both custom tab views.
                llNoData.setVisibility(View.GONE);
                int position = tabLayout.getSelectedTabPosition();
                refreshLayout.setEnableRefresh(position == 0);
                addDevice.setText(position == 0 ? R.string.add_device : R.string.add_local_device);
                listView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                localDeviceListView.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                add_local_device.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                View cloudTabView = Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getCustomView());
                TextView cloudTabText = cloudTabView.findViewById(R.id.tabtext);
                cloudTabText.setTextColor(requireContext().getResources().getColor(position == 0 ? R.color.text_select : R.color.text_normal));
                View localTabView = Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(1)).getCustomView());
                TextView localTabText = localTabView.findViewById(R.id.tabtext);
                localTabText.setTextColor(requireContext().getResources().getColor(position == 1 ? R.color.text_select : R.color.text_normal));
                // The local tab is rebuilt from stored entries. The cloud tab forces a full
                // refresh, and shows the empty view at once when logged out, because sendForDevice
                // then returns without a request.
                if (position == 1) {
                    initLocalDeviceList();
                } else {
                    refresh = true;
                    if (list.size() == 0 && myApplication.userId == 0) {
                        llNoData.setVisibility(View.VISIBLE);
                    }
                    sendForDevice();
                }
                ((CloudActivity) requireActivity()).setTabIndex(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Opens the system Wi-Fi settings screen by its explicit component name instead of an
        // intent action.
        view.findViewById(R.id.tv_set_wifi)
                .setOnClickListener(v -> {
                    Intent i = new Intent();
                    i.setClassName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity");
                    startActivity(i);
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("onActivityResult-----" + resultCode);
        // Only a result code equal to Config.TCP_BACK_RESULT triggers a probe, with the Wi-Fi
        // dialog enabled on failure.
        if (resultCode == Config.TCP_BACK_RESULT) {
            testConnect(true);
        }
    }


    /**
     * 测试网络是否可用
     */
    public void testConnect(boolean show) {
        // Both failure paths (IOException and non-200 status) mark the fragment disconnected, show
        // the no-network bar and hide the banner. Only a call with show true opens the Wi-Fi
        // dialog. On the first result only, they also jump to the local tab.
        OkhttpUtil.testNetUseful(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FragmentActivity activity = getActivity();
                // getActivity() is null once the fragment is detached; the callback runs on an
                // OkHttp thread, so UI work is posted to the activity.
                if (activity == null) return;
                Log.e("onFailure", String.valueOf(e.getMessage()));
                connect = false;
                activity.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    if (show) {
                        showWifiAlertDialog();
                    }
                    ll_no_net.setVisibility(View.VISIBLE);
                    if (first) {
                        tabLayout.selectTab(tabLayout.getTabAt(1));
                    }
                    viewPager.setVisibility(View.GONE);
                    llBottom.setVisibility(View.GONE);
                    first = false;
                });

            }

            @Override
            public void onResponse(Call call, Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                int code = response.code();
                // Only the status code is needed, so the response is closed right away to release
                // the connection.
                response.close();
                activity.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    connect = 200 == code;
                    if (200 == code) {
                        ll_no_net.setVisibility(View.GONE);
                        viewPager.setVisibility(View.VISIBLE);
                        llBottom.setVisibility(View.VISIBLE);
                        // The advertisement is fetched here only when the banner is still empty,
                        // so a probe every second does not reload it.
                        if (images.size() == 0) {
                            sendForNewGoodsAdvertisement();
                        }
                    } else {
                        if (show) {
                            showWifiAlertDialog();
                        }
                        ll_no_net.setVisibility(View.VISIBLE);
                        if (first) {
                            tabLayout.selectTab(tabLayout.getTabAt(1));
                        }
                        viewPager.setVisibility(View.GONE);
                        llBottom.setVisibility(View.GONE);
                    }
                    // Cleared after every result, so the tab jump happens at most once per
                    // fragment instance.
                    first = false;
                });
            }
        });
    }

    private void showAlertDialog() {
        if (alertDialog == null) {
            initAlertDialog();
        }
        // The title is set on each show because the dialog is built only once.
        tvTitle.setText(R.string.confirm_delete);
        alertDialog.show();
        Window dialogWindow = alertDialog.getWindow();
        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Width is 95% of the display width, e.g. 1080 px gives (int)(1080 * 0.95) = 1026 px. The
        // attributes are applied after show(), once the window exists.
        p.width = (int) (display.getWidth() * 0.95);
        p.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(p);
    }

    private void initAlertDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete_device, null);
        // tvTitle is kept in a field so showAlertDialog can set the title on later shows.
        tvTitle = dialogView.findViewById(R.id.dialog_title);
            /*
             取消
             */
        dialogView.findViewById(R.id.bt_cancel).setOnClickListener(view -> alertDialog.dismiss());
        /*
         确定
         */
        dialogView.findViewById(R.id.bt_ok).setOnClickListener(view -> {
            // 确定点击事件将要做的操作
            alertDialog.dismiss();
            // On the cloud tab the device is deleted on the server by its id, and the list reloads
            // on success. On the local tab, the MAC is removed from the stored "local_device" set
            // along with its three per-MAC keys, and the list is rebuilt.
            if (tabLayout.getSelectedTabPosition() == 0) {
                sendToDeleteDevice(list.get(position).getId() + "");
            } else {
                String mac = localDeviceList.get(position).getMac();
                AppUtils.removeStringSetObject(mac, requireContext(), "local_device");
                AppUtils.removeObject(requireContext(), "device_mac_" + mac);
                AppUtils.removeObject(requireContext(), "device_type_" + mac);
                AppUtils.removeObject(requireContext(), "device_image_" + mac);
                initLocalDeviceList();
            }
        });

        // Not cancelable, so only the two buttons close it.
        alertDialog = new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setView(dialogView).create();
    }

    private void showWifiAlertDialog() {
        if (wifiDialog == null) {
            initWifiAlertDialog();
        }
        wifiDialog.show();
        DialogUtils.resetDialog(requireActivity(), wifiDialog);
    }

    /**
     * Reuses the delete-dialog layout: the title is built from three string resources and the OK
     * button is relabeled to go to Wi-Fi.
     */
    private void initWifiAlertDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete_device, null);
        TextView title = (TextView) dialogView.findViewById(R.id.dialog_title);
        title.setText(getString(R.string.network_not_connect_prefix) + getString(R.string.app_name) + getString(R.string.network_not_connect_suffix));
        //取消
        dialogView.findViewById(R.id.bt_cancel).setOnClickListener(view -> wifiDialog.dismiss());
        //确定
        ((TextView) dialogView.findViewById(R.id.bt_ok)).setText(R.string.goto_wifi);
        dialogView.findViewById(R.id.bt_ok).setOnClickListener(view -> {
            // 确定点击事件将要做的操作
            wifiDialog.dismiss();
            gotoWifi();
        });

        wifiDialog = new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setView(dialogView).create();
    }

    private void gotoWifi() {
        Intent intent = new Intent();
        // ACTION_PICK_WIFI_NETWORK lets the system choose the Wi-Fi picker screen.
        intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
        startActivity(intent);
    }


    /**
     * Reads the bonded devices first. When the adapter is off, a lazily built dialog asks to
     * enable it; a successful enable() sets flag, repeats the check, dismisses the dialog and
     * records closeTime. When flag is set, the bonded devices are read again 2000 ms later on the
     * UI thread. Without an adapter, only a toast is shown.
     */
    private void checkBlue() {
        System.out.println("-------------------------------------checkBlue..1");
        refreshBoundDevice();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                if (this.bleAlertDialog == null) {
                    this.bleAlertDialog = new androidx.appcompat.app.AlertDialog.Builder(requireContext()).setMessage(getResources().getString(R.string.hint_ble_2))
                            .setPositiveButton(getResources().getString(R.string.confirm), (dialog, which) -> {
                                if (this.turnOnBluetooth()) {
                                    flag = true;
                                    checkBlue();
                                    this.bleAlertDialog.dismiss();
                                    this.closeTime = System.currentTimeMillis();
                                } else {
                                    Toast.makeText(this.requireContext(), getResources().getString(R.string.hint_ble_4), Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) ->
                                    dialog.dismiss())
                            .create();
                }
                // Skips showing when less than 1000 ms have passed since closeTime.
                if (System.currentTimeMillis() - this.closeTime > 1000) {
                    this.bleAlertDialog.show();
                    DialogUtils.resetDialog2(requireActivity(), this.bleAlertDialog);
                }
                this.blueOpen = false;
            } else {
                System.out.println("--------------------------------checkBlue..2");
                flag = true;
            }
            System.out.println("----------------------------------------checkBlue..3");
            if (this.flag) {
                System.out.println("----------------------------------------checkBlue..3.1");
                if (this.mBluetoothAdapter == null) {
                    this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    System.out.println("checkBlue..4");
                }
                // A new one-shot Timer is created on each call; its task posts to the UI thread
                // because refreshBoundDevice changes views.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        requireActivity().runOnUiThread(() -> {
                            refreshBoundDevice();
                        });
                    }
                }, 2000);
            }
        } else {
            Toast.makeText(requireContext(), getResources().getString(R.string.hint_ble_5), Toast.LENGTH_SHORT).show();
        }
    }


    @SuppressLint("MissingPermission")
    private boolean turnOnBluetooth() {
        // Returns what BluetoothAdapter.enable() reports, or false when the device has no adapter.
        if (this.mBluetoothAdapter != null) {
            return this.mBluetoothAdapter.enable();
        } else {
            return false;
        }
    }


    @SuppressLint("MissingPermission")
    private void refreshBoundDevice() {
        // Bonded devices feed only the local list, so the cloud tab returns before touching it.
        if (tabLayout.getSelectedTabPosition() == 0) {
            return;
        }
        this.localDeviceList.clear();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice pairedDevice : pairedDevices) {
                Log.d("pairedDevices", pairedDevice.getName() + "\n" + pairedDevice.getAddress());
                // Each bonded device becomes a row with its name and address and an empty image
                // string; the list is replaced, not merged.
                DeviceItem deviceItem = new DeviceItem(pairedDevice.getName(), pairedDevice.getAddress(), "");
                this.localDeviceList.add(deviceItem);
            }
            llNoData.setVisibility(View.GONE);
        } else {
            add_local_device.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            llNoData.setVisibility(View.VISIBLE);
        }
        this.localDeviceListAdapter.fresh(this.localDeviceList);
    }

    /**
     * Shared end of every list and delete response path, and of sendForDevice when logged out. It
     * clears both paging flags, hides the loading dialog and stops both refresh animations.
     */
    private void finish() {
        refresh = false;
        load = false;
        loadingDialog.dismiss();
        refreshLayout.finishLoadmore();
        refreshLayout.finishRefreshing();
    }

    /**
     * True between onPause and onResume; the network timer and the live-data callback check it
     * before doing work.
     */
    boolean pause;

    @Override
    public void onResume() {
        super.onResume();

        this.pause = false;

        // Every resume reloads the cloud list from page 1 and resets the polling window to the top
        // row.
        refresh = true;
        sendForDevice();
        firstPosition = 0;
        // Any previous timer is cancelled before replacing it, so only one polling timer runs.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        // All slots are marked free, so the first tick can start a round.
        for (int i = 0; i < 5; i++) {
            checks.set(i, true);
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. A tick is skipped entirely while any detail request
                // from the previous round is pending.
                if (checks.contains(false)) {
                    return;
                }
                // For each existing row in the window with a non-null MAC, the fixed command
                // string is posted to setAppData.
                for (int i = 0; i < 5; i++) {
                    if (firstPosition + i < list.size()) {
                        if (list.get(firstPosition + i) == null) {
                            continue;
                        }
                        String mac = list.get(firstPosition + i).getMac();
                        if (mac == null) {
                            continue;
                        }
                        sendForDeviceData(mac, "01 03 80 00 00 27 2C 10");
                    }
                }

                // Each existing row gets a detail request tied to its slot. Example: firstPosition
                // 3 with 6 rows sends rows 3, 4 and 5 using slots 0, 1 and 2; slots 3 and 4 stay
                // free.
                for (int i = 0; i < 5; i++) {
                    int position = firstPosition + i;
                    if (position < list.size()) {
                        checks.set(i, false);
                        sendForGetDeviceListData(position, i);
                    }
                }

                showAdvertiseTime++;
                // Wraps to 0 after the last image. With no images, -1 >= -1 also sets it to 0.
                if (showAdvertiseTime % 6 == 0) {
                    if (advertisePosition >= images.size() - 1) {
                        advertisePosition = 0;
                    } else {
                        advertisePosition++;
                    }
                    requireActivity().runOnUiThread(() -> viewPager.setCurrentItem(advertisePosition));
                }
                if (refreshDevice) {
                    refreshDevice = false;
                    requireActivity().runOnUiThread(() -> sendForDevice());
                }
            }
        }, 0, 1000);

        // When logged out, the host CloudActivity is asked to refresh.
        if (myApplication.userId == 0) {
            ((CloudActivity) requireActivity()).refresh();
        }

        sendForNewGoodsAdvertisement();
        // On the local tab, pull-to-refresh is disabled again and the list is rebuilt from
        // storage.
        if (tabLayout.getSelectedTabPosition() == 1) {
            refreshLayout.setEnableRefresh(false);
            initLocalDeviceList();
        }


        // Probes once now, then every 1000 ms after a 1000 ms delay, skipping ticks while paused.
        testConnect(false);
        if (checkNetTimer != null) {
            checkNetTimer.cancel();
        }
        checkNetTimer = new Timer();
        checkNetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!pause) {
                    testConnect(false);
                }
            }
        }, 1000, 1000);
    }

    /**
     * Each stored MAC has its name under device_mac_<mac>, its image under device_image_<mac> and
     * its model under device_type_<mac>. Each row is built from the stored values, and a fresh
     * image lookup by model is started for each one.
     */
    private void initLocalDeviceList() {
        localDeviceList.clear();
        Set<String> stringSetObject = AppUtils.getStringSetObject(requireContext(), "local_device");
        System.out.println(stringSetObject);
        for (String mac : stringSetObject) {
            localDeviceList.add(new DeviceItem(
                    AppUtils.getObject(requireContext(), "device_mac_" + mac),
                    mac,
                    AppUtils.getObject(requireContext(), "device_image_" + mac)
            ));
            sendForDeviceImage(AppUtils.getObject(requireContext(), "device_type_" + mac), mac);
        }
        localDeviceListAdapter.fresh(localDeviceList);
    }

    /**
     * Posts the model. On status 1, the returned data string is stored under device_image_<mac>,
     * copied into the first row with that MAC, and the adapter is refreshed on the UI thread.
     * Failures are only printed.
     */
    private void sendForDeviceImage(String model, String mac) {
        OkhttpUtil.use("https://203.0.113.10/battery/app/getDeviceImage"
                , new FormBody.Builder()
                        .add("model", model)
                        .build()
                , new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            String string = response.body().string();
                            JSONObject jsonObject = new JSONObject(string);
                            if (jsonObject.getInt("status") == 1) {
                                String data = jsonObject.getString("data");
                                AppUtils.saveObject(data, requireContext(), "device_image_" + mac);
                                for (DeviceItem deviceItem : localDeviceList) {
                                    if (deviceItem.getMac().equals(mac)) {
                                        deviceItem.setDeviceImage(data);
                                        break;
                                    }
                                }
                                requireActivity().runOnUiThread(() -> {
                                    localDeviceListAdapter.fresh(localDeviceList);
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is cancelled and cleared so onResume creates a new one; pause stops the
        // network timer's work and the adapter refresh in detail callbacks.
        timer.cancel();
        timer = null;

        this.pause = true;

        // initTimer is released here whenever it is set.
        if (initTimer != null) {
            initTimer.cancel();
            initTimer = null;
        }
        if (checkNetTimer != null) {
            checkNetTimer.cancel();
            checkNetTimer = null;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a late list response skips the adapter; that response checks it for null
        // before calling fresh.
        deviceListAdapter = null;
    }


    /**
     * Shows the loading dialog, then posts userId, token and id. The toast text is msg when the
     * stored lang is 1, otherwise englishMsg. Status 1 triggers a full reload; network or parse
     * failures show an error toast. Every path calls finish().
     */
    private void sendToDeleteDevice(String id) {
        loadingDialog.setTitle("删除中");
        loadingDialog.show(requireActivity());
        OkhttpUtil.use("https://203.0.113.10/battery/app/deleteDevice"
                , new FormBody.Builder()
                        .add("userId", myApplication.userId + "")
                        .add("token", myApplication.token)
                        .add("id", id)
                        .build()
                , new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        e.printStackTrace();
                        activity.runOnUiThread(() -> {
                            if (!isAdded()) return;
                            finish();
                            ToastUtil.showNetErrorToast(requireContext());
                        });
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        try {
                            String string = response.body().string();
                            Log.e("2222222222222", string);
                            JSONObject j = new JSONObject(string);
                            activity.runOnUiThread(() -> {
                                if (!isAdded()) return;
                                String msg;
                                msg = AppUtils.getInt(getActivity(), "lang") == 1 ?
                                        j.optString("msg") : j.optString("englishMsg");
                                if (msg != null) {
                                    ToastUtil.showToast(requireContext(), msg);
                                }

                                finish();
                                if (j.optInt("status") == 1) {
                                    refresh = true;
                                    sendForDevice();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.runOnUiThread(() -> {
                                if (!isAdded()) return;
                                finish();
                                ToastUtil.showJsonErrorToast(requireContext());
                            });
                        }
                    }
                });
    }


    private void sendForDevice() {
        // Logged out: no request is made, but finish() still clears the flags and stops any
        // refresh animation.
        if (myApplication.userId == 0) {
            finish();
            return;
        }
        llNoData.setVisibility(View.GONE);
        loadingDialog.setTitle(getString(R.string.loading_tig));
        loadingDialog.show(requireActivity());
        // The page field is "1" unless loading more, then page + 1: with page 2 it sends "3". Each
        // request asks for 20 rows.
        OkhttpUtil.use("https://203.0.113.10/battery/app/listDevice"
                , new FormBody.Builder()
                        .add("userId", myApplication.userId + "")
                        .add("token", myApplication.token)
                        .add("groupId", groupId + "")
                        .add("page", !load ? "1" : ((page + 1) + ""))
                        .add("limit", "20")
                        .build()
                , new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        e.printStackTrace();
                        activity.runOnUiThread(() -> {
                            if (!isAdded()) return;
                            finish();
                            ToastUtil.showNetErrorToast(requireContext());
                        });
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        try {
                            String string = response.body().string();
                            Log.e("listDevice", string);
                            JSONObject j = new JSONObject(string);
                            activity.runOnUiThread(() -> {
                                if (!isAdded()) return;
                                String msg = AppUtils.getInt(getActivity(), "lang") == 1 ? j.optString("msg") : j.optString("englishMsg");
                                if (j.optInt("status") == 1) {
                                    JSONArray array = j.optJSONArray("data");
                                    if (array != null) {
                                        // A refresh replaces the list. A load-more with rows
                                        // raises page, e.g. page 1 plus 20 new rows gives page 2
                                        // and 40 rows; an empty load-more leaves page unchanged.
                                        if (refresh) {
                                            page = 1;
                                            list.clear();
                                        }
                                        if (load) {
                                            if (array.length() != 0) {
                                                page++;
                                            }
                                        }
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject jsonObject = array.optJSONObject(i);
                                            if (jsonObject != null) {
                                                list.add(new DeviceItem(
                                                        jsonObject.optInt("id"),
                                                        jsonObject.optString("name"),
                                                        jsonObject.optString("mac"),
                                                        jsonObject.optInt("status"),
                                                        jsonObject.optInt("chargeType"),
                                                        jsonObject.optDouble("pv"),
                                                        jsonObject.optDouble("voltage"),
                                                        jsonObject.optDouble("electric"),
                                                        jsonObject.optDouble("power"),
                                                        jsonObject.optString("num"),
                                                        jsonObject.optString("model"),
                                                        jsonObject.optString("version"),
                                                        jsonObject.optString("serialNumber"),
                                                        jsonObject.optString("wifiName"),
                                                        jsonObject.optString("ipAddress"),
                                                        jsonObject.optString("deviceImage"),
                                                        jsonObject.optString("groupName"),
                                                        jsonObject.optInt("groupId")));
                                            }
                                        }
                                        if (deviceListAdapter != null) deviceListAdapter.fresh(list);
                                    }

                                    // A missing or empty array shows no_data after a refresh, or
                                    // no_more after a load-more.
                                    if (array == null || array.length() == 0) {
                                        ToastUtil.showToast(requireContext(), refresh ? getString(R.string.no_data) : getString(R.string.no_more));
                                    }

                                    // The empty view is shown only when nothing is loaded and the
                                    // cloud tab is selected.
                                    if (list.size() == 0 && tabLayout.getSelectedTabPosition() == 0) {
                                        llNoData.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // On a non-1 status the server message, in the stored
                                    // language, is shown.
                                    ToastUtil.showToast(requireContext(), msg);
                                }
                                // Runs for every parsed response, success or not, so the loading
                                // dialog and refresh animations always end.
                                finish();
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.runOnUiThread(() -> {
                                if (!isAdded()) return;
                                finish();
                                ToastUtil.showJsonErrorToast(requireContext());
                            });
                        }
                    }
                });
    }

    /**
     * Posts the MAC with the given command string; the response body is only logged. Nothing is
     * sent while logged out.
     */
    private void sendForDeviceData(String mac, String data) {
        if (myApplication.userId == 0) {
            return;
        }
        OkhttpUtil.use("https://203.0.113.10/battery/app/setAppData"
                , new FormBody.Builder()
                        .add("mac", mac)
                        .add("data", data)
                        .build()
                , new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) {
                        try {
                            String string = response.body().string();
                            Log.e("发送服务器", string);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Posts userId and token; only status 1 with a data object changes anything. The banner is
     * rebuilt on the UI thread: one Glide-loaded page per photos entry with a matching 20x20 dot
     * with a 20 px left margin, and one URL per details entry.
     */
    private void sendForNewGoodsAdvertisement() {
        OkhttpUtil.use("https://203.0.113.10/battery/app/newGoodsAdvertisement"
                , new FormBody.Builder()
                        .add("userId", myApplication.userId + "")
                        .add("token", myApplication.token)
                        .build()
                , new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) {
                        try {
                            String string = response.body().string();
                            Log.e("newGoodsAdvertisement", string);
                            JSONObject r = new JSONObject(string);
                            if (r.optInt("status") == 1) {
                                JSONObject object = r.optJSONObject("data");
                                if (object != null) {
                                    requireActivity().runOnUiThread(() -> {
                                        // All three lists and the dot row are cleared before
                                        // refilling, so indexes match the new response only.
                                        images.clear();
                                        bottom.clear();
                                        urls.clear();
                                        llBottom.removeAllViews();
                                        viewPager.setVisibility(View.VISIBLE);
                                        llBottom.setVisibility(View.VISIBLE);
                                        try {
                                            JSONArray photos = object.getJSONArray("photos");
                                            for (int i = 0; i < photos.length(); i++) {
                                                ImageView imageView = new ImageView(requireContext());
                                                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                Glide.with(requireContext())
                                                        .applyDefaultRequestOptions(Config.options)
                                                        .load(photos.getString(i))
                                                        .into(imageView);
                                                images.add(imageView);

                                                ImageView imageViewBottom = new ImageView(requireContext());
                                                ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(20, 20);
                                                margin.leftMargin = 20;
                                                imageViewBottom.setLayoutParams(margin);
                                                imageViewBottom.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                imageViewBottom.setImageResource(R.drawable.point_gray);
                                                bottom.add(imageViewBottom);
                                                llBottom.addView(imageViewBottom);
                                            }

                                            JSONArray details = object.getJSONArray("details");
                                            for (int i = 0; i < details.length(); i++) {
                                                urls.add(details.getString(i));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Starts on page 0, or -1 when there are no photos. The
                                        // offscreen limit equals the page count, so every page
                                        // stays loaded.
                                        advertisePosition = images.size() == 0 ? -1 : 0;
                                        viewPager.setOffscreenPageLimit(images.size());
                                        viewPager.setAdapter(new MyViewPagerAdapter(images));
                                        if (advertisePosition != -1) {
                                            bottom.get(advertisePosition).setImageResource(R.drawable.point_normal);
                                        }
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
     * Probes reachability every second while resumed; cancelled and cleared in onPause, replaced
     * in onResume.
     */
    private Timer checkNetTimer;

    /**
     * position is the row index in list; which is the checks slot that the polling timer marked
     * pending for this row.
     */
    private void sendForGetDeviceListData(int position, int which) {
        if (this.myApplication.userId == 0) {
            return;
        }
        System.out.println(this.list.get(position).getId());
        OkhttpUtil.use("https://203.0.113.10/battery/app/getDeviceListData",
                new FormBody.Builder()
                        .add("userId", this.myApplication.userId + "")
                        .add("token", this.myApplication.token)
                        .add("id", this.list.get(position).getId() + "")
                        .build(),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Frees the slot on failure so the next tick can start a new round.
                        checks.set(which, true);
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            String data = response.body().string();
                            JSONObject object = new JSONObject(data);
                            Log.e("设备数据", object.toString());
                            // Status text uses status when the stored lang is 1, otherwise
                            // englishStatus. The position check covers a list that shrank after
                            // the request was sent.
                            requireActivity().runOnUiThread(() -> {
                                if (object.optInt("status") == 1) {
                                    JSONObject dataObject = object.optJSONObject("data");
                                    if (dataObject != null) {
                                        if (position < list.size()) {
                                            DeviceItem deviceItem = list.get(position);
                                            deviceItem.setDeviceStatus(AppUtils.getInt(getActivity(), "lang") == 1 ? dataObject.optString("status") : dataObject.optString("englishStatus"));
                                            deviceItem.setChargingWay(dataObject.optString("chargingWay"));
                                            deviceItem.setPvVoltage(dataObject.optDouble("pvVoltage"));
                                            deviceItem.setBatteryVoltage(dataObject.optDouble("batteryVoltage"));
                                            deviceItem.setCurrent(dataObject.optDouble("current"));
                                            deviceItem.setChargingPower(dataObject.optDouble("chargingPower"));
                                            deviceItem.setLastTime(dataObject.optLong("lastTime"));
                                        }
                                    }
                                    // The adapter is refreshed only while not paused, even when no
                                    // row was updated.
                                    if (!pause) {
                                        deviceListAdapter.fresh(list);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Frees the slot after every response, whether or not parsing succeeded.
                        // This runs on the callback thread, so it can happen before the posted UI
                        // update.
                        checks.set(which, true);
                    }
                });
    }
}
