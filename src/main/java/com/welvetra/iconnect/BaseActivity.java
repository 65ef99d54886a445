/*
 * Common base for the app's activities: it chooses the runtime permission set, applies the
 * language wrapper to the base context and fixes the screen-size adaptation. onCreate fills
 * permissions and sets context, then calls the subclass's setView. A subclass asks for permissions
 * through getPermissions, and the system answers later in onRequestPermissionsResult. Only a
 * request made with MY_PERMISSIONS_REQUEST_CODE can raise the warning dialog.
 */
package com.welvetra.iconnect;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvetra.iconnect.utils.AnalysisUtils;
import com.welvetra.iconnect.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.internal.CustomAdapt;

public abstract class BaseActivity extends AppCompatActivity implements CustomAdapt {
    /**
     * These are the permission names checked and requested by getPermissions; setPermissions
     * replaces them wholesale.
     */
    protected String[] permissions;
    /**
     * Scratch list of the permissions found ungranted in the latest getPermissions call.
     */
    private List<String> mPermissionList = new ArrayList<>();
    protected Context context;
    protected int PHOTO_REQUEST_CAMERA = 100;
    protected int ACCESS_FINE = 500;
    protected int PHOTO_REQUEST_GALLERY = 200;
    protected int VIDEO_REQUEST_CAPTURE = 300;
    protected int AUDIO_REQUEST_RECORD = 400;
    protected static final int MY_PERMISSIONS_REQUEST_CODE = 10000;
    private int code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API level S the Bluetooth connect and scan permissions are added, giving six
        // entries instead of four.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        }
        context = this;
        // setView is called after permissions and context are set, so subclasses can use both
        // while building their views.
        setView();
        AnalysisUtils.hexStringToBinaryString("8A11");
    }

    protected abstract void setView();

    /**
     * Calling this before getPermissions changes what is checked, but a call made before
     * super.onCreate is overwritten there.
     */
    public void setPermissions(String[] permission) {
        permissions = permission;
    }

    /**
     * Returns true only when every entry in permissions is already granted. Otherwise it requests
     * the whole permissions array with the caller's code and returns false, and the outcome
     * arrives later in onRequestPermissionsResult. An empty permissions array returns true without
     * a request.
     */
    protected Boolean getPermissions(int code) {
        this.code = code;
        mPermissionList.clear();//清空已经允许的没有通过的权限
        //逐个判断你要的权限是否已经通过
        for (String permission : permissions) {
            int res = ContextCompat.checkSelfPermission(context, permission);
            if (res != PackageManager.PERMISSION_GRANTED) { //判断是否开启对应权限
                //未开启的权限全部放入mPermissionList中等待申请
                mPermissionList.add(permission);
            }
        }
        //申请权限
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            //系统会弹出允许和不允许权限对话框
            //结果回调：onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, permissions, code);
            return false;
        } else {
            //说明权限都已经通过，可以做你想做的事情去
            Log.e("", "已全部授权");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean hasPermissionDismiss = false;//有权限没有通过
        // The warning is shown only for MY_PERMISSIONS_REQUEST_CODE, and
        // one denial is enough to show the warning.
        if (MY_PERMISSIONS_REQUEST_CODE == requestCode) {
            // An empty grantResults, as when the request is interrupted, finds no denial and shows
            // no dialog.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                    break;
                }
            }
        }

        //如果有权限没有被允许
        if (hasPermissionDismiss) {
            showWaringDialog();
        } else {
            //全部权限通过，可以进行下一步操作。。。
            Log.e("", "已全部授权");
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so every subclass starts on the
        // LangUtils-wrapped context.
        super.attachBaseContext(LangUtils.configWrap(newBase));
    }

    /**
     * The dialog only informs; its single confirm button dismisses it and neither re-requests nor
     * opens settings.
     */
    protected void showWaringDialog() {
        new AlertDialog.Builder(this)
                .setTitle(context.getResources().getString(R.string.warning))
                .setMessage(context.getResources().getString(R.string.open_hint))
                .setPositiveButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public float getSizeInDp() {
        // With isBaseOnWidth returning false, AutoSize scales layouts against a 667 dp design
        // height rather than a width.
        return 667;
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }
}
