/*
 * Spring Data JPA repository for action candidates drawn from meeting recordings. It offers
 * lookups by recording, fingerprint and finding, an open-items query per assignee and a
 * row-locking read.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingActionCandidate;

import jakarta.persistence.LockModeType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MeetingActionCandidateRepository extends JpaRepository<MeetingActionCandidate, UUID> {
    List<MeetingActionCandidate> findByRecordingIdOrderByCreatedAtAsc(UUID recordingId);

    Optional<MeetingActionCandidate> findByRecordingIdAndFingerprint(UUID recordingId, String fingerprint);

    List<MeetingActionCandidate> findByFindingIdIn(Collection<UUID> findingIds);

    /**
     * A candidate stays open while it has no decision or any decision other than REJECTED. The
     * comparison ignores case, so "rejected" is excluded too.
     */
    @Query("""
            select candidate from MeetingActionCandidate candidate
             where candidate.proposedAssigneeKey = :assigneeKey
               and (candidate.userDecision is null or upper(candidate.userDecision) <> 'REJECTED')
             order by candidate.createdAt desc
            """)
    List<MeetingActionCandidate> findOpenForAssignee(@Param("assigneeKey") String assigneeKey);

    List<MeetingActionCandidate> findByRecordingIdInOrderByCreatedAtDesc(Collection<UUID> recordingIds);

    /**
     * Holds a row lock until the transaction ends, so concurrent decisions on one candidate run
     * one after another; it needs an active transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select candidate from MeetingActionCandidate candidate where candidate.id = :id")
    Optional<MeetingActionCandidate> findByIdForUpdate(@Param("id") UUID id);
}
