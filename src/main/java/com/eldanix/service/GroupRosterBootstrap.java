/*
 * Runs two startup schema steps and records each run in a report table. ensureGroupRoster first
 * creates the report table and inserts a RUNNING row. It then runs the V167 script when the roster
 * table exists and Flyway's history lacks that version, and runs the V187 step whatever the first
 * step returned. Last, it logs a summary and updates the row. Both steps are wrapped in catches,
 * so a failure is logged and recorded instead of thrown. The catalog helpers tableExists,
 * flywayApplied and count turn their own errors into false or null.
 */
package com.eldanix.service;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.stereotype.Component;

/**
 * При старте узла переносит участие в каналах в {@code livekit_group_members}
 * (если Flyway ещё не применил V167) и расширяет CHECK на типы уведомлений
 * (если Flyway ещё не применил V187). Каждый прогон записывается в отчётную
 * таблицу {@code group_roster_bootstrap_runs}.
 */
@Component
@Profile("server")
@Lazy(false)
@DependsOn("entityManagerFactory")
public class GroupRosterBootstrap {

    private static final Logger log = LoggerFactory.getLogger(GroupRosterBootstrap.class);

    /**
     * Classpath locations read by the public constructor; the package constructor accepts any
     * Resource in their place.
     */
    static final String ROSTER_MIGRATION_PATH = "db/migration/V167__channels_to_groups.sql";
    static final String NOTIFICATION_TYPES_MIGRATION_PATH = "db/migration/V187__notification_types_calendar.sql";

    /**
     * Created on demand by ensureReportTable; each run adds one row keyed by a random UUID.
     */
    static final String REPORT_TABLE = "group_roster_bootstrap_runs";

    static final String ROSTER_TABLE = "livekit_group_members";
    static final String FLYWAY_TABLE = "flyway_schema_history";
    static final String NOTIFICATIONS_TABLE = "notifications";

    /**
     * readCheckClause compares this against LOWER(constraint_name), so the constant has to stay in
     * lower case to match.
     */
    static final String NOTIFICATION_TYPE_CONSTRAINT = "notifications_notification_type_check";
    /**
     * Substring searched for in the CHECK clause text; when present, the V187 script is not run.
     */
    static final String GROUP_ADDED = "CALENDAR_EVENT_INVITED";

    /**
     * Bound as a string parameter against the version column of the Flyway history.
     */
    private static final String ROSTER_VERSION = "167";
    private static final String NOTIFICATION_TYPES_VERSION = "187";

    /**
     * Схемы, в которых ищется таблица; {@code null} — без ограничения по схеме.
     */
    private static final List<String> SCHEMAS_TO_TRY = Arrays.asList(null, "public", "PUBLIC");

    private final JdbcTemplate jdbc;
    private final Resource rosterScript;
    private final Resource notificationTypesScript;

    @Autowired
    public GroupRosterBootstrap(JdbcTemplate jdbc) {
        this(jdbc,
                new ClassPathResource(ROSTER_MIGRATION_PATH),
                new ClassPathResource(NOTIFICATION_TYPES_MIGRATION_PATH));
    }

    /*package*/
    GroupRosterBootstrap(JdbcTemplate jdbc, Resource rosterScript, Resource notificationTypesScript) {
        this.jdbc = jdbc;
        this.rosterScript = rosterScript;
        this.notificationTypesScript = notificationTypesScript;
    }

    /**
     * Runs once during context startup; the bean is eager and is created after the bean named
     * entityManagerFactory.
     */
    @PostConstruct
    public void ensureGroupRoster() {
        // Run id and start time are fixed before any database work, so the RUNNING row and the
        // final update address the same record.
        UUID runId = UUID.randomUUID();
        Timestamp startedAt = Timestamp.from(Instant.now());
        // If the report table cannot be created, recordStart and recordFinish become no-ops while
        // both steps still run.
        boolean reportable = ensureReportTable();
        recordStart(reportable, runId, startedAt);

        // The FAILED default covers an exception that arrives before an outcome is assigned.
        Outcome outcome = Outcome.FAILED;
        String error = null;

        // Each count stays null when the roster table is missing or its query fails; report prints
        // null as ?.
        Long rosterBefore = null;
        Long rosterAfter = null;
        Long roomsConverted = null;
        Long channelsLive = null;
        Long channelsWithoutMembers = null;
        CheckOutcome checkOutcome = CheckOutcome.NOT_CHECKED;

        try {
            // tableExists also returns false on lookup errors, so a catalog failure is reported as
            // NO_ROSTER_TABLE rather than FAILED.
            if (!tableExists(ROSTER_TABLE)) {
                outcome = Outcome.NO_ROSTER_TABLE;
                log.error("[GroupRosterBootstrap] таблицы {} нет — участие в разговорах "
                        + "перенести НЕКУДА; узел поднимется, но каналы будут недоступны, "
                        + "пока таблица не появится", ROSTER_TABLE);
            } else {
                // Counted before the script so the summary can show rows added; for example, 120
                // before and 150 after gives added=30.
                rosterBefore = count("SELECT COUNT(*) FROM " + ROSTER_TABLE);
                // A missing or unreadable Flyway history makes flywayApplied return false, which
                // leads to running the script.
                if (flywayApplied(ROSTER_VERSION)) {
                    outcome = Outcome.SKIPPED_FLYWAY;
                    log.info("[GroupRosterBootstrap] V{} уже применён Flyway — скрипт не исполняем, "
                            + "строк ростера: {}", ROSTER_VERSION, rosterBefore);
                } else {
                    executeScript(rosterScript);
                    outcome = Outcome.APPLIED;
                }
                // Taken on both the SKIPPED_FLYWAY and APPLIED paths; with no concurrent writes, a
                // skipped run shows added=0.
                rosterAfter = count("SELECT COUNT(*) FROM " + ROSTER_TABLE);
                // If livekit_rooms or a column it uses is missing, count logs a warning and
                // returns null instead of throwing.
                roomsConverted = count("SELECT COUNT(*) FROM livekit_rooms WHERE converted_from_channel = TRUE");
                channelsLive = count("SELECT COUNT(*) FROM livekit_rooms WHERE type = 'CHANNEL' AND is_deleted = FALSE");
                channelsWithoutMembers = countChannelsWithoutMembers();
            }
        } catch (Exception e) {
            // In practice only executeScript reaches this catch, because tableExists,
            // flywayApplied and count catch their own exceptions; rosterBefore may already be set
            // while later counts stay null.
            outcome = Outcome.FAILED;
            error = describe(e);
            // Узел не падает: провал фиксируется в логе и в отчётной таблице.
            log.error("[GroupRosterBootstrap] перенос участия в ростер НЕ ВЫПОЛНЕН", e);
        }

        // Выполняется независимо от исхода переноса; ошибки обоих шагов склеиваются в один отчёт.
        try {
            checkOutcome = ensureNotificationTypeConstraint();
        } catch (Exception e) {
            checkOutcome = CheckOutcome.FAILED;
            // Messages are joined as "A | B" when both steps fail; trim later caps the stored
            // text.
            error = error == null ? describe(e) : error + " | " + describe(e);
            log.error("[GroupRosterBootstrap] CHECK на типы уведомлений НЕ расширен — "
                    + "добавление человека в группу будет падать на вставке уведомления", e);
        }

        Counts counts = new Counts(rosterBefore, rosterAfter,
                roomsConverted, channelsLive, channelsWithoutMembers);

        // The log summary is written before the row update, so the outcome is logged even if
        // recordFinish fails.
        report(outcome, checkOutcome, counts, error);
        recordFinish(reportable, runId, outcome, checkOutcome, counts, error);
    }

    private void executeScript(Resource script) {
        EncodedResource encoded = new EncodedResource(script, StandardCharsets.UTF_8);
        // JdbcTemplate supplies and releases the connection, and ScriptUtils runs the resource's
        // statements on it as UTF-8. Any error propagates out of executeScript, and the callback
        // must return a value, hence null.
        jdbc.execute((Connection connection) -> {
            ScriptUtils.executeSqlScript(connection, encoded);
            return null;
        });
    }

    /**
     * Пересоздаёт CHECK скриптом V187, если ограничение есть и ещё не разрешает
     * {@link #GROUP_ADDED}.
     */
    private CheckOutcome ensureNotificationTypeConstraint() {
        // Checks run in order: table, Flyway history, catalog clause, clause contents; only when
        // all pass does the script run.
        if (!tableExists(NOTIFICATIONS_TABLE)) {
            return CheckOutcome.NO_TABLE;
        }
        if (flywayApplied(NOTIFICATION_TYPES_VERSION)) {
            return CheckOutcome.SKIPPED_FLYWAY;
        }

        // Null means either no matching constraint or a failed catalog read; both are reported as
        // ABSENT without running the script.
        String clause = readCheckClause();
        if (clause == null) {
            log.info("[GroupRosterBootstrap] CHECK {} на этом узле отсутствует — "
                    + "расширять нечего", NOTIFICATION_TYPE_CONSTRAINT);
            return CheckOutcome.ABSENT;
        }

        // Plain case-sensitive substring test on the clause text.
        if (clause.contains(GROUP_ADDED)) {
            return CheckOutcome.ALREADY_OK;
        }

        // Script errors propagate to ensureGroupRoster, which records the check as FAILED.
        executeScript(notificationTypesScript);
        log.info("[GroupRosterBootstrap] CHECK {} расширен: {} теперь разрешён",
                NOTIFICATION_TYPE_CONSTRAINT, GROUP_ADDED);
        return CheckOutcome.REPAIRED;
    }

    private String readCheckClause() {
        try {
            List<String> clause = jdbc.queryForList(
                    "SELECT check_clause FROM information_schema.check_constraints "
                            + "WHERE LOWER(constraint_name) = ?",
                    String.class, NOTIFICATION_TYPE_CONSTRAINT);
            // If several rows share the name, for example across schemas, the first one returned
            // is used.
            return clause.isEmpty() ? null : clause.get(0);
        } catch (Exception e) {
            // Ошибка чтения трактуется так же, как отсутствие ограничения.
            log.warn("[GroupRosterBootstrap] не удалось прочитать CHECK {}: {}",
                    NOTIFICATION_TYPE_CONSTRAINT, describe(e));
            return null;
        }
    }

    /**
     * Живые каналы, у которых в ростере нет ни одного участника.
     */
    private Long countChannelsWithoutMembers() {
        // A room counts when it is a live CHANNEL and no roster row has its id as room_id; three
        // live channels with members in two give 1.
        return count("SELECT COUNT(*) FROM livekit_rooms r"
                + " WHERE r.type = 'CHANNEL' AND r.is_deleted = FALSE"
                + " AND NOT EXISTS (SELECT 1 FROM " + ROSTER_TABLE + " m WHERE m.room_id = r.id)");
    }

    /**
     * Null means "not counted" throughout, and it arises only from the catch, since COUNT(*)
     * always yields a row.
     */
    private Long count(String sql) {
        try {
            return jdbc.queryForObject(sql, Long.class);
        } catch (Exception e) {
            log.warn("[GroupRosterBootstrap] не удалось посчитать ({}): {}", sql, describe(e));
            return null;
        }
    }

    private void report(Outcome outcome, CheckOutcome checkOutcome, Counts counts,
                        String error) {
        // Every count goes through show, so a missing one prints ?; the error text is appended
        // only when present.
        log.info("[GroupRosterBootstrap] исход={} строк ростера было={} стало={} добавлено={} "
                        + "комнат помечено converted_from_channel={} "
                        + "живых каналов={} CHECK-уведомлений={}{}",
                outcome,
                show(counts.rosterBefore()), show(counts.rosterAfter()), show(counts.added()),
                show(counts.roomsConverted()), show(counts.channelsLive()),
                checkOutcome, error == null ? "" : " ошибка=" + error);

        Long orphans = counts.channelsWithoutMembers();
        // Null means the count never ran or failed; above zero is warned with the number; zero is
        // logged at info.
        if (orphans == null) {
            log.warn("[GroupRosterBootstrap] каналов без единого участника: НЕ ПОСЧИТАНО — "
                    + "прогон до счёта не дошёл; это и есть потерянный доступ, проверьте руками");
        } else if (orphans > 0) {
            log.warn("[GroupRosterBootstrap] каналов без единого участника: {} — эти разговоры "
                    + "сейчас не видит НИКТО; проверьте db/verification/V167_access_parity.sql",
                    orphans);
        } else {
            log.info("[GroupRosterBootstrap] каналов без единого участника: 0");
        }
    }

    private static String show(Long value) {
        return value == null ? "?" : value.toString();
    }

    // =====================================================================
    //  Отчёт
    // =====================================================================

    private boolean ensureReportTable() {
        try {
            // IF NOT EXISTS lets later startups reuse the table; error_message is as wide as the
            // 2000 characters that trim keeps.
            jdbc.execute("CREATE TABLE IF NOT EXISTS " + REPORT_TABLE + " ("
                    + "  id                       CHAR(36)    NOT NULL PRIMARY KEY,"
                    + "  started_at               TIMESTAMP   NOT NULL,"
                    + "  finished_at              TIMESTAMP,"
                    + "  outcome                  VARCHAR(32) NOT NULL,"
                    + "  notification_check       VARCHAR(32),"
                    + "  roster_rows_before       BIGINT,"
                    + "  roster_rows_after        BIGINT,"
                    + "  rooms_converted          BIGINT,"
                    + "  channels_live            BIGINT,"
                    + "  channels_without_members BIGINT,"
                    + "  error_message            VARCHAR(2000)"
                    + ")");
            return true;
        } catch (Exception e) {
            log.warn("[GroupRosterBootstrap] отчётную таблицу {} завести не вышло", REPORT_TABLE, e);
            return false;
        }
    }

    private void recordStart(boolean reportable, UUID runId, Timestamp startedAt) {
        if (!reportable) {
            return;
        }
        try {
            // Only id, start time and RUNNING are written now, so a run that stops before
            // recordFinish leaves the row RUNNING with finished_at null.
            jdbc.update("INSERT INTO " + REPORT_TABLE + " (id, started_at, outcome) VALUES (?, ?, ?)",
                    runId.toString(), startedAt, Outcome.RUNNING.name());
        } catch (Exception e) {
            log.warn("[GroupRosterBootstrap] не удалось начать запись прогона", e);
        }
    }

    private void recordFinish(boolean reportable, UUID runId, Outcome outcome,
                              CheckOutcome checkOutcome, Counts counts, String error) {
        if (!reportable) {
            return;
        }
        try {
            // Matched by run id; if the earlier insert failed, the update finds no row and changes
            // nothing, without an error.
            jdbc.update("UPDATE " + REPORT_TABLE
                            + " SET finished_at = ?, outcome = ?, notification_check = ?,"
                            + " roster_rows_before = ?, roster_rows_after = ?, rooms_converted = ?,"
                            + " channels_live = ?, channels_without_members = ?, error_message = ?"
                            + " WHERE id = ?",
                    Timestamp.from(Instant.now()), outcome.name(), checkOutcome.name(),
                    counts.rosterBefore(), counts.rosterAfter(), counts.roomsConverted(),
                    counts.channelsLive(), counts.channelsWithoutMembers(), trim(error),
                    runId.toString());
        } catch (Exception e) {
            log.warn("[GroupRosterBootstrap] не удалось дописать исход прогона", e);
        }
    }

    // =====================================================================
    //  Каталог
    // =====================================================================

    /*package*/ boolean flywayApplied(String version) {
        // Without the history table, every version counts as unapplied.
        if (!tableExists(FLYWAY_TABLE)) {
            return false;
        }
        try {
            // Only successful history entries count, so a failed V167 entry still lets the script
            // run here.
            Long applied = jdbc.queryForObject(
                    "SELECT COUNT(*) FROM " + FLYWAY_TABLE + " WHERE version = ? AND success = TRUE",
                    Long.class, version);
            return applied != null && applied > 0;
        } catch (Exception e) {
            log.warn("[GroupRosterBootstrap] не удалось прочитать историю Flyway: {} — "
                    + "считаем V{} неприменённой", describe(e), version);
            return false;
        }
    }

    /*package*/ boolean tableExists(String tableName) {
        try {
            // A null result and an exception both yield false.
            Boolean found = jdbc.execute((Connection connection) -> lookupTable(connection, tableName));
            return Boolean.TRUE.equals(found);
        } catch (Exception e) {
            log.warn("[GroupRosterBootstrap] не удалось проверить наличие таблицы {}: {}",
                    tableName, describe(e));
            return false;
        }
    }

    /**
     * Ищет таблицу в каждой схеме из {@link #SCHEMAS_TO_TRY}, под исходным
     * именем и в верхнем регистре.
     */
    private static boolean lookupTable(Connection connection, String tableName) throws SQLException {
        // Makes up to six getTables calls, covering each schema entry with the name as given and
        // in upper case, and stops at the first hit.
        DatabaseMetaData meta = connection.getMetaData();
        for (String schema : SCHEMAS_TO_TRY) {
            for (String name : List.of(tableName, tableName.toUpperCase(Locale.ROOT))) {
                // try-with-resources closes each result set before the next lookup.
                try (ResultSet rs = meta.getTables(null, schema, name, new String[]{"TABLE"})) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String trim(String error) {
        if (error == null) {
            return null;
        }
        // Keeps the first 2000 characters; for example, a 2500-character message is stored as its
        // first 2000.
        return error.length() <= 2000 ? error : error.substring(0, 2000);
    }

    private static String describe(Exception e) {
        String message = e.getMessage();
        // A blank or missing message falls back to the fully qualified class name; otherwise the
        // result is "SimpleName: message".
        return message == null || message.isBlank()
                ? e.getClass().getName() : e.getClass().getSimpleName() + ": " + message;
    }

    /*package*/ enum Outcome {
        /**
         * RUNNING is written only by recordStart; ensureGroupRoster finishes with one of the other
         * four values.
         */
        RUNNING, APPLIED, SKIPPED_FLYWAY, NO_ROSTER_TABLE, FAILED
    }

    /*package*/ enum CheckOutcome {
        NOT_CHECKED, NO_TABLE, SKIPPED_FLYWAY, ABSENT, ALREADY_OK, REPAIRED, FAILED
    }

    /**
     * Счётчики прогона; {@code null} — посчитать не удалось.
     */
    /*package*/ record Counts(Long rosterBefore, Long rosterAfter,
                              Long roomsConverted, Long channelsLive,
                              Long channelsWithoutMembers) {
        /**
         * For example, 150 after and 120 before gives 30; a shrinking roster gives a negative
         * number.
         */
        Long added() {
            return rosterBefore == null || rosterAfter == null ? null : rosterAfter - rosterBefore;
        }
    }
}
