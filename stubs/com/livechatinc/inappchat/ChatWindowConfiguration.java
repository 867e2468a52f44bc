// Stand-in for the LiveChat in-app chat library (no registry serves it): the chat window's settings.
package com.livechatinc.inappchat;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the chat window settings; a null custom-parameter map becomes an empty map, so
 * getCustomParams never returns null.
 */
public class ChatWindowConfiguration {
    private final String licenceNumber;
    private final String groupId;
    private final String visitorName;
    private final String visitorEmail;
    private final Map<String, String> customParams;

    public ChatWindowConfiguration(String licenceNumber, String groupId, String visitorName, String visitorEmail,
                                   HashMap<String, String> customParams) {
        this.licenceNumber = licenceNumber;
        this.groupId = groupId;
        this.visitorName = visitorName;
        this.visitorEmail = visitorEmail;
        this.customParams = customParams == null ? new HashMap<String, String>() : customParams;
    }

    public String getLicenceNumber() {
        return licenceNumber;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public String getVisitorEmail() {
        return visitorEmail;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }
}
