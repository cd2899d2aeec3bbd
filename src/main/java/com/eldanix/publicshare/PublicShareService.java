package com.eldanix.publicshare;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.analytics.FirstTouch;
import com.eldanix.analytics.SignupAttribution;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.service.ProductAnalyticsService;
import com.eldanix.util.AddressHourlyLimiter;
import com.eldanix.util.InternalTraffic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The service behind public share links.
 *
 * <p>A share hands off a page, a small file, or a calculator state without making the recipient
 * sign up first:
 *
 * <ul>
 *   <li>the public code is never stored: only its hash is persisted;</li>
 *   <li>every {@link #create create}/{@link #open open}/{@link #file file}/{@link #status status}/
 *       {@link #reply reply} rides a per-address hourly limiter;</li>
 *   <li>expiry is a fixed {@link #TTL} from creation;</li>
 *   <li>a file payload is not returned by {@link #open open}: it returns only metadata and a
 *       download URL, and {@link #file file} serves the bytes;</li>
 *   <li>payloads are stored as the client sent them, bounded by size caps.</li>
 * </ul>
 */
public class PublicShareService {

    /** Lifetime of every share. */
    public static final Duration TTL = Duration.ofDays(30);

    /** Hard cap for an inline page payload. */
    static final int MAX_PAGE_BYTES = 256 * 1024;
    /** Hard cap for a calculator deep-link query string. */
    static final int MAX_CALC_CHARS = 2048;
    /** Hard cap for the optional sender name shown on the open page. */
    static final int MAX_SENDER_CHARS = 60;
    /** Length of the public code, drawn from a 62-symbol alphabet. */
    static final int CODE_LENGTH = 24;

    /** Per-address CREATE budget per hour. */
    static final int CREATES_PER_IP_PER_HOUR = 20;
    /** Per-address OPEN budget per hour. */
    static final int OPENS_PER_IP_PER_HOUR = 300;
    /** Per-address FILE budget per hour. */
    static final int FILES_PER_IP_PER_HOUR = 60;
    /** Per-address STATUS budget per hour — a lightweight poll. */
    static final int STATUSES_PER_IP_PER_HOUR = 600;

    static final Set<String> KINDS = Set.of("page", "file", "calc");
    static final Set<String> MODES = Set.of("view", "edit");
    /** Document types for which a response deadline may be set. */
    static final Set<String> BUSINESS_DEADLINE_TYPES =
            Set.of("meeting_minutes", "acceptance_act", "contract_change");

    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9]{" + CODE_LENGTH + "}");
    private static final Pattern SLUG = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,79}");
    /** Route grammar for a calculator slug, which may contain path segments. */
    private static final Pattern CALC_PATH = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._/-]{0,159}");
    /** Query characters only — no {@code #} (it would end the URL's query), no whitespace, no controls. */
    private static final Pattern CALC_QUERY = Pattern.compile("[A-Za-z0-9._~%&=+,;:@!*'()/-]*");

    /** Resolves an authorised draft to its file bytes. */
    public interface Drafts {
        DraftFile open(String id, String token);
    }

    /** One materialised draft, written to share storage on create. */
    public record DraftFile(String fileName, String ext, byte[] content) {}

    /** A refused request, carrying the HTTP status and the error code. */
    public static class Rejected extends RuntimeException {
        public final int status;
        public final String code;

        public Rejected(int status, String code) {
            // The exception message is the error code itself, so logs show the same code the
            // client receives.
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private final PublicShareStore store;
    private final Drafts drafts;
    private final ProductAnalyticsService analytics;
    private final ObjectMapper json = new ObjectMapper();
    private final Clock clock;
    /** Origin the HTML open page is served from, without a trailing slash (e.g. {@code https://app.example.com}). */
    private final String appBase;
    /** Origin that hosts the runtime pages (the website landing), without a trailing slash. */
    private final String landingBase;
    /** Global ceiling on retained share bytes; creates that would cross it are refused. */
    private final long liveCapBytes;

    private final AddressHourlyLimiter creates;
    private final AddressHourlyLimiter opens;
    private final AddressHourlyLimiter files;
    private final AddressHourlyLimiter statuses;
    /** {@code POST /v1/public/share/{code}/reply} budget per address per hour. */
    static final int REPLIES_PER_IP_PER_HOUR = 30;
    private final AddressHourlyLimiter replies;
    private final SecureRandom random = new SecureRandom();
    private Mailer mailer;
    private UserEmails userEmails;
    private PublicShareReminders reminders;

    public PublicShareService(PublicShareStore store,
                              Drafts drafts,
                              ProductAnalyticsService analytics,
                              Clock clock,
                              String appBase,
                              String landingBase,
                              long liveCapBytes) {
        this.store = store;
        this.drafts = drafts;
        this.analytics = analytics;
        this.clock = clock;
        this.appBase = stripSlash(appBase);
        this.landingBase = stripSlash(landingBase);
        this.liveCapBytes = liveCapBytes;
        this.creates = new AddressHourlyLimiter(CREATES_PER_IP_PER_HOUR, clock);
        this.opens = new AddressHourlyLimiter(OPENS_PER_IP_PER_HOUR, clock);
        this.files = new AddressHourlyLimiter(FILES_PER_IP_PER_HOUR, clock);
        this.statuses = new AddressHourlyLimiter(STATUSES_PER_IP_PER_HOUR, clock);
        this.replies = new AddressHourlyLimiter(REPLIES_PER_IP_PER_HOUR, clock);
    }

    /**
     * Until this is called, replies and guest confirmations are recorded but never mailed.
     */
    public void setReplies(Mailer mailer, UserEmails userEmails) {
        this.mailer = mailer;
        this.userEmails = userEmails;
    }

    /** Creates a share. Returns the generated public {@code code} (the only way to reopen). */
    public Created create(Map<String, Object> body, UUID createdBy, String requesterId) {
        return create(body, createdBy, requesterId, false);
    }

    /**
     * Creates a share; a batch caller skips the per-address create limit and its event is tagged
     * as a batch.
     */
    Created create(Map<String, Object> body, UUID createdBy, String requesterId, boolean batchInternal) {
        if (body == null) throw new Rejected(400, "ERR_SHARE_BODY");

        String kind = lower(text(body, "kind"));
        if (kind == null || !KINDS.contains(kind)) throw new Rejected(400, "ERR_SHARE_KIND");
        String mode = lower(text(body, "mode"));
        if (mode == null) mode = "view";
        if (!MODES.contains(mode)) throw new Rejected(400, "ERR_SHARE_MODE");

        String slug = text(body, "slug");
        slug = slug == null ? null : slug.trim();
        // A calc slug is a route rendered into the URL path, so it must not contain dot-segments.
        boolean slugOk = slug != null && ("calc".equals(kind)
                ? CALC_PATH.matcher(slug).matches() && !slug.contains("..") : SLUG.matcher(slug).matches());
        // Shape checks run before the create limiter below, so a malformed kind, mode or slug
        // spends no budget; payload checks run after it, so an oversized page or a missing draft
        // still spends a slot.
        if (!slugOk) throw new Rejected(400, "ERR_SHARE_SLUG");

        // Batch creates are exempt from the per-address limit.
        if (!batchInternal && !creates.allow(requesterId)) throw new Rejected(429, "ERR_SHARE_LIMIT");

        String pageJson = null;
        String calc = null;
        DraftFile file = null;
        switch (kind) {
            case "page" -> pageJson = page(body.get("page"));
            case "calc" -> calc = calc(text(body, "calc"));
            default -> file = draft(text(body, "draft"), text(body, "token"));
        }
        Instant now = clock.instant();
        long size = file != null ? file.content().length
                : pageJson != null ? pageJson.getBytes(StandardCharsets.UTF_8).length : 0;
        // Only file and page shares carry bytes; a calc share has size 0 and is never refused by
        // the live-bytes ceiling.
        if (size > 0 && store.liveBytes(now) + size > liveCapBytes) {
            throw new Rejected(429, "ERR_SHARE_LIMIT");
        }

        String code = randomCode();
        boolean remindIfUnopened = Boolean.TRUE.equals(body.get("remindIfUnopened"));
        // A reminder needs a sender on record to remind.
        if (remindIfUnopened && createdBy == null) throw new Rejected(401, "ERR_SHARE_REMINDER_LOGIN");
        // Without a reminder worker the request must not be accepted silently.
        if (remindIfUnopened && reminders == null) {
            throw new Rejected(503, "ERR_SHARE_REMINDER_UNAVAILABLE");
        }

        String fromTag = SignupAttribution.fromTag(text(body, "from")).orElse(null);
        String lang = lang(text(body, "lang"));

        PublicShareStore.ResponseDeadline responseDeadline = responseDeadline(body, createdBy);
        // Snapshot the address on the row so a reply needs no account lookup later; a guest supplies
        // their own address instead, which must be confirmed first.
        String senderEmail = createdBy != null ? accountEmail(createdBy) : null;
        // An invalid guest address becomes null. The share is still created, but no confirmation
        // is requested.
        String guestEmail = createdBy == null ? email(text(body, "senderEmail")) : null;

        // The requester id is stored clipped to its first 64 characters. reminders is non-null
        // here whenever remindIfUnopened is true, because of the 503 check above.
        store.insert(new PublicShareStore.Row(hash(code), slug, kind, mode, sender(text(body, "sender")),
                        fromTag, lang,
                        pageJson,
                        calc,
                        file == null ? null : file.fileName(),
                        file == null ? null : file.ext(),
                        size, now, now.plus(TTL)),
                file == null ? null : file.content(), createdBy,
                requesterId == null ? null : requesterId.length() > 64 ? requesterId.substring(0, 64) : requesterId,
                remindIfUnopened,
                remindIfUnopened ? reminders.protect(hash(code), code, createdBy) : null,
                senderEmail,
                responseDeadline == null ? null : responseDeadline.date(),
                responseDeadline == null ? null : responseDeadline.type(),
                responseDeadline != null);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("slug", slug);
        data.put("kind", kind);
        data.put("mode", mode);
        // A missing attribution tag is reported as "organic", both here and in the open and reply
        // events.
        data.put("from", fromTag == null ? "organic" : fromTag);
        data.put("share_id", shareId(code));
        if (InternalTraffic.isInternalIp(requesterId)) data.put("automated", "1");
        if (batchInternal) data.put("batch", true);
        // The creating session is validated, not trusted: a malformed sid is dropped.
        event("share_created", data, sid(text(body, "sid")));

        // A guest address must be confirmed before it is used.
        if (guestEmail != null) requestConfirm(hash(code), guestEmail, slug, lang, now);

        // The returned code exists only in this response and in the URL; the row holds its hash.
        return new Created(code, url(kind, slug, calc, code), shareId(code));
    }

    /**
     * Until this is set, any create with remindIfUnopened is refused with 503.
     */
    public void setReminders(PublicShareReminders reminders) {
        this.reminders = reminders;
    }

    /**
     * The share's "opened" state, read by the sender with the code they already hold. Reports the
     * open count and the last open time; a missing or expired share is a 404.
     */
    public Map<String, Object> status(String code, String requesterId) {
        // A malformed code is refused before the limiter, so it spends no open budget and looks
        // the same as an unknown code.
        if (!wellFormed(code)) throw new Rejected(404, "ERR_SHARE_NOT_FOUND");
        // The limiter runs before the lookup, so probing unknown well-formed codes still spends
        // budget.
        if (!statuses.allow(requesterId)) throw new Rejected(429, "ERR_SHARE_LIMIT");
        PublicShareStore.Opens o = store.opens(hash(code), clock.instant())
                .orElseThrow(() -> new Rejected(404, "ERR_SHARE_NOT_FOUND"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("opened", o.count() > 0);
        out.put("openedCount", o.count());
        if (o.last() != null) out.put("lastOpenedAt", o.last().toString());
        return out;
    }

    /**
     * Opens a share by code. A live row returns its payload (a download URL for a file kind) and
     * counts one open; an unknown, malformed or expired code comes back as the same 404. The open is
     * rate-limited per requester.
     */
    public Map<String, Object> open(String code, String requesterId) {
        return open(code, requesterId, null);
    }

    /**
     * As above, plus the opener's device; anything other than {@code mobile} or {@code desktop} is
     * dropped rather than recorded.
     */
    public Map<String, Object> open(String code, String requesterId, String device) {
        if (!wellFormed(code)) throw new Rejected(404, "ERR_SHARE_NOT_FOUND");
        if (!opens.allow(requesterId)) throw new Rejected(429, "ERR_SHARE_LIMIT");
        Instant now = clock.instant();
        // Only a live row is counted. The open is recorded before the payload is built, so it
        // counts even if building the response fails afterwards.
        PublicShareStore.Row r = store.live(hash(code), now)
                .orElseThrow(() -> new Rejected(404, "ERR_SHARE_NOT_FOUND"));
        // The open counter is what the sender's status poll reads.
        store.markOpened(r.codeHash(), now);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("slug", r.slug());
        out.put("kind", r.kind());
        out.put("mode", r.mode());
        out.put("sender", r.sender());
        if (r.lang() != null) out.put("lang", r.lang());
        switch (r.kind()) {
            case "page" -> out.put("page", readPage(r.pageJson()));
            case "calc" -> out.put("calc", r.calc());
            default -> {
                // Never the bytes: a per-link download URL served by the public file endpoint.
                out.put("fileUrl", "/v1/public/share/" + code + "/file");
                out.put("fileName", r.fileName());
            }
        }
        out.put("expiresAt", r.expiresAt().toString());
        // A deadline exists only if create() validated one, so open() does no date checks of its
        // own.
        store.responseDeadline(r.codeHash()).ifPresent(deadline -> {
            // The notice travels on the payload in the share's language.
            out.put("responseDeadline", deadline.date().toString());
            out.put("responseDeadlineType", deadline.type());
            out.put("responseDeadlineNotice", responseDeadlineNotice(deadline.date(), r.lang()));
        });

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("slug", r.slug());
        data.put("kind", r.kind());
        data.put("mode", r.mode());
        data.put("from", r.fromTag() == null ? "organic" : r.fromTag());
        // share_created and share_opened are two streams; this key joins them.
        data.put("share_id", shareId(code));
        // Any other device value, including null, is left out of the event.
        if ("mobile".equals(device) || "desktop".equals(device)) data.put("device", device);
        fromSender(r).ifPresent(v -> data.put("from_sender", v));
        // No session id on open.
        event("share_opened", data);

        return out;
    }

    /**
     * The recipient's answer — {@code POST /v1/public/share/{code}/reply}, anonymous by the link.
     *
     * <p>Unknown and expired codes come back as the same 404 as everywhere else. The answer must be
     * one of {@link #ANSWERS}; {@code question} additionally requires text.</p>
     */
    public Map<String, Object> reply(String code, Map<String, Object> body, String requesterId) {
        if (!wellFormed(code)) throw new Rejected(404, "ERR_SHARE_NOT_FOUND");
        if (body == null) throw new Rejected(400, "ERR_SHARE_BODY");
        // Answer and question are validated before the limiter, so a rejected body spends no reply
        // budget.
        String answer = lower(text(body, "answer"));
        if (answer == null || !ANSWERS.contains(answer)) throw new Rejected(400, "ERR_SHARE_ANSWER");
        String question = plain(text(body, "question"), MAX_QUESTION_CHARS);
        if ("question".equals(answer) && question == null) throw new Rejected(400, "ERR_SHARE_QUESTION");
        // A question text sent with "agree" is discarded, not stored and not mailed; "disagree"
        // keeps it.
        if ("agree".equals(answer)) question = null; // dropped, not rejected
        String name = plain(text(body, "name"), MAX_REPLIER_CHARS);
        if (!replies.allow(requesterId)) throw new Rejected(429, "ERR_SHARE_LIMIT");

        Instant now = clock.instant();
        String h = hash(code);
        PublicShareStore.Row r = store.live(h, now)
                .orElseThrow(() -> new Rejected(404, "ERR_SHARE_NOT_FOUND"));
        // The sender's address is only used to mail them; it is never returned to the recipient.
        PublicShareStore.Contact to = store.contact(h)
                .orElse(new PublicShareStore.Contact(null, null));
        // A share with no contact row is treated as having no sender address, so nothing is
        // mailed. When the mailer has not been set, nothing is mailed either.
        boolean emailed = false;
        if (to.senderEmail() != null && mailer != null) {
            // A registered sender gets a link to the app in the mail.
            ShareReplyLetters.Letter l = ShareReplyLetters.of(r.lang(), answer, name, question, r.slug(),
                    to.createdBy() != null ? appBase + "/" : null);
            // A failed send is swallowed. The reply is still stored with emailed=false, so the
            // recipient never sees a mail error.
            try {
                mailer.send(to.senderEmail(), l.subject(), l.html(), l.text(), Map.of());
                emailed = true;
            } catch (RuntimeException ignored) {
                // Recorded below either way.
            }
        }
        store.insertReply(UUID.randomUUID(), h, to.createdBy(), r.slug(),
                answer, name, question, emailed, now);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("slug", r.slug());
        data.put("from", r.fromTag() == null ? "organic" : r.fromTag());
        data.put("answer", answer);
        fromSender(r).ifPresent(v -> data.put("from_sender", v));
        if (InternalTraffic.isInternalIp(requesterId)) data.put("automated", "1");
        event("share_reply", data, sid(text(body, "sid")));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("answer", answer);
        // A registered sender counts as delivered even when the mail failed, because the stored
        // reply reaches them through repliesFor.
        out.put("delivered", emailed || to.createdBy() != null);
        return out;
    }

    /**
     * The sender's most recent replies.
     *
     * <p>{@code unseen} counts replies not yet marked seen; they stay unseen until
     * {@link #markRepliesSeen} is called.</p>
     */
    public Map<String, Object> repliesFor(UUID userId) {
        if (userId == null) throw new Rejected(401, "ERR_UNAUTHORIZED");
        List<Map<String, Object>> list = new ArrayList<>();
        int unseen = 0;
        // At most 50 replies are read, so unseen counts only unseen replies among those 50, not
        // all of the sender's unseen replies.
        for (PublicShareStore.Reply x : store.repliesFor(userId, 50)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", x.id());
            m.put("slug", x.slug());
            m.put("answer", x.answer());
            m.put("name", x.replierName());
            m.put("question", x.question());
            m.put("createdAt", x.createdAt().toString());
            m.put("seen", x.seenAt() != null);
            if (x.seenAt() == null) unseen++;
            list.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("unseen", unseen);
        out.put("replies", list);
        return out;
    }

    /** Marks all of the sender's replies as seen. */
    public int markRepliesSeen(UUID userId) {
        if (userId == null) throw new Rejected(401, "ERR_UNAUTHORIZED");
        return store.markRepliesSeen(userId, clock.instant());
    }

    /** The account's current address, resolved at share time. */
    private String accountEmail(UUID userId) {
        return userEmails == null ? null : userEmails.email(userId).map(PublicShareService::email).orElse(null);
    }

    /**
     * Validates the optional response deadline: only a signed-in sender, only between companies,
     * only for a business document type, and only for a date within the next year.
     */
    private PublicShareStore.ResponseDeadline responseDeadline(Map<String, Object> body, UUID userId) {
        String rawDate = text(body, "responseDeadline");
        String type = lower(text(body, "businessDocumentType"));
        boolean betweenCompanies = Boolean.TRUE.equals(body.get("betweenCompanies"));
        // All three deadline fields absent means no deadline. Once any one of them is present, all
        // three are required.
        if (rawDate == null && type == null && !betweenCompanies) return null;
        if (userId == null) throw new Rejected(401, "ERR_SHARE_DEADLINE_LOGIN");
        // A signed-in sender is checked first, so a guest gets 401 even when the other fields are
        // also wrong.
        if (!betweenCompanies || type == null || !BUSINESS_DEADLINE_TYPES.contains(type) || rawDate == null) {
            throw new Rejected(400, "ERR_SHARE_DEADLINE_NOT_ALLOWED");
        }
        final LocalDate date;
        try {
            // Only ISO dates are accepted, for example 2030-01-31.
            date = LocalDate.parse(rawDate);
        } catch (DateTimeParseException invalid) {
            throw new Rejected(400, "ERR_SHARE_DEADLINE_DATE");
        }
        // "Today" is taken in the clock's zone, so the accepted window follows that zone.
        LocalDate today = LocalDate.now(clock);
        // The earliest valid date is tomorrow and the latest is today plus 365 days. Today itself
        // is refused.
        if (!date.isAfter(today) || date.isAfter(today.plusDays(365))) {
            throw new Rejected(400, "ERR_SHARE_DEADLINE_DATE");
        }
        return new PublicShareStore.ResponseDeadline(date, type);
    }

    static String responseDeadlineNotice(LocalDate date, String lang) {
        // Any language tag starting with "ru" gets the Russian text with a dd.MM.yyyy date. Every
        // other tag, and null, gets English with an ISO date.
        return lang != null && lang.toLowerCase(Locale.ROOT).startsWith("ru")
                ? "Ответьте до " + date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                + ". Без ответа до этой даты документ считается принятым"
                : "Please respond by " + date + ". If no response is received by that date, the document is considered accepted";
    }

    /** Lifetime of an email confirmation link. */
    static final Duration CONFIRM_TTL = Duration.ofHours(24);
    /** Confirmation mails per address per hour, so the service cannot be used as a mail relay. */
    private static final int CONFIRMS_PER_EMAIL_PER_HOUR = 3;
    private final Map<String, Deque<Instant>> confirmsByEmail = new ConcurrentHashMap<>();

    private void requestConfirm(String codeHash, String email, String slug, String lang, Instant now) {
        // With no mailer, the method returns before a slot is spent, so the address is simply left
        // unconfirmed.
        if (mailer == null) return;
        Deque<Instant> sent = confirmsByEmail.computeIfAbsent(email, k -> new ArrayDeque<>());
        // Sliding one-hour window per address; the slot is spent before the mail is sent.
        synchronized (sent) {
            while (!sent.isEmpty() && sent.peekFirst().isBefore(now.minus(Duration.ofHours(1)))) sent.pollFirst();
            // Entries older than one hour were evicted above. A fourth request within the hour
            // returns silently: no token is stored and no mail is sent.
            if (sent.size() >= CONFIRMS_PER_EMAIL_PER_HOUR) return;
            sent.addLast(now);
        }
        // 256 random bits; only the token's hash is stored.
        byte[] raw = new byte[32];
        // The token is generated only after a slot is taken, so throttled requests write nothing
        // to the store.
        random.nextBytes(raw);
        // 32 bytes encode to 43 URL-safe characters without padding, which fits the 20–80 shape
        // that confirmEmail accepts.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        store.requestEmailConfirm(codeHash, email, hash(token), now);
        ShareReplyLetters.Letter l = ShareReplyLetters.confirm(lang, slug,
                appBase + "/v1/public/share/confirm-email?t=" + token);
        try {
            mailer.send(email, l.subject(), l.html(), l.text(), Map.of());
        } catch (RuntimeException ignored) {
            // A failed mail leaves the address unconfirmed.
        }
    }

    /**
     * Confirms a guest address by its token, if the request is younger than {@link #CONFIRM_TTL}.
     * Every failure is {@code false}.
     */
    public boolean confirmEmail(String token) {
        // The shape check rejects junk before any hashing or store call.
        if (token == null || !token.matches("[A-Za-z0-9_-]{20,80}")) return false;
        Instant now = clock.instant();
        // The cutoff is now minus 24 hours, so a confirmation request made 25 hours ago no longer
        // confirms.
        return store.confirmEmail(hash(token), now.minus(CONFIRM_TTL), now).isPresent();
    }

    /**
     * Normalises an address: trimmed and lower-cased, or {@code null} when absent, too long or not
     * shaped like an address.
     */
    static String email(String raw) {
        if (raw == null) return null;
        String v = raw.trim().toLowerCase(Locale.ROOT);
        // The 320-character cap applies after trimming and lower-casing.
        return v.length() > 320 || !EMAIL.matcher(v).matches() ? null : v;
    }

    /**
     * Replaces control / invisible characters and angle brackets with spaces, collapses whitespace
     * and clamps to {@code max} code points; empty text becomes {@code null}.
     */
    static String plain(String raw, int max) {
        if (raw == null) return null;
        // The second pass collapses the spaces left behind by replaced characters; for example,
        // "a<b>\tc" becomes "a b c".
        String v = raw.replaceAll("[\\p{Cntrl}\\p{Cf}<>]", " ").replaceAll("\\s+", " ").trim();
        if (v.isEmpty()) return null;
        // The clamp counts code points, so a surrogate pair is never split. Trimming after the cut
        // can leave fewer than max code points.
        return v.codePointCount(0, v.length()) > max ? v.substring(0, v.offsetByCodePoints(0, max)).trim() : v;
    }

    /** Returns a file share's bytes, rate-limited per requester. */
    public PublicShareStore.File file(String code, String requesterId) {
        if (!wellFormed(code)) throw new Rejected(404, "ERR_SHARE_NOT_FOUND");
        if (!files.allow(requesterId)) throw new Rejected(429, "ERR_SHARE_LIMIT");
        return store.file(hash(code), clock.instant())
                .orElseThrow(() -> new Rejected(404, "ERR_SHARE_NOT_FOUND"));
    }

    /** Reads a live share WITHOUT counting an open. */
    public Optional<PublicShareStore.Row> peek(String code) {
        if (!wellFormed(code)) return Optional.empty();
        return store.live(hash(code), clock.instant());
    }

    /** Deletes expired shares now. */
    public int purgeExpired() {
        return store.deleteExpired(clock.instant());
    }

    /** The shareable open-page URL: the app's page for data, the landing for a calculator state. */
    String url(String kind, String slug, String calc, String code) {
        if ("calc".equals(kind)) {
            // An empty query adds no stray "&". For example, slug "loan" with calc "a=1" gives
            // landingBase + "/loan?a=1&share=" + code.
            String q = (calc == null || calc.isEmpty()) ? "" : calc + "&";
            return landingBase + "/" + slug + "?" + q + "share=" + code;
        }
        // Every non-calc kind opens under the app's /t/ route.
        return appBase + "/t/" + slug + "?share=" + code;
    }

    private String page(Object raw) {
        // Only a JSON object is accepted. An array, a string or null is a 400.
        if (!(raw instanceof Map)) throw new Rejected(400, "ERR_SHARE_PAGE");
        String text;
        try {
            text = json.writeValueAsString(raw);
        } catch (Exception e) {
            throw new Rejected(400, "ERR_SHARE_PAGE");
        }
        // The cap is measured on the re-serialised UTF-8 JSON, not on the bytes the client sent.
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_PAGE_BYTES) {
            throw new Rejected(413, "ERR_SHARE_TOO_LARGE");
        }
        return text;
    }

    private Object readPage(String text) {
        try {
            return json.readValue(text, Map.class);
        } catch (Exception e) {
            // A stored page that no longer parses is returned as an empty object rather than
            // failing the open.
            return Map.of();
        }
    }

    /**
     * Normalises a calculator deep-link query: strip a leading {@code ?}, cap the length, then DROP any
     * {@code share} parameter, since the URL appends the freshly-issued code itself.
     */
    static String calc(String raw) {
        if (raw == null) return "";
        String v = raw.trim();
        if (v.startsWith("?")) v = v.substring(1);
        if (v.length() > MAX_CALC_CHARS) throw new Rejected(413, "ERR_SHARE_TOO_LARGE");
        // Validated, not cleaned: a '#' or a space would truncate the URL on the recipient's side.
        if (!CALC_QUERY.matcher(v).matches()) throw new Rejected(400, "ERR_SHARE_CALC");
        // The length cap is checked before the pattern, in UTF-16 chars, after the leading "?" is
        // removed.
        StringBuilder kept = new StringBuilder();
        for (String part : v.split("&")) {
            // Empty parts and every "share" key are dropped. For example, "a=1&&share=x&b" becomes
            // "a=1&b".
            if (part.isEmpty() || "share".equals(part.split("=", 2)[0])) continue;
            if (kept.length() > 0) kept.append('&');
            kept.append(part);
        }
        return kept.toString();
    }

    /** Resolves the draft a file share is made from; a missing or empty draft is a 404. */
    private DraftFile draft(String id, String token) {
        if (drafts == null) throw new Rejected(404, "ERR_DRAFT_NOT_FOUND");
        DraftFile d = drafts.open(id, token);
        // An empty draft is refused, which keeps every stored file share at a size above 0.
        if (d == null || d.content() == null || d.content().length == 0) {
            throw new Rejected(404, "ERR_DRAFT_NOT_FOUND");
        }
        return d;
    }

    /** Strips control / invisible characters and clamps the optional sender name. */
    static String sender(String raw) {
        if (raw == null) return null;
        String v = raw.replaceAll("[\\p{Cntrl}\\p{Cf}<>]", " ").replaceAll("\\s+", " ").trim();
        if (v.isEmpty()) return null;
        if (v.codePointCount(0, v.length()) > MAX_SENDER_CHARS) {
            v = v.substring(0, v.offsetByCodePoints(0, MAX_SENDER_CHARS)).trim();
        }
        return v;
    }

    /**
     * Validates the share page's language tag. Only shape-validated (never trusted as HTML): an invalid
     * value is dropped rather than rejected, so a bad {@code lang} degrades to the default strings.
     */
    static String lang(String raw) {
        if (raw == null) return null;
        String v = raw.trim();
        // Accepts forms such as "en", "pt-BR" or "zh-Hant-TW". The value is trimmed, but its case
        // is kept as sent.
        return v.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8}){0,2}") ? v : null;
    }

    /** A client-supplied session id must be a plain UUID. */
    private static final Pattern SID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /** Accepts a canonical session id or nothing; a dropped sid never causes an error. */
    static String sid(String raw) {
        // The sid is returned trimmed and lower-cased, so the same session always has one
        // spelling.
        return raw != null && SID.matcher(raw.trim()).matches() ? raw.trim().toLowerCase(Locale.ROOT) : null;
    }

    /** Resolves an account's acquisition origin; optional. */
    private FirstTouch firstTouch;

    public void setFirstTouch(FirstTouch firstTouch) {
        this.firstTouch = firstTouch;
    }

    /**
     * The sending account's acquisition origin when known, otherwise the origin derived from the
     * share's attribution tag.
     */
    Optional<String> fromSender(PublicShareStore.Row r) {
        if (firstTouch != null) {
            // An account origin wins only if the share has a creator and FirstTouch knows that
            // creator. Otherwise the attribution tag is used.
            Optional<String> own = store.createdBy(r.codeHash()).flatMap(firstTouch::ofUser);
            if (own.isPresent()) return own;
        }
        return FirstTouch.ads(r.fromTag());
    }

    private void event(String type, Map<String, Object> data) {
        event(type, data, null);
    }

    /** Records one server-side telemetry event; {@code sessionId} may be {@code null}. */
    void event(String type, Map<String, Object> data, String sessionId) {
        // Without an analytics service, events are skipped and sharing still works.
        if (analytics == null) return;
        try {
            long now = clock.millis();
            TelemetryEventDTO e = new TelemetryEventDTO();
            e.setType(type);
            e.setTsMs(now);
            e.setReceivedAtMs(now);
            e.setServer(true);
            e.setData(data);
            analytics.recordTelemetryEvents(null, null, sessionId, List.of(e));
        } catch (RuntimeException ignored) {
            // Analytics must never break a share.
        }
    }

    static boolean wellFormed(String code) {
        // Exactly 24 ASCII letters or digits. Anything else is treated like an unknown code.
        return code != null && CODE.matcher(code).matches();
    }

    /** Hex SHA-256 of a public code or confirmation token: the only form of the credential at rest. */
    static String hash(String value) {
        try {
            // Always 64 lowercase hex characters. The same function is used for codes and tokens,
            // so both are looked up by this form.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A stable, non-reversible handle for one share: the first 16 hex chars of the code hash. It joins
     * the share's analytics events.
     */
    static String shareId(String code) {
        // 16 hex characters are the first 64 bits of the hash. The same code always yields the
        // same id.
        return hash(code).substring(0, 16);
    }

    private String randomCode() {
        StringBuilder out = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            // SecureRandom.nextInt(62) picks each symbol uniformly. 24 symbols give 62^24, about
            // 2^142.9 possible codes.
            out.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return out.toString();
    }

    private static String text(Map<String, Object> body, String key) {
        Object v = body.get(key);
        // Non-string values, such as numbers, lists or null, are treated as absent rather than
        // rejected.
        return v instanceof String s ? s : null;
    }

    private static String lower(String v) {
        return v == null ? null : v.trim().toLowerCase(Locale.ROOT);
    }

    private static String stripSlash(String v) {
        if (v == null || v.isBlank()) return "";
        String t = v.trim();
        while (t.endsWith("/")) t = t.substring(0, t.length() - 1);
        // A null or blank base becomes "", which makes the built URLs relative. Every trailing
        // slash is removed, so "x//" becomes "x".
        return t;
    }

    /** A new share as returned by {@link #create}. */
    public record Created(String code, String url, String shareId) {}

    /** Sends a transactional mail. */
    public interface Mailer {
        void send(String to, String subject, String html, String text, Map<String, String> tags);
    }

    /** Looks up an account's address. */
    public interface UserEmails {
        Optional<String> email(UUID userId);
    }

    /** The recipient's possible answers. */
    public static final Set<String> ANSWERS = Set.of("agree", "question", "disagree");
    static final int MAX_QUESTION_CHARS = 300;
    static final int MAX_REPLIER_CHARS = 60;

    /**
     * The address must have exactly one "@", a dot after it, and a final label of 2–63 characters.
     * Whitespace, angle brackets and quotes are refused.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "[^@\\s<>\"]{1,64}@[^@\\s<>\"]{1,253}\\.[^@\\s<>\"]{2,63}");
}
