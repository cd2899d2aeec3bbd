/*
 * Repository for relations between meeting findings, keyed by video, analysis run and fingerprint.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingFindingRelation;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingFindingRelationRepository extends JpaRepository<MeetingFindingRelation, UUID> {
    List<MeetingFindingRelation> findByVideoIdAndStatusOrderByCreatedAtAsc(UUID videoId, String status);
    /** All relation rows of an analysis run, regardless of current status. */
    List<MeetingFindingRelation> findByAnalysisRunId(UUID analysisRunId);
    Optional<MeetingFindingRelation> findByVideoIdAndFingerprint(UUID videoId, String fingerprint);
    /**
     * Returns relations with the finding at either end when the same id is passed as both
     * arguments.
     */
    List<MeetingFindingRelation> findBySourceFindingIdOrTargetFindingId(UUID sourceFindingId, UUID targetFindingId);
}
