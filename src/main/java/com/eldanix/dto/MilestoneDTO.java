/*
 * Carries a project milestone: the inherited workspace item fields plus its project, status,
 * planned and actual dates, responsible user and task counts; equals and hashCode also cover the
 * inherited fields.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.eldanix.payload.MilestoneStatus;

import java.util.Date;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MilestoneDTO extends WorkspaceItemDTO {
    private UUID projectId;

    private int order;

    private MilestoneStatus status;

    private Date startDatePlan;

    private Date startDateFact;

    private Date endDatePlan;

    private Date endDateFact;

    private UUID responsibleUserId;

    private String description;

    private String icon;

    /** Percent of the milestone's tasks that are done; filled by the controller, not the mapper. */
    private Integer progress;

    /**
     * The task counters are primitive longs, so they read 0 when never set, unlike the nullable
     * progress.
     */
    private long totalTasks;

    private long completedTasks;

    private long cancelledTasks;
}
