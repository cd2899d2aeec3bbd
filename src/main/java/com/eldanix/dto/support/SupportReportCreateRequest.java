/*
 * Mutable support report request; Lombok generates getters, setters, equals, hashCode and
 * toString.
 */
package com.eldanix.dto.support;

import java.util.Map;
import java.util.UUID;

import lombok.Data;

@Data
public class SupportReportCreateRequest {
    private String category;
    private String severity;
    private String message;
    private String pageUrl;
    private String appVersion;

    private UUID workspaceId;
    private UUID pageId;
    private UUID videoId;

    /**
     * Free-form client details keyed by string, with values of any type.
     */
    private Map<String, Object> clientData;
}
