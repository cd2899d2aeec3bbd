/*
 * Turns a finished meeting-analysis event into a continuity run: a run row is stored first, then a
 * communication frame is built, validated, and saved along with participant intents. Once a frame
 * is saved with no validation problems and enough evidence, optional stages run in order: activity
 * structure, thread discovery, project matching, then change proposals and value observations for
 * confirmed project links. Each optional stage catches its own exceptions, so a later failure
 * never removes what earlier steps stored. The single run entity is shared by every step and saved
 * again by finish with the final status.
 */
package com.eldanix.service.projectcontinuity;

import com.eldanix.model.projectcontinuity.MeetingCommunicationFrame;
import com.eldanix.model.projectcontinuity.MeetingParticipantIntent;
import com.eldanix.model.projectcontinuity.MeetingProjectLink;
import com.eldanix.model.projectcontinuity.ProjectContinuityRun;
import com.eldanix.repository.projectcontinuity.MeetingCommunicationFrameRepository;
import com.eldanix.repository.projectcontinuity.MeetingParticipantIntentRepository;
import com.eldanix.repository.projectcontinuity.MeetingProjectLinkRepository;
import com.eldanix.repository.projectcontinuity.ProjectContinuityRunRepository;
import com.eldanix.service.MeetingWorkspaceResolver;
import com.eldanix.service.projectcontinuity.activity.ActivityStructureService;
import com.eldanix.service.projectcontinuity.delta.ProjectDeltaService;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;
import com.eldanix.service.projectcontinuity.domain.ContinuityReviewStatus;
import com.eldanix.service.projectcontinuity.domain.MeetingProjectLinkStatus;
import com.eldanix.service.projectcontinuity.frame.CommunicationFrame;
import com.eldanix.service.projectcontinuity.frame.CommunicationFrameService;
import com.eldanix.service.projectcontinuity.frame.CommunicationFrameValidator;
import com.eldanix.service.projectcontinuity.matching.ProjectMatchingService;
import com.eldanix.service.projectcontinuity.thread.ActivityThreadDiscoveryService;
import com.eldanix.service.projectcontinuity.value.ProjectValueObservationService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Оркестратор слоя: принимает итог встречи, ведёт прогон и сохраняет рамку.
 *
 * <p>Прогон записывается в базу до начала работы стадий и обновляется при завершении,
 * так что оборванный прогон остаётся видимым, а не исчезает.
 *
 * <p>В живом режиме прогон завершается ожиданием проверки проектом, в теневом — просто
 * завершается.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProjectContinuityPipeline {

    /** Прогон начат. */
    public static final String STATUS_STARTED = "STARTED";
    /** Рамка собрана и сохранена, дальше — проверка проектом. */
    public static final String STATUS_WAITING_PROJECT_REVIEW = "WAITING_PROJECT_REVIEW";
    /** Теневой режим: прогон дошёл до конца. */
    public static final String STATUS_COMPLETED = "COMPLETED";
    /** Рамка не прошла проверку; сохранена вместе с числом замечаний. */
    public static final String STATUS_PARTIAL = "PARTIAL";
    /** Рамку не получилось построить или сохранить. */
    public static final String STATUS_FAILED = "FAILED";
    /** Стенограммы или тезисов не хватило — и это нормальный ответ, не сбой. */
    public static final String STATUS_INSUFFICIENT_EVIDENCE = "INSUFFICIENT_EVIDENCE";

    /**
     * Run mode is read from properties.isShadow() when the run starts, and the same flag later
     * chooses the final status of a successful run.
     */
    public static final String MODE_SHADOW = "SHADOW";
    public static final String MODE_LIVE = "LIVE";

    /**
     * The four final fields are required constructor dependencies. The frame service both builds
     * the frame and serialises every JSON column.
     */
    private final ProjectContinuityProperties properties;
    private final ProjectContinuityRunRepository runRepository;
    private final MeetingCommunicationFrameRepository frameRepository;
    private final CommunicationFrameService frameService;

    /**
     * These beans are optional and stay null when absent. Every use checks for null, so a missing
     * bean skips its stage instead of failing the run.
     */
    @Autowired(required = false) private MeetingParticipantIntentRepository intentRepository;
    @Autowired(required = false) private ActivityStructureService activityStructure;
    @Autowired(required = false) private ActivityThreadDiscoveryService threadDiscovery;
    @Autowired(required = false) private MeetingWorkspaceResolver workspaceResolver;
    @Autowired(required = false) private ProjectMatchingService projectMatching;
    @Autowired(required = false) private ProjectDeltaService projectDelta;
    @Autowired(required = false) private ProjectValueObservationService valueObservations;
    @Autowired(required = false) private MeetingProjectLinkRepository projectLinks;

    /**
     * Returns the run as stored by finish with its final status. A null or empty frame result, a
     * failed validation, or an insufficient-evidence frame ends the run before any optional stage
     * runs. Only a frame that passes both checks goes on to the later stages.
     */
    public ProjectContinuityRun run(MeetingAnalysisV2CompletedEvent event) {
        Date now = new Date();
        ProjectContinuityRun run = new ProjectContinuityRun();
        run.setId(UUID.randomUUID());
        run.setVideoId(event.videoId());
        run.setRecordingId(event.recordingId());
        run.setMeetingAnalysisRunId(event.analysisRunId());
        run.setTranscriptRevisionId(event.transcriptRevisionId());
        run.setPipelineVersion("project-continuity-v1");
        // The shadow flag is read here and again at the end, so both reads use the same property.
        run.setRunMode(properties.isShadow() ? MODE_SHADOW : MODE_LIVE);
        run.setStatus(STATUS_STARTED);
        run.setStartedBy(event.actorId());
        // Рабочее пространство встречи. Не определилось — прогон продолжается без него.
        if (workspaceResolver != null) {
            try {
                // If resolution throws, workspaceId stays unset. The thread-discovery and matching
                // stages resolve the workspace again themselves and catch their own failures.
                run.setWorkspaceId(workspaceResolver.resolveForAttachment(event.sourceAttachmentId()));
            } catch (Exception ex) {
                log.warn("Рабочее пространство встречи не определилось: {}", ex.toString());
            }
        }
        run.setStartedAt(now);
        run.setCreatedAt(now);
        // This save sits outside the try block, so if it throws, the exception leaves run() and no
        // FAILED status is written.
        runRepository.save(run);

        try {
            CommunicationFrameService.Result result = frameService.build(event);
            // No frame was produced, so nothing is stored. A null warnings count leaves
            // warningJson untouched.
            if (result == null || result.frame() == null) {
                return finish(run, STATUS_INSUFFICIENT_EVIDENCE, null);
            }
            // Validation checks the frame against the finding ids the build step reported as
            // known.
            List<CommunicationFrameValidator.Problem> problems =
                    CommunicationFrameValidator.validate(result.frame(), result.knownFindingIds());
            if (!problems.isEmpty()) {
                log.warn("Рамка не прошла проверку. videoId={} замечаний={} первое={}",
                        event.videoId(), problems.size(), problems.get(0).reason());
                // The partial frame is still stored. The run records only the number of problems:
                // three problems give warningJson "3". All optional stages are skipped.
                saveFrame(run, event, result.frame(), STATUS_PARTIAL, problems);
                return finish(run, STATUS_PARTIAL, problems.size());
            }
            // The insufficiency check runs only after validation has passed. Such a frame is
            // saved, and the run gets warningJson "0".
            if (CommunicationFrameValidator.isInsufficient(result.frame())) {
                saveFrame(run, event, result.frame(), STATUS_INSUFFICIENT_EVIDENCE, List.of());
                return finish(run, STATUS_INSUFFICIENT_EVIDENCE, 0);
            }
            // The frame row is marked COMPLETED in both modes. Only the run status differs between
            // shadow and live.
            saveFrame(run, event, result.frame(), STATUS_COMPLETED, List.of());
            // Структуру действия достраиваем сразу после рамки и из тех же тезисов —
            // изолированно: сбой здесь не мешает рамке, которая уже сохранена.
            try {
                // A non-null skippedBecause means the service declined to run; that is logged at
                // info level, not as a failure.
                if (activityStructure != null) {
                    ActivityStructureService.Outcome described =
                            activityStructure.describe(event, run.getId(), result.bundle());
                    if (described.skippedBecause() != null) {
                        log.info("Структура действия пропущена: {}", described.skippedBecause());
                    } else {
                        log.info("Структура действия по встрече. videoId={} рамок={} отброшено={}",
                                event.videoId(), described.framesSaved(), described.dropped());
                    }
                }
            } catch (Exception ex) {
                log.warn("Разбор структуры действия не состоялся: {}", ex.toString());
            }
            // Сразу после структуры — поиск направлений. Изолированно в том же смысле:
            // сбой не мешает рамке, структуре и намерениям, которые уже сохранены.
            try {
                // Thread discovery needs both beans. If the repeated workspace resolution throws,
                // the catch below absorbs it.
                if (threadDiscovery != null && workspaceResolver != null) {
                    UUID workspaceId = workspaceResolver.resolveForAttachment(event.sourceAttachmentId());
                    ActivityThreadDiscoveryService.Outcome discovered =
                            threadDiscovery.discover(event, run.getId(), result.bundle(), workspaceId);
                    log.info("Направления по встрече. videoId={} затронуто={} новых={}",
                            event.videoId(), discovered.threadsTouched(), discovered.threadsCreated());
                }
            } catch (Exception ex) {
                log.warn("Поиск направлений не состоялся: {}", ex.toString());
            }
            // Сопоставление с проектами. Изолированно по тому же принципу: то, что уже
            // сохранено, от ошибки здесь не страдает.
            try {
                // Matching uses the same workspace lookup and the same bundle as thread discovery.
                if (projectMatching != null && workspaceResolver != null) {
                    UUID workspaceId = workspaceResolver.resolveForAttachment(event.sourceAttachmentId());
                    ProjectMatchingService.Outcome matched =
                            projectMatching.match(event, run.getId(), result.bundle(), workspaceId);
                    if (matched.skippedBecause() != null) {
                        log.info("Сопоставление с проектами пропущено: {}", matched.skippedBecause());
                    } else {
                        log.info("Проекты по встрече. videoId={} предложено связей={} предложений завести={} находок без места={}",
                                event.videoId(), matched.linksProposed(), matched.suggestions(), matched.unassigned());
                    }
                }
            } catch (Exception ex) {
                log.warn("Сопоставление с проектами не состоялось: {}", ex.toString());
            }
            // Предложения изменений. Только по подтверждённым связям.
            try {
                // Both the delta service and the link repository must be present, otherwise no
                // proposals or value observations are made.
                if (projectDelta != null && projectLinks != null) {
                    int projects = 0;
                    int proposed = 0;
                    // Links are loaded for the whole video. Only non-null links whose stored
                    // status equals the CONFIRMED enum name are used.
                    for (MeetingProjectLink link : projectLinks.findByVideoId(event.videoId())) {
                        if (link == null || !MeetingProjectLinkStatus.CONFIRMED.name().equals(link.getLinkStatus())) {
                            continue;
                        }
                        ProjectDeltaService.Outcome outcome = projectDelta.propose(
                                event, run.getId(), link.getProjectId(), link.getId(), result.bundle());
                        // These counters feed the summary log. For example, two confirmed links
                        // proposing 3 and 1 changes give projects=2 and proposed=4. If propose
                        // throws, the outer catch ends the loop for any links that remain.
                        projects++;
                        proposed += outcome.changesProposed();
                        // Слепки ценности — того же проекта, той же рамки и тех же тезисов.
                        // Отдельно и изолированно: сбой здесь не отзывается на предложении
                        // изменений, которое уже сохранено.
                        if (valueObservations != null) {
                            // Value observations get their own try, so a failure for one project
                            // neither stops the loop nor reaches the outer catch.
                            try {
                                ProjectValueObservationService.Outcome value =
                                        valueObservations.observe(event, run.getId(), link.getProjectId(),
                                                link.getId(), result.bundle());
                                if (value.skippedBecause() == null) {
                                    log.info("Ценность по проекту. projectId={} наблюдений={} ожиданий={} понижено={}",
                                            link.getProjectId(), value.observationsRecorded(),
                                            value.expectationsRecorded(), value.downgraded());
                                }
                            } catch (Exception ex) {
                                log.warn("Наблюдения ценности не состоялись: {}", ex.toString());
                            }
                        }
                    }
                    // The summary is logged only when at least one confirmed link was processed.
                    if (projects > 0) {
                        log.info("Изменения состояния предложены. videoId={} проектов={} изменений={}",
                                event.videoId(), projects, proposed);
                    }
                }
            } catch (Exception ex) {
                log.warn("Предложение изменений состояния не состоялось: {}", ex.toString());
            }
            // Failures in the optional stages never change this status. Shadow runs end COMPLETED
            // and live runs end WAITING_PROJECT_REVIEW, with warningJson "0".
            return finish(run, properties.isShadow() ? STATUS_COMPLETED : STATUS_WAITING_PROJECT_REVIEW, 0);
        } catch (Exception ex) {
            log.warn("Стадия рамки упала. videoId={} причина={}", event.videoId(), ex.toString());
            return finish(run, STATUS_FAILED, null);
        }
    }

    /**
     * Copies statement texts into columns. The three gap columns are set only when a gap exists,
     * otherwise they stay null. The provenance map is stored in the inferred-purposes column, and
     * unresolved interpretation questions are stored in the declared-purposes column.
     */
    private void saveFrame(ProjectContinuityRun run,
                           MeetingAnalysisV2CompletedEvent event,
                           CommunicationFrame frame,
                           String status,
                           List<CommunicationFrameValidator.Problem> problems) {
        Date now = new Date();
        MeetingCommunicationFrame stored = new MeetingCommunicationFrame();
        stored.setId(UUID.randomUUID());
        stored.setVideoId(event.videoId());
        stored.setRecordingId(event.recordingId());
        stored.setAnalysisRunId(event.analysisRunId());
        stored.setContinuityRunId(run.getId());
        stored.setTranscriptRevisionId(event.transcriptRevisionId());
        stored.setOneSentence(text(frame.oneSentence()));
        stored.setImmediateOccasion(text(frame.immediateOccasion()));
        stored.setPracticalNeed(text(frame.practicalNeed()));
        if (frame.gap() != null) {
            stored.setCurrentState(text(frame.gap().currentState()));
            stored.setDesiredState(text(frame.gap().desiredState()));
            stored.setDeeperGap(text(frame.gap().missing()));
        }
        stored.setCommunicationFunctionsJson(frameService.toJson(frame.communicationFunctions()));
        stored.setInferredPurposesJson(frameService.toJson(provenanceMap(frame)));
        stored.setSupportFindingIdsJson(frameService.toJson(supportMap(frame)));
        stored.setDeclaredPurposesJson(frameService.toJson(frame.unresolvedInterpretationQuestions()));
        // The frame-level label comes from the weakest provenance among its statements; see
        // provenanceOf.
        stored.setSourceLabel(provenanceOf(frame));
        stored.setReviewStatus(ContinuityReviewStatus.UNREVIEWED.name());
        stored.setPromptVersion("project-continuity-v1");
        stored.setStatus(status);
        stored.setCreatedAt(now);
        stored.setUpdatedAt(now);
        // The returned entity is used for the intents, so each intent refers to the id of the
        // stored frame.
        MeetingCommunicationFrame savedFrame = frameRepository.save(stored);

        // Заявленные намерения сохраняем отдельно: у каждого своя строка, привязанная
        // к участнику и к рамке.
        saveIntents(savedFrame, event, frame, now);
    }

    /**
     * Writes one intent row per non-null intent, each tied to the frame id and the video. Each row
     * is saved on its own, so a failure partway leaves earlier rows stored and the exception goes
     * back to run().
     */
    private void saveIntents(MeetingCommunicationFrame savedFrame,
                             MeetingAnalysisV2CompletedEvent event,
                             CommunicationFrame frame,
                             Date now) {
        // A null intent list or a missing repository skips intent storage without any error.
        if (frame.participantIntents() == null || intentRepository == null) {
            return;
        }
        for (CommunicationFrame.ParticipantIntent intent : frame.participantIntents()) {
            if (intent == null) continue;
            MeetingParticipantIntent stored = new MeetingParticipantIntent();
            stored.setId(UUID.randomUUID());
            stored.setFrameId(savedFrame.getId());
            stored.setVideoId(event.videoId());
            stored.setParticipantId(intent.participantId());
            stored.setSpeakerKey(intent.speakerKey());
            stored.setDisplayName(intent.displayName());
            stored.setDesiredChange(intent.desiredChange());
            stored.setExpectedOutcome(intent.expectedOutcome());
            stored.setOfferedResourcesJson(frameService.toJson(intent.offeredResources()));
            stored.setConstraintsJson(frameService.toJson(intent.constraints()));
            stored.setAvoidedOutcomesJson(frameService.toJson(intent.avoidedOutcomes()));
            stored.setSupportFindingIdsJson(frameService.toJson(intent.supportFindingIds()));
            stored.setConfidence(intent.confidence());
            stored.setSourceLabel(intent.provenance());
            stored.setReviewStatus(ContinuityReviewStatus.UNREVIEWED.name());
            stored.setCreatedAt(now);
            stored.setUpdatedAt(now);
            intentRepository.save(stored);
        }
    }

    /** Пометки происхождения по полям рамки, у которых она есть. */
    private static Map<String, String> provenanceMap(CommunicationFrame frame) {
        // LinkedHashMap keeps the field order fixed in the JSON. Statements that are null or lack
        // provenance have no key. The gap's missing part is keyed "missing", even though its text
        // goes to the deeper-gap column.
        Map<String, String> out = new LinkedHashMap<>();
        put(out, "oneSentence", frame.oneSentence());
        put(out, "immediateOccasion", frame.immediateOccasion());
        put(out, "practicalNeed", frame.practicalNeed());
        if (frame.gap() != null) {
            put(out, "currentState", frame.gap().currentState());
            put(out, "desiredState", frame.gap().desiredState());
            put(out, "missing", frame.gap().missing());
        }
        return out;
    }

    /** Опорные находки по полям рамки, у которых они есть. */
    private static Map<String, List<UUID>> supportMap(CommunicationFrame frame) {
        // Uses the same keys as provenanceMap. Statements whose support list is null or empty are
        // left out, not written as empty arrays.
        Map<String, List<UUID>> out = new LinkedHashMap<>();
        putSupport(out, "oneSentence", frame.oneSentence());
        putSupport(out, "immediateOccasion", frame.immediateOccasion());
        putSupport(out, "practicalNeed", frame.practicalNeed());
        if (frame.gap() != null) {
            putSupport(out, "currentState", frame.gap().currentState());
            putSupport(out, "desiredState", frame.gap().desiredState());
            putSupport(out, "missing", frame.gap().missing());
        }
        return out;
    }

    /**
     * Puts the provenance only when both the statement and its provenance are non-null.
     */
    private static void put(Map<String, String> out, String field, CommunicationFrame.Statement s) {
        if (s != null && s.provenance() != null) {
            out.put(field, s.provenance());
        }
    }

    /**
     * Puts the id list itself into the map, only when it has at least one element.
     */
    private static void putSupport(Map<String, List<UUID>> out, String field, CommunicationFrame.Statement s) {
        if (s != null && s.supportFindingIds() != null && !s.supportFindingIds().isEmpty()) {
            out.put(field, s.supportFindingIds());
        }
    }

    /**
     * A missing statement becomes a null column value, not an empty string.
     */
    private static String text(CommunicationFrame.Statement s) {
        return s == null ? null : s.text();
    }

    /**
     * Returns UNKNOWN when no statement carries provenance. Otherwise the labels are checked from
     * weakest to strongest: UNKNOWN, HYPOTHESIS, RECONSTRUCTION. For values SOURCE, HYPOTHESIS,
     * SOURCE, UNKNOWN is absent and HYPOTHESIS is present, so HYPOTHESIS is returned. If none of
     * the three appear, the result is SOURCE.
     */
    private static String provenanceOf(CommunicationFrame frame) {
        List<String> all = new ArrayList<>(provenanceMap(frame).values());
        if (all.isEmpty()) {
            return ContinuityProvenance.UNKNOWN.name();
        }
        // Общая пометка рамки берётся по самому слабому утверждению.
        for (String weakest : List.of(ContinuityProvenance.UNKNOWN.name(),
                ContinuityProvenance.HYPOTHESIS.name(),
                ContinuityProvenance.RECONSTRUCTION.name())) {
            if (all.contains(weakest)) {
                return weakest;
            }
        }
        return ContinuityProvenance.SOURCE.name();
    }

    /**
     * Sets the status and completion time on the shared run and saves it. The warnings count is
     * stored as its decimal string, so 2 becomes "2". Null leaves warningJson as it was, and the
     * saved entity is returned as the result of run().
     */
    private ProjectContinuityRun finish(ProjectContinuityRun run, String status, Integer warnings) {
        run.setStatus(status);
        run.setCompletedAt(new Date());
        if (warnings != null) {
            run.setWarningJson(String.valueOf(warnings));
        }
        return runRepository.save(run);
    }
}
