/*
 * Starts meeting analysis for a video, either synchronously through run or queued on an executor
 * through runInBackground, and can also rebuild the meeting summary page without analysing. A run
 * passes its gates in order: analysis enabled, extraction stage serviceable, video present, source
 * attachment set, and transcript input buildable. The first gate that fails yields a Refusal
 * carrying a code. The recording is found by matching the video's source attachment id, and it
 * supplies the recording id, the duration and the summary page id. When the optional
 * heavy-analysis gate bean exists, background runs record a person's request before queuing and
 * the final status afterwards.
 */
package com.eldanix.service.meetinganalysis;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.meetinganalysis.ai.MeetingAiClientRouter;
import com.eldanix.service.meetinganalysis.ai.MeetingAnalysisStage;
import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisGate;
import com.eldanix.service.meetinganalysis.input.MeetingAnalysisInput;
import com.eldanix.service.meetinganalysis.input.MeetingAnalysisInputBuilder;
import com.eldanix.service.meetinganalysis.input.MeetingAnalysisParticipant;
import com.eldanix.service.meetinganalysis.page.MeetingAnalysisV2PageComposer;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Оркестратор запуска анализа встречи.
 *
 * <p>Проверяет, что анализ на узле включён и модель для стадии извлечения
 * настроена, что видео существует и у него есть активная расшифровка, затем
 * прогоняет конвейер и пересобирает страницу итогов встречи.
 */
@Service
public class MeetingAnalysisTrigger {

    private static final Logger log = LoggerFactory.getLogger(MeetingAnalysisTrigger.class);

    private final MeetingAnalysisProperties properties;
    /**
     * Executes the analysis itself; run passes it the built input, the extraction stage config and
     * the resolved author.
     */
    private final MeetingAnalysisPipeline pipeline;
    private final MeetingAnalysisInputBuilder inputBuilder;
    private final VideoAssetRepository videoAssetRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final MeetingAnalysisV2PageComposer pageComposer;
    /**
     * Background pool for runInBackground; the constructor parameter's qualifier picks this
     * executor bean.
     */
    @Qualifier("meetingAnalysisExecutor")
    private final TaskExecutor analysisExecutor;

    /**
     * Optional bean; when it is null, background runs leave no request or finish status anywhere.
     */
    @Autowired(required = false)
    private MeetingHeavyAnalysisGate heavyAnalysisGate;

    /**
     * Готовность к запуску: либо свойства целиком готовы, либо анализ включён и
     * маршрутизатор моделей может обслужить стадию извлечения.
     */
    public boolean canRun() {
        // Properties alone may declare readiness; only otherwise does the check fall back to the
        // stage router.
        if (properties.canRun()) {
            return true;
        }
        // The router is an optional field-injected bean, so a null router means not ready unless
        // the properties already said so.
        return properties.isEnabled()
                && stageRouter != null
                && stageRouter.canServe(properties.configFor(MeetingAnalysisStage.EXTRACTION));
    }
    /** Маршрутизатор моделей по стадиям анализа. */
    @Autowired(required = false)
    private MeetingAiClientRouter stageRouter;

    public MeetingAnalysisTrigger(MeetingAnalysisProperties properties, MeetingAnalysisPipeline pipeline,
            MeetingAnalysisInputBuilder inputBuilder, VideoAssetRepository videoAssetRepository,
            LiveKitRecordingRepository recordingRepository, MeetingAnalysisV2PageComposer pageComposer,
            @Qualifier("meetingAnalysisExecutor") TaskExecutor analysisExecutor) {
        this.properties = properties;
        this.pipeline = pipeline;
        this.inputBuilder = inputBuilder;
        this.videoAssetRepository = videoAssetRepository;
        this.recordingRepository = recordingRepository;
        this.pageComposer = pageComposer;
        this.analysisExecutor = analysisExecutor;
    }

    /** Почему запуск отклонён. */
    public record Refusal(String code, String message) {}

    /** Итог запуска: либо результат прогона, либо отказ. */
    public record TriggerResult(MeetingAnalysisRunOutcome outcome, Refusal refusal) {
        /**
         * True whenever no refusal is set, including the result runInBackground returns, which
         * carries no outcome.
         */
        public boolean started() { return refusal == null; }
    }

    /**
     * Пересобрать страницу итогов встречи по уже имеющимся результатам, без
     * нового прогона анализа.
     */
    public MeetingAnalysisV2PageComposer.ComposeOutcome composeOnly(UUID videoId, UUID actorId) {
        Optional<VideoAsset> video = videoAssetRepository.findById(videoId);
        // A video without a source attachment is reported the same way as a missing one, because
        // the recording cannot be matched without that id.
        if (video.isEmpty() || video.get().getSourceAttachmentId() == null) {
            return new MeetingAnalysisV2PageComposer.ComposeOutcome(false, 0, 0, "видео не найдено");
        }
        UUID sourceAttachmentId = video.get().getSourceAttachmentId();
        // Scans every recording and takes the first one whose source attachment id equals the
        // video's. Equals is called on the non-null id, so recordings with a null id never match.
        LiveKitRecording recording = recordingRepository.findAll().stream()
                .filter(r -> sourceAttachmentId.equals(r.getSourceAttachmentId()))
                .findFirst().orElse(null);
        // Without a matching recording or a summary page id there is nothing to rebuild, so a
        // failed outcome is returned and the composer is not called.
        if (recording == null || recording.getSummaryPageId() == null) {
            return new MeetingAnalysisV2PageComposer.ComposeOutcome(false, 0, 0,
                    "у встречи нет страницы итогов");
        }
        return pageComposer.compose(videoId, recording.getSummaryPageId(), actorId);
    }

    /**
     * Запустить анализ в фоне. Ворота (включено, настроено, видео есть)
     * проверяются сразу и при отказе возвращается причина; сам прогон уходит в
     * пул {@code analysisExecutor}, а его завершение или сбой отмечаются в
     * воротах тяжёлого анализа, если они есть.
     */
    public TriggerResult runInBackground(UUID videoId, UUID actorId) {
        if (!properties.isEnabled()) {
            return refuse("ERR_NOT_ENABLED", "Анализ V2 на этом узле выключен");
        }
        if (!canRun()) {
            return refuse("ERR_NOT_CONFIGURED",
                    "Анализ V2 включён, но модель для стадии извлечения не настроена на этом узле");
        }
        // Only existence is checked here; the source-attachment and transcript gates are reached
        // only inside the queued run.
        if (videoAssetRepository.findById(videoId).isEmpty()) {
            return refuse("ERR_NOT_FOUND", "Видео не найдено");
        }
        // Запуск инициирован человеком; отмечаем это до начала фонового прогона.
        if (heavyAnalysisGate != null) {
            // Recorded before the task is queued, so the request is noted even if the background
            // run fails at once.
            heavyAnalysisGate.rememberRequestedByAPerson(videoId, actorId);
        }
        // The task calls run, which repeats every gate. A refusal that arises only there, such as
        // a missing transcript, becomes a FAILED status without an exception.
        analysisExecutor.execute(() -> {
            try {
                TriggerResult result = run(videoId, actorId);
                if (heavyAnalysisGate != null) {
                    // READY means run returned without a refusal; any refusal is recorded as
                    // FAILED with no reason code.
                    heavyAnalysisGate.rememberFinished(videoId, result.started() ? "READY" : "FAILED", null);
                }
            } catch (Exception e) {
                if (heavyAnalysisGate != null) {
                    heavyAnalysisGate.rememberFinished(videoId, "FAILED", "INTERNAL_ERROR");
                }
                // Exceptions are logged and swallowed so nothing propagates out of the executor
                // thread.
                log.warn("Разбор встречи в фоне не удался. videoId={} причина={}", videoId, e.toString());
            }
        });
        // Returned immediately with neither outcome nor refusal; the actual result is visible only
        // through the gate.
        return new TriggerResult(null, null);
    }

    /**
     * Synchronous run that applies all gates and returns either the pipeline outcome or the first
     * refusal.
     */
    public TriggerResult run(UUID videoId, UUID actorId) {
        if (!properties.isEnabled()) {
            return refuse("ERR_NOT_ENABLED", "Анализ V2 на этом узле выключен");
        }
        if (!canRun()) {
            return refuse("ERR_NOT_CONFIGURED",
                    "Анализ V2 включён, но модель для стадии извлечения не настроена на этом узле");
        }

        Optional<VideoAsset> video = videoAssetRepository.findById(videoId);
        if (video.isEmpty()) {
            return refuse("ERR_NOT_FOUND", "Видео не найдено");
        }
        UUID sourceAttachmentId = video.get().getSourceAttachmentId();
        if (sourceAttachmentId == null) {
            return refuse("ERR_NO_SOURCE", "У видео нет исходного вложения — читать нечего");
        }

        LiveKitRecording recording = recordingRepository.findAll().stream()
                .filter(r -> sourceAttachmentId.equals(r.getSourceAttachmentId()))
                .findFirst().orElse(null);
        // With no recording, the recording id is null and the duration is 0. Otherwise seconds
        // become milliseconds, so 90 seconds gives 90000. Calling longValue before multiplying
        // keeps the arithmetic in long.
        Optional<MeetingAnalysisInput> input = inputBuilder.build(
                videoId,
                recording == null ? null : recording.getId(),
                sourceAttachmentId,
                recording == null || recording.getDurationSec() == null
                        ? 0
                        : recording.getDurationSec().longValue() * 1000L,
                participants());
        // An empty input is treated as having no active transcript, and the pipeline is not run.
        if (input.isEmpty()) {
            return refuse("ERR_NO_TRANSCRIPT", "Активной расшифровки нет — анализировать нечего");
        }

        log.info("Meeting analysis V2 starting. videoId={} segments={} revision={}",
                videoId, input.get().segmentCount(), input.get().transcriptRevisionId());
        // A null actor falls back to the video owner; the same author goes to both the pipeline
        // and the page composer.
        UUID author = actorId != null ? actorId : video.get().getOwnerId();
        MeetingAnalysisRunOutcome outcome = pipeline.run(
                input.get(),
                properties.configFor(MeetingAnalysisStage.EXTRACTION),
                author);
        // После прогона пересобираем страницу итогов встречи, если она есть.
        if (recording != null && recording.getSummaryPageId() != null) {
            // The compose result is not returned; the caller gets only the pipeline outcome.
            pageComposer.compose(videoId, recording.getSummaryPageId(), author);
        }
        return new TriggerResult(outcome, null);
    }

    /** Участники встречи пока не передаются; список всегда пуст. */
    private static List<MeetingAnalysisParticipant> participants() {
        return List.of();
    }

    private static TriggerResult refuse(String code, String message) {
        return new TriggerResult(null, new Refusal(code, message));
    }
}
