package com.briretec.cloud.sdk.model;

/**
 * A created share; its public invite key makes the public link.
 */
public class Share {
    private final String publicInviteKey;

    public Share(String publicInviteKey) {
        this.publicInviteKey = publicInviteKey;
    }

    public String getPublicInviteKey() {
        return publicInviteKey;
    }
}
