/*
 * Builds the shop screen's tabs from a group list that the server returns. onCreateView binds the
 * pager and tab views, reads the user id and token from the application object, then posts the
 * group request. The callback parses the JSON and switches to the UI thread. If the fragment is
 * still added, it creates one child fragment per group and installs them in the ViewPager, then
 * relabels the tabs from the same array. When the status is not 1, the server message is shown in
 * the language chosen by the stored "lang" setting.
 */
package com.welvetra.iconnect.ui.shop;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商城
 */
public class ShopMainFragment2 extends Fragment {
    /**
     * Child pages in the same order as the server's "data" array, so tab i and page i describe the
     * same group; cleared and refilled on each successful response.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    TabLayout tabLayout;
    private ViewPager viewPager;
    private MyApplication myApplication;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_main, container, false);
        initView(view);
        // myApplication must be set before sendForGroupShop, because the request body reads userId
        // and token from it; initView runs first so the callback finds viewPager and tabLayout
        // bound.
        myApplication = (MyApplication)requireActivity().getApplication();
        sendForGroupShop();
        return view;
    }

    private void sendForGroupShop() {
        // userId is turned into text by concatenation with ""; both callback methods reach views
        // and toasts only through runOnUiThread.
        OkhttpUtil.use("https://203.0.113.10/battery/app/allGroupShop", new FormBody.Builder().add("userId", myApplication.userId + "").add("token", myApplication.token).build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FragmentActivity activity = getActivity();
                // A null activity means the fragment is detached, so the result is dropped without
                // a toast.
                if (activity == null) return;
                e.printStackTrace();
                // isAdded is checked again inside the runnable because the fragment can detach
                // between posting and running, and requireContext would throw then.
                activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showNetErrorToast(requireContext()); });
            }

            @Override
            public void onResponse(Call call, Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                try {
                    assert response.body() != null;
                    String res = response.body().string();
                    Log.e("allGroupShop", res);
                    // A body that is not valid JSON throws here and goes to the outer catch, which
                    // shows the JSON error toast.
                    JSONObject object = new JSONObject(res);

                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        // optInt gives 0 when "status" is absent, so a reply without it takes the
                        // message branch.
                        if (object.optInt("status") == 1) {
                                try {
                                    JSONArray array = object.getJSONArray("data");
                                    fragments.clear();
                                    for (int i = 0; i < array.length(); i++) {
                                        int id = array.getJSONObject(i).getInt("id");
                                        // An id of -1 marks the recommendation page; for example
                                        // data [{id:-1},{id:5}] gives ShopRecommendFragment
                                        // followed by ShopFragment(5).
                                        if (id == -1)
                                            fragments.add(new ShopRecommendFragment());
                                        else
                                            fragments.add(new ShopFragment(id));
                                    }
                                    // The offscreen limit equals the group count, so every page is
                                    // kept alive once created.
                                    viewPager.setOffscreenPageLimit(array.length());
                                    viewPager.setAdapter(new MyPagerAdapter(fragments, getChildFragmentManager()));

                                    // setupWithViewPager fills tabs from the adapter's page
                                    // titles, so removeAllTabs must come after it; the loop then
                                    // adds tabs with the server names in the same order as the
                                    // pages.
                                    tabLayout.setupWithViewPager(viewPager);
                                    tabLayout.removeAllTabs();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object1 = array.getJSONObject(i);
                                        String name = object1.getString("name");
                                        // For the -1 group the server name is replaced by the
                                        // localized recommend string.
                                        if (object1.getInt("id") == -1)
                                            name = getString(R.string.recommend);
                                        Log.e("1111111111", name);
                                        tabLayout.addTab(tabLayout.newTab().setText(name));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                        }else {

                            String msg;
                            // A "lang" value of 1 picks "msg", any other value picks "englishMsg";
                            // optString returns "" when the key is absent, and then no toast is
                            // shown.
                            if (AppUtils.getInt(getActivity(), "lang") == 1) {
                                msg = object.optString("msg");
                            } else {
                                msg = object.optString("englishMsg");
                            }
                            if (!msg.equals(""))
                                ToastUtil.showToast(requireContext(), msg);
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached when reading the body or parsing the JSON throws.
                    activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showJsonErrorToast(requireContext()); });

                }
            }
        });
    }

    private void initView(View view) {

        viewPager = view.findViewById(R.id.view_pager);
        tabLayout = view.findViewById(R.id.tabLayout);

    }

}
