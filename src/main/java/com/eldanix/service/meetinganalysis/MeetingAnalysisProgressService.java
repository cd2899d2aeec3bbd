package com.eldanix.service.meetinganalysis;

import com.eldanix.model.MeetingAnalysisStageRun;
import com.eldanix.repository.MeetingAnalysisRunRepository;
import com.eldanix.repository.MeetingAnalysisStageRunRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Живой ход разбора для экрана встречи.
 * <p>
 * Разбор ходит окнами, поэтому ход виден по отмеченным этапам: какой этап последний,
 * сколько окон по каждому этапу и когда была последняя активность. Сбой чтения журнала
 * этапов не роняет ответ — тогда состояние UNKNOWN.
 * <p>
 * Если разбора не было, возвращается NEVER_RUN.
 */
@Service
@RequiredArgsConstructor
public class MeetingAnalysisProgressService {

    private static final Logger log = LoggerFactory.getLogger(MeetingAnalysisProgressService.class);

    /**
     * Сколько молчания после последней активности считать зависанием.
     */
    private static final java.time.Duration SILENCE_MEANS_STUCK = java.time.Duration.ofMinutes(10);

    private final MeetingAnalysisStageRunRepository stageRunRepository;
    private final MeetingAnalysisRunRepository runRepository;

    /**
     * The UNKNOWN and NEVER_RUN results hold only the "state" key. Otherwise every key is present,
     * and its value may be null.
     */
    public Map<String, Object> progressOf(UUID videoId) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<MeetingAnalysisStageRun> stages;
        try {
            // Rows come newest start first, and the rest of the method relies on this order.
            stages = stageRunRepository.findByVideoIdOrderByStartedAtDesc(videoId);
        } catch (Exception e) {
            log.warn("Не смог прочитать ход разбора: {}", e.getClass().getSimpleName());
            out.put("state", "UNKNOWN");
            return out;
        }
        // Учитываем только этапы, привязанные к прогону разбора.
        stages = stages.stream().filter(s -> s.getAnalysisRunId() != null).toList();
        if (stages.isEmpty()) {
            out.put("state", "NEVER_RUN");
            return out;
        }
        // "Latest" is the most recently started stage, and last activity is taken from that row
        // alone.
        MeetingAnalysisStageRun latest = stages.get(0);
        Date lastActivity = latest.getCompletedAt() != null ? latest.getCompletedAt() : latest.getStartedAt();
        UUID runId = latest.getAnalysisRunId();
        // Сколько окон отмечено по каждому этапу текущего прогона.
        List<MeetingAnalysisStageRun> thisRun = new ArrayList<>();
        for (MeetingAnalysisStageRun s : stages) {
            if (runId != null && runId.equals(s.getAnalysisRunId())) {
                thisRun.add(s);
            }
        }
        Map<String, Integer> byStage = new LinkedHashMap<>();
        for (MeetingAnalysisStageRun s : thisRun) {
            // String.valueOf turns a null stage into the key "null" instead of failing.
            byStage.merge(String.valueOf(s.getStage()), 1, Integer::sum);
        }
        boolean runFinished = runFinished(runId);
        // Упавший прогон показываем как FAILED с первой ошибкой этапов, а не как завершённый.
        boolean runFailed = runFailed(runId);
        // thisRun is newest first, so this returns the error of the most recently started stage
        // that has one.
        String failure = runFailed ? firstStageError(thisRun) : null;
        // Example: last activity 11 minutes ago on an unfinished run gives STALLED, while 9
        // minutes ago gives RUNNING.
        boolean silent = lastActivity != null
                && Instant.now().isAfter(lastActivity.toInstant().plus(SILENCE_MEANS_STUCK));
        // FAILED must be checked before FINISHED, because the pipeline sets completedAt on failed
        // runs too.
        out.put("state", runFailed ? "FAILED"
                : runFinished ? "FINISHED" : (silent ? "STALLED" : "RUNNING"));
        out.put("failureError", failure);
        out.put("analysisRunId", runId);
        out.put("currentStage", latest.getStage());
        out.put("lastWindowIndex", latest.getWindowIndex());
        out.put("windowsByStage", byStage);
        out.put("lastActivityAt", lastActivity);
        out.put("model", latest.getModelName());
        out.put("refusalReason", latest.getRefusalReason());
        out.put("incompleteReason", latest.getResponseIncompleteReason());
        return out;
    }

    /**
     * Упал ли прогон целиком. Если узнать не удалось — считаем, что нет.
     */
    private boolean runFailed(UUID runId) {
        if (runId == null) {
            return false;
        }
        try {
            // A lookup error or a missing row reads as not failed, so the state falls through to
            // FINISHED, STALLED or RUNNING.
            return runRepository.findById(runId)
                    .map(r -> MeetingAnalysisRunOutcome.STATUS_FAILED.equals(r.getStatus()))
                    .orElse(false);
        } catch (Exception e) {
            return false;
        }
    }

    /** Первая непустая ошибка среди этапов. */
    private String firstStageError(List<MeetingAnalysisStageRun> stages) {
        for (MeetingAnalysisStageRun s : stages) {
            if (s.getErrorMessage() != null && !s.getErrorMessage().isBlank()) {
                return s.getErrorMessage();
            }
        }
        return null;
    }

    /**
     * Завершён ли прогон. Если узнать не удалось — считаем, что нет.
     */
    private boolean runFinished(UUID runId) {
        if (runId == null) {
            return false;
        }
        try {
            // A lookup error or a missing row reads as unfinished, so the state shows STALLED or
            // RUNNING.
            return runRepository.findById(runId)
                    .map(r -> r.getCompletedAt() != null)
                    .orElse(false);
        } catch (Exception e) {
            return false;
        }
    }
}
