/*
 * Carries out delegation as a small state machine on NetworkComputeDelegation rows. request
 * creates at most one PENDING row per video and kind. The scheduled job calls due and then advance
 * for each row. advance submits the media while no remote job id exists and polls the neighbour
 * afterwards. A successful poll writes segments into the canonical transcript and marks the row
 * APPLIED. Refusals and missing media fail the row at once. Other errors retry with capped
 * exponential backoff until maxAttempts. progress reports the newest row for a video.
 */
package com.eldanix.network.compute;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.CanonicalTranscriptService;
import com.eldanix.service.NeighbourAnalysisAdapter;
import com.eldanix.service.StreamedContent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The client side of delegation.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class NetworkComputeDelegationService {

    private final NetworkComputeDelegationRepository delegationRepository;
    private final NeighbourComputeClient client;
    private final AttachmentService attachmentService;
    private final VideoAssetRepository videoAssetRepository;
    private final CanonicalTranscriptService canonicalTranscriptService;
    private final NeighbourAnalysisAdapter neighbourAnalysisAdapter;

    /**
     * Only half of the switch; isEnabled also needs the client to report itself configured.
     */
    @Value("${network.compute.client.enabled:false}")
    private boolean enabled;

    /**
     * Checked separately for the submit phase and the poll phase, because a successful submit
     * resets attempts to 0.
     */
    @Value("${network.compute.client.maxAttempts:8}")
    private int maxAttempts;

    @Value("${network.compute.client.retryBaseDelayMs:30000}")
    private long retryBaseDelayMs;

    @Value("${network.compute.client.retryMaxDelayMs:900000}")
    private long retryMaxDelayMs;

    /**
     * Wait after an accepted submission and between polls of a job that is still running.
     */
    @Value("${network.compute.client.pollDelayMs:15000}")
    private long pollDelayMs;

    @Value("${network.compute.client.kind:MEETING_ANALYSIS}")
    private String defaultKind;

    public boolean isEnabled() {
        return enabled && client.isConfigured();
    }

    @Transactional
    public NetworkComputeDelegation request(UUID videoId, String rawKind, String language) {
        // A null kind falls back to the configured default. The kind is normalised before lookup
        // so that it matches the value stored on existing rows.
        String kind = NetworkComputeJobService.normalizeKind(rawKind == null ? defaultKind : rawKind);

        // Reuse the latest request for this video and kind.
        Optional<NetworkComputeDelegation> existing = delegationRepository
                .findFirstByVideoIdAndKindOrderByCreatedAtDesc(videoId, kind);
        // Reuses the latest row whatever its state. This includes APPLIED and FAILED rows, so a
        // video is not asked again through this method once its request has ended.
        if (existing.isPresent()) {
            return existing.get();
        }

        // An unknown video throws and rolls this transaction back; the job catches and logs it.
        VideoAsset asset = videoAssetRepository.findById(videoId)
                .orElseThrow(() -> new IllegalArgumentException("No such video: " + videoId));

        Date now = new Date();
        NetworkComputeDelegation row = new NetworkComputeDelegation();
        row.setId(UUID.randomUUID());
        row.setVideoId(videoId);
        row.setSourceAttachmentId(asset.getSourceAttachmentId());
        row.setKind(kind);
        row.setLanguage(language);
        row.setState(NetworkComputeDelegationState.PENDING.name());
        row.setAttempts(0);
        row.setRequestKey(row.getId().toString());
        row.setCreatedAt(now);
        row.setUpdatedAt(now);
        return delegationRepository.save(row);
    }

    @Transactional(readOnly = true)
    public Optional<Progress> progress(UUID videoId) {
        // The list is ordered newest first, so this reports the latest row; a video with no rows
        // gives an empty Optional.
        return delegationRepository.findByVideoIdOrderByCreatedAtDesc(videoId).stream()
                .findFirst()
                .map(d -> new Progress(d.stateOrPending().name(), d.getLastErrorCode(),
                        d.getLastErrorMessage(), d.attemptsOrZero()));
    }

    @Transactional(readOnly = true)
    public List<NetworkComputeDelegation> due(int limit) {
        // A limit of 0 or below still fetches one row.
        return delegationRepository.findDue(new Date(), PageRequest.of(0, Math.max(1, limit)));
    }

    /**
     * Advance one delegation by a single step, in its own transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void advance(UUID delegationId) {
        NetworkComputeDelegation row = delegationRepository.findById(delegationId).orElse(null);
        if (row == null || row.stateOrPending().isTerminal()) {
            return;
        }
        // When delegation is switched off or unconfigured, the row fails for good instead of using
        // up retries.
        if (!isEnabled()) {
            stop(row, "NEIGHBOUR_NOT_CONFIGURED", "No neighbouring installation is configured to ask");
            return;
        }
        try {
            if (row.getRemoteJobId() == null) {
                submit(row);
            } else {
                collect(row);
            }
        } catch (NeighbourComputeClient.Refused e) {
            // A refusal is final; it is not retried.
            stop(row, e.getCode(), e.getMessage());
        } catch (NeighbourComputeClient.Unreachable e) {
            // Unreachable and unexpected errors both count toward maxAttempts; they differ only in
            // the stored error code.
            retryOrGiveUp(row, "NEIGHBOUR_UNREACHABLE", e.getMessage());
        } catch (Exception e) {
            retryOrGiveUp(row, "DELEGATION_FAILED", e.toString());
        }
    }

    private void submit(NetworkComputeDelegation row) throws Exception {
        // Without media the row fails at once, since retrying cannot help.
        if (row.getSourceAttachmentId() == null) {
            stop(row, "MEDIA_MISSING", "This video has no stored media to send");
            return;
        }
        Optional<StreamedContent> content = attachmentService.openAttachmentContentStream(
                row.getSourceAttachmentId(), false);
        if (content.isEmpty()) {
            stop(row, "MEDIA_MISSING", "This video's media could not be opened");
            return;
        }

        String remoteJobId;
        // The stream is closed whether client.submit returns or throws.
        try (InputStream stream = content.get().stream()) {
            remoteJobId = client.submit(row.getKind(), row.getLanguage(), row.getRequestKey(),
                    stream, content.get().contentLength(),
                    "media-" + row.getSourceAttachmentId(), null);
        }

        Date now = new Date();
        row.setRemoteJobId(remoteJobId);
        row.setState(NetworkComputeDelegationState.SUBMITTED.name());
        row.setSubmittedAt(now);
        // A fresh attempt count lets polling failures use the full maxAttempts budget; old error
        // fields are cleared because the submission succeeded.
        row.setAttempts(0);
        row.setLastErrorCode(null);
        row.setLastErrorMessage(null);
        // Example: with pollDelayMs 15000, the first poll becomes due 15 seconds after acceptance.
        row.setNextAttemptAt(new Date(now.getTime() + pollDelayMs));
        row.setUpdatedAt(now);
        delegationRepository.save(row);
        log.info("Neighbour accepted our work. delegationId={} videoId={} remoteJobId={}",
                row.getId(), row.getVideoId(), remoteJobId);
    }

    private void collect(NetworkComputeDelegation row) {
        JsonNode answer = client.poll(row.getRemoteJobId());
        // A missing state field becomes an empty string and falls to the default branch, which
        // simply polls again.
        String state = answer.path("state").asText("");
        switch (state) {
            case "SUCCEEDED" -> {
                JsonNode result = answer.get("result");
                // Never mark it applied without a result; poll again instead.
                if (result == null || result.isNull()) {
                    reschedulePoll(row);
                    return;
                }
                // apply throws when there are no usable segments. advance then counts a
                // DELEGATION_FAILED attempt, and the row stays SUBMITTED with its remote job id,
                // so the next step polls again.
                int applied = apply(row, result);
                Date now = new Date();
                row.setResultJson(result.toString());
                row.setSegmentsApplied(applied);
                row.setState(NetworkComputeDelegationState.APPLIED.name());
                row.setCompletedAt(now);
                row.setAppliedAt(now);
                row.setNextAttemptAt(null);
                row.setUpdatedAt(now);
                delegationRepository.save(row);
                log.info("Applied a neighbour's meeting model locally. delegationId={} videoId={} segments={}",
                        row.getId(), row.getVideoId(), applied);
            }
            case "FAILED", "CANCELLED" -> {
                JsonNode error = answer.get("error");
                // Without an error node, the code is the state name and a fixed message is stored.
                // With one, a missing code or message falls back to the state name.
                stop(row, error == null ? state : error.path("code").asText(state),
                        error == null ? "The neighbour stopped this job" : error.path("message").asText(state));
            }
            // Any other state, such as a job still running, polls again later without counting an
            // attempt.
            default -> reschedulePoll(row);
        }
    }

    /**
     * Land the neighbour's transcript in the canonical spine AND its conclusions in the record.
     */
    private int apply(NetworkComputeDelegation row, JsonNode model) {
        List<CanonicalTranscriptService.InputSegment> segments = new ArrayList<>();
        // A missing segments field iterates as empty, which leads to the exception below.
        for (JsonNode s : model.path("segments")) {
            String text = s.path("text").asText("");
            if (text.isBlank()) continue;
            // Milliseconds become seconds, for example startMs 1500 gives 1.5; a missing value
            // gives 0.
            double startSec = s.path("startMs").asLong(0) / 1000.0;
            double endSec = s.path("endMs").asLong(0) / 1000.0;
            String speakerKey = s.hasNonNull("speakerKey") ? s.get("speakerKey").asText() : null;
            // With no speaker name, the speaker key is used as the display name.
            String speakerName = s.hasNonNull("speakerName") ? s.get("speakerName").asText() : speakerKey;
            segments.add(new CanonicalTranscriptService.InputSegment(
                    startSec, endSec, speakerKey, speakerName, text));
        }
        if (segments.isEmpty()) {
            // Better to retry later than to report success having appended nothing.
            throw new IllegalStateException("The neighbour's model contained no usable segments");
        }
        // The transcript is written first, so a later failure in the adapter does not roll it
        // back; adapter exceptions are only logged.
        canonicalTranscriptService.ensureActiveRevisionFromSegments(
                row.getSourceAttachmentId(), null, segments,
                "network:neighbour",
                row.getKind(),
                CanonicalTranscriptService.TranscriptLanguage.requested(row.getLanguage()),
                "neighbour_meeting_model");

        // If the timeline landed but the conclusions did not, keep the timeline.
        if (neighbourAnalysisAdapter != null) {
            try {
                neighbourAnalysisAdapter.adopt(row.getVideoId(), row.getSourceAttachmentId(), model);
            } catch (Exception e) {
                log.warn("Adopted a neighbour's transcript but not all of its conclusions. delegationId={} videoId={} errorType={}",
                        row.getId(), row.getVideoId(), e.getClass().getSimpleName());
            }
        }
        // Counts only non-blank segments; the caller stores this number as segmentsApplied.
        return segments.size();
    }

    /**
     * Only delays the next poll; attempts and error fields stay as they are.
     */
    private void reschedulePoll(NetworkComputeDelegation row) {
        Date now = new Date();
        row.setNextAttemptAt(new Date(now.getTime() + pollDelayMs));
        row.setUpdatedAt(now);
        delegationRepository.save(row);
    }

    private void retryOrGiveUp(NetworkComputeDelegation row, String code, String message) {
        Date now = new Date();
        // The counter increases before the check, so with maxAttempts 8 the eighth failure gives
        // up.
        int attempts = row.attemptsOrZero() + 1;
        row.setAttempts(attempts);
        row.setLastErrorCode(code);
        row.setLastErrorMessage(truncate(message));
        row.setUpdatedAt(now);

        if (attempts >= maxAttempts) {
            row.setState(NetworkComputeDelegationState.FAILED.name());
            row.setCompletedAt(now);
            row.setNextAttemptAt(null);
            delegationRepository.save(row);
            log.warn("Gave up asking the neighbour. delegationId={} videoId={} code={} attempts={}",
                    row.getId(), row.getVideoId(), code, attempts);
            return;
        }
        // Example with base 30000 and cap 900000: attempt 1 waits 30 s, 2 waits 60 s, 5 waits 480
        // s, and 6 would be 960 s but is capped at 900 s. The shift stops at 6, so the multiplier
        // never exceeds 64.
        long delay = Math.min(retryMaxDelayMs, retryBaseDelayMs * (1L << Math.min(6, attempts - 1)));
        row.setNextAttemptAt(new Date(now.getTime() + delay));
        delegationRepository.save(row);
    }

    /**
     * Fails the row at once without touching attempts; findDue never returns it again.
     */
    private void stop(NetworkComputeDelegation row, String code, String message) {
        Date now = new Date();
        row.setState(NetworkComputeDelegationState.FAILED.name());
        row.setLastErrorCode(code);
        row.setLastErrorMessage(truncate(message));
        row.setCompletedAt(now);
        row.setNextAttemptAt(null);
        row.setUpdatedAt(now);
        delegationRepository.save(row);
        log.info("Borrowed work stopped. delegationId={} videoId={} code={}",
                row.getId(), row.getVideoId(), code);
    }

    /**
     * Caps messages at 2000 characters; null passes through unchanged.
     */
    private static String truncate(String s) {
        if (s == null) return null;
        return s.length() <= 2000 ? s : s.substring(0, 2000);
    }

    /**
     * A summary returned to callers of progress: the state name, the last error code and message,
     * and the attempt count.
     */
    public record Progress(String state, String code, String message, int attempts) {}
}
