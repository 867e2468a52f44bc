// Stand-in for the Amazon Drive SDK (not served by any registry): a node search ("isRoot:true" finds the root).
package com.amazon.clouddrive.model;

public class ListNodesRequest {
    private String filters;

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getFilters() {
        return filters;
    }
}
