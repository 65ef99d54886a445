/*
 * Makes Glide load GlideUrl images through the shared OkHttp client, so image requests also pass
 * through its redirect interceptor.
 */
package com.welvetra.iconnect.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Glide 的图片也走 OkhttpUtil 的同一个 client（在 AndroidManifest 里以 meta-data 声明）
 */
public class OkhttpGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // replace drops Glide's default network loader for this model and data pair instead of
        // adding a second one.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(OkhttpUtil.getInstance()));
    }
}
