// Stand-in for the LiveChat in-app chat library (no registry serves it): a message from the agent.
package com.livechatinc.inappchat.models;

public class NewMessageModel {
    private final String text;

    public NewMessageModel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
