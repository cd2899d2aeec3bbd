package com.eldanix.dto.sync;

/**
 * High-level instruction for what the client should do next.
 */
public enum SyncDirective {
  /**
   * Default directive of SyncCursorDTO when it is built without arguments.
   */
  OK,
  IN_FLIGHT,
  RATE_LIMITED,
  QUARANTINED,
  PAUSED
}
