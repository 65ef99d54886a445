/*
 * Runs the main tabbed screen: setView wires the toolbar, search box, add button and device-group
 * dropdown to a NavController, and a destination listener rearranges the toolbar for each tab.
 * sendForDeviceGroup fetches the groups, rebuilds the shared list and pushes the chosen group into
 * stored preferences and IndexFragment's static fields. While the activity is resumed, a
 * one-second Timer polls for the newest notice every fifth tick and toggles the red dot; onPause
 * cancels it. Search state crosses navigation through the static fields isContent, search and
 * content, which the listener reads and resets.
 */
package com.welvetra.iconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.welvetra.iconnect.adapter.DeviceGroupAdapter;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.DeviceGroup;
import com.welvetra.iconnect.ui.index.IndexFragment;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.CommonUtil;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudActivity extends BaseActivity implements View.OnClickListener {

    MyApplication myApplication;
    TextView tvTabNoticeCount;
    ImageView ivCancalSearch;
    private ImageView ivRedPoint;
    /**
     * True after the content tab was shown and false after the shop tab; leaving search goes back
     * to whichever tab set it last.
     */
    public static boolean isContent = false;
    /**
     * Set just before a submitted search navigates away, so that the next destination change keeps
     * the query; the listener clears it at the end of every real change.
     */
    public static boolean search = false;
    /**
     * Mirrors the search box text through the TextWatcher. It is emptied on a change to a
     * non-search tab that did not come from a submitted search.
     */
    public static String content = "";

    private ImageView add;

    /**
     * Resets only the header to zero devices and the personal-group title; list and groupId keep
     * their values.
     */
    public void refresh() {
        tvDeviceNum.setText("0");
        tvGroupName.setText(R.string.title_person);
    }

    /**
     * The add-device button is shown only for position 0.
     */
    public void setTabIndex(int position) {
        add.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_cloud);
        deviceGroupAdapter = new DeviceGroupAdapter(this);
        lvGroup = findViewById(R.id.lv_group);
        lvGroup.setAdapter(deviceGroupAdapter);
        myApplication = (MyApplication) getApplication();
        // The stored user id and token go into the application object. userId 0 means not logged
        // in, which blocks the add button and the group dropdown.
        SharedPreferences sharedPreferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        myApplication.userId = sharedPreferences.getInt("userId", 0);
        myApplication.token = sharedPreferences.getString("token", "");
        // The saved group id is copied into both this activity and IndexFragment so that both
        // start on the same group.
        IndexFragment.groupId = groupId = AppUtils.getInt(this, "groupId");
        BottomNavigationView navView = findViewById(R.id.cloud_nav_view);
        tvTabNoticeCount = findViewById(R.id.tvTabNoticeCount);
        rvMessage = findViewById(R.id.rv_message);
        rvMessage.setVisibility(View.VISIBLE);
        ivRedPoint = findViewById(R.id.ivRedPoint);
        llDevice = findViewById(R.id.ll_device);
        llGroup = findViewById(R.id.ll_group);
        tvDeviceNum = findViewById(R.id.tv_device_num);
        tvGroupName = findViewById(R.id.tv_group_name);
        ivGroupManage = findViewById(R.id.iv_group_manage);
        findViewById(R.id.ll_device_touch).setOnClickListener(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);

        LinearLayout titleLayout = findViewById(R.id.title_layout);
        add = findViewById(R.id.iv_add_device);
        LinearLayout searchLayout = findViewById(R.id.search_layout);
        EditText searchEdit = findViewById(R.id.et_search);
        // On gaining focus outside the search destination, the box opens search through the action
        // for the current tab: the shop action from shop, the content action from anywhere else.
        searchEdit.setOnFocusChangeListener((view, b) -> {
            if (b && destinationId != R.id.navigation_search) {
                navController.navigate(destinationId == R.id.navigation_shop ? R.id.action_navigation_shop_to_navigation_search : R.id.action_navigation_content_to_navigation_search);
                ivCancalSearch.setVisibility(View.VISIBLE);
            }
        });
        // Only the IME search action is consumed, by returning true. From the search destination
        // it sets search so that the target tab keeps the query, then it returns to shop or
        // content according to isContent.
        searchEdit.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (destinationId == R.id.navigation_search) {
                    search = true;
                    navController.navigate(!isContent ? R.id.action_navigation_search_to_navigation_shop : R.id.action_navigation_search_to_navigation_content);
                }
                hintKbTwo();
                ivCancalSearch.setVisibility(View.INVISIBLE);
                return true;
            }
            return false;
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                content = s.toString();
            }
        });
        ivCancalSearch = findViewById(R.id.ivCancalSearch);
        ivCancalSearch.setVisibility(View.INVISIBLE);
        // This behaves like a submit, except that search stays false, so the destination listener
        // wipes the box and content.
        ivCancalSearch.setOnClickListener(v -> {
            if (destinationId == R.id.navigation_search) {
                search = false;
                navController.navigate(!isContent ? R.id.action_navigation_search_to_navigation_shop : R.id.action_navigation_search_to_navigation_content);
            }
            hintKbTwo();
            ivCancalSearch.setVisibility(View.INVISIBLE);
        });
        // Login is required. Request code 10001 makes onActivityResult flag IndexFragment for a
        // refresh.
        add.setOnClickListener(v -> {
            if (myApplication.userId == 0) {
                ToastUtil.showToast(this, getResources().getString(R.string.please_login));
                return;
            }
            Intent intent = new Intent(this, AddNewDeviceActivity.class);
            intent.putExtra("tabIndex", 0);
            startActivityForResult(intent, 10001);
        });
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        navView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // One LayoutParams object is reused for every destination, so a branch that sets neither
        // width nor gravity inherits what the previous destination left there.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            // Repeat notifications for the same destination are ignored, so the reset below runs
            // only on a real change.
            if (destinationId == destination.getId()) return;
            destinationId = destination.getId();
            // Everything is hidden first; each branch below then shows only what its destination
            // needs.
            rvMessage.setVisibility(View.GONE);
            add.setVisibility(View.GONE);
            llGroup.setVisibility(View.GONE);
            toolbarTitle.setGravity(Gravity.CENTER);
            ivCancalSearch.setVisibility(View.INVISIBLE);
            searchLayout.setVisibility(View.GONE);
            // With search true the query is written back into the box; otherwise, unless heading
            // into search, the text is cleared.
            if (!search && destinationId != R.id.navigation_search) {
                content = "";
                searchEdit.setText("");
            }
            if (search)
                searchEdit.setText(content);
            llDevice.setVisibility(View.GONE);
            if (destination.getId() == R.id.navigation_index) {
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                toolbarTitle.setText("");
                rvMessage.setVisibility(View.VISIBLE);
                add.setVisibility(View.VISIBLE);
                titleLayout.setLayoutParams(layoutParams);
                llDevice.setVisibility(View.VISIBLE);
                // Groups are fetched on entering the index tab only when a user is logged in.
                if (myApplication.userId != 0)
                    sendForDeviceGroup();
            }
            if (destination.getId() == R.id.navigation_shop) {
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                toolbarTitle.setText(getResources().getString(R.string.shop));
                titleLayout.setLayoutParams(layoutParams);
                searchLayout.setVisibility(View.VISIBLE);
                isContent = false;
            }
            if (destination.getId() == R.id.navigation_content) {
                toolbarTitle.setText(getResources().getString(R.string.content));
                isContent = true;
            }
            if (destination.getId() == R.id.navigation_mine) {
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                toolbarTitle.setText(getResources().getString(R.string.mine));
                titleLayout.setLayoutParams(layoutParams);
            }
            // destinationId is already the search destination here, so the focus listener does not
            // navigate again when focus is requested.
            if (destination.getId() == R.id.navigation_search) {
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                searchLayout.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
            }

            if (destination.getId() == R.id.navigation_design) {
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                toolbarTitle.setText(getResources().getString(R.string.design));
                titleLayout.setLayoutParams(layoutParams);
            }
            // Resetting here makes a submitted search affect only the single destination change
            // that follows it.
            search = false;
            toolbar.setNavigationIcon(null);
        });
        NavigationUI.setupWithNavController(navView, navController);

        rvMessage.setOnClickListener(this);
        ivGroupManage.setOnClickListener(this);
        // Picking a different group marks it alone as selected, updates the header, saves its id,
        // flags IndexFragment to reload and closes the dropdown. Tapping the current group changes
        // nothing, and the dropdown stays open.
        lvGroup.setOnItemClickListener((parent, view, position, id) -> {
            if (groupId != list.get(position).getId()) {
                groupId = list.get(position).getId();
                IndexFragment.refresh = true;
                IndexFragment.refreshDevice = true;
                IndexFragment.groupId = groupId;
                for (DeviceGroup deviceGroup : list) {
                    deviceGroup.setSelect(false);
                }
                DeviceGroup deviceGroup = list.get(position);
                deviceGroup.setSelect(true);
                tvGroupName.setText(deviceGroup.getName());
                tvDeviceNum.setText(deviceGroup.getDeviceCount() + "");
                deviceGroupAdapter.fresh(list);
                AppUtils.saveInt(this, "groupId", groupId);
                llGroup.setVisibility(View.GONE);
            }
        });
        // The advertisement is requested once, each time setView runs.
        sendForAdvertise();
    }

    private LinearLayout llGroup;
    private TextView tvDeviceNum;
    private TextView tvGroupName;
    /**
     * Starts at 0. A server group with id 0 is shown under the local personal-group title.
     */
    private int groupId = 0;
    private ImageView ivGroupManage;
    private RelativeLayout rvMessage;
    private ListView lvGroup;
    private DeviceGroupAdapter deviceGroupAdapter;
    private LinearLayout llDevice;
    /**
     * Shared by the adapter, the item click handler and the fetch callback; it is changed only on
     * the UI thread.
     */
    private final List<DeviceGroup> list = new ArrayList<>();

    /**
     * Posts userId and token to listAllGroup. Only status 1 with a data array rebuilds the list;
     * failures and parse errors are printed and leave everything unchanged.
     */
    private void sendForDeviceGroup() {
        RequestBody body = new FormBody.Builder()
                .add("userId", myApplication.userId + "")
                .add("token", myApplication.token)
                .build();
        OkhttpUtil.use(Config.website + "app/listAllGroup", body, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try {
                    // This runs on the OkHttp callback thread; a missing body throws into the
                    // catch below.
                    String resultStr = Objects.requireNonNull(response.body()).string();
                    Log.e("listAllGroup", resultStr);
                    JSONObject jsonObject = new JSONObject(resultStr);
                    if (jsonObject.optInt("status") == 1) {
                        JSONArray array = jsonObject.optJSONArray("data");
                        if (array != null) {
                            // The list, adapter and header views are touched only after switching
                            // to the UI thread.
                            runOnUiThread(() -> {
                                list.clear();
                                boolean isCurrentGroup = false;
                                int deviceCount = 0;
                                String name = "";
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject1 = array.optJSONObject(i);
                                    if (jsonObject1 != null) {
                                        DeviceGroup deviceGroup = new DeviceGroup(
                                                jsonObject1.optInt("id"),
                                                jsonObject1.optString("name"),
                                                jsonObject1.optInt("deviceCount")
                                        );
                                        if (deviceGroup.getId() == 0) {
                                            deviceGroup.setName(getString(R.string.title_person));
                                        }

                                        // For example, with groupId 5 and ids [0, 5, 7], group 5
                                        // is selected and the header takes its count and name.
                                        if (groupId == deviceGroup.getId()) {
                                            deviceGroup.setSelect(true);
                                            isCurrentGroup = true;
                                            deviceCount = deviceGroup.getDeviceCount();
                                            name = deviceGroup.getName();
                                        }
                                        list.add(deviceGroup);
                                    }
                                }
                                // Fall back to the first group when the saved one no longer exists
                                if (!isCurrentGroup) {
                                    // With an empty array the list stays empty, the header shows 0
                                    // and an empty name, and groupId keeps its old value.
                                    if (list.size() > 0) {
                                        deviceCount = list.get(0).getDeviceCount();
                                        groupId = list.get(0).getId();
                                        name = list.get(0).getName();
                                        // The fallback group is saved and IndexFragment is
                                        // flagged, so that it reloads devices for the new group.
                                        AppUtils.saveInt(CloudActivity.this, "groupId", groupId);
                                        IndexFragment.groupId = groupId;
                                        IndexFragment.refreshDevice = true;
                                        IndexFragment.refresh = true;
                                    }
                                }
                                deviceGroupAdapter.fresh(list);
                                tvDeviceNum.setText(deviceCount + "");
                                tvGroupName.setText(name);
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
     * The timer is cancelled and nulled so that onResume builds a new one, because a cancelled
     * Timer cannot schedule tasks again.
     */
    @Override
    public void onPause() {
        if (timerDis != null) {
            timerDis.cancel();
            timerDis = null;
        }
        super.onPause();
    }

    /**
     * Id of the current navigation destination, 0 until the first callback; the search handlers
     * compare it with the search destination.
     */
    int destinationId;
    private Timer timerDis;
    /**
     * Counts timer ticks and is never reset, so after a resume the first poll can come sooner than
     * five seconds.
     */
    int time_second = 0;
    public static NavController navController;

    @Override
    public void onResume() {
        super.onResume();
        Log.e("checkNetworkAvailable", CommonUtil.checkNetworkAvailable() + "");
        // This guard keeps a second timer from being scheduled while one is still running.
        if (timerDis == null) {
            timerDis = new Timer();
            // Ticks every second; polls notices every 5 seconds and updates the unread marker
            timerDis.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer thread, so the network call stays off the UI thread.
                    // The first run makes the count 1, and polls fire at ticks 5, 10, 15 and so
                    // on.
                    time_second++;
                    if (time_second % 5 == 0) {
                        sendForListNotice();
                    }
                    // Both ids are read here and compared on the UI thread: the dot is visible
                    // whenever the stored newest id differs from the stored read id.
                    int readNoticeId = AppUtils.getInt(CloudActivity.this, "read_notice_id");
                    int newNoticeId = AppUtils.getInt(CloudActivity.this, "new_notice_id");
                    runOnUiThread(() -> {
                        try {
                            if (readNoticeId != newNoticeId)
                                ivRedPoint.setVisibility(View.VISIBLE);
                            else
                                ivRedPoint.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }, 0, 1000);
        }
        // Groups are refetched on every resume.
        sendForDeviceGroup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 10001 comes from adding a device and 10002 from group management; other codes and
            // non-OK results are ignored.
            if (requestCode == 10001) {
                IndexFragment.refresh = true;
            } else if (requestCode == 10002) {
                sendForDeviceGroup();
            }
        }
    }

    /**
     * Hides the soft keyboard through the focused view's window token. It does nothing when
     * nothing has focus or the token is null.
     */
    private void hintKbTwo() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Requests page 1 with limit 1, so only the newest notice comes back, and stores its id as
     * new_notice_id for the red-dot check.
     */
    private void sendForListNotice() {
        RequestBody body = new FormBody.Builder()
                .add("userId", myApplication.userId + "")
                .add("token", myApplication.token)
                .add("page", "1")
                .add("limit", "1")
                .build();
        OkhttpUtil.use(Config.website + "app/listNotice", body, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try {
                    String resultStr = Objects.requireNonNull(response.body()).string();
                    JSONObject jsonObject = new JSONObject(resultStr);
                    runOnUiThread(() -> {
                        if (jsonObject.optInt("status") == 1) {
                            JSONArray array = jsonObject.optJSONArray("data");
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    // Only element 0 is saved, even if the server returns more
                                    // than one.
                                    if (i < 1) {
                                        JSONObject jsonObject1 = array.optJSONObject(i);
                                        if (jsonObject1 != null) {
                                            int id = jsonObject1.optInt("id");
                                            AppUtils.saveInt(CloudActivity.this, "new_notice_id", id);
                                        }
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rv_message) {
            startActivity(new Intent(this, NoticeActivity.class));
        } else if (v.getId() == R.id.ll_device_touch) {
            if (myApplication.userId == 0) {
                ToastUtil.showToast(this, getResources().getString(R.string.please_login));
                return;
            }
            // Toggles the dropdown and refetches groups only when it opens.
            llGroup.setVisibility(llGroup.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (llGroup.getVisibility() == View.VISIBLE)
                sendForDeviceGroup();
        } else if (v.getId() == R.id.iv_group_manage) {
            // The dropdown is closed on the way out; an OK result for 10002 refetches the groups.
            startActivityForResult(new Intent(CloudActivity.this, GroupActivity.class), 10002);
            llGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Sends an empty form. The raw response is stored under advertise before the status is
     * checked, so it is cached even when status is not 1.
     */
    private void sendForAdvertise() {
        RequestBody body = new FormBody.Builder().build();
        OkhttpUtil.use(Config.website + "app/AppGoodsAdvertisement", body, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try {
                    String resultStr = Objects.requireNonNull(response.body()).string();
                    JSONObject jsonObject = new JSONObject(resultStr);
                    Log.e("AppGoodsAdvertisement", jsonObject.toString());
                    SharedPreferences.Editor editor = getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit();
                    editor.putString("advertise", resultStr);
                    editor.apply();
                    runOnUiThread(() -> {
                        if (jsonObject.optInt("status") == 1) {
                            try {
                                JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                // The image loads unless showAdvertisement is 2 or the image
                                // string is empty. A missing key makes getInt or getString throw,
                                // which is caught below.
                                if (jsonObject1.getInt("showAdvertisement") != 2) {
                                    if (!jsonObject1.getString("image").equals("")) {
                                        Glide.with(CloudActivity.this)
                                                .applyDefaultRequestOptions(Config.options)
                                                .load(jsonObject1.getString("image"))
                                                .into((ImageView) findViewById(R.id.image));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
