/*
 * Keeps one TCP connection to a device for the whole app, held in a single socket field that marks
 * the current connection. connectServer replaces any other connection and starts a thread that
 * connects, posts success or failure, then reads until the stream ends. close clears the field
 * only for the current socket, so threads for replaced sockets report nothing. Sends run on one
 * background thread, and each received chunk is tagged with the requestCode of the latest send.
 */
package com.welvetra.iconnect.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设备 TCP 连接（单例）。系统属性 iconnect.device（host:port）设置时替换 connectServer 的地址。
 * 收到的数据、连接结果都在主线程交给监听器。
 */
public class TcpClient {
    private static TcpClient instance;

    private Socket socket;
    private String host;
    private int port;
    /**
     * The code of the latest send; every chunk received afterwards carries it, whether or not it
     * answers that command.
     */
    private volatile int requestCode;
    /**
     * volatile because it is set from caller threads and read on the main thread and the reader
     * thread.
     */
    private volatile OnDataReceiveListener listener;
    /**
     * One thread keeps the sends in the order they were called.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    /** what=100：Bundle 里 data(byte[]) / size(int) / requestCode(int)，转给监听器 */
    public final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The listener is checked when the message arrives; data that arrives while none is
            // set is dropped.
            if (msg.what == 100 && listener != null) {
                Bundle bundle = msg.getData();
                listener.onDataReceive(bundle.getByteArray("data"), bundle.getInt("size"), bundle.getInt("requestCode"));
            }
        }
    };

    public interface OnDataReceiveListener {
        void onConnectSuccess();

        void onConnectFail();

        void onDataReceive(byte[] buffer, int size, int requestCode);
    }

    /**
     * Lazy creation under the class lock, so concurrent first calls still get one instance.
     */
    public static synchronized TcpClient getInstance() {
        if (instance == null) {
            instance = new TcpClient();
        }
        return instance;
    }

    public void setOnDataReceiveListener(OnDataReceiveListener listener) {
        this.listener = listener;
    }

    public synchronized boolean isConnect() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /** 后台连接后循环读取；已连接（或正在连接）同一地址时不做任何事 */
    public synchronized void connectServer(String host, int port) {
        String device = System.getProperty("iconnect.device");
        if (device != null && !device.isEmpty()) {
            int i = device.lastIndexOf(':');
            host = device.substring(0, i);
            port = Integer.parseInt(device.substring(i + 1));
        }
        // A socket that is still connecting is also not closed, so repeat calls for the same
        // address do not restart it.
        if (socket != null && !socket.isClosed() && host.equals(this.host) && port == this.port) {
            return;
        }
        // The old socket is cleared from the field here, so its thread's later close returns false
        // and reports nothing.
        disconnect();
        this.host = host;
        this.port = port;
        Socket s = new Socket();
        // Stored before the thread starts, so a disconnect during the connect closes this socket
        // and the pending connect fails.
        socket = s;
        InetSocketAddress address = new InetSocketAddress(host, port);
        new Thread(() -> run(s, address)).start();
    }

    private void run(Socket s, InetSocketAddress address) {
        try {
            // Gives up after 5000 ms.
            s.connect(address, 5000);
        } catch (IOException e) {
            e.printStackTrace();
            if (close(s)) { // 被新的连接替换掉的不再报告
                uiHandler.post(() -> {
                    if (listener != null) listener.onConnectFail();
                });
            }
            return;
        }
        // Posted before reading starts, so the listener hears of success before any data from this
        // connection.
        uiHandler.post(() -> {
            if (listener != null) listener.onConnectSuccess();
        });
        try {
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
            int size;
            while ((size = in.read(buffer)) != -1) {
                Message message = uiHandler.obtainMessage(100);
                Bundle bundle = new Bundle();
                // A copy, because the buffer is overwritten by the next read.
                bundle.putByteArray("data", Arrays.copyOf(buffer, size));
                bundle.putInt("size", size);
                bundle.putInt("requestCode", requestCode);
                message.setData(bundle);
                uiHandler.sendMessage(message);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When the stream ends or a read fails, the socket is closed and cleared, but no callback
        // is posted for the lost connection.
        close(s);
    }

    /** 关闭 s；s 是当前连接时返回 true */
    private synchronized boolean close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
        // Checked after closing: only the current socket clears the field and returns true.
        if (socket == s) {
            socket = null;
            return true;
        }
        return false;
    }

    /** 后台发送 */
    public void sendByteCmd(byte[] data, int requestCode) {
        // Set before queueing, so replies that arrive from now on are tagged with this code.
        this.requestCode = requestCode;
        sendExecutor.execute(() -> {
            Socket s;
            synchronized (this) {
                s = socket;
            }
            // Without a connected socket, the data is dropped silently.
            if (s == null || !s.isConnected()) return;
            try {
                s.getOutputStream().write(data);
                s.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public synchronized void disconnect() {
        if (socket != null) {
            close(socket);
        }
    }
}
