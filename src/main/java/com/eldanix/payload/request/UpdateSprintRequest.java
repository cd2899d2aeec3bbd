package com.eldanix.payload.request;

import java.util.Date;

import lombok.Data;

/**
 * Fields left null are not changed. flags, status and type are enum names (ProjectFlags,
 * ProjectSprintStatus, ProjectSprintType).
 */
@Data
public class UpdateSprintRequest {
    private String name;
    private String description;
    private String color;
    private String icon;
    private Date startDate;
    private Date endDate;
    private String flags;
    private String projectId;
    private String status;
    private String type;
}
