// Stand-in for ESP-Touch's SmartConfig task (com.espressif.iot.esptouch.EsptouchTask), written from AddDeviceActivity.
// Instead of the LAN broadcast of the real library it sends ONE UDP datagram to the device stand-in on 127.0.0.1:7001:
//   [ssid length][ssid][6 bssid bytes][password length][password]
// and waits (10 s at most) on the same socket for replies of 11 bytes: [0x01][6 bytes device MAC][4 bytes device IPv4].
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {

    private static final int DEVICE_PORT = 7001;
    private static final long TIMEOUT_MS = 10000;

    private final byte[] apSsid;
    private final byte[] apBssid;
    private final byte[] apPassword;
    private IEsptouchListener listener;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.apPassword = apPassword == null ? new byte[0] : apPassword;
    }

    // broadcast or multicast on the LAN: here there is one datagram to the local stand-in either way
    @Override
    public void setPackageBroadcast(boolean broadcast) {
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(apSsid.length);
            out.write(apSsid);
            out.write(apBssid, 0, 6);
            out.write(apPassword.length);
            out.write(apPassword);
            byte[] data = out.toByteArray();
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), DEVICE_PORT));

            // short receive slices so that an interrupt of this thread (AsyncTask.cancel(true)) is seen
            socket.setSoTimeout(200);
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            byte[] buf = new byte[64];
            while (System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted()
                    && (expectTaskResultCount <= 0 || results.size() < expectTaskResultCount)) {
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (reply.getLength() < 11 || buf[0] != 0x01) continue;
                StringBuilder mac = new StringBuilder();
                for (int i = 1; i <= 6; i++) mac.append(Integer.toHexString((buf[i] & 0xff) | 0x100).substring(1));
                Result r = new Result(true, false, mac.toString(), InetAddress.getByAddress(Arrays.copyOfRange(buf, 7, 11)));
                results.add(r);
                if (listener != null) listener.onEsptouchResultAdded(r);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (Thread.currentThread().isInterrupted()) return Arrays.asList(new Result(false, true, null, null));
        if (results.isEmpty()) results.add(new Result(false, false, null, null));
        return results;
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc, cancelled;
        private final String bssid;
        private final InetAddress address;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.address = address;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public String toString() {
            return "bssid=" + bssid + ", address=" + address + ", suc=" + suc + ", cancelled=" + cancelled;
        }
    }
}
