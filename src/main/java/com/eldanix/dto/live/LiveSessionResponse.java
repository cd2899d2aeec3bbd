/*
 * Turns a LiveSession entity into a flat response record of strings, ints, booleans and Long time
 * values. Ids, enums and time objects are converted to plain values here, so the result holds only
 * simple types.
 */
package com.eldanix.dto.live;

import com.eldanix.model.LiveSession;

public record LiveSessionResponse(
        String id,
        String ownerId,
        String contextType,
        String contextId,
        String workspaceId,
        String title,
        String status,
        String visibility,
        int viewerCount,
        int maxViewerCount,
        boolean recordingEnabled,
        String recordingUrl,
        String thumbnailUrl,
        String endReason,
        Long createdAt,
        Long startedAt,
        Long endedAt) {

    /**
     * The argument must not be null, since every field is read from it. Each nullable reference is
     * guarded: ids become their toString text, status and visibility their name(), and the three
     * time fields their getTime() value. A null on the entity therefore stays null here instead of
     * throwing. The view counts and the recording flag are copied as primitives.
     */
    public static LiveSessionResponse from(LiveSession s) {
        return new LiveSessionResponse(
                s.getId() == null ? null : s.getId().toString(),
                s.getOwnerId() == null ? null : s.getOwnerId().toString(),
                s.getContextType(),
                s.getContextId() == null ? null : s.getContextId().toString(),
                s.getWorkspaceId() == null ? null : s.getWorkspaceId().toString(),
                s.getTitle(),
                s.getStatus() == null ? null : s.getStatus().name(),
                s.getVisibility() == null ? null : s.getVisibility().name(),
                s.getViewerCount(),
                s.getMaxViewerCount(),
                s.isRecordingEnabled(),
                s.getRecordingUrl(),
                s.getThumbnailUrl(),
                s.getEndReason(),
                s.getCreatedAt() == null ? null : s.getCreatedAt().getTime(),
                s.getStartedAt() == null ? null : s.getStartedAt().getTime(),
                s.getEndedAt() == null ? null : s.getEndedAt().getTime());
    }
}
