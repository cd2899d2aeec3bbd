/*
 * Writes one row per operator action into the audit table through a fixed INSERT. The caller
 * passes subject, action, target, status, reason, before/after/meta objects, request id and error
 * text. Each text value is truncated to its limit, each object is serialized to JSON, and the row
 * gets a fresh random id, the current time and this node's instance id. Every failure, whether
 * from serialization, the instance id lookup or the database, is caught and logged, so the
 * caller's operation goes on.
 */
package com.eldanix.config;

import com.eldanix.cluster.InstanceIdProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Journal of operator actions (admin console, disk guard, inspections) in {@code admin_ops_audit}.
 * Writing never fails the operation: a failed write is only logged.
 */
@Service
public class AdminOpsAuditService {

    private static final Logger log = LoggerFactory.getLogger(AdminOpsAuditService.class);
    /**
     * One shared default mapper, used only to serialize the before, after and meta values.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The fourteen placeholders are bound by position, so the argument order in log must follow
     * this column list exactly.
     */
    private static final String INSERT_SQL = """
            INSERT INTO admin_ops_audit (id, created_at, admin_subject, action, target_type, target_id, status,
                reason, error_message, request_id, node_id, before_json, after_json, meta_json)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

    private final JdbcTemplate jdbcTemplate;
    /**
     * Resolved lazily on each write, so the service still works when no instance id bean exists;
     * node_id is then null.
     */
    private final ObjectProvider<InstanceIdProvider> instanceIdProvider;

    public AdminOpsAuditService(JdbcTemplate jdbcTemplate, ObjectProvider<InstanceIdProvider> instanceIdProvider) {
        this.jdbcTemplate = jdbcTemplate;
        this.instanceIdProvider = instanceIdProvider;
    }

    public void log(String adminSubject, String action, String targetType, String targetId, String status,
                    String reason, Object before, Object after, Object meta, String requestId, String errorMessage) {
        try {
            InstanceIdProvider ids = instanceIdProvider.getIfAvailable();
            // Null subject and status are stored as "unknown" and "UNKNOWN"; other null values
            // stay null.
            jdbcTemplate.update(INSERT_SQL,
                    UUID.randomUUID().toString(),
                    Timestamp.from(Instant.now()),
                    cut(adminSubject == null ? "unknown" : adminSubject, 128),
                    cut(action, 128),
                    cut(targetType, 64),
                    cut(targetId, 128),
                    cut(status == null ? "UNKNOWN" : status, 32),
                    cut(reason, 512),
                    cut(errorMessage, 2000),
                    cut(requestId, 128),
                    cut(ids == null ? null : ids.getInstanceId(), 128),
                    json(before),
                    json(after),
                    json(meta));
        } catch (Exception e) {
            // Only the action and the exception's class name are logged, not its message or the
            // row's values.
            log.warn("Admin ops audit write failed: action={} errorType={}", action, e.getClass().getSimpleName());
        }
    }

    /**
     * Returns null for null input; when serialization fails, falls back to toString, so a failing
     * object still leaves some text in the row.
     */
    private static String json(Object value) {
        if (value == null) return null;
        try {
            return JSON.writeValueAsString(value);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    /**
     * Truncates to max chars: a 600-char reason cut at 512 keeps its first 512 chars, and null
     * passes through unchanged.
     */
    private static String cut(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }
}
