package com.eldanix.dto.sync;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the 409 answer to a changes request whose cursor is older than the oldest retained
 * seq: the client must start a fresh bootstrap.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RebootstrapRequiredDTO {
  private String code;              // "REBOOTSTRAP_REQUIRED"
  private Long minAvailableSeq;     // Oldest seq the server still holds
  private Long nowSeq;              // Current max seq

  public static RebootstrapRequiredDTO of(long minAvailableSeq, long nowSeq) {
    return new RebootstrapRequiredDTO("REBOOTSTRAP_REQUIRED", minAvailableSeq, nowSeq);
  }
}
