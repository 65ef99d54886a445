/*
 * Shows the help center as a list of named sections, each holding title and URL detail entries. On
 * creation it builds the toolbar and list adapter, then posts an empty form to the help-center
 * endpoint through OkhttpUtil. When the reply's status is 1, its data array is parsed on the UI
 * thread into HelpCenter items. Those items are appended to the shared list, which is then handed
 * to the adapter. Tapping a section's show control flips that section's status and refreshes the
 * adapter from the same list.
 */
package com.welvetra.iconnect;

import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welvetra.iconnect.adapter.HelpCenterAdapter;
import com.welvetra.iconnect.bean.HelpCenter;
import com.welvetra.iconnect.bean.HelpDetail;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpCenterActivity extends BaseActivity {
    private HelpCenterAdapter adapter;
    /**
     * Backing data for the adapter, touched only on the UI thread by the response parser and the
     * show-click handler, and passed whole to fresh() after each change.
     */
    private final List<HelpCenter> list = new ArrayList<>();

    @Override
    protected void setView() {
        setContentView(R.layout.activity_help_center);
        // initView runs before the request so the adapter exists by the time the response handler
        // calls fresh().
        initView();

        sendForHelpCenter();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.help_center);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(v -> finish());

        adapter = new HelpCenterAdapter(this);
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        adapter.setOnShowClickListener(position -> {
            HelpCenter t = list.get(position);
            // A status of 1 becomes 2 and any other value becomes 1, so a section parsed with
            // status 0 (no details) turns to 1 on its first tap.
            t.setStatus(t.getStatus() == 1 ? 2 : 1);
            list.set(position, t);
            adapter.fresh(list);
        });
    }


    private void sendForHelpCenter() {
        String url = "https://203.0.113.10/battery/app/helpCenter";
        RequestBody body = new FormBody.Builder().build();
        OkhttpUtil.use(url, body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // OkHttp callbacks arrive off the main thread, so the toast is posted through
                // runOnUiThread.
                runOnUiThread(() -> ToastUtil.showNetErrorToast(getApplicationContext()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    Log.e("helpCenter", result);
                    final JSONObject object = new JSONObject(result);
                    int status = object.getInt("status");

                    // Any other status leaves the list empty and shows nothing; a missing status
                    // key throws into the outer catch and shows the JSON error toast instead.
                    if (status == 1) {
                        runOnUiThread(() -> {
                            try {
                                JSONArray jsonArray = object.optJSONArray("data");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        List<HelpDetail> l = new ArrayList<>();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        JSONArray ja = jsonObject.getJSONArray("list");
                                        for (int x = 0; x < ja.length(); x++) {
                                            JSONObject object1 = ja.getJSONObject(x);
                                            l.add(new HelpDetail(object1.getString("title"),
                                                    object1.getString("url")));
                                        }
                                        // A section with no detail entries gets status 0 and
                                        // others start at 1. A missing list, title, url or name
                                        // key throws into the catch below, which skips fresh() for
                                        // this response.
                                        list.add(new HelpCenter(jsonObject.getString("name"),
                                                l.size() == 0 ? 0 : 1, l));
                                    }
                                }
                                adapter.fresh(list);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }

                } catch (Exception e) {
                    runOnUiThread(() -> ToastUtil.showJsonErrorToast(getApplicationContext()));
                }
            }
        });
    }

}
