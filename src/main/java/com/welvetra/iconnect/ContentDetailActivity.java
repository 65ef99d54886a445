/*
 * Shows a web page and plays a video on one screen, with the page URL, video URL, title and
 * description all taken from the launching Intent. setView first copies the stored userId and
 * token from the "userinfo" preferences into the WebView cookie store for the page's host. It then
 * configures the WebView and toolbar and loads the page, and only after that attaches a controller
 * to the video view and starts it. From then on the video view follows the activity lifecycle: it
 * resumes, pauses and is released along with the activity.
 */
package com.welvetra.iconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videoplayer.player.VideoView;
import com.welvetra.iconnect.utils.LangUtils;

import java.net.URL;

import okhttp3.Cookie;

public class ContentDetailActivity extends BaseActivity {

    private VideoView videoView;
    private WebView webView;
    private String url;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_content_detail);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // If the "url" extra is missing, new URL below throws, no cookies are written, and
        // initView skips loading the page.
        url = getIntent().getStringExtra("url");
        // The sync manager has to exist before the pre-Lollipop branch calls
        // CookieSyncManager.getInstance().sync().
        CookieSyncManager.createInstance(this);
        CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.setAcceptCookie(true);
        // Session cookies left from earlier screens are cleared before the new userId and token
        // are written.
        mCookieManager.removeSessionCookie();
        //将cookie同步到WebView
        SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
        try {
            URL u = new URL(url);
            // hostOnlyDomain sets the cookie domain to the URL's host, so the string written below
            // has the form "userId=<n>;domain=<host>;path=/". If no user id is stored, the value
            // is "0".
            Cookie userIdCookie = new Cookie.Builder().hostOnlyDomain(u.getHost()).name("userId").value(sp.getInt("userId", 0)+"").build();
            mCookieManager.setCookie(url, userIdCookie.name() + "=" + userIdCookie.value() + ";domain=" + userIdCookie.domain() + ";path=/");
            // Cookie.Builder checks the name and value, and build throws on an invalid value; the
            // catch then skips the flush.
            Cookie tokenCookie = new Cookie.Builder().hostOnlyDomain(u.getHost()).name("token").value(sp.getString("token", "")).build();
            mCookieManager.setCookie(url, tokenCookie.name() + "=" + tokenCookie.value() + ";domain=" + tokenCookie.domain() + ";path=/");

            // On API 21 and later, flush persists the cookies. Older versions go through the sync
            // manager created above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mCookieManager.flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }

        } catch (Exception e) {
            // Any failure is only printed, and the page still loads afterwards, without the
            // cookies.
            e.printStackTrace();
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // initView loads the URL, so it has to run after the cookies are written.
        initView();
        initVideo(getIntent().getStringExtra("video"));
    }

    /**
     * Starts playback at once. The description view is filled only when the "description" extra is
     * present; otherwise it keeps its layout text.
     */
    private void initVideo(String video){
        StandardVideoController controller = new StandardVideoController(this);
        controller.addDefaultControlComponent(getIntent().getStringExtra("title"), false);
        String description = getIntent().getStringExtra("description");
        if (description!=null){
            TextView tvDescription = findViewById(R.id.tvDescription);
            tvDescription.setText(description);
        }
        videoView = findViewById(R.id.video_view);
        videoView.setUrl(video);
        videoView.setVideoController(controller); //设置控制器
        videoView.start();
    }


    private void initView(){
        StandardVideoController controller = new StandardVideoController(this);
        controller.addDefaultControlComponent(getIntent().getStringExtra("title"), false);
        webView = findViewById(R.id.web_view);
        setWebSetting();
        // A null URL leaves the WebView empty instead of loading.
        if (url!=null){
            webView.loadUrl(url);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.play_video);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(view -> {
            finish();
        });
    }

    /**
     * 对WebSetting进行了设置
     */
    private void setWebSetting() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);//设置此属性，可任意比例缩放
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);// 设置内置的缩放控件
        webSettings.setDisplayZoomControls(false);// 隐藏原生的缩放控件
        // LOAD_CACHE_ELSE_NETWORK uses any cached copy even if it is stale, so the network is used
        // only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
    }


    @Override
    public void onBackPressed() {
        // While the video is full screen, back leaves full screen and releases the orientation
        // lock instead of closing the activity.
        if (videoView.isFullScreen()) {
            videoView.stopFullScreen();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        videoView.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the player before the activity is torn down, after the pause in onPause.
        videoView.release();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity goes through the context returned by
        // LangUtils.configWrap.
        super.attachBaseContext(LangUtils.configWrap(newBase));
    }
}
