/*
 * At startup, adds a boolean is_disabled column to video_subtitle_track when the table exists but
 * lacks it. It then backfills nulls to false, sets a false default and makes the column NOT NULL.
 * Each follow-up statement is tried on its own, and any outer failure is logged instead of thrown,
 * so startup goes on.
 */
package com.eldanix.service;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Lightweight schema bootstrap.
 *
 * It does ONLY: if the table exists and the column is missing, add it.
 */
@Service
@Lazy(false)
@RequiredArgsConstructor
public class VideoSubtitleSchemaBootstrap {

  private static final Logger log = LoggerFactory.getLogger(VideoSubtitleSchemaBootstrap.class);

  private final JdbcTemplate jdbcTemplate;

  @PostConstruct
  public void ensureSchema() {
    try {
      // A failed lookup counts as absent, so the method then skips every ALTER.
      if (!tableExists("video_subtitle_track")) {
        return;
      }

      if (columnExists("video_subtitle_track", "is_disabled")) {
        return;
      }

      try {
        // If this and the DEFAULT variant both fail, the outer catch logs the error and the
        // backfill steps are skipped.
        jdbcTemplate.execute("ALTER TABLE video_subtitle_track ADD COLUMN is_disabled BOOLEAN");
      } catch (Exception first) {
        // Fallback for engines where the above fails but ADD COLUMN ... DEFAULT works.
        jdbcTemplate.execute("ALTER TABLE video_subtitle_track ADD COLUMN is_disabled BOOLEAN DEFAULT FALSE");
      }

      // Backfill and enforce non-null.
      try {
        // Existing rows get null from the plain ADD COLUMN, so this must run before SET NOT NULL
        // or that step would fail.
        jdbcTemplate.execute("UPDATE video_subtitle_track SET is_disabled = FALSE WHERE is_disabled IS NULL");
      } catch (Exception ignore) {
      }

      try {
        jdbcTemplate.execute("ALTER TABLE video_subtitle_track ALTER COLUMN is_disabled SET DEFAULT FALSE");
      } catch (Exception ignore) {
      }

      try {
        jdbcTemplate.execute("ALTER TABLE video_subtitle_track ALTER COLUMN is_disabled SET NOT NULL");
      } catch (Exception ignore) {
      }

      // Logged even when the default or NOT NULL step failed silently above.
      log.warn("[VideoSubtitleSchemaBootstrap] Added missing column video_subtitle_track.is_disabled");
    } catch (Exception e) {
      // Never block startup.
      log.warn("[VideoSubtitleSchemaBootstrap] Failed to ensure is_disabled column: {}", e.getMessage());
    }
  }

  private boolean tableExists(String tableName) {
    try {
      // The count matches the table name across every schema visible in information_schema.
      Integer c = jdbcTemplate.queryForObject(
          "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = ?",
          Integer.class,
          tableName);
      return c != null && c > 0;
    } catch (Exception ignored) {
      return false;
    }
  }

  private boolean columnExists(String tableName, String columnName) {
    try {
      Integer c = jdbcTemplate.queryForObject(
          "SELECT COUNT(*) FROM information_schema.columns WHERE table_name = ? AND column_name = ?",
          Integer.class,
          tableName,
          columnName);
      return c != null && c > 0;
    } catch (Exception ignored) {
      return false;
    }
  }
}
