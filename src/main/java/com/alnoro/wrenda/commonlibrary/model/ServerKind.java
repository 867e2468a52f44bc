package com.alnoro.wrenda.commonlibrary.model;

/**
 * The backend a build talks to. CUSTOM takes its URL from the saved server list (ServerConfig).
 */
public enum ServerKind {
    STAGE, PRE, LIVE, CUSTOM;

    /**
     * Maps a saved server entry kind ("stage", "LIVE", "custom" ...) to its constant; anything
     * else is LIVE.
     */
    public static ServerKind getServerKind(String kind) {
        if (kind != null) {
            for (ServerKind serverKind : values()) {
                if (serverKind.name().equalsIgnoreCase(kind.trim())) {
                    return serverKind;
                }
            }
        }
        return LIVE;
    }
}
