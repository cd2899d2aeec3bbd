/*
 * Mutable task-creation body filled by Jackson through Lombok setters. Project, sprint, milestone,
 * parent, type, status and priority arrive as UUIDs, while the author, performer list and tags are
 * plain strings.
 */
package com.eldanix.payload.request;

import com.eldanix.dto.calendar.TaskCalendarReminderPatchRequest;
import com.eldanix.model.ParentType;
import com.eldanix.payload.TaskDate;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * A new task. Key, sequence, status and ordering are derived by the service when absent;
 * performerIds wins over the single performerId.
 */
@Data
public class CreateTaskSimpleRequest {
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

    /**
     * Time amounts are boxed, so null marks a value that was not sent, distinct from 0.
     */
    private Long estimated;
    private Long timeLeft;
    private Long timeSpent;
    private Long actualResourceHours;

    /**
     * These flags are primitives, so a key left out reads as false rather than null.
     */
    private boolean hasLinks;
    private boolean hasAttributes;
    private boolean hasAttachments;
    private boolean hasChildren;

    private TaskCalendarReminderPatchRequest calendarReminder;
    private List<MentionRef> mentions;
}
