package com.eldanix.service.poster;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MediaArtifactTask;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.service.MediaArtifactLifecycleService;
import com.eldanix.service.MeetingArtifactsService;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Доводит сборку обложки до конца через очередь обработки.
 *
 * <p>Упавшая сборка встаёт в очередь повторов. Ни это, ни отсутствие обложки не меняют
 * встречу.
 *
 * <p>Сборка откладывается, пока портреты участников ещё не готовы: обложке нужны её
 * участники.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MeetingPosterCoordinator {

    /** Через сколько снова попробовать собрать обложку, если она упала. */
    private static final Duration RETRY_DELAY = Duration.ofMinutes(5);
    /** Через сколько пересмотреть обложку, пока портреты всё ещё не готовы. */
    private static final Duration WAIT_FOR_PORTRAITS_DELAY = Duration.ofMinutes(3);

    private final MediaArtifactLifecycleService lifecycleService;
    private final MeetingPosterService posterService;
    private final LiveKitRecordingRepository recordingRepository;
    /** Вешает готовую обложку на страницу встречи. */
    @Autowired(required = false)
    private MeetingArtifactsService artifactsService;

    /**
     * Ставит сборку обложки в очередь. Ничего не трогает, если обложка уже собрана или такая
     * сборка уже стоит в очереди и не провалилась окончательно.
     */
    public void enqueue(LiveKitRecording recording) {
        // Without a video id or a source attachment there is no key for the task, so the recording
        // is skipped silently.
        if (recording == null
                || recording.getVideoId() == null
                || recording.getSourceAttachmentId() == null) {
            return;
        }
        try {
            if (posterService.find(recording.getSourceAttachmentId()).isPresent()) {
                return; // Обложка уже собрана: ставить в очередь нечего.
            }
            // A permanently failed poster task does not count as queued, so enqueue can start it
            // over.
            boolean alreadyQueued = lifecycleService.list(recording.getSourceAttachmentId()).stream()
                    .anyMatch(task -> "MEETING_POSTER".equals(task.getArtifactType())
                            && !"FAILED_PERMANENT".equals(task.getStatus()));
            if (alreadyQueued) {
                return;
            }
            // The task starts as waiting. Portrait readiness is checked only later, in run.
            lifecycleService.waiting(recording.getVideoId(), recording.getSourceAttachmentId(),
                    "MEETING_POSTER",
                    "обложка ждёт портретов участников");
        } catch (Exception e) {
            // Отсутствие обложки не останавливает разбор встречи.
            log.warn("Обложка не поставлена в очередь; встреча от этого не меняется. recordingId={} ошибка={}",
                    recording.getId(), e.getMessage());
        }
    }

    /**
     * Собирает обложку — вызывается обработчиком очереди. Возвращает пустоту, если записи нет,
     * сборка упала или портреты ещё не готовы: тогда сборка откладывается на повтор.
     */
    public Optional<MeetingPosterService.Poster> run(UUID videoId, UUID sourceAttachmentId) {
        LiveKitRecording recording = recordingRepository.findBySourceAttachmentId(sourceAttachmentId).orElse(null);
        // With the recording gone there is nothing to build, so the task is closed as ready
        // instead of retried forever.
        if (recording == null) {
            lifecycleService.ready(videoId, sourceAttachmentId, "MEETING_POSTER");
            return Optional.empty();
        }

        // This check comes before running, so a task waiting for portraits never shows as running.
        // It is polled again every 3 minutes.
        if (!portraitsSettled(sourceAttachmentId)) {
            lifecycleService.retry(videoId, sourceAttachmentId, "MEETING_POSTER",
                    new IllegalStateException("портреты участников ещё не готовы"), WAIT_FOR_PORTRAITS_DELAY);
            return Optional.empty();
        }

        lifecycleService.running(videoId, sourceAttachmentId, "MEETING_POSTER");
        try {
            // An empty poster still ends as ready. Only a runtime exception leads to a retry after
            // 5 minutes.
            Optional<MeetingPosterService.Poster> poster = posterService.build(recording);
            if (poster.isPresent()) {
                // Page update failures are swallowed inside, so they cannot turn a built poster
                // into a retry.
                showPosterOnPage(sourceAttachmentId);
            }
            lifecycleService.ready(videoId, sourceAttachmentId, "MEETING_POSTER");
            return poster;
        } catch (RuntimeException e) {
            lifecycleService.retry(videoId, sourceAttachmentId, "MEETING_POSTER",
                    e, RETRY_DELAY);
            return Optional.empty();
        }
    }

    /**
     * Вешает готовую обложку на страницу встречи.
     *
     * <p>Обложка к этому месту уже собрана, поэтому сбой здесь только пишется в журнал.
     */
    private void showPosterOnPage(UUID sourceAttachmentId) {
        // The service is an optional bean. Without it the poster is built but not shown on the
        // page.
        if (artifactsService == null) {
            return; // Сервис артефактов встречи не подключён.
        }
        try {
            artifactsService.applyPosterToSummaryPage(sourceAttachmentId);
        } catch (Exception e) {
            log.warn("Обложка собрана, но на страницу не встала. sourceAttachmentId={} тип={} ошибка={}",
                    sourceAttachmentId, e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Готовы ли портреты участников.
     *
     * <p>Считаются и готовые, и окончательно проваленные. Если задачи портретов нет вовсе,
     * ждать нечего, и обложка может идти.
     */
    private boolean portraitsSettled(UUID sourceAttachmentId) {
        for (MediaArtifactTask task : lifecycleService.list(sourceAttachmentId)) {
            // Only the first PORTRAITS task in the list decides. Any later ones are never looked
            // at.
            if (!"PORTRAITS".equals(task.getArtifactType())) {
                continue;
            }
            // READY and FAILED_PERMANENT both count as settled. Any other status keeps the poster
            // waiting.
            return "READY".equals(task.getStatus())
                    || "FAILED_PERMANENT".equals(task.getStatus());
        }
        // With no portrait task at all there is nothing to wait for.
        return true;
    }
}
