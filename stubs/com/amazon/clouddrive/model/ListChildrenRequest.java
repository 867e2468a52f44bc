// Stand-in for the Amazon Drive SDK (not served by any registry): one page of a folder's children.
package com.amazon.clouddrive.model;

public class ListChildrenRequest {
    private final String id;
    private boolean tempLink;
    private String startToken;

    public ListChildrenRequest(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setTempLink(boolean tempLink) {
        this.tempLink = tempLink;
    }

    public boolean getTempLink() {
        return tempLink;
    }

    public void setStartToken(String startToken) {
        this.startToken = startToken;
    }

    public String getStartToken() {
        return startToken;
    }
}
