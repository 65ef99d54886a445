// Stand-in for ESP-Touch's result interface (com.espressif.iot.esptouch.IEsptouchResult), written from AddDeviceActivity.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {

    // the device's MAC as 12 lowercase hex digits, no colons
    String getBssid();

    InetAddress getInetAddress();

    boolean isSuc();

    boolean isCancelled();
}
