package com.zalrolix.screens.mydeals.upsell.holidaycard.controller;

/**
 * The visit of the greeting card screens: open while one of them is on screen.
 */
public class Session {
    private static final Session instance = new Session();
    private int screens;

    public static Session sharedInstance() {
        return instance;
    }

    public void onScreenEnter() {
        screens++;
    }

    public void onScreenExit() {
        if (screens > 0) {
            screens--;
        }
    }

    public boolean isActive() {
        return screens > 0;
    }

    public void reset() {
        screens = 0;
    }
}
