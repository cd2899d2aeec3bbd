/*
 * Sends share creators reminder emails and backs the links inside them. tick() takes a batch of
 * due rows from PublicShareStore, resolves each owner's email, claims the row in the store and
 * only then sends, releasing the claim if building or sending throws. Each email carries two
 * encrypted tokens: a compose token holding the owner and code hash, and an unsubscribe token
 * holding only the owner. compose() decrypts the first, reloads the row, checks its owner,
 * decrypts the share code stored by protect() and builds the share message with WhatsApp and
 * mailto links; clicked() reuses it and records analytics. Each ciphertext kind uses its own
 * associated-data label.
 */
package com.eldanix.publicshare;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.assistant.AssistantSecretCrypto;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.service.ProductAnalyticsService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Emails a public share's creator a reminder with a link to forward the share
 * on WhatsApp or e-mail, and a link to stop these emails.
 */
public class PublicShareReminders {

  /**
   * Whatever this throws inside tick() releases the row's claim and is counted as failed.
   */
  @FunctionalInterface
  public interface Mailer {
    void send(String to, String subject, String html, String text,
        Map<String, String> extraHeaders);
  }

  @FunctionalInterface
  public interface Owners {
    Optional<Owner> find(UUID ownerId);
  }

  public record Owner(String email, String lang) {
  }

  /**
   * Counts from one tick() call; rows skipped before the claim are never sent.
   */
  public record TickResult(int sent, int skipped, int failed) {
  }

  /**
   * whatsappUrl and emailUrl are the redirect targets returned by clicked(); lang is always "ru"
   * or "en".
   */
  public record Compose(String title, String message, String whatsappUrl,
      String emailUrl, String lang) {
  }

  /**
   * Followed by code hash and owner, so a stored code decrypts only for the same share and owner;
   * protect() and compose() must build the identical string.
   */
  private static final String CODE_AAD = "public-share-reminder-code:";
  private static final String COMPOSE_AAD = "public-share-reminder-compose";
  private static final String UNSUBSCRIBE_AAD = "public-share-reminder-unsubscribe";
  /**
   * Turned into cutoffs in tick(): at a tick on day 10 the due cutoff is day 7 and the campaign
   * cutoff day -20.
   */
  public static final Duration DELAY = Duration.ofDays(3);
  public static final Duration CAMPAIGN = Duration.ofDays(30);
  public static final String PATH = "/v1/public/share/reminders";

  private final PublicShareStore store;
  private final Mailer mailer;
  private final Owners owners;
  private final ProductAnalyticsService analytics;
  private final AssistantSecretCrypto crypto;
  private final Clock clock;
  private final String appBase;
  private final String landingBase;
  private final ObjectMapper json = new ObjectMapper();

  public PublicShareReminders(PublicShareStore store, Mailer mailer, Owners owners,
      ProductAnalyticsService analytics, AssistantSecretCrypto crypto, Clock clock,
      String appBase, String landingBase) {
    this.store = store;
    this.mailer = mailer;
    this.owners = owners;
    this.analytics = analytics;
    this.crypto = crypto;
    this.clock = clock;
    // Removes one trailing slash so base + PATH never yields "//".
    this.appBase = stripSlash(appBase);
    this.landingBase = stripSlash(landingBase);
  }

  /** Encrypts the share code, bound to its hash and owner, for later reminders. */
  public String protect(String codeHash, String code, UUID owner) {
    // Rejects input before encryption, so no malformed code is ever stored for reminders.
    if (owner == null || codeHash == null || !PublicShareService.wellFormed(code)) {
      throw new IllegalArgumentException("invalid reminder code");
    }
    return crypto.encrypt(CODE_AAD + codeHash + ":" + owner, code);
  }

  public TickResult tick() {
    int sent = 0;
    int skipped = 0;
    int failed = 0;
    Instant now = clock.instant();
    Instant dueCutoff = now.minus(DELAY);
    Instant campaignCutoff = now.minus(CAMPAIGN);
    for (PublicShareStore.ReminderDue row
        : store.remindersDue(dueCutoff, campaignCutoff, now, 200)) {
      UUID ownerId;
      try {
        // An unparsable creator id is skipped without claiming the row.
        ownerId = UUID.fromString(row.createdBy());
      } catch (RuntimeException e) {
        skipped++;
        continue;
      }
      Optional<Owner> owner = owners.find(ownerId);
      // Owner checks come before the claim, so rows lacking a usable email stay unclaimed.
      if (owner.isEmpty() || owner.get().email() == null || owner.get().email().isBlank()) {
        skipped++;
        continue;
      }
      // previousSentAt and the cutoffs are passed so the store can refuse the claim; when it does,
      // nothing is sent.
      if (!store.claimReminder(row.codeHash(), row.previousSentAt(), dueCutoff, campaignCutoff,
          now)) {
        skipped++;
        continue;
      }
      try {
        // The owner's own language wins over the row's; a blank owner language falls back to the
        // row's.
        String lang = language(owner.get().lang(), row.lang());
        String title = title(row);
        String compose = composeToken(ownerId, row.codeHash());
        String unsubscribe = unsubscribeToken(ownerId);
        // Fresh tokens are encrypted for each email and percent-encoded for the query string.
        String composeUrl = appBase + PATH + "/compose?t=" + url(compose);
        String unsubscribeUrl = appBase + PATH + "/unsubscribe?t=" + url(unsubscribe);
        String subject = subject(title, lang);
        String button = "ru".equals(lang) ? "Напомнить получателю" : "Remind recipient";
        String unsubscribeText = "ru".equals(lang)
            ? "Не присылать такие письма" : "Stop these emails";
        String html = "<p>" + escape(subject) + "</p><p><a href=\""
            + escape(composeUrl) + "\">" + escape(button) + "</a></p>"
            + "<p><a href=\"" + escape(unsubscribeUrl) + "\">"
            + escape(unsubscribeText) + "</a></p>";
        // The List-Unsubscribe headers let a mail client POST the unsubscribe URL, which reaches
        // the controller's POST handler.
        mailer.send(owner.get().email(), subject, html,
            subject + "\n\n" + button + ": " + composeUrl + "\n"
                + unsubscribeText + ": " + unsubscribeUrl,
            Map.of("List-Unsubscribe", "<" + unsubscribeUrl + ">",
                "List-Unsubscribe-Post", "List-Unsubscribe=One-Click"));
        // event() swallows its own errors, so an analytics failure cannot turn a sent email into a
        // failure.
        event(ownerId, "share_reminder_sent", row, Map.of());
        sent++;
      } catch (RuntimeException e) {
        // Hands back previousSentAt so the row becomes due again on a later tick.
        store.releaseReminder(row.codeHash(), now, row.previousSentAt());
        failed++;
      }
    }
    return new TickResult(sent, skipped, failed);
  }

  public String unsubscribeToken(UUID owner) {
    return crypto.encrypt(UNSUBSCRIBE_AAD, owner.toString());
  }

  /**
   * Only decodes the token; nothing in the store changes.
   */
  public boolean unsubscribePeek(String token) {
    return ownerFromUnsubscribe(token).isPresent();
  }

  public boolean unsubscribe(String token) {
    Optional<UUID> owner = ownerFromUnsubscribe(token);
    if (owner.isEmpty()) return false;
    // Keyed by the owner id alone, since the token carries no share.
    store.optOut(owner.get(), clock.instant());
    return true;
  }

  public Optional<Compose> compose(String token) {
    Optional<Token> decoded = token(token);
    if (decoded.isEmpty()) return Optional.empty();
    Optional<PublicShareStore.ReminderDue> found
        = store.reminder(decoded.get().codeHash(), clock.instant());
    // createdBy is compared as text with UUID.toString(), which is lowercase, so a differently
    // cased createdBy does not match.
    if (found.isEmpty() || !found.get().createdBy().equals(decoded.get().owner().toString())) {
      return Optional.empty();
    }
    PublicShareStore.ReminderDue row = found.get();
    String code;
    try {
      // A failed decrypt yields empty, which the controller turns into a 404.
      code = crypto.decrypt(
          CODE_AAD + row.codeHash() + ":" + decoded.get().owner(), row.codeEncrypted());
    } catch (RuntimeException e) {
      return Optional.empty();
    }
    // Only the row's language is used here; the owner is not looked up.
    String lang = language(row.lang(), null);
    String title = title(row);
    String shared = sharedUrl(row, code);
    String message = "ru".equals(lang)
        ? "Напоминаю про «" + title + "»: " + shared
        : "A reminder about “" + title + "”: " + shared;
    String mailSubject = "ru".equals(lang) ? "Напоминание: " + title : "Reminder: " + title;
    // Message and subject are percent-encoded; the %20 replacement matters for mailto, where "+"
    // would stay literal.
    return Optional.of(new Compose(title, message,
        "https://wa.me/?text=" + url(message),
        "mailto:?subject=" + url(mailSubject) + "&body=" + url(message),
        lang));
  }

  public Optional<String> clicked(String token, String channel) {
    if (!"whatsapp".equals(channel) && !"email".equals(channel)) return Optional.empty();
    Optional<Token> decoded = token(token);
    // compose() decodes the token again; decoded is still needed for the owner and hash in the
    // event.
    Optional<Compose> compose = compose(token);
    if (decoded.isEmpty() || compose.isEmpty()) return Optional.empty();
    // The row is read a second time, and no event is recorded if it is gone.
    store.reminder(decoded.get().codeHash(), clock.instant()).ifPresent(row ->
        event(decoded.get().owner(), "share_reminder_clicked", row,
            Map.of("channel", channel)));
    return Optional.of("whatsapp".equals(channel)
        ? compose.get().whatsappUrl() : compose.get().emailUrl());
  }

  private String composeToken(UUID owner, String codeHash) {
    // UUID text never contains "|", so splitting on the first "|" recovers both parts.
    return crypto.encrypt(COMPOSE_AAD, owner + "|" + codeHash);
  }

  private Optional<Token> token(String encoded) {
    try {
      String[] parts = crypto.decrypt(COMPOSE_AAD, encoded).split("\\|", 2);
      // The hash must be exactly 64 lowercase hex characters; anything else is rejected before any
      // store lookup.
      if (parts.length != 2 || !parts[1].matches("[0-9a-f]{64}")) return Optional.empty();
      return Optional.of(new Token(UUID.fromString(parts[0]), parts[1]));
    } catch (RuntimeException e) {
      return Optional.empty();
    }
  }

  private Optional<UUID> ownerFromUnsubscribe(String token) {
    try {
      return Optional.of(UUID.fromString(crypto.decrypt(UNSUBSCRIBE_AAD, token)));
    } catch (RuntimeException e) {
      return Optional.empty();
    }
  }

  /** File name first, then the page title, then the slug. */
  private String title(PublicShareStore.ReminderDue row) {
    if (row.fileName() != null && !row.fileName().isBlank()) {
      return safeTitle(row.fileName());
    }
    if (row.pageJson() != null) {
      try {
        Object value = json.readValue(row.pageJson(), Map.class).get("title");
        if (value instanceof String text && !text.isBlank()) return safeTitle(text);
      } catch (Exception ignored) {
      }
    }
    return safeTitle(row.slug());
  }

  private static String safeTitle(String raw) {
    // Example: "  Report\n\nQ1 " becomes "Report Q1"; control and format characters turn into
    // spaces, runs collapse, the result is capped at 140 characters and an empty result becomes
    // "Document".
    String value = raw.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ")
        .replaceAll("\\s+", " ").strip();
    if (value.length() > 140) value = value.substring(0, 140).strip();
    return value.isEmpty() ? "Document" : value;
  }

  private String sharedUrl(PublicShareStore.ReminderDue row, String code) {
    // With calc "a=1", slug "s" and code "C" this gives landingBase + "/s?a=1&share=C"; a blank
    // calc gives "/s?share=C".
    if ("calc".equals(row.kind())) {
      String query = row.calc() == null || row.calc().isBlank()
          ? "" : row.calc() + "&";
      return landingBase + "/" + row.slug() + "?" + query + "share=" + code;
    }
    return appBase + "/t/" + row.slug() + "?share=" + code;
  }

  private void event(UUID owner, String type, PublicShareStore.ReminderDue row,
      Map<String, Object> extra) {
    // Analytics is optional, and a null service simply records nothing.
    if (analytics == null) return;
    try {
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("slug", row.slug());
      data.put("kind", row.kind());
      data.putAll(extra);
      TelemetryEventDTO event = new TelemetryEventDTO();
      event.setType(type);
      event.setTsMs(clock.millis());
      event.setReceivedAtMs(clock.millis());
      event.setServer(true);
      event.setData(data);
      analytics.recordTelemetryEvents(owner, null, null, List.of(event));
    } catch (RuntimeException ignored) {
      // Analytics failures are ignored.
    }
  }

  private static String subject(String title, String lang) {
    return "ru".equals(lang)
        ? "«" + title + "»: ждём ответ" : "“" + title + "”: awaiting a response";
  }

  private static String language(String first, String second) {
    String raw = first != null && !first.isBlank() ? first : second;
    // "ru-RU" or "RU" give "ru"; null and every other value give "en".
    return raw != null && raw.toLowerCase(Locale.ROOT).startsWith("ru") ? "ru" : "en";
  }

  private static String url(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static String escape(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  private static String stripSlash(String value) {
    // Strips one trailing slash only; null passes through unchanged.
    return value != null && value.endsWith("/")
        ? value.substring(0, value.length() - 1) : value;
  }

  private record Token(UUID owner, String codeHash) {
  }
}
