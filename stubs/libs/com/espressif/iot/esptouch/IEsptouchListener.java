// Stand-in for ESP-Touch's listener (com.espressif.iot.esptouch.IEsptouchListener), written from AddDeviceActivity,
// which passes a method reference. Called on the task's thread for each device that answered.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {

    void onEsptouchResultAdded(IEsptouchResult result);
}
