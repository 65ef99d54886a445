/*
 * Shows the app's home screen. Two tiles open the Bluetooth and cloud screens, and a ViewPager
 * carousel of promotional images with a row of dot indicators sits beside a single banner image.
 * Both image sets come from HTTP requests whose callbacks post their UI changes through
 * runOnUiThread. The banner is requested once in setView, while the carousel is reloaded on every
 * onResume. Carousel state lives in three index-aligned lists plus advertisePosition, which the
 * page listener, the tap handler and the auto-scroll timer all update on the main thread. Before
 * any of this, attachBaseContext saves a language choice on first launch and wraps the context.
 */
package com.welvetra.iconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.azhon.appupdate.config.UpdateConfiguration;
import com.azhon.appupdate.listener.OnButtonClickListener;
import com.azhon.appupdate.listener.OnDownloadListenerAdapter;
import com.azhon.appupdate.manager.DownloadManager;
import com.bumptech.glide.Glide;
import com.welvetra.iconnect.adapter.MyViewPagerAdapter;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.LangUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnButtonClickListener so it can be handed to the update library's configuration in
 * downLoadApp and receive onButtonClick.
 */
public class EntryActivity extends BaseActivity implements OnButtonClickListener {
    private ViewPager viewPager;
    private LinearLayout llBottom;

    /**
     * Carousel pages, one per photo in the last carousel response; page i here pairs with dot i in
     * bottom.
     */
    private final ArrayList<ImageView> images = new ArrayList<>();
    /**
     * Indicator dots, created in the same loop as images so a page position also indexes its dot
     * in onPageSelected.
     */
    private final ArrayList<ImageView> bottom = new ArrayList<>();
    /**
     * Click-through URLs from the response's details array, matched to pages by index; it can be
     * shorter than images, which is why the tap handler checks its size.
     */
    private final ArrayList<String> urls = new ArrayList<>();

    /**
     * Holds the library's download manager from the last downLoadApp call.
     */
    private DownloadManager manager;
    /**
     * Index of the page currently shown, or -1 when the carousel has no pages.
     */
    int advertisePosition = -1;

    /**
     * Non-null only while the activity is resumed: onResume creates it and onPause cancels and
     * clears it.
     */
    private Timer timer;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_entry);
        viewPager = findViewById(R.id.view_pager);
        llBottom = findViewById(R.id.ll_bottom);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(R.string.app_title_name);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        // The two tiles for the connection modes only launch their screens; nothing is expected
        // back.
        findViewById(R.id.rl_bluetooth).setOnClickListener(v -> {
            startActivity(new Intent(EntryActivity.this, MainActivity.class));
        });
        findViewById(R.id.rl_cloud).setOnClickListener(v -> {
            startActivity(new Intent(EntryActivity.this, CloudActivity.class));
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Resets every dot to gray, then marks only the selected page's dot.
                for (ImageView imageView : bottom) {
                    imageView.setImageResource(R.drawable.point_gray);
                }
                // Recording the position here lets the timer continue from a page the user swiped
                // to, not from its own last step.
                advertisePosition = position;
                bottom.get(advertisePosition).setImageResource(R.drawable.point_normal);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Treats a touch as a tap when ACTION_UP arrives less than 100 ms after ACTION_DOWN;
        // slower touches only scroll the pager.
        viewPager.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                downTime = System.currentTimeMillis();
            }
            // The urls bound check skips pages with no details entry, and the >= 0 check covers an
            // empty carousel.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP &&
                    System.currentTimeMillis() - downTime < 100
                    && advertisePosition >= 0 && advertisePosition < urls.size()) {
                //通知用户,点击事件
                int lang = AppUtils.getInt(this, "lang");
                Intent intent = new Intent(this, WebActivity.class);
                // Appends cen=0 when the stored lang is 1 and cen=1 otherwise, plus the current
                // epoch milliseconds; e.g. lang 2 at time 1000 gives url + "&cen=1&t=1000". The
                // parameters start with &, so the base URL is expected to carry a query string
                // already.
                intent.putExtra("url",
                        urls.get(advertisePosition) + "&cen=" + (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
                startActivity(intent);
            }
            // Returning false leaves the event unconsumed, so the ViewPager still handles swipes.
            return false;
        });

        // The banner is requested once per creation, unlike the carousel, which reloads in
        // onResume.
        sendForAdvertise();
    }

    /**
     * Time of the last ACTION_DOWN on the pager, read on ACTION_UP to measure how long the touch
     * lasted.
     */
    private long downTime = 0L;

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the carousel on every resume, rebuilding the pages and resetting the position to
        // the first page.
        sendForNewGoodsAdvertisement();
        // The null check stops a second timer from starting if onResume runs again without an
        // onPause in between.
        if (timer == null) {
            timer = new Timer();
            // The first tick fires at once, then every 6000 ms; the body is posted to the UI
            // thread because it moves the ViewPager.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        // Wraps after the last page: with 3 pages, position 2 becomes 0. When
                        // images is empty, size() - 1 is -1, so the position also becomes 0.
                        if (advertisePosition >= images.size() - 1) {
                            advertisePosition = 0;
                        } else {
                            advertisePosition++;
                        }
                        viewPager.setCurrentItem(advertisePosition);
                    });
                }
            }, 0, 6000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 离开页面时停止轮播，onResume 再重新开始
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared to let onResume
            // build a new one.
            timer.cancel();
            timer = null;
        }
    }

    //首次启动时根据系统语言保存语种
    @Override
    protected void attachBaseContext(Context newBase) {
        // A stored 0 is treated as no choice yet, so the system language is consulted only on that
        // run; once 1 or 2 is saved it is left alone.
        int iLang = AppUtils.getInt(newBase, "lang");
        Locale loc;
        // From API 24 the first entry of the user's locale list is used; older versions offer only
        // a single default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            loc = LocaleList.getDefault().get(0);
        } else {
            loc = Locale.getDefault();
        }
        String lang = loc.getLanguage();
        System.out.println("Entry activity locale:" + lang + " country:" + loc.getCountry() + " iLang:" + iLang);
        // Any Chinese variant maps to 1 and every other language to 2; e.g. a zh-TW device saves 1
        // and an fr-FR device saves 2.
        if (iLang == 0) {
            if ("zh".equals(lang)) {
                System.out.println("Entry activity set lang zh");
                AppUtils.saveInt(newBase, "lang", 1);
            } else {
                System.out.println("Entry activity set lang en");
                AppUtils.saveInt(newBase, "lang", 2);
            }
        }
        super.attachBaseContext(LangUtils.configWrap(newBase));
    }

    //发送请求更新版本
    private void sendForCheckUpdate() {
        // Posts an empty form; the reply's data object carries the remote version and the url used
        // for downloading.
        OkhttpUtil.use("https://203.0.113.10/battery/app/checkUpdate", new FormBody.Builder().build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    JSONObject object = new JSONObject(result);
                    Log.e("11111111111", object.toString());

                    // Prefixing with "" turns a null versionName into the string "null", so the
                    // equals call below cannot throw.
                    String local_version = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    Log.e("local_version", local_version);
                    runOnUiThread(() -> {
                        // A status of 1 is the success flag checked by each request in this
                        // activity; any other status is ignored.
                        if (object.optInt("status") == 1) {
                            JSONObject data = object.optJSONObject("data");
                            if (data == null) return;
                            String remote_version = "" + data.optString("version");
                            Log.e("remove_version", remote_version);
                            // Any difference triggers the prompt, not only a newer remote version;
                            // e.g. local 1.2 and remote 1.1 still show the dialog.
                            if (!local_version.equals(remote_version)) {
                                // The button labeled confirm starts downLoadApp with the same data
                                // object; the other button only dismisses.
                                AlertDialog dialog = new AlertDialog.Builder(EntryActivity.this)
                                        .setMessage(R.string.version_tig)
                                        .setPositiveButton(R.string.cancel, (dialog1, which) -> {
                                            dialog1.dismiss();
                                        }).setNegativeButton(R.string.confirm, (dialog1, which) -> {
                                            dialog1.dismiss();
                                            downLoadApp(data);
                                        }).create();
                                dialog.show();
                                // After show(), the dialog is widened to 95% of the display width;
                                // e.g. a 1080 px wide display gives 1026 px.
                                Window dialogWindow = dialog.getWindow();
                                Display d = EntryActivity.this.getWindowManager().getDefaultDisplay();
                                WindowManager.LayoutParams p = dialogWindow.getAttributes();
                                p.width = (int) (d.getWidth() * 0.95);
                                p.gravity = Gravity.CENTER;
                                dialogWindow.setAttributes(p);
                            } else {
                                System.out.println("local_version:" + local_version + " remove_version:" + remote_version);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //更新app
    private void downLoadApp(JSONObject data) {

        // Forced upgrade is turned on and this activity is registered for the update dialog's
        // button clicks.
        UpdateConfiguration configuration = new UpdateConfiguration()
                .setEnableLog(true)
                .setJumpInstallPage(true)
                .setDialogButtonTextColor(Color.WHITE)
                .setShowNotification(true)
                .setShowBgdToast(false)
                .setForcedUpgrade(true)
                .setButtonClickListener(this)
                .setOnDownloadListener(listenerAdapter);
        // getInstance returns the library's manager, which is configured here before download()
        // starts.
        manager = DownloadManager.getInstance(this);
        String content = getString(R.string.version_tig);
        // optString gives an empty string when data has no url key.
        String url = data.optString("url");
        System.out.println("content:" + content + " url:" + url);
        manager.setApkName("app.apk")
                .setApkUrl(url)
                .setSmallIcon(R.mipmap.iconapp)
                .setShowNewerToast(true)
                .setConfiguration(configuration)
                .setApkDescription(content)
                .download();
    }

    /**
     * Only the progress callback is overridden, and its body is empty, so download progress has no
     * effect here.
     */
    private final OnDownloadListenerAdapter listenerAdapter = new OnDownloadListenerAdapter() {
        @Override
        public void downloading(int max, int progress) {
        }
    };

    @Override
    public void onButtonClick(int id) {
        Log.e("TAG onButtonClick", String.valueOf(id));
        // Only button id 0 shows the starting toast; other ids are just logged.
        if (id == 0) {
            ToastUtil.showToast(EntryActivity.this, getResources().getString(R.string.update_starting));
        }
    }

    //发送请求广告
    private void sendForNewGoodsAdvertisement() {
        OkhttpUtil.use("https://203.0.113.10/battery/app/newGoodsAdvertisement", new FormBody.Builder().build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    Log.e("newGoodsAdvertisement", result);
                    JSONObject object = new JSONObject(result);
                    // A failed status or a missing data object leaves the current carousel as it
                    // is.
                    if (object.optInt("status") == 1) {
                        JSONObject data = object.optJSONObject("data");
                        if (data == null) return;
                        runOnUiThread(() -> {
                            // All three lists and the dot row are cleared together before
                            // rebuilding, so indices stay aligned across reloads.
                            images.clear();
                            bottom.clear();
                            urls.clear();
                            llBottom.removeAllViews();
                            try {
                                JSONArray photos = data.getJSONArray("photos");
                                for (int i = 0; i < photos.length(); i++) {
                                    ImageView view = new ImageView(EntryActivity.this);
                                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                                            , ViewGroup.LayoutParams.MATCH_PARENT));
                                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    // Each photo URL loads into its own page view with the default
                                    // options from Config.options.
                                    Glide.with(EntryActivity.this).applyDefaultRequestOptions(Config.options).load(photos.getString(i)).into(view);
                                    images.add(view);

                                    ImageView imageView = new ImageView(EntryActivity.this);
                                    // Each dot is 20×20 px with a 20 px left margin and starts
                                    // gray until its page is selected.
                                    LinearLayout.MarginLayoutParams layoutParams = new LinearLayout.MarginLayoutParams(20, 20);
                                    layoutParams.leftMargin = 20;
                                    imageView.setLayoutParams(layoutParams);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    imageView.setImageResource(R.drawable.point_gray);
                                    bottom.add(imageView);
                                    llBottom.addView(imageView);
                                }

                                // details is read after photos, so if photos parsing throws, urls
                                // stays empty and taps do nothing; if details throws, the pages
                                // still show.
                                JSONArray details = data.getJSONArray("details");
                                for (int i = 0; i < details.length(); i++) {
                                    urls.add(details.getString(i));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs even after a parse failure, using however many pages were
                            // built; 0 pages gives -1.
                            advertisePosition = images.size() == 0 ? -1 : 0;
                            // Retaining as many offscreen pages as there are images keeps each
                            // page's view alive while swiping.
                            viewPager.setOffscreenPageLimit(images.size());
                            // A new adapter is built from the rebuilt images list on each reload.
                            viewPager.setAdapter(new MyViewPagerAdapter(images));
                            // Marks the first dot directly, since every dot was just created gray.
                            if (advertisePosition != -1) bottom.get(advertisePosition).setImageResource(R.drawable.point_normal);
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //发送请求广告
    private void sendForAdvertise() {
        OkhttpUtil.use("https://203.0.113.10/battery/app/AppGoodsAdvertisement", new FormBody.Builder().build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    JSONObject object = new JSONObject(result);
                    Log.e("AppGoodsAdvertisement", object.toString());
                    // Any reply that parses as JSON is cached under advertise in the userinfo
                    // preferences before its status is checked, so a non-success reply also
                    // replaces the stored copy.
                    SharedPreferences.Editor editor = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
                    editor.putString("advertise", result);
                    editor.apply();
                    runOnUiThread(() -> {
                        if (object.optInt("status") == 1) {
                            try {
                                JSONObject data = object.getJSONObject("data");
                                // A showAdvertisement of 2 or an empty image string skips loading;
                                // a missing key makes getInt or getString throw, which is caught
                                // below and leaves the banner unchanged.
                                if (data.getInt("showAdvertisement") != 2 && !data.getString("image").equals("")){
                                    Glide.with(EntryActivity.this).applyDefaultRequestOptions(Config.options)
                                            .load(data.getString("image"))
                                            .into((ImageView) findViewById(R.id.image));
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
