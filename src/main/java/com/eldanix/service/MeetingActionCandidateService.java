/*
 * Stores and serves action candidates drawn from a meeting recording's transcript. upsertValidated
 * turns validated claims into rows, each keyed by recording and a SHA-256 fingerprint of the
 * claim's normalized text, classification and evidence JSON. It then marks pending rows stale when
 * they cite an older transcript revision or were not produced again. Reading is allowed to the
 * user who started the recording, or to users with VIEW on its summary page. Updates need the
 * starter or EDIT on that page, and are refused once a task exists. Evidence is kept as a JSON
 * string and parsed back into a generic object for each DTO.
 */
package com.eldanix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.TranscriptRevisionRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state beyond its injected collaborators, so concurrent calls share nothing but the
 * repositories and the ObjectMapper.
 */
@Service
public class MeetingActionCandidateService {

    /**
     * VALIDATED and STALE are validation statuses, while PENDING, CONFIRMED and REJECTED are user
     * decisions. Both kinds are stored as plain strings.
     */
    private static final String VALIDATED = "VALIDATED";
    private static final String PENDING = "PENDING";
    private static final String CONFIRMED = "CONFIRMED";
    private static final String STALE = "STALE";
    /**
     * The whitelist updateOwned checks after trimming and upper-casing the requested decision.
     * Only contains is used, so order does not matter.
     */
    private static final List<String> USER_DECISIONS = List.of(PENDING, CONFIRMED, "REJECTED");
    /**
     * The cut is followed by a trim, so a key cut at whitespace ends up shorter than this.
     */
    private static final int MAX_ASSIGNEE_KEY_LENGTH = 255;

    private final MeetingActionCandidateRepository repository;
    private final LiveKitRecordingRepository recordingRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final AccessManager accessManager;
    private final ObjectMapper mapper;

    public MeetingActionCandidateService(
            MeetingActionCandidateRepository repository,
            LiveKitRecordingRepository recordingRepository,
            TranscriptRevisionRepository revisionRepository,
            AccessManager accessManager,
            ObjectMapper mapper
    ) {
        this.repository = repository;
        this.recordingRepository = recordingRepository;
        this.revisionRepository = revisionRepository;
        this.accessManager = accessManager;
        this.mapper = mapper;
    }

    /**
     * Upserts one candidate per claim, keyed by recording and fingerprint, then marks superseded
     * pending candidates stale. Any null argument makes it a silent no-op. For an existing
     * pending row, every claim-derived field is overwritten and the status is reset to VALIDATED.
     * Id, user decision, creator and creation time are kept. A row the user decided on is left
     * as it is.
     */
    @Transactional
    void upsertValidated(
            LiveKitRecording recording,
            UUID createdBy,
            List<MeetingEvidenceValidator.ValidatedClaim> claims
    ) {
        if (recording == null || recording.getId() == null || createdBy == null || claims == null) return;

        // One timestamp for the whole run, so rows created or refreshed together carry the same
        // createdAt/updatedAt.
        Date now = new Date();
        // The newest active revision of the recording's source attachment. It is null when there
        // is no attachment or no active revision, and then rows get a null source revision and
        // reconciliation does nothing.
        UUID currentRevisionId = recording.getSourceAttachmentId() == null
                ? null
                : revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(recording.getSourceAttachmentId())
                .map(TranscriptRevision::getId)
                .orElse(null);

        // Every fingerprint this run produces. Stored pending candidates that
        // are not in this set are reconciled below -- including the case where
        // the validator returned no claims at all.
        Set<String> producedFingerprints = new LinkedHashSet<>();
        for (MeetingEvidenceValidator.ValidatedClaim claim : claims) {
            // Serialized once and used both for hashing and for storage, so the stored evidence is
            // exactly what the fingerprint covers.
            String evidenceJson = evidenceJson(claim.evidence());
            // Claims that are equal after normalization share one fingerprint, and the set keeps a
            // single entry for them.
            String fingerprint = fingerprint(claim, evidenceJson);
            producedFingerprints.add(fingerprint);
            // A new row starts as PENDING, so it always passes the decision check below and gets
            // its fields filled.
            MeetingActionCandidate candidate = repository.findByRecordingIdAndFingerprint(recording.getId(), fingerprint)
                    .orElseGet(() -> {
                        MeetingActionCandidate created = new MeetingActionCandidate();
                        created.setId(UUID.randomUUID());
                        created.setRecordingId(recording.getId());
                        created.setFingerprint(fingerprint);
                        created.setUserDecision(PENDING);
                        created.setCreatedBy(createdBy);
                        created.setCreatedAt(now);
                        return created;
                    });
            // A candidate the user confirmed or rejected, and so any that became a task, keeps
            // its text, assignee, due date and status.
            if (!PENDING.equals(candidate.getUserDecision())) continue;
            // Each re-produced pending row moves to the current revision here, which keeps it from
            // being marked stale by the reconciliation below.
            candidate.setSourceAttachmentId(recording.getSourceAttachmentId());
            candidate.setSourceRevisionId(currentRevisionId);
            candidate.setText(claim.text());
            // Assignee keys that parse as a UUID are dropped rather than stored.
            candidate.setProposedAssigneeKey(extractedAssigneeKey(claim.proposedAssigneeKey()));
            candidate.setProposedDueDate(claim.proposedDueDate());
            candidate.setCommitmentType(claim.classification());
            candidate.setEvidenceJson(evidenceJson);
            // Claims handed in here have already passed validation against the current revision.
            candidate.setValidationStatus(VALIDATED);
            candidate.setUpdatedAt(now);
            repository.save(candidate);
        }
        // Runs after the loop so rows just saved already cite the current revision and have their
        // fingerprints in the set.
        reconcileStaleCandidates(recording.getId(), currentRevisionId, producedFingerprints, now);
    }

    /**
     * Example with current revision R2. A pending VALIDATED row citing R1 becomes STALE. A row
     * citing R2 whose fingerprint this run produced stays. A row citing R2 that was not produced
     * becomes STALE. Rows that are decided, already STALE or lack a revision are skipped.
     */
    private void reconcileStaleCandidates(
            UUID recordingId,
            UUID currentRevisionId,
            Set<String> producedFingerprints,
            Date now
    ) {
        // Without a current revision there is nothing to compare against, so no row is marked
        // stale.
        if (currentRevisionId == null) return;
        for (MeetingActionCandidate existing : repository.findByRecordingIdOrderByCreatedAtAsc(recordingId)) {
            if (!PENDING.equals(existing.getUserDecision())) continue;
            // Rows already STALE are skipped, so each row is saved as stale at most once until a
            // later run re-produces it.
            if (!VALIDATED.equals(existing.getValidationStatus())) continue;
            UUID rev = existing.getSourceRevisionId();
            if (rev == null) continue;
            // A candidate citing an OLDER revision is always stale. A candidate
            // citing THIS revision is stale only when this run did not produce
            // that exact fingerprint again.
            boolean fromOlderRevision = !rev.equals(currentRevisionId);
            boolean droppedByThisRun = !fromOlderRevision
                    && !producedFingerprints.contains(existing.getFingerprint());
            // Same revision and produced again: the row is current and left untouched.
            if (!fromOlderRevision && !droppedByThisRun) continue;
            existing.setValidationStatus(STALE);
            existing.setUpdatedAt(now);
            repository.save(existing);
        }
    }

    /**
     * Lists a recording's candidates; only the user who started the recording
     * may read them.
     */
    @Transactional(readOnly = true)
    public List<CandidateDto> listOwned(UUID recordingId, UUID userId) {
        // Throws IllegalArgumentException for an unknown recording and SecurityException for
        // anyone but the starter; page permissions are not consulted here.
        requireOwner(recordingId, userId);
        return repository.findByRecordingIdOrderByCreatedAtAsc(recordingId).stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * Page-facing variant: any user who can view the meeting's summary page
     * may list the candidates of its recording.
     */
    @Transactional(readOnly = true)
    public List<CandidateDto> listOwnedByPage(UUID pageId, UUID userId) {
        // The recording is looked up before the permission check, so a page with no recording
        // fails with IllegalArgumentException whatever the user's rights.
        LiveKitRecording recording = recordingRepository.findBySummaryPageId(pageId)
                .orElseThrow(() -> new IllegalArgumentException("Meeting recording not found"));
        requireCanReadPage(pageId, userId);
        return repository.findByRecordingIdOrderByCreatedAtAsc(recording.getId()).stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * Partial update: a null field leaves the stored value unchanged. A runtime exception thrown
     * after some setters ran rolls the transaction back under Spring's default rule.
     */
    @Transactional
    public CandidateDto updateOwned(UUID candidateId, UUID userId, CandidateUpdate update) {
        MeetingActionCandidate candidate = repository.findById(candidateId)
                .orElseThrow(() -> new IllegalArgumentException("Meeting action candidate not found"));
        requireCanEditMeeting(candidate.getRecordingId(), userId);
        // Once a task exists, every update is refused, including a change of decision.
        if (candidate.getResultingTaskId() != null) {
            throw new IllegalStateException("Meeting action candidate is already materialized");
        }

        if (update.text() != null) {
            // Length is measured after trimming. "  Call Ann  " is stored as "Call Ann", and 1,001
            // characters left after trimming are rejected.
            String text = update.text().trim();
            if (text.isBlank() || text.length() > 1_000) {
                throw new IllegalArgumentException("Candidate text must contain 1..1000 characters");
            }
            candidate.setText(text);
        }
        if (update.proposedAssigneeKey() != null) {
            // A blank value clears the key; otherwise the trimmed value is stored.
            candidate.setProposedAssigneeKey(blankToNull(update.proposedAssigneeKey()));
        }
        if (update.proposedDueDate() != null) {
            candidate.setProposedDueDate(blankToNull(update.proposedDueDate()));
        }
        if (update.userDecision() != null) {
            // " confirmed " becomes "CONFIRMED"; anything outside the three decisions, such as
            // "ACCEPT", is rejected.
            String decision = update.userDecision().trim().toUpperCase(Locale.ROOT);
            if (!USER_DECISIONS.contains(decision)) {
                throw new IllegalArgumentException("Unsupported candidate decision");
            }
            candidate.setUserDecision(decision);
            // Confirming a STALE candidate makes it VALIDATED again. REJECTED or PENDING leaves
            // the validation status as it is. A row set back to PENDING is again open to overwrite
            // by upsertValidated and to stale marking.
            if (CONFIRMED.equals(decision) && !VALIDATED.equals(candidate.getValidationStatus())) {
                candidate.setValidationStatus(VALIDATED);
            }
        }
        // Touched even when every update field is null.
        candidate.setUpdatedAt(new Date());
        return toDto(repository.save(candidate));
    }

    // View access on the summary page is enough to read its candidates.
    // A null user is never granted access.
    private void requireCanReadPage(UUID pageId, UUID userId) {
        if (userId != null && accessManager.hasPermission(userId.toString(), pageId, AccessRight.VIEW)) {
            return;
        }
        throw new SecurityException("No access to this meeting page");
    }

    /**
     * A missing recording fails with IllegalArgumentException before permissions are checked.
     */
    private void requireCanEditMeeting(UUID recordingId, UUID userId) {
        LiveKitRecording recording = recordingRepository.findById(recordingId)
                .orElseThrow(() -> new IllegalArgumentException("Meeting recording not found"));
        if (userId != null && canEditMeeting(recording, userId)) return;
        throw new SecurityException("No permission to change this meeting");
    }

    private boolean canEditMeeting(LiveKitRecording recording, UUID userId) {
        // The caller has already rejected a null userId; a null startedBy simply fails the equals.
        if (userId.equals(recording.getStartedBy())) return true;
        UUID pageId = recording.getSummaryPageId();
        // Without a summary page, only the starter may edit.
        return pageId != null && accessManager.hasPermission(userId.toString(), pageId, AccessRight.EDIT);
    }

    private LiveKitRecording requireOwner(UUID recordingId, UUID userId) {
        LiveKitRecording recording = recordingRepository.findById(recordingId)
                .orElseThrow(() -> new IllegalArgumentException("Meeting recording not found"));
        if (userId == null || !userId.equals(recording.getStartedBy())) {
            throw new SecurityException("No access to this meeting");
        }
        return recording;
    }

    /**
     * Evidence is parsed into Jackson's generic maps and lists so the DTO carries structured JSON
     * rather than a string.
     */
    private CandidateDto toDto(MeetingActionCandidate candidate) {
        Object evidence;
        try {
            evidence = mapper.readValue(candidate.getEvidenceJson(), Object.class);
        } catch (JsonProcessingException e) {
            // A row whose evidence does not parse is shown with an empty list instead of failing
            // the whole listing.
            evidence = List.of();
        }
        return new CandidateDto(
                candidate.getId(),
                candidate.getRecordingId(),
                candidate.getSourceAttachmentId(),
                candidate.getSourceRevisionId(),
                candidate.getText(),
                candidate.getProposedAssigneeKey(),
                candidate.getProposedDueDate(),
                candidate.getCommitmentType(),
                evidence,
                candidate.getValidationStatus(),
                candidate.getUserDecision(),
                candidate.getResultingTaskId(),
                candidate.getCreatedAt(),
                candidate.getUpdatedAt()
        );
    }

    private String evidenceJson(List<MeetingEvidenceValidator.Evidence> evidence) {
        try {
            return mapper.writeValueAsString(evidence);
        } catch (JsonProcessingException e) {
            // Wrapped as unchecked, so a serialization failure aborts the upsert transaction.
            throw new IllegalStateException("Cannot serialize meeting action evidence", e);
        }
    }

    /**
     * Canonical form: whitespace-collapsed text, newline, classification, newline, evidence JSON.
     * "Send  the\tdeck " and "Send the deck" hash the same, but case differences and a change in
     * evidence order give a new fingerprint.
     */
    private static String fingerprint(MeetingEvidenceValidator.ValidatedClaim claim, String evidenceJson) {
        String canonical = claim.text().trim().replaceAll("\\s+", " ")
                + "\n" + claim.classification()
                + "\n" + evidenceJson;
        try {
            // Yields 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is treated as an unchecked
            // failure.
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    private static String blankToNull(String value) {
        // The caller ensures the value is non-null.
        String trimmed = value.trim();
        return trimmed.isBlank() ? null : trimmed;
    }

    /**
     * Keeps a free-text assignee key, capped at {@link #MAX_ASSIGNEE_KEY_LENGTH}
     * characters. Blank values and values that parse as a UUID yield null.
     */
    private static String extractedAssigneeKey(String proposed) {
        if (proposed == null) return null;
        String trimmed = proposed.trim();
        if (trimmed.isBlank()) return null;
        try {
            // Parsed only to test the form; the result is discarded.
            UUID.fromString(trimmed);
            return null;
        } catch (IllegalArgumentException ignored) {
            // Example: a 300-character key keeps its first 255 characters, and any trailing
            // whitespace at the cut is then trimmed.
            return trimmed.length() > MAX_ASSIGNEE_KEY_LENGTH
                    ? trimmed.substring(0, MAX_ASSIGNEE_KEY_LENGTH).trim()
                    : trimmed;
        }
    }

    /**
     * Null fields mean "leave unchanged". Blank assignee or due date clears them, and a decision
     * is matched without regard to case.
     */
    public record CandidateUpdate(
            String text,
            String proposedAssigneeKey,
            String proposedDueDate,
            String userDecision
    ) {}

    /**
     * evidence holds the parsed JSON structure, or an empty list when the stored text does not
     * parse.
     */
    public record CandidateDto(
            UUID id,
            UUID recordingId,
            UUID sourceAttachmentId,
            UUID sourceRevisionId,
            String text,
            String proposedAssigneeKey,
            String proposedDueDate,
            String commitmentType,
            Object evidence,
            String validationStatus,
            String userDecision,
            UUID resultingTaskId,
            Date createdAt,
            Date updatedAt
    ) {}
}
