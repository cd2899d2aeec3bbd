/*
 * Runs once at server startup to put tasks missing a sprint or a status back on the board. It
 * checks that the tasks table exists and counts such live tasks. It then runs the classpath
 * backfill script, but only if the Flyway history lacks a successful run of that version, and
 * counts again. Any error is caught and logged as FAILED, so startup goes on either way, and one
 * info line reports the outcome with both counts.
 */
package com.eldanix.service;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.stereotype.Component;

// При старте сервера возвращает на доску задачи без спринта или статуса:
// выполняет скрипт бэкфилла, если Flyway его ещё не применил, и пишет в лог
// число таких задач до и после.
@Component
@Profile("server")
@Lazy(false)
@DependsOn("entityManagerFactory")
public class TaskBoardBackfillBootstrap {

    private static final Logger log = LoggerFactory.getLogger(TaskBoardBackfillBootstrap.class);

    /** Путь к скрипту бэкфилла в classpath. */
    static final String BACKFILL_MIGRATION_PATH = "db/migration/V239__tasks_without_status.sql";

    static final String TASKS_TABLE = "tasks";
    static final String FLYWAY_TABLE = "flyway_schema_history";
    /**
     * Compared as a string against the version column of the Flyway history, so it has to match
     * the version in the script's file name.
     */
    static final String BACKFILL_VERSION = "239";

    /**
     * A null schema tells JDBC metadata not to filter by schema; List.of rejects nulls, hence
     * Arrays.asList.
     */
    private static final List<String> SCHEMAS_TO_TRY =
            Arrays.asList(null, "public", "PUBLIC");

    private final JdbcTemplate jdbc;
    private final Resource backfillScript;

    @Autowired
    public TaskBoardBackfillBootstrap(JdbcTemplate jdbc) {
        this(jdbc, new ClassPathResource(BACKFILL_MIGRATION_PATH));
    }

    // Позволяет подставить другой скрипт бэкфилла.
    TaskBoardBackfillBootstrap(JdbcTemplate jdbc, Resource backfillScript) {
        this.jdbc = jdbc;
        this.backfillScript = backfillScript;
    }

    @PostConstruct
    public void ensureTasksAreOnTheBoard() {
        // Starts as FAILED so any path that leaves it unchanged reports failure.
        String outcome = "FAILED";
        Long before = null;
        Long after = null;
        try {
            if (!tableExists(TASKS_TABLE)) {
                outcome = "NO_TASKS_TABLE";
                log.error("[TaskBoardBackfill] таблицы {} нет — возвращать НЕЧЕГО", TASKS_TABLE);
            } else {
                before = countTasksOffTheBoard();

                if (flywayApplied()) {
                    // Flyway уже применил миграцию — повторно скрипт не выполняем.
                    outcome = "SKIPPED_FLYWAY";
                } else {
                    executeScript(backfillScript);
                    outcome = "APPLIED";
                }

                // Counted again even when the script was skipped, so the log shows what is still
                // off the board.
                after = countTasksOffTheBoard();
            }
        } catch (Exception e) {
            outcome = "FAILED";
            log.error("[TaskBoardBackfill] возврат задач на доску НЕ ВЫПОЛНЕН", e);
        }

        log.info("[TaskBoardBackfill] исход={} задач без списка или статуса было={} стало={}",
                outcome, before, after);

        // Warns only when the second count succeeded and is positive; a null count stays silent.
        if (after != null && after > 0) {
            log.warn("[TaskBoardBackfill] задач осталось вне доски: {}. Это задачи в "
                            + "проектах без списков или без колонок — подставить туда нечего, "
                            + "нужен разбор вручную",
                    after);
        }
    }

    /** {@code null}, если посчитать не удалось. */
    private Long countTasksOffTheBoard() {
        return count("SELECT COUNT(*) FROM tasks"
                + " WHERE is_deleted = FALSE"
                + " AND (sprint_id IS NULL OR pr_status IS NULL)");
    }

    /**
     * Returns null instead of throwing, which the log shows as an unknown count.
     */
    private Long count(String sql) {
        try {
            return jdbc.queryForObject(sql, Long.class);
        } catch (Exception e) {
            log.warn("[TaskBoardBackfill] не смог посчитать: {}", e.getMessage());
            return null;
        }
    }

    private void executeScript(Resource script) {
        // Runs the script's statements in order on one borrowed connection, read as UTF-8; a
        // failing statement throws and ends in the FAILED outcome.
        jdbc.execute((ConnectionCallback<Void>) connection -> {
            ScriptUtils.executeSqlScript(connection, new EncodedResource(script, StandardCharsets.UTF_8));
            return null;
        });
    }

    private boolean flywayApplied() {
        if (!tableExists(FLYWAY_TABLE)) {
            return false;
        }
        // A history table with no successful row for this version returns false, so the script
        // runs.
        Long applied = count("SELECT COUNT(*) FROM " + FLYWAY_TABLE
                + " WHERE version = '" + BACKFILL_VERSION + "' AND success = TRUE");
        return applied != null && applied > 0;
    }

    /**
     * Проверяет наличие таблицы через метаданные JDBC, перебирая схемы
     * и имя в исходном и верхнем регистре.
     */
    private boolean tableExists(String table) {
        // Tries each schema with the name as given and upper-cased, because databases differ in
        // the case they store unquoted names in; the first hit ends the search.
        Boolean found = jdbc.execute((ConnectionCallback<Boolean>) connection -> {
            DatabaseMetaData meta = connection.getMetaData();
            for (String schema : SCHEMAS_TO_TRY) {
                for (String name : List.of(table, table.toUpperCase(Locale.ROOT))) {
                    try (ResultSet rs = meta.getTables(null, schema, name, null)) {
                        if (rs.next()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        });
        return Boolean.TRUE.equals(found);
    }
}
