package com.eldanix.repository;

import com.eldanix.model.MeetingGuest;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Guests are scoped per workspace, but the invited-email lookup below is not, so its results can
 * span workspaces.
 */
public interface MeetingGuestRepository extends JpaRepository<MeetingGuest, UUID> {

    /** Guests with this name key within a workspace, oldest first. Returns
     *  guests in any promotion state. */
    List<MeetingGuest> findByWorkspaceIdAndNameKeyOrderByCreatedAtAsc(
            UUID workspaceId, String nameKey);

    /** Workspace-wide list of unresolved guests. */
    List<MeetingGuest> findByWorkspaceIdAndResolvedUserIdIsNull(UUID workspaceId);

    /** Unresolved guests in a workspace that are not retired. */
    List<MeetingGuest> findByWorkspaceIdAndResolvedUserIdIsNullAndRetiredAtIsNull(UUID workspaceId);

    /**
     * All guests tied to one recording, whatever their resolution or retirement state.
     */
    List<MeetingGuest> findByRecordingId(UUID recordingId);

    /** Unresolved guests whose invited_email matches (case-insensitive). */
    List<MeetingGuest> findByInvitedEmailIgnoreCaseAndResolvedUserIdIsNull(String invitedEmail);
}
