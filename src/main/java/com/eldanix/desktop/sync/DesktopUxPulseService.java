/*
 * Exposes reading the pulse and acknowledging it, only under the desktop profile, by passing both
 * calls unchanged to DesktopUxService.
 */
package com.eldanix.desktop.sync;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopUxPulseService {

  private final DesktopUxService uxService;

  public DesktopUxPulseDTO pulse(String serverUrl) {
    return uxService.pulse(serverUrl);
  }

  public void ackPulse(String serverUrl) {
    uxService.ackPulse(serverUrl);
  }
}
