/*
 * Runs a Bluetooth RFCOMM serial link with three worker thread kinds: one waiting for an incoming
 * connection, one dialling a device, and one reading and writing an open socket. The public
 * methods and the callbacks from the threads all synchronize on the service object and change
 * mState, sending each change to the Handler. A thread that finishes checks that it is still the
 * current thread for its role before it changes state, so a cancelled thread closes its socket and
 * reports nothing. Callers use start to listen or connect to dial, then write while connected, and
 * stop to tear everything down.
 */
package com.welvetra.iconnect.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 蓝牙 SPP 串口连接：监听（accept）、主动连接（connect）、已连接后的读写线程。
 * 发给 Handler 的消息：1 状态变化（arg1 = 新状态），2 读到数据（obj = byte[]），
 * 3 已写出（obj = byte[]），4 设备名（Bundle "device_name"），5 提示（Bundle "toast"）。
 */
@SuppressLint("MissingPermission")
public class BluetoothChatService {
    private static final String NAME = "BluetoothChat";
    /**
     * The well-known Serial Port Profile UUID, used both for the listening service record and for
     * the outgoing socket.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // 状态
    private static final int STATE_NONE = 0;
    /**
     * These states go out as arg1 of message 1, with STATE_NONE being 0.
     */
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Read and written only while holding the service monitor.
     */
    private int mState = STATE_NONE;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        // Every call sends message 1, even when the state is unchanged.
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /** 开始监听，等待对方连入 */
    public synchronized void start() {
        // An existing accept thread is kept; a new one is started only when none is running.
        cancelConnect();
        cancelConnected();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /** 连接指定设备 */
    public synchronized void connect(BluetoothDevice device) {
        // The accept thread keeps running; if a peer connects now, it sees a state other than
        // listen and closes that socket.
        if (mState == STATE_CONNECTING) {
            cancelConnect();
        }
        cancelConnected();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        // Setting the state after starting the thread is safe, because connectionFailed and the
        // thread's success path both need this monitor and wait until connect returns.
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // For a dial, ConnectThread has already cleared mConnectThread, so this does not close the
        // socket just handed over.
        cancelConnect();
        cancelConnected();
        // Closing the server socket ends listening, so only one link exists at a time.
        cancelAccept();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        // The device name message is sent before the connected state message, so the Handler
        // receives them in that order.
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        setState(STATE_NONE);
    }

    /** 已连接时写出数据 */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            // The thread is taken under the lock but written to outside it, so a slow write does
            // not block the other methods; if the link is cancelled in between, the write fails on
            // a closed socket and the error is only printed.
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Like the other cancel helpers, called only from synchronized methods, so the field change
     * happens under the monitor.
     */
    private void cancelAccept() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnected() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private void toast(String text) {
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        // A thread that was cancelled or replaced no longer matches the field, so its failure is
        // ignored.
        if (mConnectThread != thread) return; // 已被取消
        mConnectThread = null;
        toast("Unable to connect device");
        setState(STATE_NONE);
    }

    private synchronized void connectionLost(ConnectedThread thread) {
        // Same identity check as connectionFailed: only the current connected thread can report a
        // lost link.
        if (mConnectedThread != thread) return; // 已被取消
        mConnectedThread = null;
        toast("Device connection was lost");
        setState(STATE_NONE);
    }

    /**
     * Accepts null, so threads that never got a socket can still call it.
     */
    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 监听线程：等待一个连入的连接 */
    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        @Override
        public void run() {
            BluetoothSocket socket;
            try {
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                // Failing to listen or to accept, including when cancel closed the server socket,
                // ends the thread without any state change or message.
                return;
            }
            synchronized (BluetoothChatService.this) {
                // Hands over the socket only if this thread is still current and the service is
                // still listening; otherwise the new socket is closed.
                if (mAcceptThread == this && mState == STATE_LISTEN) {
                    connected(socket, socket.getRemoteDevice());
                } else {
                    close(socket);
                }
            }
        }

        void cancel() {
            close(mmServerSocket);
            // Closing the server socket is what unblocks accept; the interrupt is in addition to
            // that.
            interrupt(); // accept 阻塞时也能退出
        }
    }

    /** 主动连接线程 */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        @Override
        public void run() {
            // An active device discovery slows the connection attempt, so it is stopped first.
            mAdapter.cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                // close accepts null, which covers a failure in createRfcommSocketToServiceRecord
                // before mmSocket was set.
                close(mmSocket);
                connectionFailed(this);
                return;
            }
            synchronized (BluetoothChatService.this) {
                if (mConnectThread != this) { // 已被取消
                    close(mmSocket);
                    return;
                }
                // Clearing the field first stops connected, through cancelConnect, from closing
                // this thread's own socket.
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    /** 已连接：循环读取，写出 */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        @Override
        public void run() {
            // The buffer is reused between reads, so each message carries a copy of only the bytes
            // read, with the count in arg1.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = mmSocket.getInputStream();
                int bytes;
                while ((bytes = in.read(buffer)) != -1) {
                    mHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // When the stream ends or a read fails, the socket is closed and the loss is reported,
            // unless this thread was already replaced.
            close(mmSocket);
            connectionLost(this);
        }

        void write(byte[] buffer) {
            try {
                OutputStream out = mmSocket.getOutputStream();
                out.write(buffer);
                out.flush();
                // Message 3 carries the caller's own array, not a copy.
                mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }
}
