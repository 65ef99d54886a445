/*
 * Holds one shared OkHttpClient whose interceptor rewrites the target of every request, both the
 * requests sent here and Glide's image loads. Both send methods are asynchronous, and their
 * callbacks run on OkHttp's threads, not the main thread.
 */
package com.welvetra.iconnect.utils;

import com.welvetra.iconnect.Config;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 全局唯一的 OkHttpClient。系统属性 iconnect.server（如 http://127.0.0.1:PORT/）设置时，
 * 每个请求的 scheme、host、port 换成它的（路径和参数不变）；未设置时用代码里的地址。
 */
public final class OkhttpUtil {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
            .build();

    public static OkHttpClient getInstance() {
        return client;
    }

    /** 异步 POST */
    public static void use(String url, RequestBody body, Callback callback) {
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }

    /** 请求服务器首页，调用方只看是否 200 */
    public static void testNetUseful(Callback callback) {
        client.newCall(new Request.Builder().url(Config.website).build()).enqueue(callback);
    }

    private static Request redirect(Request request) {
        String server = System.getProperty("iconnect.server");
        if (server == null || server.isEmpty()) {
            return request;
        }
        HttpUrl base = HttpUrl.get(server);
        HttpUrl url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
        return request.newBuilder().url(url).build();
    }
}
