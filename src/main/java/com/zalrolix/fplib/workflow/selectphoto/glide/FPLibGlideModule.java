/*
 * Registers this library's Glide components: network URLs go through an OkHttp client with 30
 * second connect, read and write timeouts, and string models are first offered to
 * CloudImageLoaderFactory.
 */
package com.zalrolix.fplib.workflow.selectphoto.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class FPLibGlideModule extends com.bumptech.glide.module.LibraryGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        OkHttpClient.Builder httpclient_builder = new OkHttpClient.Builder();
        httpclient_builder.connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        // The client is built once here and handed to the GlideUrl loader below; replace drops
        // Glide's default GlideUrl loaders, so every GlideUrl request uses it.
        OkHttpClient client =  httpclient_builder.build();
// eventually, inject client into Glide
        registry.replace(GlideUrl.class,
                InputStream.class, new OkHttpUrlLoader.Factory(client));
        // prepend puts this factory ahead of Glide's default String loaders, so it is consulted
        // first for every String model.
        registry.prepend(String.class,
                InputStream.class,
                new CloudImageLoaderFactory(context));
        ScreenLog.debug(" image_lib ", " registerComponents FPLibraryGlideModule");
    }
}
