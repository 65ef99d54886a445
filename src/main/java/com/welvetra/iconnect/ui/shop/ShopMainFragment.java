/*
 * Builds the shop's tab bar from the server's group list and shows one child fragment per group
 * below it. sendForGroupShop fetches the groups, removes earlier child fragments and tabs, records
 * the ids in tab order and opens the first group. Selecting a tab maps its position through ids to
 * a group id. Child fragments are created on first selection and afterwards only hidden and shown,
 * so each group keeps its loaded list while the user switches tabs.
 */
package com.welvetra.iconnect.ui.shop;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopMainFragment extends Fragment {

    private FragmentManager fragmentManager;
    TabLayout tabLayout;

    /**
     * Child fragment per group id; a null value means the group is known but its page has not been
     * opened yet.
     */
    private final Map<Integer, Fragment> fragments = new HashMap<>();

    /**
     * Group ids in tab order, so tab position i belongs to ids.get(i).
     */
    private final List<Integer> ids = new ArrayList<>();

    private MyApplication myApplication;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_main, container, false);
        fragmentManager = getChildFragmentManager(); // the group pages live and die with this screen
        initView(view);

        myApplication = (MyApplication) requireActivity().getApplication();

        sendForGroupShop();

        return view;
    }

    /**
     * Asks for the user's shop groups; status 1 rebuilds tabs and pages, any other status shows
     * the server message in the stored language.
     */
    private void sendForGroupShop() {
        OkhttpUtil.use("https://203.0.113.1/battery/app/allGroupShop", new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Callbacks run off the main thread and can outlive the fragment, so they stop
                // when there is no activity and check isAdded again on the UI thread.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                e.printStackTrace();
                activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showNetErrorToast(requireContext()); });
            }

            @Override
            public void onResponse(Call call, Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                try {
                    String result = response.body().string();
                    Log.e("allGroupShop", result);
                    JSONObject jsonObject = new JSONObject(result);
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        if (jsonObject.optInt("status") == 1) {
                            try {
                                JSONArray array = jsonObject.getJSONArray("data");
                                // The previous group pages outlive a recreated view: remove them before the new ones come
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                for (Fragment fragment : fragments.values()) if (fragment != null) transaction.remove(fragment);
                                transaction.commit();
                                fragments.clear();
                                ids.clear();
                                // Every id is entered before any tab is added, because adding the
                                // first tab selects it and the listener then looks its id up in
                                // ids.
                                for (int i = 0; i < array.length(); i++) {
                                    int id = array.getJSONObject(i).getInt("id");
                                    ids.add(id);
                                    fragments.put(id, null);
                                }
                                tabLayout.removeAllTabs();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    String name = object.getString("name");
                                    // The server's name for group -1 is replaced by the local
                                    // recommendation label.
                                    if (object.getInt("id") == -1)
                                        name = getString(R.string.recommend);
                                    Log.e("1111111111", name);
                                    tabLayout.addTab(tabLayout.newTab().setText(name));
                                }
                                // Opens the first group; if the tab listener already created its
                                // page, this only shows it again. An empty group list makes get(0)
                                // throw into the catch.
                                selectFragment(ids.get(0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            String msg;
                            if (AppUtils.getInt(getActivity(), "lang") == 1)
                                msg = jsonObject.optString("msg");
                            else
                                msg = jsonObject.optString("englishMsg");

                            if (!msg.equals(""))
                                ToastUtil.showToast(requireContext(), msg);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showJsonErrorToast(requireContext()); });
                }
            }
        });
    }

    private void initView(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Relies on tabs and ids being built in the same order.
                selectFragment(ids.get(tabLayout.getSelectedTabPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    /**
     * Hides every open page, then shows the page for id, creating it on first use and recording it
     * in fragments. Hiding and showing go in one transaction, so the switch is applied as a unit.
     */
    private void selectFragment(int id) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragment(transaction);
        Fragment fragment = fragments.get(id);
        if (fragment == null) {
            // Group -1 is the recommendation tab
            if (id == -1) {
                fragment = new ShopRecommendFragment();
                transaction.add(R.id.fragment_contain, fragment);
            } else {
                fragment = new ShopFragment(id);
                transaction.add(R.id.fragment_contain, fragment);
            }
            fragments.put(id, fragment);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
    }

    private void hideFragment(FragmentTransaction transaction) {

        for (Integer key : fragments.keySet()) {
            Fragment fragment = fragments.get(key);
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
    }
}
