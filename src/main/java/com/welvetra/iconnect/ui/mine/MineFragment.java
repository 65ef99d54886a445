/*
 * Runs the account tab: it shows either a login form or a logged-in panel depending on
 * MyApplication.userId, and wires rows to other screens, language choice, update checks and avatar
 * changes. Server actions post a form or multipart body through OkhttpUtil.use. They read a JSON
 * reply in which status 1 marks success, and return to the UI thread through runOnUiThread. Login
 * writes userId, token and username both to the "userinfo" preferences and to MyApplication, and
 * logout clears both. Avatar images pass through two files in the app's external pictures folder
 * before upload. One timer polls notice ids each second while the tab is resumed; another counts
 * down the reset-code button.
 */
package com.welvetra.iconnect.ui.mine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.azhon.appupdate.config.UpdateConfiguration;
import com.azhon.appupdate.listener.OnButtonClickListener;
import com.azhon.appupdate.listener.OnDownloadListenerAdapter;
import com.azhon.appupdate.manager.DownloadManager;
import com.bumptech.glide.Glide;
import com.example.viewbind.ListViewAdapter;
import com.welvetra.iconnect.AboutUsActivity;
import com.welvetra.iconnect.CollectionActivity;
import com.welvetra.iconnect.Config;
import com.welvetra.iconnect.HelpCenterActivity;
import com.welvetra.iconnect.IntroductionsActivity;
import com.welvetra.iconnect.NoticeActivity;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.WebActivity;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.ui.LoadingDialog;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.DialogUtils;
import com.welvetra.iconnect.utils.LangUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.PictureCompress;
import com.welvetra.iconnect.utils.ToastUtil;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every row: onClick switches on the view id. It also receives
 * the update library's dialog button clicks, because downLoadApp passes this fragment to
 * setButtonClickListener.
 */
public class MineFragment extends Fragment implements View.OnClickListener, OnButtonClickListener {

    /**
     * llLogin is the login button, which triggers sendForLogin. llNoLogin and llLoginIn are the
     * logged-out and logged-in panels, always switched as a pair so that only one shows.
     */
    private LinearLayout llLogin, llNoLogin, llLoginIn,llUpdate;
    private LinearLayout llLogout;
    private LinearLayout llRegister;
    private TextView tvLogin,tv_check_update;
    /**
     * Bound by initRegisterAlertDialog, so these stay null until the register dialog is first
     * opened.
     */
    private EditText username, password, confirmPassword, email, referralCode;
    /**
     * Bound by initForgetAlertDialog, so these stay null until the forgot-password dialog is first
     * opened.
     */
    private EditText forgetEmail, code, forgetPassword, forgetConfirmPassword;
    /**
     * Login inputs on the tab itself; a successful login clears both.
     */
    private EditText etUsername, etPassword;
    private ImageView headImage;
    /**
     * Set in onCreateView to a folder path ending in "/", so that filePath + "image.jpg" forms a
     * full path. The camera writes image.jpg; the compressed or gallery copy is image2.jpg, and
     * that file is the one uploaded.
     */
    private String filePath = "";
    private LinearLayout llHelpCenter;
    private LinearLayout ll_telephone;
    private LinearLayout llMyCollection;
    private LinearLayout llNotice,llLanguage;
    /**
     * Holds the shared session: userId 0 means logged out, and token is sent with authenticated
     * requests.
     */
    private MyApplication myApplication;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        // Cached once per view; later code reads and writes userId and token on this object
        // directly.
        myApplication = (MyApplication) requireActivity().getApplication();
        // This is the app-specific pictures directory, so on API 19 and up writing here needs no
        // storage permission.
        filePath = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
        initView(view);
        initListener();
        // The version label shows "V" followed by the installed versionName.
        TextView tvVersionTitle = view.findViewById(R.id.tv_version_title);
        try {
            PackageManager pm = requireContext().getPackageManager();
            if(pm!=null){
                PackageInfo pi = pm.getPackageInfo(requireContext().getPackageName(), 0);
                if (pi != null) {
                    Log.e("version",  pi.versionName + "");
                    tvVersionTitle.setText("V"+pi.versionName);
                }
            }
        } catch (Exception e) {
            // On any failure the label keeps whatever text the layout gives it.
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Countdown timer for the get-code button. It is non-null only while a countdown runs, and it
     * doubles as the guard that blocks a second code request.
     */
    Timer timer;
    /**
     * Polls the notice badge. A java.util.Timer cannot take new tasks once cancelled, so onPause
     * cancels it and onResume replaces it.
     */
    private Timer timerDis = new Timer();

    @Override
    public void onDestroyView() {
        // The get-code countdown stops with the screen.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Stops the badge polling while the tab is not in the foreground.
        if(timerDis!=null) timerDis.cancel();
        super.onPause();
    }
    /**
     * Badge that marks unread notices; onResume's polling task toggles it.
     */
    TextView tvMineNoticeCount;
    @Override
    public void onResume() {
        super.onResume();
        // Reloads the avatar each time the tab becomes visible, including after returning from
        // another screen or right after login.
        sendForMyInfo();
        timerDis = new Timer();
        // Runs at once and then every 1000 ms. The preference reads happen on the timer thread,
        // and only the visibility change is posted to the UI thread.
        timerDis.schedule(new TimerTask() {
            @Override
            public void run() {
                int readNoticeId = AppUtils.getInt(requireActivity(),"read_notice_id");
                int newNoticeId = AppUtils.getInt(requireActivity(),"new_notice_id");
                requireActivity().runOnUiThread(()->{
                    try {
                        // The badge shows whenever the two ids differ and hides once they match.
                        // For example, read 4 and new 5 shows it, while 5 and 5 hides it.
                        if(readNoticeId!=newNoticeId){
                            tvMineNoticeCount.setVisibility(View.VISIBLE);
                        }else{
                            tvMineNoticeCount.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        },0,1000);
    }

    /**
     * Binds the tab's views and builds the loading dialog. If a session exists it swaps to the
     * logged-in panel and shows the username stored in "userinfo", or an empty string if none is
     * stored. Otherwise visibility is left as the layout defines it.
     */
    private void initView(View view) {
        llLogin = view.findViewById(R.id.ll_login);
        llNoLogin = view.findViewById(R.id.ll_no_login);
        llLoginIn = view.findViewById(R.id.ll_login_in);
        tvLogin = view.findViewById(R.id.tv_login);
        llLogout = view.findViewById(R.id.ll_logout);
        llUpdate = view.findViewById(R.id.ll_update);
        llNotice = view.findViewById(R.id.ll_notice);
        ll_telephone = view.findViewById(R.id.ll_telephone);
        llLanguage = view.findViewById(R.id.ll_language);

        llRegister = view.findViewById(R.id.ll_register);
        etUsername = view.findViewById(R.id.et_username);
        etPassword = view.findViewById(R.id.et_password);
        headImage = view.findViewById(R.id.head_image);
        llHelpCenter = view.findViewById(R.id.ll_help_center);
        llMyCollection = view.findViewById(R.id.ll_my_collection);
        // These three rows get their listener here; the remaining rows get theirs in initListener.
        view.findViewById(R.id.ll_introductions).setOnClickListener(this);
        view.findViewById(R.id.ll_about_us).setOnClickListener(this);
        view.findViewById(R.id.forget_password).setOnClickListener(this);
        // Created here, before any request method runs. Login, register and the update check all
        // show this single instance.
        loadingDialog = new LoadingDialog(requireContext(), OkhttpUtil.getInstance());
        if (myApplication.userId != 0) {
            llNoLogin.setVisibility(View.GONE);
            llLoginIn.setVisibility(View.VISIBLE);
            SharedPreferences userinfo = requireActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
            tvLogin.setText(userinfo.getString("username", ""));
        }

        tv_check_update = view.findViewById(R.id.tv_check_update);
        tvMineNoticeCount = view.findViewById(R.id.tvMineNoticeCount);
    }

    /**
     * Points every remaining row at onClick; this must run after initView has bound the fields.
     */
    private void initListener() {
        llLogin.setOnClickListener(this);
        llLogout.setOnClickListener(this);
        llRegister.setOnClickListener(this);
        llLanguage.setOnClickListener(this);
        llUpdate.setOnClickListener(this);
        llNotice.setOnClickListener(this);
        headImage.setOnClickListener(this);
        llHelpCenter.setOnClickListener(this);
        llMyCollection.setOnClickListener(this);
        ll_telephone.setOnClickListener(this);
    }

    /**
     * Dispatches on the clicked view's id; an id with no case does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_about_us:
                startActivity(new Intent(requireActivity(), AboutUsActivity.class));
                break;

            case R.id.ll_introductions:
                startActivity(new Intent(requireActivity(), IntroductionsActivity.class));
                break;
            case R.id.ll_telephone:
                // Fetches the card image from the server and shows it in a dialog once the reply
                // arrives.
                sendForBusinessCard();
                break;
            case R.id.ll_notice:
                Intent intent = new Intent(requireActivity(), NoticeActivity.class);
                requireActivity().startActivity(intent);
                break;
            case R.id.ll_my_collection:
                startActivity(new Intent(requireActivity(), CollectionActivity.class));
                break;
            case R.id.ll_language:
                // The same list dialog serves both language choice and photo source, and the array
                // id decides what a tap does.
                selectDialog(requireContext(), R.array.language);
                break;
            case R.id.ll_help_center:
                startActivity(new Intent(requireActivity(), HelpCenterActivity.class));
                break;
            case R.id.head_image:
                // Changing the avatar is offered only with a session; a tap while logged out does
                // nothing.
                if (myApplication.userId != 0)
                    selectDialog(requireContext(), R.array.selectPhoto);
                break;
            case R.id.forget_password:
                showForgetAlertDialog();
                break;
            case R.id.ll_register:
                showRegisterAlertDialog();
                break;
            case R.id.ll_logout:
                ToastUtil.showToast(requireContext(),getString(R.string.logout_success));
                // Logout wipes the stored session but keeps "advertise". Its value is read before
                // clear, and Editor.clear is applied before the puts in the same edit, so the
                // re-put value survives.
                SharedPreferences.Editor edit = requireActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit();
                String advertise = requireActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("advertise","");
                edit.clear();
                edit.putString("advertise",advertise);
                edit.apply();
                // Zeroes the in-memory session, so later requests such as sendForMyInfo send
                // userId 0 and an empty token.
                myApplication.userId = 0;
                myApplication.token = "";
                llLoginIn.setVisibility(View.GONE);
                llNoLogin.setVisibility(View.VISIBLE);
                tvLogin.setVisibility(View.VISIBLE);
                tvLogin.setText(R.string.login_account);
                // Puts back the default avatar, because the logged-out panel keeps the last loaded
                // image otherwise.
                headImage.setImageResource(R.drawable.default_user);
                break;
            case R.id.ll_login:
                sendForLogin();
                break;
            case R.id.ll_update:
                sendForCheckUpdate();
                break;
        }
    }

    /**
     * Sends the session userId and token. On status 1 it opens a dialog showing data.imageUrl; any
     * other status shows nothing. A reply that is not JSON, or that lacks status, shows the JSON
     * error toast.
     */
    private void sendForBusinessCard() {
        FormBody build = new FormBody.Builder().add("userId", myApplication.userId + "").add("token", myApplication.token).build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/businessCard", build, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // A reply that arrives after the fragment has left its activity is dropped.
                // isAdded is checked again on the UI thread because the fragment can detach in
                // between.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showNetErrorToast(requireContext()); });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                try {
                    // Read on OkHttp's background thread; string() consumes the body, so it is
                    // read only once.
                    String json = response.body().string();
                    Log.e("businessCard", json);
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("status") == 1) {
                        activity.runOnUiThread(() -> {
                            if (!isAdded()) return;
                            try {
                                JSONObject data = jsonObject.getJSONObject("data");
                                showAboutMeAlertDialog(data.optString("imageUrl"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                } catch (Exception e) {
                    activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showJsonErrorToast(requireContext()); });
                }
            }
        });

    }

    /**
     * Asks for a help-page address and opens it in WebActivity with type 1. Unlike the calls
     * above, it uses requireActivity, so the fragment must still be attached when the reply
     * arrives; otherwise that call throws.
     */
    private void sendRecommendApp() {
        FormBody build = new FormBody.Builder().build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/recommendApp", build, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                requireActivity().runOnUiThread(() -> ToastUtil.showNetErrorToast(requireContext()));
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("status") == 1) {
                        requireActivity().runOnUiThread(() -> {
                            try {
                                JSONObject data = jsonObject.getJSONObject("data");
                                Intent intent = new Intent(requireActivity(), WebActivity.class);
                                intent.putExtra("type",1);
                                int lang = AppUtils.getInt(requireActivity(),"lang");
                                // With lang 1 the suffix is "&cen=0&t=" plus the current
                                // milliseconds; with any other value it is "&cen=1&t=...". The
                                // timestamp makes each URL differ.
                                String urlPara = "&cen=" + (lang == 1 ? 0 : 1)+"&t="+new Date().getTime();
                                intent.putExtra("url",data.getString("helpDetailUrl") + urlPara);
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                } catch (Exception e) {
                    requireActivity().runOnUiThread(() -> ToastUtil.showJsonErrorToast(requireContext()));
                }
            }
        });

    }

    /**
     * Shows a cancelable dialog whose only content is the image at imageUrl, loaded with the
     * app-wide Glide options in Config.options.
     */
    private void showAboutMeAlertDialog(String imageUrl) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_telephone, null, false);
        ImageView ivTelephone = view.findViewById(R.id.iv_telephone);
        Glide.with(requireContext()).applyDefaultRequestOptions(Config.options).load(imageUrl).into(ivTelephone);
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setCancelable(true).setView(view).create();
        alertDialog.show();
        DialogUtils.resetDialog(requireActivity(), alertDialog);
    }

    /**
     * Shows the loading dialog, then compares the installed versionName with the server's version.
     * Every outcome (network failure, parse failure or a parsed reply) dismisses the loading
     * dialog on the UI thread.
     */
    private void sendForCheckUpdate() {
        loadingDialog.setTitle(getString(R.string.checking));
        loadingDialog.show(requireActivity());
        FormBody build = new FormBody.Builder().build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/checkUpdate", build, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                e.printStackTrace();
                requireActivity().runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    ToastUtil.showNetErrorToast(requireContext());
                });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    Log.e("11111111111", jsonObject.toString());

                    String local_version = "";
                    // The local version is read on the callback thread and copied to a final local
                    // so the UI lambda can capture it.
                    PackageManager manager = requireContext().getPackageManager();
                    PackageInfo info = manager.getPackageInfo(requireContext().getPackageName(), 0);
                    local_version = info.versionName + "";
                    Log.e("local_version", local_version);
                    final String finalVersion = local_version;
                    requireActivity().runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        // A status other than 1 only dismisses the loading dialog, with no
                        // message.
                        if (jsonObject.optInt("status") ==  1) {
                            JSONObject data = jsonObject.optJSONObject("data");

                            if (data == null) return;
                            String remote_version = data.optString("version") + "";
                            Log.e("remove_version", remote_version);

                            // Compares plain strings, so any difference, a lower remote version
                            // included, offers the download; only an exact match reports no
                            // update.
                            if (finalVersion.equals(remote_version)) {
                                System.out.println("local_version:"+finalVersion+" remove_version:"+remote_version);
                                ToastUtil.showToast(requireContext(),getResources().getString(R.string.no_update));
                            }else {
                                // The positive button carries the cancel label and only closes the
                                // dialog; the negative button carries the confirm label and starts
                                // downLoadApp with the reply's data.
                                AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                                        .setMessage(R.string.version_tig)
                                        .setPositiveButton(R.string.cancel, (dialog1, which) -> {
                                            dialog1.dismiss();
                                        })
                                        .setNegativeButton(R.string.confirm, (dialog1, which) -> {
                                            dialog1.dismiss();
                                            downLoadApp(data);
                                        })
                                        .create();
                                dialog.show();
                                Window w = dialog.getWindow();
                                Display d = requireActivity().getWindowManager().getDefaultDisplay();
                                WindowManager.LayoutParams lp = w.getAttributes();
                                // Widens the dialog to 95% of the display width; for example, a
                                // 1080 px wide display gives 1026 px.
                                lp.width = (int) (d.getWidth() * 0.95);
                                lp.gravity = Gravity.CENTER;
                                w.setAttributes(lp);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    requireActivity().runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        ToastUtil.showJsonErrorToast(requireContext());
                    });
                }
            }
        });
    }

    /**
     * Set on each download to the library's DownloadManager singleton for the hosting activity.
     */
    private DownloadManager manager;

    private void downLoadApp(JSONObject data) {

        UpdateConfiguration configuration = new UpdateConfiguration()
                //输出错误日志
                .setEnableLog(true)
                //下载完成自动跳动安装页面
                .setJumpInstallPage(true)
                //设置对话框强制更新时进度条和文字的颜色
                .setDialogButtonTextColor(Color.WHITE)
                //设置是否显示通知栏进度
                .setShowNotification(true)
                //设置下载过程是否提示
                .setShowBgdToast(false)
                //设置强制更新
                .setForcedUpgrade(true)
                //设置对话框按钮的点击监听
                .setButtonClickListener(this)
                .setOnDownloadListener(listenerAdapter);
        // Uses getActivity rather than requireActivity, so a detached fragment passes null to
        // getInstance.
        manager = DownloadManager.getInstance(getActivity());
        String content = "";
        String url = "";
        content = getString(R.string.version_tig);
        // optString yields "" when the reply has no url key, and that empty string is what reaches
        // setApkUrl.
        url = data.optString("url");
        System.out.println("content:"+content+" url:"+url);
        // The package is saved as "app.apk" and described with the same version_tig text the
        // prompt dialog shows. download() starts the transfer with the configuration above.
        manager.setApkName("app.apk")
                .setApkUrl(url)
                .setSmallIcon(R.mipmap.iconapp)
                .setShowNewerToast(true)
                .setConfiguration(configuration)
                .setApkDescription(content)
                .download();
    }

    /**
     * Reports download progress as a percentage appended to the check-update row's label.
     */
    private OnDownloadListenerAdapter listenerAdapter = new OnDownloadListenerAdapter() {
        @Override
        public void downloading(int max, int progress) {
            double i =  progress;
            double j = max;
            // Divides as doubles and truncates toward zero. For example, progress 512 of max 2048
            // gives 25, and 999 of 1000 gives 99, not 100.
            int percent = (int) ((i/j)*100);
            try {
                // The catch absorbs the exception getResources throws once the fragment is
                // detached, because the download may keep reporting progress after the tab is
                // gone.
                if(tv_check_update!=null) {
                    tv_check_update.setText(getResources().getString(R.string.check_update) + " " + percent + "%");
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Builds a list dialog from a string-array resource. For R.array.language a tap stores
     * position + 1 through LangUtils; for R.array.selectPhoto, position 0 opens the camera and any
     * other position opens the gallery. Every tap then dismisses the dialog.
     */
    public void selectDialog(Context context , int array) {
        List<String> datas = Arrays.asList(context.getResources().getStringArray(array));
        ListViewAdapter<String> adapter = new ListViewAdapter<String>(context,R.layout.item_device,datas) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                holder.setText(R.id.tv_name,s);
                // Highlights the current language: the stored "lang" is one-based, so lang 2 marks
                // the row at position 1.
                if(array == R.array.language && position + 1 == AppUtils.getInt(context,"lang")){
                    holder.setTextColor(R.id.tv_name,getResources().getColor(R.color.white));
                    holder.setBackColor(R.id.ll_back,getResources().getColor(R.color.purple_200));
                }
            }
        };
        // The dialog's own click callback does nothing; taps are handled by the adapter's item
        // listener set below.
        AlertDialog languageSelect = new AlertDialog.Builder(context)
                .setAdapter(adapter, (dialog, which) -> { })
                .create();
        languageSelect.show();
        Window window = languageSelect.getWindow();
        Display defaultDisplay = requireActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Same 95% width rule as the update prompt; this runs after show because the window exists
        // only then.
        layoutParams.width = (int) (defaultDisplay.getWidth()*0.95);
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
        adapter.setOnItemClickListener((view, position) -> {
            if (array == R.array.language) {
                System.out.println("mine select lang position:" + position);
                LangUtils.selectLanguage(context, position + 1);
            }
            if (array == R.array.selectPhoto) {
                if (position == 0) {
                    camera();
                } else {
                    gotoGallery();
                }
            }
            languageSelect.dismiss();
        });
    }


    /**
     * Opens the system image picker under request code 665 once read permission is held. Without
     * it, the method only shows a toast and asks for the permission with code 111; the picker does
     * not open in that call.
     */
    private void gotoGallery() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // onActivityResult copies the chosen image into image2.jpg under code 665.
            startActivityForResult(intent, 665);
        } else {
            Toast.makeText(requireContext(), getString(R.string.please_grant_file_permission), Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 111);
        }
    }


    /**
     * Sends the camera to write into image.jpg under request code 666. Without camera permission
     * it only shows a toast and requests the permission with code 111.
     */
    private void camera() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            boolean hasCamera = true;
            // The camera2 id list exists from API 21. Any exception while listing counts as having
            // no camera.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    CameraManager mCameraManager = (CameraManager) requireActivity().getSystemService(Context.CAMERA_SERVICE);
                    String[] mCameraIdList = mCameraManager.getCameraIdList();
                    //相机ID为空时视为没有相机
                    if (mCameraIdList.length > 0 && mCameraIdList[0] == null && mCameraIdList[1] == null) {
                        hasCamera = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hasCamera = false;
                }
            }

            // Continues if some app handles the capture intent or the camera check did not rule
            // out a camera.
            if (imageCaptureIntent.resolveActivity(requireActivity().getPackageManager()) != null || hasCamera) {
                File photoFile = saveFileName();
                if (photoFile != null) {
                    // The authority is the package name plus ".provider", so it must match a
                    // FileProvider declared with that authority. The write grant lets the camera
                    // app fill the file behind this content URI.
                    Uri photoUri = FileProvider.getUriForFile(requireContext(), requireActivity().getPackageName() + ".provider", photoFile);
                    imageCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(imageCaptureIntent, 666);
                }
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.please_grant_camera_permission), Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CAMERA}, 111);
        }
    }

    /**
     * Always targets the same image.jpg, so each capture overwrites the last. createNewFile leaves
     * an existing file in place, and the File is returned even if that call throws.
     */
    private File saveFileName() {
        File img = null;
        try {
            img = new File(filePath + "image.jpg");
            img.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Register dialog. It is built once on first use and reused, so its EditText fields live as
     * long as this fragment.
     */
    private AlertDialog alertDialog;

    /**
     * Lazily builds the dialog, shows it, empties the inputs left from last time and widens it to
     * 95% of the display. The inputs are cleared only after initRegisterAlertDialog has bound
     * them.
     */
    private void showRegisterAlertDialog() {
        if (alertDialog == null) {
            initRegisterAlertDialog();
        }
        alertDialog.show();

        username.setText("");
        password.setText("");
        confirmPassword.setText("");
        email.setText("");
        referralCode.setText("");

        Window window = alertDialog.getWindow();
        Display defaultDisplay = requireActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = (int) (defaultDisplay.getWidth()*0.95);
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }

    /**
     * The OK button checks, in order, a non-empty username, a non-empty password and matching
     * passwords, stopping at the first failure with a toast. Email and referral code are not
     * checked before sendForRegister sends them.
     */
    private void initRegisterAlertDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_register, null);
        username = view.findViewById(R.id.et_username);
        password = view.findViewById(R.id.et_password);
        confirmPassword = view.findViewById(R.id.et_confirm_password);
        email = view.findViewById(R.id.et_email);
        referralCode = view.findViewById(R.id.et_referral_code);
        view.findViewById(R.id.bt_cancel).setOnClickListener(v -> alertDialog.dismiss());
        view.findViewById(R.id.bt_ok).setOnClickListener(v -> {

            if (username.getText().toString().equals("")) {
                ToastUtil.showToast(requireContext(),getString(R.string.input_username));
                return;
            }
            if (password.getText().toString().equals("")) {
                ToastUtil.showToast(requireContext(),getString(R.string.input_password));
                return;
            }
            if (password.getText().toString().equals(confirmPassword.getText().toString())) {
                sendForRegister();
            } else {
                ToastUtil.showToast(requireContext(),getString(R.string.twice_pwd_error));
            }
        });
        // Not cancelable, so back or an outside touch do not close it; only the two buttons or a
        // successful register do.
        alertDialog = new AlertDialog.Builder(getContext()).setCancelable(false).setView(view).create();
    }

    /**
     * Shared by login, register and the update check; each of those dismisses it on every path of
     * its reply.
     */
    LoadingDialog loadingDialog;


    private AlertDialog forgetDialog;

    /**
     * Builds the dialog on first use, then on every open empties the inputs and resets the code
     * button to its get-code text and blue background.
     */
    private void showForgetAlertDialog() {
        if (forgetDialog == null) {
            initForgetAlertDialog();
        }
        forgetDialog.show();

        code.setText("");
        forgetPassword.setText("");
        forgetConfirmPassword.setText("");
        forgetEmail.setText("");
        tvCode.setText(R.string.get_code);
        codeLayout.setBackgroundColor(getResources().getColor(R.color.blue));

        Window window = forgetDialog.getWindow();
        Display defaultDisplay = requireActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = (int) (defaultDisplay.getWidth()*0.95);
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }

    /**
     * The OK button requires a non-empty password that matches its confirmation; email and code go
     * to the server unchecked.
     */
    private void initForgetAlertDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_forget, null);
        code = view.findViewById(R.id.et_code);
        forgetPassword = view.findViewById(R.id.et_password);
        forgetConfirmPassword = view.findViewById(R.id.et_confirm_password);
        forgetEmail = view.findViewById(R.id.et_email);
        tvCode = view.findViewById(R.id.tv_get_code);
        codeLayout = view.findViewById(R.id.code_back);
        // Requests a code only when no countdown is running, so taps during the 60 seconds are
        // ignored.
        codeLayout.setOnClickListener(v -> {
            if(timer == null) {
                sendForGetCode();
            }
        });
        view.findViewById(R.id.bt_cancel).setOnClickListener(v -> forgetDialog.dismiss());
        view.findViewById(R.id.bt_ok).setOnClickListener(v -> {

            if (forgetPassword.getText().toString().equals("")) {
                ToastUtil.showToast(requireContext(),getString(R.string.input_password));
                return;
            }
            if (forgetPassword.getText().toString().equals(forgetConfirmPassword.getText().toString())) {
                sendForForget();

            } else {
                ToastUtil.showToast(requireContext(),getString(R.string.twice_pwd_error));
            }
        });

        forgetDialog = new AlertDialog.Builder(getContext()).setCancelable(false).setView(view).create();
    }

    /**
     * Posts the email, code and new password. It toasts the server's message in the chosen
     * language, and closes the dialog only on status 1 so the user can correct input otherwise.
     */
    private void sendForForget() {
        FormBody build = new FormBody.Builder()
                .add("email", forgetEmail.getText().toString())
                .add("code", code.getText().toString())
                .add("password", forgetPassword.getText().toString())
                .build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/forget", build, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                e.printStackTrace();
                activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showNetErrorToast(requireContext()); });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        String msg;
                        // lang 1 selects the "msg" field and any other value selects "englishMsg".
                        // optString returns "" when the chosen key is absent.
                        int lang = AppUtils.getInt(getActivity(),"lang");
                        if (lang == 1) {
                            msg = jsonObject.optString("msg");
                        } else {
                            msg = jsonObject.optString("englishMsg");
                        }
                        ToastUtil.showToast(requireContext(),msg);
                        if (jsonObject.optInt("status") == 1) {
                            activity.runOnUiThread(() -> {
                                if (!isAdded()) return;
                                forgetDialog.dismiss();
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        loadingDialog.dismiss();
                        ToastUtil.showJsonErrorToast(requireContext());
                    });
                }
            }
        });
    }

    LinearLayout codeLayout;
    TextView tvCode;
    /**
     * Asks the server to mail a reset code. It toasts the reply's message and, on status 1, greys
     * the button and shows the seconds left until a new request is allowed.
     */
    private void sendForGetCode() {
        FormBody build = new FormBody.Builder().add("email", forgetEmail.getText().toString()).build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/getCode", build, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                e.printStackTrace();
                activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showNetErrorToast(requireContext()); });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        String msg = null;
                        int lang = AppUtils.getInt(getActivity(),"lang");
                        if (lang == 1) {
                            msg = jsonObject.optString("msg");
                        } else {
                            msg = jsonObject.optString("englishMsg");
                        }
                        if(msg != null) {
                            ToastUtil.showToast(requireContext(), msg);
                        }
                        // A reply to a second tap starts no second countdown.
                        if (jsonObject.optInt("status") == 1 && timer == null) {
                            timer = new Timer();
                            codeLayout.setBackgroundColor(getResources().getColor(R.color.gray));
                            // Start time in whole seconds; both the stop test and the label below
                            // are measured from it.
                            long time = System.currentTimeMillis() / 1000;
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    FragmentActivity activity = getActivity();
                                    if (activity == null) return;
                                    // Stops once 60 or more seconds have passed. For example, with
                                    // a start of 1000 it stops at second 1060, which makes the
                                    // difference -60.
                                    if ((time - (System.currentTimeMillis() / 1000)) <= -60) {
                                        // Clearing timer here is what lets the next click on
                                        // codeLayout send a new request.
                                        timer.cancel();
                                        timer = null;
                                        activity.runOnUiThread(() -> {
                                            if (!isAdded()) return;
                                            codeLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                                            tvCode.setText(R.string.get_code);
                                        });
                                    } else {
                                        activity.runOnUiThread(() -> {
                                            if (!isAdded()) return;
                                            // Seconds remaining: with a start of 1000 and a
                                            // current second of 1015, the label reads 45.
                                            tvCode.setText((time + 60 - System.currentTimeMillis() / 1000) + "");
                                        });
                                    }
                                }
                            }, 0, 1000);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        loadingDialog.dismiss();
                        ToastUtil.showJsonErrorToast(requireContext());
                    });
                }
            }
        });
    }

    /**
     * Posts the tab's username and password. On status 1 it stores the session in "userinfo" and
     * in MyApplication, switches to the logged-in panel and loads the avatar. The server message
     * is toasted on every parsed reply.
     */
    private void sendForLogin() {
        // The title is set before show on every call, because the update check puts a different
        // title on the same shared dialog.
        loadingDialog.setTitle("登录中");
        loadingDialog.show(requireActivity());
        FormBody build = new FormBody.Builder()
                .add("username", etUsername.getText().toString())
                .add("password", etPassword.getText().toString())
                .build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/login", build, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                e.printStackTrace();
                requireActivity().runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    ToastUtil.showNetErrorToast(requireContext());
                });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    requireActivity().runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        String msg = null;
                        int lang = AppUtils.getInt(getActivity(),"lang");
                        if (lang == 1) {
                            msg = jsonObject.optString("msg");
                        } else {
                            msg = jsonObject.optString("englishMsg");
                        }
                        if (msg != null) {
                            ToastUtil.showToast(requireContext(), msg);
                        }
                        if (jsonObject.optInt("status") == 1) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // userId and token are written both to preferences and to
                            // MyApplication, so initView and later requests see the same session.
                            SharedPreferences.Editor edit = requireActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit();
                            edit.putInt("userId", data.optInt("userId"));
                            edit.putString("token", data.optString("token"));
                            edit.putString("username", etUsername.getText().toString());
                            edit.apply();
                            myApplication.userId = data.optInt("userId");
                            myApplication.token = data.optString("token");
                            llNoLogin.setVisibility(View.GONE);
                            llLoginIn.setVisibility(View.VISIBLE);
                            // The username must be read before the inputs are cleared two lines
                            // below.
                            tvLogin.setText(etUsername.getText().toString());
                            etUsername.setText("");
                            etPassword.setText("");
                            // Loads the avatar right away with the new session rather than waiting
                            // for the next onResume.
                            sendForMyInfo();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    requireActivity().runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        ToastUtil.showJsonErrorToast(requireContext());
                    });
                }
            }
        });
    }

    /**
     * Shows the shared loading dialog without setting a title, so it keeps the last one set. It
     * then posts the register form and closes the register dialog only on status 1.
     */
    private void sendForRegister() {
        loadingDialog.show(requireActivity());
        FormBody build = new FormBody.Builder()
                .add("username", username.getText().toString())
                .add("password", password.getText().toString())
                .add("email", email.getText().toString())
                .add("code", referralCode.getText().toString())
                .build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/register", build, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                e.printStackTrace();
                requireActivity().runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    ToastUtil.showNetErrorToast(requireContext());
                });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    requireActivity().runOnUiThread(() -> {
                        if (jsonObject.optInt("status") == 1) {
                            alertDialog.dismiss();
                        }
                        // The loading dialog closes on any parsed reply, success or not, and the
                        // server message is then shown.
                        loadingDialog.dismiss();
                        String msg = null;
                        int lang = AppUtils.getInt(getActivity(),"lang");
                        if (lang == 1) {
                            msg = jsonObject.optString("msg");
                        } else {
                            msg = jsonObject.optString("englishMsg");
                        }
                        if (msg != null) {
                            ToastUtil.showToast(requireContext(), msg);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    requireActivity().runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        ToastUtil.showJsonErrorToast(requireContext());
                    });
                }
            }
        });
    }

    /**
     * Called by the update library for its dialog buttons; id 0 shows the update-starting toast,
     * and every id is logged.
     */
    @Override
    public void onButtonClick(int id) {
        Log.e("TAG onButtonClick", String.valueOf(id));
        if (id == 0) {
            ToastUtil.showToast(requireContext(),getResources().getString(R.string.update_starting));
        }
    }

    /**
     * Only RESULT_OK is handled, so cancelling the camera or the picker does nothing. Both
     * branches end with image2.jpg as the file that sendForUploadHeadImage sends.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 666) {
                File file = new File(filePath + "image.jpg");
                long size = file.length();
                // Converts bytes to megabytes; for example, 5,242,880 bytes gives 5.0.
                double sizeM = size * 1.0 / 1024 / 1024;

                // Above 10 MB the compressor gets 16, from above 0.5 up to below 10 MB it gets 8,
                // and otherwise it gets 1. A size of exactly 10.0 matches neither of the first two
                // tests and takes the last branch.
                if (sizeM > 10) {
                    PictureCompress.compress(16, filePath + "image.jpg", filePath + "image2.jpg");
                } else if (sizeM > 0.5 && sizeM < 10) {
                    PictureCompress.compress(8, filePath + "image.jpg", filePath + "image2.jpg");
                } else {
                    PictureCompress.compress(1, filePath + "image.jpg", filePath + "image2.jpg");
                }
                sendForUploadHeadImage();
            } else if (requestCode == 665) {
                try {
                    // Copies the picked content through its file descriptor into image2.jpg, 1024
                    // bytes at a time, overwriting any earlier copy.
                    Uri uri = data.getData();
                    File file = new File(filePath + "image2.jpg");
                    ParcelFileDescriptor parcelFileDescriptor = requireActivity().getContentResolver().openFileDescriptor(uri, "r");
                    if (parcelFileDescriptor != null) {
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = fileInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, read);
                        }
                        fileInputStream.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        parcelFileDescriptor.close();
                    }
                    // Runs even when no descriptor was returned, in which case the upload sends
                    // whatever image2.jpg already holds. Any exception before this line skips the
                    // upload silently.
                    sendForUploadHeadImage();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Sends image2.jpg as a multipart form with the part name "file", together with the session
     * userId and token.
     */
    private void sendForUploadHeadImage() {
        // The file is read when the request body is written, so image2.jpg must stay in place
        // until the upload has been sent.
        RequestBody requestFile = RequestBody.Companion.create(MediaType.parse("image/*"), new File(filePath + "image2.jpg"));

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "image2.jpg", requestFile)
                .addFormDataPart("userId", myApplication.userId + "")
                .addFormDataPart("token", myApplication.token)
                .build();

        OkhttpUtil.use("https://203.0.113.1/battery/app/uploadHeadImage", requestBody, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showNetErrorToast(requireContext()); });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    // On status 1 the reply's data is the new image URL, which is loaded straight
                    // into the avatar.
                    if (jsonObject.getInt("status") == 1) {
                        activity.runOnUiThread(() -> { if (isAdded())
                                Glide.with(requireContext()).applyDefaultRequestOptions(Config.options)
                                        .load(jsonObject.optString("data")).into(headImage); });
                    }
                    // The message toast runs for any parsed reply, success or not.
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        String msg = null;
                        int lang = AppUtils.getInt(getActivity(),"lang");
                        if (lang == 1) {
                            msg = jsonObject.optString("msg");
                        } else {
                            msg = jsonObject.optString("englishMsg");
                        }
                        // optString never returns null, so this test only skips an empty message.
                        if (!msg.equals("")) {
                            ToastUtil.showToast(requireContext(), msg);
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showJsonErrorToast(requireContext()); });
                }
            }
        });
    }

    /**
     * Sends the session userId and token, and on status 1 loads data.headImage into the avatar. It
     * runs on every onResume and after login, including while logged out, when it sends userId 0
     * and an empty token.
     */
    private void sendForMyInfo() {
        FormBody build = new FormBody.Builder().add("userId", myApplication.userId + "").add("token", myApplication.token).build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/myInfo", build, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showNetErrorToast(requireContext()); });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("status") == 1) {
                        activity.runOnUiThread(() -> {
                            if (!isAdded()) return;
                            try {
                                JSONObject data = jsonObject.getJSONObject("data");
                                // Glide's load is posted to the UI thread and guarded by isAdded,
                                // so it never targets a detached fragment's view.
                                Glide.with(requireContext()).applyDefaultRequestOptions(Config.options).load(data.optString("headImage")).into(headImage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                } catch (Exception e) {
                    activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showJsonErrorToast(requireContext()); });
                }
            }
        });

    }
}
