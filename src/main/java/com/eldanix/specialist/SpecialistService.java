/*
 * Matches people who need help with a document to specialists by document kind and country, and
 * tracks each resulting case. Specialists save a profile whose work email counts as confirmed at
 * once when it equals the account's confirmed email; otherwise a mailed token link confirms it. A
 * request stores the file and an encrypted contact in a case that goes to the store's next
 * matching specialist, or waits unassigned. The assigned specialist moves the case from new to
 * accepted, in_progress and done, or declines it, which hands it to another specialist. A periodic
 * call does the same handoff for cases the store reports as overdue. Seat payments activate a seat
 * and may credit an affiliate.
 */
package com.eldanix.specialist;

import com.eldanix.affiliate.AffiliateService;
import com.eldanix.ai.assistant.AssistantSecretCrypto;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.service.ProductAnalyticsService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

public class SpecialistService {
  /**
   * reassignOverdue asks the store for cases overdue relative to a cutoff this far before now.
   */
  public static final Duration ACCEPT_TTL = Duration.ofHours(24);
  /**
   * profile reports max(0, 3 - acceptedCases): 1 accepted case leaves 2, and 5 leave 0 rather than
   * -2.
   */
  public static final int FREE_CASES = 3;
  public static final int SEAT_USD_MONTH = 15;
  /**
   * Requires exactly one @ with no whitespace, 1 to 100 characters before it and 1 to 180 after
   * it; no dot is required.
   */
  private static final Pattern EMAIL = Pattern.compile("^[^@\\s]{1,100}@[^@\\s]{1,180}$");
  /**
   * Optional leading plus, then 7 to 24 digits, spaces, parentheses or hyphens.
   */
  private static final Pattern PHONE = Pattern.compile("^\\+?[0-9 ()-]{7,24}$");
  private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  private final SecureRandom random = new SecureRandom();
  private final SpecialistStore store;
  private final Documents documents;
  private final Mailer mailer;
  private final AssistantSecretCrypto crypto;
  private final ProductAnalyticsService analytics;
  private final Clock clock;
  private final String base;
  private final String secret;
  private final Routes routes;
  private final Affiliates affiliates;

  public SpecialistService(SpecialistStore store, Documents documents, Mailer mailer, AssistantSecretCrypto crypto,
    ProductAnalyticsService analytics, Clock clock, String base, String secret) {
    // Uses SpecialistRouting::kind for routing and a no-op affiliate callback, so seatPaid credits
    // nobody.
    this(store, documents, mailer, crypto, analytics, clock, base, secret, SpecialistRouting::kind, (ref, specialist, invoice, amount, currency, at) -> {});
  }

  public SpecialistService(SpecialistStore store, Documents documents, Mailer mailer, AssistantSecretCrypto crypto,
    ProductAnalyticsService analytics, Clock clock, String base, String secret, Routes routes) {
    this(store, documents, mailer, crypto, analytics, clock, base, secret, routes, (ref, specialist, invoice, amount, currency, at) -> {});
  }

  public SpecialistService(SpecialistStore store, Documents documents, Mailer mailer, AssistantSecretCrypto crypto,
    ProductAnalyticsService analytics, Clock clock, String base, String secret, Routes routes, Affiliates affiliates) {
    this.store = store;
    this.documents = documents;
    this.mailer = mailer;
    this.crypto = crypto;
    this.analytics = analytics;
    this.clock = clock;
    // Trailing slashes are removed so the appended paths do not produce a double slash; a null
    // base gives relative links.
    this.base = strip(base);
    // Prefixes every hashed value, so changing it stops existing stored hashes, including pending
    // confirmation tokens, from matching.
    this.secret = secret;
    this.routes = routes;
    this.affiliates = affiliates;
  }

  public Map<String, Object> saveProfile(UUID userId, Account account, Map<String, Object> body) {
    if (userId == null) throw new Rejected(401, "ERR_SPECIALIST_LOGIN");
    if (account == null || !account.confirmed()) throw new Rejected(403, "ERR_SPECIALIST_CONFIRMED_EMAIL");
    String kind = one(text(body, "kind"), List.of("notary", "bookkeeper", "real_estate", "insurance"), "ERR_SPECIALIST_KIND");
    String country = country(text(body, "country"));
    String languages = clean(text(body, "languages"), 255);
    String city = clean(text(body, "city"), 120);
    String email = normalizeEmail(text(body, "workEmail"));
    // The comparison ignores case; when it matches, no token is made and the profile is stored as
    // already confirmed.
    boolean sameConfirmedEmail = account != null && account.confirmed() && email.equalsIgnoreCase(account.email());
    // 43 symbols at 5 bits each give 215 random bits.
    String token = sameConfirmedEmail ? null : random(43);
    Instant now = clock.instant();
    String id = userId.toString();
    // Only keyed hashes of the email and token are stored; the email is encrypted under a per-user
    // label that notifySpecialist reuses to decrypt it. accepting is true only for a real Boolean
    // true, not the string "true".
    store.upsertProfile(id, kind, country, languages == null ? "en" : languages, city, hash(email),
      crypto.encrypt("specialist:email:" + id, email), token == null ? null : hash(token), sameConfirmedEmail,
      Boolean.TRUE.equals(body.get("accepting")), now);
    if (token != null) {
      // The raw token exists only in this link; confirmProfile hashes it again to find the
      // profile.
      String link = base + "/specialists/confirm/" + token;
      mailer.send(email, "Confirm your specialist work email", "<p><a href=\"" + link + "\">Confirm work email</a></p>",
        "Confirm work email: " + link, Map.of());
    }
    return profile(userId);
  }

  public boolean confirmProfile(String token) {
    // The token is hashed with the same secret as in saveProfile, and the store's boolean result
    // is returned unchanged.
    return store.confirmProfile(hash(token), clock.instant());
  }

  public Map<String, Object> profile(UUID userId) {
    SpecialistStore.Profile p = store.profile(userId.toString()).orElseThrow(() -> new Rejected(404, "ERR_SPECIALIST_PROFILE"));
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("kind", p.kind()); out.put("country", p.country()); out.put("languages", p.languages());
    out.put("city", p.city()); out.put("emailConfirmed", p.confirmed()); out.put("accepting", p.accepting());
    out.put("freeCasesLeft", Math.max(0, FREE_CASES - p.acceptedCases()));
    out.put("seatActive", p.seatActive()); out.put("seatUsdMonth", SEAT_USD_MONTH);
    // A fixed value, not read from the store.
    out.put("affiliatePercent", 30);
    return out;
  }

  public Requested request(UUID requester, Map<String, Object> body) {
    // Consent must be the Boolean true; a string or a missing value is rejected.
    if (!Boolean.TRUE.equals(body.get("consentTransfer"))) throw new Rejected(400, "ERR_SPECIALIST_CONSENT");
    String slug = clean(text(body, "slug"), 100);
    // A slug that cleans to null is still passed to routes; any null kind is rejected.
    String kind = routes.kind(slug);
    if (kind == null) throw new Rejected(400, "ERR_SPECIALIST_DOCUMENT");
    String country = country(text(body, "country"));
    String contactKind = one(text(body, "contactKind"), List.of("email", "whatsapp"), "ERR_SPECIALIST_CONTACT");
    String contact = clean(text(body, "contact"), 180);
    // && binds tighter than ||, so each pattern applies only to its own contact kind; a null
    // contact is tested as an empty string and fails both.
    if ("email".equals(contactKind) && !EMAIL.matcher(contact == null ? "" : contact).matches()
      || "whatsapp".equals(contactKind) && !PHONE.matcher(contact == null ? "" : contact).matches()) {
      throw new Rejected(400, "ERR_SPECIALIST_CONTACT");
    }
    UUID attachment = uuid(body.get("attachmentId"));
    File file;
    // The attachment path needs both a logged-in requester and a parsable id; a malformed
    // attachmentId parses to null and falls through to the draft lookup.
    if (attachment != null && requester != null) {
      file = documents.attachment(attachment, requester).orElseThrow(() -> new Rejected(404, "ERR_SPECIALIST_FILE"));
    } else {
      file = documents.draft(text(body, "draft"), text(body, "token"));
    }
    // The limit is 10 * 1024 * 1024 = 10,485,760 bytes; empty content is rejected as well.
    if (file == null || file.content() == null || file.content().length == 0 || file.content().length > 10 * 1024 * 1024) {
      throw new Rejected(400, "ERR_SPECIALIST_FILE");
    }
    // null means no specialist is excluded; with no match the case is stored as waiting, with no
    // specialist id and no assignment time.
    SpecialistStore.Profile specialist = store.next(kind, country, null).orElse(null);
    Instant now = clock.instant();
    String id = UUID.randomUUID().toString();
    // 12 symbols give 60 bits; this code is how specialists address the case in change and
    // document.
    String code = random(12);
    String status = specialist == null ? "waiting" : "new";
    // The contact is encrypted under a label built from the case id, which caseView rebuilds to
    // decrypt it.
    SpecialistStore.Case c = new SpecialistStore.Case(id, code, requester == null ? null : requester.toString(),
      specialist == null ? null : specialist.userId(), slug, kind, country, clean(file.name(), 255), file.content(),
      contactKind, crypto.encrypt("specialist:contact:" + id, contact), status, null, clean(text(body, "from"), 64),
      AffiliateService.clean(text(body, "ref")), now, specialist == null ? null : now, null, now);
    store.insertCase(c, now);
    // Called only after the insert, so the case exists even if mailing is skipped for an
    // unconfirmed profile.
    if (specialist != null) notifySpecialist(specialist, c);
    event("handoff_requested", Map.of("slug", slug, "kind", kind, "country", country,
      "from", c.from() == null ? "organic" : c.from(), "sid", code));
    if (specialist == null) event("handoff_unassigned", Map.of("slug", slug, "kind", kind, "country", country, "sid", code));
    String selfSend = "I need help with " + slug + ". Case code: " + code
      + ". I consent to share the document and my " + contactKind + " contact with the specialist I choose.";
    return new Requested(code, status, kind, selfSend);
  }

  public List<Map<String, Object>> inbox(UUID specialist) {
    // Each view decrypts the requester's contact for the specialist.
    return store.inbox(specialist.toString()).stream().map(c -> caseView(c, specialist)).toList();
  }

  public Map<String, Object> change(UUID specialist, String code, String next, String reason) {
    SpecialistStore.Case c = store.caseByCode(code).orElseThrow(() -> new Rejected(404, "ERR_SPECIALIST_CASE"));
    // Only the currently assigned specialist may change a case; waiting cases have no specialist
    // and always fail here.
    if (!specialist.toString().equals(c.specialistId())) throw new Rejected(403, "ERR_SPECIALIST_CASE");
    // Maps the target status to the status the case must currently have, e.g. done requires
    // in_progress. A decline accepts the status just read, so the store's check only catches a
    // concurrent change.
    String expected = switch (next) {
      case "accepted" -> "new"; case "in_progress" -> "accepted"; case "done" -> "in_progress";
      case "declined" -> c.status(); default -> throw new Rejected(400, "ERR_SPECIALIST_STATUS");
    };
    // A reason is required and checked against the list only for declines; other transitions store
    // null.
    String cleanReason = "declined".equals(next) ? one(reason, List.of("capacity", "conflict", "outside_scope", "other"), "ERR_SPECIALIST_REASON") : null;
    // A false result from the store, such as a status that no longer matches expected, becomes
    // 409.
    if (!store.status(c.id(), specialist.toString(), expected, next, cleanReason, clock.instant())) {
      throw new Rejected(409, "ERR_SPECIALIST_STATUS");
    }
    String event = switch (next) {
      // Moving to in_progress records no event.
      case "accepted" -> "handoff_accepted"; case "done" -> "handoff_done"; case "declined" -> "handoff_declined"; default -> null;
    };
    if (event != null) {
      Map<String, Object> d = new LinkedHashMap<>(); d.put("sid", code); d.put("kind", c.kind());
      if (cleanReason != null) d.put("reason_code", cleanReason);
      event(event, d);
    }
    if ("declined".equals(next)) {
      // The declining specialist is excluded from the search for a replacement.
      SpecialistStore.Profile replacement = store.next(c.kind(), c.country(), c.specialistId()).orElse(null);
      // Reloads the case so reassign sees the state after the decline, falling back to the earlier
      // copy if the reload finds nothing.
      SpecialistStore.Case declined = store.caseByCode(code).orElse(c);
      store.reassign(declined, replacement == null ? null : replacement.userId(), clock.instant());
      if (replacement != null) notifySpecialist(replacement, declined);
      else event("handoff_unassigned", Map.of("slug", c.slug(), "kind", c.kind(), "country", c.country(), "sid", c.code()));
    }
    // Reads the case again so the view shows the status after any reassignment.
    return caseView(store.caseByCode(code).orElse(c), specialist);
  }

  public Optional<File> document(UUID specialist, String code) {
    // A missing case and a case assigned to someone else both give an empty result.
    return store.caseByCode(code).filter(c -> specialist.toString().equals(c.specialistId()))
      .map(c -> new File(c.documentName(), c.document()));
  }

  public Copy prepareInDisk(UUID specialist, String code) {
    // Both lookup failures surface as the same 404.
    File file = document(specialist, code).orElseThrow(() -> new Rejected(404, "ERR_SPECIALIST_FILE"));
    return documents.copyToDisk(specialist, file);
  }

  public int reassignOverdue() {
    int moved = 0;
    Instant now = clock.instant();
    // Each overdue case is handed on, excluding its current specialist.
    for (SpecialistStore.Case c : store.overdue(now.minus(ACCEPT_TTL))) {
      SpecialistStore.Profile next = store.next(c.kind(), c.country(), c.specialistId()).orElse(null);
      store.reassign(c, next == null ? null : next.userId(), now);
      if (next != null) notifySpecialist(next, c);
      else event("handoff_unassigned", Map.of("slug", c.slug(), "kind", c.kind(), "country", c.country(), "sid", c.code()));
      // Counts every processed case, including those left with no specialist.
      moved++;
    }
    return moved;
  }

  public void seatPaid(UUID specialist, String invoice, long amount, String currency) {
    // amount is in minor units, as the Affiliates parameter name shows; zero or negative is
    // rejected.
    if (amount <= 0 || invoice == null) throw new Rejected(400, "ERR_SPECIALIST_PAYMENT");
    // A missing currency defaults to usd; others are lowercased, e.g. EUR becomes eur.
    String normalized = currency == null ? "usd" : currency.toLowerCase(Locale.ROOT);
    Instant now = clock.instant();
    // When the store reports no activation, no affiliate credit is sent.
    if (!store.activateSeat(specialist.toString(), invoice, amount, normalized, now)) return;
    // The referral code comes from the store for this specialist, not from the payment.
    store.caseAffiliateCode(specialist.toString())
      .ifPresent(ref -> affiliates.paid(ref, specialist, invoice, amount, normalized, now));
  }

  private Map<String, Object> caseView(SpecialistStore.Case c, UUID viewer) {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("code", c.code()); out.put("slug", c.slug()); out.put("kind", c.kind()); out.put("country", c.country());
    out.put("status", c.status()); out.put("documentName", c.documentName()); out.put("contactKind", c.contactKind());
    out.put("contact", crypto.decrypt("specialist:contact:" + c.id(), c.contactEnc()));
    out.put("from", c.from()); out.put("reasonCode", c.reasonCode());
    return out;
  }

  private void notifySpecialist(SpecialistStore.Profile p, SpecialistStore.Case c) {
    // Unconfirmed specialists still get the case assigned but receive no mail.
    if (!p.confirmed()) return;
    String email = crypto.decrypt("specialist:email:" + p.userId(), p.emailEnc());
    String url = base + "/specialists/inbox";
    mailer.send(email, "New specialist case", "<p>New " + c.kind() + " case.</p><p><a href=\"" + url + "\">Open inbox</a></p>",
      "New " + c.kind() + " case: " + url, Map.of());
  }

  private void event(String type, Map<String, Object> data) {
    // Analytics is optional, and runtime failures are swallowed so telemetry never fails the
    // calling operation.
    if (analytics == null) return;
    try {
      TelemetryEventDTO e = new TelemetryEventDTO(); e.setType(type); e.setServer(true); e.setData(data);
      analytics.recordTelemetryEvents(null, "server", null, List.of(e));
    } catch (RuntimeException ignored) {}
  }

  private String hash(String v) {
    try {
      // SHA-256 over secret + ":" + value, encoded as 64 lowercase hex characters; null is hashed
      // as an empty value.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
        .digest((secret + ":" + (v == null ? "" : v)).getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  private String random(int n) {
    StringBuilder s = new StringBuilder(n);
    for (int i = 0; i < n; i++) s.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
    return s.toString();
  }

  private static String one(String v, List<String> allowed, String error) {
    // Input is trimmed and cut to 64 characters, then must match an allowed value exactly, case
    // included.
    String x = clean(v, 64);
    if (x == null || !allowed.contains(x)) throw new Rejected(400, error);
    return x;
  }
  private static String country(String v) {
    // Truncating to 2 first means " usa " becomes US, while a single letter is rejected.
    String x = clean(v, 2);
    if (x == null || x.length() != 2) throw new Rejected(400, "ERR_SPECIALIST_COUNTRY");
    return x.toUpperCase(Locale.ROOT);
  }
  private static String normalizeEmail(String v) {
    String x = clean(v, 180); if (x == null || !EMAIL.matcher(x).matches()) throw new Rejected(400, "ERR_SPECIALIST_EMAIL");
    // Lowercased only after validation, so hashes and comparisons see one form.
    return x.toLowerCase(Locale.ROOT);
  }
  /**
   * Non-string values are converted with String.valueOf, so a number 5 becomes "5".
   */
  private static String text(Map<String, Object> b, String k) { return b == null || b.get(k) == null ? null : String.valueOf(b.get(k)); }
  /**
   * Trims, turns blank input into null and cuts to at most max characters.
   */
  private static String clean(String v, int max) { if (v == null) return null; String x = v.trim(); return x.isEmpty() ? null : x.substring(0, Math.min(max, x.length())); }
  /**
   * Any parse failure yields null instead of an exception.
   */
  private static UUID uuid(Object v) { try { return v == null ? null : UUID.fromString(String.valueOf(v)); } catch (Exception e) { return null; } }
  /**
   * Removes only trailing slashes: a base ending in "//" loses both.
   */
  private static String strip(String v) { return v == null ? "" : v.replaceAll("/+$", ""); }

  public interface Documents {
    Optional<File> attachment(UUID id, UUID owner);
    File draft(String draft, String token);
    Copy copyToDisk(UUID specialist, File file);
  }
  public interface Mailer { void send(String to, String subject, String html, String text, Map<String, String> headers); }
  public interface Routes { String kind(String slug); }
  public interface Affiliates { void paid(String refCode, UUID specialist, String invoice, long amountMinor, String currency, Instant at); }
  public record File(String name, byte[] content) {}
  public record Copy(String kind, String attachmentId, String folderId, String workspaceId, String fileName) {}
  public record Account(String email, boolean confirmed) {}
  public record Requested(String code, String status, String kind, String selfSendText) {}
  /**
   * Carries a status code and an error code; the message is the error code itself.
   */
  public static class Rejected extends RuntimeException { public final int status; public final String code;
    public Rejected(int status, String code) { super(code); this.status = status; this.code = code; } }
}
