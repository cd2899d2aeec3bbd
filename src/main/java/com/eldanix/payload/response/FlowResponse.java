package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Dates are ISO-8601 strings; a restricted response has no nodes/edges and empty name, icon and
 * description, with the reason in statusChain.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FlowResponse {
    private UUID id;
    private String name;
    private String icon;
    private String description;
    private String createdAt;
    private String updatedAt;
    private boolean deleted;
    private String deletedAt;
    private UUID parentId;
    private Integer parentType;
    private String nodes;
    private String edges;
    private boolean pinned;
    private boolean archived;
    private boolean shared;
    private String color;
    private int sortOrder;
    private Date lastOpened;
    private long size;

    private List<String> methodChain;
    private String accessRight;
    private String accessType;
    private List<String> sharedWithUser;
    private List<String> sharedWithGroup;
    /**
     * Keeps the JSON key "isPublic" instead of the "public" Jackson infers from isPublic().
     */
    @JsonProperty("isPublic")
    private boolean isPublic;
    private UUID publicRootId;
    private Long version;
    private PublicAccessResponse publicAccess;
    private String statusChain;

    @Data
    public static class PublicAccessResponse {
        private boolean canDuplicate;
        private boolean showSidebar;
        private boolean showHeader;
        private boolean canCopySelection;
    }
}
