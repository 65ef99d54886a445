// Stand-in for ESP-Touch's network helper (com.espressif.iot.esptouch.util.TouchNetUtil),
// written from AddDeviceActivity and AddNewDeviceActivity (their checkWifi()).
package com.espressif.iot.esptouch.util;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public class TouchNetUtil {

    public static boolean isWifiConnected(WifiManager wifiManager) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return wifiManager.isWifiEnabled() && info != null && info.getNetworkId() != -1;
    }

    // WifiInfo.getSSID() quotes a UTF-8 name; the quotes are dropped
    public static String getSsidString(WifiInfo info) {
        String ssid = info.getSSID();
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    // the SSID's own bytes: a quoted name in UTF-8, an unquoted one is the hex of its bytes; else orElse
    public static byte[] getRawSsidBytesOrElse(WifiInfo info, byte[] orElse) {
        String ssid = info.getSSID();
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ByteUtil.getBytesByString(ssid.substring(1, ssid.length() - 1));
        }
        if (ssid.matches("([0-9a-fA-F]{2})+")) {
            byte[] bytes = new byte[ssid.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(ssid.substring(i * 2, i * 2 + 2), 16);
            }
            return bytes;
        }
        return orElse;
    }

    // WifiInfo.getIpAddress(): first octet in the lowest byte
    public static InetAddress getAddress(int ipAddress) {
        byte[] ip = {(byte) ipAddress, (byte) (ipAddress >> 8), (byte) (ipAddress >> 16), (byte) (ipAddress >> 24)};
        try {
            return InetAddress.getByAddress(ip);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static InetAddress getIPv4Address() {
        return findAddress(Inet4Address.class);
    }

    public static InetAddress getIPv6Address() {
        return findAddress(Inet6Address.class);
    }

    // first address of that family on an interface that is not loopback or link-local
    private static InetAddress findAddress(Class<? extends InetAddress> type) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (type.isInstance(a) && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) return a;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    // MHz: the 5 GHz band
    public static boolean is5G(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }

    // "aa:bb:cc:dd:ee:ff" -> 6 bytes
    public static byte[] parseBssid2bytes(String bssid) {
        String[] parts = bssid.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
