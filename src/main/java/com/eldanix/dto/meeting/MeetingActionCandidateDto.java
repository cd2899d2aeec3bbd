package com.eldanix.dto.meeting;

import java.util.UUID;

/**
 * An action item proposed from a meeting. decision is the client contract PENDING|ACCEPT|REJECT;
 * taskId and taskUrl are set once a task was created from it.
 */
public record MeetingActionCandidateDto(
        UUID id,
        String text,
        String proposedAssignee,
        String proposedDue,
        String decision,
        UUID taskId,
        String taskUrl
) {}
