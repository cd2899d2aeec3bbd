/*
 * Repository for meeting analysis runs: returns a video's most recently started run and checks
 * whether a transcript revision already has a run for a given prompt version.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingAnalysisRun;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingAnalysisRunRepository extends JpaRepository<MeetingAnalysisRun, UUID> {
    Optional<MeetingAnalysisRun> findTopByVideoIdOrderByStartedAtDesc(UUID videoId);

    boolean existsByTranscriptRevisionIdAndPromptVersion(UUID transcriptRevisionId, String promptVersion);
}
