package com.eldanix.network.compute;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Accepts work borrowed by other nodes, reports on it to the node that asked,
 * and moves it through the worker's claim / succeed / fail / cancel lifecycle.
 */
@Service
@RequiredArgsConstructor
public class NetworkComputeJobService {

    private static final Logger log = LoggerFactory.getLogger(NetworkComputeJobService.class);

    /**
     * The states that count against a node's concurrent-job limit; finished, failed and cancelled
     * jobs do not.
     */
    private static final List<String> ACTIVE_STATES =
            List.of(NetworkComputeJobState.QUEUED.name(), NetworkComputeJobState.RUNNING.name());

    private final ComputeAccessGuard accessGuard;
    private final NetworkComputeJobRepository jobRepository;
    private final NetworkComputeMedia media;
    private final NetworkComputeUsageService usageService;
    private final ObjectMapper objectMapper;

    /** Largest media file a borrower will take in, in bytes. */
    @Value("${network.compute.maxMediaBytes:943718400}")
    private long maxMediaBytes;

    @Value("${network.compute.maxAttempts:4}")
    private int maxAttempts;

    @Value("${network.compute.retryBaseDelayMs:60000}")
    private long retryBaseDelayMs;

    @Value("${network.compute.retryMaxDelayMs:1800000}")
    private long retryMaxDelayMs;

    /**
     * The default 5400000 ms gives each claim a 90-minute lease.
     */
    @Value("${network.compute.leaseTtlMs:5400000}")
    private long leaseTtlMs;

    /** How long borrowed media is kept by default once it is finished with. */
    @Value("${network.compute.sourceRetentionHours:24}")
    private int sourceRetentionHours;

    /** How long a finished meeting model is kept. */
    @Value("${network.compute.resultRetentionHours:72}")
    private int resultRetentionHours;

    // ------------------------------------------------------------------
    // Intake
    // ------------------------------------------------------------------

    /**
     * Accept one sample of media, or recognise it as one accepted before.
     *
     * <p>The presented token is verified against the kind of work named
     * before the media is checked or stored.
     *
     * @param rawToken  the token the borrowing node presented
     * @param rawKind   TRANSCRIPTION, DIARIZATION or MEETING_ANALYSIS, in any case
     * @param requestKey dedup key chosen by the borrower, scoped to this node
     * @param language  language code, optional
     * @param bytes     the media itself
     * @param fileName  original file name, optional
     * @param contentType media type, optional
     */
    @Transactional
    public ComputeJobDtos.Accepted accept(String rawToken, String rawKind, String requestKey,
                                          String language,
                                          byte[] bytes, String fileName, String contentType) throws IOException {
        // An unknown kind is refused with a 400 before the token is looked at.
        String kind = normalizeKind(rawKind);

        ComputeAccessVerdict verdict = accessGuard.verify(rawToken, kind);
        if (!verdict.granted()) {
            throw new ComputeAccessDeniedException(verdict.reason(), describe(verdict.reason(), kind));
        }
        // A granted token may still not cover this kind of work.
        if (!verdict.allows(kind)) {
            throw new ComputeAccessDeniedException("NOT_ALLOWED", describe("NOT_ALLOWED", kind));
        }

        // Idempotent resubmission. The borrower matters as much as the key:
        // node-b choosing "abc" says nothing about node-c choosing "abc".
        if (requestKey != null && !requestKey.isBlank() && verdict.nodeId() != null) {
            // Dedup runs before the media checks, so a repeat with the same key returns the
            // earlier job even if its media is empty or too large this time. Without a node id
            // there is no dedup.
            Optional<NetworkComputeJob> existing =
                    jobRepository.findByNodeIdAndRequestKey(verdict.nodeId(), requestKey.trim());
            if (existing.isPresent()) {
                NetworkComputeJob job = existing.get();
                return new ComputeJobDtos.Accepted(job.getId(), job.stateOrQueued().name());
            }
        }

        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("Media is empty");
        }
        // The default 943718400 bytes is 900 MiB (900 × 1024 × 1024).
        if (bytes.length > maxMediaBytes) {
            throw new IllegalArgumentException("Media is larger than this installation accepts: "
                    + bytes.length + " > " + maxMediaBytes);
        }

        // Check the node's concurrent-job limit before storing anything.
        Integer cap = verdict.maxConcurrentJobs();
        // A missing or non-positive cap means no limit. QUEUED and RUNNING jobs both count, so a
        // node with a cap of 2 and two queued jobs is refused.
        if (cap != null && cap > 0 && verdict.nodeId() != null) {
            long inFlight = jobRepository.countByNodeIdAndStateIn(verdict.nodeId(), ACTIVE_STATES);
            if (inFlight >= cap) {
                throw new ComputeAccessDeniedException("LIMIT_EXCEEDED",
                        "This node already has " + inFlight + " jobs in hand; the limit is " + cap);
            }
        }

        Date now = new Date();
        NetworkComputeJob job = new NetworkComputeJob();
        job.setId(UUID.randomUUID());
        job.setGrantId(verdict.grantId());
        job.setNodeId(verdict.nodeId());
        job.setNodeName(verdict.nodeName());
        job.setKind(kind);
        job.setLanguage(blankToNull(language));
        job.setRequestKey(blankToNull(requestKey));
        job.setState(NetworkComputeJobState.QUEUED.name());
        job.setAttempts(0);
        job.setMediaFileName(fileName);
        job.setMediaContentType(contentType);
        job.setMediaBytes((long) bytes.length);
        job.setCreatedAt(now);
        job.setUpdatedAt(now);
        // A provisional purge time; succeed and fail set it again from their own completion time.
        job.setSourcePurgeAt(hoursFrom(now, sourceRetentionHours));

        // Save the row first, then store the media under the job's id and
        // record where it went.
        jobRepository.save(job);
        // The media is stored under the job's id, and the second save records the attachment and
        // video it went to.
        NetworkComputeMedia.StoredMedia stored =
                media.store(job.getId(), bytes, fileName, contentType);
        job.setSourceAttachmentId(stored.attachmentId());
        job.setVideoId(stored.videoId());
        jobRepository.save(job);

        log.info("Accepted borrowed work. jobId={} nodeId={} kind={} bytes={}",
                job.getId(), job.getNodeId(), kind, bytes.length);
        return new ComputeJobDtos.Accepted(job.getId(), job.stateOrQueued().name());
    }

    // ------------------------------------------------------------------
    // Status and collection
    // ------------------------------------------------------------------

    /**
     * Return the job to the node that submitted it, or {@link NoSuchJobException}
     * to anybody else.
     *
     * The token must identify the node that started the job. If its permission
     * is no longer granted, unfinished work is cancelled, and a successful
     * result is refused rather than reported.
     *
     * Reading is idempotent: a second read returns the same model.
     */
    @Transactional
    public ComputeJobDtos.Status status(String rawToken, UUID jobId) {
        // The job is read first so the token is verified against the job's own kind. A missing job
        // is verified as TRANSCRIPTION so the check still runs.
        NetworkComputeJob job = jobRepository.findById(jobId).orElse(null);

        ComputeAccessVerdict verdict = accessGuard.verify(
                rawToken, job == null ? "TRANSCRIPTION" : job.getKind());
        // No node id means the token identified nobody, so refuse with the guard's reason before
        // revealing anything about the job.
        if (verdict.nodeId() == null) {
            throw new ComputeAccessDeniedException(verdict.reason(),
                    describe(verdict.reason(), job == null ? null : job.getKind()));
        }
        if (job == null || !verdict.nodeId().equals(job.getNodeId())) {
            // Same answer for "no such job" and "not your job": a caller must
            // not be able to tell which of these it got.
            throw new NoSuchJobException(jobId);
        }

        // A token whose node is known but whose permission has lapsed still reaches here.
        // Unfinished work is cancelled and then reported as CANCELLED, while a failed or already
        // cancelled job is reported as it stands.
        if (!verdict.granted() && !job.stateOrQueued().isTerminal()) {
            cancel(job, verdict.reason());
        }
        // This runs after the cancel, which only touches unfinished jobs, so only a finished
        // result is withheld.
        if (!verdict.granted() && job.stateOrQueued() == NetworkComputeJobState.SUCCEEDED) {
            throw new ComputeAccessDeniedException(verdict.reason(),
                    describe(verdict.reason(), job.getKind()));
        }

        return toStatus(job, true);
    }

    private ComputeJobDtos.Status toStatus(NetworkComputeJob job, boolean markDelivered) {
        NetworkComputeJobState state = job.stateOrQueued();

        JsonNode result = null;
        if (state == NetworkComputeJobState.SUCCEEDED && job.getResultJson() != null) {
            try {
                result = objectMapper.readTree(job.getResultJson());
            } catch (Exception e) {
                // The job is still reported as SUCCEEDED, with no result.
                log.warn("Stored meeting model is unreadable. jobId={}", job.getId());
            }
            // Only the first read sets the delivery time and moves the purge time, so rereads do
            // not keep shifting it.
            if (markDelivered && job.getResultDeliveredAt() == null) {
                Date now = new Date();
                job.setResultDeliveredAt(now);
                job.setUpdatedAt(now);
                // Once the result has been collected, the source media need
                // only be kept another hour. The purge time is only ever
                // brought forward, never pushed back.
                Date sooner = hoursFrom(now, 1);
                if (job.getSourcePurgeAt() == null || job.getSourcePurgeAt().after(sooner)) {
                    job.setSourcePurgeAt(sooner);
                }
                jobRepository.save(job);
            }
        }

        // Retryable exactly when the job is back in QUEUED after a failed attempt. The last error
        // code stays on the job while it waits.
        ComputeJobDtos.Failure error = job.getErrorCode() == null
                ? null
                : new ComputeJobDtos.Failure(job.getErrorCode(), job.getErrorMessage(),
                        state == NetworkComputeJobState.QUEUED);

        return new ComputeJobDtos.Status(
                job.getId(),
                job.getKind(),
                state.name(),
                job.attemptsOrZero(),
                job.getCreatedAt() == null ? null : job.getCreatedAt().toInstant(),
                job.getCompletedAt() == null ? null : job.getCompletedAt().toInstant(),
                job.getAudioSeconds(),
                result,
                error);
    }

    // ------------------------------------------------------------------
    // Worker-side operations
    // ------------------------------------------------------------------

    @Transactional(readOnly = true)
    public List<NetworkComputeJob> due(int limit) {
        return jobRepository.findDue(new Date(), PageRequest.of(0, Math.max(1, limit)));
    }

    /**
     * Take a job off the queue. Returns empty when the job is missing or no
     * longer queued, for example because another worker got there first or
     * it has been cancelled.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Optional<NetworkComputeJob> claim(UUID jobId) {
        NetworkComputeJob job = jobRepository.findById(jobId).orElse(null);
        if (job == null) return Optional.empty();
        if (job.stateOrQueued() != NetworkComputeJobState.QUEUED) return Optional.empty();

        Date now = new Date();
        job.setState(NetworkComputeJobState.RUNNING.name());
        // The attempt is counted here; fail compares this count with maxAttempts.
        job.setAttempts(job.attemptsOrZero() + 1);
        job.setClaimToken(UUID.randomUUID().toString());
        job.setLeaseUntil(new Date(now.getTime() + leaseTtlMs));
        job.setStartedAt(job.getStartedAt() == null ? now : job.getStartedAt());
        job.setUpdatedAt(now);
        return Optional.of(jobRepository.save(job));
    }

    /**
     * REQUIRES_NEW commits the outcome on its own, independent of any transaction the caller
     * holds.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void succeed(UUID jobId, String resultJson, long audioSeconds) {
        NetworkComputeJob job = jobRepository.findById(jobId).orElse(null);
        if (job == null || job.stateOrQueued().isTerminal()) return;

        Date now = new Date();
        job.setState(NetworkComputeJobState.SUCCEEDED.name());
        job.setResultJson(resultJson);
        job.setAudioSeconds(audioSeconds);
        job.setErrorCode(null);
        job.setErrorMessage(null);
        job.setCompletedAt(now);
        job.setLeaseUntil(null);
        job.setClaimToken(null);
        // Both purge clocks restart at completion: source media 24 hours and the model 72 hours
        // later by default. Reading the result brings the source purge forward to one hour.
        job.setSourcePurgeAt(hoursFrom(now, sourceRetentionHours));
        job.setResultPurgeAt(hoursFrom(now, resultRetentionHours));
        job.setUpdatedAt(now);
        jobRepository.save(job);
        usageService.record(job, true);

        log.info("Finished borrowed work. jobId={} nodeId={} kind={} audioSeconds={}",
                job.getId(), job.getNodeId(), job.getKind(), audioSeconds);
    }

    /**
     * Settle a failed attempt. A retryable failure with attempts in hand goes
     * back on the queue with a later due time; anything else is terminal.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void fail(UUID jobId, String code, String message, boolean retryable) {
        NetworkComputeJob job = jobRepository.findById(jobId).orElse(null);
        if (job == null || job.stateOrQueued().isTerminal()) return;

        Date now = new Date();
        job.setErrorCode(code);
        job.setErrorMessage(truncate(message));
        job.setLeaseUntil(null);
        job.setClaimToken(null);
        job.setUpdatedAt(now);

        // Attempts are counted at claim time, so with the default maxAttempts of 4 the failure of
        // the fourth attempt is final even if retryable.
        boolean giveUp = !retryable || job.attemptsOrZero() >= maxAttempts;
        if (giveUp) {
            job.setState(NetworkComputeJobState.FAILED.name());
            job.setCompletedAt(now);
            job.setSourcePurgeAt(hoursFrom(now, sourceRetentionHours));
            jobRepository.save(job);
            usageService.record(job, false);
            log.warn("Gave up on borrowed work. jobId={} nodeId={} code={} attempts={}",
                    job.getId(), job.getNodeId(), code, job.attemptsOrZero());
            return;
        }

        // Doubling backoff: with the defaults the wait is 60 s after attempt 1, 120 s after 2 and
        // 240 s after 3. The shift stops at 6 (64 × base), and the wait never exceeds 1800000 ms,
        // 30 minutes.
        long delay = Math.min(retryMaxDelayMs,
                retryBaseDelayMs * (1L << Math.min(6, job.attemptsOrZero() - 1)));
        job.setState(NetworkComputeJobState.QUEUED.name());
        job.setNextAttemptAt(new Date(now.getTime() + delay));
        jobRepository.save(job);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void cancel(UUID jobId, String reason) {
        jobRepository.findById(jobId).ifPresent(job -> cancel(job, reason));
    }

    private void cancel(NetworkComputeJob job, String reason) {
        // Finished, failed and already cancelled jobs are left as they are, so repeated cancels
        // change nothing.
        if (job.stateOrQueued().isTerminal()) return;
        Date now = new Date();
        job.setState(NetworkComputeJobState.CANCELLED.name());
        job.setErrorCode(reason);
        job.setErrorMessage("Permission for this work is no longer in force: " + reason);
        job.setCompletedAt(now);
        job.setLeaseUntil(null);
        job.setClaimToken(null);
        // Any partial model is work done for somebody whose permission has
        // gone; it does not get to be delivered.
        job.setResultJson(null);
        // The source media becomes due for purging straight away.
        job.setSourcePurgeAt(now);
        job.setUpdatedAt(now);
        jobRepository.save(job);
        log.info("Cancelled borrowed work. jobId={} nodeId={} reason={}", job.getId(), job.getNodeId(), reason);
    }

    /** Re-check the grant that this job was accepted under, for its kind of work. */
    @Transactional(readOnly = true)
    public ComputeAccessVerdict recheck(NetworkComputeJob job) {
        // This uses the stored grant id rather than a token, so it works without the borrower
        // present.
        return accessGuard.verifyGrant(job.getGrantId(), job.getKind());
    }

    @Transactional(readOnly = true)
    public Optional<NetworkComputeJob> find(UUID jobId) {
        return jobRepository.findById(jobId);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** The kinds of work this installation accepts, upper-cased. */
    public static String normalizeKind(String raw) {
        // The kind is trimmed and upper-cased with the root locale, so " diarization " is
        // accepted. Null becomes an empty string and is refused.
        String kind = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        return switch (kind) {
            case "TRANSCRIPTION",
                 "DIARIZATION",
                 "MEETING_ANALYSIS" -> kind;
            default -> throw new IllegalArgumentException(
                    "Unknown kind of work: '" + raw
                            + "'. Expected TRANSCRIPTION, DIARIZATION or MEETING_ANALYSIS");
        };
    }

    private static String describe(String reason, String kind) {
        // A null reason is described as compute not being shared.
        if (reason == null) return "This installation is not sharing compute";
        return switch (reason) {
            case "NO_TOKEN" -> "No permission token was presented";
            case "UNKNOWN_TOKEN" -> "This token matches no permission issued here";
            case "REVOKED" -> "The owner of this installation withdrew this permission";
            case "EXPIRED" -> "This permission has reached its end date";
            case "NOT_ALLOWED" -> "This permission does not cover "
                    + (kind == null ? "that work" : kind);
            case "LIMIT_EXCEEDED" -> "This permission's allowance is used up";
            case "NO_GRANT_STORE" -> "This installation does not share compute with other nodes";
            default -> "Refused: " + reason;
        };
    }

    private static Date hoursFrom(Date from, int hours) {
        // Negative hours count as zero, giving the same instant back.
        return Date.from(from.toInstant().plus(Duration.ofHours(Math.max(0, hours))));
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    private static String truncate(String s) {
        if (s == null) return null;
        // Error messages are cut to their first 2000 characters.
        return s.length() <= 2000 ? s : s.substring(0, 2000);
    }

    public static class NoSuchJobException extends RuntimeException {
        public NoSuchJobException(UUID jobId) {
            super("No such job: " + jobId);
        }
    }
}
