package com.eldanix.payload.request;

import java.util.Date;

import lombok.Data;

/**
 * Without a parentId the sprint is placed in workspaceId. Absent timestamps become the current
 * time.
 */
@Data
public class CreateSprintRequest {
    private String name;
    private String description;
    private String color;
    private String icon;
    private Date startDate;
    private Date endDate;
    private String flags;
    private String workspaceId;
    private String parentId;
    private Integer parentType;
    private Date createdAt;
    private Date updated;
}
