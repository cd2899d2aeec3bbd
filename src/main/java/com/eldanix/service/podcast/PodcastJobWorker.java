/*
 * Runs queued podcast jobs on a fixed schedule, on one cluster node at a time, under a named
 * singleton lease. On each tick it first fails jobs that have stayed in an in-progress status past
 * the timeout. It then fetches up to maxConcurrentJobs pending jobs and runs them one after
 * another. Each job is generated as a script, split into host and expert segments, turned into one
 * MP3 by dialogue TTS, and saved as a page attachment. The same PodcastJob object is changed in
 * place and saved at every step, so each save also carries the fields set earlier.
 */
package com.eldanix.service.podcast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.PodcastJob;
import com.eldanix.payload.podcast.JobStatus;
import com.eldanix.payload.podcast.VoiceConfig;
import com.eldanix.repository.PodcastJobRepository;
import com.eldanix.service.AttachmentService;
import com.eldanix.util.InMemoryMultipartFile;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * The bean is created only when podcast.enabled is exactly "true"; with any other value nothing is
 * scheduled.
 */
@Service
@RequiredArgsConstructor
@ConditionalOnProperty(name = "podcast.enabled", havingValue = "true")
public class PodcastJobWorker {

    /** Synthetic device id for server-initiated writes. */
    private static final UUID SYNC_API_DEVICE_ID = UUID.fromString("00000000-0000-0000-0000-0000000000AA");

    private final PodcastJobRepository podcastJobRepository;
    private final PodcastAiClient podcastAiClient;
    private final AttachmentService attachmentService;
    private final ClusterJobRunner clusterJobRunner;
    private final MeterRegistry meterRegistry;
    private final ObjectMapper objectMapper;
    private final LoggingService loggingService;

    /**
     * Used only as the page size of the pending query; values below 1 are raised to 1 in
     * processQueue.
     */
    @Value("${podcast.max-concurrent-jobs:3}")
    private int maxConcurrentJobs = 3;

    /**
     * Serves two purposes: it is the age cutoff for stuck jobs, and it sizes the cluster lease.
     */
    @Value("${podcast.job-timeout-seconds:600}")
    private long jobTimeoutSeconds = 600L;

    @Value("${podcast.openai.tts-default-host-voice:nova}")
    private String ttsDefaultHostVoice = "nova";

    @Value("${podcast.openai.tts-default-expert-voice:onyx}")
    private String ttsDefaultExpertVoice = "onyx";

    /**
     * With fixedDelay, the next run starts 5000 ms after the previous one ends, so runs on one
     * node never overlap; the first run waits 30 s after startup.
     */
    @Scheduled(
            fixedDelayString = "${podcast.worker.delayMs:5000}",
            initialDelayString = "${podcast.worker.initialDelayMs:30000}"
    )
    public void processQueue() {
        int limit = Math.max(1, maxConcurrentJobs);
        // The lease outlives a job's timeout by one minute, e.g. 600 s gives 660 s, with a floor
        // of 30 s if the timeout is set negative.
        Duration leaseTtl = Duration.ofSeconds(Math.max(30L, jobTimeoutSeconds + 60L));
        clusterJobRunner.runSingleton("podcast-jobs", leaseTtl, () -> {
            // Clears jobs left in progress by an earlier run that stopped, before any new work is
            // taken.
            markTimedOutJobs();
            List<PodcastJob> pending = podcastJobRepository.findNextByStatus(JobStatus.PENDING.value(), PageRequest.of(0, limit));
            if (pending.isEmpty()) {
                return;
            }
            for (PodcastJob job : pending) {
                long t0 = System.nanoTime();
                // Each job's errors are caught here, so one failing job does not stop the rest of
                // the batch.
                try {
                    processOne(job);
                    recordDurationSeconds(t0);
                } catch (Exception e) {
                    String reason = classifyFailureReason(e);
                    String message = compactErrorMessage(e);
                    // fail is guarded separately, so if its save throws, the duration and the
                    // original exception are still recorded.
                    try {
                        fail(job, message, reason);
                    } catch (Exception failEx) {
                        loggingService.logException(failEx);
                    }
                    recordDurationSeconds(t0);
                    loggingService.logException(e);
                }
            }
        });
    }

    /**
     * Marks as failed any in-progress job that is older than the configured timeout.
     */
    private void markTimedOutJobs() {
        // Cutoff is now minus the timeout, ten minutes back at the default 600 s; at most 200
        // stuck jobs are handled per tick.
        Date before = new Date(System.currentTimeMillis() - (jobTimeoutSeconds * 1000L));
        List<String> statuses = List.of(
                JobStatus.PROCESSING.value(),
                JobStatus.GENERATING_SCRIPT.value(),
                JobStatus.SYNTHESIZING.value(),
                JobStatus.MIXING.value()
        );
        List<PodcastJob> stuck = podcastJobRepository.findStuckJobs(statuses, before, PageRequest.of(0, 200));
        if (stuck.isEmpty()) {
            return;
        }
        for (PodcastJob job : stuck) {
            try {
                fail(job, "Job timeout", "timeout");
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
    }

    private void processOne(PodcastJob job) throws Exception {
        // An unconfigured client fails the job at once, with no status changes before it.
        if (!podcastAiClient.isConfigured()) {
            fail(job, "OpenAI is not configured", "openai_error");
            return;
        }

        update(job, JobStatus.PROCESSING, 5, "Starting...");
        update(job, JobStatus.GENERATING_SCRIPT, 10, "Generating script...");

        VoiceConfig cfg = readVoiceConfig(job.getVoiceConfigJson());
        // A missing language is passed on as null.
        String language = cfg.getLanguage() == null ? null : cfg.getLanguage().value();

        var payer = new PodcastAiClient.Payer(job.getUserId(), job.getPageId());
        meterRegistry.counter("layers_podcast_openai_calls_total", "kind", "script").increment();
        String script = podcastAiClient.generateScript(payer, job.getContentHtml(), job.getTitle(), language);
        // A blank script falls back to the title plus a period, or just "." when the title is
        // null.
        if (script == null || script.isBlank()) {
            script = (job.getTitle() == null ? "" : job.getTitle()) + ".";
        }
        update(job, JobStatus.SYNTHESIZING, 18, "Script ready, synthesizing speech...");

        List<PodcastAiClient.DialogueSegment> segments = DialogueScriptParser.parse(script);
        // If the parser finds no speaker turns, the whole script is read by the host voice.
        if (segments.isEmpty()) {
            // Fall back to reading the raw text as the host.
            segments = List.of(new PodcastAiClient.DialogueSegment(
                    PodcastAiClient.DialogueSegment.Speaker.HOST,
                    script.trim()));
        }

        String hostVoice = pickVoice(cfg.getHostVoice(), ttsDefaultHostVoice);
        String expertVoice = pickVoice(cfg.getExpertVoice(), ttsDefaultExpertVoice);
        // Counts one TTS call per segment, not one per job.
        meterRegistry.counter("layers_podcast_openai_calls_total", "kind", "tts")
                .increment(segments.size());
        byte[] mp3 = podcastAiClient.synthesizeDialogueMp3(
                payer,
                segments,
                hostVoice,
                expertVoice,
                cfg.getSpeed(),
                (done, total) -> {
                    // Maps segment progress onto 20–78 percent, between the 18 before and the 80
                    // after; e.g. 3 of 6 gives 20 + 29 = 49, and a total of 0 is treated as 1.
                    int pct = 20 + (int) Math.round((done / (double) Math.max(1, total)) * 58d);
                    update(job, JobStatus.SYNTHESIZING, pct, "Synthesizing speech... " + done + "/" + total);
                });
        // The throw reaches processQueue, and because "Empty TTS response" contains "tts", it is
        // classified as openai_error.
        if (mp3 == null || mp3.length == 0) {
            throw new IllegalStateException("Empty TTS response");
        }
        update(job, JobStatus.MIXING, 80, "Saving audio...");

        // The name depends only on the page, so each regeneration for a page gets the same file
        // name.
        String fileName = "podcast-" + job.getPageId() + ".mp3";
        InMemoryMultipartFile file = new InMemoryMultipartFile("file", fileName, "audio/mpeg", mp3);
        Attachment att = attachmentService.saveAttachmentIncremental(file, job.getPageId(), "PAGE", job.getUserId(), SYNC_API_DEVICE_ID);

        // Duration is estimated from the script's word count, not measured from the MP3.
        double durationSeconds = estimateDurationSeconds(script, cfg.getSpeed());

        // Remember the previous audio; it is deleted only after the job is marked COMPLETED.
        UUID previousAttachmentId = job.getPreviousAudioAttachmentId();

        // Update job reference to the new audio, clear the previous
        // audio pointer, and store duration + completion state.
        job.setAudioAttachmentId(att.getId());
        // Cleared here so that the completed record no longer points at the old audio, whose id is
        // kept in a local.
        job.setPreviousAudioAttachmentId(null);
        job.setDurationSeconds(durationSeconds);
        job.setErrorMessage(null);

        update(job, JobStatus.MIXING, 95, "Finalizing...");
        // Both calls save and count separately, so a finished job adds to the MIXING and COMPLETED
        // counters.
        update(job, JobStatus.COMPLETED, 100, "Podcast generated successfully");

        // Delete the previous podcast audio only after the job is marked as COMPLETED.
        if (previousAttachmentId != null) {
            // Runs only after COMPLETED is saved, so any earlier failure leaves the previous audio
            // and its pointer in place.
            deleteAttachmentBestEffort(previousAttachmentId, job.getUserId());
        }
    }

    /**
     * Failures are swallowed, so a delete error cannot turn a completed job into a failure.
     */
    private void deleteAttachmentBestEffort(UUID attachmentId, UUID userId) {
        try {
            attachmentService.deleteAttachment(attachmentId, userId, SYNC_API_DEVICE_ID);
        } catch (Exception ignored) {
            // Ignore deletion failures here; the new audio already exists and the job is completed.
        }
    }

    private void update(PodcastJob job, JobStatus status, int progress, String message) {
        job.setStatus(status.value());
        // Progress is clamped to 0–100. Each call increments the counter for its status, so
        // SYNTHESIZING counts once per progress callback.
        job.setProgress(Math.max(0, Math.min(100, progress)));
        job.setMessage(message);
        job.setUpdatedAt(new Date());
        podcastJobRepository.save(job);
        meterRegistry.counter("layers_podcast_jobs_total", "status", status.value()).increment();
    }

    private void fail(PodcastJob job, String message, String reason) {
        // Progress is left at its last value, so a failed job shows how far it got.
        job.setStatus(JobStatus.FAILED.value());
        job.setMessage(message);
        job.setErrorMessage(message);
        job.setUpdatedAt(new Date());
        podcastJobRepository.save(job);
        meterRegistry.counter("layers_podcast_jobs_total", "status", JobStatus.FAILED.value()).increment();
        meterRegistry.counter("layers_podcast_job_failures_total", "reason", normReason(reason)).increment();
    }

    private String normReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "unknown";
        }
        // Example: " Rate Limit!" becomes "rate_limit_" after trimming, lowercasing and replacing
        // each character outside a–z, 0–9 and underscore.
        String r = reason.trim().toLowerCase(Locale.ROOT);
        // keep low-cardinality
        if (r.length() > 32) {
            r = r.substring(0, 32);
        }
        // strip spaces & weird chars
        StringBuilder sb = new StringBuilder(r.length());
        for (int i = 0; i < r.length(); i++) {
            char c = r.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }

    private String compactErrorMessage(Throwable e) {
        Throwable t = e;
        // Try to extract a sensible root message.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        String msg = t.getMessage();
        if (msg == null || msg.isBlank()) {
            msg = t.getClass().getSimpleName();
        }
        // getSimpleName is empty for anonymous classes, hence the generic message.
        if (msg == null || msg.isBlank()) {
            msg = "Job failed";
        }
        msg = msg.trim();
        if (msg.length() > 220) {
            msg = msg.substring(0, 220);
        }
        return msg;
    }

    private String classifyFailureReason(Throwable e) {
        String msg = compactErrorMessage(e).toLowerCase(Locale.ROOT);

        // The first match wins, so "Storage timeout" becomes openai_error. The checks are
        // substring tests, so "chat" also matches inside longer words.
        if (msg.contains("openai") || msg.contains("tts") || msg.contains("chat") || msg.contains("timeout")
                || msg.contains("connect") || msg.contains("http_") || msg.contains("429")) {
            return "openai_error";
        }
        if (msg.contains("attachment") || msg.contains("storage") || msg.contains("s3") || msg.contains("disk")) {
            return "storage_error";
        }
        if (msg.contains("permission") || msg.contains("access")) {
            return "rbac_error";
        }
        return "unknown";
    }

    private VoiceConfig readVoiceConfig(String json) {
        if (json == null || json.isBlank()) {
            return new VoiceConfig();
        }
        try {
            // Malformed JSON silently falls back to default settings rather than failing the job.
            return objectMapper.readValue(json, VoiceConfig.class);
        } catch (Exception ignored) {
            return new VoiceConfig();
        }
    }

    /** Resolves the requested voice with a configured fallback. */
    private String pickVoice(String requested, String fallback) {
        if (requested != null && !requested.isBlank()) {
            return requested.trim();
        }
        // "nova" is the last resort when the configured fallback is blank too.
        return fallback == null || fallback.isBlank() ? "nova" : fallback.trim();
    }

    private double estimateDurationSeconds(String script, double speed) {
        if (script == null || script.isBlank()) {
            return 0d;
        }
        String[] parts = script.trim().split("\\s+");
        int words = parts.length;
        // Speed is clamped to 0.5–2.0 and NaN counts as 1.0. At 150 wpm, 300 words take 120 s at
        // speed 1.0, and 60 s at speed 3, which is clamped to 2.
        double s = Double.isNaN(speed) ? 1.0 : Math.max(0.5, Math.min(2.0, speed));
        double wpm = 150.0 * s;
        return (words / wpm) * 60.0;
    }

    private void recordDurationSeconds(long t0Nanos) {
        double sec = (System.nanoTime() - t0Nanos) / 1_000_000_000.0d;
        // Converting through seconds to whole milliseconds drops any sub-millisecond remainder.
        meterRegistry.timer("layers_podcast_job_duration_seconds").record(java.time.Duration.ofMillis((long) (sec * 1000.0d)));
    }

}
