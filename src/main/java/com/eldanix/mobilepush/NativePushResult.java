/*
 * Reports one push attempt's outcome; each factory sets at most one of ok, temporary and
 * deviceNotRegistered, so all three false means permanent failure.
 */
package com.eldanix.mobilepush;

public record NativePushResult(
    boolean ok,
    boolean temporary,
    boolean deviceNotRegistered,
    String providerMessageId,
    String status,
    String error
) {
  public static NativePushResult ok(String providerMessageId, String status) {
    return new NativePushResult(true, false, false, providerMessageId, status, null);
  }

  public static NativePushResult deviceNotRegistered(String status, String error) {
    return new NativePushResult(false, false, true, null, status, error);
  }

  public static NativePushResult temporary(String status, String error) {
    return new NativePushResult(false, true, false, null, status, error);
  }

  public static NativePushResult permanent(String status, String error) {
    return new NativePushResult(false, false, false, null, status, error);
  }

  /** Alias for permanent non-delivery. */
  public static NativePushResult skipped(String status, String error) {
    // Built the same way as a permanent result, so only status or error can tell them apart.
    return permanent(status, error);
  }
}
