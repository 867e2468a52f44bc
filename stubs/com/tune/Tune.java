// Stand-in for the TUNE attribution SDK (not served by any registry): the members the app calls, doing nothing.
package com.tune;

public class Tune {
    private static final Tune instance = new Tune();

    public static Tune getInstance() {
        return instance;
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public void measureEvent(String eventName) {
    }

    public void measureEvent(TuneEvent event) {
    }

    public void registerDeeplinkListener(TuneDeeplinkListener listener) {
    }
}
