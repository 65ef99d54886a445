/*
 * Reads one device's battery settings into editable fields and writes edited values back. When
 * deviceId is 0, reads and writes go through BaseFragment's getData and send; otherwise frames are
 * posted to a server as hex text, and each post schedules a data fetch that ends in refreshData.
 * New values arrive through the view model's elements LiveData, which fills the form and keeps
 * element. Each read or write sets rw_type, shows a counting-down progress dialog and starts a
 * watcher thread that resends every two seconds and gives up after six. refreshData ends the
 * operation early once the device's lastTime passes the snapshot taken at the start; for writes,
 * the saved values must also match. Writes pass through a confirmation dialog that validates the
 * ranges first.
 */
package com.welvetra.iconnect.ui.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.welvetra.iconnect.BaseFragment;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.DeviceData;
import com.welvetra.iconnect.bean.Elements;
import com.welvetra.iconnect.utils.AnalysisUtils;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.CRC16;
import com.welvetra.iconnect.utils.OkhttpUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SettingFragment extends BaseFragment {

    private SettingViewModel settingViewModel;
    private Spinner spBatteryType;
    private EditText edSysVol, edBoosterVol, edFloatingVol, edUnderOffVol, edUnderRecoveryVol, edLoadWorkTimes;
    private Button btSend, btRead;
    /**
     * 0 selects the getData/send path for every read and write; any other value sends frames
     * through the server and identifies the device in the data fetch.
     */
    private int deviceId = 0;
    /**
     * Sent with every server frame post; only used when deviceId is non-zero.
     */
    private String mac = "";
    private MyApplication myApplication;
    private Timer timer;
    /**
     * Latest values from the view model, null until the first emission; until then Send does
     * nothing and refreshData does no checks.
     */
    private Elements element;
    int selectBatteryType;
    /**
     * Written by the click handlers, both watcher threads and refreshData without synchronization;
     * a watcher stops as soon as it sees a value other than its own.
     */
    int rw_type=0; //1 r 2 w 0 normal
    /**
     * Device lastTime captured when an operation starts; refreshData takes a larger lastTime on
     * element as proof of a fresh reply.
     */
    long rw_last_time;
    /**
     * Wall-clock start of the current operation; each watcher keeps its own copy and quits when
     * this no longer matches, so a newer operation retires the older watcher.
     */
    long rw_local_time;
    /**
     * True when the confirmed battery type differs from the stored one; selects the type-only
     * frame in writeData and the type-only comparison in refreshData.
     */
    boolean is_change_type;
    /**
     * Expected values after a write, joined with underscores in the order refreshData rebuilds
     * from element, e.g. "2_14.5_13.8_11.0_12.5_8"; for a type change just the type, e.g. "2".
     */
    String strSaveTempValue;
    ProgressDialog loadingDialog;
    /**
     * Seconds shown in the progress dialog; set to 6 at the start and lowered once per watcher
     * tick.
     */
    int down_time;


    /**
     * Lets the system recreate the fragment; deviceId and mac then come back from the arguments in
     * onCreateView.
     */
    public SettingFragment() {
    }

    public SettingFragment(int deviceId, String mac) {
        this.deviceId = deviceId;
        this.mac = mac;
        // Also kept as arguments: a fragment the system recreates comes back through the empty constructor.
        Bundle args = new Bundle();
        args.putInt("deviceId", deviceId);
        args.putString("mac", mac);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments override the fields, so a recreated instance gets back what the two-argument
        // constructor stored.
        if (getArguments() != null) {
            deviceId = getArguments().getInt("deviceId", deviceId);
            mac = getArguments().getString("mac", mac);
        }

        myApplication = (MyApplication) requireActivity().getApplication();
        // Scoped to this fragment, so the view model and its LiveData live as long as the fragment
        // rather than the activity.
        settingViewModel = new ViewModelProvider(this).get(SettingViewModel.class);
        settingViewModel.setContext(getActivity());
        View root = inflater.inflate(R.layout.fragment_setting, container, false);
        // Starts a read at once; doRead repeats the same choice of path for later reads.
        if (deviceId == 0) {
            getData();
        } else {
            sendForDeviceData("01 06 80 24 00 01 21 C1");
            sendForDeviceData("01 03 80 00 00 27 2C 10");
        }
        edSysVol = root.findViewById(R.id.ed_sys_vol);
        spBatteryType = root.findViewById(R.id.sp_battery_type); //spinner
        edBoosterVol = root.findViewById(R.id.ed_booster_vol);
        edFloatingVol = root.findViewById(R.id.ed_floating_vol);
        edUnderOffVol = root.findViewById(R.id.ed_under_off_vol);
        edUnderRecoveryVol = root.findViewById(R.id.ed_under_recovery_vol);
        edLoadWorkTimes = root.findViewById(R.id.ed_load_working_time);
        btRead = root.findViewById(R.id.bt_read);
        btSend = root.findViewById(R.id.bt_send);

        // One dialog serves both reading and saving; only its message changes.
        loadingDialog = new ProgressDialog(this.getContext());
        btRead.setOnClickListener(v->{

            // A second tap during a read only logs. A tap during a save is accepted and takes over
            // the shared state.
            if(rw_type!=1) { //to prevent too much hit;
                rw_type = 1;
                doRead();

                // Without an element the previous snapshot stays (initially 0), so any reply with
                // a positive lastTime counts as new.
                if(element!=null)
                    rw_last_time = element.getLastTime();

                long timeSp = rw_local_time = (new Date()).getTime();
                down_time = 6;
                loadingDialog.setMessage(getString(R.string.reading)+"("+down_time+")");
                loadingDialog.show();

                // Watcher with one tick per second, six ticks at most. Trace: the dialog starts at
                // 6, and ticks 0–4 lower it to 1. Ticks 1 and 3 resend the read, about 2 s and 4 s
                // in. Tick 5 reports failure about 6 s after the tap, unless refreshData has reset
                // rw_type first.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 6; i++) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                            FragmentActivity activity = getActivity();
                            // The fragment is detached; stop without touching the UI.
                            if (activity == null) return;
                            // rw_type other than 1 means refreshData finished the read or a save
                            // took over. A different rw_local_time means a newer operation owns
                            // the dialog.
                            if (rw_type != 1 || rw_local_time != timeSp) {
                                rw_type = 0;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The posted UI work can run after the fragment has left
                                        // its activity; skip it then.
                                        if (!isAdded()) return;
                                        loadingDialog.hide();
                                    }
                                });
                                break;
                            }
                            // Sixth tick without success: give up and report failure.
                            if (i == 5) {
                                rw_type = 0;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isAdded()) return;
                                        loadingDialog.hide();
                                        try {
                                            Thread.sleep(200);
                                        } catch (Exception e) {
                                        }
                                        Toast.makeText(requireContext(), getString(R.string.read_failed), Toast.LENGTH_SHORT).show();

                                    }
                                });

                                break;
                            }
                            // Resend on ticks 1 and 3 in case a request or a reply was lost.
                            if (i % 2 == 1) {
                                doRead();
                            }

                            // Lowered after the resend check, so the dialog counts 5 down to 1
                            // before the final tick.
                            down_time--;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    loadingDialog.setMessage(getString(R.string.reading)+"("+down_time+")");
                                }
                            });
                        }
                    }
                }).start();
            }else{
                System.out.println("-------------------btRead is running rw_type:"+rw_type);
            }

        });

        setSpinner();
        btSend.setOnClickListener(v -> {
            // All five number fields must be non-empty, or a hint is shown and nothing is sent;
            // text that is not a number makes parseDouble throw.
            if (!edFloatingVol.getText().toString().equals("") && !edBoosterVol.getText().toString().equals("") && !edUnderRecoveryVol.getText().toString().equals("") &&
                    !edUnderOffVol.getText().toString().equals("") && !edLoadWorkTimes.getText().toString().equals("")) {

                double floatingVol = Double.parseDouble(edFloatingVol.getText().toString());
                double boosterVol = Double.parseDouble(edBoosterVol.getText().toString());
                double underRecoveryVol = Double.parseDouble(edUnderRecoveryVol.getText().toString());
                double underOffVol = Double.parseDouble(edUnderOffVol.getText().toString());
                double loadWorkTimes = Double.parseDouble(edLoadWorkTimes.getText().toString());
                // For an ArrayAdapter the item id equals the position, so this is the index into
                // battery_type_array.
                long batteryType = spBatteryType.getSelectedItemId();

                // Validation needs the stored values, so a tap before the first data arrives is
                // ignored silently.
                if (element != null) {
                    alertDialogConfirmData(floatingVol, boosterVol, underRecoveryVol, underOffVol, loadWorkTimes, batteryType);
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.hint_over_5), Toast.LENGTH_SHORT).show();
            }
        });
        // Fills the form from each new Elements value. element is assigned last, so if filling
        // throws, the previous element stays in place.
        settingViewModel.getElements().observe(getViewLifecycleOwner(), elements -> {
            try {
                edSysVol.setText(AppUtils.getSysVol(elements.getSysVoltage()) + "");
                // The stored type is used directly as the spinner position, matching how the
                // selected position is sent back.
                spBatteryType.setSelection(elements.getType());
                edBoosterVol.setText(elements.getBoostVoltage());
                edFloatingVol.setText(elements.getFloatingVoltage());
                edUnderOffVol.setText(elements.getUnderOffVoltage());
                edUnderRecoveryVol.setText(elements.getUnderRecoveryVoltage());
                edLoadWorkTimes.setText(elements.getLoadWorkTime());
                element = elements;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return root;
    }

    /**
     * Issues one read over the same path as the initial load. When deviceId is non-zero it posts
     * two frames, and each one later triggers its own data fetch.
     */
    final void doRead(){
        if (deviceId == 0) {
            getData();
        } else {
            sendForDeviceData("01 06 80 24 00 01 21 C1");
            sendForDeviceData("01 03 80 00 00 27 2C 10");
        }
    }
    /**
     * Type names come from battery_type_array; the confirmation dialog labels the type from the
     * same array.
     */
    private void setSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.battery_type_array, R.layout.custom_spinner_text_item);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spBatteryType.setAdapter(adapter);
    }

    /**
     * Ends a pending read or write early once fresh data is in. A read succeeds as soon as
     * element's lastTime exceeds rw_last_time. A write also needs the new values to equal
     * strSaveTempValue; otherwise its watcher keeps rewriting until it times out. With rw_type 0
     * only the view model context is reset.
     */
    @Override
    public void refreshData() {
        System.out.println("settingfragment refreshdata...rw_type："+rw_type);
        settingViewModel.setContext(getActivity());
        if(element!=null)
        {
            if(rw_type==1) {
                long new_time = element.getLastTime();
                System.out.println("new_time:"+new_time+" self->rw_last_time:"+rw_last_time);
                if (new_time > rw_last_time) {
                    rw_type=0;
                    // Also reached from network callbacks, so the dialog and toast are moved to
                    // the UI thread.
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.hide();
                            try{
                                Thread.sleep(200);
                            }catch (Exception e){}

                            Toast.makeText(requireContext(), getString(R.string.read_success), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }else if(rw_type==2){
                long new_time = element.getLastTime();
                System.out.println("new_time:"+new_time+" self->rw_last_time:"+rw_last_time+" is_change_type:"+is_change_type);
                if (new_time > rw_last_time) {
                    if(strSaveTempValue!=null){
                        int new_type = element.getType();
                        // Same field order as strSaveTempValue: type, boost, floating, under-off,
                        // under-recovery, load time. A match needs element's getters to yield the
                        // same text as String.valueOf of the entered doubles, such as "14.5".
                        String tempValue = new_type+"_"+element.getBoostVoltage()+"_"+element.getFloatingVoltage()+"_"+
                                element.getUnderOffVoltage()+"_"+element.getUnderRecoveryVoltage()+"_"+element.getLoadWorkTime();
                        // After a type change strSaveTempValue holds only the type, so only the
                        // type is compared.
                        if(is_change_type) tempValue=""+new_type;
                        System.out.println("------self->strSaveTempValue:"+strSaveTempValue+"  tempValue:"+tempValue);
                        if(strSaveTempValue.equals(tempValue)) {
                            rw_type=0;
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.hide();
                                    try{
                                        Thread.sleep(200);
                                    }catch (Exception e){}
                                    Toast.makeText(requireContext(), getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                }

            }
        }
    }

    /**
     * Starts a write with the scaled, clamped values from the confirmation dialog, ignored while
     * another write runs. It takes the lastTime snapshot after the first doWrite. It then runs the
     * same six-tick watcher as a read: it rewrites on ticks 1 and 3 and reports save_failed at
     * tick 5, while refreshData reports success.
     */
    private void sendSettingData(short floatingVol, short boosterVol, short underRecoveryVol, short underOffVol, short loadWorkTimes, short batteryType) {
        if(rw_type!=2) {
            rw_type = 2;
            doWrite(floatingVol,boosterVol,underRecoveryVol,underOffVol,loadWorkTimes,batteryType);
            // The confirmation dialog that leads here opens only when element is non-null.
            rw_last_time = element.getLastTime();
            long timeSp = rw_local_time = (new Date()).getTime();
            down_time = 6;
            loadingDialog.setMessage(getString(R.string.saving)+"("+down_time+")");
            loadingDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 6; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        // Same exit rule as the read watcher: refreshData finished the write, a
                        // read took over, or a newer operation started.
                        if (rw_type != 2 || rw_local_time != timeSp) {
                            rw_type = 0;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    loadingDialog.hide();
                                }
                            });
                            break;
                        }
                        if (i == 5) {
                            rw_type = 0;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    loadingDialog.hide();
                                    try{
                                        Thread.sleep(200);
                                    }catch (Exception e){}
                                    Toast.makeText(requireContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                                }
                            });

                            break;
                        }
                        // Writes again on ticks 1 and 3; each rewrite is followed by doWrite's
                        // read-back frames.
                        if (i % 2 == 1) {
                            doWrite(floatingVol,boosterVol,underRecoveryVol,underOffVol,loadWorkTimes,batteryType);
                        }

                        down_time--;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                loadingDialog.setMessage(getString(R.string.saving)+"("+down_time+")");
                            }
                        });
                    }
                }
            }).start();
        }else{
            System.out.println("sendSettingData rw_type is 2");
        }
    }

    /**
     * Sends the settings frame, then the two read frames, so the next device data reflects the
     * write. On the deviceId 0 path the reads are queued 500 ms and 1000 ms after the write, and
     * the first read frame gets its CRC computed here.
     */
    private void doWrite(short floatingVol, short boosterVol, short underRecoveryVol, short underOffVol, short loadWorkTimes, short batteryType) {
        writeData(floatingVol, boosterVol, underRecoveryVol, underOffVol, loadWorkTimes, batteryType);
        if (deviceId == 0) {

            final byte[] read = {0x01, 0x06, (byte) 0x80, 0x24, 0x00, 0x01};
            byte[] array = byteMergerAll(read, CRC16.getCRC16(read));
            Log.e("array", AnalysisUtils.bytesToHexString(array));
            Runnable runnable = () -> send(array);
            handler.postDelayed(runnable, 500);
            final byte[] readAll = new byte[]{0x01, 0x03, (byte) 0x80, 0x00, 0x00, 0x27, 0x2c, 0x10};
            Runnable runnable2 = () -> send(readAll);
            handler.postDelayed(runnable2, 1000);
        } else {
            sendForDeviceData("01 06 80 24 00 01 21 C1");
            sendForDeviceData("01 03 80 00 00 27 2C 10");
        }
    }

    /**
     * Builds one frame and sends it over the path chosen by deviceId. A type change sends a fixed
     * 4-byte header plus the type value. Otherwise a 7-byte header carries all six values in the
     * order floating, boost, under-recovery, under-off, load time, type. The CRC16 of the frame is
     * appended in both cases.
     */
    private void writeData(short floatingVol, short boosterVol, short underRecoveryVol, short underOffVol, short loadWorkTimes, short batteryType) {
        byteMergerAll(new byte[]{}, AnalysisUtils.getByteArray(floatingVol), AnalysisUtils.getByteArray(boosterVol),
                AnalysisUtils.getByteArray(underRecoveryVol), AnalysisUtils.getByteArray(underOffVol),
                AnalysisUtils.getByteArray(loadWorkTimes), AnalysisUtils.getByteArray(batteryType));
        byte[] data = {};
        if(is_change_type) {
            data = byteMergerAll(new byte[]{0x01, 0x06, (byte) 0x80, 0x11}, AnalysisUtils.getByteArray(batteryType)); //just change type
        }else{
            data = byteMergerAll(new byte[]{0x01, 0x10, (byte) 0x80, 0x0C, 0x00, 0x06, 0x0C}, AnalysisUtils.getByteArray(floatingVol), AnalysisUtils.getByteArray(boosterVol),
                    AnalysisUtils.getByteArray(underRecoveryVol), AnalysisUtils.getByteArray(underOffVol),
                    AnalysisUtils.getByteArray(loadWorkTimes), AnalysisUtils.getByteArray(batteryType));
        }
        byte[] array = byteMergerAll(data, CRC16.getCRC16(data));
        Log.e("array", AnalysisUtils.bytesToHexString(array));
        // The direct path takes raw bytes; the server path takes the same bytes as space-separated
        // hex text.
        if (deviceId == 0) {
            send(array);
        } else {
            sendForDeviceData(AnalysisUtils.bytesToHexStringWithSpace(array));
        }
    }

    //设备设置 - 确认数据
    public void alertDialogConfirmData(double floatingVol, double boosterVol, double underRecoveryVol, double underOffVol,
                                       double loadWorkTimes, double batteryType) {
        View view = View.inflate(getContext(), R.layout.dialog_confirm_data, null);
        LinearLayout llBoosterVol = view.findViewById(R.id.ll_booster_vol);
        LinearLayout llFloatingVol = view.findViewById(R.id.ll_float_vol);
        LinearLayout llUnderOffVol = view.findViewById(R.id.ll_off_vol);
        LinearLayout llUnderRecoveryVol = view.findViewById(R.id.ll_recover_vol);
        LinearLayout llLoadWorkTimes = view.findViewById(R.id.ll_load_working_time);
        LinearLayout llBatteryType = view.findViewById(R.id.ll_battery_type);
        TextView tvBoosterVol = view.findViewById(R.id.tv_booster_vol);
        TextView tvFloatingVol = view.findViewById(R.id.tv_floating_vol);
        TextView tvUnderOffVol = view.findViewById(R.id.tv_under_off_vol);
        TextView tvUnderRecoveryVol = view.findViewById(R.id.tv_under_recovery_vol);
        TextView tvLoadWorkTimes = view.findViewById(R.id.tv_load_working_time); //是负载工作时间
        TextView tvBatteryType = view.findViewById(R.id.tv_battery_type);
        // Falls back to 12 when element's sysVoltage does not parse; the bounds below scale with 2
        // raised to this value.
        double sysVol = 12;
        try {
            sysVol = Double.parseDouble(element.getSysVoltage());
        } catch (Exception e) {
        }
        // Voltages go to the device in tenths, truncated, so 14.5 becomes 145. Load time and type
        // are truncated to whole numbers.
        short floatingVolSend = (short) (floatingVol * 10);
        short boosterVolSend = (short) (boosterVol * 10);
        short underRecoveryVolSend = (short) (underRecoveryVol * 10);
        short underOffVolSend = (short) (underOffVol * 10);
        short loadWorkTimesSend = (short) (loadWorkTimes);
        short batteryTypeSend = (short) (batteryType);

        // An out-of-range load time is forced to 24 rather than rejected, e.g. 30 or -1 becomes
        // 24.
        if (loadWorkTimesSend > 24 || loadWorkTimesSend < 0) {
            loadWorkTimesSend = 24;
        }
        // An out-of-range type falls back to 0, e.g. 12 becomes 0.
        if (batteryTypeSend > 9 || batteryTypeSend < 0) {
            batteryTypeSend = 0;
        }

        // Each bound comes from another field's tenths and is converted back to volts. Example
        // with sysVol 1 (factor 2) and under-recovery 12.5 (125): minimum floating = (125 + 10) /
        // 10 = 13.5, maximum boost = 170 × 2 / 10 = 34, minimum under-off = 80 × 2 / 10 = 16.
        double min_floatingVol = (underRecoveryVolSend + (5 * Math.pow(2, sysVol))) / 10;
        double max_floatingVol = (boosterVolSend - (2 * Math.pow(2, sysVol))) / 10;
        System.out.println("" + floatingVol + "" + min_floatingVol + "" + max_floatingVol);
        double min_boosterVol = (floatingVolSend + (2 * Math.pow(2, sysVol))) / 10;
        double max_boosterVol = (170 * Math.pow(2, sysVol)) / 10;
        System.out.println("" + boosterVol + "" + min_boosterVol + "" + max_boosterVol);
        double min_underRecoveryVol = (underOffVolSend + (5 * Math.pow(2, sysVol))) / 10;
        double max_underRecoveryVol = (floatingVolSend - (5 * Math.pow(2, sysVol))) / 10;
        System.out.println("" + underRecoveryVol + "" + min_underRecoveryVol + "" + max_underRecoveryVol);
        double min_underOffVol = (80 * Math.pow(2, sysVol)) / 10;
        double max_underOffVol = (underRecoveryVolSend - (5 * Math.pow(2, sysVol))) / 10;
        System.out.println("" + underOffVol + "" + min_underOffVol + "" + max_underOffVol);
        // A type change is judged against the stored type. When true, it skips every voltage check
        // and leaves only the type row visible.
        is_change_type = false;
        int saveType = element.getType();
        if ((int) batteryType != saveType) is_change_type = true;
        if (is_change_type) {
            strSaveTempValue =  "" + batteryTypeSend;
            llFloatingVol.setVisibility(View.GONE);
            llBoosterVol.setVisibility(View.GONE);
            llUnderRecoveryVol.setVisibility(View.GONE);
            llUnderOffVol.setVisibility(View.GONE);
            llLoadWorkTimes.setVisibility(View.GONE);
            tvBatteryType.setText(getResources().getStringArray(R.array.battery_type_array)[batteryTypeSend]);
        } else {
            // Holds the unscaled doubles for voltages and the clamped whole load time, matching
            // the text refreshData builds from element.
            strSaveTempValue =  batteryTypeSend+"_"+boosterVol+"_"+floatingVol+"_"+underOffVol+"_"+underRecoveryVol+"_"+loadWorkTimesSend;
            // Checks run in this order and the first failure shows its hint and returns before any
            // dialog appears. The entered volts are compared with bounds built from the other
            // fields' tenths.
            if (boosterVol < min_boosterVol || floatingVol > max_floatingVol) {
                Toast.makeText(getActivity(), getResources().getString(R.string.hint_over_11), Toast.LENGTH_SHORT).show();
                return;
            } else if (floatingVol < min_floatingVol || underRecoveryVol > max_underRecoveryVol) {
                Toast.makeText(getActivity(), getResources().getString(R.string.hint_over_12), Toast.LENGTH_SHORT).show();
                return;
            } else if (underRecoveryVol < min_underRecoveryVol || underOffVol > max_underOffVol) {
                Toast.makeText(getActivity(), getResources().getString(R.string.hint_over_13), Toast.LENGTH_SHORT).show();
                return;
            } else if (boosterVol > max_boosterVol) {
                Toast.makeText(getActivity(), getResources().getString(R.string.hint_over_14) + "\n" + getResources().getString(R.string.min) + min_boosterVol + " " + getResources().getString(R.string.max) + max_boosterVol, Toast.LENGTH_SHORT).show();
                return;
            } else if (underOffVol < min_underOffVol) {
                Toast.makeText(getActivity(), getResources().getString(R.string.hint_over_15) + "\n" + getResources().getString(R.string.min) + min_underOffVol + " " + getResources().getString(R.string.max) + max_underOffVol, Toast.LENGTH_SHORT).show();
                return;
            } else {
                tvFloatingVol.setText(String.valueOf(floatingVol));
                tvBoosterVol.setText(String.valueOf(boosterVol));
                tvUnderRecoveryVol.setText(String.valueOf(underRecoveryVol));
                tvUnderOffVol.setText(String.valueOf(underOffVol));
                tvLoadWorkTimes.setText(String.valueOf(loadWorkTimes));

                // Rows whose value equals the stored text are hidden, so the dialog lists only
                // changes; load time is compared as a whole number, e.g. "8".
                if (element.getFloatingVoltage().equals(String.valueOf(floatingVol))) {
                    llFloatingVol.setVisibility(View.GONE);
                }
                if (element.getBoostVoltage().equals(String.valueOf(boosterVol))) {
                    llBoosterVol.setVisibility(View.GONE);
                }
                if (element.getUnderRecoveryVoltage().equals(String.valueOf(underRecoveryVol))) {
                    llUnderRecoveryVol.setVisibility(View.GONE);
                }
                if (element.getUnderOffVoltage().equals(String.valueOf(underOffVol))) {
                    llUnderOffVol.setVisibility(View.GONE);
                }
                if (element.getLoadWorkTime().equals(String.valueOf((short) loadWorkTimes))) {
                    llLoadWorkTimes.setVisibility(View.GONE);
                }
                if (element.getType() == batteryTypeSend) {
                    llBatteryType.setVisibility(View.GONE);
                }
            }
        }

        // Final copies for the confirm lambda; only Confirm starts the write, and Cancel sends
        // nothing.
        short sendFloatingVol = floatingVolSend;
        short sendBoosterVol = boosterVolSend;
        short sendUnderRecoveryVol = underRecoveryVolSend;
        short sendUnderOffVol = underOffVolSend;
        short sendLoadWorkTimes = loadWorkTimesSend;
        short sendBatteryType = batteryTypeSend;

        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                })
                .setPositiveButton(getResources().getString(R.string.confirm),
                        (dialog, which) -> sendSettingData(sendFloatingVol, sendBoosterVol, sendUnderRecoveryVol, sendUnderOffVol, sendLoadWorkTimes, sendBatteryType))
                .create();
        alertDialog.show();

        // Widens the shown dialog to 95% of the display width and centers it.
        Window dialogWindow = alertDialog.getWindow();
        Display d = requireActivity().getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.95);
        p.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(p);
    }

    /**
     * Fetches the latest device record using the session's userId and token plus deviceId. With
     * status 1 and a data object, it builds a DeviceData, hands it to AnalysisUtils.receiveData
     * and calls refreshData on the UI thread. Any other reply is ignored, and failures are only
     * printed.
     */
    private void sendForGetDeviceData() {
        OkhttpUtil.use("https://203.0.113.10/battery/app/getDeviceData", new FormBody.Builder()
                .add("userId", myApplication.userId + "")
                .add("token", myApplication.token)
                .add("id", deviceId + "")
                .build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    Log.e("", jsonObject.toString());
                    // requireActivity throws if the fragment is detached when the reply arrives;
                    // the catch below absorbs that.
                    requireActivity().runOnUiThread(() -> {
                        int status = jsonObject.optInt("status");
                        if (status == 1) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                // Missing keys take the opt defaults (0 for ints, NaN for
                                // doubles), so a partial record still builds.
                                DeviceData deviceData = new DeviceData(data.optInt("sysVoltage"),
                                        data.optDouble("batteryVoltage"), data.optDouble("batteryCurrent"),
                                        data.optDouble("pvVoltage"), data.optDouble("loadCurrent"),
                                        data.optDouble("batteryTemp"), data.optDouble("controlTemp"),
                                        data.optInt("chargePower"), data.optInt("chargeAhHigh16"),
                                        data.optInt("chargeAhLow16"),
                                        data.optInt("dischargeAhHigh16"), data.optInt("dischargeAhLow16"),
                                        data.optDouble("floatingVoltage"), data.optDouble("boostVoltage"),
                                        data.optDouble("underRecoveryVoltage"),
                                        data.optDouble("underOffVoltage"),
                                        data.optInt("loadWorkTime"), data.optInt("type"), data.optInt("status"),
                                        data.optInt("pvNormal"), data.optInt("pvIsCharge"),
                                        data.optInt("pvOverVoltage"), data.optInt("batteryUnderVoltage"),
                                        data.optInt("batteryOverVoltage"), data.optInt("loadShort"),
                                        data.optInt("loadOverload"), data.optInt("mpptStatus"),
                                        data.optInt("limitPowerStatus"), data.optInt("constantVoltageChargingStatus"),
                                        data.optInt("overTempProtectionStatus"), data.optInt("chargeStatus"),
                                        data.optInt("batteryUnderVoltageTimes"), data.optInt("controlRunDays"),
                                        data.optInt("loadOverTimes"), data.optInt("chargeFullTimes"),
                                        data.optDouble("inputCurrent"), data.optString("deviceType"),
                                        data.optString("versionCode"), data.optString("codeHigh16"),
                                        data.optString("codeLow16"), data.optDouble("totalEle"), data.optDouble("todayEle"),
                                        data.optLong("lastTime"));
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

    /**
     * Posts one hex frame for the device named by mac. Once the server answers with parseable
     * JSON, a fetch is scheduled 1.5 s later. A body that is not JSON throws before scheduling, so
     * no fetch follows.
     */
    private void sendForDeviceData(final String data) {
        Log.e("sendForDeviceData", data);
        OkhttpUtil.use("https://203.0.113.10/battery/app/setAppData", new FormBody.Builder()
                .add("mac", mac)
                .add("data", data)
                .build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    // A new Timer for each call, and the field keeps only the latest; doRead's two
                    // frames therefore lead to two separate fetches.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            sendForGetDeviceData();

                        }
                    }, 1500);

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
    }
}
