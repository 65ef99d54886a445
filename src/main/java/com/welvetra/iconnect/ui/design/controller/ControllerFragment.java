/*
 * Shows a design screen where the user picks a controller model and a system voltage, then shows
 * the matching design figures and an image. onCreateView wires the views first, then loads the
 * model list. A successful list load fills the shared list, binds it to the controller spinner and
 * requests a result for the current selection. Each result request hides the result panel until a
 * successful reply fills the text views, saves url and title for the detail link, and loads the
 * chosen model's image. Network callbacks post their view work with runOnUiThread and drop it when
 * the fragment is no longer added.
 */
package com.welvetra.iconnect.ui.design.controller;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.welvetra.iconnect.Config;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.WebActivity;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.jessyan.autosize.internal.CustomAdapt;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControllerFragment extends Fragment implements CustomAdapt {

    /**
     * Holds one map per model, with the keys "value" and "image". The spinner adapter is built
     * from this list, so a spinner position is also an index into it.
     */
    private final List<Map<String, String>> list = new ArrayList<>();
    /**
     * Kept index-aligned with arr_voltage, so the voltage spinner's position picks the code that
     * is sent.
     */
    private final String[] systemVoltage = new String[]{"1", "2", "4", "8"};// 12v:1,24v:2,48v:4,96v:8
    private final String[] arr_voltage = new String[]{"12V", "24V", "48V", "96V"};
    private Spinner spController, spVoltage;
    private TextView pvPower, vmpScope, controllerModel, dcLoadPower, batteryCapacity, dcAcPower;
    private RelativeLayout relativeLayout;
    private ImageView ivDesign;
    /**
     * Both are null until the first successful result reply, and they are read by the detail-link
     * click.
     */
    private String url, title;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_controller, container, false);
        // This must run before the request, because the callbacks use the spinner and text views
        // that initView assigns.
        initView(root);
        sendForControllerModelList();
        return root;
    }

    //获取设计列表项
    private void sendForControllerModelList() {
        FormBody formBody = new FormBody.Builder().build();
        OkhttpUtil.use("https://203.0.113.10/battery/app/controllerModelList", formBody, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                FragmentActivity activity = getActivity();
                // A null activity means the fragment is detached, so the failure is dropped with
                // no toast.
                if (activity == null) return;
                e.printStackTrace();
                activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showNetErrorToast(requireContext()); });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                try {
                    // The body is read and parsed before posting to the UI thread. Any read or
                    // parse error goes to the catch block, which shows the JSON error toast.
                    String responseText = Objects.requireNonNull(response.body()).string();
                    JSONObject resultObject = new JSONObject(responseText);
                    Log.e("controllerModelList", resultObject.toString());
                    activity.runOnUiThread(() -> {
                        // Checked again inside the posted task, because the fragment can detach
                        // between posting and running.
                        if (!isAdded()) return;
                        if (resultObject.optInt("status") == 1) {//成功
                            JSONArray jsonArray = resultObject.optJSONArray("data");
                            if (jsonArray != null) {
                                // Clearing first means a repeat load replaces the entries instead
                                // of appending duplicates.
                                list.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        Map<String, String> data = new HashMap<>();
                                        data.put("value", jsonObject.getString("controllerModel"));
                                        data.put("image", jsonObject.getString("image"));
                                        list.add(data);
                                    } catch (Exception ignored) {
                                    }
                                }
                                // Only the "value" key is shown, mapped into text1 of each row.
                                SimpleAdapter myAdapter = new SimpleAdapter(getContext(), list, R.layout.spinner_item, new String[]{"value"}, new int[]{android.R.id.text1});
                                myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spController.setAdapter(myAdapter);
                                // Requests a result straight away for whatever position the
                                // spinner selects after the new adapter is set.
                                sendForControllerResult();
                            }
                        } else {
                            //失败
                            String msg = "";
                            // A value of 1 selects the "msg" text; any other value, including a
                            // missing setting, selects "englishMsg".
                            int iLang = AppUtils.getInt(getActivity(), "lang");
                            if (iLang == 1) {//中文
                                msg = resultObject.optString("msg");
                            } else {
                                msg = resultObject.optString("englishMsg");
                            }
                            if (msg != null) {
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

    //获取设计结果
    private void sendForControllerResult() {
        // Hidden first so an old result is not shown beside new selections. It stays hidden if
        // nothing is selected or the request fails.
        relativeLayout.setVisibility(View.GONE);
        int spControllerIndex = spController.getSelectedItemPosition();
        // The position is -1 when the spinner has no items, for example before the model list
        // loads. In that case the click only hides the panel.
        if (spControllerIndex >= 0 && spControllerIndex < list.size()) {
            // For example, the model at position 0 with voltage position 1 sends that model's
            // "value" and systemVoltage "2".
            FormBody formBody = new FormBody.Builder().add("controllerModel", Objects.requireNonNull(list.get(spController.getSelectedItemPosition()).get("value")))
                    .add("systemVoltage", systemVoltage[spVoltage.getSelectedItemPosition()])
                    .build();
            OkhttpUtil.use("https://203.0.113.10/battery/app/getGoodsResult", formBody, new Callback() {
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
                        String responseText = Objects.requireNonNull(response.body()).string();
                        JSONObject resultObject = new JSONObject(responseText);
                        Log.e("11111111111", resultObject.toString());
                        activity.runOnUiThread(() -> {
                            if (!isAdded()) return;
                            // The language-chosen message is worked out before the status check,
                            // but it is used only in the failure branch.
                            String msg = "";
                            int iLang = AppUtils.getInt(getActivity(), "lang");
                            System.out.println("=========iLang:" + iLang);
                            if (iLang == 1) {//中文
                                msg = resultObject.optString("msg");
                            } else {
                                msg = resultObject.optString("englishMsg");
                            }
                            if (resultObject.optInt("status") == 1) {//成功
                                JSONObject jsonObject = resultObject.optJSONObject("data");
                                if (jsonObject != null) {
                                    // For example, vpmStart "30" and vpmEnd "100" give
                                    // "30V--100V".
                                    vmpScope.setText(jsonObject.optString("vpmStart") + "V--" + jsonObject.optString("vpmEnd") + "V");
                                    controllerModel.setText(jsonObject.optString("controllerModel"));
                                    pvPower.setText(jsonObject.optString("batteryBoard") + "W");
                                    dcLoadPower.setText(jsonObject.optString("loadPower") + "W");
                                    dcAcPower.setText(jsonObject.optString("inverterPower") + "W");
                                    // optInt gives 0 for a missing key, so systemVoltage 24 with
                                    // batteryCapacity 200 shows "24V 200AH", and a missing
                                    // capacity shows "24V 0AH".
                                    batteryCapacity.setText(String.format("%dV %dAH", jsonObject.optInt("systemVoltage"), jsonObject.optInt("batteryCapacity")));
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    url = jsonObject.optString("url");
                                    title = jsonObject.optString("title");
                                    // The image comes from the index captured when the request was
                                    // sent, not from the spinner's current selection.
                                    Glide.with(requireContext())
                                            .applyDefaultRequestOptions(Config.options)
                                            .load(list.get(spControllerIndex).get("image"))
                                            .into(ivDesign);
                                }
                            } else {
                                //失败
                                if (msg != null && msg.length() > 0) {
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
    }

    /**
     * Finds and wires every view the requests and the detail link use, and sizes the two overlay
     * images after layout.
     */
    private void initView(View root) {
        spController = root.findViewById(R.id.spinner_controller);
        spVoltage = root.findViewById(R.id.spinner_system_voltage);
        ivDesign = root.findViewById(R.id.iv_design);
        ArrayAdapter<String> voltageAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_item, arr_voltage);
        voltageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spVoltage.setAdapter(voltageAdapter);
        // Each tap sends a new result request with the current selections of both spinners.
        root.findViewById(R.id.start_design).setOnClickListener(v -> sendForControllerResult());
        TextView tv_detail = root.findViewById(R.id.tv_detail);
        tv_detail.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_detail.getPaint().setAntiAlias(true);
        tv_detail.setOnClickListener(v -> {/*0中文  1英文*/
            Log.e("11111111111", url);
            int iLang = AppUtils.getInt(getActivity(), "lang");
            Intent intent = new Intent(requireActivity(), WebActivity.class);
            // Adds cen=0 when lang is 1, or cen=1 otherwise, and t set to the current time in
            // milliseconds. Both are joined with "&", so url is expected to carry a query string
            // already.
            intent.putExtra("url", url + "&cen=" + (iLang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
            intent.putExtra("title", title);
            requireActivity().startActivity(intent);
        });
        pvPower = root.findViewById(R.id.tv_pv_power);
        vmpScope = root.findViewById(R.id.tv_vmp_scope);
        controllerModel = root.findViewById(R.id.tv_controller_model);
        dcLoadPower = root.findViewById(R.id.tv_dc_load_power);
        batteryCapacity = root.findViewById(R.id.tv_battery_capacity);
        dcAcPower = root.findViewById(R.id.tv_dc_ac_power);
        relativeLayout = root.findViewById(R.id.rv_design);
        ImageView iv_design_bg = root.findViewById(R.id.iv_design_bg);
        ImageView iv_shadow = root.findViewById(R.id.iv_shadow);
        // after the first layout (a fixed 100 ms could come before it and read 0)
        iv_design_bg.post(new Runnable() {
            @Override
            public void run() {
                // These are read inside post, so they hold the measured size rather than 0.
                int width = iv_design_bg.getWidth();
                int height = iv_design_bg.getHeight();
                // Scales fixed figures by width/742 and height/428. A width of 1484 gives start
                // 566 and w 366, and a height of 856 gives h 450 and a top margin of 56.
                int start = (int) (width / 742.0 * 283);
                // post already runs on the UI thread, so runOnUiThread runs this block at once.
                requireActivity().runOnUiThread(() -> {
                    int w = (int) (width / 742.0 * 183);
                    int h = (int) (height / 428.0 * 225);
                    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(w, h);
                    relativeParams.setMarginStart(start);
                    iv_shadow.setLayoutParams(relativeParams);
                    // Both images get the same size and start margin, so ivDesign sits over
                    // iv_shadow, shifted down only by its top margin.
                    RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(w, h);
                    relativeParams2.setMarginStart(start);
                    relativeParams2.topMargin = (int) (height / 428.0 * 28);
                    ivDesign.setLayoutParams(relativeParams2);
                });
                System.out.println("iv_design_bg----" + iv_design_bg.getWidth());
            }
        });
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    @Override
    public float getSizeInDp() {
        // The design width in dp that AutoSize scales against.
        return 667;
    }

}
