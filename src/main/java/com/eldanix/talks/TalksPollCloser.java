package com.eldanix.talks;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Scheduled tick that closes expired polls every {@code talks.polls.close-ms}. Not active in the
 * desktop profile.
 */
@Component
@Profile("!desktop")
public class TalksPollCloser {

  private final TalksPollService service;

  public TalksPollCloser(TalksPollService service) {
    this.service = service;
  }

  /**
   * Fixed delay counts from the end of the previous run, so ticks never overlap; the default is
   * 30000 ms when the property is unset.
   */
  @Scheduled(fixedDelayString = "${talks.polls.close-ms:30000}")
  public void tick() {
    try {
      service.closeExpired();
    } catch (RuntimeException ignored) {
      // best-effort; the next tick retries
    }
  }
}
