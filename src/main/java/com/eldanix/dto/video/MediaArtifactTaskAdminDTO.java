/*
 * Flat, immutable snapshot of a MediaArtifactTask for admin views, built in one step by from,
 * which copies each task getter into the matching record component.
 */
package com.eldanix.dto.video;

import com.eldanix.model.MediaArtifactTask;

import java.util.Date;

public record MediaArtifactTaskAdminDTO(
        String id,
        String videoId,
        String sourceAttachmentId,
        String artifactType,
        String status,
        String outcome,
        int attemptCount,
        Date nextAttemptAt,
        String lastErrorCategory,
        String dependencyReason,
        Date startedAt,
        Date completedAt,
        Date createdAt,
        Date updatedAt) {
    /**
     * Arguments must follow component order exactly, since long runs share type String or Date and
     * a swap would compile silently; a null task throws NullPointerException on the first getter.
     */
    public static MediaArtifactTaskAdminDTO from(MediaArtifactTask task) {
        return new MediaArtifactTaskAdminDTO(
                task.getId(),
                task.getVideoId(),
                task.getSourceAttachmentId(),
                task.getArtifactType(),
                task.getStatus(),
                task.getOutcome(),
                task.getAttemptCount(),
                task.getNextAttemptAt(),
                task.getLastErrorCategory(),
                task.getDependencyReason(),
                task.getStartedAt(),
                task.getCompletedAt(),
                task.getCreatedAt(),
                task.getUpdatedAt());
    }
}
