// Stand-in for an unserved OkHttp interceptor library (an app-context request inspector): passes each request on unchanged.
package com.network.interceptor;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class AppContextInterceptor implements Interceptor {
    private final Context context;

    public AppContextInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
