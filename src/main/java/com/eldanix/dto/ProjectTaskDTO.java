/*
 * Carries a project task on top of the inherited workspace item fields: its type, author and
 * performers, priority and status, sprint and milestone, scheduling dates, time tracking and
 * position in the task tree.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectTaskDTO extends WorkspaceItemDTO {
    private UUID typeId;

    private UUID authorId;

    private UUID performerId;

    /**
     * A list of string ids, kept alongside the single performerId and performerRoleId.
     */
    private List<String> performerIds;

    private UUID performerRoleId;

    /**
     * Priority and status are held as UUIDs, not as enum values.
     */
    private UUID priority;

    private Integer order;

    private Long sortOrder;

    private UUID status;

    private String key;

    private String title;

    private String description;

    private UUID sprintId;

    private UUID milestoneId;

    private UUID projectId;

    private Date timestamp;

    private Date startDate;

    private Date endDate;

    private Date dueDate;

    /**
     * Boxed, so each has-time flag can stay null when the client omits it.
     */
    private Boolean startDateHasTime;

    private Boolean endDateHasTime;

    private Boolean dueDateHasTime;

    private Long estimated;

    private Long timeLeft;

    private Long timeSpent;

    private Long actualResourceHours;

    private boolean hasLinks;

    private boolean hasAttributes;

    private boolean hasAttachments;

    private boolean hasChildren;

    private BigInteger sequence;

    private UUID topParentId;

    private List<String> tags;
}
