/*
 * Holds the fields of a form returned in a response, with Jackson choosing the JSON keys; Lombok
 * generates accessors, equals, hashCode, toString, an all-arguments constructor and a builder, so
 * no logic lives here.
 */
package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor
@Builder
public class FormResponse {
    
    // Basic Information
    private String icon;
    private String id;
    private String name;
    private String formData;
    private boolean pinned;
    private boolean archived;
    private boolean shared;
    private String description;
    private int sortOrder;
    
    // Location and Metadata
    private Date lastOpened;
    private long size;
    private String publicRootId;
    private String parentId;
    private String parentType;
    
    // System Information
    private Date createdAt;
    private Date updatedAt;
    private String editorConfig;
    private String uiConfig;
    private String publicConfig;
    
    // Sharing Information
    private List<String> methodChain;
    private List<String> sharedWithUser;
    private List<String> sharedWithGroup;
    
    // Additional fields
    @JsonProperty("statusChain") private String statusChain;
    /**
     * Lombok names the getter of a boolean field starting with is as isPublic(), which Jackson
     * would expose under the key public; the annotation keeps the key isPublic.
     */
    @JsonProperty("isPublic") private boolean isPublic;
    @JsonProperty("publicAccess") private PublicAccessResponse publicAccess;
    private int order;
    private boolean deleted;
    
    @Data
    public static class PublicAccessResponse {
        private boolean canDuplicate;
        private boolean showSidebar;
        private boolean showHeader;
        private boolean canCopySelection;
    }
}
