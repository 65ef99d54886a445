/*
 * Lists device instruction documents in pages of 20 with pull-to-refresh and load-more, and opens
 * a tapped entry in WebActivity. The first load and both gestures go through sendForInstructions,
 * which reads the refresh and load flags to choose which page to request and how to merge the
 * reply. A refresh clears the list and resets page to 1, while a load-more appends rows and
 * advances page only when rows came back. Response handling runs on the UI thread. Each path ends
 * in finishRefresh, which clears both flags and stops the layout's indicators so the next gesture
 * starts from a clean state.
 */
package com.welvetra.iconnect;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.welvetra.iconnect.adapter.IntroductionsAdapter;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.Introductions;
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

public class IntroductionsActivity extends BaseActivity {

    // 列表
    private ListView listView;
    private TwinklingRefreshLayout refreshLayout;

    private List<Introductions> list;
    private IntroductionsAdapter introductionsAdapter;


    /**
     * refresh starts true so the first response replaces the list, and an empty first page reports
     * no_data rather than no_more.
     */
    private boolean refresh = true;
    private boolean load = false;
    /**
     * Last page number merged into the list; a load-more requests page + 1.
     */
    private int page = 1;


    private MyApplication myApplication;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_instructions);
        // Supplies the userId and token sent with every request.
        myApplication = (MyApplication) getApplication();
        initView();
        initListener();

        // 请求数据
        sendForInstructions();
    }

    private void initListener() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                refresh = true;
                sendForInstructions();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                load = true;
                // With load set, the request asks for page + 1. refresh is already false after the
                // previous finishRefresh, so the new rows are appended.
                sendForInstructions(
                );
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            int lang = AppUtils.getInt(IntroductionsActivity.this, "lang");
            Intent intent = new Intent(IntroductionsActivity.this, WebActivity.class);
            // cen is 0 when the stored lang setting is 1 and 1 otherwise; t is the current time in
            // milliseconds, so each opening produces a distinct URL.
            intent.putExtra("url", list.get(position).getUrl() + "&cen=" +
                    (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
            intent.putExtra("title", getString(R.string.device_instruction));
            intent.putExtra("type", -1);
            startActivity(intent);
        });

    }

    private void initView() {
        listView = findViewById(R.id.list_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.device_instruction);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(v -> finish());


        list = new ArrayList<>();
        refreshLayout = findViewById(R.id.refreshLayout);

        introductionsAdapter = new IntroductionsAdapter(IntroductionsActivity.this);
        // The adapter receives the same list instance that later responses fill.
        introductionsAdapter.fresh(list);
        listView.setAdapter(introductionsAdapter);

    }



    private void sendForInstructions() {
        String url = "https://203.0.113.10/battery/app/instructionsList";
        RequestBody body = new FormBody.Builder()
                .add("userId", "" + myApplication.userId)
                .add("token", myApplication.token)
                .add("page", !load ? "1" : ("" + (page + 1)))
                .add("limit","20")
                .build();

        OkhttpUtil.use(url, body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // 请求失败，网络连接问题
                runOnUiThread(() -> {
                    finishRefresh();
                    ToastUtil.showNetErrorToast(IntroductionsActivity.this);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    // The body is parsed here on the callback thread so a malformed reply reaches
                    // the catch below; the parsed object is then read on the UI thread.
                    final JSONObject object = new JSONObject(result);

                    runOnUiThread(() -> {
                        int status = object.optInt("status");
                        if (status == 1) {
                            JSONArray jsonArray = object.optJSONArray("data");
                            if (jsonArray != null) {
                                // A refresh discards earlier pages only once a data array arrives;
                                // a missing array leaves the old rows in place.
                                if (refresh) {
                                    page = 1;
                                    list.clear();
                                }
                                // page advances only when the requested page had rows, so after an
                                // empty load-more the next attempt asks for the same page again.
                                if (load && jsonArray.length() != 0) {
                                    page++;
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.optJSONObject(i);
                                    if (obj != null) {
                                        Introductions introduction = new Introductions(obj.optInt("id"),
                                                obj.optString("name"),
                                                obj.optString("url"));
                                        list.add(introduction);
                                    }
                                }
                                introductionsAdapter.fresh(list);
                            }
                            // refresh is still set during a refresh at this point because
                            // finishRefresh runs later. As a result an empty refresh shows no_data
                            // and an empty load-more shows no_more.
                            if (jsonArray == null || jsonArray.length() == 0) {
                                ToastUtil.showToast(IntroductionsActivity.this,
                                        refresh ? getString(R.string.no_data)
                                                : getString(R.string.no_more));
                            }

                        } else {
                            // 解析返回信息
                            int language = AppUtils.getInt(IntroductionsActivity.this,
                                    "lang");
                            // A lang value of 1 picks the msg field and any other value picks
                            // englishMsg.
                            String errMsg = language == 1 ? object.optString("msg") : object.optString("englishMsg");
                            ToastUtil.showToast(IntroductionsActivity.this, errMsg);

                        }
                        finishRefresh();

                    });

                } catch (Exception e) {
                    // 解析json异常
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        finishRefresh();
                        ToastUtil.showJsonErrorToast(IntroductionsActivity.this);
                    });
                }
            }
        });
    }


    /**
     * Clears both gesture flags and stops the load-more and refresh indicators; it is called on
     * success, network failure and parse error alike.
     */
    private void finishRefresh() {
        refresh = false;
        load = false;
        refreshLayout.finishLoadmore();
        refreshLayout.finishRefreshing();
    }
}
