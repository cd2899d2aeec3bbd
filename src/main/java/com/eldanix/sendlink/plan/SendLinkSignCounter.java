/*
 * Counts signatures for a workspace by looking up its creator through SendPlanStore and counting
 * send_link_signature rows keyed "user:" plus that creator id within [from, to). The key depends
 * only on the creator, so two workspaces with the same creator share one count.
 */
package com.eldanix.sendlink.plan;

import java.sql.Timestamp;
import java.time.Instant;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * {@link SignCounter} поверх send_link_signature: подписи за период по quota_key
 * {@code user:<создатель workspace>}. Без workspace или создателя — 0.
 */
public class SendLinkSignCounter implements SignCounter {

    private final JdbcTemplate jdbc;
    private final SendPlanStore store;

    public SendLinkSignCounter(JdbcTemplate jdbc, SendPlanStore store) {
        this.jdbc = jdbc;
        this.store = store;
    }

    @Override
    public int signsBetween(String workspaceId, Instant from, Instant to) {
        if (workspaceId == null) {
            return 0;
        }
        // A workspace with no known creator has no quota key, so it reports 0 and stays under the
        // free ceiling.
        String owner = store.creator(workspaceId).orElse(null);
        if (owner == null) {
            return 0;
        }
        Integer n = jdbc.queryForObject(
            "SELECT COUNT(*) FROM send_link_signature"
                + " WHERE quota_key = ? AND signed_at >= ? AND signed_at < ?",
            Integer.class,
            "user:" + owner, Timestamp.from(from), Timestamp.from(to));
        // The upper bound is exclusive: a signature at exactly the next month start belongs to the
        // next month.
        return n == null ? 0 : n;
    }
}
