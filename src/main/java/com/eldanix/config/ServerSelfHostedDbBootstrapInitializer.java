/*
 * Decides at context start-up, before Spring builds the datasource, whether a self-hosted server
 * database needs a one-time schema bootstrap, and if so switches this boot from Flyway to
 * Hibernate's update mode. It acts only when the "server" profile is active and server.saas is not
 * true. It reads the raw datasource properties, opens a JDBC connection and lists table names
 * across the default and public schemas. A bootstrap is chosen when any core table is missing or
 * there is no Flyway history table. In that case it first runs a fixed series of independent
 * schema repairs over a second connection, then puts a property source at the front of the
 * environment that disables Flyway and sets ddl-auto to update.
 */
package com.eldanix.config;

import com.eldanix.model.ContactStatus;
import com.eldanix.model.EmailType;
import com.eldanix.model.NotificationType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Self-hosted DB bootstrap for the {@code server} profile.
 *
 * <p>Normal mode keeps the configured Flyway/validate setup. This initializer switches to a one-time
 * bootstrap boot only when the target database is missing core tables or has no Flyway history.</p>
 *
 * <p>The decision is made from the raw datasource properties, before Spring creates the datasource,
 * so that the overridden properties take effect for this boot.</p>
 */
public class ServerSelfHostedDbBootstrapInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    /**
     * Written as "true" into the override source only on a bootstrap boot; on other boots this
     * class does not set it at all.
     */
    static final String BOOTSTRAP_MODE_PROPERTY = "layers.selfhosted.bootstrap.mode";
    /**
     * Name under which the override map is registered at the front of the environment's property
     * sources.
     */
    private static final String PROPERTY_SOURCE_NAME = "serverSelfHostedDbBootstrap";
    /**
     * Checked against table names that loadExistingTables has lowercased; a database holding only
     * users and pages reports [workspaces, tasks, comments] as missing.
     */
    private static final List<String> REQUIRED_CORE_TABLES = List.of("users", "workspaces", "pages", "tasks", "comments");

    /**
     * Schema for the OAuth tokens table, created idempotently during a self-hosted bootstrap.
     */
    private static final String OAUTH_INTEGRATIONS_TABLE_SQL = """
        CREATE TABLE IF NOT EXISTS oauth_integrations (
            id CHAR(36) NOT NULL PRIMARY KEY,
            user_id CHAR(36) NOT NULL,
            provider VARCHAR(32) NOT NULL,
            access_token TEXT NOT NULL,
            refresh_token TEXT,
            display_name VARCHAR(255),
            metadata TEXT,
            token_expires_at TIMESTAMP,
            created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
            updated_at TIMESTAMP,
            CONSTRAINT ukkt9hjhl3v7p1vy7y00q1su5tw UNIQUE (user_id, provider)
        )
        """;

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment env = applicationContext.getEnvironment();
        // Only profiles that are explicitly active count here, since getActiveProfiles does not
        // return default profiles.
        if (!Arrays.asList(env.getActiveProfiles()).contains("server")) {
            return;
        }
        // Missing property reads as false; a true value skips everything, so no JDBC connection is
        // opened.
        if (env.getProperty("server.saas", Boolean.class, false)) {
            return;
        }

        // Opens a plain JDBC connection here, before any DataSource bean exists, so the overrides
        // below can still change how the datasource and JPA are configured.
        BootstrapInspection inspection = inspectEnvironment(env);
        if (!inspection.needsBootstrap()) {
            // needsBootstrap is false both for a complete schema and for a failed inspection;
            // errorMessage tells the two cases apart for the log line.
            if (inspection.errorMessage() == null) {
                System.err.println("[ServerSelfHostedDbBootstrapInitializer] Core schema present -> normal validate/flyway mode");
            } else {
                System.err.println("[ServerSelfHostedDbBootstrapInitializer] DB inspection skipped: " + inspection.errorMessage());
            }
            return;
        }

        // Make sure the auxiliary tables and schema repairs are in place before ddl-auto=update runs.
        ensureAuxiliaryServerTables(inspection);

        // Both the Spring Boot ddl-auto key and the raw Hibernate hbm2ddl.auto key are set to
        // update, so both paths give the same value. Flyway and the jpa-ddl guard property are
        // switched off along with them.
        Map<String, Object> override = new LinkedHashMap<>();
        override.put(BOOTSTRAP_MODE_PROPERTY, "true");
        override.put("spring.flyway.enabled", "false");
        override.put("spring.jpa.hibernate.ddl-auto", "update");
        override.put("spring.jpa.properties.hibernate.hbm2ddl.auto", "update");
        override.put("stability.server.jpa-ddl.guard.enabled", "false");

        // addFirst gives this map precedence over every source already registered. It lives only
        // in this environment, so the next boot inspects the database again.
        env.getPropertySources().addFirst(new MapPropertySource(PROPERTY_SOURCE_NAME, override));
        System.err.println("[ServerSelfHostedDbBootstrapInitializer] Self-hosted schema bootstrap enabled missingCoreTables="
                + inspection.missingTables() + " flywayHistoryPresent=" + inspection.flywayHistoryPresent()
                + " (ddl-auto=update, Flyway disabled for this boot)");
    }

    /**
     * For each setting a non-blank server-prefixed key wins. Otherwise the plain spring.datasource
     * key is used, which may itself be null. For example, a blank server.url with
     * spring.datasource.url set uses the latter.
     */
    BootstrapInspection inspectEnvironment(ConfigurableEnvironment env) {
        String driverClassName = firstNonBlank(
            env.getProperty("spring.datasource.server.driver-class-name"),
            env.getProperty("spring.datasource.driver-class-name")
        );
        String jdbcUrl = firstNonBlank(
            env.getProperty("spring.datasource.server.url"),
            env.getProperty("spring.datasource.url")
        );
        String username = firstNonBlank(
            env.getProperty("spring.datasource.server.username"),
            env.getProperty("spring.datasource.username")
        );
        String password = firstNonBlank(
            env.getProperty("spring.datasource.server.password"),
            env.getProperty("spring.datasource.password")
        );
        // The resolved URL and credentials are also kept in the result so
        // ensureAuxiliaryServerTables can reconnect with them.
        return inspectDatabase(driverClassName, jdbcUrl, username, password);
    }

    /**
     * Creates auxiliary tables and applies schema repairs on the inspected database.
     * Each repair is independent: a failure is logged and the remaining repairs continue.
     */
    void ensureAuxiliaryServerTables(BootstrapInspection inspection) {
        // Error inspections carry null connection details, so there is nothing to connect to.
        if (inspection.errorMessage() != null) {
            return;
        }
        // This is a separate connection from the inspection one and is closed after the last
        // repair. Each repair catches its own failures, so the catch below sees only failures to
        // open or close the connection.
        try (Connection c = DriverManager.getConnection(inspection.jdbcUrl(), inspection.username(), inspection.password())) {
            // DriverManager connections start in auto-commit mode. Each statement therefore
            // commits on its own, and a later failing repair does not undo an earlier one.
            repair(c, "oauth_integrations", (conn, st) -> st.execute(OAUTH_INTEGRATIONS_TABLE_SQL));
            repair(c, "admin_ops_audit", (conn, st) -> st.execute(ADMIN_OPS_AUDIT_TABLE_SQL));
            // word_similarity of the people search (UserRepository.fuzzySearchPeople) comes from pg_trgm.
            repair(c, "pg_trgm extension", (conn, st) -> st.execute("CREATE EXTENSION IF NOT EXISTS pg_trgm"));
            // Adds the public link columns to an existing livekit_rooms table.
            repair(c, "livekit_rooms public link columns",
                ServerSelfHostedDbBootstrapInitializer::ensureLiveKitPublicLinkColumns);
            // Refreshes the enum CHECK constraints so that they accept the current enum constants.
            repair(c, "notifications type constraint",
                ServerSelfHostedDbBootstrapInitializer::ensureNotificationTypeConstraint);
            repair(c, "email_delivery_task type constraint",
                ServerSelfHostedDbBootstrapInitializer::ensureEmailTypeConstraint);
            repair(c, "contacts status constraint",
                ServerSelfHostedDbBootstrapInitializer::ensureContactStatusConstraint);
            // Both nullability repairs change a column only when the metadata reports it as NOT
            // NULL, so they do nothing on later boots.
            repair(c, "story_items attachment nullability",
                ServerSelfHostedDbBootstrapInitializer::ensureStoryItemAttachmentNullable);
            repair(c, "users access_disabled split",
                ServerSelfHostedDbBootstrapInitializer::ensureUserAccessDisabledColumns);
            repair(c, "ai_gate_usage installation nullability",
                ServerSelfHostedDbBootstrapInitializer::ensureAiGateUsageInstallationNullable);
        } catch (Exception e) {
            System.err.println("[ServerSelfHostedDbBootstrapInitializer] Auxiliary table bootstrap skipped: "
                + describe(e));
        }
    }

    /**
     * Schema for the admin operations audit table, created idempotently during a self-hosted bootstrap.
     */
    private static final String ADMIN_OPS_AUDIT_TABLE_SQL = """
        CREATE TABLE IF NOT EXISTS admin_ops_audit (
            id CHAR(36) PRIMARY KEY,
            created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
            admin_subject VARCHAR(128) NOT NULL,
            action VARCHAR(128) NOT NULL,
            target_type VARCHAR(64),
            target_id VARCHAR(128),
            status VARCHAR(32) NOT NULL,
            reason VARCHAR(512),
            error_message VARCHAR(2000),
            request_id VARCHAR(128),
            node_id VARCHAR(128),
            before_json TEXT,
            after_json TEXT,
            meta_json TEXT
        )
        """;

    /**
     * Each repair gets its own Statement, closed afterwards. Any Exception is logged with the
     * label and swallowed, including the IllegalStateException from ensureEnumConstraint.
     */
    private static void repair(Connection c, String what, Repair action) {
        try (Statement st = c.createStatement()) {
            action.run(c, st);
        } catch (Exception e) {
            System.err.println("[ServerSelfHostedDbBootstrapInitializer] Repair failed, others continue: "
                + what + " -> " + describe(e));
        }
    }

    /**
     * A SQLException with a message gives "SQLException: <message>". A null or blank message gives
     * the fully qualified class name instead.
     */
    private static String describe(Exception e) {
        String message = e.getMessage();
        return (message == null || message.isBlank())
            ? e.getClass().getName() : e.getClass().getSimpleName() + ": " + message;
    }

    private static final String LIVEKIT_ROOMS_TABLE = "livekit_rooms";
    private static final String STORY_ITEMS_TABLE = "story_items";
    private static final String AI_GATE_USAGE_TABLE = "ai_gate_usage";
    private static final String USERS_TABLE = "users";
    /**
     * Arrays.asList is used because List.of rejects null elements. A null schema pattern means the
     * schema does not narrow a JDBC metadata lookup. The two spellings cover PostgreSQL's
     * lowercase and H2's uppercase folding of unquoted names.
     */
    private static final List<String> SCHEMAS_TO_TRY = Arrays.asList(null, "public", "PUBLIC");

    /**
     * A null or blank URL returns an error inspection without touching any driver.
     */
    static BootstrapInspection inspectDatabase(String driverClassName, String jdbcUrl, String username, String password) {
        if (jdbcUrl == null || jdbcUrl.isBlank()) {
            return BootstrapInspection.error("missing JDBC URL");
        }
        try {
            // Class.forName loads the named driver class. Without a name, the driver must be found
            // by DriverManager on its own. A ClassNotFoundException ends up in the catch below as
            // an error inspection.
            if (driverClassName != null && !driverClassName.isBlank()) {
                Class.forName(driverClassName);
            }
            Set<String> existingTables = loadExistingTables(jdbcUrl, username, password);
            // Missing names keep the order of REQUIRED_CORE_TABLES.
            List<String> missing = new ArrayList<>();
            for (String table : REQUIRED_CORE_TABLES) {
                if (!existingTables.contains(table)) {
                    missing.add(table);
                }
            }
            // Table names were lowercased, so an H2 FLYWAY_SCHEMA_HISTORY table also counts as
            // history present.
            return new BootstrapInspection(missing, existingTables.contains("flyway_schema_history"), null,
                jdbcUrl, username, password);
        } catch (Exception e) {
            // Every failure becomes an error inspection rather than an exception, so start-up
            // continues in normal mode.
            return BootstrapInspection.error(describe(e));
        }
    }

    /**
     * Returns when the table is absent. Each column is added independently, so a table that
     * already has public_link_enabled only gets require_approval. The defaults FALSE and TRUE fill
     * existing rows, which lets the NOT NULL additions succeed on a populated table.
     */
    private static void ensureLiveKitPublicLinkColumns(Connection c, Statement st) throws Exception {
        if (!tableExists(c, LIVEKIT_ROOMS_TABLE)) {
            return;
        }
        if (!columnExists(c, LIVEKIT_ROOMS_TABLE, "public_link_enabled")) {
            st.executeUpdate("ALTER TABLE " + LIVEKIT_ROOMS_TABLE
                + " ADD COLUMN public_link_enabled BOOLEAN NOT NULL DEFAULT FALSE");
        }
        if (!columnExists(c, LIVEKIT_ROOMS_TABLE, "require_approval")) {
            st.executeUpdate("ALTER TABLE " + LIVEKIT_ROOMS_TABLE
                + " ADD COLUMN require_approval BOOLEAN NOT NULL DEFAULT TRUE");
        }
    }

    private static void ensureNotificationTypeConstraint(Connection c, Statement st) throws Exception {
        // TreeSet sorts the names, so the generated IN list does not depend on enum declaration
        // order.
        Set<String> allowed = new TreeSet<>();
        for (NotificationType type : NotificationType.values()) {
            allowed.add(type.name());
        }
        ensureEnumConstraint(c, st, "notifications", "notification_type",
            "notifications_notification_type_check", allowed);
    }

    private static void ensureEmailTypeConstraint(Connection c, Statement st) throws Exception {
        Set<String> allowed = new TreeSet<>();
        for (EmailType type : EmailType.values()) {
            allowed.add(type.name());
        }
        ensureEnumConstraint(c, st, "email_delivery_task", "email_type",
            "email_delivery_task_email_type_check", allowed);
    }

    private static void ensureContactStatusConstraint(Connection c, Statement st) throws Exception {
        Set<String> allowed = new TreeSet<>();
        for (ContactStatus status : ContactStatus.values()) {
            allowed.add(status.name());
        }
        ensureEnumConstraint(c, st, "contacts", "status", "contacts_status_check", allowed);
    }

    /**
     * Makes the {@code table.column} enum CHECK constraint accept the current enum constants plus
     * stored values that have the form of an enum constant name. If the column holds any other
     * value, the constraint is left unchanged and an exception is thrown.
     */
    private static void ensureEnumConstraint(Connection c, Statement st, String table,
                                             String column, String constraintName,
                                             Set<String> enumValues) throws Exception {
        // A missing table is a no-op rather than an error.
        if (!tableExists(c, table)) {
            return;
        }
        // Only PostgreSQL and H2 are handled here.
        String product = c.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
        // Other database products return without any change.
        if (!(product.contains("postgresql") || product.contains("h2"))) {
            return;
        }

        // The allowed set is the enum constants plus stored values shaped like constant names.
        // With constants {A_X, B_Y} and stored {A_X, OLD_KIND, legacy}, allowed is {A_X, B_Y,
        // OLD_KIND}. "legacy" fails ENUM_NAME and is reported by valuesOutside, so the throw below
        // leaves the constraint unchanged.
        Set<String> allowed = new TreeSet<>(enumValues);
        allowed.addAll(storedValues(st, table, column));
        // This yields "'A_X', 'B_Y', 'OLD_KIND'". Java enum names and ENUM_NAME matches cannot
        // contain a quote character.
        String allowedList = allowed.stream().map(s -> "'" + s + "'")
            .collect(Collectors.joining(", "));
        List<String> offenders = valuesOutside(st, table, column, allowedList);
        if (!offenders.isEmpty()) {
            throw new IllegalStateException(
                "в " + table + "." + column + " лежат значения, которых нет ни в перечислении, ни в допустимом виде имени: "
                    + offenders + " — ограничение оставлено прежним, эти строки нужно разобрать вручную");
        }

        // IF EXISTS lets the first run work on a table without the constraint. A CHECK constraint
        // with any other name is not touched.
        st.executeUpdate("ALTER TABLE " + table + " DROP CONSTRAINT IF EXISTS " + constraintName);
        st.executeUpdate("ALTER TABLE " + table + " ADD CONSTRAINT " + constraintName
            + " CHECK (" + column + " IN (" + allowedList + "))");
    }

    /**
     * Returns the distinct non-null values of {@code table.column} that are not in the given SQL list.
     */
    private static List<String> valuesOutside(Statement st, String table, String column, String allowedList)
            throws Exception {
        // Values are returned in whatever order the database yields them.
        List<String> offending = new ArrayList<>();
        try (ResultSet rs = st.executeQuery("SELECT DISTINCT " + column + " FROM " + table
            + " WHERE " + column + " IS NOT NULL AND " + column + " NOT IN (" + allowedList + ")")) {
            while (rs.next()) {
                offending.add(rs.getString(1));
            }
        }
        return offending;
    }

    /**
     * Form of an enum constant name.
     */
    private static final Pattern ENUM_NAME = Pattern.compile("[A-Z][A-Z0-9_]*");

    /**
     * Moves users soft-deleted with a {@code deleted_at} after 1970-01-03 to {@code access_disabled},
     * keeping the old {@code deleted_at} as {@code access_disabled_at}, clearing {@code is_deleted}
     * and resetting {@code deleted_at} to the 1970-01-02 marker.
     */
    static final String USERS_ACCESS_DISABLED_CARRY_OVER_SQL =
        "UPDATE users\n" +
        "SET access_disabled = TRUE,\n" +
        "    access_disabled_at = deleted_at,\n" +
        "    is_deleted = FALSE,\n" +
        "    deleted_at = TIMESTAMP '1970-01-02 00:00:00'\n" +
        "WHERE is_deleted = TRUE\n" +
        "  AND deleted_at > TIMESTAMP '1970-01-03 00:00:00'\n";

    /** Adds the access_disabled columns to an existing users table and carries existing rows over. */
    static void ensureUserAccessDisabledColumns(Connection c, Statement st) throws Exception {
        // Returns once access_disabled exists, so the carry-over update runs at most once per
        // database.
        if (!tableExists(c, USERS_TABLE) || columnExists(c, USERS_TABLE, "access_disabled")) {
            return;
        }
        // The FALSE default lets a NOT NULL column be added to a table that already has rows.
        st.executeUpdate("ALTER TABLE users ADD COLUMN access_disabled BOOLEAN NOT NULL DEFAULT FALSE");
        // access_disabled_at is checked on its own because it may already exist. Its default is
        // the same marker timestamp the carry-over writes into deleted_at.
        if (!columnExists(c, USERS_TABLE, "access_disabled_at")) {
            st.executeUpdate("ALTER TABLE users ADD COLUMN access_disabled_at TIMESTAMP NOT NULL"
                + " DEFAULT '1970-01-02 00:00:00'");
        }
        // This runs only after both columns exist, since the update writes to them.
        st.executeUpdate(USERS_ACCESS_DISABLED_CARRY_OVER_SQL);
    }

    /** Drops NOT NULL from story_items.attachment_id on an existing table. */
    private static void ensureStoryItemAttachmentNullable(Connection c, Statement st) throws Exception {
        // A table or column that does not exist is skipped before its nullability is read.
        if (!tableExists(c, STORY_ITEMS_TABLE) || !columnExists(c, STORY_ITEMS_TABLE, "attachment_id")) {
            return;
        }
        if (isColumnNullable(c, STORY_ITEMS_TABLE, "attachment_id")) {
            return;
        }
        st.executeUpdate("ALTER TABLE " + STORY_ITEMS_TABLE
            + " ALTER COLUMN attachment_id DROP NOT NULL");
    }

    /** Drops NOT NULL from ai_gate_usage.installation_id on an existing table. */
    private static void ensureAiGateUsageInstallationNullable(Connection c, Statement st) throws Exception {
        if (!tableExists(c, AI_GATE_USAGE_TABLE) || !columnExists(c, AI_GATE_USAGE_TABLE, "installation_id")) {
            return;
        }
        if (isColumnNullable(c, AI_GATE_USAGE_TABLE, "installation_id")) {
            return;
        }
        st.executeUpdate("ALTER TABLE " + AI_GATE_USAGE_TABLE
            + " ALTER COLUMN installation_id DROP NOT NULL");
    }

    /**
     * Tries each schema in SCHEMAS_TO_TRY, first with the names as given and then uppercased, and
     * the first matching row decides. Only columnNoNulls counts as non-nullable, so
     * columnNullableUnknown is treated as nullable.
     */
    private static boolean isColumnNullable(Connection c, String tableName, String columnName) throws Exception {
        DatabaseMetaData meta = c.getMetaData();
        for (String schema : SCHEMAS_TO_TRY) {
            for (String[] name : List.of(new String[]{tableName, columnName},
                new String[]{tableName.toUpperCase(Locale.ROOT), columnName.toUpperCase(Locale.ROOT)})) {
                try (ResultSet rs = meta.getColumns(null, schema, name[0], name[1])) {
                    if (rs.next()) {
                        return rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
                    }
                }
            }
        }
        // Column not found: treat it as nullable so nothing is altered.
        return true;
    }

    /**
     * Makes three lookups: the given name in any schema, the given name in "public", then the
     * uppercased name in "PUBLIC". The first hit ends the search.
     */
    private static boolean tableExists(Connection c, String tableName) throws Exception {
        DatabaseMetaData meta = c.getMetaData();
        try (ResultSet rs = meta.getTables(null, null, tableName, new String[]{"TABLE"})) {
            if (rs.next()) {
                return true;
            }
        }
        try (ResultSet rs = meta.getTables(null, "public", tableName, new String[]{"TABLE"})) {
            if (rs.next()) {
                return true;
            }
        }
        try (ResultSet rs = meta.getTables(null, "PUBLIC", tableName.toUpperCase(Locale.ROOT), new String[]{"TABLE"})) {
            return rs.next();
        }
    }

    /**
     * Makes up to six lookups, one per schema for the given case and one for the uppercase case,
     * and returns on the first row found.
     */
    private static boolean columnExists(Connection c, String tableName, String columnName) throws Exception {
        DatabaseMetaData meta = c.getMetaData();
        for (String schema : SCHEMAS_TO_TRY) {
            try (ResultSet rs = meta.getColumns(null, schema, tableName, columnName)) {
                if (rs.next()) {
                    return true;
                }
            }
            try (ResultSet rs = meta.getColumns(null, schema, tableName.toUpperCase(Locale.ROOT),
                    columnName.toUpperCase(Locale.ROOT))) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the distinct non-null values of {@code table.column} that have the form of an enum constant name.
     */
    private static Set<String> storedValues(Statement st, String table, String column) throws Exception {
        // Values not shaped like a constant name, such as "legacy", are dropped here and so remain
        // outside the allowed list for valuesOutside.
        Set<String> stored = new TreeSet<>();
        try (ResultSet rs = st.executeQuery("SELECT DISTINCT " + column + " FROM " + table
            + " WHERE " + column + " IS NOT NULL")) {
            while (rs.next()) {
                String value = rs.getString(1);
                if (value != null && ENUM_NAME.matcher(value).matches()) {
                    stored.add(value);
                }
            }
        }
        return stored;
    }

    /**
     * Uses its own connection, closed before the set is returned. A table in any schema counts,
     * because the first pass uses a null schema pattern.
     */
    private static Set<String> loadExistingTables(String jdbcUrl, String username, String password) throws Exception {
        Set<String> tables = new LinkedHashSet<>();
        try (Connection c = DriverManager.getConnection(jdbcUrl, username, password)) {
            DatabaseMetaData meta = c.getMetaData();
            // Lowercasing in collectTables merges the three passes, so "USERS" from PUBLIC and
            // "users" from any schema become one entry.
            collectTables(meta, null, "%", tables);
            collectTables(meta, "PUBLIC", "%", tables);
            collectTables(meta, "public", "%", tables);
        }
        return tables;
    }

    private static void collectTables(DatabaseMetaData meta, String schemaPattern, String tablePattern, Set<String> sink) throws Exception {
        try (ResultSet rs = meta.getTables(null, schemaPattern, tablePattern, new String[]{"TABLE"})) {
            while (rs.next()) {
                String table = rs.getString("TABLE_NAME");
                if (table != null && !table.isBlank()) {
                    sink.add(table.toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    /**
     * The fallback is returned as is, even when it is null or blank.
     */
    private static String firstNonBlank(String primary, String fallback) {
        return primary != null && !primary.isBlank() ? primary : fallback;
    }

    /**
     * Holds the inspection result together with the connection details that the repair step
     * reuses.
     */
    record BootstrapInspection(List<String> missingTables, boolean flywayHistoryPresent, String errorMessage,
                               String jdbcUrl, String username, String password) {
        BootstrapInspection {
            // List.copyOf makes an unmodifiable copy and rejects null elements. A null list fails
            // with the message "missingTables".
            missingTables = List.copyOf(Objects.requireNonNull(missingTables, "missingTables"));
        }

        /**
         * Holds an empty list, no history and null connection details; needsBootstrap is still
         * false because errorMessage is set.
         */
        static BootstrapInspection error(String errorMessage) {
            return new BootstrapInspection(List.of(), false, errorMessage, null, null, null);
        }

        /**
         * All five tables present but no flyway_schema_history gives true. A fresh database
         * missing all five tables also gives true. An error always gives false.
         */
        boolean needsBootstrap() {
            return errorMessage == null && (!missingTables.isEmpty() || !flywayHistoryPresent);
        }
    }

    /** One auxiliary bootstrap repair; a failure does not stop the others. */
    @FunctionalInterface
    private interface Repair {
        /**
         * Receives the connection for metadata lookups and a statement for SQL; the table-creation
         * lambdas use only the statement.
         */
        void run(Connection connection, Statement statement) throws Exception;
    }
}
