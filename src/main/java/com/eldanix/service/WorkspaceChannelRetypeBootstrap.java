/*
 * Runs a one-off SQL script at startup that changes workspace-bound CHANNEL rooms to GROUP, unless
 * Flyway history already records that version as successful. ensureWorkspaceChannelsAreGroups
 * checks for the rooms table, counts channels, consults flyway_schema_history, runs the script
 * through ScriptUtils and counts again. Each outcome is logged, and exceptions are caught so
 * startup continues. Table lookups go through JDBC metadata across several schema names and letter
 * cases.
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

/**
 * Смена типа комнат пространств с {@code CHANNEL} на {@code GROUP} — чистый SQL, без кода.
 *
 * <p>При старте выполняет скрипт {@link #RETYPE_MIGRATION_PATH}, если Flyway ещё не записал
 * версию {@value #RETYPE_VERSION} в {@code flyway_schema_history}. В лог пишется исход, число
 * канальных комнат пространств до и после и число групп пространств без OWNER/ADMIN.
 */
@Component
@Profile("server")
@Lazy(false)
@DependsOn("entityManagerFactory")
public class WorkspaceChannelRetypeBootstrap {

    private static final Logger log = LoggerFactory.getLogger(WorkspaceChannelRetypeBootstrap.class);

    /** Путь к скрипту перетипизации в classpath. */
    static final String RETYPE_MIGRATION_PATH =
            "db/migration/V186__retype_workspace_channels_to_groups.sql";

    static final String ROOMS_TABLE = "livekit_rooms";

    static final String FLYWAY_TABLE = "flyway_schema_history";

    static final String RETYPE_VERSION = "186";

    /**
     * Схемы, в которых ищется таблица; имя таблицы проверяется в исходном и в верхнем регистре.
     */
    private static final List<String> SCHEMAS_TO_TRY = Arrays.asList(null, "public", "PUBLIC");

    private final JdbcTemplate jdbc;
    private final Resource retypeScript;

    @Autowired
    public WorkspaceChannelRetypeBootstrap(JdbcTemplate jdbc) {
        // The script is only wrapped as a classpath Resource here; nothing is read until
        // executeScript runs it.
        this(jdbc, new ClassPathResource(RETYPE_MIGRATION_PATH));
    }

    /** Для тестов: свой скрипт перетипизации. */
    WorkspaceChannelRetypeBootstrap(JdbcTemplate jdbc, Resource retypeScript) {
        this.jdbc = jdbc;
        this.retypeScript = retypeScript;
    }

    @PostConstruct
    public void ensureWorkspaceChannelsAreGroups() {
        // The outcome starts as FAILED and the counts as null, so any value an exception leaves
        // unset is logged as null rather than zero.
        String outcome = "FAILED";
        Long before = null;
        Long after = null;
        Long ownerless = null;
        try {
            if (!tableExists(ROOMS_TABLE)) {
                // Отдельный исход: без таблицы комнат менять нечего.
                outcome = "NO_ROOMS_TABLE";
                log.error("[ChannelRetype] таблицы {} нет — менять тип НЕЧЕМУ", ROOMS_TABLE);
            } else {
                // before is counted ahead of the Flyway check, so it is reported even when the
                // script is skipped.
                before = countWorkspaceChannels();
                if (flywayApplied()) {
                    // Flyway уже применил эту версию — повторный прогон не нужен.
                    outcome = "SKIPPED_FLYWAY";
                } else {
                    // Скрипт выполняется независимо от значения before.
                    executeScript(retypeScript);
                    outcome = "APPLIED";
                }
                // after and ownerless are computed for both APPLIED and SKIPPED_FLYWAY, so a
                // skipped run still shows the current state.
                after = countWorkspaceChannels();
                ownerless = countGroupsWithoutModerator();
            }
        } catch (Exception e) {
            outcome = "FAILED";
            log.error("[ChannelRetype] смена типа комнат НЕ ВЫПОЛНЕНА", e);
        }
        log.info("[ChannelRetype] исход={} каналов с пространством было={} стало={} "
                        + "групп без модератора={}",
                outcome, before, after, ownerless);
        // Группы пространств без OWNER/ADMIN выводятся отдельным предупреждением для ручного разбора.
        if (ownerless != null && ownerless > 0) {
            log.warn("[ChannelRetype] комнат без единого OWNER/ADMIN в составе: {}. На боевых узлах "
                    + "это пустые комнаты без участников; если там есть люди — нужен разбор вручную", ownerless);
        }
    }

    /**
     * Число неудалённых канальных комнат, привязанных к пространству.
     */
    private Long countWorkspaceChannels() {
        // Only non-deleted rooms with a workspace_id are counted; CHANNEL rooms without a
        // workspace are left out.
        return count("SELECT COUNT(*) FROM " + ROOMS_TABLE
                + " WHERE type = 'CHANNEL' AND is_deleted = FALSE AND workspace_id IS NOT NULL");
    }

    private Long countGroupsWithoutModerator() {
        // A workspace GROUP room counts when no row of livekit_group_members for it has role OWNER
        // or ADMIN, including rooms with no members at all.
        return count("SELECT COUNT(*) FROM " + ROOMS_TABLE + " r WHERE r.type = 'GROUP' AND "
                + "r.is_deleted = FALSE AND r.workspace_id IS NOT NULL AND NOT EXISTS ("
                + "SELECT 1 FROM livekit_group_members m "
                + "WHERE m.room_id = r.id AND m.role IN ('OWNER','ADMIN'))");
    }

    private Long count(String sql) {
        try {
            // A query error yields null instead of an exception, so a failed count never turns the
            // run into FAILED.
            return jdbc.queryForObject(sql, Long.class);
        } catch (Exception e) {
            log.warn("[ChannelRetype] не смог посчитать: {}", e.getMessage());
            return null;
        }
    }

    private void executeScript(Resource script) {
        jdbc.execute((ConnectionCallback<Void>) connection -> {
            // ScriptUtils splits the UTF-8 script into statements and runs them on the connection
            // JdbcTemplate supplies; an error in any statement propagates, and the caller records
            // FAILED.
            ScriptUtils.executeSqlScript(connection, new EncodedResource(script, StandardCharsets.UTF_8));
            return null;
        });
    }

    private boolean flywayApplied() {
        // A missing history table counts as not applied, so the script runs.
        if (!tableExists(FLYWAY_TABLE)) return false;
        Long applied = count("SELECT COUNT(*) FROM " + FLYWAY_TABLE
                + " WHERE version = '" + RETYPE_VERSION + "' AND success = TRUE");
        // A failed count gives null and therefore false, which also leads the caller to run the
        // script.
        return applied != null && applied > 0;
    }

    private boolean tableExists(String table) {
        // Tries each schema with the name as given and in upper case. A null schema does not
        // narrow the search, and the null type filter accepts any table type, views included.
        Boolean found = jdbc.execute((ConnectionCallback<Boolean>) connection -> {
            DatabaseMetaData meta = connection.getMetaData();
            for (String schema : SCHEMAS_TO_TRY) {
                for (String name : List.of(table, table.toUpperCase(Locale.ROOT))) {
                    try (ResultSet rs = meta.getTables(null, schema, name, null)) {
                        if (rs.next()) return true;
                    }
                }
            }
            return false;
        });
        // Boolean.TRUE.equals maps a null callback result to false.
        return Boolean.TRUE.equals(found);
    }
}
