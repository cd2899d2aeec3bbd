/*
 * Writes one row per purge decision to account_retention_purge_log, with the details serialized as
 * JSON by Jackson.
 */
package com.eldanix.accountretention;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@Profile("server")
public class AccountRetentionPurgeAudit {
  private final JdbcTemplate jdbc;
  private final ObjectMapper mapper;

  public AccountRetentionPurgeAudit(JdbcTemplate jdbc, ObjectMapper mapper) {
    this.jdbc = jdbc;
    this.mapper = mapper;
  }

  public void record(UUID runId, UUID userId, boolean dryRun, String status, Object details) {
    try {
      // Each call inserts a new row under a random id; null details are stored as an empty JSON
      // object, created_at comes from the database clock, and a serialization failure is wrapped
      // just like a database failure.
      jdbc.update("""
          INSERT INTO account_retention_purge_log
            (id,user_id,run_id,dry_run,status,details,created_at)
          VALUES (?,?,?,?,?,?,CURRENT_TIMESTAMP)
          """, UUID.randomUUID(), userId, runId, dryRun, status,
          mapper.writeValueAsString(details == null ? Map.of() : details));
    } catch (Exception e) {
      // Audit write failures are propagated to the caller.
      throw new IllegalStateException("cannot write account retention audit", e);
    }
  }
}
