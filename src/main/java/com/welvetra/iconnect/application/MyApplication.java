/*
 * Starts app-wide services when the process starts and shares state with the rest of the app.
 * onCreate opens a server connection through the TcpClient singleton and installs a crash handler
 * that saves a timestamped report to a text file before passing the error on to the previous
 * handler. It also registers a receiver whose Wi-Fi and location actions are republished through a
 * LiveData that callers observe. userId, token and a take-once cache are shared through this
 * single instance.
 */
package com.welvetra.iconnect.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.welvetra.iconnect.Config;
import com.welvetra.iconnect.utils.FileUtils;
import com.welvetra.iconnect.utils.TcpClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {
    public int userId = 0;
    public String token;

    /**
     * Holds the most recent forwarded action; a newly active observer is handed the last value at
     * once, and setting the same action again still notifies every observer.
     */
    private MutableLiveData<String> mBroadcastData;
    private Map<String, Object> mCacheMap;
    //监听WiFi状态和定位开关变化的广播，并转发给观察者
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are dropped here, because a switch on a null string
            // throws.
            if(action==null){
                return;
            }
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    // setValue must run on the main thread; onReceive of a receiver registered
                    // without a Handler runs there.
                    mBroadcastData.setValue(action);
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        //连接服务器
        TcpClient.getInstance().connectServer(Config.server_url, Config.server_port);
        //本地日志
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured first so the crash still reaches it after the
        // report is written.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            //获取当前时间
            long timeMillis = System.currentTimeMillis();
            //将时间格式转换为字符串
            String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMillis))+":\n";
            //获取出错信息字符串
            format += e.getMessage() + "\n";
            StringWriter sw = new StringWriter();
            PrintWriter p = new PrintWriter(sw);
            // The full trace, including causes, goes into the StringWriter so it can be appended
            // to the report text.
            e.printStackTrace(p);
            format += sw;
            //获取应用外部存储目录路径
            String absolutePath;
            // The app-specific external directory needs no storage permission; the report goes to
            // an error subfolder under the pictures directory.
            absolutePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            //将出错信息写入到文件中
            // The name has no colons: external storage rejects them.
            FileUtils.writeTxtToFile(format,absolutePath,"/error/"+new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(timeMillis))+".txt");
            Log.e("error-----",format);
            //将e传递过去，程序依然可以退出
            uncaughtExceptionHandler.uncaughtException(t, e);
        });

        mCacheMap = new HashMap<>();
        // Created before registerReceiver below, because onReceive writes to it as soon as the
        // receiver is live.
        mBroadcastData = new MutableLiveData<>();

        //使用IntentFilter是想让广播接收器知道要接收什么广播
        IntentFilter mIntentFilter = new IntentFilter();
        //监听WiFi状态的变化
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        //监听定位开关的变化
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.P){
            // Only added on Android 9 and newer, so on older devices observers receive Wi-Fi
            // actions only.
            mIntentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
    }
        registerReceiver(mReceiver,mIntentFilter);
}

    @Override
    public void onTerminate() {
        Log.d("ContentValues", "onTerminate");
        super.onTerminate();
        // onTerminate runs only in emulated process environments, not on production devices, so
        // this disconnect and unregister are not reached there.
        TcpClient.getInstance().disconnect();
        unregisterReceiver(mReceiver);
    }



    /**
     * 观察广播数据的变化
     */
    public void observeBroadcast(LifecycleOwner owner, Observer<String> observer) {
        mBroadcastData.observe(owner, observer);
    }

    /**
     * 观察广播数据的变化
     */
    public void observeBroadcastForever(Observer<String> observer) {
        // Observers added here stay attached regardless of lifecycle until removed with
        // removeBroadcastObserver.
        mBroadcastData.observeForever(observer);
    }

    /**
     * 移除广播数据观察者
     */
    public void removeBroadcastObserver(Observer<String> observer) {
        mBroadcastData.removeObserver(observer);
    }

    /**
     * 存入数据到缓存中
     * @param key 键
     * @param value 值
     */
    public void putCache(String key,Object value){
        // A second put with the same key replaces the earlier value.
        mCacheMap.put(key,value);
    }

    /**
     * 从缓存中获取数据并移除掉缓存
     * @param key 键
     * @return 值
     */
    public Object takeCache(String key){
        // Take-once read: the entry is removed, so a second call with the same key returns null. A
        // key never stored, or stored with null, also returns null.
        return mCacheMap.remove(key);
    }
}
