/*
 * Runs one full analysis of a meeting transcript. The planner splits the input segments into
 * windows, and each window goes to the AI router as its own extraction request. Findings from all
 * windows are consolidated and saved under a fresh run id. That same id ties together replacing
 * the earlier analysis, action projection, relations, the brief, the completion event and the run
 * row written by finish. Only completed windows feed the planner's list of unread ordinals, which
 * decides PARTIAL. Failures in publishing the event or in saving the run row are logged and
 * swallowed, so neither one stops run from returning its outcome.
 */
package com.eldanix.service.meetinganalysis;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.model.MeetingAnalysisRun;
import com.eldanix.repository.MeetingAnalysisRunRepository;
import com.eldanix.service.meetinganalysis.action.MeetingActionProjection;
import com.eldanix.service.meetinganalysis.ai.MeetingAiCallRecorder;
import com.eldanix.service.meetinganalysis.ai.MeetingAiClientRouter;
import com.eldanix.service.meetinganalysis.ai.MeetingAiRequest;
import com.eldanix.service.meetinganalysis.ai.MeetingAiResponse;
import com.eldanix.service.meetinganalysis.ai.MeetingAnalysisStage;
import com.eldanix.service.meetinganalysis.ai.StageModelConfig;
import com.eldanix.service.meetinganalysis.brief.MeetingBriefService;
import com.eldanix.service.meetinganalysis.consolidation.MeetingFindingConsolidationService;
import com.eldanix.service.meetinganalysis.extraction.ExtractedMeetingFinding;
import com.eldanix.service.meetinganalysis.extraction.MeetingFactExtractionPrompt;
import com.eldanix.service.meetinganalysis.extraction.MeetingFactExtractionSchema;
import com.eldanix.service.meetinganalysis.input.MeetingAnalysisInput;
import com.eldanix.service.meetinganalysis.input.MeetingAnalysisInputBuilder;
import com.eldanix.service.meetinganalysis.input.TranscriptWindow;
import com.eldanix.service.meetinganalysis.input.TranscriptWindowPlanner;
import com.eldanix.service.meetinganalysis.relation.MeetingRelationService;
import com.eldanix.service.projectcontinuity.MeetingAnalysisV2CompletedEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Прогон полного разбора одной расшифровки.
 *
 * <p>Расшифровка читается окнами: каждое окно читает ИИ со своим входом
 * {@code extraction-v2.0}, а находки всех окон сливаются в один список и
 * записываются. Затем строятся действия, связи и сводка встречи.</p>
 *
 * <p>Если хотя бы одна строка осталась непрочитанной, прогон помечается PARTIAL.</p>
 */
@Service
public class MeetingAnalysisPipeline {

    /**
     * Shared by all runs; the log carries video ids and counts, not transcript text.
     */
    private static final Logger log = LoggerFactory.getLogger(MeetingAnalysisPipeline.class);

    /**
     * All collaborators are final and set once through the constructor; only the event publisher
     * is field-injected and may stay null.
     */
    private final MeetingAnalysisInputBuilder inputBuilder;
    private final TranscriptWindowPlanner windowPlanner;
    private final MeetingAiClientRouter router;
    private final MeetingFactExtractionPrompt prompt;
    private final MeetingFactExtractionSchema schema;
    private final MeetingFindingConsolidationService consolidation;
    private final MeetingAnalysisPersistence persistence;
    private final MeetingAnalysisRunRepository runRepository;
    private final MeetingActionProjection actionProjection;
    private final MeetingRelationService relationService;
    private final MeetingBriefService briefService;

    /**
     * Издатель событий необязателен: без него разбор не ломается, только
     * предупреждает об этом в журнале.
     */
    @Autowired(required = false)
    private ApplicationEventPublisher eventPublisher;
    /**
     * Supplies the model configs for the RELATIONS and BRIEF stages, while the extraction config
     * arrives as an argument to run.
     */
    private final MeetingAnalysisProperties properties;

    public MeetingAnalysisPipeline(MeetingAnalysisInputBuilder inputBuilder,
                                   TranscriptWindowPlanner windowPlanner,
                                   MeetingAiClientRouter router,
                                   MeetingFactExtractionPrompt prompt,
                                   MeetingFactExtractionSchema schema,
                                   MeetingFindingConsolidationService consolidation,
                                   MeetingAnalysisPersistence persistence,
                                   MeetingAnalysisRunRepository runRepository,
                                   MeetingActionProjection actionProjection,
                                   MeetingRelationService relationService,
                                   MeetingBriefService briefService,
                                   MeetingAnalysisProperties properties) {
        this.inputBuilder = inputBuilder;
        this.windowPlanner = windowPlanner;
        this.router = router;
        this.prompt = prompt;
        this.schema = schema;
        this.consolidation = consolidation;
        this.persistence = persistence;
        this.runRepository = runRepository;
        this.actionProjection = actionProjection;
        this.relationService = relationService;
        this.briefService = briefService;
        this.properties = properties;
    }

    /**
     * Полный прогон от входа до итога; итог прогона записывается в реестр прогонов.
     */
    public MeetingAnalysisRunOutcome run(MeetingAnalysisInput input, StageModelConfig extractionConfig,
                                         UUID author) {
        // One id per call, reused in every window request, in save and supersede, in projection,
        // relations, brief, the event and as the primary key of the run row.
        UUID runId = UUID.randomUUID();
        // Taken before any window is planned, so the recorded duration includes every AI call.
        Date startedAt = new Date();
        // Collects human-readable notes from every branch; finish stores them joined by newlines,
        // or null when there are none.
        List<String> warnings = new ArrayList<>();

        // Пустой вход — читать нечего, прогон сразу завершается как FAILED.
        if (input.isEmpty()) {
            warnings.add("активной расшифровки нет — читать нечего");
            return finish(runId, input, startedAt, extractionConfig,
                    new MeetingAnalysisRunOutcome(runId, MeetingAnalysisRunOutcome.STATUS_FAILED,
                            0, 0, 0, 0, 0, 0, 0, List.of(), List.copyOf(warnings)));
        }

        // The extraction model name is passed to the planner along with the default policy;
        // windows are then processed strictly in the order returned.
        List<TranscriptWindow> windows =
                windowPlanner.plan(input.segments(), TranscriptWindowPlanner.WindowPolicy.defaults(),
                        extractionConfig.model());

        // Holds only windows whose answer was parsed, not truncated and not flagged as unfinished;
        // this list alone decides coverage.
        List<TranscriptWindow> completedWindows = new ArrayList<>();
        // Findings from every window that parsed at all, including truncated ones, so partial
        // answers still contribute data.
        List<ExtractedMeetingFinding> allFindings = new ArrayList<>();

        for (TranscriptWindow window : windows) {
            // The prompt version literal here must match the one finish records; the window index
            // lets each AI call be traced back to its slice of transcript.
            MeetingAiRequest request = new MeetingAiRequest(
                    MeetingAnalysisStage.EXTRACTION,
                    "extraction-v2.0",
                    prompt.instructions(input.language()),
                    prompt.input(participants(input), inputBuilder.render(window)),
                    schema.schema(),
                    "meeting_fact_extraction_v2",
                    extractionConfig,
                    runId, input.videoId(), input.transcriptRevisionId(),
                    window.index(), 1);

            // Calls are sequential, so a slow model delays every later window; failures come back
            // as a response with null parsedJson rather than as an exception.
            MeetingAiResponse response = router.call(request, MeetingAiCallRecorder.Counts.none());

            JsonNode parsed = response.parsedJson();
            if (parsed == null) {
                warnings.add("окно " + window.index() + " (строки " + window.startOrdinal() + "–"
                        + window.endOrdinal() + ") не прочитано: " + reasonOf(response));
                continue;
            }

            List<ExtractedMeetingFinding> windowFindings = schema.read(parsed);
            allFindings.addAll(windowFindings);

            // Checked before reportsMoreToRead, so a truncated answer gets the truncation warning
            // even if it also carries the flag.
            if (response.hasPartialContent()) {
                // Ответ оборван: найденное сохраняем, но окно дочитанным не считаем.
                warnings.add("окно " + window.index() + " прочитано не до конца ("
                        + response.incompleteReason() + "), найденное сохранено");
                continue;
            }
            // The model's own flag that it stopped early is treated like truncation: findings
            // kept, window not counted as completed.
            if (schema.reportsMoreToRead(parsed)) {
                warnings.add("окно " + window.index() + ": модель сообщила, что дочитала не всё");
                continue;
            }
            completedWindows.add(window);
        }

        // Computed from completed windows only, so lines covered solely by truncated or unparsed
        // windows count as unread.
        List<Integer> missing = windowPlanner.missingOrdinals(input.segments(), completedWindows);
        // Consolidation runs once over findings from all windows, not per window, so findings can
        // be merged across window boundaries.
        List<MeetingFindingConsolidationService.MergedFinding> merged = consolidation.consolidate(allFindings);
        // Save runs even when merged is empty; its written, verified and unverified counts drive
        // everything below.
        MeetingAnalysisPersistence.SaveOutcome saved = persistence.save(
                input.videoId(), input.recordingId(), runId, input.transcriptRevisionId(), merged, input.segments());
        // Новый разбор вытесняет старый, если только он не провалился целиком.
        if (!(completedWindows.isEmpty() && !windows.isEmpty() && saved.written() == 0)) {
            // Skipped only in the same case that yields FAILED below: at least one window planned,
            // none completed, nothing written. If planning returned no windows, supersession still
            // happens.
            persistence.supersede(input.videoId(), runId);
        }

        // Runs for every non-empty input regardless of status, including failed runs.
        actionProjection.project(input.videoId(), input.recordingId(),
                input.sourceAttachmentId(), runId, author);

        // Признак покрытия: полным прогон считается, только если прочитаны все строки.
        boolean partial = !missing.isEmpty();

        // Relations and the brief both read what was just saved, so they are skipped when nothing
        // was written, e.g. an EMPTY run.
        if (saved.written() > 0) {
            // Из записанных находок строим граф связей встречи.
            relationService.infer(input.videoId(), input.recordingId(), runId,
                    input.transcriptRevisionId(), properties.configFor(MeetingAnalysisStage.RELATIONS));
            // Сводка встречи; у неполного прогона помечается как неполная.
            briefService.compose(input.videoId(), input.recordingId(), runId,
                    input.transcriptRevisionId(), input.language(), partial,
                    properties.configFor(MeetingAnalysisStage.BRIEF));
        }

        // Order matters: a run with 3 windows, none completed, but 4 findings saved from a
        // truncated answer is not FAILED; with unread lines left it becomes PARTIAL.
        String status;
        if (completedWindows.isEmpty() && !windows.isEmpty() && saved.written() == 0) {
            status = MeetingAnalysisRunOutcome.STATUS_FAILED;
        } else if (!missing.isEmpty()) {
            status = MeetingAnalysisRunOutcome.STATUS_PARTIAL;
        } else if (saved.written() == 0) {
            status = MeetingAnalysisRunOutcome.STATUS_EMPTY;
        } else {
            status = MeetingAnalysisRunOutcome.STATUS_COMPLETED;
        }

        // Covered count is derived, e.g. 120 segments with 15 missing ordinals gives 105.
        MeetingAnalysisRunOutcome outcome = new MeetingAnalysisRunOutcome(
                runId, status, input.segmentCount(), input.segmentCount() - missing.size(),
                windows.size(), completedWindows.size(),
                saved.written(), saved.verified(), saved.unverified(),
                List.copyOf(missing), List.copyOf(warnings));

        // О завершении разбора сообщаем, только если что-то записалось.
        if (eventPublisher == null) {
            log.warn("Некому сообщить о завершении разбора: издатель событий отсутствует");
        }
        // The warning above is logged on every run while no publisher is present; the event itself
        // also needs written > 0 and carries the same partial flag as the brief.
        if (eventPublisher != null && saved.written() > 0) {
            try {
                log.info("Сообщаю о завершении разбора. videoId={} находок={}", input.videoId(), saved.written());
                eventPublisher.publishEvent(new MeetingAnalysisV2CompletedEvent(
                        input.videoId(), input.recordingId(), runId, input.transcriptRevisionId(),
                        input.sourceAttachmentId(), author, saved.written(), partial, new Date()));
            } catch (Exception e) {
                // Сбой уведомления не должен ронять разбор: находки уже записаны.
                log.warn("Не смог сообщить о завершении разбора: {}", e.toString());
            }
        }

        // Logged before finish, so it appears even if recording the run row fails afterwards.
        log.info("Meeting analysis V2 finished. videoId={} status={} windows={}/{} segments={}/{} findings={} verified={} unverified={}",
                input.videoId(), status,
                completedWindows.size(), windows.size(),
                outcome.coveredSegmentCount(), input.segmentCount(),
                saved.written(), saved.verified(), saved.unverified());
        // Both exits of run go through finish, so the empty-input and normal paths record a run
        // row the same way.
        return finish(runId, input, startedAt, extractionConfig, outcome);
    }

    /**
     * Builds and saves the run row from the outcome and returns the outcome unchanged, whether or
     * not the save succeeded.
     */
    private MeetingAnalysisRunOutcome finish(UUID runId, MeetingAnalysisInput input, Date startedAt,
                                             StageModelConfig config, MeetingAnalysisRunOutcome outcome) {
        try {
            MeetingAnalysisRun row = new MeetingAnalysisRun();
            row.setId(runId);
            row.setVideoId(input.videoId());
            row.setRecordingId(input.recordingId());
            row.setSourceAttachmentId(input.sourceAttachmentId());
            row.setTranscriptRevisionId(input.transcriptRevisionId());
            // Provider and model stay null when no config was passed.
            row.setProvider(config == null ? null : config.provider());
            row.setModelName(config == null ? null : config.model());
            row.setPromptVersion("extraction-v2.0");
            row.setStatus(outcome.status());
            row.setStartedAt(startedAt);
            row.setCompletedAt(new Date());
            // Completion and creation times come from two separate Date calls, so they may differ
            // by a few milliseconds.
            row.setCreatedAt(new Date());

            // Сведения о прогоне разбора
            row.setPipelineVersion("meeting-analysis-v2");
            row.setInputHash(input.inputHash());
            row.setTranscriptSegmentCount(outcome.segmentCount());
            row.setCoveredSegmentCount(outcome.coveredSegmentCount());
            row.setExtractionWindowCount(outcome.windowCount());
            row.setCompletedWindowCount(outcome.completedWindowCount());
            row.setFindingCount(outcome.findingCount());
            row.setVerifiedFindingCount(outcome.verifiedFindingCount());
            row.setUnverifiedFindingCount(outcome.unverifiedFindingCount());
            // The warnings list is stored as newline-joined text; an empty list stores null, not
            // an empty string.
            row.setWarningJson(outcome.warnings().isEmpty() ? null
                    : String.join("\n", outcome.warnings()));

            runRepository.save(row);
        } catch (Exception e) {
            // Запись прогона не должна рушить сам разбор: находки уже лежат.
            log.warn("Could not record the analysis run. videoId={} error={}", input.videoId(), e.toString());
        }
        return outcome;
    }

    /**
     * Produces one "- name" line per participant; an empty participant list yields an empty
     * string.
     */
    private static String participants(MeetingAnalysisInput input) {
        StringBuilder people = new StringBuilder();
        input.participants().forEach(p -> people.append("- ").append(p.displayName()).append('\n'));
        return people.toString();
    }

    /**
     * Precedence is refusal, then error code, then the raw response status, so a refused call
     * reports the refusal even if an error code is set.
     */
    private static String reasonOf(MeetingAiResponse response) {
        if (response.refusalReason() != null) {
            return "модель отказалась (" + response.refusalReason() + ")";
        }
        if (response.errorCode() != null) {
            return response.errorCode();
        }
        return response.status();
    }
}
