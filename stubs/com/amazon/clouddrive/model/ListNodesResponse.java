// Stand-in for the Amazon Drive SDK (not served by any registry): the nodes a search found.
package com.amazon.clouddrive.model;

import java.util.List;

public class ListNodesResponse {
    private final List<Node> data;

    public ListNodesResponse(List<Node> data) {
        this.data = data;
    }

    public List<Node> getData() {
        return data;
    }
}
