package com.eldanix.repository;

import com.eldanix.model.MeetingPersonVoiceprint;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/** Durable voice recognition centroids per person. */
public interface MeetingPersonVoiceprintRepository
        extends JpaRepository<MeetingPersonVoiceprint, UUID> {

    /**
     * No filter on erasure, expiry or embedding version, so erased and expired voiceprints are
     * included.
     */
    List<MeetingPersonVoiceprint> findByPersonId(UUID personId);

    /** Voiceprints in a workspace at one embedding version. */
    List<MeetingPersonVoiceprint> findByWorkspaceIdAndEmbeddingVersion(
            UUID workspaceId, int embeddingVersion);

    /** Non-erased voiceprints that expired before the cutoff. */
    List<MeetingPersonVoiceprint> findByExpiresAtBeforeAndErasedAtIsNull(Date cutoff);

    /** Non-erased voiceprints that expired before the cutoff, one page at a time. */
    List<MeetingPersonVoiceprint> findByExpiresAtBeforeAndErasedAtIsNull(
            java.util.Date cutoff, org.springframework.data.domain.Pageable pageable);
}
