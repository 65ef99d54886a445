/*
 * Shows the user's saved shop goods in a grid, loaded 20 per page from the myCollection endpoint
 * with type 2, with pull-down to reload and pull-up to fetch the next page. onCreateView sets up
 * the grid, the click that opens a goods page and the gesture listener, then makes the first
 * request. sendForMyCollection posts the form, reads and parses the reply on the network callback
 * thread, then moves to the UI thread to rebuild or extend the list from the goods array. The
 * shared refresh and load flags choose between replacing and appending, and finish resets them and
 * closes the dialog and spinners.
 */
package com.welvetra.iconnect.ui.collection;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.welvetra.iconnect.BaseFragment;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.WebActivity;
import com.welvetra.iconnect.adapter.ShopAdapter;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.ShopItem;
import com.welvetra.iconnect.ui.LoadingDialog;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopCollectionFragment extends BaseFragment {

    private LoadingDialog loadingDialog;
    private MyApplication myApplication;

    private GridView gridView;
    private TwinklingRefreshLayout refreshLayout;
    private ShopAdapter shopAdapter;
    /**
     * Shared by the adapter and the click handler; list.get(position) relies on this list matching
     * the grid's order.
     */
    private List<ShopItem> list;
    /**
     * Starts true so the first reply clears the list and sets page to 1; a pull-down sets it again
     * and finish clears it.
     */
    private boolean refresh = true;
    private boolean load = false;
    /**
     * Highest page loaded; a pull-up requests page + 1, and the reply moves this forward only if
     * it holds at least one goods entry.
     */
    private int page = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_shop_collection, container, false);

        initView(root);

        myApplication = (MyApplication) requireActivity().getApplication();

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            int lang = AppUtils.getInt(getActivity(), "lang");
            Intent intent = new Intent(requireActivity(), WebActivity.class);
            ShopItem item = list.get(position);
            // cen is 0 when the stored lang is 1 and 1 otherwise, and t is the current time in
            // milliseconds, giving each open a distinct URL; both are joined with &, so the goods
            // URL must already have a query.
            intent.putExtra("url", item.getUrl() + "&cen=" + (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
            // The page title is the goods title itself rather than a fixed string.
            intent.putExtra("title", item.getTitle());
            requireActivity().startActivity(intent);
        });

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                refresh = true;
                sendForMyCollection();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                load = true;
                sendForMyCollection();
            }
        });

        // Initial request: refresh is true and load false, so page 1 is fetched and replaces the
        // empty list.
        sendForMyCollection();

        return root;
    }

    private void sendForMyCollection() {
        loadingDialog.show(requireActivity());
        // Example: with page at 2, a pull-up sends 3; three returned goods make page 3, while an
        // empty array keeps it at 2 so the next pull-up asks for 3 again. Without load set, page 1
        // is sent.
        RequestBody body = new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .add("page", load ? ("" + (page + 1)) : "1")
                .add("limit", "20")
                .add("type", "" + 2)
                .build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/myCollection", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network callbacks can land after the fragment is gone, so a null activity ends
                // here and isAdded is rechecked inside the posted block, which may run after
                // detaching.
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
                    // Body reading and JSON parsing stay on the callback thread; errors in either
                    // are handled by the catch below.
                    String res = response.body().string();
                    Log.e("myCollection2", res);
                    final JSONObject result = new JSONObject(res);
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        // Status 1 is the only success; a missing data object or goods array
                        // leaves the list untouched, but finish still runs.
                        if (result.optInt("status") == 1) {
                            JSONObject data = result.optJSONObject("data");
                            if (data != null) {
                                JSONArray goods = data.optJSONArray("goods");
                                if (goods != null) {
                                    // Refresh discards the shown goods; a load reply is appended
                                    // after them.
                                    if (refresh) {
                                        page = 1;
                                        list.clear();
                                    }
                                    if (load && goods.length() != 0) {
                                        page++;
                                    }
                                    for (int i = 0; i < goods.length(); i ++) {
                                        JSONObject o = goods.optJSONObject(i);
                                        if (o != null) {
                                            JSONArray images = o.optJSONArray("bannerImage");
                                            // Takes only the first bannerImage path and puts the
                                            // server base before it, so ["x.png", "y.png"] becomes
                                            // the base followed by x.png; a missing or empty array
                                            // gives an empty string.
                                            String image = images != null && images.length() != 0 ? "https://203.0.113.1/battery/" + images.optString(0) : "";
                                            // optDouble yields NaN when price is missing, and the
                                            // cast keeps NaN as a float.
                                            list.add(new ShopItem(
                                                    o.optString("title"),
                                                    image,
                                                    (float) o.optDouble("price"),
                                                    o.optInt("sales"),
                                                    o.optString("url"),
                                                    o.optInt("commentNum"),
                                                    o.optInt("favouriteNum"),
                                                    o.optInt("reviewNum"),
                                                    o.optBoolean("hasCollect"),
                                                    o.optBoolean("hasFavourite")));
                                        }
                                    }
                                    shopAdapter.fresh(list);
                                }
                            }
                        } else {
                            String tig;
                            // Chooses msg when the stored lang is 1 and englishMsg otherwise.
                            if (AppUtils.getInt(getActivity(), "lang") == 1)
                                tig = result.optString("msg");
                            else
                                tig = result.optString("englishMsg");
                            if (tig != null) {
                                ToastUtil.showToast(requireContext(), tig);
                            }
                        }
                        // Placed after both branches so any parsed reply, success or not, closes
                        // the loading state.
                        finish();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Read or parse error: end the loading state and show the JSON error toast,
                    // leaving the list as it was.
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
        gridView = view.findViewById(R.id.gv_shop);
        refreshLayout = view.findViewById(R.id.refreshLayout);

        list = new ArrayList<>();
        shopAdapter = new ShopAdapter(getContext());
        shopAdapter.fresh(list);
        gridView.setAdapter(shopAdapter);

        loadingDialog = new LoadingDialog(requireContext(), OkhttpUtil.getInstance());
        loadingDialog.setTitle(getString(R.string.loading_tig));
    }

    /**
     * Clears both flags and ends every loading indicator; it runs after each handled reply, so a
     * later gesture starts from refresh and load both false unless it sets one.
     */
    private void finish() {
        refresh = false;
        load = false;
        loadingDialog.dismiss();
        refreshLayout.finishLoadmore();
        refreshLayout.finishRefreshing();
    }

    @Override
    public void refreshData() {

    }
}
