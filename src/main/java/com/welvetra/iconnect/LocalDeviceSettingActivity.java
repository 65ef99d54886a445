/*
 * Shows and edits the locally stored settings of one device, identified by the mac extra. The
 * device's name is read from app storage under device_mac_ plus the mac. It can be changed through
 * a reusable dialog that writes back to that same key. Deleting removes the mac from the
 * local_device set along with its name, type and image entries, then returns Config.DELETE_RESULT
 * to the caller and closes the screen.
 */
package com.welvetra.iconnect;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.DialogUtils;
import com.welvetra.iconnect.utils.ToastUtil;

public class LocalDeviceSettingActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llName;
    private LinearLayout llDelete;
    private TextView tvDeviceName;


    private EditText etName;
    private AlertDialog alertDialog = null;

    /**
     * Both fields are filled in setView before any view uses them, and every storage key for this
     * device is built from mac.
     */
    private String mac = "";
    private String name = "";

    @Override
    protected void setView() {
        setContentView(R.layout.activity_local_device_setting);
        mac = getIntent().getStringExtra("mac");
        name = AppUtils.getObject(this, "device_mac_" + mac);
        initView();
        tvDeviceName.setText(name);
        initListener();
    }

    private void initView() {
        llName = findViewById(R.id.ll_name);
        llDelete = findViewById(R.id.ll_delete_device);
        tvDeviceName = findViewById(R.id.tv_device_name);
        TextView tvDeviceMac = findViewById(R.id.tv_device_mac);
        tvDeviceMac.setText(mac);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.setting);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void initListener() {
        llName.setOnClickListener(this);
        llDelete.setOnClickListener(this);
    }


    /**
     * The dialog is built on first use and then reused. The field is reset to the saved name on
     * each showing, so edits discarded with cancel don't reappear.
     */
    private void showAlertDialog() {
        if (alertDialog == null) {
            initAlertDialog();
        }
        etName.setText(name);
        alertDialog.show();

        DialogUtils.resetDialog(this, alertDialog);
    }

    private void initAlertDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_change_device_name, null);
        etName = contentView.findViewById(R.id.et_device_name);
        contentView.findViewById(R.id.bt_cancel).setOnClickListener(p -> {
            alertDialog.dismiss();
        });
        // Names longer than 10 characters are refused with a toast and the dialog stays open; an
        // accepted name updates the field, the label and storage together.
        contentView.findViewById(R.id.bt_ok).setOnClickListener(p -> {
            if (etName.getText().toString().length() > 10) {
                ToastUtil.showToast(this,
                        getString(R.string.input_device_name_too_length));
                return;
            }
            name = etName.getText().toString();
            tvDeviceName.setText(name);
            AppUtils.saveObject(name, this, "device_mac_" + mac);
            alertDialog.dismiss();
        });
        // Not cancelable, so back or an outside tap won't close it; only the two buttons dismiss
        // it.
        alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(contentView)
                .create();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_name:

                showAlertDialog();
                break;
            case R.id.ll_delete_device:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The title appends the current name, so it reflects any rename made earlier on
                // this screen.
                builder.setTitle(getString(R.string.confirm_delete) + name + "?");
                builder.setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
                    // Removes the mac from the local_device set and deletes the name, type and
                    // image keys built from it.
                    AppUtils.removeStringSetObject(mac, this, "local_device");
                    AppUtils.removeObject(this, "device_mac_" + mac);
                    AppUtils.removeObject(this, "device_type_" + mac);
                    AppUtils.removeObject(this, "device_image_" + mac);

                    dialog.dismiss();
                    // The result code tells the launching screen that this device was removed.
                    setResult(Config.DELETE_RESULT);
                    finish();
                });
                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    dialog.dismiss();
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                DialogUtils.resetDialog(this, dialog);
                break;
        }
    }
}
