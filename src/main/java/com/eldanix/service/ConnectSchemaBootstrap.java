/*
 * At startup under the "server" profile, creates the capability_profile, capability_item and
 * connect_introduction_request tables and their indexes when they are absent. Every statement uses
 * IF NOT EXISTS, so a database that already has the schema is left unchanged and repeated boots do
 * nothing. Profiles go first, then items, then introductions. Each statement goes through apply,
 * which logs the outcome and swallows any failure, so one bad statement neither stops the ones
 * after it nor fails bean creation. No foreign keys are declared between the tables.
 */
package com.eldanix.service;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * With the "server" profile inactive, this bean is not created and none of the DDL runs.
 */
@Component
@Profile("server")
public class ConnectSchemaBootstrap {

    private static final Logger log = LoggerFactory.getLogger(ConnectSchemaBootstrap.class);

    /**
     * Used only to run the DDL strings as they stand; no parameters and no result handling.
     */
    private final JdbcTemplate jdbc;

    public ConnectSchemaBootstrap(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Runs once, after the JdbcTemplate is injected. Because apply catches every exception,
     * nothing thrown here reaches the container, and startup continues even if the schema could
     * not be created.
     */
    @PostConstruct
    public void ensureConnectSchema() {
        // Each ensure step is independent. A failure in one still lets the next run, because apply
        // handles errors per statement and not per group.
        ensureProfiles();
        ensureItems();
        ensureIntroductions();
    }

    private void ensureProfiles() {
        // CHAR(36) fits the 36-character canonical UUID string used for every id column here. The
        // two timestamps are NOT NULL with no default, so inserts must supply them.
        apply("CREATE TABLE IF NOT EXISTS capability_profile ("
                        + "  id            CHAR(36)     NOT NULL PRIMARY KEY,"
                        + "  workspace_id  CHAR(36)     NOT NULL,"
                        + "  subject_type  VARCHAR(16)  NOT NULL,"
                        + "  subject_id    CHAR(36)     NOT NULL,"
                        + "  public_id     CHAR(36)     NOT NULL,"
                        + "  headline      VARCHAR(500),"
                        + "  created_at    TIMESTAMP    NOT NULL,"
                        + "  updated_at    TIMESTAMP    NOT NULL)",
                "capability_profile table (the Connect capability card has nowhere to land without it)");
        // Allows at most one profile per (workspace, subject type, subject id). A second insert
        // for the same triple fails on this index.
        apply("CREATE UNIQUE INDEX IF NOT EXISTS ux_capability_profile_subject "
                        + "ON capability_profile (workspace_id, subject_type, subject_id)",
                "ux_capability_profile_subject");
        // Serves queries that filter on workspace_id alone.
        apply("CREATE INDEX IF NOT EXISTS idx_capability_profile_workspace "
                        + "ON capability_profile (workspace_id)",
                "idx_capability_profile_workspace");
        // The public id must be unique.
        apply("CREATE UNIQUE INDEX IF NOT EXISTS ux_capability_profile_public "
                        + "ON capability_profile (public_id)",
                "ux_capability_profile_public");
    }

    private void ensureItems() {
        // When an insert omits status or origin, they fall back to 'DRAFT' and 'AI'. reason,
        // confidence and the decided_* columns may be null, as they are before a decision is
        // recorded.
        apply("CREATE TABLE IF NOT EXISTS capability_item ("
                        + "  id                  CHAR(36)     NOT NULL PRIMARY KEY,"
                        + "  profile_id          CHAR(36)     NOT NULL,"
                        + "  workspace_id        CHAR(36)     NOT NULL,"
                        + "  kind                VARCHAR(16)  NOT NULL,"
                        + "  label               VARCHAR(200) NOT NULL,"
                        + "  normalized_label    VARCHAR(200) NOT NULL,"
                        + "  status              VARCHAR(16)  NOT NULL DEFAULT 'DRAFT',"
                        + "  origin              VARCHAR(16)  NOT NULL DEFAULT 'AI',"
                        + "  reason              VARCHAR(500),"
                        + "  confidence          DOUBLE PRECISION,"
                        + "  decided_by_user_id  CHAR(36),"
                        + "  decided_at          TIMESTAMP,"
                        + "  created_at          TIMESTAMP    NOT NULL,"
                        + "  updated_at          TIMESTAMP    NOT NULL)",
                "capability_item table (offers/needs/topics have nowhere to land without it)");
        // A profile's items, and the per-workspace items.
        apply("CREATE INDEX IF NOT EXISTS idx_capability_item_profile "
                        + "ON capability_item (profile_id, status)",
                "idx_capability_item_profile");
        // Covers listing a workspace's items by status without going through profile_id.
        apply("CREATE INDEX IF NOT EXISTS idx_capability_item_workspace "
                        + "ON capability_item (workspace_id, status)",
                "idx_capability_item_workspace");
        // Match lookup: workspace, status, kind and normalized label.
        apply("CREATE INDEX IF NOT EXISTS idx_capability_item_match "
                        + "ON capability_item (workspace_id, status, kind, normalized_label)",
                "idx_capability_item_match");
    }

    private void ensureIntroductions() {
        // Each row links a from subject and a to subject inside one workspace. status starts at
        // 'A_INTERESTED' unless the insert sets it, and responded_at and decided_by_user_id stay
        // null until a response is stored.
        apply("CREATE TABLE IF NOT EXISTS connect_introduction_request ("
                        + "  id                    CHAR(36)      NOT NULL PRIMARY KEY,"
                        + "  workspace_id          CHAR(36)      NOT NULL,"
                        + "  from_subject_type     VARCHAR(16)   NOT NULL,"
                        + "  from_subject_id       CHAR(36)      NOT NULL,"
                        + "  to_subject_type       VARCHAR(16)   NOT NULL,"
                        + "  to_subject_id         CHAR(36)      NOT NULL,"
                        + "  status                VARCHAR(16)   NOT NULL DEFAULT 'A_INTERESTED',"
                        + "  grounds               VARCHAR(1000),"
                        + "  initiated_by_user_id  CHAR(36),"
                        + "  decided_by_user_id    CHAR(36),"
                        + "  responded_at          TIMESTAMP,"
                        + "  created_at            TIMESTAMP     NOT NULL,"
                        + "  updated_at            TIMESTAMP     NOT NULL)",
                "connect_introduction_request table (double-opt-in has nowhere to record consent without it)");
        // Serves lookups of requests a subject sent, filtered by status.
        apply("CREATE INDEX IF NOT EXISTS idx_connect_intro_from "
                        + "ON connect_introduction_request (workspace_id, from_subject_id, status)",
                "idx_connect_intro_from");
        // Mirrors the index above for requests a subject received.
        apply("CREATE INDEX IF NOT EXISTS idx_connect_intro_to "
                        + "ON connect_introduction_request (workspace_id, to_subject_id, status)",
                "idx_connect_intro_to");
    }

    /**
     * why is only a label for the log lines and never reaches the database. Success and failure
     * are both logged, so the startup log shows which objects were ensured.
     */
    private void apply(String sql, String why) {
        try {
            jdbc.execute(sql);
            log.info("[ConnectSchemaBootstrap] ensured: {}", why);
        } catch (Exception e) {
            // Only the exception message is logged, with no stack trace, and the method returns
            // normally, so the caller cannot tell that the statement failed.
            log.warn("[ConnectSchemaBootstrap] could not apply ({}): {} — apply manually if needed",
                    why, e.getMessage());
        }
    }
}
