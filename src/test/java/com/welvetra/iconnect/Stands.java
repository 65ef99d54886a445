package com.welvetra.iconnect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.utils.OkhttpUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.CloudServer;
import stubs.DeviceServer;

/** Starts the stand-ins, points the app's two settings at them, and waits the way a person watches a screen. */
public final class Stands {

    private Stands() {
    }

    public static CloudServer cloud() {
        CloudServer cloud = CloudServer.start();
        System.setProperty("iconnect.server", cloud.baseUrl());
        return cloud;
    }

    public static DeviceServer device(CloudServer cloud) {
        DeviceServer device = DeviceServer.start();
        if (cloud != null) device.onOnline = cloud::deviceOnline;
        System.setProperty("iconnect.device", device.address());
        return device;
    }

    /** The phone's radios: Bluetooth on, and every permission that BaseActivity asks for granted. */
    public static void radios() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A Bluetooth device whose socket (Robolectric hands out the same one on each create) reaches the stand-in. */
    public static BluetoothDevice bluetoothDevice(DeviceServer device, String mac, String name) throws Exception {
        BluetoothDevice bt = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(bt).setName(name);
        ShadowBluetoothSocket socket = shadowOf(bt.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        Thread serve = new Thread(() -> device.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder()));
        serve.setDaemon(true);
        serve.start();
        return bt;
    }

    /** Signs the app in as the server's user, as MineFragment does after a login. */
    public static void signIn(CloudServer cloud, String username) {
        CloudServer.User user = cloud.user(username);
        synchronized (cloud) {
            user.token = "token-" + username;
        }
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putInt("userId", user.id).putString("token", user.token).putString("username", username).commit();
        app.userId = user.id;
        app.token = user.token;
    }

    /** Waits until no HTTP call of the app is running (its replies handled), as a person waits for a screen to settle. */
    public static void settle() {
        waitFor("the replies", () -> OkhttpUtil.getInstance().dispatcher().runningCallsCount() == 0);
    }

    /** How many crash logs MyApplication's handler has written (one per uncaught exception, on any thread). */
    public static int crashLogs() {
        File[] logs = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "error").listFiles();
        return logs == null ? 0 : logs.length;
    }

    /** Runs the main looper, its clock along with real time, until the condition holds (network replies and timers come from other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** A finger drag on a pull-to-refresh layout: dy > 0 pulls down (refresh), dy < 0 pulls up (load more). */
    public static void pull(View layout, float dy) {
        long t = SystemClock.uptimeMillis();
        float y = dy > 0 ? 20 : 400;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, y + dy, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y + dy, 0));
    }

    /** Holds a finger on a shown row of a list until the long-press timeout has passed. */
    public static void longPress(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0));
    }
}
