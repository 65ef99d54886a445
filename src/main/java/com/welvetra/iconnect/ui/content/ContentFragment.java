/*
 * Shows one content group as a grid of items that it fetches from the server page by page, with
 * pull-down to reload and pull-up to append. Each request reads the refresh and load flags to
 * choose which page to ask for and whether to clear the list. The callback parses the reply off
 * the main thread, then updates list, page and the adapter on the UI thread. finish then clears
 * both flags and stops the spinners. Tapping an item opens a detail screen with that item's link,
 * video, title and description.
 */
package com.welvetra.iconnect.ui.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.welvetra.iconnect.CloudActivity;
import com.welvetra.iconnect.ContentDetailActivity;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.adapter.ContentAdapter;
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentFragment extends Fragment {

    private int id;//分类id
    private GridView gridView;
    private TwinklingRefreshLayout refreshLayout;
    private ContentAdapter contentAdapter;
    private List<ContentItem> list;
    private MyApplication myApplication;
    /**
     * Starts true, so the first request made from onCreateView clears the list and sets page to 1;
     * finish sets both flags back to false after each reply.
     */
    private boolean refresh = true;//是否刷新
    private boolean load = false;//是否加载更多
    /**
     * The last page that was loaded and kept; a load-more asks for page + 1 and advances page only
     * when that page comes back non-empty.
     */
    private int page = 1;//加载到第几页
    private LoadingDialog loadingDialog;

    public ContentFragment() {
    }

    // The group id goes into the arguments, so a fragment that the system recreates keeps it
    public ContentFragment(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The id is read from the arguments on every view creation, so both constructors end up
        // with the same group id.
        id = requireArguments().getInt("id");
        View root = inflater.inflate(R.layout.fragment_content, container, false);
        initView(root);
        myApplication = (MyApplication) requireActivity().getApplication();
        gridView.setOnItemClickListener((parent, view, position, id) -> {//跳转到内容详情
            int lang = AppUtils.getInt(getActivity(), "lang");
            Intent intent = new Intent(requireActivity(), ContentDetailActivity.class);
            // position indexes list, the same list object handed to the adapter, so the tapped
            // cell and the item agree.
            ContentItem item = list.get(position);
            // cen is 0 when lang is 1 and 1 otherwise; t adds the current time in milliseconds, so
            // two taps on the same item produce different URLs.
            intent.putExtra("url", item.getUrl() + "&cen=" + (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
            intent.putExtra("video",item.getVideoUrl());
            intent.putExtra("title", item.getTitle());
            intent.putExtra("description", item.getDescription());
            requireActivity().startActivity(intent);
        });
        //下拉刷新与上拉加载
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {//下拉刷新
                // Only sets the flag; sendForContent then asks for page 1, and the reply clears
                // the list before adding items.
                ContentFragment.this.refresh = true;
                sendForContent();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {//上拉加载
                ContentFragment.this.load = true;
                sendForContent();
            }
        });
        sendForContent();
        return root;
    }

    //获取内容
    private void sendForContent() {
        // Shown for every request, including pull gestures; finish dismisses it on each outcome
        // while the fragment is still added.
        loadingDialog.show(requireActivity());
        // With load set the request asks for page + 1, otherwise for page 1; for example, after
        // pages 1 and 2 are shown, a pull-up requests page 3 with a limit of 20 items.
        OkhttpUtil.use("https://203.0.113.1/battery/app/listContent", new FormBody.Builder()
                .add("userId", myApplication.userId + "")
                .add("token", myApplication.token)
                .add("page", load ? (page + 1) + "" : "1")
                .add("limit", "20")
                .add("groupId", "" + id)
                .add("content", CloudActivity.content)
                .build(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // OkHttp runs this callback on a background thread, so UI work is posted to the
                // activity, and the isAdded check inside the posted block drops it if the fragment
                // was detached in between.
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
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                try {
                    // The body is read and parsed here, off the main thread; a read or JSON error
                    // falls to the catch below, which still calls finish.
                    String data = response.body().string();
                    System.out.println("listContent data:" + data);
                    JSONObject json = new JSONObject(data);
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        if (json.optInt("status") == 1) {
                            JSONArray array = json.optJSONArray("data");
                            if (array != null) {
                                // If both flags were set, the list is cleared and page reset to 1
                                // first, and the non-empty check below then moves page to 2.
                                if (refresh) {
                                    page = 1;
                                    list.clear();
                                }
                                // An empty page leaves page unchanged, so the next pull-up asks
                                // for the same page number again.
                                if (load && array.length() != 0) {
                                    page += 1;
                                }
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.optJSONObject(i);
                                    if (object != null) {
                                        String description = object.optString("description");
                                        // The opt methods turn missing keys into empty strings, 0
                                        // or false, so one incomplete item does not fail the whole
                                        // reply.
                                        list.add(new ContentItem(object.optString("title"), object.optString("imageUrl")
                                                , object.optString("contentDetailUrl"), description, object.optInt("commentNum")
                                                , object.optInt("favouriteNum"), object.optInt("reviewNum"), object.optBoolean("hasCollect")
                                                , object.optBoolean("hasFavourite"), object.optString("videoUrl")));
                                    }
                                }
                                // contentAdapter becomes null in onDestroyView, which does not
                                // make isAdded false, so a late reply still fills list but skips
                                // the adapter.
                                if (contentAdapter != null) contentAdapter.fresh(list);
                            }
                        } else {
                            int lang = AppUtils.getInt(getActivity(), "lang");
                            // lang 1 selects msg; any other value selects englishMsg.
                            String msg = lang == 1 ? json.optString("msg") : json.optString("englishMsg");
                            ToastUtil.showToast(requireContext(), msg);
                        }
                        // Runs in both the success and the error-status branches, including a
                        // success reply without a data array.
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

    //初始化
    private void initView(View root) {
        gridView = root.findViewById(R.id.gv_content);
        refreshLayout = root.findViewById(R.id.refreshLayout);

        list = new ArrayList<>();
        contentAdapter = new ContentAdapter(getContext());
        // Gives the adapter the same list object that the reply handler fills and the click
        // handler indexes.
        contentAdapter.fresh(list);
        gridView.setAdapter(contentAdapter);

        loadingDialog = new LoadingDialog(requireContext(), OkhttpUtil.getInstance());
        loadingDialog.setTitle(getString(R.string.loading_tig));
    }

    //结束刷新加载
    private void finish() {
        // Stops both the load-more and the refresh animation, whichever gesture started the
        // request, and clears the flags so the next gesture alone decides the page.
        refresh = load = false;
        loadingDialog.dismiss();
        refreshLayout.finishLoadmore();
        refreshLayout.finishRefreshing();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the list and the adapter as the view goes away; onCreateView builds a new list
        // and adapter for a recreated view.
        list.clear();
        contentAdapter.fresh(list);
        contentAdapter = null;
    }
}
