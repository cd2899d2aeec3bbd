package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A folder as the client sees it. A restricted response carries the reason in statusChain.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FolderResponse {
    private String folderId;
    private String name;
    private String icon;
    private String color;
    private String systemType;
    private boolean pinned;
    private boolean archived;
    private boolean shared;
    private String description;
    private int sortOrder;
    private int order;
    private Date lastOpened;
    private long size;

    private String parentId;
    private String parentType;
    private String publicRootId;

    private Date createdAt;
    private Date updatedAt;
    private boolean deleted;
    private Date deletedAt;
    private Long version;

    private String roleType;
    private List<String> methodChain;
    private List<String> sharedWithUser;
    private List<String> sharedWithGroup;
    private String statusChain;
    /**
     * Keeps the JSON key "isPublic" instead of the "public" Jackson infers from isPublic().
     */
    @JsonProperty("isPublic")
    private boolean isPublic;
    private PublicViaResponse publicVia;
    private PublicPublisherResponse publisher;
}
