/*
 * Builds an acceptance report for the continuity chain by counting rows in its tables and reading
 * the latest continuity run, the V2 analysis, analysis progress and processing steps for each
 * meeting. forVideos calls forMeeting once per id and then summarize folds the meetings into
 * stages that never worked and violations tagged with their video id. forMeeting turns each count
 * into a Stage through stage(), which weighs the count against the run's status and a per-stage
 * dependency reason. Every read goes through a helper that catches its own exception, so a missing
 * table or failing service leaves a null count, an empty tally or a placeholder rather than an
 * exception. No state is kept between calls beyond the injected services.
 */
package com.eldanix.service.projectcontinuity.acceptance;

import com.eldanix.service.meetinganalysis.MeetingAnalysisProgressService;
import com.eldanix.service.meetinganalysis.MeetingProcessingStatusService;
import com.eldanix.service.meetinganalysis.ProcessingFailureReason;
import com.eldanix.service.meetinganalysis.api.MeetingAnalysisV2QueryService;
import com.eldanix.service.meetinganalysis.api.MeetingAnalysisV2Response;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Отчёт приёмки по цепочке непрерывности: какие стадии отработали,
 * какие молчат и почему, какие задачи или изменения состояния появились
 * автоматически (а их быть не должно), чем подтверждены найденные смыслы.
 *
 * <p>Собирается по живым таблицам. Каждый счётчик считается отдельно,
 * и его сбой не роняет отчёт.
 *
 * <p>Что считается нарушением и поднимается вверх строкой:
 * задача, появившаяся по итогам встречи, связь с проектом с
 * пометкой «подтверждена», но без человека, и применённое изменение
 * состояния проекта без человека.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ContinuityAcceptanceReportService {

    /**
     * Runs the raw COUNT and GROUP BY queries. Every query binds the video or workspace id as
     * text, not as a UUID.
     */
    private final JdbcTemplate jdbcTemplate;
    private final MeetingAnalysisV2QueryService analysisQueryService;
    private final MeetingAnalysisProgressService progressService;
    private final MeetingProcessingStatusService processingStatusService;

    /** Отчёт по списку встреч — порядок сохраняется как передан. */
    public ContinuityAcceptanceReport forVideos(List<UUID> videoIds) {
        List<ContinuityAcceptanceReport.Meeting> meetings = new ArrayList<>();
        // A null list is treated as empty. A null element is not filtered out: forMeeting turns it
        // into the text "null" for its SQL parameters.
        for (UUID videoId : videoIds == null ? List.<UUID>of() : videoIds) {
            meetings.add(forMeeting(videoId));
        }
        // The summary is built from the same list just filled, so it covers exactly these meetings
        // in the given order.
        return new ContinuityAcceptanceReport(meetings, summarize(meetings));
    }

    public ContinuityAcceptanceReport.Meeting forMeeting(UUID videoId) {
        // The text form of the id is the SQL parameter for every table query below. The analysis,
        // progress and processing services receive the UUID itself.
        String vid = String.valueOf(videoId);
        ContinuityAcceptanceReport.AnalysisV2 analysis = analysisOf(videoId);
        ContinuityRow run = continuityRunOf(vid);

        // count returns null when the query throws, for example on a missing table, and 0 when
        // nothing matches. stage() reports null as "table not readable", so the two must stay
        // apart here.
        Integer frames = count("SELECT COUNT(*) FROM meeting_communication_frame WHERE video_id = ?", vid);
        Integer intents = count("SELECT COUNT(*) FROM meeting_participant_intent WHERE video_id = ?", vid);
        Integer structures = count("SELECT COUNT(*) FROM meeting_activity_structure WHERE video_id = ?", vid);
        Integer threadLinks = count("SELECT COUNT(*) FROM meeting_activity_project_link WHERE video_id = ?", vid);
        Integer projectLinks = count("SELECT COUNT(*) FROM meeting_project_link WHERE video_id = ?", vid);
        Integer confirmedProjectLinks = count(
                "SELECT COUNT(*) FROM meeting_project_link WHERE video_id = ? AND link_status = 'CONFIRMED'", vid);
        Integer deltas = count("SELECT COUNT(*) FROM project_state_delta WHERE video_id = ?", vid);
        Integer valueObservations = count("SELECT COUNT(*) FROM project_value_impact WHERE video_id = ?", vid);
        // Portfolio hypotheses are counted per workspace, not per video, so hypotheses from any
        // meeting in that workspace are included. With no run or no workspace id the value is
        // forced to 0 rather than null, so the stage falls through to the run-based reasons.
        Integer portfolio = run == null || run.workspaceId() == null
                ? Integer.valueOf(0)
                : count("SELECT COUNT(*) FROM portfolio_intent_hypothesis WHERE workspace_id = ?",
                        String.valueOf(run.workspaceId()));

        List<ContinuityAcceptanceReport.Stage> stages = new ArrayList<>();
        // Stages follow the chain's order. A dependency reason is shown only when the stage's own
        // count is 0 and the run neither failed nor lacked evidence. zero() is false for null, so
        // an unreadable upstream table gives no dependency reason.
        stages.add(stage("frame", "рамка разговора", frames, "meeting_communication_frame", run, null));
        stages.add(stage("participantIntents", "намерения участников", intents,
                "meeting_participant_intent", run, zero(frames)
                        ? "рамка разговора не построена — намерения участников не из чего доставать" : null));
        // This stage depends on the V2 finding count, not on frames. When the analysis cannot be
        // read at all, findingCount is 0, so this reason also appears then.
        stages.add(stage("activityStructure", "структура действия", structures,
                "meeting_activity_structure", run, analysis.findingCount() == 0
                        ? "у встречи нет находок разбора V2 — структуру действия строить не из чего" : null));
        stages.add(stage("activityThreads", "направления работы", threadLinks,
                "meeting_activity_project_link", run, zero(frames)
                        ? "рамка разговора не построена — направления искать было не от чего" : null));
        stages.add(stage("projectLinks", "связи с проектами", projectLinks,
                "meeting_project_link", run, zero(frames)
                        ? "рамка разговора не построена — связывать с проектами было нечего" : null));
        // The dependency counts links whose status is CONFIRMED, whoever reviewed them; it does
        // not check reviewed_by.
        stages.add(stage("stateDeltas", "предложенные изменения состояния", deltas,
                "project_state_delta", run, zero(confirmedProjectLinks)
                        ? "ни одна связь с проектом не подтверждена человеком — изменения состояния предлагать не к чему"
                        : null));
        stages.add(stage("valueObservations", "наблюдения ценности", valueObservations,
                "project_value_impact", run, zero(deltas)
                        ? "изменений состояния по встрече нет — наблюдать ценность было не по чему" : null));
        // The reason applies only when a run exists but its workspace id is null, which also
        // covers text that uuid() could not parse. With no run, stage() already reports that the
        // analysis was never started.
        stages.add(stage("portfolioIntents", "портфельные замыслы", portfolio,
                "portfolio_intent_hypothesis", run, run != null && run.workspaceId() == null
                        ? "в прогоне непрерывности не записано рабочее пространство — портфель по встрече не собрать"
                        : null));

        // Unreadable counts become 0 here, so Produced cannot tell an empty table from an
        // unreadable one; the stages above keep that difference.
        ContinuityAcceptanceReport.Produced produced = new ContinuityAcceptanceReport.Produced(
                orZero(frames), orZero(intents), orZero(structures), orZero(threadLinks), orZero(projectLinks),
                orZero(deltas), orZero(valueObservations), orZero(portfolio));

        // Provenance and invariants run their own queries, so a table counted above is read again
        // there.
        return new ContinuityAcceptanceReport.Meeting(
                videoId, analysis, continuityOf(run), stages, produced, provenanceOf(vid),
                invariantsOf(vid), processingOf(videoId));
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, produced 3 with a FAILED
     * run gives WORKED; produced 0 with a FAILED run gives FAILED with the run's failure text,
     * even when a dependency reason was passed.
     */
    private ContinuityAcceptanceReport.Stage stage(String key, String title, Integer produced,
                                                    String table, ContinuityRow run, String dependencyReason) {
        // Checked before the run, so an unreadable table is reported as SILENT whatever state the
        // run is in.
        if (produced == null) {
            return new ContinuityAcceptanceReport.Stage(key, title, "SILENT", 0,
                    "стадии нет на этом узле: таблица " + table + " не читается");
        }
        if (produced > 0) {
            return new ContinuityAcceptanceReport.Stage(key, title, "WORKED", produced, null);
        }
        if (run == null) {
            return new ContinuityAcceptanceReport.Stage(key, title, "SILENT", 0,
                    "разбор непрерывности по этой встрече не запускался");
        }
        if ("FAILED".equals(run.status())) {
            return new ContinuityAcceptanceReport.Stage(key, title, "FAILED", 0,
                    "прогон непрерывности упал целиком: " + run.failureText());
        }
        if ("INSUFFICIENT_EVIDENCE".equals(run.status())) {
            return new ContinuityAcceptanceReport.Stage(key, title, "SILENT", 0,
                    ProcessingFailureReason.NOT_ENOUGH_MATERIAL.humanText());
        }
        // Dependency reasons come only after the run's own status, so a failed or thin run hides
        // them.
        if (dependencyReason != null) {
            return new ContinuityAcceptanceReport.Stage(key, title, "SILENT", 0, dependencyReason);
        }
        // Reached when the count is 0, a run exists with some other status, and no dependency
        // reason was given.
        return new ContinuityAcceptanceReport.Stage(key, title, "SILENT", 0,
                "стадия отработала и ничего не нашла");
    }

    /**
     * Turns the V2 analysis into the report block. If the query service throws, a placeholder with
     * status UNKNOWN and zero counts is returned that carries only the exception's class name, and
     * progress is not read at all.
     */
    private ContinuityAcceptanceReport.AnalysisV2 analysisOf(UUID videoId) {
        MeetingAnalysisV2Response response;
        try {
            response = analysisQueryService.forVideo(videoId);
        } catch (Exception e) {
            return new ContinuityAcceptanceReport.AnalysisV2(null, "UNKNOWN", null, null, null,
                    0, 0, 0.0, 0, 0, 0, 0, 0, 0, Map.of(), List.of(),
                    "разбор V2 не читается на этом узле: " + e.getClass().getSimpleName());
        }
        // TreeMap keeps finding kinds in sorted key order; a finding with no kind is counted under
        // UNKNOWN.
        Map<String, Integer> byKind = new TreeMap<>();
        int verified = 0;
        int settled = 0;
        for (MeetingAnalysisV2Response.Finding finding : response.findings()) {
            byKind.merge(finding.kind() == null ? "UNKNOWN" : finding.kind(), 1, Integer::sum);
            if (finding.anchored()) {
                verified++;
            }
            if (finding.settled()) {
                settled++;
            }
        }
        // Unverified findings are derived as findingCount minus anchored ones: 5 findings with 3
        // anchored give 2.
        int findingCount = response.findings().size();
        // Progress is read separately; when it cannot be read, state stays null and no failure
        // text is produced.
        Map<String, Object> progress = progressOf(videoId);
        String state = progress.get("state") == null ? null : String.valueOf(progress.get("state"));
        String failure = null;
        // Failure text is produced only for FAILED or STALLED. failureError takes precedence over
        // refusalReason, and when both are absent ProcessingFailureReason.of still receives null.
        if ("FAILED".equals(state) || "STALLED".equals(state)) {
            Object raw = progress.get("failureError");
            if (raw == null) {
                raw = progress.get("refusalReason");
            }
            failure = ProcessingFailureReason.of(raw == null ? null : String.valueOf(raw)).humanText();
        }
        MeetingAnalysisV2Response.Health health = response.health();
        // Without health data the run id and pipeline version are null and coverage is zero, but
        // the finding counts and per-kind tally are still reported.
        if (health == null) {
            return new ContinuityAcceptanceReport.AnalysisV2(null, "UNKNOWN", null, state, failure,
                    0, 0, 0.0, 0, 0, findingCount, verified,
                    findingCount - verified, settled, byKind, List.of(), null);
        }
        return new ContinuityAcceptanceReport.AnalysisV2(health.analysisRunId(), health.status(),
                health.pipelineVersion(), state, failure, health.segmentCount(), health.coveredSegmentCount(),
                health.coverageShare(), health.windowCount(), health.completedWindowCount(), findingCount,
                verified, findingCount - verified, settled, byKind,
                health.warnings() == null ? List.of() : health.warnings(), null);
    }

    /**
     * Returns an empty map on null or on any exception, so callers read a null state instead of
     * failing.
     */
    private Map<String, Object> progressOf(UUID videoId) {
        try {
            Map<String, Object> progress = progressService.progressOf(videoId);
            return progress == null ? Map.of() : progress;
        } catch (Exception e) {
            return Map.of();
        }
    }

    /**
     * Collects processing steps; if iterating throws midway, the steps gathered so far are
     * returned, so the list can be partial.
     */
    private List<ContinuityAcceptanceReport.ProcessingStep> processingOf(UUID videoId) {
        List<ContinuityAcceptanceReport.ProcessingStep> out = new ArrayList<>();
        try {
            for (MeetingProcessingStatusService.Step step : processingStatusService.stepsFor(videoId, null)) {
                String reason = humanReason(step.failureReason());
                out.add(new ContinuityAcceptanceReport.ProcessingStep(
                        step.key(), step.state(), step.detail(), reason));
            }
            return out;
        } catch (Exception e) {
            return out;
        }
    }

    /**
     * The reason mirrors stage(): failure text for FAILED, the not-enough-material text for
     * INSUFFICIENT_EVIDENCE, and null for any other status.
     */
    private ContinuityAcceptanceReport.Continuity continuityOf(ContinuityRow run) {
        if (run == null) {
            return new ContinuityAcceptanceReport.Continuity(null, null, null, null,
                    "разбор непрерывности по этой встрече не запускался");
        }
        String reason = "FAILED".equals(run.status()) ? run.failureText()
                : "INSUFFICIENT_EVIDENCE".equals(run.status())
                ? ProcessingFailureReason.NOT_ENOUGH_MATERIAL.humanText() : null;
        return new ContinuityAcceptanceReport.Continuity(run.id(), run.status(), run.runMode(),
                run.workspaceId(), reason);
    }

    /**
     * Takes only the most recently started run for the video. Any exception returns null, which
     * the report cannot tell apart from a meeting that was never processed.
     */
    private ContinuityRow continuityRunOf(String videoId) {
        try {
            List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                    "SELECT id, status, run_mode, workspace_id, diagnostics_json, warning_json "
                            + "FROM project_continuity_run WHERE video_id = ? ORDER BY started_at DESC LIMIT 1",
                    videoId);
            if (rows.isEmpty()) {
                return null;
            }
            Map<String, Object> row = rows.get(0);
            // diagnostics_json takes precedence, with warning_json as the fallback; the chosen
            // text later feeds failureText.
            Object diagnostics = row.get("diagnostics_json");
            if (diagnostics == null) {
                diagnostics = row.get("warning_json");
            }
            // Ids that are not valid UUID text become null instead of failing the whole row.
            return new ContinuityRow(uuid(row.get("id")), text(row.get("status")), text(row.get("run_mode")),
                    uuid(row.get("workspace_id")),
                    diagnostics == null ? null : String.valueOf(diagnostics));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sums rows per source_label across six tables into one shared tally. State delta items have
     * no video id of their own, so they are reached through a join on their parent delta.
     */
    private ContinuityAcceptanceReport.Provenance provenanceOf(String videoId) {
        Map<String, Integer> tally = new LinkedHashMap<>();
        tallyInto(tally, "SELECT source_label, COUNT(*) AS n FROM meeting_communication_frame WHERE video_id = ? "
                + "GROUP BY source_label", videoId);
        tallyInto(tally, "SELECT source_label, COUNT(*) AS n FROM meeting_participant_intent WHERE video_id = ? "
                + "GROUP BY source_label", videoId);
        tallyInto(tally, "SELECT source_label, COUNT(*) AS n FROM meeting_activity_structure WHERE video_id = ? "
                + "GROUP BY source_label", videoId);
        tallyInto(tally, "SELECT source_label, COUNT(*) AS n FROM meeting_activity_project_link WHERE video_id = ? "
                + "GROUP BY source_label", videoId);
        tallyInto(tally, "SELECT source_label, COUNT(*) AS n FROM project_value_impact WHERE video_id = ? "
                + "GROUP BY source_label", videoId);
        tallyInto(tally, "SELECT i.source_label AS source_label, COUNT(*) AS n FROM project_state_delta_item i "
                + "JOIN project_state_delta d ON d.id = i.delta_id WHERE d.video_id = ? GROUP BY i.source_label",
                videoId);
        // Each named provenance reads its own key; a label missing from every table counts as 0.
        int quotes = tally.getOrDefault(ContinuityProvenance.SOURCE.name(), 0);
        int reconstructions = tally.getOrDefault(ContinuityProvenance.RECONSTRUCTION.name(), 0);
        int hypotheses = tally.getOrDefault(ContinuityProvenance.HYPOTHESIS.name(), 0);
        int recommendations = tally.getOrDefault(ContinuityProvenance.RECOMMENDATION.name(), 0);
        int total = tally.values().stream().mapToInt(Integer::intValue).sum();
        // Everything outside the four named labels, including UNKNOWN and any unrecognised label,
        // ends up here. For example, total 10 with 4 source, 3 reconstruction, 1 hypothesis and 0
        // recommendation gives 2; the result is clamped at 0.
        int unknown = total - quotes - reconstructions - hypotheses - recommendations;
        return new ContinuityAcceptanceReport.Provenance(quotes, reconstructions, hypotheses,
                recommendations, Math.max(unknown, 0));
    }

    /**
     * Merges one query's rows into the shared map. If the query throws, the failure is logged at
     * debug by class name and the table is skipped, while rows already merged stay.
     */
    private void tallyInto(Map<String, Integer> tally, String sql, String videoId) {
        try {
            for (Map<String, Object> row : jdbcTemplate.queryForList(sql, videoId)) {
                Object label = row.get("source_label");
                Object n = row.get("n");
                // A null label is counted under UNKNOWN, and a null count adds 0.
                String key = label == null ? ContinuityProvenance.UNKNOWN.name() : String.valueOf(label);
                tally.merge(key, n == null ? 0 : ((Number) n).intValue(), Integer::sum);
            }
        } catch (Exception e) {
            log.debug("Происхождение не прочитано: {}", e.getClass().getSimpleName());
        }
    }

    /**
     * Every check uses orZero, so a table that cannot be read counts as no violation.
     */
    private ContinuityAcceptanceReport.Invariants invariantsOf(String videoId) {
        // Задачи, заведённые по кандидатам действий из записей этой встречи.
        int tasks = orZero(count("SELECT COUNT(*) FROM meeting_action_candidates "
                + "WHERE resulting_task_id IS NOT NULL AND recording_id IN "
                + "(SELECT id FROM livekit_recordings WHERE video_id = ?)", videoId));

        // Sums links that are CONFIRMED with no reviewer, across both the project link table and
        // the activity link table.
        int selfConfirmed = orZero(count(
                "SELECT COUNT(*) FROM meeting_project_link WHERE video_id = ? "
                        + "AND link_status = 'CONFIRMED' AND reviewed_by IS NULL", videoId))
                + orZero(count("SELECT COUNT(*) FROM meeting_activity_project_link WHERE video_id = ? "
                + "AND link_status = 'CONFIRMED' AND reviewed_by IS NULL", videoId));

        // A delta counts only when it has been applied and no applier is recorded.
        int applied = orZero(count("SELECT COUNT(*) FROM project_state_delta WHERE video_id = ? "
                + "AND applied_at IS NOT NULL AND applied_by IS NULL", videoId));

        // Violations are listed as tasks, then links, then deltas; the passed flag is true only
        // when none was found.
        List<String> violations = new ArrayList<>();
        if (tasks > 0) {
            violations.add("система завела задачи: " + tasks + " — задачи заводит только человек");
        }
        if (selfConfirmed > 0) {
            violations.add("связи подтверждены без человека: " + selfConfirmed);
        }
        if (applied > 0) {
            violations.add("изменения состояния применены без человека: " + applied);
        }
        return new ContinuityAcceptanceReport.Invariants(tasks, selfConfirmed, applied,
                violations.isEmpty(), violations);
    }

    /**
     * An empty list returns a fixed note without looking at any stage.
     */
    private ContinuityAcceptanceReport.Summary summarize(List<ContinuityAcceptanceReport.Meeting> meetings) {
        if (meetings.isEmpty()) {
            return new ContinuityAcceptanceReport.Summary(0, List.of(), List.of(),
                    "встречи не переданы — сверять нечего");
        }
        // Стадию, которая хотя бы раз дала результат, не считаем вечно молчащей.
        Set<String> worked = new HashSet<>();
        // LinkedHashMap keeps stages in first-seen order, and putIfAbsent keeps the reason from
        // the first meeting where each stage did not work.
        Map<String, ContinuityAcceptanceReport.StageGap> silent = new LinkedHashMap<>();
        // FAILED as well as SILENT counts as not working. If frame worked in meeting A and was
        // silent in meeting B, it is left out of neverWorked.
        for (ContinuityAcceptanceReport.Meeting meeting : meetings) {
            for (ContinuityAcceptanceReport.Stage stage : meeting.stages()) {
                if ("WORKED".equals(stage.outcome())) {
                    worked.add(stage.key());
                } else {
                    silent.putIfAbsent(stage.key(),
                            new ContinuityAcceptanceReport.StageGap(stage.key(), stage.title(), stage.reason()));
                }
            }
        }
        List<ContinuityAcceptanceReport.StageGap> neverWorked = new ArrayList<>();
        for (Map.Entry<String, ContinuityAcceptanceReport.StageGap> entry : silent.entrySet()) {
            if (!worked.contains(entry.getKey())) {
                neverWorked.add(entry.getValue());
            }
        }
        // Each violation is prefixed with its meeting's video id so the flat list stays traceable.
        List<String> violations = new ArrayList<>();
        for (ContinuityAcceptanceReport.Meeting meeting : meetings) {
            for (String violation : meeting.invariants().violations()) {
                violations.add(meeting.videoId() + ": " + violation);
            }
        }
        String note = neverWorked.isEmpty()
                ? "все стадии хотя бы раз дали результат"
                : "стадий без результата ни на одной встрече: " + neverWorked.size();
        return new ContinuityAcceptanceReport.Summary(meetings.size(), neverWorked, violations, note);
    }

    /**
     * A null query result is treated as 0. An exception returns null, which callers read as "table
     * not readable", and only the exception class is logged.
     */
    private Integer count(String sql, Object... args) {
        try {
            Integer value = jdbcTemplate.queryForObject(sql, Integer.class, args);
            return value == null ? 0 : value;
        } catch (Exception e) {
            log.debug("Счётчик не прочитан: {}", e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * A blank value gives null; a name that is not a ProcessingFailureReason constant is returned
     * as stored instead of failing.
     */
    private static String humanReason(String storedName) {
        if (storedName == null || storedName.isBlank()) {
            return null;
        }
        try {
            return ProcessingFailureReason.valueOf(storedName).humanText();
        } catch (IllegalArgumentException e) {
            return storedName;
        }
    }

    /**
     * Null is deliberately not zero, so an unreadable count never triggers a dependency reason.
     */
    private static boolean zero(Integer value) {
        return value != null && value == 0;
    }

    private static int orZero(Integer value) {
        return value == null ? 0 : value;
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Surrounding whitespace is trimmed before parsing; any parse failure gives null.
     */
    private static UUID uuid(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(String.valueOf(value).trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** Строка прогона непрерывности из project_continuity_run. */
    private record ContinuityRow(UUID id, String status, String runMode, UUID workspaceId, String diagnostics) {
        /**
         * Maps the stored diagnostics text, which may be null, to its human-readable failure text.
         */
        String failureText() {
            return ProcessingFailureReason.of(diagnostics).humanText();
        }
    }
}
