/*
 * Response body of the NOW endpoint, bundling snapshot, pulse, the primary and informational
 * inboxes, continue-work items, resolved labels and optional debug data.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public record DesktopUxNowDTO(
    String serverUrl,
    Instant at,
    DesktopUxSnapshotDTO snapshot,
    DesktopUxPulseDTO pulse,
    DesktopUxInboxDTO inbox,

    // INFO (информационно)
    DesktopUxInboxDTO inboxInfo,

    @JsonProperty("continue") ContinueDTO cont,
    DesktopUxResolveDTO resolved,
    Map<String, Object> debug
) {
  /**
   * continue is a Java keyword, so the component is named cont and mapped to the JSON name
   * "continue".
   */
  @JsonProperty("continue")
  public ContinueDTO cont() { return cont; }

  // "Продолжить работу" — сериализуется как поле "continue"
  public record ContinueDTO(
      Instant at,
      List<Item> items
  ) {
    public record Item(
        String title,
        String subtitle,
        DesktopUxInboxDTO.Action primaryAction,
        String tone,
        Map<String, Object> debug
    ) {}
  }
}
