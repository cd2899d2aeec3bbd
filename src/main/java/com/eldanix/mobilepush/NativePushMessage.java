/*
 * Holds one outgoing native push request; stringData flattens its mixed-type data map to strings.
 */
package com.eldanix.mobilepush;

import java.util.LinkedHashMap;
import java.util.Map;

public record NativePushMessage(
    String token,
    String environment,
    String appId,
    String notificationTitle,
    String notificationBody,
    Map<String, Object> data,
    String channelId,
    String categoryId,
    String idempotencyKey,
    boolean highPriority,
    boolean voip
) {
  /**
   * Drops entries with a null key or value, turns Integer 1 into "1", and returns an empty map for
   * null data.
   */
  public Map<String, String> stringData() {
    Map<String, String> out = new LinkedHashMap<>();
    if (data == null) return out;
    data.forEach((k, v) -> {
      if (k != null && v != null) out.put(k, String.valueOf(v));
    });
    return out;
  }
}
