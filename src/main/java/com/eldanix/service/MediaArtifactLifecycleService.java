/*
 * Records the state of one generated artifact per source attachment and artifact type as a task
 * row. Each transition method finds that row through requireTask, creating an unsaved PENDING row
 * on first use, then sets status, outcome, timestamps and error fields and saves it in its own
 * transaction. running counts each attempt, while waiting and retry set a next attempt time that
 * due later selects on; due also returns RUNNING tasks started ten or more minutes ago.
 */
package com.eldanix.service;

import com.eldanix.model.MediaArtifactTask;
import com.eldanix.repository.MediaArtifactTaskRepository;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Neutral lifecycle boundary for generated media artifacts.
 * This service only records attempts.
 */
@Service
@RequiredArgsConstructor
public class MediaArtifactLifecycleService {
    public static final String TRANSCRIPT = "TRANSCRIPT";
    public static final String SUBTITLES = "SUBTITLES";
    public static final String CHAPTERS = "CHAPTERS";
    public static final String MEETING_SUMMARY = "MEETING_SUMMARY";
    public static final String ACTION_CANDIDATES = "ACTION_CANDIDATES";
    public static final String PORTRAITS = "PORTRAITS";
    public static final String MEETING_POSTER = "MEETING_POSTER";
    private final MediaArtifactTaskRepository repository;

    @Transactional
    public MediaArtifactTask waiting(UUID videoId, UUID sourceAttachmentId, String type, String reason) {
        MediaArtifactTask task = requireTask(videoId, sourceAttachmentId, type);
        task.setStatus("WAITING_DEPENDENCY");
        task.setOutcome(ArtifactAttemptOutcome.WAITING_DEPENDENCY.name());
        // The reason is cut to 255 characters, and the 5000 ms delay means due offers a waiting
        // task again about five seconds later.
        task.setDependencyReason(truncate(reason, 255));
        task.setNextAttemptAt(new Date(System.currentTimeMillis() + 5000));
        task.setUpdatedAt(new Date());
        return repository.save(task);
    }

    @Transactional
    public MediaArtifactTask running(UUID videoId, UUID sourceAttachmentId, String type) {
        MediaArtifactTask task = requireTask(videoId, sourceAttachmentId, type);
        Date now = new Date();
        task.setStatus("RUNNING");
        task.setOutcome(null);
        // The count grows on every call, including when a stale RUNNING task returned by due is
        // started again.
        task.setAttemptCount(task.getAttemptCount() + 1);
        task.setStartedAt(now);
        task.setCompletedAt(null);
        task.setNextAttemptAt(null);
        task.setDependencyReason(null);
        task.setLastErrorCategory(null);
        task.setLastErrorMessage(null);
        task.setUpdatedAt(now);
        return repository.save(task);
    }

    /**
     * attemptCount and startedAt are left as they were, so the row still shows how many attempts
     * it took and when the last one began.
     */
    @Transactional
    public MediaArtifactTask ready(UUID videoId, UUID sourceAttachmentId, String type) {
        MediaArtifactTask task = requireTask(videoId, sourceAttachmentId, type);
        Date now = new Date();
        task.setStatus("READY");
        task.setOutcome(ArtifactAttemptOutcome.READY.name());
        task.setCompletedAt(now);
        task.setNextAttemptAt(null);
        task.setDependencyReason(null);
        task.setLastErrorCategory(null);
        task.setLastErrorMessage(null);
        task.setUpdatedAt(now);
        return repository.save(task);
    }

    @Transactional
    public MediaArtifactTask retry(UUID videoId, UUID sourceAttachmentId, String type, Throwable error, Duration delay) {
        MediaArtifactTask task = requireTask(videoId, sourceAttachmentId, type);
        Date now = new Date();
        task.setStatus("RETRY_SCHEDULED");
        task.setOutcome(ArtifactAttemptOutcome.RETRY_SCHEDULED.name());
        // The delay is floored at one second: a 200 ms delay gives now plus 1000 ms, while a 30 s
        // delay gives now plus 30000 ms. attemptCount is kept, unlike in retryByHuman.
        task.setNextAttemptAt(new Date(now.getTime() + Math.max(1000, delay.toMillis())));
        // A null error is recorded as category UNKNOWN with a null message; otherwise the
        // exception's simple class name is the category and its message is cut to 1024 characters.
        task.setLastErrorCategory(error == null ? "UNKNOWN" : error.getClass().getSimpleName());
        task.setLastErrorMessage(truncate(error == null ? null : error.getMessage(), 1024));
        task.setUpdatedAt(now);
        return repository.save(task);
    }

    @Transactional
    public MediaArtifactTask failedPermanently(UUID videoId, UUID sourceAttachmentId, String type, Throwable error) {
        MediaArtifactTask task = requireTask(videoId, sourceAttachmentId, type);
        Date now = new Date();
        task.setStatus("FAILED_PERMANENT");
        task.setOutcome(ArtifactAttemptOutcome.TERMINAL_FAILURE.name());
        task.setNextAttemptAt(null);
        task.setCompletedAt(now);
        task.setLastErrorCategory(error == null ? "UNKNOWN" : error.getClass().getSimpleName());
        task.setLastErrorMessage(truncate(error == null ? null : error.getMessage(), 1024));
        task.setUpdatedAt(now);
        return repository.save(task);
    }

    /**
     * Clears all attempt and error state and makes the task due immediately, the same field
     * changes the admin control service applies to a task loaded by id.
     */
    @Transactional
    public MediaArtifactTask retryByHuman(UUID videoId, UUID sourceAttachmentId, String type) {
        MediaArtifactTask task = requireTask(videoId, sourceAttachmentId, type);
        Date now = new Date();
        task.setStatus("RETRY_SCHEDULED");
        task.setOutcome(ArtifactAttemptOutcome.RETRY_SCHEDULED.name());
        task.setAttemptCount(0);
        task.setNextAttemptAt(now);
        task.setStartedAt(null);
        task.setCompletedAt(null);
        task.setDependencyReason(null);
        task.setLastErrorCategory(null);
        task.setLastErrorMessage(null);
        task.setUpdatedAt(now);
        return repository.save(task);
    }

    /**
     * Takes an already loaded task instead of looking one up, and stores the reason in
     * lastErrorCategory while leaving lastErrorMessage as it was.
     */
    @Transactional
    public MediaArtifactTask parkMalformed(MediaArtifactTask task, String reason) {
        Date now = new Date();
        task.setStatus("FAILED_PERMANENT");
        task.setOutcome(ArtifactAttemptOutcome.PERMANENT_FAILURE.name());
        task.setNextAttemptAt(null);
        task.setLastErrorCategory(reason);
        task.setUpdatedAt(now);
        task.setCompletedAt(now);
        return repository.save(task);
    }

    /**
     * due never selects the FINALIZED status, so a settled task drops out of scheduling whatever
     * outcome the caller passes.
     */
    @Transactional
    public MediaArtifactTask settleAfterFinalization(MediaArtifactTask task, ArtifactAttemptOutcome outcome) {
        Date now = new Date();
        task.setStatus("FINALIZED");
        task.setOutcome(outcome.name());
        task.setNextAttemptAt(null);
        task.setCompletedAt(now);
        task.setUpdatedAt(now);
        return repository.save(task);
    }

    @Transactional(readOnly = true)
    public List<MediaArtifactTask> list(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) return List.of();
        return repository.findBySourceAttachmentIdOrderByArtifactType(sourceAttachmentId.toString());
    }

    @Transactional(readOnly = true)
    public List<MediaArtifactTask> due(String artifactType, int limit) {
        if (artifactType == null || artifactType.isBlank() || limit <= 0) return List.of();
        // Limits above 100 are capped: for limit 150 the cap is 100, and if 60 waiting or retry
        // tasks are due, the remaining 40 slots go to stale RUNNING tasks.
        int boundedLimit = Math.min(limit, 100);
        Date now = new Date();
        // Tasks due soonest come first, and the result is copied into an ArrayList so the stale
        // RUNNING tasks can be appended.
        List<MediaArtifactTask> due = new ArrayList<>(repository.findByArtifactTypeAndStatusInAndNextAttemptAtLessThanEqualOrderByNextAttemptAtAsc(
                artifactType, List.of("WAITING_DEPENDENCY", "RETRY_SCHEDULED"), now, PageRequest.of(0, boundedLimit)));
        int remaining = boundedLimit - due.size();
        // Fill the rest with RUNNING tasks that have been running longer than the stale threshold.
        if (remaining > 0) {
            // A RUNNING task counts as stale when its startedAt is at or before now minus ten
            // minutes, and the oldest starts come first.
            due.addAll(repository.findByArtifactTypeAndStatusAndStartedAtLessThanEqualOrderByStartedAtAsc(
                    artifactType, "RUNNING", new Date(now.getTime() - STALE_RUNNING_AFTER.toMillis()), PageRequest.of(0, remaining)));
        }
        return due;
    }

    private static final Duration STALE_RUNNING_AFTER = Duration.ofMinutes(10);

    /**
     * All three keys are required, but only sourceAttachmentId and type identify the row; videoId
     * is only written into a newly created task.
     */
    private MediaArtifactTask requireTask(UUID videoId, UUID sourceAttachmentId, String type) {
        if (videoId == null || sourceAttachmentId == null || type == null || type.isBlank()) {
            throw new IllegalArgumentException("videoId, sourceAttachmentId and artifact type are required");
        }
        // A new task is not saved here. The calling transition's save persists it, so an unknown
        // pair becomes a row the first time a state is recorded for it.
        return repository.findBySourceAttachmentIdAndArtifactType(sourceAttachmentId.toString(), type).orElseGet(() -> {
            Date now = new Date();
            MediaArtifactTask task = new MediaArtifactTask();
            task.setId(UUID.randomUUID().toString());
            task.setVideoId(videoId.toString());
            task.setSourceAttachmentId(sourceAttachmentId.toString());
            task.setArtifactType(type);
            task.setStatus("PENDING");
            task.setAttemptCount(0);
            task.setCreatedAt(now);
            task.setUpdatedAt(now);
            return task;
        });
    }

    private static String truncate(String value, int max) {
        // Null passes through unchanged, and strings at or under max are returned as they are.
        return value != null && value.length() > max ? value.substring(0, max) : value;
    }
}
