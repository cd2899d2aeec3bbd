package com.eldanix.attention;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.postgresql.util.PGobject;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Write-side store for Attention Core: attention_fact.
 *
 * Single source of truth: ON CONFLICT (dedupe_key) DO UPDATE.
 *
 * Rules:
 * - producers provide status + requires_action
 * - an existing status other than RESOLVED/DISMISSED is kept
 * - if previous status in (RESOLVED, DISMISSED), reopen as given
 */
@Repository
public class AttentionFactStore {

    private final NamedParameterJdbcTemplate jdbc;
    private final Timer upsertTimer;

    private static final String METRIC_UPSERT = "attention.fact.upsert";

    public AttentionFactStore(NamedParameterJdbcTemplate jdbc, MeterRegistry meterRegistry) {
        this.jdbc = Objects.requireNonNull(jdbc, "jdbc");
        this.upsertTimer = Timer.builder(METRIC_UPSERT)
                .description("AttentionFact upsert (dedupe) latency")
                .publishPercentileHistogram()
                .register(Objects.requireNonNull(meterRegistry, "meterRegistry"));
    }

    public static final class UpsertAttentionFact {
        private final String dedupeKey;
        private final UUID userId;

        private final String reasonType;
        private final String status;
        private final boolean requiresAction;
        private final String priority;

        private final String verb;
        private final Instant eventAt;

        private final String snippet;
        private final String payloadJson; // JSONB as text

        private final UUID targetWorkspaceId;
        private final String targetObjectType;
        private final UUID targetObjectId;

        private final String targetAnchorType; // nullable
        private final UUID targetAnchorId;     // nullable

        public UpsertAttentionFact(
                String dedupeKey,
                UUID userId,
                String reasonType,
                String status,
                boolean requiresAction,
                String priority,
                String verb,
                Instant eventAt,
                String snippet,
                String payloadJson,
                UUID targetWorkspaceId,
                String targetObjectType,
                UUID targetObjectId,
                String targetAnchorType,
                UUID targetAnchorId
        ) {
            this.dedupeKey = dedupeKey;
            this.userId = userId;
            this.reasonType = reasonType;
            this.status = status;
            this.requiresAction = requiresAction;
            this.priority = priority;
            this.verb = verb;
            this.eventAt = eventAt;
            this.snippet = snippet;
            this.payloadJson = payloadJson;
            this.targetWorkspaceId = targetWorkspaceId;
            this.targetObjectType = targetObjectType;
            this.targetObjectId = targetObjectId;
            this.targetAnchorType = targetAnchorType;
            this.targetAnchorId = targetAnchorId;
        }

        void validate() {
            Objects.requireNonNull(dedupeKey, "dedupeKey");
            Objects.requireNonNull(userId, "userId");

            requireNonBlank(reasonType, "reasonType");
            requireNonBlank(status, "status");

            Objects.requireNonNull(targetWorkspaceId, "targetWorkspaceId");
            requireNonBlank(targetObjectType, "targetObjectType");
            Objects.requireNonNull(targetObjectId, "targetObjectId");

            if ((targetAnchorType == null) ^ (targetAnchorId == null)) {
                throw new IllegalArgumentException("anchorType and anchorId must be both null or both non-null");
            }
        }

        private static void requireNonBlank(String s, String name) {
            if (s == null || s.trim().isEmpty()) throw new IllegalArgumentException(name + " is blank");
        }
    }

    /**
     * Upsert attention fact and return stable id.
     */
    public UUID upsertReturningId(UpsertAttentionFact cmd) {
        Objects.requireNonNull(cmd, "cmd");
        cmd.validate();

        try {
            return upsertTimer.recordCallable(() -> {
                final UUID newId = UUID.randomUUID();

                final MapSqlParameterSource p = new MapSqlParameterSource()
                        .addValue("id", newId)
                        .addValue("dedupeKey", normalizeDedupeKey(cmd.dedupeKey))

                        .addValue("userId", cmd.userId)
                        .addValue("reasonType", cmd.reasonType)
                        .addValue("status", cmd.status)
                        .addValue("requiresAction", cmd.requiresAction)
                        .addValue("priority", cmd.priority)

                        .addValue("verb", cmd.verb)
                        .addValue("eventAt", cmd.eventAt)
                        .addValue("snippet", cmd.snippet)
                        .addValue("payload", toJsonbOrNull(cmd.payloadJson))

                        .addValue("wsId", cmd.targetWorkspaceId)
                        .addValue("objType", cmd.targetObjectType)
                        .addValue("objId", cmd.targetObjectId)
                        .addValue("anchorType", cmd.targetAnchorType)
                        .addValue("anchorId", cmd.targetAnchorId);

                UUID id = jdbc.queryForObject(UPSERT_SQL, p, UUID.class);
                return Objects.requireNonNull(id, "upsertReturningId result id");
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String normalizeDedupeKey(String dedupeKey) {
        String v = Objects.requireNonNull(dedupeKey, "dedupeKey").trim();
        if (v.isEmpty()) throw new IllegalArgumentException("dedupeKey is blank");
        if (v.length() != 64) throw new IllegalArgumentException("dedupeKey must be 64 hex chars, got: " + v.length());
        return v;
    }

    private static PGobject toJsonbOrNull(String jsonb) {
        if (jsonb == null) return null;
        String j = jsonb.trim();
        if (j.isEmpty()) return null;
        try {
            PGobject o = new PGobject();
            o.setType("jsonb");
            o.setValue(j);
            return o;
        } catch (SQLException e) {
            throw new IllegalArgumentException("Invalid jsonb payload", e);
        }
    }

    private static final String UPSERT_SQL = """
        INSERT INTO attention_fact(
          id, dedupe_key,
          user_id, reason_type, status, requires_action, priority, verb, event_at, snippet, payload,
          target_workspace_id, target_object_type, target_object_id, target_anchor_type, target_anchor_id,
          created_at, updated_at
        )
        VALUES (
          :id, :dedupeKey,
          :userId, :reasonType, :status, :requiresAction, :priority, :verb, :eventAt, :snippet, :payload,
          :wsId, :objType, :objId, :anchorType, :anchorId,
          now(), now()
        )
        ON CONFLICT (dedupe_key)
        DO UPDATE SET
          updated_at = now(),
          event_at = CASE
            WHEN attention_fact.event_at IS NULL THEN EXCLUDED.event_at
            WHEN EXCLUDED.event_at IS NULL THEN attention_fact.event_at
            ELSE GREATEST(attention_fact.event_at, EXCLUDED.event_at)
          END,
          snippet = COALESCE(EXCLUDED.snippet, attention_fact.snippet),
          payload = COALESCE(EXCLUDED.payload, attention_fact.payload),
          status = CASE
            WHEN attention_fact.status IN ('RESOLVED','DISMISSED') THEN EXCLUDED.status
            ELSE attention_fact.status
          END,
          requires_action = CASE
            WHEN attention_fact.status IN ('RESOLVED','DISMISSED') THEN EXCLUDED.requires_action
            ELSE attention_fact.requires_action
          END
        RETURNING id
        """;

}
