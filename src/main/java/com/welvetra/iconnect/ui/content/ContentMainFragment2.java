/*
 * Builds content-group tabs from the server over a ViewPager whose pages are ContentFragment
 * instances, one per group. map keeps the page made for each group id across group requests, so a
 * group seen again reuses its fragment. fragments holds the current pages in reply order and is
 * what the pager adapter receives. Tabs are added in that same order, so a tab position and a page
 * position point to the same group.
 */
package com.welvetra.iconnect.ui.content;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.adapter.MyPagerAdapter;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentMainFragment2 extends Fragment {
    private ViewPager viewPager;
    TabLayout tabLayout;
    private MyApplication myApplication;
    /**
     * Maps a group id to its page; entries are only added, never removed, so a group missing from
     * one reply keeps its fragment for a later one.
     */
    private final Map<Integer, Fragment> map = new HashMap<>();
    /**
     * Current pages in reply order, rebuilt on every successful group reply.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_shop_main, container, false);
        initView(root);
        myApplication = (MyApplication) requireActivity().getApplication();
        sendForContentGroup();
        return root;
    }

    //获取内容分类
    private void sendForContentGroup() {
        // A failure or a malformed reply only shows a toast; the pager keeps its previous pages.
        OkhttpUtil.use("https://203.0.113.1/battery/app/allContentGroup", new FormBody.Builder()
                .add("userId", myApplication.userId + "")
                .add("token", myApplication.token)
                .build(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                e.printStackTrace();
                activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showNetErrorToast(requireContext()); });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                try {
                    String data = response.body().string();
                    Log.e("allGroupShop", data);
                    JSONObject json = new JSONObject(data);
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        if (json.optInt("status") == 1) {
                            try {
                                JSONArray array = json.getJSONArray("data");
                                for (Fragment fragment : fragments) {
                                    fragment.onDestroy();
                                }
                                viewPager.removeAllViews();
                                fragments.clear();
                                for (int i = 0; i < array.length(); i++) {//遍历内容分类
                                    JSONObject object = array.getJSONObject(i);
                                    int id = object.getInt("id");
                                    // A new page is created only for an id not seen before;
                                    // otherwise the cached page is reused.
                                    if (!map.containsKey(id)) {
                                        ContentFragment fragment = new ContentFragment(id);//创建分类内容的界面
                                        map.put(id, fragment);
                                    }
                                    fragments.add(map.get(id));//从缓存中获取就不用每次都创建
                                }
                                // With the limit equal to the page count, the pager keeps every
                                // page alive, so each group's ContentFragment creates its view and
                                // sends its first request once the adapter is set, not when its
                                // tab is first opened.
                                viewPager.setOffscreenPageLimit(array.length());
                                // The adapter is given the child fragment manager, so the pages
                                // are managed under this fragment.
                                viewPager.setAdapter(new MyPagerAdapter(fragments, getChildFragmentManager()));
                                // setupWithViewPager links tab selection with page changes; the
                                // tabs it creates are then replaced below by tabs named from the
                                // reply, in the same order as fragments.
                                tabLayout.setupWithViewPager(viewPager);
                                tabLayout.removeAllTabs();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject type = array.getJSONObject(i);
                                    String name = type.getString("name");
                                    // The group with id -1 is shown with the local recommend
                                    // string.
                                    if (type.getInt("id") == -1) {
                                        name = getString(R.string.recommend);
                                    }
                                    tabLayout.addTab(tabLayout.newTab().setText(name));
                                }
                            } catch (Exception e) {
                                // The get methods throw on missing keys; the error is only logged,
                                // and the parts of the rebuild already done stay done.
                                e.printStackTrace();
                            }
                        } else {
                            String msg;
                            if (AppUtils.getInt(getActivity(), "lang") == 1) {
                                msg = json.optString("msg");
                            } else {
                                msg = json.optString("englishMsg");
                            }
                            // An empty message shows no toast.
                            if (!msg.equals("")) {
                                ToastUtil.showToast(requireContext(), msg);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showJsonErrorToast(requireContext()); });
                }
            }
        });
    }

    //初始化
    private void initView(View root) {
        viewPager = root.findViewById(R.id.view_pager);
        tabLayout = root.findViewById(R.id.tabLayout);
    }
}
