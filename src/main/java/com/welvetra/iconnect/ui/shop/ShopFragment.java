/*
 * Shows one product group: a paged list of products, sorted into sub-group sections, under a
 * banner of adverts that turns by itself. onCreateView reads the group id, builds the views, then
 * sends the goods request and the advert request. Both OkHttp callbacks parse JSON off the main
 * thread and post the view changes back with runOnUiThread. The refresh and load flags, set by the
 * pull layout, decide whether a goods reply replaces list or extends it, and finish clears them
 * after the reply. Banner pages, dot indicators and advert links sit in three lists read by index
 * through advertisePosition, which the timer, the page listener and the tap handler all share.
 */
package com.welvetra.iconnect.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.welvetra.iconnect.adapter.MyViewPagerAdapter;
import com.welvetra.iconnect.adapter.ShopListAdapter;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.ShopItem;
import com.welvetra.iconnect.bean.ShopListItem;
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

public class ShopFragment extends Fragment {

    private ListView lvShop;
    private TwinklingRefreshLayout refreshLayout;
    private ViewPager viewPager;
    private LinearLayout llBottom;
    private RelativeLayout rlAdvertise;

    private LoadingDialog loadingDialog;

    /**
     * True means the next goods reply restarts at page 1 and clears list; it starts true, so the
     * first request fills the empty list.
     */
    private boolean refresh = true;
    /**
     * True while a load-more request is pending; it makes the request ask for page + 1 and lets
     * the reply advance page.
     */
    private boolean load = false;
    /**
     * Last page already merged into list; a refresh reply sets it back to 1.
     */
    private int page = 1;
    /**
     * Sections shown by the adapter; each entry gathers the products of one sub-group id, in the
     * order the ids first appear in replies.
     */
    private List<ShopListItem> list;
    private ShopListAdapter shopListAdapter;
    private MyApplication myApplication;

    /**
     * Banner pages, one per photo; bottom holds the dot at the same index, and urls the link at
     * the same index, filled from a separate array, so its size can differ.
     */
    private final ArrayList<ImageView> images = new ArrayList<>();
    private final ArrayList<ImageView> bottom = new ArrayList<>();
    private final ArrayList<String> urls = new ArrayList<>();

    private Timer timer;
    /**
     * Index of the banner page in view, or -1 while no adverts are loaded; the timer advances it
     * and the tap handler reads it.
     */
    int advertisePosition = -1;
    /**
     * Time of the last touch-down on the banner, compared on touch-up to tell a tap from a swipe.
     */
    private long downTime = 0;

    /**
     * Group whose goods this fragment lists; -1 also switches the request to the other sort order.
     */
    private int id;
    /**
     * Used when the system recreates the fragment; onCreateView then finds the id in the restored
     * arguments.
     */
    public ShopFragment() {
    }

    // The group id goes into the arguments, so a fragment that the system recreates keeps it
    public ShopFragment(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        setArguments(args);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws when no arguments were set, so a fragment made with the empty
        // constructor needs them before its view is built.
        id = requireArguments().getInt("id");
        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        initView(view);

        myApplication = (MyApplication) requireActivity().getApplication();

        // Opens the tapped product in WebActivity; listPos picks the sub-group section and shopPos
        // the product inside it.
        shopListAdapter.setOnGridItemClickListener((listPos, shopPos) -> {
            int lang = AppUtils.getInt(getActivity(), "lang");
            Intent intent = new Intent(requireActivity(), WebActivity.class);
            ShopItem item = list.get(listPos).getShopItems().get(shopPos);
            // Adds a language flag and the current time in milliseconds: stored lang 1 at time T
            // gives url&cen=0&t=T, any other lang gives cen=1; the & means the product url is
            // expected to hold a query part already.
            intent.putExtra("url", item.getUrl() + "&cen=" + (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
            intent.putExtra("title", item.getTitle());
            requireActivity().startActivity(intent);

        });

        // Pull-down sets refresh and pull-up sets load, then both send the same request; the flag
        // stays set until finish clears it after the reply.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                refresh = true;
                sendForGoods();
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                load = true;
                sendForGoods();
            }
        });

        // First load: refresh is still true from its field initializer, so this reply starts at
        // page 1.
        sendForGoods();
        sendForNewGoodsAdvertisement();

        return view;
    }

    /**
     * Posts the goods request for this group and merges the reply into list. The page sent is page
     * + 1 only while load is set, otherwise 1: after two merged pages (page 2) a pull-up asks for
     * 3, a pull-down for 1. The loading dialog opens first, and the callbacks close it through
     * finish once they handle a reply or an error.
     */
    private void sendForGoods() {
        loadingDialog.show(requireActivity());
        OkhttpUtil.use("https://203.0.113.1/battery/app/listGroupGoods", new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .add("content", CloudActivity.content)
                .add("groupId", "" + id)
                .add("sort", id == -1 ? "1" : "2")
                .add("page", load ? "" + (page + 1) : "1")
                .add("limit", "20")
                .build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The callback runs on an OkHttp thread and can arrive after the fragment is
                // detached; getActivity is then null and the result is dropped.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                e.printStackTrace();
                activity.runOnUiThread(() -> {
                    // Checked again on the UI thread, because the fragment can be removed between
                    // posting and running.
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
                    // The body is read here on the network thread; string() consumes it, so it can
                    // be read only once.
                    String result = response.body().string();
                    Log.e("listGroupGoods", result);
                    JSONObject jsonObject = new JSONObject(result);
                    // List, page and flag changes are made on the UI thread, where the adapter and
                    // the pull handlers also run.
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        if (jsonObject.optInt("status") == 1) {
                            JSONArray array = jsonObject.optJSONArray("data");
                            if (array != null) {
                                try {
                                    // A refresh reply replaces the list and restarts paging.
                                    if (refresh) {
                                        page = 1;
                                        list.clear();
                                    }
                                    // page grows only when a load-more reply brings rows, so after
                                    // an empty last page the next pull-up asks for the same page
                                    // again.
                                    if (load && array.length() != 0) page++;

                                    // Each row names its sub-group (groupId2, group2) and is
                                    // appended to the section with that id, which is created at
                                    // the end of list when first seen. Rows with groupId2 7, 9, 7
                                    // give two sections: 7 with two products and 9 with one.
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.optJSONObject(i);
                                        if (object != null) {
                                            String group2Name = object.optString("group2");
                                            int groupId = object.optInt("groupId2");
                                            List<ShopItem> shopItems = new ArrayList<>();
                                            int index = -1;
                                            for (ShopListItem item : list) {
                                                if (item.getId() == groupId) {
                                                    shopItems = item.getShopItems();
                                                    index = list.indexOf(item);
                                                    break;
                                                }
                                            }

                                            // Unlike the opt calls, getJSONArray throws when
                                            // bannerImage is absent, which sends control to the
                                            // catch below.
                                            JSONArray image = object.getJSONArray("bannerImage");
                                            // Only the first image is used, prefixed with the
                                            // server's base path; an empty array gives an empty
                                            // url.
                                            String url = image.length() == 0 ? "" : "https://203.0.113.1/battery/" + image.getString(0);

                                            // optDouble yields NaN and optInt 0 for absent fields,
                                            // so missing numbers do not stop the parse.
                                            shopItems.add(new ShopItem(
                                                    object.optString("title"),
                                                    url,
                                                    (float) object.optDouble("price"),
                                                    object.optInt("sales"),
                                                    object.optString("url"),
                                                    object.optInt("commentNum"),
                                                    object.optInt("favouriteNum"),
                                                    object.optInt("reviewNum"),
                                                    object.optBoolean("hasCollect"),
                                                    object.optBoolean("hasFavourite")
                                            ));

                                            // An existing section is reused, and its title is
                                            // overwritten by the latest row's group2 name.
                                            ShopListItem listItem = index == -1 ? new ShopListItem() : list.get(index);
                                            listItem.setShopItems(shopItems);
                                            listItem.setTitle(group2Name);
                                            listItem.setId(groupId);
                                            if (index == -1) list.add(listItem);
                                            else list.set(index, listItem);
                                        }
                                    }
                                    // The adapter is refreshed once, after every row of the reply
                                    // is merged.
                                    shopListAdapter.fresh(list);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // The server's message is shown in the stored language: msg for lang
                            // 1, englishMsg otherwise; an absent or empty message gives no toast.
                            String msg;
                            if (AppUtils.getInt(getActivity(), "lang") == 1)
                                msg = jsonObject.optString("msg");
                            else
                                msg = jsonObject.optString("englishMsg");

                            if (!msg.equals(""))
                                ToastUtil.showToast(requireContext(), msg);
                        }
                        // Placed after both status branches, so either outcome stops the dialog
                        // and the pull indicators.
                        finish();
                    });
                } catch (Exception e) {
                    // Reached when the body cannot be read or is not JSON; the pull state is still
                    // reset and a parse-error toast shown.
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


    /**
     * Binds the views, starts an empty adapter and the loading dialog, then wires the banner's
     * page listener, tap handler and rotation timer. It has to run before any request, since the
     * callbacks use list, the adapter and the dialog.
     */
    private void initView(View view) {
        lvShop = view.findViewById(R.id.lv_shop);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        viewPager = view.findViewById(R.id.vp_images);
        llBottom = view.findViewById(R.id.ll_bottom);
        rlAdvertise = view.findViewById(R.id.rl_advertise);
        list = new ArrayList<>();
        shopListAdapter = new ShopListAdapter(getContext());
        shopListAdapter.fresh(list);
        lvShop.setAdapter(shopListAdapter);

        loadingDialog = new LoadingDialog(requireContext(), OkhttpUtil.getInstance());
        loadingDialog.setTitle(getString(R.string.loading_tig));


        // Keeps advertisePosition in step with swipes and lights only the selected dot, which
        // needs a dot in bottom for every page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                for (ImageView imageView : bottom) {
                    imageView.setImageResource(R.drawable.point_gray);
                }
                advertisePosition = position;
                bottom.get(advertisePosition).setImageResource(R.drawable.point_normal);
            }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        // A short tap (under 100 ms) on the banner opens the advert's page
        viewPager.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downTime = System.currentTimeMillis();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Also checked against urls, since photos and details are separate arrays; a tap
                // on a page with no link does nothing.
                if (System.currentTimeMillis() - downTime < 100 && advertisePosition >= 0 && advertisePosition < urls.size()) {
                    Intent intent = new Intent(requireActivity(), WebActivity.class);
                    int lang = AppUtils.getInt(requireActivity(), "lang");
                    intent.putExtra("url", urls.get(advertisePosition) + "&cen=" + (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
                    startActivity(intent);
                }
            }
            // Returning false leaves the event to the ViewPager, so swiping keeps working.
            return false;
        });


        // Started once per view; onDestroyView cancels it and sets it to null, so a recreated view
        // gets a new timer.
        if (timer == null) {
            timer = new Timer();
            // Fires at once and then every 3000 ms on the timer's own thread, so the page change
            // is posted to the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    requireActivity().runOnUiThread(() -> {
                        // Wraps to 0 after the last page: with 3 pages it goes 0, 1, 2, 0; with no
                        // pages, -1 >= -1 also gives 0.
                        if (advertisePosition >= images.size() - 1) advertisePosition = 0;
                        else  advertisePosition++;
                        viewPager.setCurrentItem(advertisePosition);
                    });
                }
            }, 0, 3000);
        }
    }

    /**
     * Loads the banner: data.photos become pages and dots, data.details gives the link for each
     * index. Failures and statuses other than 1 are only logged, so the banner keeps what it
     * showed before.
     */
    private void sendForNewGoodsAdvertisement() {
        Log.e("newGoodsAdvertisement", "sendForNewGoodsAdvertisement");
        OkhttpUtil.use("https://203.0.113.1/battery/app/newGoodsAdvertisement", new FormBody.Builder().build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    Log.e("newGoodsAdvertisement", result);
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optInt("status") == 1) {
                        JSONObject object = jsonObject.optJSONObject("data");
                        if (object != null) {
                            // Everything is cleared before rebuilding, so a repeated reply
                            // replaces the banner rather than adding to it.
                            requireActivity().runOnUiThread(() -> {

                                viewPager.removeAllViews();
                                images.clear();
                                bottom.clear();
                                llBottom.removeAllViews();

                                try {
                                    JSONArray array = object.getJSONArray("photos");
                                    for (int i = 0; i < array.length(); i++) {

                                        ImageView imageView = new ImageView(requireContext());
                                        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        // Glide loads each photo into its page in the background,
                                        // with the shared request options from Config.
                                        Glide.with(requireContext()).applyDefaultRequestOptions(Config.options).load(array.getString(i)).into(imageView);
                                        images.add(imageView);

                                        ImageView tip = new ImageView(requireContext());
                                        // Each dot is 20 by 20 pixels with a 20-pixel gap on its
                                        // left.
                                        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(20, 20);
                                        layoutParams.leftMargin = 20;
                                        tip.setLayoutParams(layoutParams);
                                        tip.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        tip.setImageResource(R.drawable.point_gray);
                                        bottom.add(tip);
                                        llBottom.addView(tip);
                                    }

                                    urls.clear();
                                    // Links come from the details array and match pages by index.
                                    array = object.getJSONArray("details");
                                    for (int i = 0; i < array.length(); i++) {
                                        urls.add(array.getString(i));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Hides the whole banner area when no photo was parsed; otherwise
                                // starts at the first page.
                                rlAdvertise.setVisibility(images.size() == 0 ? View.GONE : View.VISIBLE);
                                advertisePosition = images.size() == 0 ? -1 : 0;
                                // Keeps all pages attached, so rotating does not rebuild them.
                                viewPager.setOffscreenPageLimit(images.size());
                                viewPager.setAdapter(new MyViewPagerAdapter(images));
                                // Lights the first dot, since onPageSelected does not fire for the
                                // initial page.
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
     * Ends a goods request: clears both flags so the next pull sets only its own, then stops the
     * dialog and both pull indicators.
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
        // Cancelling stops the timer from posting page changes to a view that is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
            viewPager.removeAllViews();
        }
    }
}
