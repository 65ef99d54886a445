/*
 * Entry splash that shows a cached advertisement image for three seconds before moving to
 * CloudActivity. Each onResume re-reads the advertisement JSON saved in the userinfo preferences.
 * It then either skips straight to CloudActivity or shows the image and starts a Timer; onPause
 * cancels that Timer so a backgrounded screen does not jump. Tapping the image opens WebActivity
 * with request code 6666, and returning from it with a cancelled result also ends in jump.
 * attachBaseContext seeds the stored language from the device locale when none is saved yet.
 */
package com.welvetra.iconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.LangUtils;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AdvertiseActivity extends BaseActivity {
    private Timer timer;
    private String url;
    private TextView tvJump;
    private ImageView imageView;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_advertise);
        tvJump = findViewById(R.id.jump);
        imageView = findViewById(R.id.image);
        tvJump.setOnClickListener(v -> jump());
        imageView.setOnClickListener(v -> {
            int lang = AppUtils.getInt(this, "lang");
            Intent intent = new Intent(this, WebActivity.class);
            // cen is 0 for lang 1 and 1 otherwise, and t adds the current time in milliseconds,
            // e.g. url "...?id=3" with lang 1 becomes "...?id=3&cen=0&t=<millis>"; url is assigned
            // in sendForAdvertise when the image is shown.
            intent.putExtra("url", url + "&cen=" + (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
            startActivityForResult(intent,6666);
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("1111111111",""+resultCode);
        // WebActivity returns RESULT_CANCELED when it finishes without setting a
        // result. Leaving the web page then continues to CloudActivity.
        if (resultCode == RESULT_CANCELED && requestCode == 6666){
            jump();
        }
    }

    /**
     * Every exit path funnels here: CloudActivity is started and this activity finished, so back
     * navigation does not return to the advertisement.
     */
    private void jump() {
        startActivity(new Intent(this, CloudActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendForAdvertise();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause stops the pending three-second jump, and the next onResume schedules
        // a fresh one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void sendForAdvertise() {
        String advertise = getSharedPreferences("userinfo", MODE_PRIVATE).getString("advertise", "");
        // An empty string means no advertisement was saved, so the screen is skipped at once.
        if (advertise.equals("")) {
            jump();
            return;
        }
        try {
            JSONObject advertobj = new JSONObject(advertise);
            JSONObject obj = advertobj.getJSONObject("data");
            // A showAdvertisement of 2 or an empty image URL also skips; missing keys or bad JSON
            // throw and reach the catch, which skips too.
            if (obj.getInt("showAdvertisement") == 2 || obj.getString("image").equals("")) {
                jump();
            } else {
                url = obj.getString("url");
                tvJump.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                Glide.with(this).applyDefaultRequestOptions(Config.options).load(obj.getString("image")).into((ImageView) findViewById(R.id.image));
                // Any earlier Timer is cancelled before a new one is made, so only one pending
                // jump exists.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's background thread, so the jump is
                        // posted to the UI thread; 3000 is the delay in milliseconds.
                        runOnUiThread(() -> jump());
                    }
                }, 3000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            jump();
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        int iLang = AppUtils.getInt(newBase,"lang");
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N?
                LocaleList.getDefault().get(0):Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        System.out.println("Entry activity locale:" +  language +
                " country:" +  country +
                " iLang:" +  iLang
        );
        // A saved lang of 0 means none is set yet: a "zh" locale stores 1 and any other language
        // stores 2, e.g. en-US stores 2.
        if (iLang == 0) {
            if("zh".equals(language)) {
                System.out.println("Entry activity set lang zh");
                AppUtils.saveInt(newBase,"lang",1);
            } else {
                System.out.println("Entry activity set lang en");
                AppUtils.saveInt(newBase,"lang",2);
            }
        }

        super.attachBaseContext(LangUtils.configWrap(newBase));
    }
}
