/*
 * Spring Data JPA repository over LiveKitRecording rows keyed by UUID. It combines derived finders
 * with JPQL queries that select recordings for follow-up work: missing summary pages, stranded
 * egress and missing transcripts. Several queries take a status collection and a Pageable from the
 * caller, so the status values and batch sizes are set outside this interface.
 */
package com.eldanix.repository;

import com.eldanix.model.LiveKitRecording;

import jakarta.persistence.LockModeType;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface LiveKitRecordingRepository extends JpaRepository<LiveKitRecording, UUID> {
    /**
     * Takes a database row lock that is held until the surrounding transaction ends, so concurrent
     * updaters of the same recording wait their turn; it needs an active transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select r from LiveKitRecording r where r.id = :id")
    Optional<LiveKitRecording> findLockedById(UUID id);
    List<LiveKitRecording> findByRoomIdOrderByCreatedAtDesc(UUID roomId);
    List<LiveKitRecording> findByRoomIdInOrderByCreatedAtDesc(Collection<UUID> roomIds);
    List<LiveKitRecording> findByCalendarEventIdInOrderByCreatedAtDesc(Collection<UUID> calendarEventIds);
    List<LiveKitRecording> findByStartedByOrderByCreatedAtDesc(UUID startedBy);
    List<LiveKitRecording> findBySourceAttachmentIdIn(Collection<UUID> sourceAttachmentIds);
    List<LiveKitRecording> findByWorkspaceIdInAndDeletedFalse(Collection<UUID> workspaceIds);
    Optional<LiveKitRecording> findFirstByRoomIdAndStatusInOrderByCreatedAtDesc(UUID roomId, Collection<String> statuses);

    /**
     * Drops any recording whose egressId matches a LiveKitParticipantRecording, leaving only
     * room-level recordings. A null egressId never equals anything, so such rows pass the not
     * exists test. Pass a Pageable of size 1 to get just the newest.
     */
    @Query("""
        select r
        from LiveKitRecording r
        where r.roomId = :roomId
          and r.status in :statuses
          and not exists (
            select p.id
            from LiveKitParticipantRecording p
            where p.egressId = r.egressId
          )
        order by r.createdAt desc
        """)
    List<LiveKitRecording> findPrimaryByRoomIdAndStatusIn(
            UUID roomId,
            Collection<String> statuses,
            Pageable pageable);

    /**
     * egressId is not unique in this table: this returns the oldest of possibly several rows, and
     * the next method returns all of them.
     */
    Optional<LiveKitRecording> findFirstByEgressIdOrderByCreatedAtAsc(String egressId);
    List<LiveKitRecording> findAllByEgressIdOrderByCreatedAtAsc(String egressId);
    Optional<LiveKitRecording> findBySourceAttachmentId(UUID sourceAttachmentId);
    Optional<LiveKitRecording> findBySummaryPageId(UUID summaryPageId);
    List<LiveKitRecording> findAllBySummaryPageIdIn(Collection<UUID> summaryPageIds);
    Optional<LiveKitRecording> findFirstByVideoIdOrderByCreatedAtDesc(UUID videoId);
    /**
     * Returns at most 20 recordings that have a file URL but no source attachment yet, newest
     * first.
     */
    List<LiveKitRecording> findTop20BySourceAttachmentIdIsNullAndFileUrlIsNotNullAndStatusInOrderByCreatedAtDesc(Collection<String> statuses);

    /**
     * Picks recordings with an attachment that either have no summary page or are in the
     * DRAFT_WAITING_TRANSCRIPT state. Ordering falls back to createdAt when endedAt is null,
     * newest first.
     */
    @Query("""
        select r
        from LiveKitRecording r
        where r.sourceAttachmentId is not null
          and (r.summaryPageId is null or r.summaryPageState = 'DRAFT_WAITING_TRANSCRIPT')
          and r.status in :statuses
        order by coalesce(r.endedAt, r.createdAt) desc
        """)
    List<LiveKitRecording> findMissingSummaryPageCandidates(
            Collection<String> statuses,
            Pageable pageable);

    /**
     * A recording qualifies when its start time, or its creation time if startedAt is null, is
     * before staleBefore; the oldest come first.
     */
    @Query("""
        select r
        from LiveKitRecording r
        where r.status in :statuses
          and r.egressId is not null
          and coalesce(r.startedAt, r.createdAt) < :staleBefore
        order by coalesce(r.startedAt, r.createdAt) asc
        """)
    List<LiveKitRecording> findStrandedRoomEgress(
            Collection<String> statuses,
            Date staleBefore,
            Pageable pageable);

    /**
     * Finds recent recordings with both an attachment and a video whose attachment has no active
     * TranscriptRevision; an attachment with only inactive revisions still counts as missing.
     */
    @Query("""
        select r
        from LiveKitRecording r
        where r.sourceAttachmentId is not null
          and r.videoId is not null
          and r.status in :statuses
          and coalesce(r.endedAt, r.createdAt) >= :since
          and not exists (
            select tr.id
            from TranscriptRevision tr
            where tr.sourceAttachmentId = r.sourceAttachmentId
              and tr.active = true
          )
        order by coalesce(r.endedAt, r.createdAt) desc
        """)
    List<LiveKitRecording> findTerminalWithMediaMissingTranscript(
            @Param("since") Date since,
            @Param("statuses") Collection<String> statuses,
            Pageable pageable);

    /**
     * Derived delete: loads the room's recordings and removes each one, starting its own
     * transaction if the caller has none.
     */
    @Transactional
    void deleteByRoomId(UUID roomId);
}
