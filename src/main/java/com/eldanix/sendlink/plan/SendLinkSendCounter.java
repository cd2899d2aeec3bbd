/*
 * Counts sends for the monthly free limit as distinct batch_id values in send_link within the
 * half-open window [from, to), so a batch that created three links counts as one send. A workspace
 * id takes priority over the owner id, and without either the count is 0.
 */
package com.eldanix.sendlink.plan;

import java.sql.Timestamp;
import java.time.Instant;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * {@link SendCounter} поверх send_link: отправка — отдельный batch_id за период.
 * Без workspace считаются записи владельца с пустым workspace_id.
 */
public class SendLinkSendCounter implements SendCounter {

    private final JdbcTemplate jdbc;

    public SendLinkSendCounter(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public int sendsBetween(String workspaceId, String ownerUserId, Instant from, Instant to) {
        Integer n;
        // When workspaceId is set, ownerUserId is ignored, even if it is also passed.
        if (workspaceId != null) {
            n = jdbc.queryForObject(
                "SELECT COUNT(DISTINCT batch_id) FROM send_link"
                    + " WHERE workspace_id = ? AND created_at >= ? AND created_at < ?",
                Integer.class, workspaceId, Timestamp.from(from), Timestamp.from(to));
        } else if (ownerUserId != null) {
            // записи владельца без workspace
            n = jdbc.queryForObject(
                "SELECT COUNT(DISTINCT batch_id) FROM send_link"
                    + " WHERE owner_user_id = ? AND workspace_id IS NULL AND created_at >= ? AND created_at < ?",
                Integer.class, ownerUserId, Timestamp.from(from), Timestamp.from(to));
        } else {
            // Neither id is given, so no query runs.
            return 0;
        }
        // A null Integer from queryForObject is mapped to 0, so callers always get a number.
        return n == null ? 0 : n;
    }
}
