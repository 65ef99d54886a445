/*
 * Collects battery-system design inputs, checks that the three text fields are filled, posts them
 * as a form to the battery design endpoint, and opens DesignDetailActivity with a ShopItem built
 * from a successful reply. onCreateView inflates the layout, and initView binds the fields and
 * fills the four spinners from fixed arrays. onClick either shows a Vmp preset menu or validates
 * the fields and calls sendForBatteryDesign. The network callbacks hop to the UI thread and check
 * isAdded before touching the fragment, because the reply can arrive after it has detached.
 */
package com.welvetra.iconnect.ui.design.battery;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvetra.iconnect.DesignDetailActivity;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.ShopItem;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BatteryFragment extends Fragment implements View.OnClickListener{

    /**
     * These arrays also serve as lookup tables: sendForBatteryDesign indexes them with each
     * spinner's selected position, so adapter order must match array order.
     */
    private final String[] count ={"1","2","3","4","5","6","7","8","9","10"};
    private final String[] type = {"PWM","MPPT"};
    private final String[] arr_voltage = {"12V","24V","48V","96V"};
    private Spinner connectNum,parallelNum,chargeType,sysVoltage;
    private EditText singlePower,loadPower,vmp;
    private MyApplication myApplication;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_battery, container, false);
        myApplication = (MyApplication) requireActivity().getApplication();
        initView(root);
        return root;
    }

    private void initView(View root) {
        root.findViewById(R.id.iv_vmp).setOnClickListener(this);
        root.findViewById(R.id.start_design).setOnClickListener(this);
        vmp = root.findViewById(R.id.et_vmp);
        singlePower = root.findViewById(R.id.et_single_power);
        loadPower = root.findViewById(R.id.et_load_power);
        connectNum = root.findViewById(R.id.sp_connect_num);
        // Each spinner gets its own adapter over its array, using a custom layout for the closed
        // item and the platform dropdown row.
        ArrayAdapter<String> connectNumAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_item, count);
        connectNumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        connectNum.setAdapter(connectNumAdapter);
        parallelNum = root.findViewById(R.id.sp_parallel_num);
        ArrayAdapter<String> parallelNumAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_item, count);
        parallelNumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        parallelNum.setAdapter(parallelNumAdapter);
        chargeType = root.findViewById(R.id.sp_charge_type);
        ArrayAdapter<String> chargeTypeAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_item, type);
        chargeTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chargeType.setAdapter(chargeTypeAdapter);
        sysVoltage = root.findViewById(R.id.sp_sys_voltage);
        ArrayAdapter<String> voltageAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_item, arr_voltage);
        voltageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sysVoltage.setAdapter(voltageAdapter);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_vmp) {
            PopupMenu popupMenu = new PopupMenu(requireActivity(),vmp);
            popupMenu.getMenuInflater().inflate(R.menu.vmp_menu,popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> {
                // The item04 entry clears the field, and any other item copies its title in as the
                // Vmp text. Returning false marks the click as not consumed.
                vmp.setText(item.getItemId() == R.id.item04 ? "" : item.getTitle());
                vmp.requestFocus();
                return false;
            });
            popupMenu.show();
        } else if (id == R.id.start_design) {
            // Only emptiness is checked, in the order single power, Vmp, load power. The first
            // empty field shows its prompt and stops the request. Non-numeric text is sent as
            // typed.
            if (singlePower.getText().toString().equals("")){
                ToastUtil.showToast(requireContext(), getString(R.string.input_single_power));
                return;
            }
            if (vmp.getText().toString().equals("")){
                ToastUtil.showToast(requireContext(), getString(R.string.input_vmp));
                return;
            }
            if (loadPower.getText().toString().equals("")){
                ToastUtil.showToast(requireContext(), getString(R.string.input_load_power));
                return;
            }
            sendForBatteryDesign();
        }
    }
    private void sendForBatteryDesign() {
        // series and parallel send the selected label ("1" to "10"). controllerType sends
        // position+1, so PWM is 1 and MPPT is 2. systemVoltage strips the V and divides by 12, so
        // 12V becomes 1, 24V becomes 2, 48V becomes 4 and 96V becomes 8.
        FormBody body = new FormBody.Builder()
                .add("singlePower", singlePower.getText().toString())
                .add("vmp", vmp.getText().toString())
                .add("series", count[connectNum.getSelectedItemPosition()])          //串联
                .add("parallel", count[parallelNum.getSelectedItemPosition()])      //并联
                .add("controllerType", ""+(chargeType.getSelectedItemPosition()+1))     //控制器类型
                .add("systemVoltage", String.format("%d",Integer.parseInt(arr_voltage[sysVoltage.getSelectedItemPosition()].replace("V",""))/12))         //系统电压/12
                .add("loadPower", loadPower.getText().toString())                  //负载功率
                .build();

        // The same callback handles both transport failure and any server reply.
        OkhttpUtil.use("https://203.0.113.10/battery/app/getBatteryDesign", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The fragment may already be detached when the call ends, so the activity is
                // checked first. isAdded is checked again inside the posted block, because
                // detaching can happen between posting and running.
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
                    // requireNonNull turns a missing body into an exception. The catch below shows
                    // the JSON error toast for it, as it does for malformed text.
                    String result = Objects.requireNonNull(response.body()).string();
                    final JSONObject json = new JSONObject(result);
                    Log.e("11111111111",json.toString());
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        // Status 1 is success. A success reply without a data object does nothing.
                        if (json.optInt("status") == 1) {
                            JSONObject objData = json.optJSONObject("data");
                            if (objData != null) {
                                ShopItem shopItem = new ShopItem();
                                // Vmp is shown as a range such as "18V--22V". optString yields ""
                                // for missing keys, giving "V--V".
                                shopItem.setVmp(objData.optString("vpmStart")+"V--"+objData.optString("vpmEnd")+"V");
                                shopItem.setControllerModel(objData.optString("controllerModel"));
                                shopItem.setBatteryBoard(objData.optString("batteryBoard")+"W");
                                shopItem.setLoadPower(objData.optString("loadPower")+"W");
                                shopItem.setInverterPower(objData.optString("inverterPower")+"W");
                                // optInt defaults to 0, so systemVoltage 24 and batteryCapacity
                                // 200 become "24V 200AH".
                                shopItem.setBatteryCapacity(String.format("%dV %dAH",objData.optInt("systemVoltage"),objData.optInt("batteryCapacity")));
                                shopItem.setUrl(objData.optString("url"));
                                shopItem.setImage(objData.optString("imageUrl"));
                                shopItem.setTitle(objData.optString("title"));
                                // The ShopItem travels to the detail screen under the "info" extra
                                // key.
                                Intent intent = new Intent(requireActivity(), DesignDetailActivity.class);
                                intent.putExtra("info", shopItem);
                                requireActivity().startActivity(intent);
                            }
                        } else {
                            String error;
                            // A stored lang of 1 selects the msg field; any other value selects
                            // englishMsg. optString returns "" for a missing key, so a toast is
                            // still shown, just empty.
                            if (AppUtils.getInt(getActivity(), "lang") == 1)
                                error = json.optString("msg");
                            else
                                error = json.optString("englishMsg");
                            if (error != null)
                                ToastUtil.showToast(requireContext(), error);
                        }
                    });
                } catch (Exception e) {
                    // Failures from reading the body or from parsing it as JSON land here and are
                    // reported on the UI thread.
                    e.printStackTrace();
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        ToastUtil.showJsonErrorToast(requireContext());
                    });
                }
            }
        });
    }

}
