package com.eldanix.analytics;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * First-touch attribution: the acquisition channel of the first arrival,
 * set once and never overwritten. Persists to the user and, when there's
 * a workspace, to the workspace too. Best-effort: no-ops without a DB,
 * and a write/read failure never breaks the caller.
 *
 * <p>The channel marker can arrive with the request (body {@code from}) or
 * as a cookie ({@code layers_ft}).</p>
 */
@Component
public class FirstTouch {

  /** First-touch cookie. */
  public static final String COOKIE_FROM = "layers_ft";

  /** An ads channel marker: {@code ads-} followed by a short token. */
  static final Pattern ADS = Pattern.compile("ads-[A-Za-z0-9._-]{1,76}");

  private static final Logger log = LoggerFactory.getLogger(FirstTouch.class);

  /**
   * Looked up on each use, so the component still loads without a DataSource; every read and write
   * then returns early.
   */
  private final ObjectProvider<JdbcTemplate> jdbc;

  public FirstTouch(ObjectProvider<JdbcTemplate> jdbc) {
    this.jdbc = jdbc;
  }

  /** The trimmed channel marker, if it is a well-formed ads marker. */
  public static Optional<String> ads(String raw) {
    if (raw == null) return Optional.empty();
    String v = raw.trim();
    // The marker is "ads-" plus 1 to 76 token characters, so 80 characters at most. The trimmed
    // value is returned with its case unchanged.
    return ADS.matcher(v).matches() ? Optional.of(v) : Optional.empty();
  }

  /** Google Ads click ID cookie. */
  public static final String COOKIE_GCLID = "layers_gclid";

  /** A gclid comes as a long alphanumeric string (underscores and dashes too). */
  static final Pattern GCLID = Pattern.compile("[A-Za-z0-9_-]{1,200}");

  /**
   * Either field may be null. When both are, empty() is true and nothing is persisted.
   */
  public record Touch(String from, String gclid) {
    public boolean empty() { return from == null && gclid == null; }
  }

  /**
   * The trimmed click ID if it is 1 to 200 characters of letters, digits, '_' or '-'; otherwise
   * empty.
   */
  public static Optional<String> gclid(String raw) {
    if (raw == null) return Optional.empty();
    String v = raw.trim();
    return GCLID.matcher(v).matches() ? Optional.of(v) : Optional.empty();
  }

  /** Resolves channel + gclid from the body values, falling back to the cookies. */
  public static Touch resolve(String bodyFrom, String bodyGclid, HttpServletRequest request) {
    // A malformed body value counts as absent and falls back to the cookie, so a well-formed
    // cookie is not hidden by a bad body value.
    String from = ads(bodyFrom).orElseGet(() -> ads(cookie(request, COOKIE_FROM)).orElse(null));
    String gc = gclid(bodyGclid).orElseGet(() -> gclid(cookie(request, COOKIE_GCLID)).orElse(null));
    return new Touch(from, gc);
  }

  /**
   * Takes the first cookie with this name, URL-decoded. Validation happens after decoding. A bad
   * percent-escape returns null instead of throwing.
   */
  static String cookie(HttpServletRequest request, String name) {
    if (request == null || request.getCookies() == null) return null;
    for (Cookie c : request.getCookies()) {
      if (name.equals(c.getName())) {
        String v = c.getValue();
        try {
          return v == null ? null : URLDecoder.decode(v, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException bad) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Defers {@link #remember} until the transaction's {@code afterCommit}, so nothing is
   * stored when the transaction rolls back.
   * Without an active transaction, it persists immediately.
   */
  public void rememberAfterCommit(UUID userId, UUID workspaceId, Touch touch) {
    if (touch == null || touch.empty()) return;
    if (TransactionSynchronizationManager.isSynchronizationActive()) {
      TransactionSynchronizationManager.registerSynchronization(
          new TransactionSynchronization() {
            // remember catches its own database failures, so a failed write here does not escape
            // the after-commit callback.
            @Override public void afterCommit() { remember(userId, workspaceId, touch); }
          });
      return;
    }
    remember(userId, workspaceId, touch);
  }

  /** Persists the first-touch channel and/or gclid to the user and, if there is one,
   *  to the workspace — both are set once ({@code COALESCE(x, ?)}). */
  public void remember(UUID userId, UUID workspaceId, Touch touch) {
    if (touch == null || touch.empty()) return;
    JdbcTemplate db = jdbc.getIfAvailable();
    if (db == null) return;
    try {
      if (userId != null) {
        // COALESCE keeps a value already stored, and a null field leaves the column unchanged.
        // Channel and gclid are therefore each filled by the first touch that carries them.
        db.update("UPDATE users SET first_touch = COALESCE(first_touch, ?), "
            + "gclid = COALESCE(gclid, ?) WHERE id = ?",
            touch.from(), touch.gclid(), userId.toString());
      }
      if (workspaceId != null) {
        db.update("UPDATE workspaces SET first_touch = COALESCE(first_touch, ?), "
            + "gclid = COALESCE(gclid, ?) WHERE id = ?",
            touch.from(), touch.gclid(), workspaceId.toString());
      }
    } catch (RuntimeException e) {
      // Both updates share one try block. If the user update throws, the workspace update is
      // skipped.
      log.warn("first_touch not stored user={} {}", userId, e.toString());
    }
  }

  /** The user's first touch; empty if null/no schema. */
  public Optional<String> ofUser(UUID userId) {
    return read("SELECT first_touch FROM users WHERE id = ?", userId);
  }

  /** The workspace's first touch; empty if null/no schema. */
  public Optional<String> ofWorkspace(UUID workspaceId) {
    return read("SELECT first_touch FROM workspaces WHERE id = ?", workspaceId);
  }

  /** The Google click ID stored for the workspace; empty if none was stored. */
  public Optional<String> gclidOfWorkspace(UUID workspaceId) {
    return read("SELECT gclid FROM workspaces WHERE id = ?", workspaceId);
  }

  /**
   * Null id, no DB, no row, SQL NULL, a blank value or any query failure (for example a missing
   * column) all yield empty. A present value is trimmed.
   */
  private Optional<String> read(String sql, UUID id) {
    if (id == null) return Optional.empty();
    JdbcTemplate db = jdbc.getIfAvailable();
    if (db == null) return Optional.empty();
    try {
      Optional<String> v = db.query(sql, rs -> rs.next()
          ? Optional.ofNullable(rs.getString(1)) : Optional.<String>empty(),
          id.toString());
      // A ResultSetExtractor result may be null, so null is mapped to empty before trimming.
      return (v == null ? Optional.<String>empty() : v).map(String::trim).filter(s -> !s.isEmpty());
    } catch (RuntimeException e) {
      return Optional.empty();
    }
  }
}
