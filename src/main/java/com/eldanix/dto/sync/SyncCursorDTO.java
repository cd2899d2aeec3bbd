package com.eldanix.dto.sync;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncCursorDTO {
  private long nowTs;
  private long nowSeq;
  private Long minSeq;
  private Integer recommendedLimit;

  private Long retryAfterMs;                 // Backoff hint (ms).
  /**
   * These defaults hold only for the no-args constructor; the all-args constructor sets every
   * field from its arguments.
   */
  private Boolean shouldSync = true;         // If false, the client should not sync.
  private SyncDirective directive = SyncDirective.OK;
  private String directiveMessage;           // Optional human/debug string.
  private Long blockUntilTs;                 // Optional epoch ms for quarantine end.
}
