/*
 * Creates the embedding schema when the bean starts, but only under the "server" profile. The
 * startup hook sends each DDL statement through apply one at a time: the table first, then the
 * three indexes, then the extension. Each statement succeeds or fails on its own, so a failed
 * statement never stops the ones after it.
 */
package com.eldanix.semantic;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Idempotently creates the transcript-embedding table and its indexes at server
 * startup.
 *
 * <p>The table stores vectors as comma-separated floats in a TEXT column. The
 * {@code vector} extension is applied too, reserved for a native ANN path. Each
 * statement is applied best-effort — a failure (e.g. extension unavailable) logs a
 * warning rather than blocking startup, since ranking uses the in-app cosine scan
 * regardless.
 */
@Component
@Profile("server")
public class SemanticSchemaBootstrap {

    private static final Logger log = LoggerFactory.getLogger(SemanticSchemaBootstrap.class);

    private final JdbcTemplate jdbc;

    public SemanticSchemaBootstrap(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Runs once, after the JdbcTemplate is injected and before the bean is in use. If the table
     * cannot be created, the index statements that follow will fail too, and each one logs its own
     * warning.
     */
    @PostConstruct
    public void ensureSemanticSchema() {
        // segment_id is UNIQUE, so a segment can hold at most one vector row at a time. dims
        // records how many floats the embedding text holds.
        apply("CREATE TABLE IF NOT EXISTS transcript_segment_embeddings ("
                        + "  id                   CHAR(36)     NOT NULL PRIMARY KEY,"
                        + "  segment_id           CHAR(36)     NOT NULL UNIQUE,"
                        + "  revision_id          CHAR(36)     NOT NULL,"
                        + "  source_attachment_id CHAR(36)     NOT NULL,"
                        + "  video_id             CHAR(36),"
                        + "  workspace_id         CHAR(36),"
                        + "  ordinal              INTEGER      NOT NULL,"
                        + "  start_ms             BIGINT       NOT NULL,"
                        + "  end_ms               BIGINT       NOT NULL,"
                        + "  speaker_name         VARCHAR(255),"
                        + "  snippet              TEXT         NOT NULL,"
                        + "  model                VARCHAR(128) NOT NULL,"
                        + "  dims                 INTEGER      NOT NULL,"
                        + "  embedding            TEXT         NOT NULL,"
                        + "  created_at           TIMESTAMP    NOT NULL)",
                "transcript_segment_embeddings table (semantic-search reads it even on a keyless node)");
        apply("CREATE INDEX IF NOT EXISTS idx_segment_embedding_workspace ON transcript_segment_embeddings (workspace_id)",
                "idx_segment_embedding_workspace (workspace-scoped candidate load)");
        apply("CREATE INDEX IF NOT EXISTS idx_segment_embedding_revision ON transcript_segment_embeddings (revision_id)",
                "idx_segment_embedding_revision (incremental reconcile count)");
        apply("CREATE INDEX IF NOT EXISTS idx_segment_embedding_source ON transcript_segment_embeddings (source_attachment_id)",
                "idx_segment_embedding_source (supersede a revision's vectors)");
        // The extension comes last and nothing above depends on it, so whether it applies has no
        // effect on the table or indexes.
        apply("CREATE EXTENSION IF NOT EXISTS vector",
                "pgvector extension (reserved for a native ANN path over transcript segment embeddings)");
    }

    /**
     * The why text serves only as a log label. Every Exception from execute is caught here, so
     * startup continues even when nothing could be created.
     */
    private void apply(String sql, String why) {
        try {
            jdbc.execute(sql);
            log.info("[SemanticSchemaBootstrap] ensured: {}", why);
        } catch (Exception e) {
            log.warn("[SemanticSchemaBootstrap] could not apply ({}): {} — in-app cosine ranking is used regardless, so this is not fatal",
                    why, e.getMessage());
        }
    }
}
