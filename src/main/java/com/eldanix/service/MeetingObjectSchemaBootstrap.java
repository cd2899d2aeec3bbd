/*
 * Runs once at startup when the "server" profile is active and creates or extends the meeting
 * mention and relation tables, their indexes and one portrait column. Spring calls
 * ensureObjectSchema after construction, and it runs the mention statements, then the relation
 * statements, then the portrait column. Every statement goes through apply, one JdbcTemplate call
 * at a time, and the JdbcTemplate is the only state the methods share. An earlier failure does not
 * stop later statements from being tried, but a statement that depends on an earlier one fails in
 * turn and logs its own warning.
 */
package com.eldanix.service;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Ensures the meeting object tables, columns and indexes exist at startup.
 *
 * <p>Every statement is idempotent ({@code CREATE TABLE IF NOT EXISTS},
 * {@code ADD COLUMN IF NOT EXISTS}, {@code CREATE INDEX IF NOT EXISTS}), and a
 * failing statement is only logged, so the remaining ones still run.
 */
@Component
@Profile("server")
public class MeetingObjectSchemaBootstrap {

    private static final Logger log = LoggerFactory.getLogger(MeetingObjectSchemaBootstrap.class);

    /**
     * Used only by apply, which runs each statement as a separate execute call.
     */
    private final JdbcTemplate jdbc;

    public MeetingObjectSchemaBootstrap(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Because apply catches every Exception, a schema statement that fails cannot abort bean
     * creation or application startup.
     */
    @PostConstruct
    public void ensureObjectSchema() {
        // The DDL declares no foreign keys between the two tables, so the mention table's
        // relation_id column does not require the relations table to exist first.
        ensureMentions();
        ensureRelations();
        // If meeting_person_portraits does not exist yet, this ALTER fails and only a warning is
        // logged.
        ensurePortraitSpeakerKey();
    }

    private void ensurePortraitSpeakerKey() {
        // VARCHAR(255) matches the width of speaker_key in meeting_object_mentions.
        apply("ALTER TABLE meeting_person_portraits ADD COLUMN IF NOT EXISTS speaker_key VARCHAR(255)",
                "meeting_person_portraits.speaker_key (guest portrait can't reach the named person without it)");
    }

    private void ensureMentions() {
        // CREATE TABLE IF NOT EXISTS leaves an existing table untouched even when its columns
        // differ, so any column added after the first deployment has to be its own ADD COLUMN
        // statement below. Ids are CHAR(36), the length of a UUID in text form: 32 hex digits plus
        // 4 hyphens. An insert that omits state, origin, method or candidate_count gets SUGGESTED,
        // AUTO, NAME or 1. created_at and updated_at have no default, so every insert must supply
        // them.
        apply("CREATE TABLE IF NOT EXISTS meeting_object_mentions ("
                        + "  id                     CHAR(36)     NOT NULL PRIMARY KEY,"
                        + "  workspace_id           CHAR(36)     NOT NULL,"
                        + "  source_attachment_id   CHAR(36)     NOT NULL,"
                        + "  recording_id           CHAR(36),"
                        + "  video_id               CHAR(36),"
                        + "  transcript_revision_id CHAR(36),"
                        + "  transcript_segment_id  CHAR(36),"
                        + "  start_ms               BIGINT,"
                        + "  end_ms                 BIGINT,"
                        + "  char_start             INTEGER,"
                        + "  char_end               INTEGER,"
                        + "  surface_form           VARCHAR(512) NOT NULL,"
                        + "  quote                  VARCHAR(2000),"
                        + "  speaker_key            VARCHAR(255),"
                        + "  object_type            VARCHAR(32)  NOT NULL,"
                        + "  object_id              CHAR(36)     NOT NULL,"
                        + "  resolved_name          VARCHAR(255),"
                        + "  occurrence_key         CHAR(36)     NOT NULL,"
                        + "  candidate_count        INTEGER      NOT NULL DEFAULT 1,"
                        + "  state                  VARCHAR(32)  NOT NULL DEFAULT 'SUGGESTED',"
                        + "  origin                 VARCHAR(32)  NOT NULL DEFAULT 'AUTO',"
                        + "  method                 VARCHAR(32)  NOT NULL DEFAULT 'NAME',"
                        + "  reason                 VARCHAR(1000),"
                        + "  relation_id            CHAR(36),"
                        + "  as_of                  TIMESTAMP,"
                        + "  confidence             DOUBLE PRECISION,"
                        + "  decided_by_user_id     CHAR(36),"
                        + "  decided_at             TIMESTAMP,"
                        + "  created_at             TIMESTAMP    NOT NULL,"
                        + "  updated_at             TIMESTAMP    NOT NULL)",
                "meeting_object_mentions table (adopted/scanned objects have nowhere to land without it)");

        // The sentiment columns are nullable and have no default, so rows that already exist read
        // NULL in them. Each column is a separate statement so that one rejected column does not
        // stop the others.
        apply("ALTER TABLE meeting_object_mentions ADD COLUMN IF NOT EXISTS sentiment VARCHAR(16)",
                "meeting_object_mentions.sentiment");
        apply("ALTER TABLE meeting_object_mentions ADD COLUMN IF NOT EXISTS sentiment_strength DOUBLE PRECISION",
                "meeting_object_mentions.sentiment_strength");
        apply("ALTER TABLE meeting_object_mentions ADD COLUMN IF NOT EXISTS sentiment_summary VARCHAR(500)",
                "meeting_object_mentions.sentiment_summary");
        apply("ALTER TABLE meeting_object_mentions ADD COLUMN IF NOT EXISTS sentiment_quote VARCHAR(2000)",
                "meeting_object_mentions.sentiment_quote");
        apply("ALTER TABLE meeting_object_mentions ADD COLUMN IF NOT EXISTS sentiment_method VARCHAR(32)",
                "meeting_object_mentions.sentiment_method");
        apply("ALTER TABLE meeting_object_mentions ADD COLUMN IF NOT EXISTS sentiment_rejection_reason VARCHAR(64)",
                "meeting_object_mentions.sentiment_rejection_reason");
        apply("ALTER TABLE meeting_object_mentions ADD COLUMN IF NOT EXISTS sentiment_prompt_version VARCHAR(64)",
                "meeting_object_mentions.sentiment_prompt_version");
        apply("ALTER TABLE meeting_object_mentions ADD COLUMN IF NOT EXISTS sentiment_analysis_run_id CHAR(36)",
                "meeting_object_mentions.sentiment_analysis_run_id");
        apply("ALTER TABLE meeting_object_mentions ADD COLUMN IF NOT EXISTS sentiment_decided_by_user_id CHAR(36)",
                "meeting_object_mentions.sentiment_decided_by_user_id");
        apply("ALTER TABLE meeting_object_mentions ADD COLUMN IF NOT EXISTS sentiment_decided_at TIMESTAMP",
                "meeting_object_mentions.sentiment_decided_at");
        apply("ALTER TABLE meeting_object_mentions ADD COLUMN IF NOT EXISTS sentiment_updated_at TIMESTAMP",
                "meeting_object_mentions.sentiment_updated_at");

        // The leading column lets this index serve lookups by source_attachment_id alone as well
        // as by attachment and state together.
        apply("CREATE INDEX IF NOT EXISTS idx_meeting_mention_source ON meeting_object_mentions (source_attachment_id, state)",
                "idx_meeting_mention_source");
        apply("CREATE INDEX IF NOT EXISTS idx_meeting_mention_object ON meeting_object_mentions (object_type, object_id)",
                "idx_meeting_mention_object");
        apply("CREATE INDEX IF NOT EXISTS idx_meeting_mention_occurrence ON meeting_object_mentions (occurrence_key)",
                "idx_meeting_mention_occurrence");
        // The workspace_id, state order serves lookups by workspace alone or by workspace and
        // state.
        apply("CREATE INDEX IF NOT EXISTS idx_meeting_mention_workspace ON meeting_object_mentions (workspace_id, state)",
                "idx_meeting_mention_workspace");
        // Must run after the sentiment ADD COLUMN above, since it indexes that column; if that
        // ALTER failed, this statement fails too and only logs a warning.
        apply("CREATE INDEX IF NOT EXISTS idx_meeting_mention_object_sentiment ON meeting_object_mentions (object_type, object_id, sentiment)",
                "idx_meeting_mention_object_sentiment");
    }

    private void ensureRelations() {
        // valid_from and valid_to are both nullable, so a relation may have an open start, an open
        // end or neither. An insert that omits kind gets MEMBER_OF, and one that omits status gets
        // ACTIVE.
        apply("CREATE TABLE IF NOT EXISTS meeting_object_relations ("
                        + "  id                 CHAR(36)     NOT NULL PRIMARY KEY,"
                        + "  workspace_id       CHAR(36)     NOT NULL,"
                        + "  subject_type       VARCHAR(32)  NOT NULL,"
                        + "  subject_id         CHAR(36)     NOT NULL,"
                        + "  object_type        VARCHAR(32)  NOT NULL,"
                        + "  object_id          CHAR(36)     NOT NULL,"
                        + "  kind               VARCHAR(32)  NOT NULL DEFAULT 'MEMBER_OF',"
                        + "  role_title         VARCHAR(255),"
                        + "  role_key           VARCHAR(255),"
                        + "  valid_from         TIMESTAMP,"
                        + "  valid_to           TIMESTAMP,"
                        + "  status             VARCHAR(32)  NOT NULL DEFAULT 'ACTIVE',"
                        + "  created_by_user_id CHAR(36),"
                        + "  created_at         TIMESTAMP    NOT NULL,"
                        + "  updated_at         TIMESTAMP    NOT NULL)",
                "meeting_object_relations table (role phrases have no interval to resolve against without it)");

        apply("CREATE INDEX IF NOT EXISTS idx_meeting_relation_subject ON meeting_object_relations (subject_type, subject_id)",
                "idx_meeting_relation_subject");
        apply("CREATE INDEX IF NOT EXISTS idx_meeting_relation_object ON meeting_object_relations (object_type, object_id)",
                "idx_meeting_relation_object");
        // Keyed by workspace first, so role_key lookups are cheap only when they are limited to
        // one workspace.
        apply("CREATE INDEX IF NOT EXISTS idx_meeting_relation_role ON meeting_object_relations (workspace_id, role_key)",
                "idx_meeting_relation_role");
    }

    /**
     * why is used only in log text. Any Exception is caught and logged with its message only, with
     * no stack trace. On a database that rejects IF NOT EXISTS in these statements, each one only
     * produces a warning.
     */
    private void apply(String sql, String why) {
        try {
            jdbc.execute(sql);
            // Logged for every statement on every startup, even when nothing changed, because IF
            // NOT EXISTS succeeds without doing anything.
            log.info("[MeetingObjectSchemaBootstrap] ensured: {}", why);
        } catch (Exception e) {
            log.warn("[MeetingObjectSchemaBootstrap] could not apply ({}): {} — apply manually if needed", why, e.getMessage());
        }
    }
}
