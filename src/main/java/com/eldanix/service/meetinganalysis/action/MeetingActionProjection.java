/*
 * Copies the action-like findings of one analysis run into action candidate rows for a recording.
 * It inserts new rows or refreshes rows the user has not yet decided on. project reads the run's
 * findings and the recording's existing candidates and joins them by finding id. It then marks
 * each one validated or needing review and saves it with a JSON list of evidence quotes. All saves
 * share one transaction, and the result counts rows written, flagged and skipped.
 */
package com.eldanix.service.meetinganalysis.action;

import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingFindingEvidence;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.MeetingFindingEvidenceRepository;
import com.eldanix.repository.MeetingFindingRepository;
import com.eldanix.service.meetinganalysis.domain.MeetingActionStrength;
import com.eldanix.service.meetinganalysis.domain.MeetingFindingKind;
import com.eldanix.service.meetinganalysis.domain.MeetingVerificationStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MeetingActionProjection {

    private static final Logger log = LoggerFactory.getLogger(MeetingActionProjection.class);

    public static final String VALIDATION_VALIDATED = "VALIDATED";

    public static final String VALIDATION_NEEDS_REVIEW = "NEEDS_REVIEW";

    /**
     * The only user decision under which project may overwrite a candidate; new rows start with
     * it.
     */
    public static final String DECISION_PENDING = "PENDING";

    private final MeetingFindingRepository findingRepository;

    private final MeetingFindingEvidenceRepository evidenceRepository;

    private final MeetingActionCandidateRepository candidateRepository;

    public MeetingActionProjection(MeetingFindingRepository findingRepository,
                                   MeetingFindingEvidenceRepository evidenceRepository,
                                   MeetingActionCandidateRepository candidateRepository) {
        this.findingRepository = findingRepository;
        this.evidenceRepository = evidenceRepository;
        this.candidateRepository = candidateRepository;
    }

    /**
     * needsReview is a subset of written; leftAlone counts findings skipped because their
     * candidate already carries a non-pending decision.
     */
    public record ProjectionOutcome(int written, int needsReview, int leftAlone) {}

    /**
     * A runtime exception rolls back every save made in this call.
     */
    @Transactional
    public ProjectionOutcome project(UUID videoId, UUID recordingId, UUID sourceAttachmentId,
                                     UUID analysisRunId, UUID actorId) {

        // analysisRunId must not be null, as equals is called on it. Findings from other runs of
        // the video, kinds that cannot become actions, and REJECTED ones are dropped.
        List<MeetingFinding> actions = findingRepository.findByVideoId(videoId).stream()
                .filter(f -> analysisRunId.equals(f.getAnalysisRunId()))
                .filter(f -> MeetingFindingKind.fromStored(f.getKind()).canBecomeAction())
                .filter(f -> !"REJECTED".equals(f.getReviewStatus()))
                .toList();

        Map<UUID, MeetingActionCandidate> existingByFinding = new HashMap<>();
        // Candidates arrive oldest first, so when two share a finding id the newest one stays in
        // the map; candidates without a finding id are never matched.
        for (MeetingActionCandidate candidate
                : candidateRepository.findByRecordingIdOrderByCreatedAtAsc(recordingId)) {
            if (candidate.getFindingId() != null) {
                existingByFinding.put(candidate.getFindingId(), candidate);
            }
        }

        int written = 0;
        int needsReview = 0;
        int leftAlone = 0;

        for (MeetingFinding finding : actions) {
            MeetingActionCandidate existing = existingByFinding.get(finding.getId());
            // A null decision also counts as decided, since PENDING.equals(null) is false, so such
            // rows are left alone as well.
            if (existing != null && !DECISION_PENDING.equals(existing.getUserDecision())) {
                leftAlone++;
                continue;
            }

            MeetingActionStrength strength = MeetingActionStrength.fromStored(finding.getSubtype());
            MeetingVerificationStatus verification =
                    MeetingVerificationStatus.fromStored(finding.getVerificationStatus());

            String owner = strength.namesAnOwner() ? ownerFrom(finding) : null;
            // Validation needs both a verified finding and an owner; a verified finding whose
            // strength names no owner still needs review.
            boolean complete = verification.isVerified() && owner != null;
            String validation = complete ? VALIDATION_VALIDATED : VALIDATION_NEEDS_REVIEW;
            if (!complete) {
                needsReview++;
            }

            // Only new rows get an id, creation data and a PENDING decision; reused rows keep
            // theirs, and every field below is overwritten on each projection.
            MeetingActionCandidate row = existing == null ? new MeetingActionCandidate() : existing;
            if (existing == null) {
                row.setId(UUID.randomUUID());
                row.setCreatedAt(new Date());
                row.setCreatedBy(actorId);
                row.setUserDecision(DECISION_PENDING);
            }
            row.setRecordingId(recordingId);
            row.setSourceAttachmentId(sourceAttachmentId);
            row.setSourceRevisionId(finding.getTranscriptRevisionId());
            row.setFindingId(finding.getId());
            row.setAnalysisRunId(analysisRunId);
            row.setText(finding.getText());
            row.setCommitmentType(strength.name());
            row.setActionStatus(strength.name());
            row.setVerificationStatus(verification.name());
            row.setConfidence(finding.getConfidence());
            row.setValidationStatus(validation);
            row.setProposedAssigneeText(owner);
            row.setProposedDueText(null);
            row.setFingerprint(finding.getFingerprint());
            row.setEvidenceJson(evidenceJson(finding.getId()));
            row.setUpdatedAt(new Date());
            candidateRepository.save(row);
            written++;
        }

        // Only candidates are written here, so the log always reports zero tasks.
        log.info("Meeting action candidates projected. videoId={} written={} needsReview={} "
                        + "leftAlone={} tasksCreated=0",
                videoId, written, needsReview, leftAlone);

        return new ProjectionOutcome(written, needsReview, leftAlone);
    }

    /**
     * Only a self commitment yields an owner, namely the finding's speaker key, which may itself
     * be null; any other strength gives null.
     */
    private static String ownerFrom(MeetingFinding finding) {
        MeetingActionStrength strength = MeetingActionStrength.fromStored(finding.getSubtype());
        if (strength == MeetingActionStrength.SELF_COMMITMENT) {
            return finding.getSpeakerKey();
        }
        return null;
    }

    /**
     * Runs one repository query per finding; blank quotes are skipped, and with no usable quote
     * the result is "[]".
     */
    private String evidenceJson(UUID findingId) {
        List<MeetingFindingEvidence> spans = evidenceRepository
                .findByFindingIdInOrderByEvidenceOrderAsc(List.of(findingId));
        List<String> quotes = new ArrayList<>();
        for (MeetingFindingEvidence span : spans) {
            if (span.getQuote() == null || span.getQuote().isBlank()) {
                continue;
            }
            // Backslashes are doubled before quotes are escaped, so the backslashes added for
            // quotes are not doubled again; control characters are escaped afterwards, so their
            // escapes stay single.
            quotes.add("{\"startMs\":" + span.getStartMs()
                    + ",\"endMs\":" + span.getEndMs()
                    + ",\"status\":\"" + span.getVerificationStatus() + "\""
                    + ",\"quote\":\"" + escapeControls(span.getQuote()
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")) + "\"}");
        }
        return "[" + String.join(",", quotes) + "]";
    }

    private static String escapeControls(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
