/*
 * Verifies a signer through a one-time emailed code and records a signature on either a received
 * send link or a guest draft, storing a PDF with a certificate page added. Both sign paths run in
 * the same order: per-address hourly limit, form check, document lookup, monthly quota check, code
 * check, then build() renders or passes through the PDF, assembles the certificate and inserts the
 * row, and only then is the code consumed. Link codes are keyed by link id in a fixed namespace,
 * while draft codes use name-based UUIDs derived from the draft id and the normalized email.
 * Failures surface as Rejected carrying an HTTP-style status and error code, or as QuotaReached
 * (402) once a non-paying stream has used its free monthly signatures.
 */
package com.eldanix.sendlink.sign;

import com.eldanix.esign.SignEmailCodes;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.SendLinkService;
import com.eldanix.sendlink.SendLinkStore;
import com.eldanix.util.AddressHourlyLimiter;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.springframework.dao.DuplicateKeyException;

/**
 * Email-code signing for received send links and guest drafts. Each channel
 * keys its codes in its own namespace, and every signature appends a
 * certificate page to the signed document.
 *
 * A non-paying quota stream gets [FREE_SIGNATURES_PER_MONTH] signatures per
 * calendar month, checked before the code on both sign paths; beyond it a 402
 * {used,limit,upgrade} is thrown. Whether a stream is unlimited is decided by
 * [SignEntitlements].
 */
public class SendSignService {

  /** Signing method recorded on every signature. */
  public static final String METHOD = "email_code";

  /** Retention of a draft signature. */
  static final Duration DRAFT_SIGNATURE_TTL = Duration.ofDays(30);

  /**
   * Hourly per-address caps handed to the two limiters built in the constructor; requesting a code
   * is capped tighter than attempting a signature.
   */
  static final int CODES_PER_IP_PER_HOUR = 20;
  static final int SIGNS_PER_IP_PER_HOUR = 60;

  /** Code namespace for link signatures. */
  private static final UUID LINK_NS =
      UUID.fromString("5e9d0000-0000-4000-8000-00000000c0de");

  /** Free signatures per calendar month for a non-paying quota stream. */
  public static final int FREE_SIGNATURES_PER_MONTH = 3;

  private static final Pattern EMAIL =
      Pattern.compile("[^@\\s<>\"]{1,64}@[^@\\s<>\"]{1,253}\\.[^@\\s<>\"]{2,63}");

  private final SendLinkService links;
  private final SendLinkStore linkStore;
  private final SendSignStore store;
  private final SignEmailCodes codes;
  private final Drafts drafts;
  private final Renderer renderer;
  /**
   * Resolved with get() on each build() call rather than held as a single instance.
   */
  private final Supplier<SignedPdfAssembler> assembler;
  private final Mailer mailer;
  private final SendLinkAnalytics analytics;
  /** Decides which quota streams are unlimited. */
  private final SignEntitlements entitlements;
  /**
   * Prefix for the unsubscribe URL in code emails; when empty, that URL starts with the path
   * alone.
   */
  private final String appBase;
  private final Clock clock;
  /**
   * Code requests and sign attempts go through separate limiter instances, so each kind is counted
   * against its own hourly cap.
   */
  private final AddressHourlyLimiter codeLimiter;
  private final AddressHourlyLimiter signLimiter;

  /**
   * The clock is shared by both limiters, the quota month boundary and every stored timestamp, so
   * a fixed clock makes all of them deterministic together.
   */
  public SendSignService(SendLinkService links,
                         SendLinkStore linkStore,
                         SendSignStore store,
                         SignEmailCodes codes,
                         Drafts drafts,
                         Renderer renderer,
                         Supplier<SignedPdfAssembler> assembler,
                         Mailer mailer,
                         SendLinkAnalytics analytics,
                         SignEntitlements entitlements,
                         String appBase,
                         Clock clock) {
    this.links = links;
    this.linkStore = linkStore;
    this.store = store;
    this.codes = codes;
    this.drafts = drafts;
    this.renderer = renderer;
    this.assembler = assembler;
    this.mailer = mailer;
    this.analytics = analytics;
    // null → free-only.
    this.entitlements = entitlements == null ? SignEntitlements.FREE : entitlements;
    // Trims and strips trailing slashes so the "/v1/..." suffix added in mail() yields one slash;
    // "base///" becomes "base".
    this.appBase = appBase == null ? "" : appBase.trim().replaceAll("/+$", "");
    this.clock = clock;
    this.codeLimiter = new AddressHourlyLimiter(CODES_PER_IP_PER_HOUR, clock);
    this.signLimiter = new AddressHourlyLimiter(SIGNS_PER_IP_PER_HOUR, clock);
  }

  // ────────────────────────────────────────────── received-email channel

  /** Page bootstrap: signed state, masked recipient and the agreement. */
  public Map<String, Object> linkState(String code, String lang) {
    // live() turns link-service rejections (unknown or no longer live code) into this class's
    // Rejected with the same status and code.
    SendLinkService.Opened opened = live(code);
    SendLinkStore.Link link = opened.link();
    String agreementLang = SignAgreementTexts.normalize(lang);

    Map<String, Object> out = new LinkedHashMap<>();
    // Whether a signature exists drives signed and canSign as well as the optional signature and
    // pdfUrl entries below.
    Optional<SendSignStore.Signature> sig = store.byLink(link.id());
    out.put("signed", sig.isPresent());
    // Signing needs a stored recipient address, because the code can only be mailed to it.
    out.put("canSign", sig.isEmpty() && link.recipientEmail() != null);
    out.put("emailMasked", SignEmailCodes.maskEmail(link.recipientEmail()));
    // The suppression lookup runs only when an address exists, so isSuppressed never receives
    // null.
    out.put("suppressed", link.recipientEmail() != null
        && links.isSuppressed(link.recipientEmail()));
    out.put("agreement", agreement(agreementLang));
    sig.ifPresent(s -> out.put("signature", publicView(s)));
    sig.ifPresent(s -> out.put("pdfUrl",
        "/v1/public/send-links/" + code + "/signed.pdf"));
    return out;
  }

  /** Send (or resend) the code to the link's recipient. */
  public Map<String, Object> requestLinkCode(String code, String lang, String ip) {
    // The limit is checked before the link is looked up, so requests with unknown codes still
    // count against the address; 3600 is passed as the retry-after in seconds.
    if (!codeLimiter.allow(ip)) {
      throw new Rejected(429, "ERR_SIGN_LIMIT", 3600);
    }
    SendLinkService.Opened opened = live(code);
    SendLinkStore.Link link = opened.link();
    // A code is never issued for a link that already has a signature.
    if (store.byLink(link.id()).isPresent()) {
      throw new Rejected(409, "ERR_SIGN_ALREADY_SIGNED");
    }
    String email = link.recipientEmail();
    if (email == null) {
      throw new Rejected(409, "ERR_SIGN_NO_EMAIL");
    }
    if (links.isSuppressed(email)) {
      throw new Rejected(409, "ERR_SIGN_UNSUBSCRIBED");
    }
    // Issue can refuse, for example during a resend cooldown; the refusal's retry-after is passed
    // through in the 429.
    SignEmailCodes.Issued issued = codes.issue(link.id(), LINK_NS);
    if (!issued.issued()) {
      throw new Rejected(429, "ERR_SIGN_CODE_RESEND", issued.retryAfterSeconds());
    }
    // A mail failure surfaces as 503 after the code has already been issued.
    mail(email, lang, issued.code(), opened.file().name(), link.senderName());
    return sent(email);
  }

  /** Verifies the code and records the signature. */
  public Signed signLink(String code, String emailCode, String typedName,
                         boolean agreed, String lang, String ip, String ua) {
    if (!signLimiter.allow(ip)) {
      throw new Rejected(429, "ERR_SIGN_LIMIT", 3600);
    }
    // The form is validated first, so a missing agreement or bad name fails before any database
    // work.
    String name = checkForm(typedName, agreed);
    SendLinkService.Opened opened = live(code);
    SendLinkStore.Link link = opened.link();
    // Early 409; a signature inserted concurrently after this check is caught below as a
    // DuplicateKeyException and gets the same 409.
    if (store.byLink(link.id()).isPresent()) {
      throw new Rejected(409, "ERR_SIGN_ALREADY_SIGNED");
    }
    if (link.recipientEmail() == null) {
      throw new Rejected(409, "ERR_SIGN_NO_EMAIL");
    }
    // Quota before the code check.
    requireQuota("user:" + link.ownerUserId(), link.ownerUserId());
    // checkCode maps every outcome other than OK to its own status and error code.
    checkCode(codes.check(link.id(), LINK_NS, emailCode, false));
    // The stored file bytes are the signing source; if they are gone the request ends with 404 and
    // nothing is written.
    byte[] original = links.content(opened.file().id())
        .orElseThrow(() -> new Rejected(404, "ERR_SEND_LINK_NOT_FOUND"));

    // Quota stream: the link owner.
    String quotaKey = "user:" + link.ownerUserId();
    Instant now = clock.instant();
    SendSignStore.Signature sig;
    try {
      // build() renders, assembles and inserts; draft fields are null and expiresAt is null, so
      // deleteExpired never removes a link signature.
      sig = build(link.id(), null, null, opened.file().name(), original,
          name, link.recipientEmail(), link.senderName(), link.senderOrganization(),
          lang, ip, ua, quotaKey, link.ownerUserId(), now, null);
    } catch (DuplicateKeyException race) {
      throw new Rejected(409, "ERR_SIGN_ALREADY_SIGNED");
    }
    // Reached only after the insert succeeded, so a render or assembly failure leaves the code
    // unconsumed.
    codes.consume(link.id(), LINK_NS);
    store.markLinkSigned(link.id());
    // The event row carries the user agent cut to 400 and then to 200 characters, plus the new
    // signature id as JSON.
    linkStore.insertEvent(link.id(), "signed", now, 0, null, null,
        cut(cutUa(ua), 200), "{\"signatureId\":\"" + sig.id() + "\"}");
    docSigned(link, ua);
    // Usage is read after the insert, so it includes this signature: a stream with 2 earlier
    // signatures this month reports used 3.
    return new Signed(sig, usage(quotaKey, link.ownerUserId()));
  }

  // ────────────────────────────────────────────────── owner dashboard

  public Optional<byte[]> linkPdf(String code) {
    SendLinkStore.Link link = live(code).link();
    // The PDF is returned only while the link is live and has a signature; otherwise the result is
    // empty.
    return store.byLink(link.id()).flatMap(s -> store.pdf(s.id()));
  }

  public Optional<SendSignStore.Signature> ownerSignature(UUID ownerUserId, UUID linkId) {
    // Null ids short-circuit to empty instead of querying.
    if (ownerUserId == null || linkId == null) return Optional.empty();
    // A link owned by someone else yields empty, exactly as a missing link does.
    return linkStore.byId(linkId)
        .filter(link -> ownerUserId.equals(link.ownerUserId()))
        .flatMap(link -> store.byLink(link.id()));
  }

  public Optional<byte[]> ownerPdf(UUID ownerUserId, UUID linkId) {
    return ownerSignature(ownerUserId, linkId).flatMap(s -> store.pdf(s.id()));
  }

  // ────────────────────────────────────────────── guest-draft channel

  public Map<String, Object> requestDraftCode(String draftId, String token,
                                              String email, String lang, String ip) {
    if (!codeLimiter.allow(ip)) {
      throw new Rejected(429, "ERR_SIGN_LIMIT", 3600);
    }
    // The draft is resolved from its id and secret token before the email is looked at.
    Draft draft = drafts.open(draftId, token);
    String normalized = normalizeEmail(email);
    if (normalized == null) {
      throw new Rejected(400, "ERR_SIGN_EMAIL");
    }
    if (links.isSuppressed(normalized)) {
      throw new Rejected(409, "ERR_SIGN_UNSUBSCRIBED");
    }
    // The key pair ties the code to both the draft and the normalized address, so each address
    // gets its own code per draft.
    SignEmailCodes.Issued issued =
        codes.issue(draftKey(draft.id()), emailKey(normalized));
    if (!issued.issued()) {
      throw new Rejected(429, "ERR_SIGN_CODE_RESEND", issued.retryAfterSeconds());
    }
    // No sender name is passed, so the letter has no sender header.
    mail(normalized, lang, issued.code(), draft.fileName(), null);
    return sent(normalized);
  }

  public Signed signDraft(String draftId, String token, String email, String emailCode,
                          String typedName, boolean agreed, String lang,
                          String ip, String ua) {
    if (!signLimiter.allow(ip)) {
      throw new Rejected(429, "ERR_SIGN_LIMIT", 3600);
    }
    String name = checkForm(typedName, agreed);
    Draft draft = drafts.open(draftId, token);
    String normalized = normalizeEmail(email);
    if (normalized == null) {
      throw new Rejected(400, "ERR_SIGN_EMAIL");
    }
    // Quota before the code check; stream: sha256 of the normalized email.
    requireQuota("email:" + SignedPdfAssembler.sha256(
        normalized.getBytes(StandardCharsets.UTF_8)), null);
    // The same derived keys as in requestDraftCode, so only a code issued for this draft and
    // address can match.
    checkCode(codes.check(draftKey(draft.id()), emailKey(normalized), emailCode, false));

    Instant now = clock.instant();
    // Purges signatures whose expiry has passed before adding a new one; link signatures have no
    // expiry and are untouched.
    store.deleteExpired(now);
    String quotaKey = "email:" + SignedPdfAssembler.sha256(
        normalized.getBytes(StandardCharsets.UTF_8));
    // Draft signatures expire DRAFT_SIGNATURE_TTL (30 days) after signing and carry no link id,
    // sender or owner.
    SendSignStore.Signature sig = build(null, draft.id(), draft.slug(), draft.fileName(),
        draft.content(), name, normalized, null, null,
        lang, ip, ua, quotaKey, null, now, now.plus(DRAFT_SIGNATURE_TTL));
    // Consumed only after build() has stored the signature.
    codes.consume(draftKey(draft.id()), emailKey(normalized));
    return new Signed(sig, usage(quotaKey, null));
  }

  /**
   * A signature id belonging to another draft yields empty, even when the token opens this draft.
   */
  public Optional<byte[]> draftPdf(String draftId, String token, UUID signatureId) {
    Draft draft = drafts.open(draftId, token);
    return store.byId(signatureId)
        .filter(s -> draft.id().equals(s.guestDraftId()))
        .flatMap(s -> store.pdf(s.id()));
  }

  // ────────────────────────────────────────────────── internals

  /**
   * Monthly free-quota state for one quota stream: signatures since the start
   * of the current calendar month (UTC), the free limit, and whether the
   * stream is unlimited.
   */
  public Usage usage(String quotaKey, UUID ownerUserId) {
    // Start of the current UTC month: any instant on the 17th at 09:30 UTC maps to the 1st of that
    // month at 00:00 UTC.
    Instant monthStart = YearMonth.from(clock.instant().atZone(ZoneOffset.UTC))
        .atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant();
    // Counts only rows with this exact quota key signed at or after the month start.
    return new Usage(store.countSince(quotaKey, monthStart),
        FREE_SIGNATURES_PER_MONTH, entitlements.unlimited(quotaKey, ownerUserId));
  }

  /**
   * A non-paying stream at or over the free limit gets {used,limit,upgrade};
   * an unlimited stream passes through.
   */
  void requireQuota(String quotaKey, UUID ownerUserId) {
    Usage usage = usage(quotaKey, ownerUserId);
    // With limit 3, used 2 passes and used 3 throws, so the third signature of a month is allowed
    // and the fourth refused; unlimited streams skip the check.
    if (!usage.unlimited() && usage.used() >= usage.limit()) {
      throw new QuotaReached(usage.used(), usage.limit(),
          entitlements.upgradeUrl(ownerUserId));
    }
  }

  /** Usage of a link owner's quota stream. */
  public Usage ownerUsage(UUID ownerUserId) {
    // Uses the same "user:<id>" key that signLink charges, so the dashboard reports that stream's
    // count.
    return usage("user:" + ownerUserId, ownerUserId);
  }

  private SendSignStore.Signature build(UUID linkId, String draftId, String slug,
                                        String documentName, byte[] original,
                                        String signerName, String signerEmail,
                                        String senderName, String senderOrganization,
                                        String lang, String ip, String ua, String quotaKey,
                                        UUID ownerUserId,
                                        Instant now, Instant expiresAt) {
    String agreementLang = SignAgreementTexts.normalize(lang);
    String agreementText = SignAgreementTexts.text(agreementLang);
    byte[] sourcePdf;
    try {
      // Bytes that already look like a PDF are used as they are; anything else goes to the
      // renderer, and a thrown exception or empty result both end as 422.
      sourcePdf = isPdf(documentName, original)
          ? original
          : renderer.pdf(documentName, original).orElse(null);
    } catch (Exception e) {
      sourcePdf = null;
    }
    if (sourcePdf == null) {
      throw new Rejected(422, "ERR_SIGN_RENDER");
    }
    // Looked up again at build time; the negated value becomes the last flag on the certificate
    // data and the stored made-with flag.
    boolean unlimited = entitlements.unlimited(quotaKey, ownerUserId);

    // The row id is the signature id, minted before assembly so the
    // certificate page carries the same id the store keeps.
    UUID journalId = UUID.randomUUID();
    // sha256Before hashes the original bytes, not the rendered PDF, so a rendered document's
    // "before" hash is of the uploaded file.
    SigningCertificatePage.Data data = new SigningCertificatePage.Data(
        documentName, SignedPdfAssembler.sha256(original),
        senderName, senderOrganization,
        signerName, signerEmail, true, now, ip, cutUa(ua),
        METHOD, agreementLang, agreementText, journalId.toString(), null,
        false, !unlimited);
    SignedPdfAssembler.Result result = assembler.get().assemble(sourcePdf, data);

    // The row reuses journalId, the same instant for verification and signing, the IP cut to 64
    // and the name cut to 255 characters.
    SendSignStore.Signature sig = new SendSignStore.Signature(
        journalId, linkId, draftId, slug, cut(documentName, 255),
        signerName, signerEmail, now, now, cut(ip, 64), cutUa(ua), METHOD,
        data.sha256Before(), result.sha256After(),
        agreementText, agreementLang, "2026-10-25",
        result.devSeal(), !unlimited, quotaKey, expiresAt);
    // A duplicate-key failure from this insert propagates to the caller; signLink turns it into
    // 409.
    store.insert(sig, result.pdf());
    return sig;
  }

  private void mail(String to, String lang, String code, String documentName,
                    String senderName) {
    // The unsubscribe token is derived from the recipient address and used in both the letter body
    // and the List-Unsubscribe header.
    String unsubscribe = appBase + "/v1/public/send-links/unsubscribe?t="
        + links.unsubscribeToken(to);
    SignCodeLetters.Letter letter =
        SignCodeLetters.of(lang, code, documentName, senderName, unsubscribe);
    Map<String, String> headers = new LinkedHashMap<>();
    // A blank or null sender name adds no header.
    if (senderName != null && !senderName.isBlank()) {
      headers.put("X-Layers-From-Name", senderName);
    }
    // One-click unsubscribe headers sent with every code email.
    headers.put("List-Unsubscribe", "<" + unsubscribe + ">");
    headers.put("List-Unsubscribe-Post", "List-Unsubscribe=One-Click");
    // Any runtime failure from the mailer becomes 503; the issued code stays in place.
    try {
      mailer.send(to, letter.subject(), letter.html(), letter.text(), headers);
    } catch (RuntimeException e) {
      throw new Rejected(503, "ERR_SIGN_MAIL");
    }
  }

  private void docSigned(SendLinkStore.Link link, String ua) {
    // Analytics is optional; a null instance skips the event.
    if (analytics == null) {
      return;
    }
    Map<String, Object> data = new LinkedHashMap<>();
    // The event carries the batch id and a hash of the recipient domain, not the address itself.
    data.put("doc_id", link.batchId().toString());
    data.put("kind", SendLinkAnalytics.kind(link.kind()));
    data.put("domain_hash", analytics.domainHash(link.recipientEmail()));
    data.put("method", METHOD);
    // The user agent decides whether the event is flagged as automated.
    analytics.emit(link.ownerUserId(), "doc_signed", data,
        SendLinkAnalytics.automated(ua));
  }

  private SendLinkService.Opened live(String code) {
    try {
      return links.live(code);
    } catch (SendLinkService.Rejected rejected) {
      // Only status and code are carried over into this class's Rejected.
      throw new Rejected(rejected.status, rejected.code);
    }
  }

  private static String checkForm(String typedName, boolean agreed) {
    // Agreement is checked before the name, so a missing tick reports ERR_SIGN_AGREE even when the
    // name is also bad.
    if (!agreed) {
      throw new Rejected(400, "ERR_SIGN_AGREE");
    }
    String name = typedName == null ? "" : typedName
        .replaceAll("[\\p{Cntrl}\\p{Cf}<>]", " ")
        .replaceAll("\\s+", " ").trim();
    // The lower bound counts UTF-16 chars while the upper bound counts code points, at most 160.
    if (name.length() < 2 || name.codePointCount(0, name.length()) > 160) {
      throw new Rejected(400, "ERR_SIGN_NAME");
    }
    return name;
  }

  private static void checkCode(SignEmailCodes.Outcome outcome) {
    // OK passes; INVALID is 400, BURNED is 429, and every other outcome is treated as expired with
    // 410.
    switch (outcome) {
      case OK -> { }
      case INVALID -> throw new Rejected(400, "ERR_SIGN_CODE_INVALID");
      case BURNED -> throw new Rejected(429, "ERR_SIGN_CODE_BURNED");
      default -> throw new Rejected(410, "ERR_SIGN_CODE_EXPIRED");
    }
  }

  private Map<String, Object> sent(String email) {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("sentTo", SignEmailCodes.maskEmail(email));
    // Fixed values of 600 and 60 seconds reported to the client, not read from the issued code.
    out.put("ttlSeconds", 600);
    out.put("retryAfter", 60);
    return out;
  }

  static Map<String, Object> agreement(String lang) {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("lang", lang);
    out.put("text", SignAgreementTexts.text(lang));
    // The same version string that build() stores as agreementVersion on each signature.
    out.put("version", "2026-10-25");
    return out;
  }

  /** Recipient-facing signature view with the email masked. */
  public static Map<String, Object> publicView(SendSignStore.Signature s) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", s.id());
    m.put("signerName", s.signerName());
    // Only the masked address goes into the recipient-facing view.
    m.put("signerEmail", SignEmailCodes.maskEmail(s.signerEmail()));
    m.put("signedAt", s.signedAt());
    m.put("method", s.method());
    m.put("sha256Before", s.sha256Before());
    m.put("sha256After", s.sha256After());
    m.put("devSeal", s.devSeal());
    return m;
  }

  /** Owner-facing view with the signer's details in the clear. */
  public static Map<String, Object> ownerView(SendSignStore.Signature s) {
    // Starts from the public view and overwrites signerEmail with the unmasked value before adding
    // audit fields.
    Map<String, Object> m = publicView(s);
    m.put("signerEmail", s.signerEmail());
    m.put("emailVerifiedAt", s.emailVerifiedAt());
    m.put("ip", s.ip());
    m.put("userAgent", s.userAgent());
    m.put("agreementText", s.agreementText());
    m.put("agreementLang", s.agreementLang());
    m.put("agreementVersion", s.agreementVersion());
    m.put("madeWithLayers", s.madeWithLayers());
    return m;
  }

  private static boolean isPdf(String fileName, byte[] bytes) {
    // Needs more than 4 bytes starting with "%PDF" and a null name or one ending in ".pdf" in any
    // case, so a "report.docx" starting with "%PDF" still goes to the renderer.
    return bytes.length > 4
        && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F'
        && (fileName == null || fileName.toLowerCase(Locale.ROOT).endsWith(".pdf"));
  }

  private static UUID draftKey(String draftId) {
    // Name-based UUIDs are deterministic, so the same draft id always yields the same code key.
    return UUID.nameUUIDFromBytes(("guest-draft:" + draftId).getBytes(StandardCharsets.UTF_8));
  }

  private static UUID emailKey(String email) {
    // Deterministic per normalized address, so case or surrounding spaces in the raw input do not
    // change the key.
    return UUID.nameUUIDFromBytes(("email:" + email).getBytes(StandardCharsets.UTF_8));
  }

  static String normalizeEmail(String raw) {
    if (raw == null) return null;
    String v = raw.trim().toLowerCase(Locale.ROOT);
    return !v.isEmpty() && v.length() <= 320 && EMAIL.matcher(v).matches() ? v : null;
  }

  private static String cutUa(String ua) {
    // Blank agents are stored as null; control characters become spaces before the 400-character
    // cut.
    if (ua == null || ua.isBlank()) return null;
    return cut(ua.replaceAll("\\p{Cntrl}", " ").trim(), 400);
  }

  private static String cut(String v, int max) {
    if (v == null) return null;
    // Cuts by UTF-16 length and passes null through.
    return v.length() > max ? v.substring(0, max) : v;
  }

  // ────────────────────────────────────────────────── seams

  /** Guest document resolution. */
  public interface Drafts {
    /**
     * Returns the draft matching the id and secret.
     */
    Draft open(String draftId, String secret);
  }

  public record Draft(String id, String slug, String fileName, byte[] content) { }

  /** Renderer for non-PDF documents. */
  public interface Renderer {
    /**
     * May throw or return empty; build() treats both as a render failure.
     */
    Optional<byte[]> pdf(String fileName, byte[] original) throws Exception;
  }

  public interface Mailer {
    /**
     * Any runtime exception thrown here becomes 503 in mail().
     */
    void send(String to, String subject, String html, String text,
              Map<String, String> headers);
  }

  /**
   * Pairs the stored signature with the stream's usage read after the insert.
   */
  public record Signed(SendSignStore.Signature signature, Usage usage) { }

  public static class Rejected extends RuntimeException {
    public final int status;
    public final String code;
    /**
     * Seconds the client should wait; 0 when the short constructor is used.
     */
    public final long retryAfter;

    public Rejected(int status, String code) {
      this(status, code, 0);
    }

    public Rejected(int status, String code, long retryAfter) {
      // The error code doubles as the exception message.
      super(code);
      this.status = status;
      this.code = code;
      this.retryAfter = retryAfter;
    }
  }

  /**
   * Thrown by [#requireQuota] when a non-paying stream has reached the free
   * limit; carries the {used,limit,upgrade} body a plain [Rejected] cannot.
   */
  public static class QuotaReached extends Rejected {
    public final int used;
    public final int limit;
    /** Where the signer can upgrade. */
    public final String upgradeUrl;

    public QuotaReached(int used, int limit, String upgradeUrl) {
      // Always status 402 with code "sign_limit"; retryAfter stays 0.
      super(402, "sign_limit");
      this.used = used;
      this.limit = limit;
      this.upgradeUrl = upgradeUrl;
    }
  }

  /** Monthly free-quota position of one stream. */
  public record Usage(int used, int limit, boolean unlimited) { }
}
