/*
 * Holds app-wide constants: the base URL joined with endpoint paths such as app/listAllGroup, a
 * second host and port, mutable Wi-Fi and BLE prefixes, Glide options that cache every variant on
 * disk, and result codes.
 */
package com.welvetra.iconnect;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class Config {

    public final static String sourceWebsite = "https://203.0.113.10/battery/";
    public final static int server_port = 8080;
    public final static String server_url = "192.168.4.1";
    public static String wifiPrefix = null;
    public static String blePrefix = null;
    public final static String website = "https://203.0.113.10/battery/";
    public final static RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
    public final static int TCP_BACK_RESULT = 1100;
    public final static int DELETE_RESULT = 1100;
}
