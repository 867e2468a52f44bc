package com.alnoro.jallator;

import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric's host for the app (taken by name instead of PurpleRainApp): on a phone Firebase starts from its own
 * content provider before the application; Robolectric creates providers only when first queried, so start it here.
 * Google's advertising-id service is not on this host: Robolectric would bind it with no binder, and Facebook's install
 * ping would then wait for it forever on an AsyncTask thread (two per start, until that pool runs nothing else).
 * Each test has folders of its own, while FileProvider keeps the folders it read first for the process: it reads them again.
 */
public class TestPurpleRainApp extends PurpleRainApp {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        FirebaseApp.initializeApp(this);
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
