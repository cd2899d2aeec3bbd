package com.eldanix.payload.request;

import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.UUID;

import lombok.Data;

/**
 * projectId and a non-blank name are required (checked by the service). Without a parentId the
 * project is the parent; without an order the milestone goes last.
 */
@Data
public class CreateMilestoneRequest {
    private UUID projectId;
    @Size(max = 255, message = "Milestone name cannot exceed 255 characters")
    private String name;
    private String description;
    private String icon;
    private UUID responsibleUserId;
    private Date startDatePlan;
    private Date startDateFact;
    private Date endDatePlan;
    private Date endDateFact;
    private UUID parentId;
    private Integer parentType;
    private Integer order;
}
