package com.alnoro.jallator;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric's host for the app (taken by name instead of PurpleRainApp): on a phone Firebase starts from its own
 * content provider before the application; Robolectric creates providers only when first queried, so start it here.
 */
public class TestPurpleRainApp extends PurpleRainApp {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
