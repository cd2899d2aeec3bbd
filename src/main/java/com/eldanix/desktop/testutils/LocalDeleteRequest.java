/*
 * Request body for the local page-delete endpoint. entityId must be a UUID string.
 */
package com.eldanix.desktop.testutils;

import lombok.Data;

@Data
public class LocalDeleteRequest {
    private String serverUrl;
    private String entityId;
    private Long version;
}
