/*
 * Holds the desktop-profile switch for using the server attention snapshot, read once at
 * construction and true when the property is absent.
 */
package com.eldanix.desktop.sync;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("desktop")
public class DesktopUxNowFlags {
  private final boolean useServerAttentionSnapshot;

  public DesktopUxNowFlags(
      @Value("${layers.desktop.ux.now.useServerAttentionSnapshot:true}") boolean useServerAttentionSnapshot
  ) {
    this.useServerAttentionSnapshot = useServerAttentionSnapshot;
  }

  public boolean useServerAttentionSnapshot() {
    return useServerAttentionSnapshot;
  }
}
