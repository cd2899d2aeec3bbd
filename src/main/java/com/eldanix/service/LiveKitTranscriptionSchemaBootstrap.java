/*
 * At startup, when livekit_participant_recordings exists, adds any missing retry-tracking columns,
 * backfills null attempt counts to zero, then tries to give the attempt count a default of 0 and
 * NOT NULL and to index status with next-attempt time. Existence checks run zero-row SELECTs and
 * read any exception as absence, so a missing table skips all work. Every step swallows its own
 * failure, so startup is never blocked.
 */
package com.eldanix.service;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Lazy(false)
@RequiredArgsConstructor
public class LiveKitTranscriptionSchemaBootstrap {

  private final JdbcTemplate jdbcTemplate;

  @PostConstruct
  public void ensureSchema() {
    if (!tableExists("livekit_participant_recordings")) {
      return;
    }

    ensureColumn("transcription_attempts", "INTEGER DEFAULT 0");
    ensureColumn("transcription_next_attempt_at", "TIMESTAMP NULL");
    ensureColumn("transcription_last_error", "VARCHAR(1024) NULL");
    ensureColumn("updated_at", "TIMESTAMP NULL");

    // The backfill runs before SET NOT NULL, since rows still holding null attempt counts would
    // make that constraint fail.
    executeBestEffort(
        "UPDATE livekit_participant_recordings SET transcription_attempts = 0 WHERE transcription_attempts IS NULL");
    executeBestEffort(
        "ALTER TABLE livekit_participant_recordings ALTER COLUMN transcription_attempts SET DEFAULT 0");
    executeBestEffort(
        "ALTER TABLE livekit_participant_recordings ALTER COLUMN transcription_attempts SET NOT NULL");
    executeBestEffort(
        "CREATE INDEX IF NOT EXISTS idx_lkpr_transcription_retry "
            + "ON livekit_participant_recordings(status, transcription_next_attempt_at)");
  }

  private void ensureColumn(String column, String definition) {
    if (columnExists("livekit_participant_recordings", column)) {
      return;
    }
    try {
      // Column name and definition are spliced straight into the DDL text, exactly as ensureSchema
      // passes them.
      jdbcTemplate.execute(
          "ALTER TABLE livekit_participant_recordings ADD COLUMN " + column + " " + definition);
      log.warn(
          "[LiveKitTranscriptionSchemaBootstrap] Added missing column livekit_participant_recordings.{}",
          column);
    } catch (Exception e) {
      // The column may have been added concurrently; only report it if it is still missing.
      if (!columnExists("livekit_participant_recordings", column)) {
        log.error(
            "[LiveKitTranscriptionSchemaBootstrap] Failed to add required column livekit_participant_recordings.{}: {}",
            column,
            e.getMessage());
      }
    }
  }

  private void executeBestEffort(String sql) {
    try {
      jdbcTemplate.execute(sql);
    } catch (Exception e) {
      // Not every database supports each statement; never fail startup on one.
      log.debug("Schema compatibility statement was not applied: {}", e.getMessage());
    }
  }

  private boolean tableExists(String tableName) {
    try {
      // WHERE 1 = 0 fetches no rows but still makes the database resolve the table, so any error
      // here, not only a missing table, yields false.
      jdbcTemplate.queryForList("SELECT 1 FROM " + tableName + " WHERE 1 = 0");
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private boolean columnExists(String tableName, String columnName) {
    try {
      jdbcTemplate.queryForList(
          "SELECT " + columnName + " FROM " + tableName + " WHERE 1 = 0");
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }
}
