/*
 * Carries a project sprint: the inherited workspace item fields plus color, description, date
 * range, flags, status, sprint type, icon and sort order.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.eldanix.payload.ProjectFlags;
import com.eldanix.payload.ProjectSprintStatus;
import com.eldanix.payload.ProjectSprintType;

import java.util.Date;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SprintDTO extends WorkspaceItemDTO {
    private String color;

    private UUID projectId;

    private String description;

    private Date startDate;

    private Date endDate;

    private ProjectFlags flags;

    private ProjectSprintStatus status;

    private ProjectSprintType sptype;

    private String icon;

    /**
     * Primitive int, so a body without order reads as 0.
     */
    private int order;
}
