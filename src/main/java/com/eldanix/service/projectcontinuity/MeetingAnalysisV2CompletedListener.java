/*
 * Reacts to a finished meeting analysis, either after the publishing transaction commits or at
 * once through ManualTrigger, and hands the event to the continuity pipeline on the
 * meeting-analysis executor. Before dispatch it checks that the event has an analysis run id, that
 * both the feature and auto-run flags are on, and that no stored run for that analysis already
 * carries the current pipeline version. Exceptions from the pipeline are logged on the executor
 * thread instead of being thrown back to the publisher.
 */
package com.eldanix.service.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectContinuityRun;
import com.eldanix.repository.projectcontinuity.ProjectContinuityRunRepository;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

// Подписчик на завершённый разбор встречи: запускает пайплайн непрерывности
// в отдельном исполнителе, если он включён и ещё не запускался для этого разбора.
@Slf4j
@Component
public class MeetingAnalysisV2CompletedListener {

    /**
     * A stored run with exactly this version counts as done; a run saved under a different version
     * string does not block a new dispatch.
     */
    static final String PIPELINE_VERSION = "project-continuity-v1";

    private final ProjectContinuityProperties properties;
    private final ProjectContinuityRunRepository runRepository;
    private final ProjectContinuityPipeline pipeline;
    private final TaskExecutor continuityExecutor;

    public MeetingAnalysisV2CompletedListener(
            ProjectContinuityProperties properties,
            ProjectContinuityRunRepository runRepository,
            ProjectContinuityPipeline pipeline,
            @Qualifier("meetingAnalysisExecutor") TaskExecutor continuityExecutor) {
        this.properties = properties;
        this.runRepository = runRepository;
        this.pipeline = pipeline;
        this.continuityExecutor = continuityExecutor;
    }

    /**
     * fallbackExecution makes this fire even when the event is published outside a transaction;
     * inside one, it waits for the commit.
     */
    @TransactionalEventListener(fallbackExecution = true)
    public void onAnalysisCompleted(MeetingAnalysisV2CompletedEvent event) {
        handle(event);
    }

    @EventListener
    public void onAnalysisCompletedWithoutTransaction(ManualTrigger trigger) {
        handle(trigger.event());
    }

    public record ManualTrigger(MeetingAnalysisV2CompletedEvent event, Date requestedAt) {
    }

    /**
     * Only the last check touches the repository, so events that are empty or arrive while the
     * feature is off never query it.
     */
    void handle(MeetingAnalysisV2CompletedEvent event) {
        if (event == null || event.analysisRunId() == null) {
            log.info("Непрерывность: событие без разбора, пропускаю");
            return;
        }
        if (!properties.isEnabled() || !properties.isAutoRunAfterMeeting()) {
            log.info("Непрерывность выключена. включена={} автозапуск={}",
                    properties.isEnabled(), properties.isAutoRunAfterMeeting());
            return;
        }
        if (alreadyRan(event.analysisRunId())) {
            log.info("Непрерывность уже считалась для разбора {}", event.analysisRunId());
            return;
        }
        log.info("Непрерывность запускается. videoId={} находок={}", event.videoId(), event.findingCount());
        // The pipeline runs asynchronously, so handle returns before the pipeline finishes and the
        // caller's thread is not held.
        continuityExecutor.execute(() -> {
            try {
                pipeline.run(event);
            } catch (Exception e) {
                log.warn("Разбор непрерывности не состоялся. analysisRunId={} причина={}",
                        event.analysisRunId(), e.toString());
            }
        });
    }

    /**
     * A failed lookup counts as already ran, so nothing is dispatched for that event.
     */
    private boolean alreadyRan(UUID analysisRunId) {
        try {
            List<ProjectContinuityRun> runs = runRepository.findByMeetingAnalysisRunId(analysisRunId);
            return runs.stream().anyMatch(run -> PIPELINE_VERSION.equals(run.getPipelineVersion()));
        } catch (Exception e) {
            log.warn("Не смог проверить прошлые прогоны. тип={} причина={}",
                    e.getClass().getSimpleName(), e.getMessage());
            // При ошибке проверки запуск пропускается.
            return true;
        }
    }
}
