package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.model.MediaArtifactTask;
import com.eldanix.repository.MediaArtifactTaskRepository;
import com.eldanix.repository.VideoChapterRepository;
import com.eldanix.repository.VideoSubtitleTrackRepository;
import com.eldanix.service.MediaArtifactLifecycleService;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("!desktop")
public class MediaArtifactStrandedTaskSweeper {

    private static final Logger log = LoggerFactory.getLogger(MediaArtifactStrandedTaskSweeper.class);

    /**
     * Artifact types the sweep queries; artifactExists treats every type except CHAPTERS as a
     * subtitle track.
     */
    static final List<String> AUTOGEN_TYPES = List.of("TRANSCRIPT", "SUBTITLES", "CHAPTERS");
    /**
     * Only tasks in these two statuses are selected; other statuses are never settled by this
     * class.
     */
    static final List<String> PENDING_STATUSES = List.of(
            "RETRY_SCHEDULED",
            "WAITING_DEPENDENCY"
    );

    private final MediaArtifactTaskRepository repository;
    private final MediaArtifactLifecycleService lifecycle;
    private final JdbcTemplate jdbc;
    private final DbLeaseService leases;
    private final VideoSubtitleTrackRepository subtitles;
    private final VideoChapterRepository chapters;

    /**
     * The default 25200000 ms is seven hours, the same as the initializer; sweepOnce clamps it to
     * at least one minute.
     */
    @Value("${media.artifact.stranded.after-ms:25200000}")
    private long strandedAfterMs = 7 * 60 * 60_000L;

    /**
     * Attempt ceiling, used only when no durable row exists; values below 1 act as 1.
     */
    @Value("${media.artifact.stranded.max-attempts:5}")
    private int maxAttempts = 5;

    /**
     * The default 259200000 ms is three days; abandoned uses the larger of this and
     * strandedAfterMs.
     */
    @Value("${media.artifact.stranded.give-up-after-ms:259200000}")
    private long giveUpAfterMs = 3 * 24 * 3_600_000L;

    public MediaArtifactStrandedTaskSweeper(MediaArtifactTaskRepository repository,
                                            MediaArtifactLifecycleService lifecycle,
                                            JdbcTemplate jdbc,
                                            DbLeaseService leases,
                                            VideoSubtitleTrackRepository subtitles,
                                            VideoChapterRepository chapters) {
        this.repository = repository;
        this.lifecycle = lifecycle;
        this.jdbc = jdbc;
        this.leases = leases;
        this.subtitles = subtitles;
        this.chapters = chapters;
    }

    @Scheduled(
            initialDelayString = "${media.artifact.stranded.initial-delay-ms:120000}",
            fixedDelayString = "${media.artifact.stranded.fixed-delay-ms:3600000}"
    )
    public void sweep() {
        // An empty lease means another holder is sweeping, so this tick returns without touching
        // any task.
        Optional<DbLeaseService.Lease> lease = leases.tryAcquire("media-artifact-stranded-sweep", Duration.ofMinutes(30));
        if (lease.isEmpty()) {
            return;
        }
        try {
            int settled = sweepOnce(200);
            if (settled > 0) {
                log.warn("[MediaArtifactStrandedTaskSweeper] settled stranded artifact tasks: {}", settled);
            }
        } catch (Exception e) {
            log.warn("[MediaArtifactStrandedTaskSweeper] sweep failed: {}", e.toString());
        } finally {
            // Runs on every path, including after the catch has logged a sweep failure.
            leases.release(lease.get());
        }
    }

    int sweepOnce(int limit) {
        // With the default seven hours, only tasks whose nextAttemptAt lies more than seven hours
        // in the past qualify.
        Date cutoff = new Date(System.currentTimeMillis() - Math.max(60_000L, strandedAfterMs));
        List<MediaArtifactTask> stranded = repository
                .findByArtifactTypeInAndStatusInAndNextAttemptAtLessThanOrderByNextAttemptAtAsc(
                        AUTOGEN_TYPES, PENDING_STATUSES, cutoff, PageRequest.of(0, Math.max(1, limit)));
        int settled = 0;
        for (MediaArtifactTask task : stranded) {
            // The per-task try keeps one bad task from stopping the rest of the batch, for example
            // an id that makes UUID.fromString throw.
            try {
                if (settle(task)) {
                    settled++;
                }
            } catch (Exception e) {
                log.warn("[MediaArtifactStrandedTaskSweeper] task {} not settled: {}", task.getId(), e.toString());
            }
        }
        return settled;
    }

    /**
     * Returns true when the task reaches a final state and false when it stays pending. The checks
     * run in a fixed order, so a durable success is tried before attempt count, dependency and
     * age.
     */
    private boolean settle(MediaArtifactTask task) {
        UUID videoId = UUID.fromString(task.getVideoId());
        UUID sourceId = UUID.fromString(task.getSourceAttachmentId());
        String type = task.getArtifactType();
        Map<String, Object> durable = durableRow(sourceId, type);
        // String.valueOf turns a null status column into the text "null", which matches none of
        // the checks below.
        String status = durable == null ? null : String.valueOf(durable.get("status"));

        // A DONE row counts only if the ready artifact is also present; DONE without it falls
        // through to the failure and age checks.
        if ("DONE".equals(status) && artifactExists(sourceId, type)) {
            lifecycle.ready(videoId, sourceId, type);
            return true;
        }
        // Example: with maxAttempts 5 and no durable row, a task at attemptCount 5 fails with
        // ATTEMPTS_EXHAUSTED. A FAILED row passes its error_message instead, or ATTEMPTS_EXHAUSTED
        // when that column is null.
        if ("FAILED".equals(status) || (durable == null && task.getAttemptCount() >= Math.max(1, maxAttempts))) {
            Object message = durable == null ? null : durable.get("error_message");
            lifecycle.failedPermanently(videoId, sourceId, type,
                    new IllegalStateException(message == null ? "ATTEMPTS_EXHAUSTED" : String.valueOf(message)));
            return true;
        }
        // Chapters depend on transcription: once both transcript and subtitles failed, chapters can never run.
        if ("CHAPTERS".equals(type) && transcriptionFailed(sourceId)) {
            lifecycle.failedPermanently(videoId, sourceId, type,
                    new IllegalStateException("TRANSCRIPT_FAILED"));
            return true;
        }
        // Last cutoff, for tasks that are neither done, failed, nor blocked by failed
        // transcription.
        if (abandoned(task)) {
            lifecycle.failedPermanently(videoId, sourceId, type,
                    new IllegalStateException("STRANDED_RETRY_ABANDONED"));
            return true;
        }
        // Still pending: touch the video's updated_at and leave the task for a later sweep.
        jdbc.update("UPDATE video_asset SET updated_at = ? WHERE id = ?", Timestamp.from(Instant.now()), videoId.toString());
        // False leaves the task out of sweepOnce's settled count.
        return false;
    }

    /**
     * Only CHAPTERS is checked against chapters; TRANSCRIPT and SUBTITLES both look for a ready
     * subtitle track.
     */
    private boolean artifactExists(UUID sourceId, String type) {
        if ("CHAPTERS".equals(type)) {
            return chapters.existsReadyBySourceAttachmentId(sourceId);
        }
        return subtitles.existsReadyBySourceAttachmentId(sourceId);
    }

    private boolean abandoned(MediaArtifactTask task) {
        // Falls back to updatedAt when createdAt is missing; with neither date, the task is never
        // abandoned.
        Date since = task.getCreatedAt() != null ? task.getCreatedAt() : task.getUpdatedAt();
        // Example: for a task created at T, the defaults give max(7 h, 3 days), so the task is
        // abandoned once T plus three days has passed.
        return since != null && since.getTime() + Math.max(strandedAfterMs, giveUpAfterMs) < System.currentTimeMillis();
    }

    private boolean transcriptionFailed(UUID sourceId) {
        // Returns false at the first type whose newest row is missing or not FAILED, so both types
        // must have failed.
        for (String type : List.of("TRANSCRIPT", "SUBTITLES")) {
            Map<String, Object> row = durableRow(sourceId, type);
            if (row == null || !"FAILED".equals(String.valueOf(row.get("status")))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rows are ordered by created_at descending, so the first row is the newest attempt for this
     * attachment and type.
     */
    private Map<String, Object> durableRow(UUID sourceId, String type) {
        List<Map<String, Object>> rows = jdbc.queryForList(
                "SELECT status, error_message FROM video_ai_autogen_task WHERE source_attachment_id = ? AND task_type = ? ORDER BY created_at DESC",
                sourceId.toString(), type);
        // Null when the attachment has no durable row of this type.
        return rows.isEmpty() ? null : rows.get(0);
    }
}
