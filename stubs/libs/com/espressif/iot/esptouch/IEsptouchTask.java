// Stand-in for ESP-Touch's task interface (com.espressif.iot.esptouch.IEsptouchTask), written from AddDeviceActivity.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {

    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    // blocks until expectTaskResultCount devices answered (<= 0: until the time-out), the time-out, or an interrupt
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);
}
