package com.eldanix.reminders;

import com.eldanix.analytics.SignupAttribution;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.ProductAnalyticsService;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;

/**
 * Public and account reminders: "remind me on these dates", by e-mail or Telegram.
 *
 * <p>A public e-mail reminder starts PENDING and is activated by the confirm link mailed to the
 * address; a Telegram one is activated by the bot's {@code /start <token>} deep link; an account
 * reminder (confirmed address) starts ACTIVE. {@link #tick} sends the due steps once the UTC hour
 * reaches {@code sendHourUtc}, finishes reminders with no steps left and purges old rows. Addresses
 * and chat ids are stored encrypted under the reminder id plus an HMAC for lookups; tokens only as
 * hashes.
 */
public class ReminderService {

  private static final Logger log = LoggerFactory.getLogger(ReminderService.class);

  public static final String EMAIL = "email";
  public static final String TELEGRAM = "telegram";
  /** Letter name of the reminder mails (sign-up footer). */
  static final String LETTER = "reminder";
  static final String PATH = PublicReminderController.PATH;

  static final int MAX_STEPS = 6;
  static final int MAX_DAYS_AHEAD = 400;
  static final int MAX_OPEN_PER_EMAIL = 20;
  static final int MAX_CREATED_PER_EMAIL_PER_DAY = 10;
  static final int MAX_ATTEMPTS = 3;
  static final int BATCH = 200;
  /** A step found this many days after its date is reported missed instead of sent late. */
  static final int MISSED_AFTER_DAYS = 2;
  static final Duration CLAIM_TIMEOUT = Duration.ofMinutes(15);
  /** Unconfirmed sign-ups: the confirm link stops working and the row is purged after this. */
  static final Duration PENDING_KEEP = Duration.ofDays(7);
  static final Duration FINISHED_KEEP = Duration.ofDays(30);

  private static final Pattern EMAIL_SHAPE = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
  private static final Pattern LINK_LIKE = Pattern.compile("(?i)(://|www\\.)");

  /** The bot side the service talks to; {@link TelegramBot} is the real one. */
  public interface Telegram {
    boolean enabled();

    /** The {@code t.me} deep link that starts the bot with {@code startToken}. */
    String startLink(String startToken);

    void send(long chatId, String text);

    void send(long chatId, String text, List<Button> buttons);
  }

  /** A message button: label and URL. */
  public record Button(String text, String url) {}

  /** One reminder date, {@code yyyy-MM-dd}. */
  public record StepIn(String date) {}

  /** A create request. {@code due} is the deadline the reminder is about, {@code yyyy-MM-dd}. */
  public record Request(String channel, String email, String lang, String slug, String from,
                        String via, String url, List<StepIn> steps, String title, String action,
                        String nextUrl, String nextTitle, String due) {

    public Request withEmail(String email) {
      return new Request(channel, email, lang, slug, from, via, url, steps, title, action,
          nextUrl, nextTitle, due);
    }
  }

  /** An HTTP status and JSON body. */
  public record Outcome(int status, Map<String, Object> body) {
    public static Outcome error(int status, String code) {
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("error", code);
      body.put("code", code);
      return new Outcome(status, body);
    }
  }

  /** The outcome of an account/loop create plus the new reminder's id (null when none was made). */
  public record Created(String id, Outcome outcome) {}

  public enum ConfirmState { SHOW, CONFIRMED, INVALID }

  public record Confirm(ConfirmState state, String lang, List<LocalDate> dates) {}

  public record TickResult(int sent, int missed, int failed, int purged) {}

  private final ReminderStore store;
  private final ReminderCrypto crypto;
  private final ReminderMailer mailer;
  private final ObjectProvider<ProductAnalyticsService> analytics;
  private final Clock clock;
  private final String publicBaseUrl;
  private final int sendHourUtc;
  private Telegram telegram;
  private SendLinkMail.Brand brand;
  private Function<String, Optional<String>> catalogTitles;

  public ReminderService(ReminderStore store, ReminderCrypto crypto, ReminderMailer mailer,
                         ObjectProvider<ProductAnalyticsService> analytics, Clock clock,
                         String publicBaseUrl, int sendHourUtc) {
    this.store = store;
    this.crypto = crypto;
    this.mailer = mailer;
    this.analytics = analytics;
    this.clock = clock;
    this.publicBaseUrl = publicBaseUrl == null ? "" : publicBaseUrl.trim().replaceAll("/+$", "");
    this.sendHourUtc = Math.max(0, Math.min(23, sendHourUtc));
  }

  public void setTelegram(Telegram telegram) {
    this.telegram = telegram;
  }

  public void setBrand(SendLinkMail.Brand brand) {
    this.brand = brand;
  }

  public void setCatalogTitles(Function<String, Optional<String>> catalogTitles) {
    this.catalogTitles = catalogTitles;
  }

  // --- create ---------------------------------------------------------------------------------

  /** Public create: e-mail reminders wait for the confirm link, Telegram ones for {@code /start}. */
  public Outcome create(Request req) {
    Prepared p = prepare(req);
    if (p.error() != null) return p.error();
    Instant now = clock.instant();
    if (EMAIL.equals(p.channel()) && limited(p.email(), now)) {
      // The same answer as a real sign-up, so the limit does not reveal the address's history.
      return status(202, "pending");
    }
    String token = ReminderCrypto.newToken();
    String id = insert(p, ReminderStore.PENDING, ReminderCrypto.tokenHash(token), now);
    event("reminder_created", p, false);
    if (TELEGRAM.equals(p.channel())) {
      Outcome out = status(201, "pending");
      out.body().put("telegram", telegram.startLink(token));
      return out;
    }
    try {
      ReminderTexts.Mail mail = confirmMail(p, token, id);
      mailer.send(p.email(), mail.subject(), mail.html(), mail.text(), headers(id));
    } catch (RuntimeException e) {
      log.warn("reminder confirm mail failed id={} err={}", id, e.toString());
    }
    return status(202, "pending");
  }

  /** Create for an address already known to be the caller's: the reminder starts ACTIVE. */
  public Created createConfirmed(Request req, String email) {
    Prepared p = prepare(req == null ? null : req.withEmail(email));
    if (p.error() != null) return new Created(null, p.error());
    // A Telegram reminder still needs the chat bound through /start, as a public one does.
    if (TELEGRAM.equals(p.channel())) return new Created(null, create(req));
    Instant now = clock.instant();
    if (limited(p.email(), now)) return new Created(null, Outcome.error(429, "ERR_REMINDER_LIMIT"));
    String id = insert(p, ReminderStore.ACTIVE, null, now);
    event("reminder_created", p, true);
    Outcome out = status(201, "active");
    out.body().put("dates", p.steps().stream().map(LocalDate::toString).toList());
    return new Created(id, out);
  }

  private record Prepared(Outcome error, String channel, String email, String lang, String slug,
                          String from, String via, String url, List<LocalDate> steps, String title,
                          String action, String nextUrl, String nextTitle, LocalDate due) {
    static Prepared failed(int status, String code) {
      return new Prepared(Outcome.error(status, code), null, null, null, null, null, null, null,
          null, null, null, null, null, null);
    }
  }

  private Prepared prepare(Request req) {
    if (req == null) return Prepared.failed(400, "ERR_REMINDER_INVALID");
    String channel = req.channel() == null || req.channel().isBlank() ? EMAIL : req.channel().trim().toLowerCase();
    if (!EMAIL.equals(channel) && !TELEGRAM.equals(channel)) return Prepared.failed(400, "ERR_REMINDER_CHANNEL");
    String email = null;
    if (EMAIL.equals(channel)) {
      email = ReminderCrypto.normalizeEmail(req.email());
      if (!validEmail(email)) return Prepared.failed(400, "ERR_REMINDER_EMAIL");
    }
    Optional<String> url = cleanUrl(req.url());
    if (url.isEmpty()) return Prepared.failed(400, "ERR_REMINDER_URL");
    String nextUrl = null;
    if (req.nextUrl() != null && !req.nextUrl().isBlank()) {
      nextUrl = cleanUrl(req.nextUrl()).orElse(null);
      if (nextUrl == null) return Prepared.failed(400, "ERR_REMINDER_URL");
    }
    var title = cleanText(req.title(), 140);
    var action = cleanText(req.action(), 140);
    var nextTitle = cleanText(req.nextTitle(), 140);
    if (title.isEmpty() || action.isEmpty() || nextTitle.isEmpty()) return Prepared.failed(400, "ERR_REMINDER_INVALID");

    LocalDate today = LocalDate.now(clock.withZone(ZoneOffset.UTC));
    TreeSet<LocalDate> dates = new TreeSet<>();
    try {
      for (StepIn s : req.steps() == null ? List.<StepIn>of() : req.steps()) {
        if (s == null || s.date() == null) return Prepared.failed(400, "ERR_REMINDER_DATES");
        LocalDate d = LocalDate.parse(s.date().trim());
        if (d.isBefore(today) || d.isAfter(today.plusDays(MAX_DAYS_AHEAD))) {
          return Prepared.failed(400, "ERR_REMINDER_DATES");
        }
        dates.add(d);
      }
    } catch (DateTimeParseException e) {
      return Prepared.failed(400, "ERR_REMINDER_DATES");
    }
    if (dates.isEmpty() || dates.size() > MAX_STEPS) return Prepared.failed(400, "ERR_REMINDER_DATES");
    LocalDate due = null;
    if (req.due() != null && !req.due().isBlank()) {
      try {
        due = LocalDate.parse(req.due().trim());
      } catch (DateTimeParseException e) {
        return Prepared.failed(400, "ERR_REMINDER_DUE");
      }
    }
    if (!crypto.ready()) return Prepared.failed(503, "ERR_REMINDER_OFF");
    if (TELEGRAM.equals(channel) && (telegram == null || !telegram.enabled())) {
      return Prepared.failed(503, "ERR_REMINDER_TELEGRAM_OFF");
    }
    String from = SignupAttribution.fromTag(req.from()).orElse(null);
    String via = SignupAttribution.fromTag(req.via()).filter(v -> from != null && !v.equals(from)).orElse(null);
    return new Prepared(null, channel, email, ReminderTexts.lang(req.lang()),
        SignupAttribution.marker(req.slug()).orElse(null), from, via, url.get(),
        new ArrayList<>(dates), title.get().orElse(null), action.get().orElse(null), nextUrl,
        nextUrl == null ? null : nextTitle.get().orElse(null), due);
  }

  private boolean limited(String email, Instant now) {
    String hash = crypto.emailHash(email);
    return store.countOpenByEmail(hash) >= MAX_OPEN_PER_EMAIL
        || store.countCreatedSince(hash, now.minus(Duration.ofDays(1))) >= MAX_CREATED_PER_EMAIL_PER_DAY;
  }

  private String insert(Prepared p, String status, String confirmHash, Instant now) {
    String id = UUID.randomUUID().toString();
    boolean mail = EMAIL.equals(p.channel());
    ReminderStore.Row row = new ReminderStore.Row(id, p.channel(), status,
        mail ? crypto.emailHash(p.email()) : null, mail ? crypto.encrypt(id, p.email()) : null,
        null, null, p.lang(), p.slug(), p.from(), p.via(), p.url(), p.steps().size(), now,
        p.title(), p.action(), p.nextUrl(), p.nextTitle(), p.due());
    store.insert(row, confirmHash, ReminderCrypto.tokenHash(crypto.unsubscribeToken(id)), p.steps());
    return id;
  }

  // --- confirm / unsubscribe / go -------------------------------------------------------------

  /** What the confirm link would do, without doing it. */
  public Confirm peek(String token) {
    Optional<ReminderStore.Row> row = byConfirmToken(token);
    if (row.isEmpty()) return new Confirm(ConfirmState.INVALID, "en", List.of());
    ReminderStore.Row r = row.get();
    ConfirmState state = ReminderStore.ACTIVE.equals(r.status()) ? ConfirmState.CONFIRMED : ConfirmState.SHOW;
    return new Confirm(state, r.lang(), store.stepDates(r.id()));
  }

  /** Activates a pending e-mail reminder; repeating it on an active one answers CONFIRMED again. */
  public Confirm confirm(String token) {
    Optional<ReminderStore.Row> row = byConfirmToken(token);
    if (row.isEmpty()) return new Confirm(ConfirmState.INVALID, "en", List.of());
    ReminderStore.Row r = row.get();
    if (ReminderStore.PENDING.equals(r.status()) && store.activate(r.id(), clock.instant()) == 1) {
      event("reminder_confirmed", r);
    }
    return new Confirm(ConfirmState.CONFIRMED, r.lang(), store.stepDates(r.id()));
  }

  /** An open e-mail reminder for a confirm token; pending ones only within {@link #PENDING_KEEP}. */
  private Optional<ReminderStore.Row> byConfirmToken(String token) {
    String hash = ReminderCrypto.tokenHash(token);
    if (hash == null) return Optional.empty();
    return store.byConfirmHash(hash)
        .filter(r -> EMAIL.equals(r.channel()))
        .filter(r -> ReminderStore.ACTIVE.equals(r.status())
            || (ReminderStore.PENDING.equals(r.status())
                && r.createdAt().isAfter(clock.instant().minus(PENDING_KEEP))));
  }

  /** The reminder's language for an unsubscribe token, without unsubscribing. */
  public Optional<String> unsubscribePeek(String token) {
    String hash = ReminderCrypto.tokenHash(token);
    if (hash == null) return Optional.empty();
    return store.byUnsubscribeHash(hash).map(ReminderStore.Row::lang);
  }

  /** Stops the reminder; a finished one still answers with its language. */
  public Optional<String> unsubscribe(String token) {
    String hash = ReminderCrypto.tokenHash(token);
    if (hash == null) return Optional.empty();
    Optional<ReminderStore.Row> row = store.byUnsubscribeHash(hash);
    row.ifPresent(r -> {
      if (store.finish(r.id(), ReminderStore.UNSUBSCRIBED, clock.instant()) == 1) {
        event("reminder_unsubscribed", r);
      }
    });
    return row.map(ReminderStore.Row::lang);
  }

  /** Stops a reminder by id (its loop contact was unsubscribed, or it lost a race). */
  public void stop(String id) {
    if (id != null) store.finish(id, ReminderStore.UNSUBSCRIBED, clock.instant());
  }

  /** Target of a letter's tracked link: the reminder's URL, or its next URL when asked. */
  public Optional<String> go(String token, Integer step, boolean next) {
    if (token == null) return Optional.empty();
    String t = token.trim();
    int dot = t.lastIndexOf('.');
    if (dot <= 0) return Optional.empty();
    String id = t.substring(0, dot);
    byte[] expected = goSignature(id).getBytes(StandardCharsets.US_ASCII);
    if (!MessageDigest.isEqual(expected, t.substring(dot + 1).getBytes(StandardCharsets.US_ASCII))) {
      return Optional.empty();
    }
    Optional<ReminderStore.Row> row = store.byId(id);
    row.ifPresent(r -> {
      ProductAnalyticsService service = analytics == null ? null : analytics.getIfAvailable();
      if (service != null) {
        Map<String, Object> data = tags(r.slug(), r.fromTag(), r.viaTag(), r.channel());
        data.put("step", step == null ? 0 : step);
        data.put("target", next ? "next" : "url");
        record(service, "reminder_clicked", data);
      }
    });
    return row.map(r -> next && r.nextUrl() != null ? r.nextUrl() : r.url());
  }

  // --- Telegram -------------------------------------------------------------------------------

  /** {@code /start [token]}: binds the chat to the pending Telegram reminder the token names. */
  public String telegramStart(long chatId, String argument, String lang) {
    String l = ReminderTexts.lang(lang);
    if (argument == null || argument.isBlank()) return ReminderTexts.t(l, "telegramHello");
    String hash = ReminderCrypto.tokenHash(argument);
    ReminderStore.Row r = hash == null ? null : store.byConfirmHash(hash)
        .filter(row -> TELEGRAM.equals(row.channel()) && ReminderStore.PENDING.equals(row.status()))
        .filter(row -> row.createdAt().isAfter(clock.instant().minus(PENDING_KEEP)))
        .orElse(null);
    if (r == null || store.activateTelegram(r.id(), crypto.chatHash(chatId),
        crypto.encrypt(r.id(), Long.toString(chatId)), clock.instant()) != 1) {
      return ReminderTexts.t(l, "telegramInvalid");
    }
    event("reminder_confirmed", r);
    return ReminderTexts.f(r.lang(), "telegramStarted", ReminderTexts.dates(store.stepDates(r.id()), r.lang()));
  }

  /** {@code /stop}: ends every open reminder bound to the chat. */
  public String telegramStop(long chatId, String lang) {
    for (ReminderStore.Row r : store.openByChatHash(crypto.chatHash(chatId))) {
      if (store.finish(r.id(), ReminderStore.UNSUBSCRIBED, clock.instant()) == 1) {
        event("reminder_unsubscribed", r);
      }
    }
    return ReminderTexts.t(ReminderTexts.lang(lang), "telegramStopped");
  }

  // --- the scheduled tick ---------------------------------------------------------------------

  /** Sends the due steps of both channels, finishes spent reminders and purges old rows. */
  public TickResult tick() {
    Instant now = clock.instant();
    store.reclaimStale(now.minus(CLAIM_TIMEOUT));
    LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
    // Steps of today wait for the send hour; earlier ones go out at once.
    LocalDate upTo = now.atZone(ZoneOffset.UTC).getHour() >= sendHourUtc ? today : today.minusDays(1);
    int sent = 0;
    int missed = 0;
    int failed = 0;
    for (String channel : List.of(EMAIL, TELEGRAM)) {
      if (TELEGRAM.equals(channel) && (telegram == null || !telegram.enabled())) continue;
      for (ReminderStore.Step s : store.dueSteps(channel, upTo, BATCH)) {
        if (!store.claim(s.reminderId(), s.stepNo(), now)) continue;
        ReminderStore.Row r = store.byId(s.reminderId()).orElse(null);
        if (r == null || !ReminderStore.ACTIVE.equals(r.status())) {
          store.markDone(s.reminderId(), s.stepNo(), now, "skipped");
          continue;
        }
        if (s.dueOn().isBefore(today.minusDays(MISSED_AFTER_DAYS))
            || (r.dueOn() != null && r.dueOn().isBefore(today))) {
          store.markDone(r.id(), s.stepNo(), now, "missed");
          missed++;
        } else {
          try {
            deliver(r, s.stepNo(), today);
            store.markDone(r.id(), s.stepNo(), clock.instant(), "sent");
            sent++;
            event("reminder_sent", r);
          } catch (RuntimeException e) {
            failed++;
            log.warn("reminder step failed id={} step={} err={}", r.id(), s.stepNo(), e.toString());
            if (store.release(r.id(), s.stepNo()) < MAX_ATTEMPTS) continue;
            store.markDone(r.id(), s.stepNo(), clock.instant(), "failed");
          }
        }
        if (store.remaining(r.id()) == 0) store.finish(r.id(), ReminderStore.DONE, clock.instant());
      }
    }
    int purged = store.deletePendingCreatedBefore(now.minus(PENDING_KEEP))
        + store.deleteFinishedBefore(now.minus(FINISHED_KEEP));
    return new TickResult(sent, missed, failed, purged);
  }

  private void deliver(ReminderStore.Row r, int step, LocalDate today) {
    String title = title(r);
    if (TELEGRAM.equals(r.channel())) {
      long chatId = Long.parseLong(crypto.decrypt(r.id(), r.chatEnc()));
      StringBuilder text = new StringBuilder(title);
      if (r.action() != null) text.append("\n").append(r.action());
      if (r.dueOn() != null) text.append("\n").append(deadline(r, today));
      List<Button> buttons = new ArrayList<>();
      buttons.add(new Button(ReminderTexts.t(r.lang(), "reminderOpen"), goLink(r.id(), step, false)));
      if (r.nextUrl() != null) {
        buttons.add(new Button(r.nextTitle() == null ? ReminderTexts.t(r.lang(), "next") : r.nextTitle(),
            goLink(r.id(), step, true)));
      }
      telegram.send(chatId, text.toString(), buttons);
      return;
    }
    String email = crypto.decrypt(r.id(), r.emailEnc());
    ReminderTexts.MailBuilder b = new ReminderTexts.MailBuilder(r.lang(),
        ReminderTexts.f(r.lang(), "reminderSubject", title)).brand(letterBrand(), LETTER);
    b.heading(title);
    if (r.action() != null) b.p(r.action());
    if (r.dueOn() != null) b.p(deadline(r, today));
    b.button(ReminderTexts.t(r.lang(), "reminderOpen"), goLink(r.id(), step, false));
    if (r.nextUrl() != null) {
      b.p(ReminderTexts.t(r.lang(), "next") + ":");
      b.link(r.nextTitle() == null ? r.nextUrl() : r.nextTitle(), goLink(r.id(), step, true));
    }
    ReminderTexts.Mail mail = b.build(unsubscribeLink(r.id()));
    mailer.send(email, mail.subject(), mail.html(), mail.text(), headers(r.id()));
  }

  private ReminderTexts.Mail confirmMail(Prepared p, String token, String id) {
    String title = p.title() != null ? p.title() : letterBrand().name();
    ReminderTexts.MailBuilder b = new ReminderTexts.MailBuilder(p.lang(),
        ReminderTexts.t(p.lang(), "confirmSubject")).brand(letterBrand(), LETTER);
    b.heading(title);
    b.p(ReminderTexts.f(p.lang(), "mailDates", ReminderTexts.dates(p.steps(), p.lang())));
    b.button(ReminderTexts.t(p.lang(), "confirmButton"), publicBaseUrl + PATH + "/confirm?t=" + token);
    return b.build(unsubscribeLink(id));
  }

  private String title(ReminderStore.Row r) {
    return r.title() != null ? r.title() : letterBrand().name();
  }

  private static String deadline(ReminderStore.Row r, LocalDate today) {
    return ReminderTexts.deadline(r.dueOn(), Math.max(0, ChronoUnit.DAYS.between(today, r.dueOn())), r.lang());
  }

  private Map<String, String> headers(String id) {
    Map<String, String> h = mailHeaders(unsubscribeLink(id));
    h.put(ReminderTexts.FROM_NAME, letterBrand().name());
    return h;
  }

  String unsubscribeLink(String id) {
    return publicBaseUrl + PATH + "/unsubscribe?t=" + crypto.unsubscribeToken(id);
  }

  String goLink(String id, int step, boolean next) {
    return publicBaseUrl + PATH + "/go?t=" + id + "." + goSignature(id) + "&s=" + step + (next ? "&to=next" : "");
  }

  private String goSignature(String id) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(crypto.mac("go:" + id)).substring(0, 22);
  }

  // --- letters' brand and titles --------------------------------------------------------------

  /** The configured brand, with the public base URL as its app when none is set. */
  public SendLinkMail.Brand letterBrand() {
    return (brand == null ? SendLinkMail.Brand.DEFAULT : brand).withApp(publicBaseUrl);
  }

  /** Whether {@code title} is the catalog's own title for {@code slug}, so it may head a subject. */
  public boolean catalogTitle(String slug, String title) {
    if (catalogTitles == null || slug == null || title == null || title.isBlank()) return false;
    return catalogTitles.apply(slug).map(t -> t.strip().equalsIgnoreCase(title.strip())).orElse(false);
  }

  // --- shared validation ----------------------------------------------------------------------

  /** A plain {@code local@domain.tld} address of at most 254 characters. */
  public static boolean validEmail(String email) {
    return email != null && email.length() <= 254 && EMAIL_SHAPE.matcher(email).matches();
  }

  /**
   * Cleans a short user text for a letter: control characters become spaces, whitespace runs
   * collapse. Outer empty = rejected (longer than {@code max} or carrying a link); inner empty =
   * no text given.
   */
  public static Optional<Optional<String>> cleanText(String raw, int max) {
    if (raw == null || raw.isBlank()) return Optional.of(Optional.empty());
    String text = raw.replaceAll("\\p{Cc}", " ").replaceAll("\\s+", " ").strip();
    if (text.isEmpty()) return Optional.of(Optional.empty());
    if (text.codePointCount(0, text.length()) > max || LINK_LIKE.matcher(text).find()) return Optional.empty();
    return Optional.of(Optional.of(text));
  }

  /** An absolute http(s) URL with a host, at most 2000 characters; anything else is empty. */
  public static Optional<String> cleanUrl(String raw) {
    if (raw == null) return Optional.empty();
    String url = raw.trim();
    if (url.isEmpty() || url.length() > 2000 || url.chars().anyMatch(c -> c <= ' ')) return Optional.empty();
    try {
      URI uri = URI.create(url);
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
      if (!(scheme.equals("https") || scheme.equals("http")) || uri.getHost() == null
          || uri.getRawUserInfo() != null) {
        return Optional.empty();
      }
      return Optional.of(uri.toString());
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
  }

  /** One-click unsubscribe headers (RFC 8058); the map is mutable so callers can add to it. */
  public static Map<String, String> mailHeaders(String unsubscribe) {
    Map<String, String> h = new LinkedHashMap<>();
    h.put("List-Unsubscribe", "<" + unsubscribe + ">");
    h.put("List-Unsubscribe-Post", "List-Unsubscribe=One-Click");
    return h;
  }

  // --- outcomes + analytics -------------------------------------------------------------------

  private static Outcome status(int status, String value) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("status", value);
    return new Outcome(status, body);
  }

  private static Map<String, Object> tags(String slug, String from, String via, String channel) {
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("slug", slug == null ? "" : slug);
    data.put("from", from == null ? "" : from);
    if (via != null) data.put("via", via);
    data.put("channel", channel);
    return data;
  }

  private void event(String type, Prepared p, boolean confirmed) {
    ProductAnalyticsService service = analytics == null ? null : analytics.getIfAvailable();
    if (service == null) return;
    Map<String, Object> data = tags(p.slug(), p.from(), p.via(), p.channel());
    data.put("steps", p.steps().size());
    data.put("confirmed", confirmed);
    record(service, type, data);
  }

  private void event(String type, ReminderStore.Row r) {
    ProductAnalyticsService service = analytics == null ? null : analytics.getIfAvailable();
    if (service != null) record(service, type, tags(r.slug(), r.fromTag(), r.viaTag(), r.channel()));
  }

  /** Best effort: analytics never fails a reminder. */
  private void record(ProductAnalyticsService service, String type, Map<String, Object> data) {
    try {
      TelemetryEventDTO e = new TelemetryEventDTO();
      long now = clock.millis();
      e.setType(type);
      e.setTsMs(now);
      e.setReceivedAtMs(now);
      e.setServer(true);
      e.setData(data);
      service.recordTelemetryEvents(null, null, null, List.of(e));
    } catch (RuntimeException ignored) {
      // analytics is optional
    }
  }
}
