/*
 * Groups three unrelated helpers: formatting bytes as spaced hex, checking for an active network
 * interface, and building a custom tab view with text and an icon.
 */
package com.welvetra.iconnect.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvetra.iconnect.R;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class CommonUtil {

    /** 十六进制字符串，字节间用空格分开 */
    public static String getHexString(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        // off and len must stay within b; len 0 gives an empty string. For example, bytes 0x0A and
        // 0xFF give "0A FF".
        for (int i = off; i < off + len; i++) {
            if (sb.length() > 0) sb.append(' ');
            // The mask makes negative bytes print as two digits, FF instead of a sign-extended
            // value.
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** 是否有已启用的非回环网络接口 */
    public static boolean checkNetworkAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Any interface that is up, not loopback and has an address counts; this does not
                // check that a server can be reached.
                if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** TabLayout 的自定义标签：文字（指定颜色）+ 图标 */
    public static View tab_icon(Context context, int stringRes, int drawableRes, int colorRes) {
        // With a null parent and attachToRoot false, the layout's root layout params are not
        // applied; the TabLayout sets its own.
        View view = LayoutInflater.from(context).inflate(R.layout.icon_view, null, false);
        TextView tabText = view.findViewById(R.id.tabtext);
        tabText.setSingleLine(true);
        tabText.setEllipsize(TextUtils.TruncateAt.END);
        tabText.setText(stringRes);
        tabText.setTextColor(context.getResources().getColor(colorRes));
        ImageView tabIcon = view.findViewById(R.id.tabicon);
        tabIcon.setImageResource(drawableRes);
        return view;
    }
}
