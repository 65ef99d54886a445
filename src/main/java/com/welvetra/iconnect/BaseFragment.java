/*
 * Base for fragments that exchange byte frames with a device through the shared TcpClient. Each
 * fragment registers its listener in onCreate. Every received packet is trimmed to its reported
 * size, handed to AnalysisUtils.receiveMsg and followed by the subclass's refreshData. Outgoing
 * commands are not written here but broadcast from the host activity as ACTION_CONTROLL intents.
 * The query helpers build six-byte frames, append a CRC16 and send the eight-byte result.
 */
package com.welvetra.iconnect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welvetra.iconnect.utils.AnalysisUtils;
import com.welvetra.iconnect.utils.CRC16;
import com.welvetra.iconnect.utils.TcpClient;

import me.jessyan.autosize.AutoSizeConfig;

public abstract class BaseFragment extends Fragment {
    protected Handler handler = new Handler();
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDataReceiver(); //初始化
        AutoSizeConfig.getInstance().setCustomFragment(true);
    }
    protected void initDataReceiver(){
        System.out.println("initDataReceiver.....1");
        // Registration happens in onCreate, so a fragment receives data only once it has been
        // created.
        TcpClient.getInstance().setOnDataReceiveListener(dataReceiveListener);
    }

    public abstract void refreshData();

    private TcpClient.OnDataReceiveListener dataReceiveListener = new TcpClient.OnDataReceiveListener() {
        @Override
        public void onConnectSuccess() {

        }
        @Override
        public void onConnectFail() {

        }
        @Override
        public void onDataReceive(byte[] buffer, int size, int from) {
            System.out.println("onDataReceive....:" + AnalysisUtils.bytesToHexString(buffer));
            // The buffer may be longer than the packet, so only the first size bytes are copied,
            // e.g. size 7 yields a 7-byte array whatever the buffer's length.
            byte[] backbuffer = new byte[size];
            System.arraycopy(buffer, 0, backbuffer, 0, size);
            //数据接收
            msg(backbuffer);
            // refreshData follows receiveMsg for each packet.
            refreshData();
        }
    };

    protected void send(byte[] data) {
        // When the fragment is detached, getActivity is null and the command is dropped without
        // notice.
        if (getActivity() != null) {
            //发送命令广播
            Intent intent = new Intent("ACTION_CONTROLL");
            intent.putExtra("ctype", "write_data");
            intent.putExtra("wdata", data);
            if (getActivity() != null) {
                getActivity().sendBroadcast(intent);
            }
        }
    }
    private void msg(byte[] data) {
        AnalysisUtils.receiveMsg(data, getActivity());
    }

    /**
     * 合并数组
     */
    public static byte[] byteMergerAll(byte[]... values) {
        // Concatenates the arrays in argument order, e.g. {1,2} and {3} give {1,2,3}; no arguments
        // give an empty array, and a null argument throws NullPointerException.
        int length_byte = 0;
        for (int i = 0; i < values.length; i++) {
            length_byte += values[i].length;
        }
        byte[] all_byte = new byte[length_byte];
        int countLength = 0;
        for (int i = 0; i < values.length; i++) {
            byte[] b = values[i];
            System.arraycopy(b, 0, all_byte, countLength, b.length);
            countLength += b.length;
        }
        return all_byte;
    }

    protected void getData() {
        // getRead's frame is broadcast first, then the fixed eight-byte frame whose CRC is
        // precomputed rather than calculated.
        getRead();
        //末尾两字节为CRC
        send(new byte[]{0x01, 0x03, (byte) 0x80, 0x00, 0x00, 0x27, 0x2c, 0x10});
    }

    protected void getDeviceInfo() {
        //计算CRC
        byte[] buffer = new byte[]{0x01, 0x03, (byte) 0x80, 0x28, 0x00, 0x01};
        // The CRC16 bytes are appended after the six payload bytes, making the eight-byte frame
        // that is logged and sent.
        byte[] crc = CRC16.getCRC16(buffer);
        byte[] array = byteMergerAll(buffer, crc);
        Log.e("array", AnalysisUtils.bytesToHexString(array));
        send(array);

        //计算CRC
        buffer = new byte[]{0x01, 0x03, (byte) 0x80, 0x65, 0x00, 0x02};
        crc = CRC16.getCRC16(buffer);
        array = byteMergerAll(buffer, crc);
        Log.e("array", AnalysisUtils.bytesToHexString(array));
        send(array);
    }

    protected void get60DaysEle() {
        //计算CRC
        byte[] buffer = new byte[]{0x01, 0x03, (byte) 0x80, 0x29, 0x00, 0x3c};
        byte[] crc = CRC16.getCRC16(buffer);
        byte[] array = byteMergerAll(buffer, crc);
        Log.e("array", AnalysisUtils.bytesToHexString(array));
        send(array);
    }

    protected void getTotalEle() {
        //计算CRC
        byte[] buffer = new byte[]{0x01, 0x03, (byte) 0x80, 0x67, 0x00, 0x02};
        byte[] crc = CRC16.getCRC16(buffer);
        byte[] array = byteMergerAll(buffer, crc);
        Log.e("array", AnalysisUtils.bytesToHexString(array));
        send(array);
    }

    protected void getRead() {
        //计算CRC
        byte[] buffer = new byte[]{0x01, 0x06, (byte) 0x80, 0x24, 0x00, 0x01};
        byte[] crc = CRC16.getCRC16(buffer);
        byte[] array = byteMergerAll(buffer, crc);
        Log.e("array", AnalysisUtils.bytesToHexString(array));
        send(array);
    }
}
