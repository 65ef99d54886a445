/*
 * Lists the user's device groups and lets the user add, rename and delete a group through dialogs.
 * Every request sends the userId and token held by MyApplication. A successful add, edit or delete
 * re-fetches the whole list through sendForDeviceGroup, which rebuilds list and clears the
 * selection. The row at position 0 cannot be selected, and the edit and delete buttons need a
 * selection above 0, so that row is never renamed or deleted here. selectPosition links the row
 * click, the dialogs and the edit and delete requests to the same DeviceGroup entry.
 */
package com.welvetra.iconnect;

import android.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welvetra.iconnect.adapter.GroupAdapter;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.DeviceGroup;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the add, edit and delete buttons itself through onClick.
 */
public class GroupActivity extends BaseActivity implements View.OnClickListener {
    private ListView lvGroup;
    private TextView tvGroupNum;

    private GroupAdapter groupAdapter;

    /**
     * Groups in the order the server returns them, indexed directly with ListView positions.
     */
    private final List<DeviceGroup> list = new ArrayList<>();

    /**
     * Built on first use and reused; its title and text are reset each time it is shown.
     */
    private AlertDialog dialog;
    private AlertDialog deleteDialog;
    /**
     * One EditText serves as the dialog's content for both add and edit, and its text is the name
     * those requests send.
     */
    private EditText editText;

    /**
     * Set in onClick just before showGroupDialog, so the confirm button knows which request to
     * send.
     */
    private boolean edit;//是否为编辑
    /**
     * Set to -1 again after each list reload.
     */
    private int selectPosition = -1;//选中的分组位置

    private MyApplication myApplication;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_group);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(R.string.group_manage);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(v -> finish());

        myApplication = (MyApplication) getApplication();

        groupAdapter = new GroupAdapter(this);
        lvGroup = findViewById(R.id.lv_group);
        lvGroup.setAdapter(groupAdapter);

        tvGroupNum = findViewById(R.id.tv_group_num);
        findViewById(R.id.tv_add_group).setOnClickListener(this);
        findViewById(R.id.edit_group).setOnClickListener(this);
        findViewById(R.id.delete_group).setOnClickListener(this);

        // Created before initGroupDialog so that the dialog can use it as its view.
        editText = new EditText(this);

        sendForDeviceGroup();

        initListener();
    }

    private void initListener() {
        lvGroup.setOnItemClickListener((parent, view, position, id) -> {
            // Clicks on row 0 are ignored, so it can never become the selection.
            if (position == 0) return;

            // Clears the earlier row's flag when a different row is clicked, so only one group is
            // flagged at a time.
            if (selectPosition != -1 && selectPosition != position)
                list.get(selectPosition).setSelect(false);

            // Clicking the selected row again toggles its flag; a newly clicked row is always
            // flagged on.
            if (selectPosition == position) {
                list.get(position).setSelect(!list.get(position).isSelect());
            } else list.get(position).setSelect(true);

            selectPosition = position;
            groupAdapter.fresh(list);
        });
    }

    //发送请求获取分组
    private void sendForDeviceGroup() {
        // userId is turned into a string with + ""; the token is sent as it is.
        OkhttpUtil.use("https://203.0.113.10/battery/app/listAllGroup",
                new FormBody.Builder().add("userId", myApplication.userId + "")
                        .add("token", myApplication.token).build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    Log.e("listAllGroup", result);
                    JSONObject object = new JSONObject(result);
                    if (object.optInt("status") == 1) {
                        JSONArray array = object.optJSONArray("data");
                        // A missing data array leaves the current list unchanged.
                        if (array == null) return;
                        runOnUiThread(() -> {
                            list.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject data = array.optJSONObject(i);
                                // Entries that are not objects are skipped, so list can end up
                                // shorter than the response array.
                                if (data == null) continue;
                                DeviceGroup deviceGroup = new DeviceGroup(data.optInt("id"), data.optString("name")
                                        , data.optInt("deviceCount"));
                                // The group with id 0 is shown under the localized title_person
                                // string instead of its server name.
                                if (deviceGroup.getId() == 0) deviceGroup.setName(getString(R.string.title_person));
                                list.add(deviceGroup);
                            }
                            selectPosition = -1;//重新列出后没有选中的分组
                            groupAdapter.fresh(list);
                            // The count covers every loaded group, including the row at position
                            // 0.
                            tvGroupNum.setText(list.size()+"");
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Edit and delete do nothing until a row other than row 0 is selected.
        int id = view.getId();
        if (id == R.id.tv_add_group) {
            edit = false;
            showGroupDialog();
        } else if (id == R.id.edit_group) {
            if (selectPosition > 0) {
                edit = true;
                showGroupDialog();
            }
        } else if (id == R.id.delete_group) {
            if (selectPosition > 0) {
                showDeleteDialog();
            }
        }
    }

    private void showGroupDialog() {
        // Builds the dialog lazily the first time it is shown.
        if (dialog == null) initGroupDialog();

        dialog.setTitle(getString(edit ? R.string.edit_group : R.string.add_group));
        // Edit fills in the selected group's name; add starts empty.
        editText.setText(edit ? list.get(selectPosition).getName() : "");

        dialog.show();
        Window dialogWindow = dialog.getWindow();
        Display d = GroupActivity.this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Same sizing as the delete dialog: after show(), the width is set to 95% of the display.
        p.width = (int) (d.getWidth() * 0.95);
        p.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(p);
    }

    private void initGroupDialog() {
        dialog = new AlertDialog.Builder(this).setView(editText).setCancelable(false)
                .setNegativeButton(getString(R.string.cancel), (dialog1, which) -> dialog1.dismiss())
                .setPositiveButton(getString(R.string.confirm), (dialog1, which) -> {
                    // Empty input shows a toast and sends nothing; input made only of spaces
                    // passes this check.
                    if (editText.getText().toString().equals("")) {
                        ToastUtil.showToast(GroupActivity.this, getString(R.string.please_input_content));
                        return;
                    }
                    // The edit flag set in onClick decides which request runs.
                    if (edit) sendForEditGroup();
                    else sendForAddGroup();
                    dialog.dismiss();
                }).create();
    }

    private void showDeleteDialog() {
        if (deleteDialog == null) initDeleteDialog();

        // The title is the delete string followed directly by the group name and a question mark,
        // with no space added.
        deleteDialog.setTitle(getString(R.string.delete) +list.get(selectPosition).getName()+"?");

        deleteDialog.show();
        Window dialogWindow = deleteDialog.getWindow();
        Display d = GroupActivity.this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = (int) (d.getWidth() * 0.95);
        p.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(p);
    }

    private void initDeleteDialog() {
        deleteDialog = new AlertDialog.Builder(this).setCancelable(false)
                .setNegativeButton(getString(R.string.cancel), (dialog1, which) -> dialog1.dismiss())
                .setPositiveButton(getString(R.string.confirm), (dialog1, which) -> {
                    // The request reads selectPosition when it is built, before the dialog is
                    // dismissed.
                    sendForDeleteGroup();
                    deleteDialog.dismiss();
                }).create();
    }

    //发送请求添加分组
    private void sendForAddGroup() {
        // The new name is read from editText at the moment the request is built.
        OkhttpUtil.use("https://203.0.113.10/battery/app/addGroup",
                new FormBody.Builder().add("userId", myApplication.userId + "")
                        .add("token", myApplication.token).add("name", editText.getText().toString()).build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    Log.e("addGroup", result);
                    JSONObject object = new JSONObject(result);
                    if (object.optInt("status") == 1) {
                        // Success reloads the full list instead of inserting locally, which also
                        // resets selectPosition.
                        sendForDeviceGroup();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //发送请求编辑分组
    private void sendForEditGroup() {
        // Sends the selected group's id under the ids key together with the new name.
        OkhttpUtil.use("https://203.0.113.10/battery/app/editGroup",
                new FormBody.Builder().add("userId", myApplication.userId + "")
                        .add("token", myApplication.token).add("ids", list.get(selectPosition).getId() + "")
                        .add("name", editText.getText().toString()).build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    Log.e("editGroup", result);
                    JSONObject object = new JSONObject(result);
                    if (object.optInt("status") == 1) {
                        sendForDeviceGroup();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //发送请求删除分组
    private void sendForDeleteGroup() {
        // Deletes by the selected group's id, under the same ids key the edit request uses.
        OkhttpUtil.use("https://203.0.113.10/battery/app/deleteGroup",
                new FormBody.Builder().add("userId", myApplication.userId + "")
                        .add("token", myApplication.token).add("ids", list.get(selectPosition).getId()+"").build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    Log.e("deleteGroup", result);
                    JSONObject object = new JSONObject(result);
                    if (object.optInt("status") == 1) {
                        // On success the reload clears the selection, so the deleted row's index
                        // is not used again.
                        sendForDeviceGroup();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
