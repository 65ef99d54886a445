/*
 * Shows a ShopItem passed as the "info" extra: an image, six spec values, and an underlined link
 * that opens WebActivity. After a 100 ms delay, a one-shot Timer reads the size of the background
 * image. It then sizes and positions the design image and its shadow in proportion to that size,
 * on the UI thread.
 */
package com.welvetra.iconnect;

import android.content.Intent;
import android.graphics.Paint;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.welvetra.iconnect.bean.ShopItem;
import com.welvetra.iconnect.utils.AppUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DesignDetailActivity extends BaseActivity {

    @Override
    protected void setView() {
        setContentView(R.layout.activity_design_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.system_config);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(view -> {
            finish();
        });

        // The item is assumed to be present, because every setText and the click listener
        // dereference it.
        ShopItem info = (ShopItem) getIntent().getSerializableExtra("info");
        TextView tv_detail = findViewById(R.id.tv_detail);
        tv_detail.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_detail.getPaint().setAntiAlias(true);//抗锯齿
        tv_detail.setOnClickListener(view -> {
            int lang = AppUtils.getInt(this, "lang");
            Intent intent = new Intent(this, WebActivity.class);
            // With lang 1 the link gets cen=0, and with any other value it gets cen=1. The current
            // time in milliseconds is added as t, so every click yields a different URL. Both are
            // appended with "&", so the item's URL is expected to carry a query string already.
            intent.putExtra("url", info.getUrl()+"&cen="+(lang==1 ? 0:1)+"&t="+new Date().getTime());
            intent.putExtra("title",info.getTitle());
            startActivity(intent);
        });
        ImageView iv_design = findViewById(R.id.iv_design);
        Glide.with(this).applyDefaultRequestOptions(Config.options).load(info.getImage()).into(iv_design);
        TextView tv_pv_power = findViewById(R.id.tv_pv_power);
        tv_pv_power.setText(info.getBatteryBoard());
        TextView tv_vmp_scope = findViewById(R.id.tv_vmp_scope);
        tv_vmp_scope.setText(info.getVmp());
        TextView tv_controller_model = findViewById(R.id.tv_controller_model);
        tv_controller_model.setText(info.getControllerModel());
        TextView tv_dc_load_power = findViewById(R.id.tv_dc_load_power);
        tv_dc_load_power.setText(info.getLoadPower());
        TextView tv_battery_capacity = findViewById(R.id.tv_battery_capacity);
        tv_battery_capacity.setText(info.getBatteryCapacity());
        TextView tv_dc_ac_power = findViewById(R.id.tv_dc_ac_power);
        tv_dc_ac_power.setText(info.getInverterPower());

        ImageView iv_design_bg = findViewById(R.id.iv_design_bg);

        ImageView iv_shadow = findViewById(R.id.iv_shadow);
        // The delay gives layout time to measure the background. If it has not been measured yet,
        // width and height are 0 and both images get zero size.
        Timer timer = new Timer();
        // Position the image over the background once its size is known
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int width = iv_design_bg.getWidth();
                int height = iv_design_bg.getHeight();
                // Fixed numbers are scaled by width/742 and height/428. For a 1484 by 856
                // background: left is 566, top is 56, layWidth is 366 and layHeight is 450.
                int left = (int) ((width/742.0)*283);
                int top = (int) ((height/428.0)*28);
                // The TimerTask runs on the timer's own thread, so the layout changes are posted
                // to the UI thread.
                runOnUiThread(() -> {
                    int layWidth = (int) ((width/742.0)*183);
                    int layHeight = (int) ((height/428.0)*225);
                    RelativeLayout.LayoutParams cl = new RelativeLayout.LayoutParams(layWidth, layHeight);
                    // The shadow gets only the start margin, while the design image below also
                    // gets the top margin.
                    cl.setMarginStart(left);
                    iv_shadow.setLayoutParams(cl);

                    RelativeLayout.LayoutParams cl2 = new RelativeLayout.LayoutParams(layWidth, layHeight);
                    cl2.setMarginStart(left);
                    cl2.topMargin = top;
                    iv_design.setLayoutParams(cl2);
                });
                System.out.println("iv_design_bg----"+iv_design_bg.getWidth());
                timer.cancel(); // one run only: end the timer's thread
            }
        }, 100);

    }
}
