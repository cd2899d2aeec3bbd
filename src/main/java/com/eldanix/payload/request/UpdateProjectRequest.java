package com.eldanix.payload.request;

import lombok.Data;

/**
 * Fields left null are not changed; a customerId of 0 counts as absent.
 */
@Data
public class UpdateProjectRequest {
    private String name;
    private String description;
    private String color;
    private String icon;
    private String key;
    private String externalId;
    private Integer customerId;
    private Integer order;
    private String templateId;
    private String ownerId;
    private String parentId;
    private Integer parentType;
    private String type;
    private String flags;
    private String status;
}
