package com.eldanix.payload.request;

import lombok.Data;

/**
 * type, flags and status are enum names (ProjectType, ProjectFlags, ProjectStatus). Without a
 * parentId the project is placed in workspaceId; a null inherit means true.
 */
@Data
public class CreateProjectRequest {
    private String name;
    private String description;
    private String color;
    private String icon;
    private String imageId;
    private String externalId;
    private Integer customerId;
    private String key;
    private Boolean inherit;
    private String type;
    private String ownerId;
    private String workspaceId;
    private String parentId;
    private Integer parentType;
    private Integer order;
    private String flags;
    private String templateId;
    private String status;
}
