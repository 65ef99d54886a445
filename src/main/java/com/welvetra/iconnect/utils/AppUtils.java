/*
 * Reads and writes ints, strings and string sets in a private SharedPreferences file named
 * app_utils, and adds a few small helpers for rounding, the Wi-Fi band, battery type names and the
 * system voltage. Every write uses apply, so it returns before the data reaches disk. The set
 * helpers work by read, copy, change and write back.
 */
package com.welvetra.iconnect.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import com.welvetra.iconnect.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

/**
 * SharedPreferences 工具（自己的文件，不是 "userinfo"，退出登录不会清掉这里的设置）
 */
public final class AppUtils {
    private static final String PREFS = "app_utils";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 未保存时为 0 */
    public static int getInt(Context context, String key) {
        return sp(context).getInt(key, 0);
    }

    public static void saveInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    /** 未保存时为 "" */
    public static String getObject(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void saveObject(String value, Context context, String key) {
        sp(context).edit().putString(key, value).apply();
    }

    public static void removeObject(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }

    /** 未保存时为空集合 */
    public static Set<String> getStringSetObject(Context context, String key) {
        // Copies the stored set, because the set returned by getStringSet must not be modified;
        // callers may change the returned copy freely.
        return new HashSet<>(sp(context).getStringSet(key, new HashSet<>()));
    }

    /** 往集合里加一个值 */
    public static void saveStringSetObject(String value, Context context, String key) {
        // Adding a value that is already present leaves the set unchanged but still writes it
        // back.
        Set<String> set = getStringSetObject(context, key);
        set.add(value);
        sp(context).edit().putStringSet(key, set).apply();
    }

    public static void removeStringSetObject(String value, Context context, String key) {
        Set<String> set = getStringSetObject(context, key);
        set.remove(value);
        sp(context).edit().putStringSet(key, set).apply();
    }

    /** 保留两位小数（四舍五入） */
    public static double save2(double value) {
        // BigDecimal.valueOf works from the double's shortest decimal string, so 2.345 rounds to
        // 2.35 instead of being thrown off by its binary form.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** 当前连接的 WiFi 是否为 5G 频段 */
    public static boolean isWifi5G(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int frequency = wifiManager.getConnectionInfo().getFrequency();
        // Only frequencies strictly between 4900 and 5900 MHz count as 5 GHz; a 2.4 GHz channel
        // such as 2437 returns false.
        return frequency > 4900 && frequency < 5900;
    }

    /** 电池类型名称，type 为 battery_type_array 的下标 */
    public static String getBatteryType(int type, Activity activity) {
        // type must be a valid index into the array; a value outside it throws
        // ArrayIndexOutOfBoundsException.
        return activity.getResources().getStringArray(R.array.battery_type_array)[type];
    }

    /** 系统电压：寄存器值是档位 n，电压为 12 * 2^n（0=12, 1=24, 2=48, 3=96），无法解析时为 "--" */
    public static String getSysVol(String sysVoltage) {
        try {
            // Shifting left by n multiplies by 2^n: "2" gives 12 << 2 = 48. Text that is not an
            // int, including null, throws NumberFormatException and gives "--".
            return String.valueOf(12 << Integer.parseInt(sysVoltage));
        } catch (NumberFormatException e) {
            return "--";
        }
    }
}
