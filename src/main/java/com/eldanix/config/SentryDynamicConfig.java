/*
 * Sets up Sentry error reporting from ExternalConfig values when the server profile is active, and
 * can be called again to re-apply changed settings. reinitialize either closes Sentry when no DSN
 * is configured or initializes it with environment, release and sample rates, plus a before-send
 * filter that uses isClientDisconnect to discard events caused by a client dropping its
 * connection. Only a short prefix and suffix of the DSN reach the log.
 */
package com.eldanix.config;

import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;

/**
 * Sentry configuration driven by {@link ExternalConfig}.
 */
@RequiredArgsConstructor
@Slf4j
@Configuration
@Lazy(false)
@Profile("server")
public class SentryDynamicConfig {

  private final ExternalConfig externalConfig;

  @PostConstruct
  public void initSentry() {
    // Runs once after injection, and @Lazy(false) makes the bean eager, so Sentry is configured at
    // startup.
    reinitialize();
  }

  /**
   * (Re)initializes Sentry with current config values, or closes it when no DSN is set.
   */
  public void reinitialize() {
    String dsn = externalConfig.getSentryDsn();

    // A null or blank DSN disables reporting, so a later call after the DSN is removed turns
    // Sentry off.
    if (dsn == null || dsn.isBlank()) {
      Sentry.close();
      return;
    }

    Sentry.init(
        options -> {
          options.setDsn(dsn);
          options.setEnvironment(externalConfig.getSentryEnvironment());
          options.setRelease(externalConfig.getSentryRelease());
          options.setTracesSampleRate(externalConfig.getSentryTracesSampleRate());
          options.setProfilesSampleRate(externalConfig.getSentryProfilesSampleRate());

          options.setBeforeSend(
              (SentryEvent event, Hint hint) -> {
                Throwable t = event.getThrowable();
                // Returning null from before-send drops the event, and events with no throwable
                // always pass through.
                if (t != null && isClientDisconnect(t)) {
                  return null; // drop ClientAbortException / broken pipe / etc
                }
                return event;
              });
        });

    // Math.min and Math.max keep both substrings in range for short DSNs; a 10-character DSN logs
    // all 10 characters as prefix and its last 6 as suffix.
    String safePrefix = dsn.substring(0, Math.min(12, dsn.length()));
    String safeSuffix = dsn.substring(Math.max(0, dsn.length() - 6));
    log.info("Sentry (re)initialized with DSN: {}...{}", safePrefix, safeSuffix);
  }

  private static boolean isClientDisconnect(final Throwable t) {
    // Walks the cause chain, matching exception class names and messages.
    for (Throwable c = t; c != null; c = c.getCause()) {
      if ("org.apache.catalina.connector.ClientAbortException".equals(c.getClass().getName())) return true;
      if (
        "org.springframework.web.context.request.async.AsyncRequestNotUsableException"
          .equals(c.getClass().getName())
      ) return true;

      String msg = c.getMessage();
      if (msg != null) {
        // Lowercasing makes the match case-insensitive, so "Broken Pipe" counts as a disconnect.
        String m = msg.toLowerCase();
        if (m.contains("broken pipe") || m.contains("connection reset by peer") || m.contains("connection aborted"))
          return true;
      }
    }
    // Reached only when no link in the cause chain matched by class name or message.
    return false;
  }
}
