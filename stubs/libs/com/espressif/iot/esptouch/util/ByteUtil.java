// Stand-in for ESP-Touch's byte helper (com.espressif.iot.esptouch.util.ByteUtil), written from AddDeviceActivity.
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {

    // SSID / password as sent to the device: UTF-8
    public static byte[] getBytesByString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }
}
