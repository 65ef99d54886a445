/*
 * Shows live solar-controller readings for the panel, battery and load, and lets a tap on the
 * switch image toggle the load. A deviceId of 0 selects the Bluetooth path, where a timer sends
 * two polling frames through send every 500 ms. Any other deviceId selects the server path, where
 * one timer fetches the latest record each second and another posts the same polling frames for
 * the device's mac. On both paths refreshData makes ControlViewModel republish
 * AnalysisUtils.curElements, and the observer registered in onCreateView redraws every widget from
 * it. Timers start in onResume and stop in onPause, and a one-second tick blinks the arrows
 * according to loadStatus and isLeftMove.
 */
package com.welvetra.iconnect.ui.control;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;

import com.welvetra.iconnect.BaseFragment;
import com.welvetra.iconnect.MainActivity;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.DeviceData;
import com.welvetra.iconnect.bean.Elements;
import com.welvetra.iconnect.utils.AnalysisUtils;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.CRC16;
import com.welvetra.iconnect.utils.OkhttpUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ControlFragment extends BaseFragment {
    //太阳能板图片
    private ImageView imgSunshine;
    //蓄电池图片
    private ImageView imgBattery;
    //雷电图片
    private ImageView imgThunder;
    //开关图片
    private ImageView imgSwitch;
    //蓄电池充电箭头动画
    private ImageView imgCharge;
    //蓄电池放电箭头动画
    private ImageView imgDischarge;
    //开关图片白色，可点击
    private ImageView imgSwitchWhite;

    //蓄电池类型
    private TextView tvBatteryType;
    //环境温度
    private TextView tvControlTemp;
    //系统电压
    private TextView tvSysVol;
    //蓄电池电压
    private TextView tvBatteryVol;
    //蓄电池充电电流
    private TextView tvBatteryCurrent;
    //蓄电池温度
    private TextView tvBatteryTemp;
    //蓄电池余量
    private TextView tvBatteryPercent;
    //蓄电池状态
    private TextView tvBatteryStatus;
    //负载状态
    private TextView tvLoadStatus;
    //负载电压
    private TextView tvLoadVol;
    //负载电流
    private TextView tvLoadCurrent;
    //负载有功功率
    private TextView tvLoadPow;
    //太阳能板状态
    private TextView tvSunshineStatus;
    //太阳能板充电模式
    private TextView tvChargeWay;
    //太阳能板开路电压
    private TextView tvSunshineVol;
    //太阳能板充电电流
    private TextView tvSunshineCurrent;
    //太阳能板充电功率
    private TextView tvSunshinePow;
    //路灯图片，灯亮表示开关开
    private ImageView imgLight;
    //数据更新时间
    private TextView tvUpdateTime;

    //连接上蓝牙后定时发送指令，获取BLE设备当前数据
    private Timer timerSend = new Timer();
    //控制蓄电池动画定时器
    private Timer timerDis = new Timer();
    private int i = 0;
    //蓄电池箭头闪烁
    private int show_drow = 0;

    private int flag = 0;
    /**
     * Written by loadStatus() on the main thread. Read by handlerDischarge on each blink tick, so
     * the discharge arrow follows the latest load state within a second.
     */
    int loadStatus = 0;//负载开启为1，显示放电动画
    /**
     * Set to 1 by sunshineStatus only when the panel is charging or in over-temperature state 1.
     * handlerDischarge blinks the charge arrow while it is 1.
     */
    int isLeftMove = 0;//充电
    private MyApplication myApplication;
    private ControlViewModel controlViewModel;
    /**
     * 0 selects the Bluetooth path in onResume, onPause and the switch handler. Any other value
     * selects the server path and is posted as the form field "id".
     */
    private int deviceId = 0;
    /**
     * Posted as the "mac" form field by sendForDeviceData.
     */
    private String mac = "";
    private int chargeStatus;
    /**
     * False when no device type is stored for the connected Bluetooth MAC. While false, every poll
     * tick also calls getDeviceInfo. The observer sets it back to true once a non-empty device
     * type arrives.
     */
    private boolean hasDeviceType = true;

    /**
     * Created only on the server path in onResume, and cancelled in onPause only on that path.
     */
    private Timer timer;
    /**
     * Posts the polling frames to the server. Created and cancelled under the same conditions as
     * timer.
     */
    private Timer dataTimer;

    /**
     * Leaves deviceId at 0 and mac empty unless onCreateView restores them from arguments.
     */
    public ControlFragment() {
    }

    public ControlFragment(int deviceId, String mac) {
        this.deviceId = deviceId;
        this.mac = mac;
        // Also kept as arguments: a fragment the system recreates comes back through the empty constructor.
        Bundle args = new Bundle();
        args.putInt("deviceId", deviceId);
        args.putString("mac", mac);
        setArguments(args);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The current field values are passed as defaults, so a missing key leaves that field
        // unchanged.
        if (getArguments() != null) {
            deviceId = getArguments().getInt("deviceId", deviceId);
            mac = getArguments().getString("mac", mac);
        }
        myApplication = (MyApplication) requireActivity().getApplication();
        // Scoped to this fragment, so the same view model survives a view rebuild. setContext also
        // pushes the current elements, which lets the observer draw the screen as soon as it is
        // registered.
        controlViewModel = new ViewModelProvider(this).get(ControlViewModel.class);
        controlViewModel.setContext(getActivity());
        View root = inflater.inflate(R.layout.fragment_control, container, false);
        imgSunshine = root.findViewById(R.id.img_sunshine);
        imgBattery = root.findViewById(R.id.img_battery);
        imgThunder = root.findViewById(R.id.img_thunder);
        imgSwitch = root.findViewById(R.id.img_switch);
        imgCharge = root.findViewById(R.id.img_charge);
        imgDischarge = root.findViewById(R.id.img_discharge);
        imgSwitchWhite = root.findViewById(R.id.img_switch_white);

        tvBatteryType = root.findViewById(R.id.tv_battery_type);
        tvControlTemp = root.findViewById(R.id.tv_control_temp);
        tvSysVol = root.findViewById(R.id.tv_sys_vol);
        tvBatteryVol = root.findViewById(R.id.tv_battery_vol);
        tvBatteryCurrent = root.findViewById(R.id.tv_battery_current);
        tvBatteryTemp = root.findViewById(R.id.tv_battery_temp);
        tvBatteryPercent = root.findViewById(R.id.tv_battery_percent);
        tvBatteryStatus = root.findViewById(R.id.tv_battery_status);

        tvLoadStatus = root.findViewById(R.id.tv_load_status);
        tvLoadVol = root.findViewById(R.id.tv_load_voltage);
        tvLoadCurrent = root.findViewById(R.id.tv_load_current);
        tvLoadPow = root.findViewById(R.id.tv_load_pow);

        tvSunshineStatus = root.findViewById(R.id.tv_sunshine_status);
        tvChargeWay = root.findViewById(R.id.tv_charge_way);
        tvSunshineVol = root.findViewById(R.id.tv_sunshine_vol);
        tvSunshineCurrent = root.findViewById(R.id.tv_sunshine_current);
        tvSunshinePow = root.findViewById(R.id.tv_sunshine_pow);

        imgLight = root.findViewById(R.id.img_light);
        tvUpdateTime = root.findViewById(R.id.tv_update_time);

        // On the Bluetooth path a six-byte frame gets its CRC16 appended and is sent over the
        // link. On the server path a fixed eight-byte text frame is posted as is. The tap does not
        // change any image; the switch image only changes when the next reading reaches
        // loadStatus().
        imgSwitchWhite.setOnClickListener((v) -> {
            if (deviceId == 0) {
                byte[] open = {0x01, 0x06, (byte) 0x80, 0x23, 0x00, 0x01};
                byte[] crc = CRC16.getCRC16(open);
                byte[] array = byteMergerAll(open, crc);
                Log.e("array", AnalysisUtils.bytesToHexString(array));

                send(array);
            } else {
                sendForDeviceData("01 06 80 23 00 01 90 00");

            }
        });

        // Runs only on the Bluetooth path. An empty stored type for the connected MAC turns on
        // device-info requests. The cached device type is cleared so the observer cannot save a
        // type left from an earlier device under the current MAC.
        if (deviceId == 0) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null && AppUtils.getObject(requireContext(), "device_type_" + mainActivity.bleMac).equals("")) {
                hasDeviceType = false;
            }
            Elements elements = controlViewModel.getElements().getValue();
            if (elements != null) {
                //清空旧的
                elements.setDeviceType("");
            }
        }

        // Runs on the main thread each time the view model's value is set. A failure in the
        // battery-type block or the temperature block aborts the whole update. A failure in the
        // middle block silently skips the rest of that block. The device-type block always runs on
        // its own.
        controlViewModel.getElements().observe(getViewLifecycleOwner(), elements -> {
            try {
                tvBatteryType.setText(AppUtils.getBatteryType(elements.getType(), requireActivity()));
            } catch (Exception exception) {
                exception.printStackTrace();
                return;
            }

            int controlTemp = 0;
            try {
                // The text is scaled by 10 and truncated to int; unparsable text leaves 0, and the
                // raw text is then shown. At or below -32767 the reading is shown as "--". For
                // example, "-3276.8" becomes -32768 and displays "--", while "25.3" becomes 253
                // and is shown as "25.3".
                controlTemp = (int) (Float.parseFloat(elements.getControlTemp()) * 10);
            } catch (Exception exception) {
            }
            try {
                if (controlTemp <= -32767)
                    tvControlTemp.setText("--");
                else
                    tvControlTemp.setText(elements.getControlTemp());
                tvSysVol.setText(AppUtils.getSysVol(elements.getSysVoltage()));
                tvBatteryVol.setText(elements.getBatteryVoltage());
                tvBatteryCurrent.setText(elements.getBatteryCurrent());

                float batteryTemp = 0;
                try {
                    // Same "--" rule as the controller temperature. The value is truncated to int
                    // before being stored in the float.
                    batteryTemp = (int) (Float.parseFloat(elements.getBatteryTemp()) * 10);
                } catch (Exception exception) {
                }
                if (batteryTemp <= -32767)
                    tvBatteryTemp.setText("--");
                else
                    tvBatteryTemp.setText(elements.getBatteryTemp());
            } catch (Exception exception) {
                exception.printStackTrace();
                return;
            }

            // If the battery or floating voltage text fails to parse, the exception is swallowed.
            // The load, panel and update-time fields then keep their previous values.
            try {
                //充电状态
                chargeStatus = elements.getChargeStatus();
                //充电状态判断
                chargingStatus(chargeStatus,
                        elements.getConstantVoltageChargingStatus(),
                        Float.parseFloat(elements.getBatteryVoltage()),
                        Float.parseFloat(elements.getFloatingVoltage()));

                //蓄电池状态
                batteryStatus(elements.getBatteryUnderVoltage(),
                        elements.getBatteryOverVoltage());
                //负载状态
                double loadPower = 0;
                // With the load off, the voltage shows 0.0 and the power stays 0. With it on, the
                // battery voltage stands in as the load voltage and is the first factor of the
                // power.
                if (elements.getStatus() == 0) {
                    tvLoadVol.setText(String.valueOf(0.0));
                }
                if (elements.getStatus() != 0) {
                    tvLoadVol.setText(elements.getBatteryVoltage());
                    loadPower = Double.parseDouble(elements.getBatteryVoltage());
                }
                tvLoadCurrent.setText(elements.getLoadCurrent());
                // The power is voltage times current, rounded to one decimal half up. For example,
                // 13.2 V × 2.05 A ≈ 27.06 gives "27.1"; with the load off, 0 × current gives
                // "0.0".
                loadPower = loadPower * Double.parseDouble(elements.getLoadCurrent());
                BigDecimal bigDecimal = new BigDecimal(loadPower);
                loadPower = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                tvLoadPow.setText(loadPower + "");
                //负载状态
                loadStatus(elements.getStatus(),
                        elements.getLoadShort(),
                        elements.getLoadOverload());


                //太阳能板状态pv
                sunshineStatus(elements.getPVNormal(),
                        elements.getPVisCharge(),
                        elements.getPVOverVoltage(),
                        elements.getOverTempProtectionStatus(),
                        elements.getMPPTStatus(),
                        elements.getLimitPowerStatus(),
                        elements.getConstantVoltageChargingStatus(),
                        chargeStatus);

                tvSunshineVol.setText(elements.getPVVoltage());
                tvSunshineCurrent.setText(elements.getInputCurrent());
                tvSunshinePow.setText(elements.getChargePower());


                //更新时间
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The Bluetooth path stamps the phone's current time. The server path formats the
                // record's lastTime, which SimpleDateFormat treats as milliseconds since the
                // epoch.
                if (deviceId == 0) {

                    tvUpdateTime.setText(sdf.format(new Date()));
                } else {
                    tvUpdateTime.setText(sdf.format(Long.valueOf(elements.getLastTime())));
                }

            } catch (Exception exception) {
            }

            try {
                // A non-empty type is stored under "device_type_" plus the MAC only while a
                // Bluetooth device is current. hasDeviceType turns true whenever the activity is
                // present, which stops the getDeviceInfo calls.
                if (!elements.getDeviceType().equals("")) {
                    //保存
                    if (deviceId == 0) {
                        MainActivity mainActivity = (MainActivity) getActivity();

                        if (mainActivity != null) {
                            BluetoothDevice device = mainActivity.curBluetoothDevice;
                            if (device != null) {
                                AppUtils.saveObject(elements.getDeviceType(), requireContext(), "device_type_" + mainActivity.bleMac);
                            }
                            hasDeviceType = true;
                        }
                    }

                    System.out.println("deviceType____" + elements.getDeviceType());
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
        return root;
    }

    @Override
    public void refreshData() {
        controlViewModel.setContext(getActivity());
    }

    /**
     * 太阳能板状态
     */
    public void sunshineStatus(int PVNormal, int PVisCharge,
                               int PVOverVoltage, int overTempProtectionStatus, int MPPTStatus,
                               int limitPowerStatus, int constantVoltageChargingStatus, int chargeStatus) {

        // The thunder icon and isLeftMove are reset first, so only a matching check below turns
        // them back on. The checks are separate ifs, so a later match overwrites an earlier status
        // text. For example, PVNormal 1, PVisCharge 0 and PVOverVoltage 1 first set the daytime
        // text, which the over-voltage text then replaces. Combinations that match nothing, such
        // as overTempProtectionStatus 3, leave the previous image and text.
        imgThunder.setVisibility(View.INVISIBLE);
        isLeftMove = 0;
        if (PVNormal == 1
                && PVisCharge == 1
                && PVOverVoltage == 0
                && overTempProtectionStatus == 0) {//充电

            imgSunshine.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.sunshine_on, null));
            tvSunshineStatus.setText(getResources().getString(R.string.charging));
            imgThunder.setVisibility(View.VISIBLE);
            isLeftMove = 1;

        }
        if ((PVNormal == 0) & (PVOverVoltage == 0)) {//夜晚

            imgSunshine.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.sunshine_off, null));
            tvSunshineStatus.setText(getResources().getString(R.string.yewan));
        }
        if (PVNormal == 1 && PVisCharge == 0) {//白天

            imgSunshine.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.sunshine_on, null));
            tvSunshineStatus.setText(getResources().getString(R.string.pv_low_vol));
        }
        if (PVOverVoltage == 1) {

            imgSunshine.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.sunshine_on, null));
            tvSunshineStatus.setText(getResources().getString(R.string.pv_over_vol));
        }
        if (PVNormal == 1
                && PVisCharge == 1
                && PVOverVoltage == 0
                && overTempProtectionStatus == 1) {

            imgSunshine.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.sunshine_on, null));
            tvSunshineStatus.setText(getResources().getString(R.string.over_temp_protect));
            imgThunder.setVisibility(View.VISIBLE);
            isLeftMove = 1;
        }
        if (PVNormal == 1
                && PVisCharge == 1
                && PVOverVoltage == 0
                && overTempProtectionStatus == 2) {

            imgSunshine.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.sunshine_on, null));
            tvSunshineStatus.setText(getResources().getString(R.string.over_temp_stop_charge));
            // Hides the charge arrow at once. isLeftMove stays 0 in this state, so later blink
            // ticks keep it hidden.
            imgCharge.setVisibility(View.INVISIBLE);
        }

        //充电方式
        if (constantVoltageChargingStatus != 0) {
            tvChargeWay.setText("CV");

        } else if (limitPowerStatus == 1) {
            tvChargeWay.setText("CL");
        } else if (MPPTStatus == 1) {
            tvChargeWay.setText("MPPT");

        } else if (MPPTStatus == 0
                && limitPowerStatus == 0
                && constantVoltageChargingStatus == 0) {
            tvChargeWay.setText("--");
        }
    }

    /**
     * 蓄电池状态
     */
    public void batteryStatus(int batteryUnderVoltage, int batteryOverVoltage) {
        // When both flags are 1, the over-voltage text wins because it is set later. Values other
        // than 0 and 1, such as 2 with the other flag 0, match nothing and leave the text
        // unchanged.
        if (batteryUnderVoltage == 1) {//欠压

            tvBatteryStatus.setText(getResources().getString(R.string.qianya));
        }
        if (batteryOverVoltage == 1) {//过压

            tvBatteryStatus.setText(getResources().getString(R.string.guoya));
        }
        if (batteryUnderVoltage == 0 && batteryOverVoltage == 0) {

            tvBatteryStatus.setText(getResources().getString(R.string.normal));
        }
    }

    /**
     * 负载状态
     */
    public void loadStatus(int status, int loadShort, int loadOverload) {
        //负载
        if (status != 0 && loadShort == 0 && loadOverload == 0) {//开启

            // This branch applies only when the load is on and has no fault. Every other
            // combination resets the loadStatus field to 0, which stops the discharge blink.
            tvLoadStatus.setText(getResources().getString(R.string.kaiqi));
            imgSwitchWhite.setImageResource(R.drawable.switch_open);
            imgLight.setImageResource(R.drawable.lighting_on);
            loadStatus = 1;
        } else {
            loadStatus = 0;
        }
        if (status == 0 && loadShort == 0 && loadOverload == 0) {//关闭

            tvLoadStatus.setText(getResources().getString(R.string.guanbi));
            imgSwitchWhite.setImageResource(R.drawable.switch_close);
            imgLight.setImageResource(R.drawable.lighting_off);
            // Hides the discharge arrow now rather than at the next blink tick.
            imgDischarge.setVisibility(View.INVISIBLE);
        }
        // A short or overload is reported only when status is 0. A running load with a fault, or
        // both faults together, matches no branch and keeps the previous text and images.
        if (status == 0 && loadShort == 1 && loadOverload == 0) {//短路

            tvLoadStatus.setText(getResources().getString(R.string.guoliu));
            imgLight.setImageResource(R.drawable.lighting_off);
            imgSwitchWhite.setImageResource(R.drawable.switch_open);
        }
        if (status == 0 && loadShort == 0 && loadOverload == 1) {//过载

            tvLoadStatus.setText(getResources().getString(R.string.guoliu));
            imgLight.setImageResource(R.drawable.lighting_off);
            imgSwitchWhite.setImageResource(R.drawable.switch_open);
        }
    }

    /**
     * 开始定时发送指令获取bleData
     */
    private int delayMillis = 500;
    /**
     * A new Timer replaces the field on each call, and onPause cancels it. Its task runs on the
     * timer's own thread, first at once and then every 500 ms at a fixed rate. Each tick sends the
     * same two frames that the server path posts, the first converted from text and the second as
     * raw bytes.
     */
    private void initSendTimer() {
        System.out.println("initSendTimer...");
        //开始定时数据请求，定时器在onPause时取消
        timerSend = new Timer();
        timerSend.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                send(AnalysisUtils.strToHexForSpace("01 06 80 24 00 01 21 C1"));
                send(new byte[]{0x01, 0x03, (byte) 0x80, 0x00, 0x00, 0x27, 0x2C, 0x10});

                System.out.println("hasDeviceType————————————" + (!hasDeviceType));
                if (!hasDeviceType) {
                    getDeviceInfo();
                }
            }
        }, 0, delayMillis);
    }

    /**
     * Bound to the looper of the thread that builds the fragment. On the Bluetooth path, onPause
     * removes all of its pending callbacks and messages.
     */
    protected final Handler sendMessageHandler = new Handler();

    /**
     * 蓄电池充放电动画
     */
    public void aniBatteryDischarge() {
        System.out.println("aniBatteryDischarge...");
        // Started in each onResume and cancelled in onPause. Every second, show_drow is
        // incremented off the main thread, and a message hands the view changes to
        // handlerDischarge on the main thread.
        timerDis = new Timer();
        timerDis.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                show_drow++;
                Message msg = new Message();
                msg.what = 1;
                handlerDischarge.sendMessage(msg);
            }
        }, 0, 1000);
    }


    /**
     * Odd show_drow values show an arrow and even values hide it, giving one second on and one
     * second off. An arrow whose flag is not 1 is hidden on every tick.
     */
    private final Handler handlerDischarge = new Handler() {
        public void handleMessage(Message msg) {

            if (loadStatus == 1) {
                if (show_drow % 2 == 0) {
                    imgDischarge.setVisibility(View.INVISIBLE);
                } else {
                    imgDischarge.setVisibility(View.VISIBLE);
                }
            } else {
                imgDischarge.setVisibility(View.INVISIBLE);
            }
            if (isLeftMove == 1) {//电池充电
                if (show_drow % 2 == 0) {
                    imgCharge.setVisibility(View.INVISIBLE);
                } else {
                    imgCharge.setVisibility(View.VISIBLE);
                }
            } else {
                imgCharge.setVisibility(View.INVISIBLE);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 充电状态判断
     *
     * @param chargeStatus              充电状态
     * @param constantVoltageCharging   恒压充电中
     * @param voltagePresent            当前电压
     * @param voltageFull               充满电压
     */
    public void chargingStatus(int chargeStatus, int constantVoltageCharging,
                               float voltagePresent, float voltageFull) {

        // At or above the floating voltage the battery shows 100 whatever the charge status; for
        // example, 13.8 against 13.8 gives 100. Below it, chargeStatus 0 to 4 maps to 15, 25, 50,
        // 75 and 90 with matching icons, and any other value falls to 100.
        System.out.println("chargingStatus-----status:" + chargeStatus + " batteryVoltage:" + voltagePresent
                + " floatingVoltage:" + voltageFull);

        if (voltagePresent >= voltageFull) {
            tvBatteryPercent.setText("100");
            imgBattery.setImageResource(R.drawable.dianchi_5);
        } else {
            switch (chargeStatus) {
                case 4:
                    tvBatteryPercent.setText("90");
                    imgBattery.setImageResource(R.drawable.dianchi_4);
                    break;
                case 3:
                    tvBatteryPercent.setText("75");
                    imgBattery.setImageResource(R.drawable.dianchi_3);
                    break;
                case 2:
                    tvBatteryPercent.setText("50");
                    imgBattery.setImageResource(R.drawable.dianchi_2);
                    break;
                case 1:
                    tvBatteryPercent.setText("25");
                    imgBattery.setImageResource(R.drawable.dianchi_1);
                    break;
                case 0:
                    tvBatteryPercent.setText("15");
                    imgBattery.setImageResource(R.drawable.dianchi_0);
                    break;
                default:
                    tvBatteryPercent.setText("100");
                    imgBattery.setImageResource(R.drawable.dianchi_5);

            }

        }
    }

    /**
     * Keeps server fetches from overlapping. The timer ticks every second, but it starts a request
     * only after the previous one's callback has set this flag back to true.
     */
    private boolean canGetDeviceData = true;
    /**
     * One flag covers both posts of a tick. Whichever callback finishes first reopens it, and so
     * can a switch tap's post.
     */
    private boolean canSendDeviceData = true;

    /**
     * With no logged-in user (userId 0), no request is made and the flag is reopened so the next
     * tick retries. Otherwise userId, token and device id are posted. A status-1 reply with a data
     * object becomes a DeviceData, which is handed to AnalysisUtils.receiveData and then shown
     * through refreshData.
     */
    private void sendForGetDeviceData() {
        if (myApplication.userId == 0) {
            canGetDeviceData = true;
            return;
        }
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userId", myApplication.userId + "");
        builder.add("token", myApplication.token);
        builder.add("id", deviceId + "");
        RequestBody requestBody = builder.build();
        OkhttpUtil.use(
                "https://203.0.113.10/battery/app/getDeviceData"
                , requestBody, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        canGetDeviceData = true;
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // Runs on OkHttp's callback thread. If parsing fails, or
                            // requireActivity throws because the fragment has left its activity,
                            // the catch still reopens the flag so polling continues.
                            String result = response.body().string();
                            JSONObject jsonObject = new JSONObject(result);
                            canGetDeviceData = true;
                            requireActivity().runOnUiThread(() -> {
                                if (jsonObject.optInt("status") == 1) {
                                    JSONObject data = jsonObject.optJSONObject("data");
                                    if (data != null) {
                                        // Missing JSON keys become 0 for optInt and optLong, NaN
                                        // for optDouble and an empty string for optString.
                                        DeviceData deviceData = new DeviceData(
                                                data.optInt("sysVoltage")
                                                , data.optDouble("batteryVoltage")
                                                , data.optDouble("batteryCurrent")
                                                , data.optDouble("pvVoltage")
                                                , data.optDouble("loadCurrent")
                                                , data.optDouble("batteryTemp")
                                                , data.optDouble("controlTemp")
                                                , data.optInt("chargePower")
                                                , data.optInt("chargeAhHigh16")
                                                , data.optInt("chargeAhLow16")
                                                , data.optInt("dischargeAhHigh16")
                                                , data.optInt("dischargeAhLow16")
                                                , data.optDouble("floatingVoltage")
                                                , data.optDouble("boostVoltage")
                                                , data.optDouble("underRecoveryVoltage")
                                                , data.optDouble("underOffVoltage")
                                                , data.optInt("loadWorkTime")
                                                , data.optInt("type")
                                                , data.optInt("status")
                                                , data.optInt("pvNormal")
                                                , data.optInt("pvIsCharge")
                                                , data.optInt("pvOverVoltage")
                                                , data.optInt("batteryUnderVoltage")
                                                , data.optInt("batteryOverVoltage")
                                                , data.optInt("loadShort")
                                                , data.optInt("loadOverload")
                                                , data.optInt("mpptStatus")
                                                , data.optInt("limitPowerStatus")
                                                , data.optInt("constantVoltageChargingStatus")
                                                , data.optInt("overTempProtectionStatus")
                                                , data.optInt("chargeStatus")
                                                , data.optInt("batteryUnderVoltageTimes")
                                                , data.optInt("controlRunDays")
                                                , data.optInt("loadOverTimes")
                                                , data.optInt("chargeFullTimes")
                                                , data.optDouble("inputCurrent")
                                                , data.optString("deviceType")
                                                , data.optString("versionCode")
                                                , data.optString("codeHigh16")
                                                , data.optString("codeLow16")
                                                , data.optDouble("totalEle")
                                                , data.optDouble("todayEle")
                                                , data.optLong("lastTime")
                                        );
                                        AnalysisUtils.receiveData(deviceData);
                                        refreshData();
                                    }
                                }
                            });

                        } catch (Exception e) {
                            canGetDeviceData = true;
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onPause() {
        // The blink timer is cancelled on both paths. Only the path's own timers are cancelled,
        // since the other path's timers were never created.
        timerDis.cancel();
        if (deviceId == 0) {
            timerSend.cancel();
            sendMessageHandler.removeCallbacksAndMessages(null);
        } else {
            timer.cancel();
            dataTimer.cancel();
        }
        // Both flags are reopened so the timers created in the next onResume can send at once,
        // even if a request was still in flight.
        canGetDeviceData = true;
        canSendDeviceData = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume...");
        // Each resume creates fresh timers, because onPause cancelled the previous ones and a
        // cancelled Timer cannot be scheduled again.
        aniBatteryDischarge();
        if (deviceId == 0) {
            initSendTimer();
        } else {
            timer = new Timer();
            // Fixed-delay ticks start now and repeat every second on the timer thread. The flag
            // check skips a tick while a fetch is still pending.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (canGetDeviceData) {
                        canGetDeviceData = false;
                        sendForGetDeviceData();
                    }
                }
            }, 0, 1000);

            dataTimer = new Timer();
            dataTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (canSendDeviceData) {
                        canSendDeviceData = false;
                        sendForDeviceData("01 06 80 24 00 01 21 C1");
                        sendForDeviceData("01 03 80 00 00 27 2C 10");

                    }
                }
            }, 0, 1000);

        }
    }

    /**
     * With no logged-in user (userId 0), nothing is posted. Otherwise the mac and the frame text
     * are posted, the reply is only logged, and the shared flag is reopened after a reply or a
     * failure.
     */
    private void sendForDeviceData(String data) {
        if (myApplication.userId == 0) {
            canSendDeviceData = true;
            return;
        }
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mac", mac);
        builder.add("data", data);
        RequestBody requestBody = builder.build();
        OkhttpUtil.use(
                "https://203.0.113.10/battery/app/setAppData"
                , requestBody, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        canSendDeviceData = true;
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // Reading the body can throw IOException. That exception is caught
                            // here, so the flag below is still reset.
                            Log.e("发送服务器", "send:" + data + " res:" + response.body().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        canSendDeviceData = true;
                    }
                });
    }
}
