/*
 * Task patch bound by Jackson through setters. Six fields get hand-written setters that also set a
 * *Present flag, giving three states per key: absent, explicit null, or a value. Every other field
 * has only the null-means-unchanged rule. The flags are @JsonIgnore, and with NON_NULL inclusion a
 * serialized copy carries only the fields that hold values.
 */
package com.eldanix.payload.request;

import com.eldanix.dto.calendar.TaskCalendarReminderPatchRequest;
import com.eldanix.model.ParentType;
import com.eldanix.payload.TaskDate;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.constraints.Size;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * Partial task update: null fields are left unchanged. milestoneId, performerId, performerIds,
 * startDate, dueDate and estimated also remember whether the key was sent at all, so an explicit
 * null clears the value. Null fields are left out when this request is written back to JSON.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UpdateProjectTaskRequest {
    @Size(max = 255, message = "Title cannot exceed 255 characters")
    private String title;
    private String description;
    private String key;

    private UUID projectId;
    private UUID sprintId;
    private UUID milestoneId;
    private UUID parentId;
    private ParentType parentType;
    private UUID topParentId;
    private BigInteger sequence;

    private UUID typeId;
    private UUID status;
    private UUID priority;
    private String authorId;
    private UUID performerId;
    private List<String> performerIds;
    private List<String> tags;

    private Integer order;
    private Long sortOrder;

    private Date timestamp;
    private Date updated;

    private TaskDate startDate;
    private TaskDate endDate;
    private TaskDate dueDate;

    private Long estimated;
    private Long timeLeft;
    private Long timeSpent;
    private Long actualResourceHours;

    /**
     * These flags are boxed, unlike the primitive ones on task creation, so a missing key stays
     * null and leaves the stored value untouched.
     */
    private Boolean hasLinks;
    private Boolean hasAttributes;
    private Boolean hasAttachments;
    private Boolean hasChildren;

    private TaskCalendarReminderPatchRequest calendarReminder;
    private List<MentionRef> mentions;

    @JsonIgnore
    private boolean milestoneIdPresent;
    @JsonIgnore
    private boolean performerIdPresent;
    @JsonIgnore
    private boolean performerIdsPresent;
    @JsonIgnore
    private boolean startDatePresent;
    @JsonIgnore
    private boolean dueDatePresent;
    @JsonIgnore
    private boolean estimatedPresent;

    /**
     * Code that calls these setters also marks the key as sent. For example, setMilestoneId(null)
     * makes milestoneIdPresent true, which reads as a request to clear the milestone.
     */
    public void setMilestoneId(UUID milestoneId) {
        this.milestoneId = milestoneId;
        this.milestoneIdPresent = true;
    }

    public void setPerformerId(UUID performerId) {
        this.performerId = performerId;
        this.performerIdPresent = true;
    }

    /**
     * An empty list still counts as sent and is distinct from null.
     */
    public void setPerformerIds(List<String> performerIds) {
        this.performerIds = performerIds;
        this.performerIdsPresent = true;
    }

    public void setStartDate(TaskDate startDate) {
        this.startDate = startDate;
        this.startDatePresent = true;
    }

    public void setDueDate(TaskDate dueDate) {
        this.dueDate = dueDate;
        this.dueDatePresent = true;
    }

    public void setEstimated(Long estimated) {
        this.estimated = estimated;
        this.estimatedPresent = true;
    }
}
