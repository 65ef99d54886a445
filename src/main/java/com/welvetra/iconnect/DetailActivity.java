/*
 * Device detail screen for the DeviceItem passed as "deviceItem". It holds three pages (control,
 * note and setting), each built with the device id and MAC, in a ViewPager linked to a TabLayout
 * whose tabs use custom icon views. The settings icon opens SettingActivity with request code
 * 6666. A RESULT_OK reply updates the toolbar title and the group id. Result code 8888 closes this
 * screen.
 */
package com.welvetra.iconnect;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welvetra.iconnect.adapter.MyPagerAdapter;
import com.welvetra.iconnect.bean.DeviceItem;
import com.welvetra.iconnect.ui.control.ControlFragment;
import com.welvetra.iconnect.ui.note.NoteFragment;
import com.welvetra.iconnect.ui.setting.SettingFragment;

import java.util.ArrayList;

public class DetailActivity extends BaseActivity {

    private ImageView setting;
    private TextView toolbarTitle;
    private ViewPager viewPager;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private DeviceItem deviceItem;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_detail);
        // The extra must be present: initView dereferences it, and onActivityResult later updates
        // this same instance.
        deviceItem = (DeviceItem) getIntent().getSerializableExtra("deviceItem");
        initView();
        // The listener uses the setting field, so it is attached only after initView has assigned
        // it.
        initListener();
    }

    private void initView(){
        setting = findViewById(R.id.iv_setting);
        setting.setVisibility(View.VISIBLE);

        fragments.add(new ControlFragment(deviceItem.getId(),deviceItem.getMac()));
        fragments.add(new NoteFragment(deviceItem.getId(),deviceItem.getMac()));
        fragments.add(new SettingFragment(deviceItem.getId(),deviceItem.getMac()));

        viewPager = findViewById(R.id.view_pager);
        // With three pages, a limit of 3 keeps every page alive, so none is rebuilt when switching
        // tabs.
        viewPager.setOffscreenPageLimit(3);
        MyPagerAdapter viewPagerAdapter = new MyPagerAdapter(fragments, getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager creates tabs from the adapter. They are removed and replaced with
        // custom-view tabs, which must be added in the same order as the fragments list.
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setCustomView(tab_icon(R.string.title_control, R.drawable.ic_control_style)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(tab_icon(R.string.title_note, R.drawable.ic_date_style)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(tab_icon(R.string.title_setting, R.drawable.ic_setting_style)));


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(deviceItem.getTitle());
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(view -> {
            finish();
        });
    }

    //Item+图片视图
    private View tab_icon(int titleRes, int drawableRes) {
        // Inflated without a parent, so the root's layout params are not applied here; the tab
        // sizes the returned view.
        View view = LayoutInflater.from(this).inflate(R.layout.icon_view, null, false);
        TextView tabText = view.findViewById(R.id.tabtext);
        tabText.setSingleLine(true);
        tabText.setEllipsize(TextUtils.TruncateAt.END);
        tabText.setText(titleRes);
        ImageView tabIcon = view.findViewById(R.id.tabicon);
        tabIcon.setImageResource(drawableRes);
        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to request 6666 updates state. Result code 8888 finishes this
        // screen whatever the request code.
        if (resultCode == RESULT_OK){ //更新设备信息回调
            if (requestCode==6666){
                // The title changes only when "data" is returned. The group id keeps its current
                // value when "groupId" is absent.
                if (data.hasExtra("data")) toolbarTitle.setText(data.getStringExtra("data"));
                deviceItem.setGroupId(data.getIntExtra("groupId",deviceItem.getGroupId()));
            }
        }else if (resultCode == 8888){
            finish();
        }
    }

    private void initListener() {
        setting.setOnClickListener(view -> {
            Intent intent = new Intent(DetailActivity.this,SettingActivity.class);
            // The device goes along in the Intent. Changes come back only through the result data
            // handled in onActivityResult.
            intent.putExtra("deviceItem",deviceItem);
            startActivityForResult(intent,6666);
        });
    }


}
