/*
 * Applies the workspace group roster SQL script at startup when Flyway has not recorded version
 * 173, and writes one report row per run. ensureWorkspaceGroupRoster creates the report table if
 * needed, counts roster-enabled rooms and WORKSPACE_SYNC membership rows, and checks for the
 * roster tables and Flyway history. It then runs the script, counts again and inserts the result.
 * Script errors are caught and stored as text, and count and report failures are swallowed, while
 * a failure creating the report table is not caught.
 */
package com.eldanix.service;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.stereotype.Component;

/**
 * Applies the V173 workspace group roster migration at startup unless Flyway has already
 * recorded it.
 *
 * <p>Each run, with its outcome and the roster counts before and after, is recorded in
 * {@code workspace_group_roster_bootstrap_runs}.
 */
@Component
@Profile("server")
@Lazy(false)
@DependsOn({"entityManagerFactory", "groupRosterBootstrap"})
public class WorkspaceGroupRosterBootstrap {

    static final String MIGRATION_PATH = "db/migration/V173__workspace_group_roster.sql";
    static final String REPORT_TABLE = "workspace_group_roster_bootstrap_runs";
    // A null entry leaves the schema unrestricted; the named schemas cover lower- and upper-case
    // spellings.
    private static final List<String> SCHEMAS_TO_TRY = Arrays.asList(null, "public", "PUBLIC");

    private static final Logger log = LoggerFactory.getLogger(WorkspaceGroupRosterBootstrap.class);

    private final JdbcTemplate jdbc;

    public WorkspaceGroupRosterBootstrap(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @PostConstruct
    public void ensureWorkspaceGroupRoster() {
        // Each startup gets its own random id, used as the report row's primary key.
        UUID runId = UUID.randomUUID();
        Timestamp startedAt = Timestamp.from(Instant.now());
        // This call sits outside the try block, so an error here propagates out of the
        // @PostConstruct method instead of being recorded.
        ensureReportTable();

        // Counted before the table checks; if livekit_rooms is missing, the query fails and count
        // returns 0.
        long flagsBefore = count("SELECT COUNT(*) FROM livekit_rooms WHERE workspace_roster_enabled = TRUE");
        long automaticBefore = count("SELECT COUNT(*) FROM livekit_group_members " +
                "WHERE membership_source = 'WORKSPACE_SYNC'");

        // FAILED remains only when the try block throws; each branch that completes sets its own
        // outcome.
        String outcome = "FAILED";
        String error = null;
        try {
            // Both roster tables must exist; if either is missing the outcome is NO_ROSTER_TABLE
            // and Flyway history is not read.
            if (!tableExists("livekit_rooms") || !tableExists("livekit_group_members")) {
                // Roster tables are missing: nothing to migrate.
                outcome = "NO_ROSTER_TABLE";
            } else if (flywayApplied("173")) {
                outcome = "SKIPPED_FLYWAY";
            } else {
                // The script is loaded from the classpath as UTF-8 only on this branch, then split
                // by ScriptUtils and run statement by statement on the template's connection.
                EncodedResource script = new EncodedResource(new ClassPathResource(MIGRATION_PATH),
                        StandardCharsets.UTF_8);
                jdbc.execute((ConnectionCallback<Void>) connection -> {
                    ScriptUtils.executeSqlScript(connection, script);
                    return null;
                });
                outcome = "APPLIED";
            }
        } catch (Exception e) {
            error = describe(e);
            log.error("[WorkspaceGroupRosterBootstrap] V173 не выполнена", e);
        }

        // After-counts are taken on every path, so a skipped or failed run reports the state as it
        // stands after that path.
        long flagsAfter = count("SELECT COUNT(*) FROM livekit_rooms WHERE workspace_roster_enabled = TRUE");
        long automaticAfter = count("SELECT COUNT(*) FROM livekit_group_members " +
                "WHERE membership_source = 'WORKSPACE_SYNC'");
        // A failure to insert the row is logged inside record and does not stop startup.
        record(runId, startedAt, outcome, flagsBefore, flagsAfter,
                automaticBefore, automaticAfter, error);
        log.info("[WorkspaceGroupRosterBootstrap] исход={} общих групп было={} стало={} " +
                        "автоматических строк было={} стало={}{}",
                outcome, flagsBefore, flagsAfter, automaticBefore, automaticAfter,
                error == null ? "" : " ошибка=" + error);
    }

    private void ensureReportTable() {
        // CREATE TABLE IF NOT EXISTS lets this run on every restart, and CHAR(36) holds the
        // UUID.toString() form used as id.
        jdbc.execute("CREATE TABLE IF NOT EXISTS " + REPORT_TABLE + " (" +
                "id CHAR(36) PRIMARY KEY, started_at TIMESTAMP NOT NULL, finished_at TIMESTAMP NOT NULL, " +
                "outcome VARCHAR(32) NOT NULL, flags_before BIGINT NOT NULL, flags_after BIGINT NOT NULL, " +
                "automatic_before BIGINT NOT NULL, automatic_after BIGINT NOT NULL, error_text TEXT" +
                ")");
    }

    private void record(UUID id, Timestamp startedAt, String outcome, long flagsBefore, long flagsAfter,
                        long automaticBefore, long automaticAfter, String error) {
        try {
            // finished_at is taken at insert time, after the after-counts, and error_text is null
            // for runs that did not throw.
            jdbc.update("INSERT INTO " + REPORT_TABLE + " " +
                            "(id, started_at, finished_at, outcome, flags_before, flags_after, " +
                            "automatic_before, automatic_after, error_text) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    id.toString(), startedAt, Timestamp.from(Instant.now()), outcome,
                    flagsBefore, flagsAfter, automaticBefore, automaticAfter, error);
        } catch (Exception e) {
            log.error("[WorkspaceGroupRosterBootstrap] отчёт о V173 не записан", e);
        }
    }

    private boolean flywayApplied(String version) {
        if (!tableExists("flyway_schema_history")) return false;
        // The version is bound as a parameter; a missing history table has already returned false
        // above.
        Integer count = jdbc.queryForObject("SELECT COUNT(*) FROM flyway_schema_history " +
                "WHERE version = ? AND success = TRUE", Integer.class, version);
        return count != null && count > 0;
    }

    private boolean tableExists(String table) {
        return Boolean.TRUE.equals(jdbc.execute((ConnectionCallback<Boolean>) connection -> {
            DatabaseMetaData meta = connection.getMetaData();
            for (String schema : SCHEMAS_TO_TRY) {
                for (String candidate : List.of(table, table.toUpperCase())) {
                    // The type filter matches plain tables only, so a view with the same name does
                    // not count as the table.
                    try (ResultSet rs = meta.getTables(null, schema, candidate, new String[]{"TABLE"})) {
                        if (rs.next()) return true;
                    }
                }
            }
            return false;
        }));
    }

    private long count(String sql) {
        try {
            Long value = jdbc.queryForObject(sql, Long.class);
            // Errors and null both become 0, so in the report a failed query looks the same as an
            // empty result.
            return value == null ? 0 : value;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static String describe(Exception e) {
        String text = e.getMessage();
        // Falls back to the simple class name when the message is null or blank (e.g.
        // NullPointerException), so error_text is never blank for a failed run.
        return text == null || text.isBlank() ? e.getClass().getSimpleName() : text;
    }
}
