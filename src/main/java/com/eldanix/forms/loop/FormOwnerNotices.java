package com.eldanix.forms.loop;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.forms.webhook.FormWebhookPayloads;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <em>New response</em> email to the form owner.
 *
 * <p>Each submission increments a per-form pending counter and attempts a send. The send attempt claims
 * the form's row with a short lease, sends a digest of the pending window and only counts down the
 * pending submissions after the mail has been handed to the {@link Mailer}. A failed send attempt
 * releases the lease, so the next {@link #tick} can retry it.
 *
 * <ul>
 *   <li>ignores automated submissions ({@code automated=true});</li>
 *   <li>at most one notice per form per {@link #minInterval} — a burst coalesces into a digest;</li>
 *   <li>failures during {@link #tick} are swallowed and left for the next tick.</li>
 * </ul>
 */
public class FormOwnerNotices {

  /** Cap on the latest-responses digest. */
  static final int MAX_RESPONSES = 3;

  /** Cap on fields per response shown in the email digest. */
  static final int MAX_FIELDS = 5;
  /**
   * Cap on characters per answer value in the digest, ellipsis included.
   */
  static final int MAX_VALUE = 200;

  /** A send claim older than this is considered abandoned and may be taken over. */
  static final Duration STALE_CLAIM = Duration.ofMinutes(5);

  /** Form data this notice needs. */
  public record FormInfo(UUID ownerId, String name, String workspaceId,
                          String uiConfig, String publicConfig) {}

  /** The form owner's mailbox + locale. */
  public record Owner(String email, String lang) {}

  @FunctionalInterface
  public interface Forms { Optional<FormInfo> find(UUID formId); }

  @FunctionalInterface
  public interface Owners { Optional<Owner> find(UUID ownerId); }

  /**
   * Enqueue a notice email. The pending counter is decremented as soon as this returns. Keyed per send
   * window so a retry can be recognised.
   */
  @FunctionalInterface
  public interface Mailer {
    void enqueue(String to, ReminderTexts.Letter letter, String idempotencyKey);
  }

  /** One response as delivered: the raw submission + its metadata. */
  private record Response(Instant at, String data, String metadata) {}

  /**
   * Snapshot of the form's row taken right after the claim.
   */
  private record Row(int pending, Instant firstPendingAt, int sentCount) {}

  private final JdbcTemplate jdbc;
  private final Forms forms;
  private final Owners owners;
  private final Mailer mailer;
  private final Clock clock;
  private final String appBase;
  private final Duration minInterval;

  public FormOwnerNotices(JdbcTemplate jdbc, Forms forms, Owners owners, Mailer mailer,
                          Clock clock, String appBase, Duration minInterval) {
    this.jdbc = jdbc;
    this.forms = forms;
    this.owners = owners;
    this.mailer = mailer;
    this.clock = clock;
    String base = appBase == null ? "" : appBase.trim();
    while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
    this.appBase = base;
    this.minInterval = minInterval;
  }

  /**
   * A new submission committed on {@code formId}. Increments that form's pending counter, and only then
   * attempts a form-owner mail. Call only after the submission is durable.
   */
  public void submitted(UUID formId, boolean automated) {
    // Automated submissions return before counting, so they never add to pending.
    if (formId == null || automated) return;                  // never fire for automation
    Optional<FormInfo> form = forms.find(formId);
    if (form.isEmpty() || !enabled(form.get())) return;       // owner turned the notice off
    // The count comes before the send attempt so that this submission is included in the pending
    // number trySend reads.
    count(formId);
    trySend(formId);
  }

  /** Send any form-owner notices that are due. One per form per tick; returns the number sent. */
  public int tick() {
    Instant now = clock.instant();
    List<String> due = jdbc.query(
        "SELECT form_id FROM form_owner_notice WHERE pending > 0"
            + " AND (last_sent_at IS NULL OR last_sent_at <= ?)",
        (ResultSet rs, int i) -> rs.getString(1),
        Timestamp.from(now.minus(minInterval)));
    int sent = 0;
    for (String id : due) {
      // The claim was already released inside trySend. Swallowing here keeps one failing form from
      // stopping the rest of the batch.
      try { if (trySend(UUID.fromString(id.trim()))) sent++; } catch (RuntimeException ignored) { /* next tick */ }
    }
    return sent;
  }

  /** The form has an owner and its configuration asks for owner notices. */
  static boolean enabled(FormInfo f) {
    return f.ownerId() != null && FormStructure.notifyOwner(f.uiConfig(), f.publicConfig());
  }

  // ── counting ───────────────────────────────────────────────────────────────────────────────────

  /** Increment the pending-response counter for {@code formId}, creating its row if needed. */
  private void count(UUID formId) {
    Timestamp now = Timestamp.from(clock.instant());
    // At most two rounds. An INSERT that loses to a concurrent one goes back to the UPDATE, which
    // now finds the row.
    for (int attempt = 0; attempt < 2; attempt++) {
      int n = jdbc.update(
          "UPDATE form_owner_notice SET pending = pending + 1, first_pending_at = COALESCE(first_pending_at, ?) WHERE form_id = ?",
          now, formId.toString());
      if (n > 0) return;
      try {
        jdbc.update(
            "INSERT INTO form_owner_notice (form_id, pending, first_pending_at, sent_count) VALUES (?, 1, ?, 0)",
            formId.toString(), now);
        return;
      } catch (DuplicateKeyException race) { /* a concurrent submission created the row first */ }
    }
  }

  // ── send ───────────────────────────────────────────────────────────────────────────────────────

  /**
   * Attempt one digest for {@code formId}. The first UPDATE takes a short lease; only the caller that
   * affects exactly one row may load the pending window. The mail is queued before the lease is
   * converted into a send-timestamp + pending subtraction. A failure before that point clears the
   * lease and leaves the counter unchanged for the next tick.
   */
  boolean trySend(UUID formId) {
    Instant now = clock.instant();
    // Takes the lease only if something is pending, minInterval has passed since the last send,
    // and no claim younger than STALE_CLAIM exists. A claim older than five minutes is taken over.
    int claimed = jdbc.update(
        "UPDATE form_owner_notice SET claimed_at = ? WHERE form_id = ? AND pending > 0"
            + " AND (last_sent_at IS NULL OR last_sent_at <= ?)"
            + " AND (claimed_at IS NULL OR claimed_at <= ?)",
        Timestamp.from(now), formId.toString(), Timestamp.from(now.minus(minInterval)),
        Timestamp.from(now.minus(STALE_CLAIM)));
    // Zero means no row, nothing pending, too soon, or another live claim. In each case this
    // caller must not read or send.
    if (claimed != 1) return false;

    Row row = jdbc.queryForObject(
        "SELECT pending, first_pending_at, sent_count FROM form_owner_notice WHERE form_id = ?",
        (rs, i) -> {
          Timestamp f = rs.getTimestamp("first_pending_at");
          // A missing window start falls back to the claim time. Both the digest query and the
          // idempotency key use this value.
          return new Row(rs.getInt("pending"), f == null ? now : f.toInstant(), rs.getInt("sent_count"));
        }, formId.toString());

    try {
      Optional<FormInfo> form = forms.find(formId);
      Optional<Owner> owner = form.filter(FormOwnerNotices::enabled)
          .flatMap(f -> owners.find(f.ownerId()));
      if (owner.isEmpty() || blank(owner.get().email())) {
        // Passing no send time drops the count without setting last_sent_at, so the next
        // submission is not held back by minInterval.
        settle(formId, row.pending(), null);                   // nobody to mail: drop the pending count
        return false;
      }

      List<Response> latest = latest(formId, row.firstPendingAt());
      ReminderTexts.Letter m =
          compose(form.get(), formId, row.pending(), latest, owner.get().lang());
      mailer.enqueue(owner.get().email(), m,
          "form-response-notice:" + formId + ":" + row.firstPendingAt().toEpochMilli());
      // Subtracts the count read at claim time, not zero it, so submissions that arrive while the
      // mail is built stay pending for the next window. For example, 3 read and 2 more arriving
      // leaves pending at 2.
      settle(formId, row.pending(), now);
      return true;
    } catch (RuntimeException failure) {
      // Release the claim so the next tick can retry.
      jdbc.update("UPDATE form_owner_notice SET claimed_at = NULL WHERE form_id = ?", formId.toString());
      throw failure;
    }
  }

  /**
   * Subtract the handled pending count and release the claim; with {@code sentAt} also record the send.
   * Clears the window start once nothing is pending and never lets the counter go below zero.
   */
  private void settle(UUID formId, int sentPending, Instant sentAt) {
    jdbc.update(
        "UPDATE form_owner_notice SET pending = pending - ?, claimed_at = NULL"
            + (sentAt == null ? "" : ", last_sent_at = ?, sent_count = sent_count + 1, first_pending_at = ?")
            + " WHERE form_id = ?",
        sentAt == null ? new Object[] {sentPending, formId.toString()}
            : new Object[] {sentPending, Timestamp.from(sentAt), Timestamp.from(sentAt), formId.toString()});
    // Clearing the window start lets the next submission's COALESCE set a fresh one, which gives a
    // new idempotency key.
    jdbc.update("UPDATE form_owner_notice SET first_pending_at = NULL WHERE form_id = ? AND pending <= 0",
        formId.toString());
    // Clamps the counter at zero if a subtraction overshot.
    jdbc.update("UPDATE form_owner_notice SET pending = 0 WHERE form_id = ? AND pending < 0",
        formId.toString());
  }

  private List<Response> latest(UUID formId, Instant since) {
    // A separate template so that setMaxRows limits only this query and not the shared one.
    JdbcTemplate j = new JdbcTemplate(jdbc.getDataSource());
    j.setMaxRows(MAX_RESPONSES);
    // One minute of slack before the window's first pending submission.
    return j.query(
        "SELECT submitted_at, f_data, metadata FROM form_data WHERE form_id = ? AND submitted = TRUE"
            + " AND submitted_at >= ? ORDER BY submitted_at DESC",
        (rs, i) -> new Response(rs.getTimestamp("submitted_at").toInstant(),
            rs.getString("f_data"), rs.getString("metadata")),
        formId.toString(), Timestamp.from(since.minus(Duration.ofMinutes(1))));
  }

  // ── content ────────────────────────────────────────────────────────────────────────────────────

  private static final DateTimeFormatter TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'", Locale.ROOT).withZone(ZoneOffset.UTC);

  /** Letter kind passed to {@link ReminderTexts}. */
  public static final String LETTER = "form-owner";

  private SendLinkMail.Brand brand = SendLinkMail.Brand.DEFAULT;

  public void setBrand(SendLinkMail.Brand brand) {
    this.brand = brand == null ? SendLinkMail.Brand.DEFAULT : brand;
  }

  /**
   * The owner digest links into the management UI, so a brand without an absolute app base falls back
   * to this service's {@code appBase}.
   */
  private SendLinkMail.Brand letterBrand() {
    String base = brand.appBase();
    // Any base not starting with "http" is replaced by this service's appBase. The name and logo
    // are kept.
    return (base != null && base.startsWith("http"))
        ? brand : new SendLinkMail.Brand(brand.name(), brand.logoUrl(), appBase);
  }

  /** Subject carrying the answer count. */
  static ReminderTexts.Subject subject(String lang, int pending) {
    String s;
    switch (lang) {
      case "ru" -> s = pending <= 1 ? "Новый ответ в вашей форме"
          : pending + " " + answersRu(pending) + " в вашей форме";
      case "es" -> s = pending <= 1 ? "Nueva respuesta en su formulario"
          : pending + " respuestas nuevas en su formulario";
      default -> s = pending <= 1 ? "New response to your form"
          : pending + " new responses to your form";
    }
    return ReminderTexts.Subject.of(s);
  }

  /**
   * Render the digest: the form's name in the heading, the latest answers inline as plain text, one
   * button to the form responses, the pending disclosure and the cadence why-line.
   */
  ReminderTexts.Letter compose(FormInfo form, UUID formId, int pending, List<Response> latest,
                                String lang) {
    String l = lang == null ? "en" : lang.toLowerCase(Locale.ROOT);
    // Only a "ru" or "es" prefix selects that language, so "ru-RU" maps to "ru". Anything else,
    // including null, gets English.
    String lg = l.startsWith("ru") ? "ru" : l.startsWith("es") ? "es" : "en";
    boolean ru = lg.equals("ru"), es = lg.equals("es");
    String name = blank(form.name()) ? (ru ? "Без названия" : es ? "Formulario sin título" : "Untitled form")
        : form.name().trim();
    // The workspace segment is included only when present. The same relative path is passed to
    // signup.
    String path = "/" + (blank(form.workspaceId()) ? "" : form.workspaceId().trim() + "/")
        + "forms/" + formId + "?tab=responses";
    String link = appBase + path;

    ReminderTexts.MailBuilder b = ReminderTexts.MailBuilder.loop(lg, LETTER, letterBrand()).service()
        .subject(subject(lg, pending))
        .heading(pending <= 1
            ? (ru ? "В форме «" + name + "» новый ответ"
                : es ? "Su formulario «" + name + "» tiene una respuesta nueva"
                     : "Your form “" + name + "” has a new response")
            : (ru ? "В форме «" + name + "» " + pending + " " + answersRu(pending)
                    + " с прошлого письма"
                : es ? "Su formulario «" + name + "» tiene " + pending
                    + " respuestas nuevas desde el último correo"
                     : "Your form “" + name + "” has " + pending + " new responses since the last email"));
    for (Response r : latest) {
      StringBuilder q = new StringBuilder(TIME.format(r.at()));
      for (String[] f : brief(r, lg)) q.append('\n').append(f[0]).append(": ").append(f[1]);
      b.quote(q.toString());
    }
    // The note appears only if some responses were shown and more were pending than shown.
    if (pending > latest.size() && !latest.isEmpty()) {
      b.small(ru ? "Остальные — на странице ответов."
          : es ? "Las demás están en la página de respuestas."
               : "The rest are on the responses page.");
    }
    return b.button(ru ? "Открыть ответы" : es ? "Ver las respuestas" : "Open responses", link)
        .why(ru
            ? "Вы получили это письмо, потому что вы автор формы и у неё включено «Письмо мне "
             + "о новом ответе». Письма приходят не чаще раза в " + minInterval.toMinutes()
             + " мин.: при наплыве — сводкой. Отключить: настройки формы → «Письмо мне о новом ответе»."
            : es
                ? "Recibe este correo porque es el autor del formulario y tiene activado «Avisarme de nuevas respuestas». Como máximo un correo cada "
                    + minInterval.toMinutes() + " min; una avalancha llega como un resumen. "
                    + "Desactivar: ajustes del formulario → «Avisarme de nuevas respuestas»."
            : "You received this email because you own the form and “Email me about new "
                + "responses” is on. At most one email every " + minInterval.toMinutes()
                + " min; a burst arrives as one summary. Turn off: form settings → “Email me about "
                + "new responses”.")
        .signup(path)
        .letter();
  }

  /**
   * Response answers as labelled plain text, {@code [title, value]} pairs. File/image fields are
   * dropped; titles have markup stripped and titles and values are length limited.
   */
  static List<String[]> brief(Response r) {
    return brief(r, "en");
  }

  /** {@link #brief(Response)} in the owner's language: boolean answers become yes/no words. */
  static List<String[]> brief(Response r, String lang) {
    JsonNode data = FormStructure.parse(r.data());
    JsonNode controls = FormStructure.parse(r.metadata()).path("controls");

    List<String[]> out = new ArrayList<>();
    for (JsonNode a : FormWebhookPayloads.answers(data, controls)) {
      // The cap counts emitted rows, so skipped uploads and blank answers do not use it up.
      if (out.size() >= MAX_FIELDS) break;
      String type = a.path("type").asText("");
      if (type.equals("upload") || type.equals("image")) continue;   // no file references in email
      JsonNode raw = a.get("display");
      String value = raw != null && raw.isBoolean()
          ? FormStructure.yesNo(raw.asBoolean(), lang) : display(raw);
      if (value == null || value.isBlank()) continue;                // nothing displayable ⇒ no row
      String title = a.path("title").asText("").replaceAll("<[^>]*>", "").trim();
      // Falls back to the variable name, then to "—", when the stripped title is empty.
      if (title.isEmpty()) title = a.path("variableName").asText("—");
      out.add(new String[] {cut(title, 80), cut(value, MAX_VALUE)});
    }
    return out;
  }

  // ── content helpers ────────────────────────────────────────────────────────────────────────────

  private static String display(JsonNode v) {
    if (v == null || v.isNull() || v.isMissingNode()) return null;
    if (v.isArray()) {
      List<String> parts = new ArrayList<>();
      // Only scalar elements are joined. Nested arrays or objects inside the array are left out.
      for (JsonNode x : v) if (x.isValueNode()) parts.add(x.asText());
      return String.join(", ", parts);
    }
    if (v.isObject()) {
      // Objects have no plain display value; the caller skips the row.
      return null;
    }
    return v.asText();
  }

  private static String answersRu(int n) {
    // Russian plural form by the last digits. 1, 21, 101 give "новый ответ"; 2–4, 22–24 give
    // "новых ответа"; 5–20, 11–14, 25 give "новых ответов".
    int m10 = n % 10, m100 = n % 100;
    if (m10 == 1 && m100 != 11) return "новый ответ";
    if (m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14)) return "новых ответа";
    return "новых ответов";
  }

  private static String cut(String s, int max) {
    String t = s.replaceAll("\\s+", " ").trim();
    // The result is at most max chars including the ellipsis. With max 80, a 100-char title
    // becomes 79 chars plus "…".
    return t.length() > max ? t.substring(0, max - 1) + "…" : t;
  }

  private static boolean blank(String s) { return s == null || s.isBlank(); }

  static String esc(String s) {
    if (s == null) return "";
    StringBuilder b = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&' -> b.append("&amp;");
        case '<' -> b.append("&lt;");
        case '>' -> b.append("&gt;");
        case '"' -> b.append("&quot;");
        case '\'' -> b.append("&#39;");
        default -> b.append(c);
      }
    }
    return b.toString();
  }

  // ── inspection hook ────────────────────────────────────────────────────────────────────────────

  Map<String, Object> row(UUID formId) {
    return jdbc.queryForMap("SELECT pending, last_sent_at, sent_count FROM form_owner_notice"
        + " WHERE form_id = ?", formId.toString());
  }

}
