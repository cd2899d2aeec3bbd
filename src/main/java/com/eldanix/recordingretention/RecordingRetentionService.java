package com.eldanix.recordingretention;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.RoleType;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Retention period of meeting recordings for each workspace. A workspace without a stored period
 * keeps its recordings indefinitely. Expired recordings are marked deleted and their file is moved
 * to the trash via {@link AttachmentService#deleteAttachment}.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class RecordingRetentionService {

    /** Shortest allowed retention period, in days. */
    public static final int MIN_DAYS = 7;

    /** Longest allowed retention period, in days. */
    public static final int MAX_DAYS = 3_650;

    /** Workspace roles that count as administrators. */
    private static final Set<RoleType> ADMIN_ROLES = Set.of(RoleType.mO, RoleType.mSO, RoleType.mA);

    /** Fixed device id under which the retention process moves files to the trash. */
    static final UUID RETENTION_DEVICE_ID = UUID.fromString("5e7e0c1d-0000-4b1a-9000-00000000b001");

    private final RecordingRetentionRepository retentions;
    private final LiveKitRecordingRepository recordings;
    private final VideoAssetRepository videos;
    private final AttachmentService attachments;
    private final AccessManager accessManager;

    /** Does {@code userId} hold an admin role in this workspace? */
    public boolean isAdmin(UUID userId, UUID workspaceId) {
        // A null user or workspace is never an admin, and no access lookup is made for it.
        return userId != null && workspaceId != null
                && accessManager.hasAnyRole(userId.toString(), workspaceId, ADMIN_ROLES);
    }

    /** The workspace's retention period; {@code empty} = indefinitely (the default). */
    public Optional<Integer> daysOf(UUID workspaceId) {
        return retentions.findById(workspaceId).map(RecordingRetention::getDays);
    }

    /**
     * Sets the retention period for a workspace; {@code days == null} resets it to the default.
     *
     * @throws IllegalArgumentException when {@code days} is outside {@code [MIN_DAYS, MAX_DAYS]}.
     */
    public void set(UUID workspaceId, Integer days, UUID actor) {
        if (days == null) {
            // The existence check makes resetting a workspace without a row a no-op.
            if (retentions.existsById(workspaceId)) retentions.deleteById(workspaceId);
            return;
        }
        // The bounds are inclusive: 7 and 3650 pass, while 6 and 3651 are rejected.
        if (days < MIN_DAYS || days > MAX_DAYS) {
            throw new IllegalArgumentException("days must be between " + MIN_DAYS + " and " + MAX_DAYS);
        }
        // Replaces any earlier period for the workspace, recording the new actor and time.
        retentions.save(new RecordingRetention(workspaceId, days, actor, new Date()));
    }

    /**
     * For all workspaces with a retention period: finds recordings that ended before
     * {@code now - days} and expires them. Returns the total number of recordings removed.
     *
     * A recording that fails is logged and skipped ({@link #expire}); it stays undeleted and is
     * found again by a later sweep.
     *
     * @param batchPerWorkspace maximum number of recordings handled per workspace in one sweep.
     */
    public int sweep(Date now, int batchPerWorkspace) {
        int removed = 0;
        for (RecordingRetention retention : retentions.findAll()) {
            // With days = 30, a recording that ended 31 days before now is past the cutoff. One
            // that ended 29 days before is not, because the query uses a strict <.
            Date cutoff = Date.from(now.toInstant().minus(Duration.ofDays(retention.getDays())));
            List<String> ids = retentions.expiredRecordingIds(retention.getWorkspaceId().toString(), cutoff,
                    Math.max(1, batchPerWorkspace));
            for (String id : ids) {
                // trim guards against surrounding whitespace in the cast id, which UUID.fromString
                // would reject.
                if (expire(UUID.fromString(id.trim()), retention, now)) removed++;
            }
        }
        return removed;
    }

    /**
     * Expires a single recording: its file goes to the trash and the recording is marked deleted.
     * Returns false if the recording is missing, already deleted, or could not be saved.
     */
    private boolean expire(UUID recordingId, RecordingRetention retention, Date now) {
        try {
            LiveKitRecording recording = recordings.findById(recordingId).orElse(null);
            // Rechecked because the recording may have been deleted after the query ran.
            if (recording == null || recording.isDeleted()) return false;

            // The file is moved before the row is saved. If the save fails, the recording stays
            // undeleted and the move is tried again on a later sweep.
            moveFileToTrash(recording);

            recording.setDeleted(true);
            // All recordings removed in one sweep share the same deletedAt.
            recording.setDeletedAt(now);
            // The deletion is attributed to the admin who set the period.
            recording.setDeletedBy(retention.getSetBy());
            recordings.save(recording);

            log.info("recording retention: removed recordingId={} workspaceId={} days={}",
                    recordingId, retention.getWorkspaceId(), retention.getDays());
            return true;
        } catch (RuntimeException e) {
            log.warn("recording retention: skipped recordingId={} error={}", recordingId, e.toString());
            return false;
        }
    }

    /**
     * Moves the recording's file to the trash via {@link AttachmentService#deleteAttachment}, acting
     * as {@link #RETENTION_DEVICE_ID}. Without a {@code sourceAttachmentId} or a known owner there is
     * nothing to do, as with an attachment that no longer exists; any other failure is logged and
     * rethrown, so the recording is not marked deleted.
     */
    private void moveFileToTrash(LiveKitRecording recording) {
        // A recording without a source attachment is still marked deleted; only the file step is
        // skipped.
        UUID attachmentId = recording.getSourceAttachmentId();
        if (attachmentId == null) return;
        // Owner = the current owner of the video asset, with fallback to startedBy.
        UUID owner = recording.getVideoId() == null ? null
                : videos.findById(recording.getVideoId()).map(VideoAsset::getOwnerId).orElse(null);
        if (owner == null) owner = recording.getStartedBy();
        // With no owner the file stays where it is, yet expire still marks the recording deleted.
        if (owner == null) return;
        try {
            // Any failure here is rethrown, so expire skips the recording and it stays undeleted
            // until a later sweep.
            attachments.deleteAttachment(attachmentId, owner, RETENTION_DEVICE_ID);
        } catch (IllegalArgumentException gone) {
            // The attachment was already deleted for good, so no file is left to move.
            log.info("recording retention: attachment already gone attachmentId={}", attachmentId);
        } catch (Exception e) {
            log.warn("recording retention: file not moved to trash attachmentId={} error={}",
                    attachmentId, e.toString());
            throw new IllegalStateException("file not moved to trash attachmentId=" + attachmentId, e);
        }
    }
}
