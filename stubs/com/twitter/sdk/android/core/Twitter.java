// Stand-in for Twitter Kit's Twitter entry point (Twitter Kit is served by no registry): keeps the config it is initialised with; no Twitter service is reached.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
