/*
 * Spring Data JPA repository over media artifact tasks keyed by string ids. Its queue-style
 * finders return due or started tasks in time order for paged batch processing.
 */
package com.eldanix.repository;

import com.eldanix.model.MediaArtifactTask;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MediaArtifactTaskRepository extends JpaRepository<MediaArtifactTask, String> {
    Optional<MediaArtifactTask> findBySourceAttachmentIdAndArtifactType(String sourceAttachmentId, String artifactType);

    List<MediaArtifactTask> findBySourceAttachmentIdOrderByArtifactType(String sourceAttachmentId);

    List<MediaArtifactTask> findByVideoIdOrderByArtifactType(String videoId);

    /**
     * Includes tasks due exactly at the cutoff, whereas the multi-type finder below uses a strict
     * less-than and skips them.
     */
    List<MediaArtifactTask> findByArtifactTypeAndStatusInAndNextAttemptAtLessThanEqualOrderByNextAttemptAtAsc(
            String artifactType,
            List<String> statuses,
            Date nextAttemptCutoff,
            Pageable pageable);

    List<MediaArtifactTask> findByArtifactTypeInAndStatusInAndNextAttemptAtLessThanOrderByNextAttemptAtAsc(
            List<String> artifactTypes,
            List<String> statuses,
            Date nextAttemptCutoff,
            Pageable pageable);

    /**
     * Returns tasks of one type and status that started at or before the cutoff, oldest start
     * first.
     */
    List<MediaArtifactTask> findByArtifactTypeAndStatusAndStartedAtLessThanEqualOrderByStartedAtAsc(
            String artifactType,
            String status,
            Date startedBefore,
            Pageable pageable);

    /**
     * Returns one row per videoId changed since the given time, ordered by each video's latest
     * update. Example: video A updated at 10:00 and 10:30 comes after video B updated only at
     * 10:15. Tasks with no videoId collapse into one null entry.
     */
    @Query("""
              select t.videoId
                from MediaArtifactTask t
               where t.updatedAt >= :since
               group by t.videoId
               order by max(t.updatedAt) asc
            """)
    List<String> findVideoIdsTouchedSince(@Param("since") Date since, Pageable pageable);
}
