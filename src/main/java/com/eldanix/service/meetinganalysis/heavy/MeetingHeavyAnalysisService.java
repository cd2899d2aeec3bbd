/*
 * Starts the heavy analysis of a meeting on request and reports its progress to a screen. start
 * refuses when a RUNNING row already exists or when there is no transcript or subtitles to read.
 * Otherwise it has the gate save a RUNNING row, hands runHeavyWork to the executor and returns at
 * once. The background work rebuilds the summary page, then runs the V2 trigger, and records READY
 * or FAILED with a reason code in that same row through the gate. state reads the row, or falls
 * back to the latest analysis run when there is no row.
 */
package com.eldanix.service.meetinganalysis.heavy;

import com.eldanix.model.VideoAsset;
import com.eldanix.model.heavyanalysis.MeetingHeavyAnalysisState;
import com.eldanix.repository.MeetingAnalysisRunRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.VideoSubtitleTrackRepository;
import com.eldanix.repository.heavyanalysis.MeetingHeavyAnalysisStateRepository;
import com.eldanix.service.MeetingArtifactsService;
import com.eldanix.service.meetinganalysis.MeetingAnalysisTrigger;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Запускает дорогой разбор встречи по нажатию и рассказывает, как он идёт.
 *
 * <p>{@code RUNNING} выставляет {@link
 * MeetingHeavyAnalysisGate#rememberRequestedByAPerson}; сама работа идёт в
 * отдельном исполнителе, а итог пишется в ту же строку состояния.
 */
@Service
@Profile("!desktop")
public class MeetingHeavyAnalysisService {

    private static final Logger log = LoggerFactory.getLogger(MeetingHeavyAnalysisService.class);

    /**
     * Refusal codes carried in StartOutcome.refusalCode; a null code means the start went through.
     */
    public static final String CODE_ALREADY_RUNNING = "ALREADY_RUNNING";
    public static final String CODE_NOT_READY = "NOT_READY";

    /**
     * Коды причины сбоя, которые кладутся в {@code failureReason}.
     */
    public static final String FAILURE_NO_TRANSCRIPT = "NO_TRANSCRIPT";
    public static final String FAILURE_INTERNAL_ERROR = "INTERNAL_ERROR";

    /**
     * Renders dates as ISO-8601 instant text in UTC with a trailing Z.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC);

    private final MeetingHeavyAnalysisGate gate;
    private final MeetingHeavyAnalysisStateRepository stateRepository;
    private final MeetingAnalysisRunRepository runRepository;
    private final VideoAssetRepository videoAssetRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final VideoSubtitleTrackRepository subtitleTrackRepository;
    private final MeetingArtifactsService meetingArtifactsService;
    private final MeetingAnalysisTrigger trigger;
    /**
     * The executor named meetingAnalysisExecutor runs runHeavyWork, so start returns before the
     * work runs on it.
     */
    private final TaskExecutor executor;

    public MeetingHeavyAnalysisService(MeetingHeavyAnalysisGate gate,
                                       MeetingHeavyAnalysisStateRepository stateRepository,
                                       MeetingAnalysisRunRepository runRepository,
                                       VideoAssetRepository videoAssetRepository,
                                       TranscriptRevisionRepository revisionRepository,
                                       VideoSubtitleTrackRepository subtitleTrackRepository,
                                       MeetingArtifactsService meetingArtifactsService,
                                       MeetingAnalysisTrigger trigger,
                                       @Qualifier("meetingAnalysisExecutor") TaskExecutor executor) {
        this.gate = gate;
        this.stateRepository = stateRepository;
        this.runRepository = runRepository;
        this.videoAssetRepository = videoAssetRepository;
        this.revisionRepository = revisionRepository;
        this.subtitleTrackRepository = subtitleTrackRepository;
        this.meetingArtifactsService = meetingArtifactsService;
        this.trigger = trigger;
        this.executor = executor;
    }

    /**
     * start builds it in one of two shapes: a refusal with a null state, or an accepted start with
     * a RUNNING view and a null code.
     */
    public record StartOutcome(MeetingHeavyAnalysisStateView state, String refusalCode) {
        public boolean started() {
            return refusalCode == null;
        }
    }

    /**
     * Состояние для экрана. Пока разбор идёт, запуск не предлагается.
     */
    public MeetingHeavyAnalysisStateView state(UUID videoId, UUID actorId, boolean mayStart) {
        // If a row exists, its status decides the answer, even when older analysis runs exist.
        Optional<MeetingHeavyAnalysisState> stored = stateRepository.findById(videoId);
        if (stored.isPresent()) {
            return view(stored.get(), actorId, mayStart);
        }
        // Строки состояния нет — но встречу всё равно могли уже разобрать раньше;
        // тогда смотрим на последний прогон анализа.
        boolean analysedBefore = runRepository.findTopByVideoIdOrderByStartedAtDesc(videoId)
                .filter(run -> !"FAILED".equals(run.getStatus())).isPresent();
        // Any latest run whose status is not FAILED counts as READY. With no row, the times, the
        // reason and startedByMe are empty, and mayStart passes through unchanged because nothing
        // is recorded as running.
        String status = analysedBefore ? "READY" : "NOT_STARTED";
        return new MeetingHeavyAnalysisStateView(gate.mode().name(), status, mayStart, null, null, false, null);
    }

    /**
     * Запуск из звонка. Если просившего нет или у него нет права пересобрать
     * страницу встречи, разбор ведётся от имени владельца видео, когда тот
     * известен.
     */
    public StartOutcome startRequestedInCall(UUID videoId, UUID requestedBy) {
        // The owner replaces the requester only when the requester is null or lacks the rebuild
        // right. If the owner is unknown, the original requester stays as the actor, even if it is
        // null.
        UUID actor = requestedBy;
        if (actor == null || !meetingArtifactsService.mayRebuildMeetingSummaryPage(videoId, actor)) {
            UUID owner = meetingArtifactsService.videoOwnerOf(videoId);
            if (owner != null) {
                actor = owner;
            }
        }
        return start(videoId, actor);
    }

    public StartOutcome start(UUID videoId, UUID actorId) {
        Optional<MeetingHeavyAnalysisState> stored = stateRepository.findById(videoId);
        // An existing RUNNING row refuses at once, so a second press never queues another
        // background run.
        if (stored.isPresent() && "RUNNING".equals(stored.get().getStatus())) {
            return new StartOutcome(null, CODE_ALREADY_RUNNING);
        }
        // Runs before anything is written, so a NOT_READY refusal leaves no row with startedAt.
        // For a recorded meeting in ON_DEMAND mode, the gate keeps refusing heavy stages.
        if (!hasSomethingToRead(videoId)) {
            // Без транскрипта или субтитров разбирать нечего.
            return new StartOutcome(null, CODE_NOT_READY);
        }
        // The saved row has startedAt set, so gate.allows now returns true for this video, and the
        // background stages pass without asExplicitlyRequested.
        MeetingHeavyAnalysisState saved = gate.rememberRequestedByAPerson(videoId, actorId);
        // mayStart is false here, so the accepted view always shows canStart false.
        MeetingHeavyAnalysisStateView accepted = view(saved, actorId, false);

        // Queued only after the RUNNING row is saved, so the work finds a row for finish to close.
        executor.execute(() -> runHeavyWork(videoId, actorId));
        return new StartOutcome(accepted, null);
    }

    /**
     * Пересобирает страницу встречи, затем запускает разбор V2. Сбой сборки
     * страницы закрывает разбор как {@code FAILED}; неудача V2 только пишется
     * в лог.
     */
    private void runHeavyWork(UUID videoId, UUID actorId) {
        // The page is rebuilt first. If it fails, V2 is skipped and the row closes as FAILED.
        try {
            meetingArtifactsService.rebuildMeetingSummaryPage(videoId, actorId);
        } catch (Exception e) {
            log.warn("Дорогой разбор встречи не удался. videoId={} причина={}", videoId, e.toString());
            // For example, an exception with the message "transcript not ready" closes the row
            // with NO_TRANSCRIPT.
            finish(videoId, "FAILED", failureCode(e));
            return;
        }
        // A V2 refusal or exception is only logged and never changes the outcome, because the page
        // already exists.
        try {
            MeetingAnalysisTrigger.TriggerResult result = trigger.run(videoId, actorId);
            if (!result.started()) {
                // Отказ V2 страницу не роняет — её уже собрали.
                log.info("Разбор V2 по этой встрече не пошёл, страница собрана. videoId={} причина={}",
                        videoId, result.refusal().code());
            }
        } catch (Exception e) {
            log.warn("Разбор V2 упал поверх собранной страницы. videoId={} причина={}", videoId, e.toString());
        }
        // Reached only after the page is built, so the row becomes READY whatever V2 did.
        finish(videoId, "READY", null);
    }

    /**
     * Сообщения о неготовой записи или отсутствующей записи встречи дают
     * {@code NO_TRANSCRIPT}, всё прочее — {@code INTERNAL_ERROR}.
     */
    private static String failureCode(Exception e) {
        // A null message becomes empty text and falls through to INTERNAL_ERROR. The match is
        // case-sensitive, so "Not ready" also gives INTERNAL_ERROR.
        String message = e.getMessage() == null ? "" : e.getMessage();
        if (message.contains("not ready") || message.contains("Meeting recording not found")) {
            return FAILURE_NO_TRANSCRIPT;
        }
        return FAILURE_INTERNAL_ERROR;
    }

    /**
     * If the row has disappeared, the gate writes nothing.
     */
    private void finish(UUID videoId, String status, String failureReason) {
        gate.rememberFinished(videoId, status, failureReason);
    }

    /**
     * True if the video's source attachment has an active transcript revision, or if its earliest
     * subtitle track has a non-blank payload. A later non-empty track does not count when the
     * earliest one is blank. A missing video or source attachment gives false.
     */
    private boolean hasSomethingToRead(UUID videoId) {
        VideoAsset video = videoAssetRepository.findById(videoId).orElse(null);
        if (video == null || video.getSourceAttachmentId() == null) {
            return false;
        }
        UUID sourceAttachmentId = video.getSourceAttachmentId();
        // Only the presence of an active revision matters here, not its number.
        if (revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId).isPresent()) {
            return true;
        }
        return subtitleTrackRepository.findTopBySourceAttachmentIdOrderByCreatedAtAsc(sourceAttachmentId)
                .map(track -> track.getPayload() != null && !track.getPayload().isBlank())
                .orElse(false);
    }

    /**
     * While the row is RUNNING, canStart is false even if the caller may start. startedByMe holds
     * only for a non-null actor equal to startedBy; a null actor gives false.
     */
    private MeetingHeavyAnalysisStateView view(MeetingHeavyAnalysisState state, UUID actorId, boolean mayStart) {
        boolean running = "RUNNING".equals(state.getStatus());
        return new MeetingHeavyAnalysisStateView(
                gate.mode().name(),
                state.getStatus(),
                mayStart && !running,
                iso(state.getStartedAt()),
                iso(state.getFinishedAt()),
                actorId != null && actorId.equals(state.getStartedBy()),
                state.getFailureReason()
        );
    }

    /**
     * A null date stays null, so a run that is not finished shows no finishedAt.
     */
    private static String iso(Date date) {
        return date == null ? null : ISO.format(Instant.ofEpochMilli(date.getTime()));
    }
}
