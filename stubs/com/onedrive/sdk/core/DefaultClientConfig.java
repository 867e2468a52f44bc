// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): the default client configuration: executors
// that work on a background thread and answer on the main thread, and a logcat logger.
package com.onedrive.sdk.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DefaultClientConfig implements IClientConfig {

    public static IClientConfig createWithAuthenticator(final IAuthenticator authenticator) {
        return new DefaultClientConfig() {
            @Override
            public IAuthenticator getAuthenticator() {
                return authenticator;
            }
        };
    }

    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final IHttpProvider httpProvider = new IHttpProvider() { };

    private final IExecutors executors = new IExecutors() {
        @Override
        public void performOnBackground(Runnable runnable) {
            background.execute(runnable);
        }

        @Override
        public <Result> void performOnForeground(final Result result, final ICallback<Result> callback) {
            main.post(() -> callback.success(result));
        }

        @Override
        public <Result> void performOnForeground(final ClientException ex, final ICallback<Result> callback) {
            main.post(() -> callback.failure(ex));
        }
    };

    private final ILogger logger = new ILogger() {
        private LoggerLevel level = LoggerLevel.Error;

        @Override
        public void setLoggingLevel(LoggerLevel level) {
            this.level = level;
        }

        @Override
        public LoggerLevel getLoggingLevel() {
            return level;
        }

        @Override
        public void logDebug(String message) {
            if (level == LoggerLevel.Debug)
                Log.d("OneDriveSDK", message);
        }
    };

    @Override
    public IExecutors getExecutors() {
        return executors;
    }

    @Override
    public IHttpProvider getHttpProvider() {
        return httpProvider;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }
}
