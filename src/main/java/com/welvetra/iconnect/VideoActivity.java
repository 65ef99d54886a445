/*
 * Plays the video at the "url" intent extra in a VideoView with the library's standard controller,
 * titled by the "title" extra, and shows the optional "description" extra as text below it. The
 * activity's resume, pause and destroy callbacks are forwarded to the player, and Back first
 * leaves full screen. Its context is wrapped by LangUtils before any view exists.
 */
package com.welvetra.iconnect;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videoplayer.player.VideoView;
import com.welvetra.iconnect.utils.LangUtils;

public class VideoActivity extends BaseActivity {
    private VideoView videoView;
    private String url;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_video);
        // Turns on hardware acceleration for this window only.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        url = getIntent().getStringExtra("url");
        initView();

    }

    private void initView() {
        StandardVideoController controller = new StandardVideoController(this);
        controller.addDefaultControlComponent(getIntent().getStringExtra("title"), false);
        String description = getIntent().getStringExtra("description");
        // Without a description, the TextView keeps the text from its layout.
        if (description != null) {
            TextView tvDescription = findViewById(R.id.tvDescription);
            tvDescription.setText(description);
        }
        videoView = findViewById(R.id.video_view);
        videoView.setUrl(url);
        videoView.setVideoController(controller);
        videoView.start();
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv_title = findViewById(R.id.toolbar_title);
        tv_title.setText(getResources().getString(R.string.play_video));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    @Override
    public void onBackPressed() {
        // In full screen, Back only leaves full screen and clears the forced orientation; a second
        // press closes the activity.
        if (videoView.isFullScreen()) {
            videoView.stopFullScreen();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            return;
        }
        super.onBackPressed();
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
        // Releases the player before the activity is torn down.
        videoView.release();
        super.onDestroy();
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context is attached before any resource lookup, so every string on this
        // screen comes through it.
        super.attachBaseContext(LangUtils.configWrap(newBase));
    }
}
