/*
 * Shows the settings screen for the device passed in the intent, where the user can rename it,
 * move it to another group through a spinner, open its info, network and instruction pages, delete
 * it, and run a firmware update. setView starts two requests at once, one for the instruction URLs
 * and one for the group list. Every request posts a form with the user id and token through
 * OkhttpUtil, and its reply touches views only inside runOnUiThread. A rename or a group change is
 * reported back in the shared result intent with RESULT_OK. A delete returns code 8888 and
 * finishes. The update dialog is a six-panel step machine driven by updateStep and the progress
 * endpoint.
 */
package com.welvetra.iconnect;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.DeviceGroup;
import com.welvetra.iconnect.bean.DeviceItem;
import com.welvetra.iconnect.ui.LoadingDialog;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.DialogUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private MyApplication myApplication;
    private LinearLayout llName, llInfo, llNetInfo, llDelete, llUpdate1, llUpdate2, llUpdate3, llUpdate4, llUpdate5, llUpdate6;
    private EditText etName;
    private AlertDialog alertDialog = null;
    private DeviceItem deviceItem;
    /**
     * Instruction URLs filled by sendForInstructions; only the first entry is ever opened.
     */
    private final List<String> list = new ArrayList<String>();
    /**
     * Kept parallel with spinnerList: position i of the spinner is groups.get(i), so a selected
     * position maps straight to a group id.
     */
    private final List<DeviceGroup> groups = new ArrayList<>();
    private final List<String> spinnerList = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView tvDeviceName, tvUpdate;
    /**
     * One result intent shared by rename and group change, so the extras "data" and "groupId" both
     * end up in the same RESULT_OK result.
     */
    Intent intent = new Intent();
    /**
     * progress is the latest percentage from getProgress; lastProgress is the value seen on the
     * previous step-4 pass and is compared with it to detect a stall.
     */
    private double lastProgress, progress;
    private LoadingDialog loadingDialog;
    /**
     * Selects which of the six update panels is visible, from 1 to 6.
     */
    private int updateStep = 1;
    private AlertDialog updateDialog;
    private Spinner spGroup;
    /**
     * Time in milliseconds of the update start or of the last progress change; the stall timeout
     * is measured from it.
     */
    private long sendTime = 0;

    @Override
    protected void setView() {
        // The intent must carry a DeviceItem under "deviceItem", because every request and the
        // header read it. initView has to run before the title is set, and loadingDialog has to
        // exist before a rename or delete shows it.
        setContentView(R.layout.activity_setting);
        myApplication = (MyApplication) getApplication();
        deviceItem = (DeviceItem) getIntent().getSerializableExtra("deviceItem");
        initView();
        tvDeviceName.setText(deviceItem.getTitle());
        initListener();
        loadingDialog = new LoadingDialog(this, OkhttpUtil.getInstance());
        // Both requests are sent without waiting on each other, and their callbacks fill list and
        // groups independently.
        sendForInstructions();
        sendForDeviceGroup();

    }

    private void initView() {
        llName = findViewById(R.id.ll_name);
        llInfo = findViewById(R.id.ll_info);
        llNetInfo = findViewById(R.id.ll_net_info);
        llDelete = findViewById(R.id.ll_delete_device);
        tvDeviceName = findViewById(R.id.tv_device_name);
        spGroup = findViewById(R.id.sp_group);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv_title = findViewById(R.id.toolbar_title);
        tv_title.setText(R.string.setting);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(v -> finish());
        spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The id check sends no request when the selected group is already the device's
                // group. That is the case for the selection set in sendForDeviceGroup, so only a
                // real user change posts to the server.
                if (groups.get(position).getId() != deviceItem.getGroupId()) {
                    sendForChangeDeviceGroup(groups.get(position).getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        findViewById(R.id.ll_update).setOnClickListener(v -> {
            // Starts the update flow from the first panel; showUpdateDialog also resets the step.
            updateStep = 1;
            showUpdateDialog();
        });
    }

    /**
     * Posts the device id and the new group id. The reply toast uses "msg" when the "lang" setting
     * is 1 and "englishMsg" otherwise, and an empty message shows nothing.
     */
    private void sendForChangeDeviceGroup(int groupId) {
        FormBody formBody = new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .add("id", "" + deviceItem.getId())
                .add("groupId", "" + groupId)
                .build();
        String url = "https://203.0.113.10/battery/app/changeDeviceGroup";
        OkhttpUtil.use(url, formBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    Log.e("listAllGroup", result);
                    JSONObject jsonObject = new JSONObject(result);
                    runOnUiThread(() -> {
                        String msg;
                        if (AppUtils.getInt(SettingActivity.this, "lang") == 1) {
                            msg = jsonObject.optString("msg");
                        } else {
                            msg = jsonObject.optString("englishMsg");
                        }
                        if (!msg.equals("")) {
                            ToastUtil.showToast(SettingActivity.this, msg);
                        }
                    });
                    // Status 1 is success. Only then is the local group id changed, so later
                    // spinner comparisons use the value the server accepted.
                    if (jsonObject.optInt("status") == 1) {
                        deviceItem.setGroupId(groupId);
                        intent.putExtra("groupId", deviceItem.getGroupId());
                        setResult(RESULT_OK, intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void initListener() {
        llName.setOnClickListener(this);
        llInfo.setOnClickListener(this);
        llNetInfo.setOnClickListener(this);
        llDelete.setOnClickListener(this);
        findViewById(R.id.ll_device_instruction).setOnClickListener(this);
    }

    private void showAlertDialog() {
        // The rename dialog is built on first use and then reused; its field is refilled with the
        // current title each time.
        if (alertDialog == null) {
            initAlertDialog();
        }
        etName.setText(deviceItem.getTitle());
        alertDialog.show();
        Window dialogWindow = alertDialog.getWindow();
        Display display = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        // The window width is set after show(), when the dialog's window is in use; for example,
        // on a 1080 px wide display the width becomes 1026 px.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (display.getWidth() * 0.95); // 宽度设置为屏幕的0.95
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Builds the rename dialog. Because it is not cancelable, only its two buttons close it.
     */
    private void initAlertDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_change_device_name, null);
        etName = view.findViewById(R.id.et_device_name);
        view.findViewById(R.id.bt_cancel).setOnClickListener(v -> alertDialog.dismiss());
        view.findViewById(R.id.bt_ok).setOnClickListener(v -> {
            // Names over 10 characters are rejected and the dialog stays open; for example,
            // "Kitchen Unit 2" has 14 characters and only raises the toast.
            if (etName.getText().toString().length() > 10) {
                ToastUtil.showToast(this, getString(R.string.input_device_name_too_length));
            } else {
                // The title is set on deviceItem before the request, because sendForChangeDevice
                // reads the name from there.
                deviceItem.setTitle(etName.getText().toString());
                sendForChangeDevice();
                alertDialog.dismiss();
            }
        });
        alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(view).create();
    }


    /**
     * The step is reset and the first panel rendered before show(), so a dialog reopened after a
     * finished or failed run starts clean.
     */
    private void showUpdateDialog() {
        if (updateDialog == null) {
            initUpdateDialog();
        }
        updateStep = 1;
        nextUpdateStep();
        updateDialog.show();
        DialogUtils.resetDialog(this, updateDialog);
    }

    /**
     * Makes exactly one panel visible for steps 1 to 6; any other value hides all six.
     */
    private void nextUpdateStep() {
        llUpdate1.setVisibility(updateStep == 1 ? View.VISIBLE : View.GONE);
        llUpdate2.setVisibility(updateStep == 2 ? View.VISIBLE : View.GONE);
        llUpdate3.setVisibility(updateStep == 3 ? View.VISIBLE : View.GONE);
        llUpdate4.setVisibility(updateStep == 4 ? View.VISIBLE : View.GONE);
        llUpdate5.setVisibility(updateStep == 5 ? View.VISIBLE : View.GONE);
        llUpdate6.setVisibility(updateStep == 6 ? View.VISIBLE : View.GONE);
        // Step 4 is a polling loop. Each pass requests getProgress, and that reply sets updateStep
        // and calls back here, so polling goes on while the server reports a data status of 1 or
        // 2.
        if (updateStep == 4) {
            // No progress for more than 10 seconds: treat the update as failed
            if (lastProgress == progress && (System.currentTimeMillis() - sendTime) > 10000) {
                updateStep = 6;
                nextUpdateStep();
                return;
            }
            if (lastProgress != progress) sendTime = System.currentTimeMillis(); // 进度有变化，重新计时
            // Saved after the comparison, so the next pass compares against this reply's value.
            lastProgress = progress;
            progressBar.setProgress((int) progress);
            tvUpdate.setText(getString(R.string.update_done) + ((int) progress) + "%");
            sendForUpdateProgress();
        }
        // Panel 5 closes by itself 1500 ms later. The Timer runs on its own thread, so the dismiss
        // is posted back to the UI thread.
        if (updateStep == 5) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> updateDialog.dismiss());
                }
            }, 1500);
        }
    }

    /**
     * Builds the update dialog once and keeps references to its six panels, the progress bar and
     * the progress text for nextUpdateStep.
     */
    private void initUpdateDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_firmware_update, null);
        llUpdate1 = view.findViewById(R.id.ll_update1);
        llUpdate2 = view.findViewById(R.id.ll_update2);
        llUpdate3 = view.findViewById(R.id.ll_update3);
        llUpdate4 = view.findViewById(R.id.ll_update4);
        llUpdate5 = view.findViewById(R.id.ll_update5);
        llUpdate6 = view.findViewById(R.id.ll_update6);
        progressBar = view.findViewById(R.id.pg_update);
        tvUpdate = view.findViewById(R.id.tv_update);
        view.findViewById(R.id.bt_cancel).setOnClickListener(v -> updateDialog.dismiss());
        view.findViewById(R.id.bt_ok).setOnClickListener(v -> {
            // Stamps the start time, so the stall timer counts from the update request.
            sendTime = System.currentTimeMillis();
            sendForUpdateDevice();
        });
        updateDialog = new AlertDialog.Builder(this).setView(view).create();
    }

    /**
     * Asks the server to start a firmware update for the device's MAC. On status 1 polling begins;
     * otherwise the server message is shown and the dialog closes.
     */
    private void sendForUpdateDevice() {
        FormBody formBody = new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .add("mac", deviceItem.getMac())
                .build();
        String url = "https://203.0.113.10/battery/admin/updateDevice";
        OkhttpUtil.use(url, formBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure or an unreadable reply closes the dialog, so the user is not
                // left on a panel that will no longer change.
                runOnUiThread(() -> updateDialog.dismiss());
                ToastUtil.showNetErrorToast(SettingActivity.this);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    Log.e("admin/updateDevice", result);
                    JSONObject jsonObject = new JSONObject(result);
                    runOnUiThread(() -> {
                        if (jsonObject.optInt("status") == 1) {
                            sendForUpdateProgress();
                        } else {
                            ToastUtil.showToast(SettingActivity.this, jsonObject.optString("msg"));
                            runOnUiThread(() -> updateDialog.dismiss());
                        }
                    });
                } catch (Exception e) {
                    ToastUtil.showJsonErrorToast(SettingActivity.this);
                    runOnUiThread(() -> updateDialog.dismiss());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the update state for the device's MAC. Each reply triggers the next request at once
     * through nextUpdateStep, so the polling rate is set by the round trip.
     */
    private void sendForUpdateProgress() {
        FormBody formBody = new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .add("mac", deviceItem.getMac())
                .build();
        String url = "https://203.0.113.10/battery/admin/getProgress";
        OkhttpUtil.use(url, formBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> updateDialog.dismiss());
                ToastUtil.showNetErrorToast(SettingActivity.this);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    Log.e("admin/getProgress", result);
                    JSONObject jsonObject = new JSONObject(result);
                    runOnUiThread(() -> {
                        if (jsonObject.optInt("status") == 1) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                progress = data.optDouble("progress");
                                // Maps the server's data status to a panel: 1 or 2 goes to 4 and
                                // keeps polling, 3 goes to 5 and closes the dialog, 4 goes to 3
                                // and 5 goes to 6. Any other value leaves updateStep as it was and
                                // only re-renders that panel.
                                switch (data.optInt("status")) {
                                    case 1:
                                    case 2:
                                        updateStep = 4;
                                        break;
                                    case 3:
                                        updateStep = 5;
                                        break;
                                    case 4:
                                        updateStep = 3;
                                        break;
                                    case 5:
                                        updateStep = 6;
                                        break;
                                }
                                nextUpdateStep();
                            } else {
                                ToastUtil.showToast(SettingActivity.this, jsonObject.optString("msg"));
                                runOnUiThread(() -> updateDialog.dismiss());
                            }
                        }
                    });
                } catch (Exception e) {
                    ToastUtil.showJsonErrorToast(SettingActivity.this);
                    runOnUiThread(() -> updateDialog.dismiss());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Routes the clicks of the setting rows. Info and network info each open their screen with the
     * same DeviceItem.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_name:
                showAlertDialog();
                break;
            case R.id.ll_info:
                Intent intent = new Intent(this, DeviceInfoActivity.class);
                intent.putExtra("deviceItem", deviceItem);
                startActivity(intent);
                break;
            case R.id.ll_net_info:
                Intent intent1 = new Intent(this, NetInfoActivity.class);
                intent1.putExtra("deviceItem", deviceItem);
                startActivity(intent1);
                break;
            case R.id.ll_delete_device:
                // Deleting needs confirmation first, and only the positive button sends the
                // request. This dialog is separate from the rename dialog held in the field.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.confirm_delete) + deviceItem.getTitle() + "?");
                alertDialogBuilder.setPositiveButton(getString(R.string.confirm),
                        (dialog, which) -> {
                            sendForDeleteDevice();
                            dialog.dismiss();
                        });
                alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                        (dialog, which) -> dialog.dismiss());
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                DialogUtils.resetDialog(this, alertDialog);
                break;
            case R.id.ll_device_instruction:
                if (list.size() == 0) {
                    ToastUtil.showToast(this, getString(R.string.no_Instructions));
                } else {
                    int lang = AppUtils.getInt(this, "lang");
                    // The "lang" setting 1 maps to cen=0 and any other value to cen=1. Both
                    // parameters are joined with "&", so they extend the query of the stored URL,
                    // and t makes each opened URL unique.
                    int cen = lang == 1 ? 0 : 1;
                    Intent intent2 = new Intent(this, WebActivity.class);
                    intent2.putExtra("url", list.get(0) + "&cen=" + cen + "&t=" + new Date().getTime());
                    intent2.putExtra("title", getString(R.string.device_instruction));
                    intent2.putExtra("type", -1);
                    startActivity(intent2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the instruction URLs for this device. Only a status-1 reply replaces list; any other
     * status leaves earlier entries in place.
     */
    private void sendForInstructions() {
        FormBody formBody = new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .add("id", "" + deviceItem.getId())
                .build();
        String url = "https://203.0.113.10/battery/app/appListInstructions";
        OkhttpUtil.use(url, formBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.showNetErrorToast(SettingActivity.this);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    runOnUiThread(() -> {
                        if (jsonObject.optInt("status") == 1) {
                            list.clear();
                            // If an entry lacks "url", the loop stops there and the URLs read
                            // before it are kept.
                            try {
                                JSONArray data = jsonObject.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject object = data.getJSONObject(i);
                                    list.add(object.getString("url"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    ToastUtil.showJsonErrorToast(SettingActivity.this);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the device id, the name already stored on deviceItem and its num. The loading dialog
     * is dismissed on every path: success, server refusal, network failure and parse error.
     */
    private void sendForChangeDevice() {
        loadingDialog.setTitle(getString(R.string.on_setting));
        loadingDialog.show(this);
        FormBody formBody = new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .add("id", "" + deviceItem.getId())
                .add("name", deviceItem.getTitle())
                .add("num", deviceItem.getNum())
                .build();
        String url = "https://203.0.113.10/battery/app/changeDevice";
        OkhttpUtil.use(url, formBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> loadingDialog.dismiss());
                ToastUtil.showNetErrorToast(SettingActivity.this);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    runOnUiThread(() -> {
                        if (jsonObject.optInt("status") == 1) {
                            // The header and the result extra "data" change only on status 1.
                            tvDeviceName.setText(deviceItem.getTitle());
                            intent.putExtra("data", deviceItem.getTitle());
                            setResult(RESULT_OK, intent);
                        }
                        loadingDialog.dismiss();
                    });
                } catch (Exception e) {
                    ToastUtil.showJsonErrorToast(SettingActivity.this);
                    runOnUiThread(() -> loadingDialog.dismiss());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes the device after confirmation. On status 1 the activity finishes with result code
     * 8888 and a new empty intent, so rename or group extras from the shared intent are not
     * returned.
     */
    private void sendForDeleteDevice() {
        loadingDialog.setTitle(getString(R.string.deleting));
        loadingDialog.show(this);
        FormBody formBody = new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .add("id", "" + deviceItem.getId())
                .build();
        String url = "https://203.0.113.10/battery/app/deleteDevice";
        OkhttpUtil.use(url, formBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> loadingDialog.dismiss());
                ToastUtil.showNetErrorToast(SettingActivity.this);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    runOnUiThread(() -> {
                        if (jsonObject.optInt("status") == 1) {
                            Intent intent = new Intent();
                            setResult(8888, intent);
                            finish();
                        }
                        loadingDialog.dismiss();
                    });
                } catch (Exception e) {
                    ToastUtil.showJsonErrorToast(SettingActivity.this);
                    runOnUiThread(() -> loadingDialog.dismiss());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads all groups into the parallel lists groups and spinnerList on the callback thread, then
     * sets the spinner adapter on the UI thread.
     */
    private void sendForDeviceGroup() {
        FormBody formBody = new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .build();
        String url = "https://203.0.113.10/battery/app/listAllGroup";
        OkhttpUtil.use(url, formBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    Log.e("listAllGroup", result);
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optInt("status") == 1) {
                        JSONArray data = jsonObject.optJSONArray("data");
                        if (data != null) {
                            groups.clear();
                            spinnerList.clear();
                            int index = 0;
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject jsonObject1 = data.optJSONObject(i);
                                if (jsonObject1 != null) {
                                    DeviceGroup deviceGroup = new DeviceGroup(
                                            jsonObject1.optInt("id"),
                                            jsonObject1.optString("name"),
                                            jsonObject1.optInt("deviceCount")
                                    );
                                    // Group id 0 is shown with the localized title_person string
                                    // instead of its server name.
                                    if (deviceGroup.getId() == 0) {
                                        deviceGroup.setName(getString(R.string.title_person));
                                    }
                                    spinnerList.add(deviceGroup.getName());
                                    groups.add(deviceGroup);
                                    // Remembers the spinner position of the device's current
                                    // group; if no group matches, position 0 is selected. Example:
                                    // ids [0, 5, 9] with the device in group 9 give index 2.
                                    if (deviceGroup.getId() == deviceItem.getGroupId()) {
                                        index = groups.size() - 1;
                                    }
                                }
                            }
                            // Copied into a final local so the UI-thread lambda can capture it.
                            final int firstSelectedIndex = index;
                            runOnUiThread(() -> {
                                ArrayAdapter<String> arrayAdapter
                                        = new ArrayAdapter<>(SettingActivity.this, R.layout.custom_spinner_text_item, spinnerList);
                                arrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
                                spGroup.setAdapter(arrayAdapter);
                                // Selecting the current group lets onItemSelected see an equal id,
                                // so no change request is sent.
                                spGroup.setSelection(firstSelectedIndex);
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
