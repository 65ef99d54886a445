/*
 * Fetches hot search words from a server when the view is created and shows each one as a
 * clickable TextView in an AutoWrapLayout. OkHttp callbacks arrive off the main thread, so every
 * UI change is posted with runOnUiThread and skipped if the fragment is no longer added. Tapping a
 * word stores it in CloudActivity's static fields and navigates to either the content or the shop
 * destination. SearchViewModel is only refreshed with the current elements.
 */
package com.welvetra.iconnect.ui.search;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.welvetra.iconnect.BaseFragment;
import com.welvetra.iconnect.CloudActivity;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.ui.AutoWrapLayout;
import com.welvetra.iconnect.ui.LoadingDialog;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment {

    private SearchViewModel searchViewModel;
    private AutoWrapLayout autoWrapLayout;
    private LoadingDialog loadingDialog;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        searchViewModel =
                new ViewModelProvider(this).get(SearchViewModel.class);
        searchViewModel.setContext(getActivity());
        View root = inflater.inflate(R.layout.fragment_search, container, false);

        initView(root);
        sendHotSearch();
        return root;
    }

    private void sendHotSearch(){
        // The request carries an empty form body, so the server gets no parameters.
        OkhttpUtil.use("https://203.0.113.10/battery/app/hotSearch", new FormBody.Builder().build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The fragment may be detached by the time the callback runs; then the failure is
                // dropped without a toast.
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
                    // The response body is read once into a string and parsed.
                    String s = response.body().string();
                    Log.e("111111111111111",s);
                    JSONObject jsonObject = new JSONObject(s);
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        int status = jsonObject.optInt("status");
                        // A status of 1 means the word list is present; any other status shows the
                        // server's message instead.
                        if(status==1){
                            int iLang = AppUtils.getInt(getActivity(), "lang");
                            System.out.println("sendHotSearch  iLang:"+iLang);
                            JSONArray jsonArray ;
                            // A "lang" of 1 selects "data", and any other value selects
                            // "englishData". If the chosen key is missing or not an array, no
                            // words are added.
                            if(iLang==1){
                                jsonArray = jsonObject.optJSONArray("data");
                            }else{
                                jsonArray = jsonObject.optJSONArray("englishData");
                            }
                            if(jsonArray!=null){
                                for(int i=0;i<jsonArray.length();i++){
                                    try {
                                        // Each word gets wrap-content size, a 30-pixel left margin
                                        // and centered gravity.
                                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT );
                                        layoutParams.leftMargin = 30;
                                        layoutParams.gravity = Gravity.CENTER;//设置居中

                                        // If getString fails for one entry, only that word is
                                        // skipped and the loop goes on.
                                        final String hotWord = jsonArray.getString(i);
                                        TextView textView = new TextView(getContext());
                                        textView.setText(hotWord);
                                        textView.setOnClickListener(v -> {
                                            CloudActivity.content = hotWord;
                                            CloudActivity.search = true;
                                            // CloudActivity.isContent picks the destination: the
                                            // content screen when true, the shop screen otherwise.
                                            int iaction = CloudActivity.isContent?R.id.action_navigation_search_to_navigation_content:R.id.action_navigation_search_to_navigation_shop;
                                            CloudActivity.navController.navigate(iaction);

                                        });
                                        // Words are inserted at index i, so they keep the server's
                                        // order.
                                        autoWrapLayout.addView(textView,i,layoutParams);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }else {
                            // The message key follows the same language rule as the word list.
                            int iLang = AppUtils.getInt(getActivity(), "lang");
                            String msg ;
                            if(iLang==1){
                                msg = jsonObject.optString("msg");
                            }else{
                                msg = jsonObject.optString("englishMsg");
                            }
                            if(msg!=null){
                                ToastUtil.showToast(requireContext(),msg);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure while reading or parsing the body ends here and shows the JSON
                    // error toast.
                    e.printStackTrace();
                    activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showJsonErrorToast(requireContext()); });
                }
            }
        });
    }

    private void initView(View root) {
        autoWrapLayout = (AutoWrapLayout)root.findViewById(R.id.autoWrapLayout);
    }

    @Override
    public void refreshData() {
        searchViewModel.setContext(getActivity());
    }
}
