package db.migration;

import java.sql.Connection;
import java.sql.Statement;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds room-type, direct-message pair and invite columns to livekit_rooms, running each change as
 * its own statement on one shared Statement.
 */
public class V36__LiveKitRoomTypes extends BaseJavaMigration {
    private static final Logger log = LoggerFactory.getLogger(V36__LiveKitRoomTypes.class);
    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        // Lowercasing the reported product name lets the substring checks below match however the
        // driver capitalises it.
        String product = conn.getMetaData().getDatabaseProductName().toLowerCase();
        log.info("V36: applying for dialect={}", product);

        boolean isMySql = product.contains("mysql");
        boolean isPostgres = product.contains("postgresql") || product.contains("postgres");

        try (Statement stmt = conn.createStatement()) {
            // The default fills existing rows with 'CHANNEL', so the NOT NULL constraint holds for
            // data already in the table.
            stmt.executeUpdate("ALTER TABLE livekit_rooms ADD COLUMN type VARCHAR(16) NOT NULL DEFAULT 'CHANNEL'");

            // Making workspace_id nullable needs dialect-specific syntax; MySQL's MODIFY restates
            // the whole column type.
            if (isMySql) {
                stmt.executeUpdate("ALTER TABLE livekit_rooms MODIFY COLUMN workspace_id CHAR(36) NULL");
            } else if (isPostgres) {
                stmt.executeUpdate("ALTER TABLE livekit_rooms ALTER COLUMN workspace_id DROP NOT NULL");
            } else {
                // Any other product aborts the migration here, after the type column has already
                // been added.
                throw new IllegalStateException("V36 migration supports only MySQL and PostgreSQL, got: " + product);
            }

            stmt.executeUpdate("ALTER TABLE livekit_rooms ADD COLUMN dm_user_a CHAR(36)");
            stmt.executeUpdate("ALTER TABLE livekit_rooms ADD COLUMN dm_user_b CHAR(36)");
            // Rows with NULL in these columns do not clash under a unique index in MySQL or
            // PostgreSQL, so only filled pairs must be distinct.
            stmt.executeUpdate("CREATE UNIQUE INDEX ux_livekit_dm_pair ON livekit_rooms(dm_user_a, dm_user_b)");

            stmt.executeUpdate("ALTER TABLE livekit_rooms ADD COLUMN invite_slug VARCHAR(32)");
            stmt.executeUpdate("CREATE UNIQUE INDEX ux_livekit_invite_slug ON livekit_rooms(invite_slug)");
            stmt.executeUpdate("ALTER TABLE livekit_rooms ADD COLUMN invite_expires_at TIMESTAMP NULL");
            stmt.executeUpdate("ALTER TABLE livekit_rooms ADD COLUMN invite_created_by CHAR(36)");
        }

        // Reached only when every statement succeeds; a failing statement's exception propagates
        // out of migrate.
        log.info("V36: completed for dialect={}", product);
    }
}
