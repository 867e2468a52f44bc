package com.zalrolix.fplib.tools;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/** The one event bus of the photo picker: its screens post to it and subscribe on it. */
public final class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private BusProvider() {
    }

    public static Bus getDefault() {
        return BUS;
    }
}
