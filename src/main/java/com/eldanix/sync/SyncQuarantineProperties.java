/*
 * Binds settings under the sync.quarantine prefix through Spring Boot, with Lombok-generated
 * accessors; each default applies unless a property overrides it.
 */
package com.eldanix.sync;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** Runtime-loaded controls for sync abuse quarantine behavior. */
@Data
@Component
@ConfigurationProperties(prefix = "sync.quarantine")
public class SyncQuarantineProperties {

  private boolean enabled = true;

  /**
   * Defaults to 60000 ms, one minute.
   */
  private long strikeWindowMs = 60_000L;

  private int rateLimitStrikesToQuarantine = 20;

  private int inFlightStrikesToQuarantine = 20;

  /**
   * Defaults to 5 × 60000 = 300000 ms, five minutes.
   */
  private long quarantineBaseMs = 5 * 60_000L;

  /**
   * Defaults to 60 × 60000 = 3600000 ms, one hour.
   */
  private long quarantineMaxMs = 60 * 60_000L;
}
