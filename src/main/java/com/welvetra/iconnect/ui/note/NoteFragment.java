/*
 * Shows a device's charge and discharge totals, run days, event counters and total energy, and
 * reloads them on demand. With deviceId 0 it calls the inherited getData and getTotalEle.
 * Otherwise it posts three command strings for its mac to the server, and each accepted post
 * starts a Timer that fetches the device record 1.5 s later. That record becomes a DeviceData
 * handed to AnalysisUtils.receiveData. refreshData then republishes AnalysisUtils.curElements
 * through NoteViewModel, whose observer fills in the text views.
 */
package com.welvetra.iconnect.ui.note;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.welvetra.iconnect.BaseFragment;
import com.welvetra.iconnect.EleActivity;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.DeviceData;
import com.welvetra.iconnect.utils.AnalysisUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class NoteFragment extends BaseFragment {

    private LinearLayout llTotal;
    private TextView tvChargeAh;
    private TextView tvDischargeAh;
    private TextView tvRunDays;
    private TextView tvUnderVolTimes;
    private TextView tvChargeFullTimes;
    private TextView tvLoadOverTimes;
    private TextView tvTotalEle;
    private Button btRead;
    private NoteViewModel noteViewModel;
    private MyApplication myApplication;
    private Handler handler = new Handler();
    /**
     * A value of 0 selects the local read path and in-app navigation; any other id selects the
     * server round trip and EleActivity.
     */
    private int deviceId = 0;
    /**
     * Sent as the mac field with every command post; it stays empty unless a constructor or
     * argument sets it.
     */
    private String mac = "";
    /**
     * Each successful command post replaces this field, so after a read it refers only to the last
     * scheduled fetch; earlier timers still fire.
     */
    private Timer timer;

    /**
     * The system uses this constructor when it recreates the fragment; the fields are then
     * restored from the arguments read in onCreateView.
     */
    public NoteFragment() {
    }

    public NoteFragment(int deviceId, String mac) {
        this.deviceId = deviceId;
        this.mac = mac;
        // Also kept as arguments: a fragment the system recreates comes back through the empty constructor.
        Bundle args = new Bundle();
        args.putInt("deviceId", deviceId);
        args.putString("mac", mac);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Arguments override the fields; a missing key falls back to the current field value, so 0
        // and an empty mac remain the defaults.
        if (getArguments() != null) {
            deviceId = getArguments().getInt("deviceId", deviceId);
            mac = getArguments().getString("mac", mac);
        }
        myApplication = (MyApplication) requireActivity().getApplication();
        noteViewModel =
                new ViewModelProvider(this).get(NoteViewModel.class);
        View root = inflater.inflate(R.layout.fragment_note, container, false);
        tvChargeAh = root.findViewById(R.id.tv_charge_ah);
        tvDischargeAh = root.findViewById(R.id.tv_discharge_ah);
        tvRunDays = root.findViewById(R.id.tv_run_days);
        tvUnderVolTimes = root.findViewById(R.id.tv_under_vol_times);
        tvChargeFullTimes = root.findViewById(R.id.tv_charge_full_times);
        tvLoadOverTimes = root.findViewById(R.id.tv_load_over_times);
        tvTotalEle = root.findViewById(R.id.tv_total_ele);
        // The first read starts before the observer is attached; the setContext call below still
        // hands the observer a value as soon as it attaches.
        if(deviceId==0){
            getData();
            getTotalEle();
        }else {
            // The three posts run independently, so their replies and the fetches they schedule
            // can arrive in any order; each post that succeeds triggers its own fetch.
            sendForDeviceData("01 06 80 24 00 01 21 C1");
            sendForDeviceData("01 03 80 00 00 27 2C 10");
            sendForDeviceData("01 03 80 67 00 02 5C 14");
        }

        llTotal = root.findViewById(R.id.ll_total_ele);
        // Device 0 navigates within the current navigation graph; other devices start EleActivity
        // with the same deviceId and mac as extras.
        llTotal.setOnClickListener(v -> {
            if(deviceId==0){
                NavHostFragment.findNavController(this)
                        .navigate(R.id.action_note_to_ele);
            }else {
                Intent intent = new Intent(requireContext(), EleActivity.class);
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("mac", mac);
                requireActivity().startActivity(intent);
            }
        });
        btRead = root.findViewById(R.id.bt_read);
        // Repeats the initial load exactly, so for a real device each press sends three more
        // command posts and up to three more fetches.
        btRead.setOnClickListener(v -> {
            if(deviceId==0){
                getData();
                getTotalEle();
            }else {
                sendForDeviceData("01 06 80 24 00 01 21 C1");
                sendForDeviceData("01 03 80 00 00 27 2C 10");
                sendForDeviceData("01 03 80 67 00 02 5C 14");
            }
        });
        // Pushes the current snapshot before observing, so the observer receives a value when it
        // attaches.
        noteViewModel.setContext(getActivity());
        // Bound to the view lifecycle, so updates stop when the view is destroyed even though the
        // fragment and its view model live on.
        noteViewModel.getElements().observe(getViewLifecycleOwner(), elements -> {
            try {
                // The counter is high16 × 65536 plus low16, divided by 600 and rounded half up to
                // one decimal: high 1 and low 4464 give 70000 / 600 = 116.666…, shown as 116.7.
                double chargeAH = (Double.valueOf(elements.getChargeAhHigh16()) * 256 * 256 + Double.valueOf(elements.getChargeAhLow16())) / 600;
                double lastChargeAH = new BigDecimal(chargeAH)
                        .setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                // Discharge uses the same scaling: high 0 and low 1500 give 2.5.
                double discharge = (Double.valueOf(elements.getDischargeAhHigh16()) * 256 * 256 + Double.valueOf(elements.getDischargeAhLow16()))/600;
                double lastDischarge = new BigDecimal(discharge)
                        .setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                tvChargeAh.setText(lastChargeAH +"");
                tvDischargeAh.setText(lastDischarge+"");
                tvRunDays.setText(String.valueOf(elements.getControlRunDays()));
                tvUnderVolTimes.setText(String.valueOf(elements.getBatteryUnderVoltageTimes()));
                tvChargeFullTimes.setText(String.valueOf(elements.getChargeFullTimes()));
                tvLoadOverTimes.setText(String.valueOf(elements.getLoadOverTimes()));
                // Shown with a KWH suffix and no rounding.
                tvTotalEle.setText(elements.getTotalEle() +"KWH");
            }catch (Exception e){
                e.printStackTrace();
            }


        });
        return root;
    }

    /**
     * 向服务器发送设备指令数据，成功后延迟读取设备数据
     */
    private void sendForDeviceData(String data) {
        // The command string is sent unchanged, and the device is identified by mac, not deviceId.
        FormBody formBody = new FormBody.Builder()
                .add("mac", mac)
                .add("data", data)
                .build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/setAppData",
                formBody,
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // Any body that parses as JSON schedules the fetch without its
                            // contents being checked; a non-JSON body lands in the catch and no
                            // fetch is scheduled.
                            String string = response.body().string();
                            JSONObject jsonObject = new JSONObject(string);
                            // The delayed task runs on the Timer's own thread, not the UI thread.
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    sendForGetDeviceData();
                                }
                            }, 1500);//延迟1.5s

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Called only from the delayed timer task, once for each accepted command post.
     */
    private void sendForGetDeviceData() {
        // userId and token come from the application object and id is deviceId, so this fetch
        // identifies the device differently from the command posts.
        FormBody body = new FormBody.Builder()
                .add("userId",""+myApplication.userId)
                .add("token",myApplication.token)
                .add("id",""+deviceId)
                .build();
        OkhttpUtil.use("https://203.0.113.1/battery/app/getDeviceData", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // string() reads and closes the body, so it can be read only once.
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    Log.e("设备数据", jsonObject.toString());
                    // Building DeviceData and calling refreshData move to the UI thread because
                    // refreshData ends in LiveData.setValue. If the fragment is already detached,
                    // requireActivity throws and the catch drops the result.
                    requireActivity().runOnUiThread(() -> {
                        // Any status other than 1, or a missing data object, leaves the screen
                        // unchanged.
                        if (jsonObject.optInt("status") == 1) {
                            JSONObject jsonData = jsonObject.optJSONObject("data");
                            if (jsonData != null) {
                                // Missing keys take the org.json defaults: 0 for optInt and
                                // optLong, NaN for optDouble and an empty string for optString.
                                DeviceData deviceData = new DeviceData(jsonData.optInt("sysVoltage"),
                                        jsonData.optDouble("batteryVoltage"),
                                        jsonData.optDouble("batteryCurrent"),
                                        jsonData.optDouble("pvVoltage"),
                                        jsonData.optDouble("loadCurrent"),
                                        jsonData.optDouble("batteryTemp"),
                                        jsonData.optDouble("controlTemp"),
                                        jsonData.optInt("chargePower"),
                                        jsonData.optInt("chargeAhHigh16"),
                                        jsonData.optInt("chargeAhLow16"),
                                        jsonData.optInt("dischargeAhHigh16"),
                                        jsonData.optInt("dischargeAhLow16"),
                                        jsonData.optDouble("floatingVoltage"),
                                        jsonData.optDouble("boostVoltage"),
                                        jsonData.optDouble("underRecoveryVoltage"),
                                        jsonData.optDouble("underOffVoltage"),
                                        jsonData.optInt("loadWorkTime"),
                                        jsonData.optInt("type"),
                                        jsonData.optInt("status"),
                                        jsonData.optInt("pvNormal"),
                                        jsonData.optInt("pvIsCharge"),
                                        jsonData.optInt("pvOverVoltage"),
                                        jsonData.optInt("batteryUnderVoltage"),
                                        jsonData.optInt("batteryOverVoltage"),
                                        jsonData.optInt("loadShort"),
                                        jsonData.optInt("loadOverload"),
                                        jsonData.optInt("mpptStatus"),
                                        jsonData.optInt("limitPowerStatus"),
                                        jsonData.optInt("constantVoltageChargingStatus"),
                                        jsonData.optInt("overTempProtectionStatus"),
                                        jsonData.optInt("chargeStatus"),
                                        jsonData.optInt("batteryUnderVoltageTimes"),
                                        jsonData.optInt("controlRunDays"),
                                        jsonData.optInt("loadOverTimes"),
                                        jsonData.optInt("chargeFullTimes"),
                                        jsonData.optDouble("inputCurrent"),
                                        jsonData.optString("deviceType"),
                                        jsonData.optString("versionCode"),
                                        jsonData.optString("codeHigh16"),
                                        jsonData.optString("codeLow16"),
                                        jsonData.optDouble("totalEle"),
                                        jsonData.optDouble("todayEle"),
                                        jsonData.optLong("lastTime")
                                );
                                // Runs before refreshData, which republishes
                                // AnalysisUtils.curElements to the observer.
                                AnalysisUtils.receiveData(deviceData);
                                refreshData();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //刷新设备数据
    @Override
    public void refreshData(){
        // Republishes the current snapshot; getActivity may be null here, and NoteViewModel stores
        // it as given.
        noteViewModel.setContext(getActivity());
    }
}
