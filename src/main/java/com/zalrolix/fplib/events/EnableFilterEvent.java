package com.zalrolix.fplib.events;

/** Turns the picker's confirm button on or off. */
public class EnableFilterEvent {
    private final boolean enabled;

    public EnableFilterEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
