/*
 * Shows the recommended goods as a grid with pull-to-refresh and load-more, above an advertisement
 * pager that rotates on its own. onCreateView binds the views, opens WebActivity on item clicks
 * and starts two independent requests whose replies can arrive in either order. sendForGoods and
 * its callback share the refresh, load and page fields; finish() resets the flags and ends the
 * loading UI. The ad request fills images, bottom and urls, and the page listener, the touch
 * listener and the timer all index these lists through advertisePosition. initView starts the
 * timer and onDestroyView cancels it.
 */
package com.welvetra.iconnect.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.welvetra.iconnect.CloudActivity;
import com.welvetra.iconnect.Config;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.WebActivity;
import com.welvetra.iconnect.adapter.ContentAdapter;
import com.welvetra.iconnect.adapter.MyViewPagerAdapter;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.ContentItem;
import com.welvetra.iconnect.ui.LoadingDialog;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopRecommendFragment extends Fragment {
    /**
     * One ImageView per ad photo; its size sets where the auto-rotation wraps back to 0.
     */
    private final ArrayList<ImageView> images = new ArrayList<>();
    /**
     * Indicator dots kept parallel to images, so onPageSelected can index them by page position.
     */
    private final ArrayList<ImageView> bottom = new ArrayList<>();
    /**
     * Detail links by ad index, filled from "details" separately from the photos; the tap handler
     * checks bounds against this list, not against images.
     */
    private final ArrayList<String> urls = new ArrayList<>();
    /**
     * -1 means no ads are loaded; otherwise it is the current ad page, written by the page
     * listener, the timer and the ad callback.
     */
    int advertisePosition = -1;
    /**
     * Goods shown in the grid; the click handler indexes it by grid position.
     */
    private List<ContentItem> list = new ArrayList<>();
    private ContentAdapter contentAdapter;
    private GridView gridView;
    private TwinklingRefreshLayout refreshLayout;
    private ViewPager viewPager;
    private LinearLayout llBottom;
    private MyApplication myApplication;
    private RelativeLayout rlAdvertise;
    /**
     * Starts true so the first goods reply resets page and replaces the list.
     */
    private boolean refresh = true;
    /**
     * Set only by load-more; it decides which page number is sent and whether page advances.
     */
    private boolean load = false;
    /**
     * The last page loaded; load-more asks for page + 1.
     */
    private int page = 1;
    private Timer timer;
    private LoadingDialog loadingDialog;
    /**
     * Time of the last ACTION_DOWN on the ad pager, used to tell a tap from a swipe.
     */
    private long downTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend_shop, container, false);
        initView(view);

        myApplication = (MyApplication)requireActivity().getApplication();

        gridView.setOnItemClickListener((parent, view1, position, id) -> {
            int lang = AppUtils.getInt(getActivity(), "lang");
            Intent intent = new Intent(requireActivity(), WebActivity.class);
            ContentItem contentItem = list.get(position);
            // The link is the item url plus "&cen=" with 0 when lang is 1 and 1 otherwise, plus
            // "&t=" with the current time in milliseconds.
            intent.putExtra("url", contentItem.getUrl() + "&cen=" + (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
            intent.putExtra("title", contentItem.getTitle());
            requireActivity().startActivity(intent);

        });

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // The flag is read by the goods callback and cleared again in finish().
                refresh = true;
                sendForGoods();
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // With load set, the request asks for page + 1 and page advances only if items
                // come back.
                load = true;
                sendForGoods();
            }
        });

        // The goods and ad requests run independently and do not depend on each other's result.
        sendForGoods();
        sendForNewGoodsAdvertisement();

        return view;
    }

    private void sendForGoods() {
        // The dialog is dismissed through finish() in the failure, response and parse-error paths
        // of this request.
        loadingDialog.show(requireActivity());
        // page + 1 + "" is evaluated left to right, so page 3 sends "4"; without load the request
        // always asks for "1", and limit is fixed at 20.
        OkhttpUtil.use("https://203.0.113.10/battery/app/listGroupGoods", new FormBody.Builder()
                .add("userId",myApplication.userId+"")
                .add("token", myApplication.token)
                .add("content", CloudActivity.content)
                .add("groupId", "-1")
                .add("sort", "1")
                .add("page", load ? page +1 +"" : "1")
                .add("limit", "20")
                .build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                e.printStackTrace();

                activity.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    finish();
                    ToastUtil.showNetErrorToast(requireContext());
                });

            }

            @Override
            public void onResponse(Call call, Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                try {
                    assert response.body() != null;
                    String res = response.body().string();
                    Log.e("listGroupGoods", res);
                    JSONObject object = new JSONObject(res);

                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        if (object.optInt("status") == 1) {
                            JSONArray array = object.optJSONArray("data");
                            if (array != null) {

                                    try {

                                        // On refresh the list is cleared before the new items are
                                        // appended, so pull-to-refresh replaces the grid rather
                                        // than extending it.
                                        if (refresh) {
                                            page = 1;
                                            list.clear();
                                        }

                                        // For example page 1 with load-more sends "2"; a non-empty
                                        // reply moves page to 2, while an empty one leaves it at
                                        // 1, so the next load-more asks for "2" again.
                                        if (load && array.length() != 0)
                                            page ++;

                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object1 = array.optJSONObject(i);
                                            if (object1 != null) {
                                                String image;
                                                // getJSONArray throws if "bannerImage" is missing;
                                                // that skips the remaining items and the adapter
                                                // refresh below.
                                                JSONArray bannerImages = object1.getJSONArray("bannerImage");
                                                if (bannerImages.length() == 0) {
                                                    image = "";
                                                } else {
                                                    // Only the first banner path is used, appended to
                                                    // the server's base path; an empty array gives "".
                                                    image = "https://203.0.113.10/battery/" + bannerImages.getString(0);
                                                }

                                                String url = object1.optString("url");
                                                // The opt getters give 0 or false for missing counts
                                                // and flags, so an incomplete item still appears.
                                                list.add(new ContentItem(object1.optString("title"),
                                                        image,
                                                        url,
                                                        "",
                                                        object1.optInt("commentNum"),
                                                        object1.optInt("favouriteNum"),
                                                        object1.optInt("reviewNum"),
                                                        object1.optBoolean("hasCollect"),
                                                        object1.optBoolean("hasFavourite")));
                                            }
                                        }
                                        // The adapter gets the whole list, old and new items
                                        // together, after each reply.
                                        contentAdapter.fresh(list);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                            }
                        }else {

                            String msg;
                            if (AppUtils.getInt(getActivity(), "lang") == 1) {
                                msg = object.optString("msg");
                            } else {
                                msg = object.optString("englishMsg");
                            }
                            if (!msg.equals(""))
                                ToastUtil.showToast(requireContext(), msg);
                        }
                        // Runs after both the success and the message branch, so the dialog and
                        // the refresh animations always end once the runnable executes.
                        finish();
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        finish();
                        ToastUtil.showJsonErrorToast(requireContext());
                    });
                }

            }
        });
    }

    private void initView(View view) {
        gridView = view.findViewById(R.id.gv_content);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        viewPager = view.findViewById(R.id.vp_images);
        llBottom = view.findViewById(R.id.ll_bottom);
        rlAdvertise = view.findViewById(R.id.rl_advertise);

        //初始化GridView
        contentAdapter = new ContentAdapter(getContext());
        // The grid starts empty until the first goods reply arrives.
        contentAdapter.fresh(list);
        gridView.setAdapter(contentAdapter);

        loadingDialog = new LoadingDialog(requireContext(), OkhttpUtil.getInstance());
        loadingDialog.setTitle(getString(R.string.loading_tig));

        //viewPager滑动监听
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // All dots are greyed first and then only the selected one is highlighted; this
                // relies on bottom having one entry per page.
                for (ImageView b : bottom) {
                    b.setImageResource(R.drawable.point_gray);
                }
                advertisePosition = position;
                bottom.get(advertisePosition).setImageResource(R.drawable.point_normal);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A press that lasts under 100 ms counts as a tap, for example down at 1000 and up at 1080
        // gives 80; the tap opens that ad's url if advertisePosition is within urls. Returning
        // false lets the pager still handle the swipe.
        viewPager.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                downTime = System.currentTimeMillis();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (System.currentTimeMillis() - downTime < 100 && advertisePosition >= 0 && advertisePosition < urls.size()) {
                    int lang = AppUtils.getInt(getActivity(), "lang");
                    Intent intent = new Intent(requireActivity(), WebActivity.class);
                    intent.putExtra("url", urls.get(advertisePosition) + "&cen=" + (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
                    startActivity(intent);
                }
            }
            return false;
        });

        //viewPager自动轮播
        if (timer == null) {
            timer = new Timer();
            // Runs at once and then every 3000 ms, moving to the next ad on the UI thread; with 3
            // images, position 2 wraps to 0. With no images, size - 1 is -1, so position -1
            // becomes 0.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    requireActivity().runOnUiThread(() -> {
                        if (advertisePosition >= images.size() - 1)
                            advertisePosition = 0;
                        else
                            advertisePosition += 1;
                        viewPager.setCurrentItem(advertisePosition);
                    });
                }
            }, 0, 3000);
        }
    }

    private void sendForNewGoodsAdvertisement() {
        Log.e("newGoodsAdvertisement", "sendForNewGoodsAdvertisement");
        // The body is empty, so unlike the goods request no user id or token is sent.
        OkhttpUtil.use("https://203.0.113.10/battery/app/newGoodsAdvertisement", new FormBody.Builder().build(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    assert response.body() != null;
                    String res = response.body().string();
                    Log.e("newGoodsAdvertisement", res);
                    JSONObject object = new JSONObject(res);
                    if (object.optInt("status") == 1) {
                        JSONObject data = object.optJSONObject("data");
                        if (data != null) {
                            // Views are rebuilt on the UI thread; a reply without "data" changes
                            // nothing.
                            requireActivity().runOnUiThread(() -> {
                                //广告
                                images.clear();
                                bottom.clear();
                                llBottom.removeAllViews();

                                try {
                                    JSONArray photos = data.getJSONArray("photos");
                                    for (int i = 0; i < photos.length(); i++) {
                                        ImageView imageView = new ImageView(requireContext());
                                        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        // Each photo string is loaded by Glide with the shared
                                        // Config.options into a full-size view.
                                        Glide.with(requireContext()).applyDefaultRequestOptions(Config.options).load(photos.getString(i)).into(imageView);
                                        images.add(imageView);

                                        ImageView dot = new ImageView(requireContext());
                                        // Each dot is 20 by 20 pixels with a 20-pixel left margin.
                                        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(20,20);
                                        params.leftMargin=20;
                                        dot.setLayoutParams(params);
                                        dot.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        dot.setImageResource(R.drawable.point_gray);
                                        bottom.add(dot);
                                        llBottom.addView(dot);

                                    }

                                    //清空
                                    urls.clear();
                                    // Each entry in "details" becomes the link for the ad at the
                                    // same index.
                                    JSONArray details = data.getJSONArray("details");
                                    for (int i = 0; i < details.length(); i++) {
                                        urls.add(details.getString(i));
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The ad area is hidden when no photo was parsed.
                                rlAdvertise.setVisibility(images.size() == 0 ? View.GONE : View.VISIBLE);
                                //当前广告的位置
                                advertisePosition = images.size() == 0 ? -1 : 0;
                                // The offscreen limit equals the ad count, so all pages stay
                                // alive.
                                viewPager.setOffscreenPageLimit(images.size());
                                viewPager.setAdapter(new MyViewPagerAdapter(images));
                                if (advertisePosition != -1)
                                bottom.get(advertisePosition).setImageResource(R.drawable.point_normal);
                            });
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ends both the refresh and the load-more animations whichever one started the request, and
     * clears both flags so the next plain call neither clears the list nor advances page.
     */
    private void finish() {
        refresh = false;
        load = false;
        loadingDialog.dismiss();
        refreshLayout.finishLoadmore();
        refreshLayout.finishRefreshing();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the rotation task so it no longer posts page changes for the destroyed view.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
