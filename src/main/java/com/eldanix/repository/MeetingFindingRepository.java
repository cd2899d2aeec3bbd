/*
 * Repository for meeting findings, with plain finders by video and by analysis run, plus two
 * queries that consider only findings not yet superseded.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingFinding;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MeetingFindingRepository extends JpaRepository<MeetingFinding, UUID> {
    List<MeetingFinding> findByVideoId(UUID videoId);
    List<MeetingFinding> findByVideoIdAndReviewStatus(UUID videoId, String reviewStatus);
    List<MeetingFinding> findByAnalysisRunIdOrderBySequenceNoAscStartMsAsc(UUID analysisRunId);

    /**
     * Open means not superseded and not rejected. The review status comparison ignores case, and a
     * null status counts as open.
     */
    @Query("""
            select finding from MeetingFinding finding
             where finding.videoId in :videoIds
               and finding.kind = :kind
               and finding.supersededAt is null
               and (finding.reviewStatus is null or upper(finding.reviewStatus) <> 'REJECTED')
             order by finding.createdAt desc
            """)
    List<MeetingFinding> findOpenByVideoIdsAndKind(
            @Param("videoIds") Collection<UUID> videoIds,
            @Param("kind") String kind);

    /**
     * Keeps findings whose status is null or UNREVIEWED in any case; findings with any other
     * review status drop out.
     */
    @Query("""
            select finding from MeetingFinding finding
             where finding.videoId in :videoIds
               and finding.supersededAt is null
               and (finding.reviewStatus is null or upper(finding.reviewStatus) = 'UNREVIEWED')
             order by finding.createdAt desc
            """)
    List<MeetingFinding> findUnreviewedByVideoIds(@Param("videoIds") Collection<UUID> videoIds);
}
