package com.eldanix.service.meetinganalysis;

import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisGate;
import com.eldanix.service.projectcontinuity.ProjectContinuityProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Стадии «видео → готовые выводы» и где именно всё сейчас стоит.
 *
 * <p>Цепочка: запись → расшифровка → голоса → разбор → задачи → проверки
 * связей, у каждой стадии состояние {@code DONE / RUNNING / WAITING /
 * SKIPPED / FAILED} и, для ошибки, причина. Состояния читаются из телеметрии
 * разбора и из таблиц задач; сам разбор здесь не запускается.
 *
 * <p>Запись и расшифровка, простоявшие в {@code RUNNING}/{@code WAITING}
 * дольше {@code deadlineHours}, становятся {@code FAILED} с причиной
 * {@code TIMED_OUT} и возможностью повтора.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MeetingProcessingStatusService {

    public static final String DONE = "DONE";
    public static final String RUNNING = "RUNNING";
    public static final String WAITING = "WAITING";
    public static final String FAILED = "FAILED";
    public static final String SKIPPED = "SKIPPED";

    private final JdbcTemplate jdbcTemplate;

    /** Телеметрия разбора (если подключена). */
    @Autowired(required = false)
    private MeetingAnalysisProgressService progressService;

    /** Шлюз тяжёлого разбора — говорит, запускается ли разбор сам или по кнопке. */
    @Autowired(required = false)
    private MeetingHeavyAnalysisGate heavyAnalysisGate;

    /**
     * Через сколько часов стадия, застрявшая в «Работает»/«В очереди», считается
     * зависшей (FAILED с причиной + повтор), а не «идёт обработка».
     */
    @Value("${meeting.processing.deadline-hours:2}")
    private int deadlineHours = 2;

    /** Настройки проверок связей — включены ли они на этом узле. */
    @Autowired(required = false)
    private ProjectContinuityProperties continuityProperties;

    /** Одна стадия пути видео в готовые выводы. {@code at} — когда с нею было
     *  последнее движение; по нему считается «стояло ли оно долго». */
    public record Step(String key, String state, String detail, String failureReason, Date at, boolean retryable) {}

    /**
     * Все стадии по цепочке. Пока данных нет — стадия «Ждёт»; пропуски
     * становятся {@code SKIPPED} там, где видны сами (импорт текстом, разбор
     * «по кнопке»).
     */
    public List<Step> stepsFor(UUID videoId, UUID sourceAttachmentId) {
        // An explicit attachment id wins over the one on the newest recording. With neither,
        // transcript and speakers wait and actions is DONE without a count.
        UUID attachmentId = sourceAttachmentId != null ? sourceAttachmentId : attachmentOf(videoId);
        List<Step> steps = new ArrayList<>();
        steps.add(recordingStep(videoId));
        // Transcript and analysis are built first because speakers and actions derive their state
        // from them.
        Step transcript = transcriptStep(attachmentId);
        steps.add(transcript);
        steps.add(speakersStep(attachmentId, transcript));
        Step analysis = analysisStep(videoId);
        steps.add(analysis);
        steps.add(actionsStep(attachmentId, analysis));
        // Зависшее не должно быть вечно «в работе»: после порога — FAILED с
        // причиной, а не бесконечный спиннер.
        Date startedAt = meetingStartedAt(videoId);
        // Only recording and transcript can change here. Speakers and actions were already built
        // from the transcript and analysis before this pass, so a transcript timed out here leaves
        // speakers as it was.
        steps.replaceAll(s -> withDeadline(s, startedAt));
        // Проверки связей — последняя стадия; дедлайн к ней не применяется.
        steps.add(continuityStep(videoId, analysis));
        return steps;
    }

    /**
     * Войдёт ли эта встреча в разбор сама. По умолчанию {@code true}: если шлюз
     * не подключён или не смог ответить — не показываем «запускается по кнопке».
     */
    private boolean analysisWillStartByItself(UUID videoId) {
        if (heavyAnalysisGate == null) return true;
        if (heavyAnalysisGate.isAutomatic()) return true;
        try {
            // In manual mode this is true only for a gate state that already has a start time; no
            // state at all means false.
            return heavyAnalysisGate.stateOf(videoId)
                .map(s -> s.getStartedAt() != null)
                .orElse(false);
        } catch (Exception e) {
            // A gate failure falls back to true, so a failure never produces the "by button"
            // SKIPPED.
            return true;
        }
    }

    /**
     * Переводит запись или расшифровку, простоявшую дольше дедлайна в
     * «Работает»/«Ждёт», в FAILED с причиной TIMED_OUT и возможностью повтора.
     */
    private Step withDeadline(Step step, Date startedAt) {
        // Without a meeting start time only a step that has its own timestamp can time out.
        if (step == null || (startedAt == null && step.at() == null)) return step;
        // Дедлайн — только для записи и расшифровки; остальные стадии
        // возвращаются как есть.
        if (!"recording".equals(step.key()) && !"transcript".equals(step.key())) return step;
        if (!RUNNING.equals(step.state()) && !WAITING.equals(step.state())) return step;
        Date since = step.at() != null ? step.at() : startedAt;
        // Whole hours, truncated: 119 minutes give 1 and stay under a 2-hour deadline, while 120
        // minutes give 2 and time out. Math.max keeps the threshold at 1 hour even if
        // deadline-hours is set to 0 or below.
        long hours = (System.currentTimeMillis() - since.getTime()) / 3_600_000L;
        if (hours < Math.max(1, deadlineHours)) return step;
        // This keeps the step's own timestamp and always allows a retry, whatever the step allowed
        // before.
        return new Step(step.key(), FAILED, step.detail(),
            ProcessingFailureReason.TIMED_OUT.name(),
            step.at(), true);
    }

    /** Точка отсчёта зависания: конец, начало или создание последней записи встречи. */
    private Date meetingStartedAt(UUID videoId) {
        try {
            // This reads the same newest recording as recordingStep. The clock starts at its end
            // if known, else its start, else row creation. Any read failure returns null and so
            // turns the deadline off.
            java.util.List<java.util.Map<String, Object>> rows = jdbcTemplate.queryForList(
                "SELECT COALESCE(ended_at, started_at, created_at) AS at FROM livekit_recordings "
                    + "WHERE video_id = ? ORDER BY started_at DESC LIMIT 1", String.valueOf(videoId));
            return rows.isEmpty() ? null : (Date) rows.get(0).get("at");
        } catch (Exception e) {
            return null;
        }
    }

    private UUID attachmentOf(UUID videoId) {
        try {
            java.util.List<java.util.Map<String, Object>> rows = jdbcTemplate.queryForList(
                "SELECT source_attachment_id FROM livekit_recordings WHERE video_id = ? "
                    + "ORDER BY started_at DESC LIMIT 1",
                String.valueOf(videoId));
            if (rows.isEmpty() || rows.get(0).get("source_attachment_id") == null) return null;
            // The stored value is trimmed before parsing; an unparsable one gives null, just like
            // a missing row.
            return UUID.fromString(String.valueOf(rows.get(0).get("source_attachment_id")).trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** «Голоса» — сколько человек различено по голосу; зелёный только если реально отделили. */
    private Step speakersStep(UUID sourceAttachmentId, Step transcript) {
        if (sourceAttachmentId == null || transcript == null) {
            return new Step("speakers", WAITING, null, null, null, false);
        }
        // Текста нет — различать некого.
        if (SKIPPED.equals(transcript.state())) {
            return new Step("speakers", SKIPPED, transcript.detail(), null, transcript.at(), false);
        }
        // A failed transcript makes speakers SKIPPED, not FAILED. The reason is carried over
        // without a retry, so the failure and its retry show only on the transcript step.
        if (FAILED.equals(transcript.state())) {
            return new Step("speakers", SKIPPED, transcript.detail(), transcript.failureReason(),
                transcript.at(), false);
        }
        if (!DONE.equals(transcript.state())) {
            return new Step("speakers", WAITING, null, null, null, false);
        }
        try {
            java.util.List<java.util.Map<String, Object>> rows = jdbcTemplate.queryForList(
                "SELECT COUNT(DISTINCT s.speaker_key) AS voices FROM transcript_segments s "
                    + "JOIN transcript_revisions r ON r.id = s.revision_id "
                    + "WHERE r.source_attachment_id = ? AND s.speaker_key IS NOT NULL",
                String.valueOf(sourceAttachmentId));
            long voices = rows.isEmpty() ? 0 : ((Number) rows.get(0).get("voices")).longValue();
            if (voices > 0) return new Step("speakers", DONE, voices + " voices", null, transcript.at(), false);
            // Текст есть, а голосов не отделили — пропуск, не зелёное.
            return new Step("speakers", SKIPPED, "no speaker keys", null, transcript.at(), false);
        } catch (Exception e) {
            return new Step("speakers", WAITING, null, null, null, false);
        }
    }

    /** «Задачи» — сколько обязательств нашёл разбор; зависит от самого разбора. */
    private Step actionsStep(UUID sourceAttachmentId, Step analysis) {
        if (analysis == null) return new Step("actions", WAITING, null, null, null, false);
        // Пока разбор не закрыт, стадия повторяет его состояние (провал разбора —
        // пропуск задач); «Сделано» выводится только из закрытого разбора.
        if (!DONE.equals(analysis.state())) {
            // A FAILED analysis becomes SKIPPED with its reason, and WAITING, RUNNING and SKIPPED
            // are copied. retryable is always false here, so a retry is offered only on the
            // analysis step.
            return new Step("actions", FAILED.equals(analysis.state()) ? SKIPPED : analysis.state(),
                analysis.detail(), analysis.failureReason(), analysis.at(), false);
        }
        // With no attachment to count against, the step is DONE without a number.
        if (sourceAttachmentId == null) return new Step("actions", DONE, null, null, analysis.at(), false);
        try {
            java.util.List<java.util.Map<String, Object>> rows = jdbcTemplate.queryForList(
                "SELECT COUNT(*) AS promises FROM meeting_action_candidates WHERE source_attachment_id = ?",
                String.valueOf(sourceAttachmentId));
            long promises = rows.isEmpty() ? 0 : ((Number) rows.get(0).get("promises")).longValue();
            return new Step("actions", DONE, promises + " promises", null, analysis.at(), false);
        } catch (Exception e) {
            // The count is extra; failing to read it keeps DONE.
            return new Step("actions", DONE, null, null, analysis.at(), false);
        }
    }

    /** Запись встречи: последняя запись egress и её статус. */
    private Step recordingStep(UUID videoId) {
        try {
            java.util.Map<String, Object> row = jdbcTemplate.queryForList(
                    "SELECT status, file_url, ended_at, egress_id FROM livekit_recordings "
                        + "WHERE video_id = ? ORDER BY started_at DESC LIMIT 1",
                    String.valueOf(videoId))
                .stream().findFirst().orElse(null);
            // Записи нет вовсе — стадия пропущена, а не «ждёт».
            if (row == null) return new Step("recording", SKIPPED, "записи не было", null, null, false);
            // A null egress id becomes an empty string, so the prefix check below is simply false.
            String egress = row.get("egress_id") == null ? "" : String.valueOf(row.get("egress_id"));
            // This prefix marks a transcript imported as text. The step is SKIPPED but keeps
            // ended_at as its time.
            if (egress.startsWith("imported-text:")) {
                return new Step("recording", SKIPPED,
                    "записи не было — расшифровка импортирована текстом", null, (Date) row.get("ended_at"), false);
            }
            String status = String.valueOf(row.get("status"));
            // A failed or aborted egress shows FAILED. Any other status without the EGRESS_COMPLETE
            // prefix, including a missing one read as "null", shows RUNNING and so falls under the deadline.
            if (status.startsWith("EGRESS_FAILED") || status.startsWith("EGRESS_ABORTED")) {
                return new Step("recording", FAILED, status,
                    ProcessingFailureReason.UNKNOWN.name(), (Date) row.get("ended_at"), false);
            }
            boolean done = status != null && status.startsWith("EGRESS_COMPLETE");
            return new Step("recording", done ? DONE : RUNNING, status, null, (Date) row.get("ended_at"), false);
        } catch (Exception e) {
            // A read failure shows WAITING, which withDeadline can still turn into TIMED_OUT.
            return new Step("recording", WAITING, null, null, null, false);
        }
    }

    /** Расшифровка: есть ли revision и принята ли она; иначе — задача авторазметки документа. */
    private Step transcriptStep(UUID sourceAttachmentId) {
        // Без документа расшифровывать нечего — это ожидание, не пропуск.
        if (sourceAttachmentId == null) {
            return new Step("transcript", WAITING, null, null, null, false);
        }
        try {
            // Only the newest revision counts; any status other than REJECTED reads as DONE.
            java.util.List<java.util.Map<String, Object>> revisions = jdbcTemplate.queryForList(
                "SELECT status, created_at FROM transcript_revisions "
                    + "WHERE source_attachment_id = ? ORDER BY created_at DESC LIMIT 1",
                String.valueOf(sourceAttachmentId));
            if (!revisions.isEmpty()) {
                String status = String.valueOf(revisions.get(0).get("status"));
                boolean rejected = "REJECTED".equals(status);
                // Отклонённая расшифровка — провал по нехватке материала,
                // повтор здесь не предлагается.
                return new Step("transcript", rejected ? FAILED : DONE, status,
                    rejected ? ProcessingFailureReason.NOT_ENOUGH_MATERIAL.name() : null,
                    (Date) revisions.get(0).get("created_at"), false);
            }
            // The autogen task is read only when no revision exists. touched_at prefers
            // next_run_at, so a retry scheduled in the future gives a negative age and holds off
            // the timeout until that time has passed.
            java.util.List<java.util.Map<String, Object>> tasks = jdbcTemplate.queryForList(
                "SELECT status, error_message, COALESCE(next_run_at, updated_at) AS touched_at "
                    + "FROM video_ai_autogen_task WHERE source_attachment_id = ? AND task_type = 'TRANSCRIPT' "
                    + "ORDER BY updated_at DESC LIMIT 1",
                String.valueOf(sourceAttachmentId));
            // With no task either, the step is WAITING with no time, so the deadline counts from
            // the meeting start.
            if (tasks.isEmpty()) return new Step("transcript", WAITING, null, null, null, false);
            String status = String.valueOf(tasks.get(0).get("status"));
            String error = (String) tasks.get(0).get("error_message");
            Date touchedAt = (Date) tasks.get(0).get("touched_at");
            if ("FAILED".equals(status)) {
                var reason = ProcessingFailureReason.of(error);
                return new Step("transcript", FAILED, error, reason.name(), touchedAt, reason.worthRetrying());
            }
            if ("DONE".equals(status)) return new Step("transcript", DONE, status, null, touchedAt, false);
            // Any other task status is RUNNING and falls under the deadline.
            return new Step("transcript", RUNNING, status, null, touchedAt, false);
        } catch (Exception e) {
            return new Step("transcript", WAITING, null, null, null, false);
        }
    }

    /** Разбор: телеметрия → сохранённый результат → датированное ожидание, в таком порядке. */
    private Step analysisStep(UUID videoId) {
        // Telemetry wins unless it says WAITING or SKIPPED. In that case a stored result overrides
        // it, so stored findings replace even a "by button" SKIPPED. Only a WAITING with no stored
        // result gets a date; a SKIPPED is kept as is.
        Step fromTelemetry = analysisFromTelemetry(videoId);
        // Если телеметрия принесла «ждёт» или «пропуск», правду может знать
        // сохранённый результат: закрытый прогон или уже лежащие находки.
        if (!WAITING.equals(fromTelemetry.state()) && !SKIPPED.equals(fromTelemetry.state())) {
            return fromTelemetry;
        }
        Step fromResult = analysisFromResult(videoId);
        return fromResult != null ? fromResult
            : (WAITING.equals(fromTelemetry.state()) ? datedWait(fromTelemetry, videoId) : fromTelemetry);
    }

    /** Итог по сохранённым данным: был ли закрытый прогон разбора и есть ли находки. */
    private Step analysisFromResult(UUID videoId) {
        try {
            java.util.Map<String, Object> run = latestCompletedRun(videoId);
            Date findingsAt = latestFindingAt(videoId);
            // Findings decide over run status: any finding makes the step DONE even if the latest
            // closed run failed. Its time is the run's completion if known, otherwise the newest
            // finding.
            if (findingsAt != null) {
                Date at = run != null && run.get("completed_at") != null
                    ? (Date) run.get("completed_at") : findingsAt;
                return new Step("analysis", DONE, null, null, at, false);
            }
            // With neither findings nor a closed run, null hands the decision back to telemetry.
            if (run == null) return null;
            String status = String.valueOf(run.get("status"));
            Date at = (Date) run.get("completed_at");
            if ("FAILED".equals(status)) {
                var reason = ProcessingFailureReason.of(
                    (String) run.get("error_message"));
                return new Step("analysis", FAILED, null, reason.name(), at, reason.worthRetrying());
            }
            // Прогон закрыт успешно, а находок ноль — это тоже итог.
            return new Step("analysis", DONE, "находок нет", null, at, false);
        } catch (Exception e) {
            return null; // сбой чтения — пусть решает телеметрия
        }
    }

    /**
     * Only closed runs count; among them, the latest start wins.
     */
    private java.util.Map<String, Object> latestCompletedRun(UUID videoId) {
        java.util.List<java.util.Map<String, Object>> rows = jdbcTemplate.queryForList(
            "SELECT status, completed_at, error_message FROM meeting_analysis_run "
                + "WHERE video_id = ? AND completed_at IS NOT NULL "
                + "ORDER BY started_at DESC LIMIT 1",
            String.valueOf(videoId));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Date latestFindingAt(UUID videoId) {
        java.util.List<java.util.Map<String, Object>> rows = jdbcTemplate.queryForList(
            "SELECT MAX(COALESCE(updated_at, created_at)) AS at FROM meeting_finding "
                + "WHERE video_id = ?",
            String.valueOf(videoId));
        // MAX always yields one row, holding null when there are no findings, so the null check is
        // what decides.
        return rows.isEmpty() ? null : (Date) rows.get(0).get("at");
    }

    /**
     * «Ждёт» без даты ничего не говорит. Отсчёт от постановки в очередь (или
     * от записи встречи) делает ожидание измеримым.
     */
    private Step datedWait(Step step, UUID videoId) {
        // The wait is dated from the gate order time, else from the meeting start. With neither,
        // the step is returned unchanged and still has no date.
        Date since = orderedAt(videoId);
        if (since == null) since = meetingStartedAt(videoId);
        if (since == null) return step;
        String detail = step.detail() != null ? step.detail() : "ждёт очереди";
        return new Step(step.key(), WAITING, detail, null, since, false);
    }

    private Date orderedAt(UUID videoId) {
        if (heavyAnalysisGate == null) return null;
        try {
            return heavyAnalysisGate.stateOf(videoId).map(s -> s.getStartedAt()).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    private Step analysisFromTelemetry(UUID videoId) {
        // Without telemetry the step is WAITING, which lets analysisStep fall through to the
        // stored result.
        if (progressService == null) return new Step("analysis", WAITING, null, null, null, false);
        Map<String, Object> progress = progressService.progressOf(videoId);
        // A missing state reads as "null", matches no branch below and ends up RUNNING.
        String state = String.valueOf(progress.get("state"));
        String refusal = (String) progress.get("refusalReason");
        if ("NEVER_RUN".equals(state)) {
            // Разбор сам встречу не берёт — стадия пропущена до запуска по кнопке.
            if (!analysisWillStartByItself(videoId)) {
                return new Step("analysis", SKIPPED,
                    "запускается по кнопке", null, null, false);
            }
            return new Step("analysis", WAITING, null, null, null, false);
        }
        if ("FAILED".equals(state)) {
            // Причина берётся из ошибки разбора, а без неё — из отказа;
            // от неё зависит, поможет ли повтор.
            String error = (String) progress.get("failureError");
            // The analysis error is preferred over the refusal. The chosen text decides both the
            // reason and whether a retry is offered.
            var reason = ProcessingFailureReason.of(
                error != null ? error : refusal);
            return new Step("analysis", FAILED, null, reason.name(),
                (Date) progress.get("lastActivityAt"), reason.worthRetrying());
        }
        if ("FINISHED".equals(state)) {
            return new Step("analysis", DONE, null, null, (Date) progress.get("lastActivityAt"), false);
        }
        if ("STALLED".equals(state)) {
            // Зависший разбор — провал с причиной из отказа; повтор разрешён всегда.
            var reason = ProcessingFailureReason.of(refusal);
            // Unlike FAILED, a stalled run is retryable whatever the reason, and the refusal text
            // is shown as the detail.
            return new Step("analysis", FAILED, refusal, reason.name(),
                (Date) progress.get("lastActivityAt"), true);
        }
        Object stage = progress.get("currentStage");
        Object window = progress.get("lastWindowIndex");
        // For currentStage X and lastWindowIndex 3 the detail is "X, окно 3". Without a window
        // only the stage is shown, and a missing stage appears as "null".
        return new Step("analysis", RUNNING, stage + (window == null ? "" : ", окно " + window),
            null, (Date) progress.get("lastActivityAt"), false);
    }

    /**
     * Проверки связей — последняя стадия. Состояние берётся из последнего
     * запуска проверок по этой встрече; запуска ещё может не быть — тогда
     * стадия ждёт разбора или объясняет, почему не запустится.
     */
    private Step continuityStep(UUID videoId, Step analysis) {
        try {
            java.util.List<java.util.Map<String, Object>> runs = jdbcTemplate.queryForList(
                "SELECT status, completed_at FROM project_continuity_run "
                    + "WHERE video_id = ? ORDER BY started_at DESC LIMIT 1",
                String.valueOf(videoId));
            if (runs.isEmpty()) {
                // Проверки на этом узле не запускаются автоматически.
                if (!continuityWillRun()) {
                    return new Step("continuity", SKIPPED,
                        "на этом узле не включена", null, null, false);
                }
                // A missing analysis step counts as WAITING.
                String analysisState = analysis == null ? WAITING : analysis.state();
                boolean analysisComingOrDone = DONE.equals(analysisState)
                    || RUNNING.equals(analysisState) || WAITING.equals(analysisState);
                if (!analysisComingOrDone) {
                    // Разбор провален или пропущен — проверкам не за чем идти.
                    return new Step("continuity", SKIPPED,
                        "идёт следом за разбором",
                        null, null, false);
                }
                // Разбор давно закончился, а проверок так и не было — показываем
                // это, а не вечное ожидание.
                Date analysisClosedAt = DONE.equals(analysisState) && analysis != null
                    ? analysis.at() : null;
                // A finished analysis with no continuity run past the deadline shows "не
                // запускалась" instead of waiting forever. The whole-hour rule is the same as in
                // withDeadline.
                if (analysisClosedAt != null && olderThanDeadline(analysisClosedAt)) {
                    return new Step("continuity", SKIPPED,
                        "не запускалась", null, analysisClosedAt, false);
                }
                return new Step("continuity", WAITING, null, null, analysisClosedAt, false);
            }
            String status = String.valueOf(runs.get(0).get("status"));
            Date at = (Date) runs.get(0).get("completed_at");
            // A failed check run always gets reason UNKNOWN and a retry.
            if ("FAILED".equals(status)) {
                return new Step("continuity", FAILED, status,
                    ProcessingFailureReason.UNKNOWN.name(), at, true);
            }
            // Insufficient evidence is a failure without a retry.
            if ("INSUFFICIENT_EVIDENCE".equals(status)) {
                return new Step("continuity", FAILED, status,
                    ProcessingFailureReason.NOT_ENOUGH_MATERIAL.name(), at, false);
            }
            // Any status other than COMPLETED stays RUNNING with no deadline, for as long as the
            // run row keeps it.
            return new Step("continuity", "COMPLETED".equals(status) ? DONE : RUNNING, status, null, at, false);
        } catch (Exception e) {
            return new Step("continuity", WAITING, null, null, null, false);
        }
    }

    /** Запускаются ли проверки автоматически после встречи на этом узле. */
    private boolean continuityWillRun() {
        // All three must hold; without the properties bean the checks count as off.
        return continuityProperties != null
            && continuityProperties.isEnabled()
            && continuityProperties.isAutoRunAfterMeeting();
    }

    /** Прошло ли не меньше дедлайна с точки отсчёта (то, что ситуация уже не
     *  «ещё догонится», а «не случилось»). */
    private boolean olderThanDeadline(Date since) {
        long hours = (System.currentTimeMillis() - since.getTime()) / 3_600_000L;
        return hours >= Math.max(1, deadlineHours);
    }
}
