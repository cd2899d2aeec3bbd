/*
 * Turns a ProjectTask into the shape clients list and open. The two-argument constructor does all
 * the copying, field by field, and builds each of the three dates from the stored value and its
 * has-time flag. The one-argument form delegates with the description on. The four-argument form
 * delegates and then sets the two counters. Every field the constructors skip keeps its Java
 * default (null, false or 0) until it is set afterwards.
 */
package com.eldanix.payload.response;

import com.eldanix.dto.calendar.TaskCalendarReminderResponse;
import com.eldanix.model.ParentType;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.payload.TaskDate;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task as listed and opened by clients. The constructors copy the task's own fields; status
 * names, counters, attributes, depth and the reminder are filled in by the service. Dates are
 * TaskDates, so a date-only value is written as a bare day.
 */
@Data
@NoArgsConstructor
public class ProjectTaskResponse {
    private UUID id;
    private String key;
    private String title;
    /** Null when the listing leaves descriptions out. */
    private String description;

    private UUID projectId;
    private UUID sprintId;
    private UUID milestoneId;
    private UUID parentId;
    private ParentType parentType;
    private UUID topParentId;
    private UUID rootId;
    private BigInteger sequence;

    private UUID typeId;
    /**
     * Holds the status id only; no constructor sets statusName, statusGroup, completed or
     * cancelled.
     */
    private UUID status;
    private String statusName;
    private String statusGroup;
    private boolean completed;
    private boolean cancelled;
    private UUID priority;
    private UUID authorId;
    private UUID performerId;
    private List<String> performerIds;
    private List<String> tags;

    private int order;
    private long sortOrder;
    /**
     * Not taken from the task, so it reads 0 until set.
     */
    private int depth;

    private TaskDate startDate;
    private TaskDate endDate;
    private TaskDate dueDate;
    private Long estimated;
    private Long timeLeft;
    private Long timeSpent;
    private Long actualResourceHours;

    private boolean hasLinks;
    private boolean hasAttributes;
    private boolean hasAttachments;
    private boolean hasChildren;

    /**
     * Both counters stay 0 unless the four-argument constructor or a setter fills them.
     */
    private int commentsCount;
    private int subTasksCount;
    private List<TaskAttributeValue> attributes;
    private List<UUID> hiddenFieldIds;
    private TaskCalendarReminderResponse calendarReminder;
    /**
     * Nested child responses, null after construction. This is independent of hasChildren, which
     * is copied from the task.
     */
    private List<ProjectTaskResponse> subTasks;

    private Date timestamp;
    private Date createdAt;
    private Date updatedAt;
    private boolean deleted;
    private Date deletedAt;
    private Long version;

    public ProjectTaskResponse(ProjectTask task) {
        // Same as passing true, so the full description is included.
        this(task, true);
    }

    public ProjectTaskResponse(ProjectTask task, boolean includeDescription) {
        this.id = task.getId();
        this.key = task.getKey();
        this.title = task.getTitle();
        // The only copied field that depends on a flag; every other field is copied either way.
        this.description = includeDescription ? task.getDescription() : null;
        this.projectId = task.getProjectId();
        this.sprintId = task.getSprintId();
        this.milestoneId = task.getMilestoneId();
        this.parentId = task.getParentId();
        this.parentType = task.getParentType();
        this.topParentId = task.getTopParentId();
        this.rootId = task.getRootId();
        this.sequence = task.getSequence();
        this.typeId = task.getTypeId();
        this.status = task.getStatus();
        this.priority = task.getPriority();
        this.authorId = task.getAuthorId();
        this.performerId = task.getPerformerId();
        this.performerIds = task.getPerformerIds();
        this.tags = task.getTags();
        this.order = task.getOrder();
        this.sortOrder = task.getSortOrder();
        // Each date travels with its own has-time flag, so start, end and due can differ, with one
        // timed and another day-only.
        this.startDate = TaskDate.stored(task.getStartDate(), task.getStartDateHasTime());
        this.endDate = TaskDate.stored(task.getEndDate(), task.getEndDateHasTime());
        this.dueDate = TaskDate.stored(task.getDueDate(), task.getDueDateHasTime());
        this.estimated = task.getEstimated();
        this.timeLeft = task.getTimeLeft();
        this.timeSpent = task.getTimeSpent();
        this.actualResourceHours = task.getActualResourceHours();
        this.hasLinks = task.isHasLinks();
        this.hasAttributes = task.isHasAttributes();
        this.hasAttachments = task.isHasAttachments();
        this.hasChildren = task.isHasChildren();
        this.timestamp = task.getTimestamp();
        this.createdAt = task.getCreatedAt();
        this.updatedAt = task.getUpdatedAt();
        this.deleted = task.isDeleted();
        this.deletedAt = task.getDeletedAt();
        this.version = task.getVersion();
    }

    /** Null counters read as 0. */
    public ProjectTaskResponse(ProjectTask task, Integer commentsCount, Integer subTasksCount,
                               boolean includeDescription) {
        // Runs the full copy first, then writes the counters over the 0 it leaves.
        this(task, includeDescription);
        // Unboxing null straight into the int would throw NullPointerException. For example,
        // (task, null, 3, false) gives commentsCount 0, subTasksCount 3 and a null description.
        this.commentsCount = commentsCount == null ? 0 : commentsCount;
        this.subTasksCount = subTasksCount == null ? 0 : subTasksCount;
    }
}
