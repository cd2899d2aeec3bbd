/*
 * Records purge failures per user in a repository row, so retry timing persists beyond the running
 * process. Each failure raises the attempt count and pushes the next attempt further out, and
 * cleared removes the row.
 */
package com.eldanix.accountretention;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/** Durable, explicit delay after a server-side purge failure. */
@Service
@Profile("server")
public class AccountRetentionFailureTracker {
  private final AccountRetentionPurgeFailureRepository failures;

  public AccountRetentionFailureTracker(AccountRetentionPurgeFailureRepository failures) {
    this.failures = failures;
  }

  /**
   * Creates the row on the first failure, and the stored error text keeps only its first 1000
   * characters.
   */
  public void failed(UUID userId, Instant now, Throwable failure) {
    AccountRetentionPurgeFailure state =
        failures.findById(userId).orElseGet(AccountRetentionPurgeFailure::new);
    state.setUserId(userId);
    int attempts = state.getAttempts() + 1;
    state.setAttempts(attempts);
    state.setNextAttemptAt(Date.from(now.plus(backoff(attempts))));
    state.setLastError(abbreviate(failure.toString()));
    state.setUpdatedAt(Date.from(now));
    failures.save(state);
  }

  public void cleared(UUID userId) {
    failures.deleteById(userId);
  }

  /**
   * Attempt 1 waits 5 minutes, 2 waits 1 hour, 3 waits 6 hours, and 4 or more wait 1 day; a third
   * failure at 10:00 sets the next attempt to 16:00.
   */
  private static Duration backoff(int attempts) {
    if (attempts == 1) {
      return Duration.ofMinutes(5);
    }
    if (attempts == 2) {
      return Duration.ofHours(1);
    }
    if (attempts == 3) {
      return Duration.ofHours(6);
    }
    return Duration.ofDays(1);
  }

  private static String abbreviate(String value) {
    return value != null && value.length() > 1000 ? value.substring(0, 1000) : value;
  }
}
