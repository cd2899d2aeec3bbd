package com.eldanix.service;

import com.eldanix.audit.AuditWorkspaceResolver;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.ParentType;
import com.eldanix.repository.LiveKitRoomRepository;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resolves the workspace a meeting recording or attachment belongs to.
 *
 * <p>A recording may carry the workspace on itself; otherwise it is traced
 * back through its room, and finally through the audit record of its source
 * attachment.</p>
 *
 * <p>Where it cannot be resolved, {@code null} is returned.</p>
 */
@Service
public class MeetingWorkspaceResolver {

    private final LiveKitRoomRepository roomRepository;

    /** Optional: without it, attachment-based resolution yields {@code null}. */
    @Autowired(required = false)
    private AuditWorkspaceResolver auditWorkspaceResolver;

    public MeetingWorkspaceResolver(LiveKitRoomRepository roomRepository) {
        this.roomRepository = roomRepository;
    }

    /**
     * Passing null turns off the audit step, so attachment-only resolution returns null.
     */
    void setAuditWorkspaceResolver(AuditWorkspaceResolver auditWorkspaceResolver) {
        this.auditWorkspaceResolver = auditWorkspaceResolver;
    }

    /** {@code null} if the workspace cannot be resolved. */
    public UUID resolve(LiveKitRecording recording) {
        if (recording == null) return null;
        // A workspace stored on the recording takes precedence over the room's.
        if (recording.getWorkspaceId() != null) return recording.getWorkspaceId();
        if (recording.getRoomId() != null) {
            UUID fromRoom = roomRepository.findById(recording.getRoomId())
                    .map(LiveKitRoom::getWorkspaceId)
                    .orElse(null);
            // A missing room, or a room with no workspace, falls through to the audit record.
            if (fromRoom != null) return fromRoom;
        }
        // Last resort: the audit record of the attachment the recording hangs from.
        if (auditWorkspaceResolver != null && recording.getSourceAttachmentId() != null) {
            return auditWorkspaceResolver.resolveWorkspaceId(
                    ParentType.ATTACHMENT, recording.getSourceAttachmentId());
        }
        return null;
    }

    /** Where the attachment was posted, for callers that have no recording. */
    public UUID resolveForAttachment(UUID sourceAttachmentId) {
        // With only an attachment id there is no room to consult, so the audit record is the only
        // source.
        if (auditWorkspaceResolver == null || sourceAttachmentId == null) return null;
        return auditWorkspaceResolver.resolveWorkspaceId(ParentType.ATTACHMENT, sourceAttachmentId);
    }
}
