// Stand-in for the Amazon Drive SDK (not served by any registry): a folder or file of the drive.
package com.amazon.clouddrive.model;

import java.util.List;

public class Node {
    private final String id;
    private final String kind;
    private final String name;
    private final List<String> parents;
    private final ContentProperties contentProperties;
    private final String createdDate;
    private final String tempLink;

    public Node(String id, String kind, String name, List<String> parents, ContentProperties contentProperties,
                String createdDate, String tempLink) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.parents = parents;
        this.contentProperties = contentProperties;
        this.createdDate = createdDate;
        this.tempLink = tempLink;
    }

    public String getId() {
        return id;
    }

    /** "FOLDER" or "FILE". */
    public String getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public List<String> getParents() {
        return parents;
    }

    public ContentProperties getContentProperties() {
        return contentProperties;
    }

    /** ISO 8601, e.g. 2026-01-31T12:00:00.000Z. */
    public String getCreatedDate() {
        return createdDate;
    }

    /** Set when the request asked for temporary links. */
    public String getTempLink() {
        return tempLink;
    }
}
