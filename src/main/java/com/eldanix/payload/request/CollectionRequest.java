package com.eldanix.payload.request;

import lombok.Data;

/**
 * Create/update body of a UNO collection. schemaJson is the collection schema as JSON text;
 * workspaceId is an optional UUID string.
 */
@Data
public class CollectionRequest {
    private String name;
    private String schemaJson;
    private String icon;
    private String description;
    private String workspaceId;
}
