// Stand-in for the Amazon Drive SDK (not served by any registry): a page of children and the token of the next page.
package com.amazon.clouddrive.model;

import java.util.List;

public class ListChildrenResponse {
    private final List<Node> data;
    private final String nextToken;

    public ListChildrenResponse(List<Node> data, String nextToken) {
        this.data = data;
        this.nextToken = nextToken;
    }

    public List<Node> getData() {
        return data;
    }

    /** Null on the last page. */
    public String getNextToken() {
        return nextToken;
    }
}
