/*
 * Runs before the desktop application context refreshes and decides how Hibernate and Flyway treat
 * the local SQLite databases. Each distinct SQLite URL among three datasource properties is opened
 * directly over JDBC and checked for the required tables and certain columns, and gaps are
 * collected as "table" or "table.column" entries. A highest-precedence property source then always
 * disables Flyway and sets the SQLite dialect. It sets ddl-auto to "update" if any database has
 * gaps and to "none" otherwise. The bootstrap-mode flag is added only in the gap case.
 */
package com.eldanix.config;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

public class DesktopDbBootstrapInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final Logger log = LoggerFactory.getLogger(DesktopDbBootstrapInitializer.class);
    /**
     * Set to "true" in the injected property source only when at least one inspected database has
     * gaps; otherwise the property is not added.
     */
    static final String BOOTSTRAP_MODE_PROPERTY = "layers.desktop.bootstrap.mode";
    private static final String PROPERTY_SOURCE_NAME = "desktopDbBootstrap";
    /**
     * Any name here that the database lacks is reported as missing and forces ddl-auto=update, and
     * this list order is kept in the logged report.
     */
    private static final List<String> REQUIRED_SQLITE_TABLES = List.of(
            "users",
            "workspaces",
            "pages",
            "tasks",
            "comments",
            "auth_data",
            "remote_instance_config",
            "pending_attachment_uploads",
            "pending_attachment_downloads",
            "desktop_focus_context",
            "desktop_workspace_dirty",
            "desktop_workspace_download_prefs",
            "desktop_attachment_cache",
            "desktop_attachment_download_decisions",
            "desktop_attachment_catalog",
            "desktop_ux_state",
            "user_consents",
            "consent_documents",
            "assistant_conversations",
            "assistant_messages",
            "assistant_connections",
            "assistant_tool_rules",
            "assistant_folders",
            "assistant_skills",
            "assistant_conversation_skills",
            "assistant_conversation_disabled_connections");

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment env = applicationContext.getEnvironment();
        List<String> activeProfiles = Arrays.asList(env.getActiveProfiles());
        // Returning here leaves the environment untouched for any run without the desktop profile,
        // so their Flyway and JPA settings apply as configured.
        if (!activeProfiles.contains("desktop")) {
            return;
        }

        Map<String, BootstrapInspection> inspections = inspectEnvironment(env);
        // With no SQLite URL configured, no override source is added at all.
        if (inspections.isEmpty()) {
            log.info("[DesktopDbBootstrapInitializer] No SQLite datasource configured for desktop bootstrap");
            return;
        }

        List<String> reasons = new ArrayList<>();
        for (Map.Entry<String, BootstrapInspection> entry : inspections.entrySet()) {
            BootstrapInspection inspection = entry.getValue();
            // inspectDatabase in this class always passes a null errorMessage, so this reduces to
            // whether any table or column is missing.
            if (inspection.needsBootstrap()) {
                reasons.add(entry.getKey() + " missingTables=" + inspection.missingTables()
                        + " flywayHistoryPresent=" + inspection.flywayHistoryPresent());
            }
        }

        // Example: a single database lacking only "users.apple_sub" yields "update", while
        // complete schemas yield "none"; Flyway stays disabled in both cases.
        String ddlAuto = reasons.isEmpty() ? "none" : "update";
        Map<String, Object> override = new LinkedHashMap<>();
        override.put("spring.flyway.enabled", "false");
        override.put("spring.jpa.hibernate.ddl-auto", ddlAuto);
        override.put("spring.jpa.properties.hibernate.hbm2ddl.auto", ddlAuto);
        override.put("spring.jpa.database-platform", "com.eldanix.db.LayersSqliteDialect");
        override.put("spring.jpa.properties.hibernate.dialect", "com.eldanix.db.LayersSqliteDialect");

        if (!reasons.isEmpty()) {
            override.put(BOOTSTRAP_MODE_PROPERTY, "true");
            // addFirst gives this source precedence over the application's own property files, so
            // these values win over user settings for the same keys.
            env.getPropertySources().addFirst(new MapPropertySource(PROPERTY_SOURCE_NAME, override));
            log.info("[DesktopDbBootstrapInitializer] SQLite bootstrap enabled -> flyway disabled, ddl-auto=update {}", reasons);
        } else {
            env.getPropertySources().addFirst(new MapPropertySource(PROPERTY_SOURCE_NAME, override));
            log.info("[DesktopDbBootstrapInitializer] SQLite schemas already prepared; ddl-auto=none flyway=false");
        }
    }

    Map<String, BootstrapInspection> inspectEnvironment(ConfigurableEnvironment env) {
        Map<String, BootstrapInspection> inspections = new LinkedHashMap<>();
        // Null URLs fail isSqlite and are skipped. If two properties point at the same normalized
        // URL, the containsKey check means that database is inspected only once.
        for (String jdbcUrl : new String[]{
                normalizeUrl(env.getProperty("spring.datasource.url")),
                normalizeUrl(env.getProperty("spring.datasource.local.url")),
                normalizeUrl(env.getProperty("spring.datasource.server.url"))
        }) {
            if (!isSqlite(jdbcUrl) || inspections.containsKey(jdbcUrl)) continue;
            inspections.put(jdbcUrl, inspectDatabase(jdbcUrl));
        }
        return inspections;
    }

    private boolean isSqlite(String url) {
        return url != null && url.startsWith("jdbc:sqlite:");
    }

    /**
     * Anything before the SQLite marker is dropped, so "x:jdbc:sqlite:app.db" becomes
     * "jdbc:sqlite:app.db". URLs without the marker come back unchanged and are then filtered out
     * by isSqlite.
     */
    private String normalizeUrl(String url) {
        if (url == null) return null;
        int idx = url.indexOf("jdbc:sqlite:");
        return idx >= 0 ? url.substring(idx) : url;
    }

    BootstrapInspection inspectDatabase(String jdbcUrl) {
        File dbFile = extractSqliteFile(jdbcUrl);
        // An in-memory, absent or zero-length database file counts as a fresh install: every
        // required table is reported missing and Flyway history as absent.
        if (dbFile == null || !dbFile.exists() || dbFile.length() == 0L) {
            return new BootstrapInspection(new ArrayList<>(REQUIRED_SQLITE_TABLES), false, null);
        }

        // Table names are lower-cased to match the lower-case required names. If loading fails the
        // set is empty, so every required table is reported missing.
        Set<String> existingTables = loadExistingTables(jdbcUrl);
        List<String> missingTables = new ArrayList<>();
        for (String required : REQUIRED_SQLITE_TABLES) {
            if (!existingTables.contains(required)) {
                missingTables.add(required);
            }
        }

        // Columns are checked only for tables that exist, because an absent table is already
        // reported. Each absent column is added as "table.column" to the same list, so it also
        // triggers ddl-auto=update.
        if (existingTables.contains("pending_attachment_downloads")) {
            if (!sqliteColumnExists(jdbcUrl, "pending_attachment_downloads", "workspace_id")) {
                missingTables.add("pending_attachment_downloads.workspace_id");
            }
            if (!sqliteColumnExists(jdbcUrl, "pending_attachment_downloads", "priority")) {
                missingTables.add("pending_attachment_downloads.priority");
            }
            if (!sqliteColumnExists(jdbcUrl, "pending_attachment_downloads", "requires_approval")) {
                missingTables.add("pending_attachment_downloads.requires_approval");
            }
            if (!sqliteColumnExists(jdbcUrl, "pending_attachment_downloads", "approval_reason")) {
                missingTables.add("pending_attachment_downloads.approval_reason");
            }
            if (!sqliteColumnExists(jdbcUrl, "pending_attachment_downloads", "reason_code")) {
                missingTables.add("pending_attachment_downloads.reason_code");
            }
            if (!sqliteColumnExists(jdbcUrl, "pending_attachment_downloads", "resume_etag")) {
                missingTables.add("pending_attachment_downloads.resume_etag");
            }
        }
        if (existingTables.contains("users")) {
            if (!sqliteColumnExists(jdbcUrl, "users", "access_disabled")) {
                missingTables.add("users.access_disabled");
            }
            if (!sqliteColumnExists(jdbcUrl, "users", "access_disabled_at")) {
                missingTables.add("users.access_disabled_at");
            }
            if (!sqliteColumnExists(jdbcUrl, "users", "apple_sub")) {
                missingTables.add("users.apple_sub");
            }
        }
        // This table is not in the required list, so its absence triggers nothing; only missing
        // columns of an existing table do.
        if (existingTables.contains("livekit_rooms")) {
            if (!sqliteColumnExists(jdbcUrl, "livekit_rooms", "guest_call_slug")) {
                missingTables.add("livekit_rooms.guest_call_slug");
            }
            if (!sqliteColumnExists(jdbcUrl, "livekit_rooms", "invite_ends_at")) {
                missingTables.add("livekit_rooms.invite_ends_at");
            }
        }
        if (existingTables.contains("auth_data")) {
            if (!sqliteColumnExists(jdbcUrl, "auth_data", "refresh_token")) {
                missingTables.add("auth_data.refresh_token");
            }
        }

        if (existingTables.contains("desktop_ux_state")) {
            if (!sqliteColumnExists(jdbcUrl, "desktop_ux_state", "pulse_acked_at")) {
                missingTables.add("desktop_ux_state.pulse_acked_at");
            }
            if (!sqliteColumnExists(jdbcUrl, "desktop_ux_state", "inbox_acked_at")) {
                missingTables.add("desktop_ux_state.inbox_acked_at");
            }
        }

        // The Flyway history flag only feeds the logged reason and does not affect the ddl-auto
        // decision.
        return new BootstrapInspection(missingTables, existingTables.contains("flyway_schema_history"), null);
    }

    private File extractSqliteFile(String jdbcUrl) {
        // Callers pass only URLs that passed isSqlite, so the prefix is present. Any query string
        // is cut off, so "jdbc:sqlite:data/app.db?x=1" gives the relative path "data/app.db".
        String path = jdbcUrl.substring("jdbc:sqlite:".length());
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        // A null result makes inspectDatabase treat the database as empty.
        if (":memory:".equals(path)) {
            return null;
        }
        return new File(path);
    }

    private Set<String> loadExistingTables(String jdbcUrl) {
        Set<String> tables = new LinkedHashSet<>();
        try (Connection c = DriverManager.getConnection(jdbcUrl)) {
            DatabaseMetaData meta = c.getMetaData();
            // The "%" pattern with type TABLE lists every ordinary table, while views are left
            // out.
            try (ResultSet rs = meta.getTables(null, null, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    String table = rs.getString("TABLE_NAME");
                    if (table != null && !table.isBlank()) {
                        tables.add(table.toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            // The failure is logged and the tables gathered so far are returned, possibly none, so
            // the caller sees every unlisted required table as missing.
            log.warn("[DesktopDbBootstrapInitializer] Failed to inspect tables for {}", jdbcUrl, e);
        }
        return tables;
    }

    /**
     * Each check opens a fresh connection and compares the column name case-insensitively. Any
     * exception yields false, so the column is reported missing.
     */
    private boolean sqliteColumnExists(String jdbcUrl, String table, String column) {
        try (Connection c = DriverManager.getConnection(jdbcUrl);
             PreparedStatement ps = c.prepareStatement("PRAGMA table_info(" + table + ")");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString("name");
                if (column.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * needsBootstrap is true only when the inspection carries no error and lists at least one
     * missing table or column.
     */
    record BootstrapInspection(List<String> missingTables, boolean flywayHistoryPresent, String errorMessage) {
        boolean needsBootstrap() {
            return errorMessage == null && !missingTables.isEmpty();
        }
    }
}
