/*
 * Marks whether a NOW attention item came from legacy cards or the server.
 */
package com.eldanix.desktop.sync;

public enum DesktopUxNowAttentionSource {
  LEGACY,
  SERVER
}
