/*
 * Request body for the local page-create endpoint. Lombok generates the accessors, and getPageId
 * is overridden to parse the stored string.
 */
package com.eldanix.desktop.testutils;

import java.util.UUID;

import lombok.Data;

@Data
public class LocalCreatePageRequest {
    private String serverUrl;
    private String workspaceId;

    private String parentId;
    private String parentType;

    private String title;
    private String content;

    private String pageId;   // optional (si lo pasás, si no se genera)
    private Long version;    // optional

    /**
     * Null or blank returns null so the controller generates an id. Malformed text throws
     * IllegalArgumentException.
     */
    public UUID getPageId() {
        return (pageId == null || pageId.isBlank()) ? null : UUID.fromString(pageId);
    }
}
