/*
 * Writes the ids of generated meeting pages and the follow-up project onto one recording. The
 * recording is loaded through findLockedById in a single transaction. Only the arguments that are
 * given are set, so separate callers can each fill in their own reference.
 */
package com.eldanix.service;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.repository.LiveKitRecordingRepository;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records the ids of generated meeting artifacts on their recording.
 */
@Service
@RequiredArgsConstructor
public class MeetingArtifactRecordingStateService {

    private final LiveKitRecordingRepository recordingRepository;

    /** Stores non-null artifact references and treats {@code null} as a no-op. */
    @Transactional
    public void updateGeneratedArtifactReferences(UUID recordingId,
                                                  UUID meetingPageId,
                                                  UUID followupProjectId,
                                                  UUID decisionsPageId) {
        // A null recording id or an unknown recording does nothing and raises no error.
        if (recordingId == null) return;
        LiveKitRecording rec = recordingRepository.findLockedById(recordingId).orElse(null);
        if (rec == null) return;
        // A null argument keeps the stored reference rather than clearing it, so no reference can
        // be removed through this method.
        if (meetingPageId != null) rec.setSummaryPageId(meetingPageId);
        if (followupProjectId != null) rec.setActionProjectId(followupProjectId);
        if (decisionsPageId != null) rec.setDecisionsPageId(decisionsPageId);
        recordingRepository.save(rec);
    }
}
