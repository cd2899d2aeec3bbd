/*
 * Builds the error body sent back when a sync is refused, made of a code, a message and retry
 * timing. The three static factories each fix the code and message strings, and only the
 * quarantine factory sets blockUntilTs.
 */
package com.eldanix.dto.sync;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncErrorResponseDTO {
  private String code;              // "RATE_LIMITED", "IN_FLIGHT", "QUARANTINED"
  private String message;           // Human-readable error message
  private Long retryAfterMs;        // When to retry
  private Long blockUntilTs;        // When quarantine expires (optional)

  public static SyncErrorResponseDTO rateLimited(long retryAfterMs) {
    return new SyncErrorResponseDTO(
      "RATE_LIMITED",
      "Too many requests",
      retryAfterMs,
      null
    );
  }

  public static SyncErrorResponseDTO inFlight(long retryAfterMs) {
    return new SyncErrorResponseDTO(
      "IN_FLIGHT",
      "Sync already in flight for this device",
      retryAfterMs,
      null
    );
  }

  /**
   * retryAfterMs is a delay, while blockUntilTs is a point in time, so the caller supplies two
   * values measured in different ways.
   */
  public static SyncErrorResponseDTO quarantined(long retryAfterMs, long blockUntilTs) {
    return new SyncErrorResponseDTO(
      "QUARANTINED",
      "Device is quarantined",
      retryAfterMs,
      blockUntilTs
    );
  }
}
