/*
 * Builds a tab strip of content groups from the server and swaps one ContentFragment per group
 * into a single container. The group reply fills ids in server order, which maps a tab position to
 * a group id, and enters each id into fragments with no page yet. A page is created only the first
 * time its group is selected; after that it is shown again while the others are hidden. Each
 * successful group reply replaces the old pages, ids and tabs as a whole.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentMainFragment extends Fragment {

    TabLayout tabLayout;
    private FragmentManager fragmentManager;
    private MyApplication myApplication;

    /**
     * Maps a group id to its page; a null value means the group is known but its page has not been
     * created yet, so hideFragment and the removal loop skip it.
     */
    private final Map<Integer, Fragment> fragments = new HashMap<>();

    /**
     * Group ids in reply order; index i holds the id for tab position i.
     */
    private final List<Integer> ids = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_content_main, container, false);
        fragmentManager = getChildFragmentManager(); // the group pages live and die with this screen
        initView(root);
        myApplication = (MyApplication) requireActivity().getApplication();
        sendForContentGroup();
        return root;
    }

    //获取内容分类
    private void sendForContentGroup() {
        // Unlike the per-group pages, this request shows no loading dialog; a failure only shows a
        // toast and leaves the current tabs in place.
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
                                // getJSONArray and the other get methods throw on missing or
                                // mistyped keys; the catch below only logs, and steps already
                                // done, such as removing the old pages, stay done.
                                JSONArray array = json.getJSONArray("data");
                                // The previous group pages outlive a recreated view: remove them before the new ones come
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                for (Fragment fragment : fragments.values()) if (fragment != null) transaction.remove(fragment);
                                transaction.commit();
                                fragments.clear();
                                ids.clear();
                                // ids and the map are filled before any tab is added, so a
                                // tab-selection callback fired while tabs are being added can
                                // already look up its id.
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    int id = object.getInt("id");
                                    ids.add(id);
                                    fragments.put(id, null);
                                }
                                tabLayout.removeAllTabs();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject type = array.getJSONObject(i);
                                    String name = type.getString("name");
                                    // The group with id -1 is labelled with the local recommend
                                    // string in place of its server name.
                                    if (type.getInt("id") == -1) {
                                        name = getString(R.string.recommend);
                                    }
                                    tabLayout.addTab(tabLayout.newTab().setText(name));
                                }
                                // Opens the first group; with an empty data array, ids.get(0)
                                // throws, and the catch leaves the screen without tabs or pages.
                                selectFragment(ids.get(0));
                            } catch (Exception e) {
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

    //初始化控件以及界面
    private void initView(View root) {
        tabLayout = root.findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Uses the selected tab's position to pick from ids, which relies on the tabs and
                // ids being built in the same order.
                selectFragment(ids.get(tabLayout.getSelectedTabPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    //选择界面
    private void selectFragment(int id) {
        // Hiding every existing page, then adding or showing one page, all in one transaction,
        // leaves only the chosen page visible.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragment(transaction);
        Fragment fragment = fragments.get(id);
        if (fragment == null) {
            // The new page sends its first content request when its view is created, so each group
            // loads once, on its first selection, and keeps its items while hidden.
            fragment = new ContentFragment(id);
            fragments.put(id, fragment);
            transaction.add(R.id.fragment_contain, fragment);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
    }

    //隐藏界面
    private void hideFragment(FragmentTransaction transaction) {
        Set<Integer> set = fragments.keySet();
        Iterator<Integer> iterator = set.iterator();
        // The loop runs once per entry and takes one key per turn, so it visits each key once;
        // pages not created yet are null and skipped.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(iterator.next());
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
    }
}
