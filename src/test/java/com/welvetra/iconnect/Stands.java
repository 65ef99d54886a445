package com.welvetra.iconnect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.welvetra.iconnect.application.MyApplication;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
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
}
