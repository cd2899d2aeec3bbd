/*
 * Builds a read-only snapshot of this node's processing queues from four tables through
 * JdbcTemplate. snapshot calls each section in turn, and each one catches its own query errors, so
 * one failed read never blanks the others. The transcription, analysis and stuck sections log only
 * the exception class and return what they collected. The continuity section flags itself
 * unavailable instead.
 */
package com.eldanix.service.meetinganalysis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Снимок очередей обработки на этом узле. Пустая очередь сама о себе не
 * говорит, сломано или просто не приходило ничего — счётчики дают зрение
 * поверх.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class NodeProcessingQueueService {

    /** Стадия разбора, открытая дольше этого срока (в минутах), считается застрявшей. */
    private static final int STUCK_AFTER_MINUTES = 15;

    private final JdbcTemplate jdbcTemplate;

    public Map<String, Object> snapshot() {
        // LinkedHashMap keeps insertion order, so the result always lists transcription, analysis,
        // continuity and stuck in that order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("transcription", transcription());
        out.put("analysis", analysis());
        out.put("continuity", continuity());
        out.put("stuck", stuck());
        return out;
    }

    /** Очередь расшифровки: счётчики по статусам и частые причины падений. */
    private Map<String, Object> transcription() {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            for (var row : jdbcTemplate.queryForList(
                "SELECT status, count(*) AS n FROM video_ai_autogen_task GROUP BY status")) {
                // Status counts and the failureReasons list share one map. A null status becomes
                // the key "null" through String.valueOf.
                out.put(String.valueOf(row.get("status")), row.get("n"));
            }
            List<Map<String, Object>> reasons = new ArrayList<>();
            // Only the five most frequent distinct error messages are kept, ordered by count. Each
            // one is mapped to a ProcessingFailureReason name, and the raw text is kept beside it.
            for (var row : jdbcTemplate.queryForList(
                "SELECT error_message, count(*) AS n FROM video_ai_autogen_task "
                    + "WHERE status = 'FAILED' AND error_message IS NOT NULL "
                    + "GROUP BY error_message ORDER BY n DESC LIMIT 5")) {
                Map<String, Object> reason = new LinkedHashMap<>();
                String raw = String.valueOf(row.get("error_message"));
                reason.put("reason", ProcessingFailureReason.of(raw).name());
                reason.put("count", row.get("n"));
                // Long messages are cut to their first 200 characters. A 350-character message
                // keeps characters 0 to 199.
                reason.put("raw", raw.length() > 200 ? raw.substring(0, 200) : raw);
                reasons.add(reason);
            }
            out.put("failureReasons", reasons);
        } catch (Exception e) {
            // If the reasons query fails after the counts query succeeded, the status counts stay
            // in the map but failureReasons is absent.
            log.warn("Не смог прочитать очередь расшифровки: {}", e.getClass().getSimpleName());
        }
        return out;
    }

    /** Прогоны разбора за неделю по статусам. */
    private Map<String, Object> analysis() {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            for (var row : jdbcTemplate.queryForList(
                "SELECT status, count(*) AS n FROM meeting_analysis_run "
                    + "WHERE created_at > now() - interval '7 days' GROUP BY status")) {
                // The seven-day window is measured against the database clock through now(), not
                // the application clock.
                out.put(String.valueOf(row.get("status")), row.get("n"));
            }
        } catch (Exception e) {
            log.warn("Не смог прочитать прогоны разбора: {}", e.getClass().getSimpleName());
        }
        return out;
    }

    /** Проверки связей — последняя стадия цепочки. */
    private Map<String, Object> continuity() {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            // Here a failed query yields a map holding only unavailable=true, so an empty map
            // means no runs at all rather than a read error.
            for (var row : jdbcTemplate.queryForList(
                "SELECT status, count(*) AS n FROM project_continuity_run GROUP BY status")) {
                out.put(String.valueOf(row.get("status")), row.get("n"));
            }
        } catch (Exception e) {
            // Не удалось прочитать — помечаем данные недоступными.
            out.put("unavailable", true);
        }
        return out;
    }

    /** Стадии, открытые дольше порога и так и не закрытые — застрявшее. */
    private List<Map<String, Object>> stuck() {
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            // Selects stages with no completed_at that started more than 15 minutes ago, oldest
            // first, capped at 20 rows. The minutes are bound as a parameter to make_interval.
            for (var row : jdbcTemplate.queryForList(
                "SELECT video_id, stage, window_index, started_at FROM meeting_analysis_stage_run "
                    + "WHERE completed_at IS NULL AND started_at < now() - make_interval(mins => ?) "
                    + "ORDER BY started_at ASC LIMIT 20", STUCK_AFTER_MINUTES)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("videoId", row.get("video_id"));
                item.put("stage", row.get("stage"));
                item.put("windowIndex", row.get("window_index"));
                item.put("startedAt", row.get("started_at"));
                out.add(item);
            }
        } catch (Exception e) {
            log.warn("Не смог посчитать застрявшее: {}", e.getClass().getSimpleName());
        }
        return out;
    }
}
