package com.eldanix.loop;

import com.eldanix.analytics.SignupAttribution;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.reminders.ReminderCrypto;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.reminders.ReminderService;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.ProductAnalyticsService;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;

/**
 * "Get this by email, as a file": {@code POST /v1/public/loop}. A calculator, doc
 * or app page asks to have its file mailed to an address; when the request carries
 * a deadline, the letter offers a one-click reminder before it.
 *
 * <p>The letter carries the file as an attachment, a download link, or only its
 * caption. When a handoff issuer is present, the letter's button carries a handoff
 * code minted from the file's bytes so registering can pick that file up; otherwise
 * it is the plain signup link.</p>
 *
 * <p>Contacts keep their email scoped-encrypted, tokens are stored only as hashes,
 * and every contact is deleted {@link #KEEP} after it was created.</p>
 */
public class LoopService {

    /** The controller path. */
    public static final String PATH = "/v1/public/loop";

    /** Accepted {@code surface} values. */
    static final Set<String> SURFACES = Set.of("calc", "doc", "app-file", "app-page");

    /** Per-address bound per rolling hour. */
    static final int MAX_PER_ADDRESS_PER_HOUR = 3;

    /** Per-address bound per rolling day. */
    static final int MAX_PER_ADDRESS_PER_DAY = 10;

    /** Retention: a contact row is deleted this long after it was created — see {@link #sweep}. */
    static final Duration KEEP = Duration.ofDays(30);

    /** Deadline window: a date further ahead than this is rejected. */
    static final int MAX_DAYS_AHEAD = 400;

    /** The reminder lands this many days before the deadline (or tomorrow, whichever is later). */
    static final int REMIND_DAYS_BEFORE = 3;

    /**
     * A UUID shape in any letter case; anything else is dropped, not rejected.
     */
    private static final Pattern SID = Pattern
            .compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private static final Logger log = LoggerFactory.getLogger(LoopService.class);

    private final LoopStore store;
    private final ReminderCrypto crypto;
    private final ReminderMailer mailer;
    private final ReminderService reminders;
    private final LoopFiles files;
    private final ObjectProvider<ProductAnalyticsService> analytics;
    private final Clock clock;
    private final String publicBaseUrl;

    /** Mints the handoff code from the file's bytes. Null: the letter falls back to
     *  the plain register link. */
    private final Handoff handoff;

    /** The letter's carrier name, used in its signup and register links. */
    public static final String LETTER = "file-to-mail";

    /** A request body. {@code file} references the file to send, {@code title} is its
     *  caption; {@code via} is an optional second attribution tag. */
    public record Request(String email, String lang, String slug, String from,
                          String via, String sid, String surface, LoopFiles.Ref file,
                          String title, String continueUrl,
                          String due, String dueWhat, String nextUrl, String nextTitle,
                          Boolean newsletter) {

        /** Constructor without {@code via}. */
        public Request(String email, String lang, String slug, String from, String sid, String surface,
                       LoopFiles.Ref file, String title, String continueUrl, String due, String dueWhat,
                       String nextUrl, String nextTitle, Boolean newsletter) {
            // via is null for callers that don't send it.
            this(email, lang, slug, from, null, sid, surface, file, title, continueUrl, due, dueWhat,
                    nextUrl, nextTitle, newsletter);
        }
    }

    /** Issues a handoff code for a file. A throw is caught by the caller; a null
     *  return means "register plain". */
    @FunctionalInterface
    public interface Handoff {
        /**
         * @param fileName The file's name.
         * @param file The file's bytes.
         * @param carrierFrom The letter's own carrier tag.
         * @param slug The contact's slug.
         * @return The handoff code, or null when none is issued.
         */
        String issue(String fileName, byte[] file, String carrierFrom, String slug);
    }

    public LoopService(LoopStore store, ReminderCrypto crypto, ReminderMailer mailer,
                       ReminderService reminders, LoopFiles files,
                       ObjectProvider<ProductAnalyticsService> analytics, Clock clock, String publicBaseUrl) {
        // Without a handoff issuer the button is always the plain signup link.
        this(store, crypto, mailer, reminders, files, analytics, clock, publicBaseUrl, null);
    }

    public LoopService(LoopStore store, ReminderCrypto crypto, ReminderMailer mailer,
                       ReminderService reminders, LoopFiles files,
                       ObjectProvider<ProductAnalyticsService> analytics, Clock clock, String publicBaseUrl,
                       Handoff handoff) {
        this.handoff = handoff;
        this.store = store;
        this.crypto = crypto;
        this.mailer = mailer;
        this.reminders = reminders;
        this.files = files;
        this.analytics = analytics;
        this.clock = clock;
        // Trailing slashes are stripped so the appended "/v1/..." paths don't double them. A null
        // or blank base gives relative links.
        this.publicBaseUrl = publicBaseUrl == null ? "" : publicBaseUrl.trim().replaceAll("/+$", "");
    }

    /** Public {@code /remind} link for {@code token}; relative when no base URL is set. */
    String remindLink(String token) {
        return publicBaseUrl + "/v1/public/loop/remind?t=" + token;
    }

    String unsubscribeLink(String token) {
        return publicBaseUrl + "/v1/public/loop/unsubscribe?t=" + token;
    }

    /** The deterministic unsubscribe token, derived from the contact id. */
    private String unsubscribeToken(String id) {
        // Because the token is derived from the id, it can be rebuilt for the letter and the
        // headers without storing it. The store keeps only its hash.
        return crypto.derivedToken("loop-unsub:" + id);
    }

    /** The encryption scope of one contact's email column. */
    private static String scope(String id) {
        return "loop-contact:" + id;
    }

    // --- POST /v1/public/loop ------------------------------------------------

    /**
     * Validates and stores one request, mails the file, and answers 202
     * {@code {"status":"sent"}} — also when the per-address limit was reached or the
     * mail failed. A malformed body or an unresolvable file gets a specific 400;
     * encryption being off gets 503.
     */
    public ReminderService.Outcome request(Request req) {
        ReminderService.Outcome accepted = outcome(202, "status", "sent");
        if (req == null) return error(400, "ERR_LOOP_INVALID");

        String email = ReminderCrypto.normalizeEmail(req.email());
        if (!ReminderService.validEmail(email)) return error(400, "ERR_EMAIL");

        String surface = req.surface() == null ? "" : req.surface().trim().toLowerCase(Locale.ROOT);
        if (!SURFACES.contains(surface)) return error(400, "ERR_LOOP_INVALID");
        var title = ReminderService.cleanText(req.title(), 140);       // the file's caption
        var dueWhat = ReminderService.cleanText(req.dueWhat(), 140);   // the date's meaning
        var nextTitle = ReminderService.cleanText(req.nextTitle(), 140);
        // All three texts are required, even though nextTitle is used only with a nextUrl.
        if (title.isEmpty() || dueWhat.isEmpty() || nextTitle.isEmpty()) {
            return error(400, "ERR_LOOP_INVALID");
        }

        String continueUrl = null;
        if (req.continueUrl() != null && !req.continueUrl().isBlank()) {
            continueUrl = ReminderService.cleanUrl(req.continueUrl()).orElse(null);
            if (continueUrl == null) return error(400, "ERR_LOOP_URL");
        }
        String nextUrl = null;
        if (req.nextUrl() != null && !req.nextUrl().isBlank()) {
            nextUrl = ReminderService.cleanUrl(req.nextUrl()).orElse(null);
            if (nextUrl == null) return error(400, "ERR_LOOP_URL");
        }

        // Deadline: a malformed date or one too far ahead is rejected; a date more
        // than a day in the past is dropped.
        LocalDate due = null;
        if (req.due() != null && !req.due().isBlank()) {
            try { due = LocalDate.parse(req.due().trim()); }
            catch (DateTimeParseException e) { return error(400, "ERR_LOOP_DUE"); }
            // "Today" is the UTC date of the injected clock, the same basis remindDate and
            // fileMail use.
            LocalDate today = LocalDate.now(clock.withZone(ZoneOffset.UTC));
            // Example: up to today+400 is accepted; today+401 is rejected.
            if (due.isAfter(today.plusDays(MAX_DAYS_AHEAD))) return error(400, "ERR_LOOP_DUE");
            // A deadline of yesterday is kept. It gets no reminder because remindDate returns
            // null, and the letter shows it with zero days left.
            if (due.isBefore(today.minusDays(1))) due = null;
        }

        // The file must resolve to something that can be sent.
        Optional<LoopFiles.Resolved> file = files.resolve(req.file());
        if (file.isEmpty()) return error(400, "ERR_LOOP_FILE");

        // Encryption off: nothing can be stored, so answer 503.
        if (!crypto.ready()) return error(503, "ERR_LOOP_OFF");

        String lang = ReminderTexts.lang(req.lang());
        // An unusable slug or from tag is dropped to null rather than rejected; an ill-formed sid
        // likewise at 219.
        String slug = SignupAttribution.marker(req.slug()).orElse(null);
        String from = SignupAttribution.fromTag(req.from()).orElse(null);
        // via is kept only alongside a from tag, and only when it differs from it.
        String via = SignupAttribution.fromTag(req.via()).filter(v -> from != null && !v.equals(from)).orElse(null);
        String sid = (req.sid() != null && SID.matcher(req.sid()).matches()) ? req.sid() : null;

        Map<String, Object> data = new LinkedHashMap<>();
        // Missing tags become empty strings so these keys are always present in the event data.
        data.put("slug", slug == null ? "" : slug);
        data.put("from", from == null ? "" : from);
        if (via != null) data.put("via", via);
        data.put("surface", surface);
        data.put("lang", lang);
        data.put("method", "email_file");
        // Both events fire before the rate check, so throttled requests are counted as requested
        // and as leads even though no letter goes out.
        event("email_file_requested", data, sid);
        event("generate_lead", data, sid);

        String emailHash = crypto.emailHash(email);
        Instant now = clock.instant();
        // Throttled requests get the same 202 as sent ones, so the answer never shows whether the
        // address hit its limit. Both windows count stored contacts, not letters sent, so failed
        // mails count too.
        if (store.countSince(emailHash, now.minus(Duration.ofHours(1))) >= MAX_PER_ADDRESS_PER_HOUR
                || store.countSince(emailHash, now.minus(Duration.ofDays(1))) >= MAX_PER_ADDRESS_PER_DAY) {
            return accepted;
        }

        // The id is minted before encrypting because the email's encryption scope includes it; the
        // decrypt for this row must use the same scope.
        String id = UUID.randomUUID().toString();
        // A remind token exists only when a reminder date does.
        LocalDate remindOn = remindDate(due);
        // The plain remind token appears only in the letter. The row keeps its hash, so the link
        // can't be rebuilt later.
        String remindToken = remindOn == null ? null : ReminderCrypto.newToken();
        LoopStore.Contact contact = new LoopStore.Contact(
                id, emailHash, crypto.encryptScoped(scope(id), email), lang, slug, from, via,
                surface, file.get().kind(), title.get().orElse(null), continueUrl,
                due, dueWhat.get().orElse(null), nextUrl,
                nextUrl == null ? null : nextTitle.get().orElse(null),
                Boolean.TRUE.equals(req.newsletter()), null, now, null);
        store.insert(contact,
                remindToken == null ? null : ReminderCrypto.tokenHash(remindToken),
                ReminderCrypto.tokenHash(unsubscribeToken(id)));

        ReminderTexts.Mail mail = fileMail(contact, file.get(), remindOn, remindToken);
        try {
            mailer.send(email, mail.subject(), mail.html(), mail.text(),
                    fileHeaders(unsubscribeLink(unsubscribeToken(id))),
                    file.get().attachment() == null ? List.of() : List.of(file.get().attachment()));
            // "email_file_sent" fires only once the mailer accepted the letter.
            store.markSent(id, clock.instant());
            Map<String, Object> sent = new LinkedHashMap<>(data);
            sent.put("attached", file.get().attachment() != null ? "file" : "link");
            event("email_file_sent", sent, sid);
        } catch (RuntimeException e) {
            // Best-effort: the contact stays until the sweep removes it.
            log.warn("loop email-file mail failed id={} err={}", id, e.toString());
        }
        return accepted;
    }

    /** The file letter's mail headers: the unsubscribe headers plus
     *  {@code X-Layers-From-Name} carrying the letter brand's name. */
    Map<String, String> fileHeaders(String unsubscribe) {
        Map<String, String> h = ReminderService.mailHeaders(unsubscribe);
        h.put("X-Layers-From-Name", letterBrand().name());
        return h;
    }

    /** When the reminder lands: {@link #REMIND_DAYS_BEFORE} days before {@code due},
     *  at the earliest tomorrow; null when there is no date or that day is not
     *  before the deadline. */
    LocalDate remindDate(LocalDate due) {
        if (due == null) return null;
        LocalDate tomorrow = LocalDate.now(clock.withZone(ZoneOffset.UTC)).plusDays(1);
        LocalDate on = due.minusDays(REMIND_DAYS_BEFORE);
        if (on.isBefore(tomorrow)) on = tomorrow;
        // Examples: due = today+10 gives today+7. due = today+2 gives today-1, moved up to
        // tomorrow. due = today+1 gives tomorrow, which is not before due, so null.
        return on.isBefore(due) ? on : null;
    }

    /** Tags {@code url} with {@code from={from}-mail} (or {@code mail} without a from tag). */
    static String withFrom(String url, String from) {
        // Example: from "calc" gives from=calc-mail; a null from gives from=mail.
        return withTag(url, (from == null ? "" : from + "-") + "mail");
    }

    /** Sets {@code from=tag} on {@code url}, replacing any existing {@code from}
     *  parameter and keeping the fragment. */
    static String withTag(String url, String tag) {
        int hash = url.indexOf('#');
        String base = hash < 0 ? url : url.substring(0, hash);
        String frag = hash < 0 ? "" : url.substring(hash);
        // Removes every existing from parameter and any dangling ? or &. Example:
        // "/p?a=1&from=old&b=2#f" becomes "/p?a=1&b=2&from=tag#f", and "/p?from=old" becomes
        // "/p?from=tag".
        base = base.replaceAll("([?&])from=[^&]*&?", "$1").replaceAll("[?&]$", "");
        return base + (base.contains("?") ? "&" : "?") + "from=" + tag + frag;
    }

    /** The letter's brand: from {@link ReminderService} when present, else the
     *  default brand for {@code publicBaseUrl}. */
    SendLinkMail.Brand letterBrand() {
        return reminders != null ? reminders.letterBrand()
                : SendLinkMail.Brand.DEFAULT.withApp(publicBaseUrl);
    }

    /** The path and query of {@code continueUrl}, but only when it is on the same
     *  host as {@code appBase}; null otherwise or when either URL is unusable. */
    static String returnPath(String continueUrl, String appBase) {
        if (continueUrl == null || appBase == null || !appBase.startsWith("http")) return null;
        try {
            URI c = URI.create(continueUrl);
            URI a = URI.create(appBase);
            // Only the host is compared, so a different scheme or port on the same host still
            // passes. The fragment is dropped.
            if (c.getHost() == null || !c.getHost().equalsIgnoreCase(a.getHost())) return null;
            String path = (c.getRawPath() == null || c.getRawPath().isEmpty()) ? "/" : c.getRawPath();
            return c.getRawQuery() == null ? path : path + "?" + c.getRawQuery();
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /** The target of the letter's button: a register link carrying a handoff code
     *  for the file when one can be issued, otherwise the plain signup link. */
    String sendTrackedUrl(String appBase, String back, LoopFiles.Resolved file,
                          LoopStore.Contact c) {
        String fallback = ReminderTexts.signupUrl(appBase, LETTER, back);
        ReminderMailer.File att = file == null ? null : file.handoff();
        // A missing issuer, handoff file or file content all fall back to the plain signup link.
        if (handoff == null || att == null || att.content() == null) return fallback;
        String code;
        try {
            code = handoff.issue(att.name(), att.content(), "letter-" + LETTER, c.slug());
        } catch (RuntimeException e) {
            // Without a handoff the plain signup link stands.
            log.info("loop handoff not issued kind={} err={}", file.kind(), e.toString());
            return fallback;
        }
        // The code is put into the URL unescaped, so anything other than 40 to 64 characters of
        // [A-Za-z0-9_-] falls back to the plain link.
        if (code == null || !HANDOFF_CODE.matcher(code).matches()) return fallback;
        String base = appBase.trim().replaceAll("/+$", "");
        return base + "/register?from=letter-" + LETTER + "&handoff=" + code + "&then=send";
    }

    /** The shape a handoff code must have before it is put into a URL. */
    private static final Pattern HANDOFF_CODE = Pattern.compile("[A-Za-z0-9_-]{40,64}");

    /** Builds the file letter. */
    ReminderTexts.Mail fileMail(LoopStore.Contact c, LoopFiles.Resolved file, LocalDate remindOn, String remindToken) {
        String lang = c.lang();
        SendLinkMail.Brand brand = letterBrand();
        // The title becomes the subject only when the catalog vouches for it.
        String subject = reminders != null && reminders.catalogTitle(c.slug(), c.title())
                ? ReminderTexts.f(lang, "fileSubject", c.title())
                : ReminderTexts.f(lang, "fileSubjectBrand", brand.name());
        String back = returnPath(c.continueUrl(), brand.appBase());
        ReminderTexts.MailBuilder b = new ReminderTexts.MailBuilder(lang, subject)
                .brand(brand, LETTER)
                .madeWith(ReminderTexts.f(lang, "madeWithCalc", brand.name()))
                .signup(back)
                .why(ReminderTexts.f(lang, "whyAt", brand.name()));
        b.heading(c.title());
        if (file.attachment() != null) {
            b.p(ReminderTexts.t(lang, "fileAttached"));
        } else if (file.link() != null) {
            b.p(ReminderTexts.t(lang, "fileLinkLead"));
            b.link(ReminderTexts.t(lang, "fileDownload"), file.link());
        } else {
            b.p(ReminderTexts.t(lang, "fileOpenLead"));
        }
        // The button needs an absolute app base, because its link is built from it.
        if (brand.appBase().startsWith("http")) {
            b.button(ReminderTexts.t(lang, "sendTracked"),
                    sendTrackedUrl(brand.appBase(), back, file, c));
        }
        if (c.continueUrl() != null) {
            b.link(ReminderTexts.t(lang, "continue"), withFrom(c.continueUrl(), c.fromTag()));
        }
        if (c.dueOn() != null) {
            LocalDate today = LocalDate.now(clock.withZone(ZoneOffset.UTC));
            // Clamped so a deadline that has already passed shows zero days left, not a negative
            // count.
            long left = Math.max(0, ChronoUnit.DAYS.between(today, c.dueOn()));
            String what = c.dueWhat() == null ? "" : c.dueWhat() + ". ";
            b.p(what + ReminderTexts.deadline(c.dueOn(), left, lang));
            if (remindOn != null && remindToken != null) {
                // The plain wording only when the reminder falls on the default day;
                // otherwise the link names the actual date.
                boolean exact = remindOn.equals(c.dueOn().minusDays(REMIND_DAYS_BEFORE));
                b.link(exact ? ReminderTexts.t(lang, "remindAsk")
                                : ReminderTexts.f(lang, "remindAskDate", ReminderTexts.date(remindOn, lang)),
                        remindLink(remindToken));
            }
        }
        if (c.nextUrl() != null) {
            b.p(ReminderTexts.t(lang, "next") + ":");
            b.link(c.nextTitle() == null ? c.nextUrl() : c.nextTitle(), c.nextUrl());
        }
        return b.build(unsubscribeLink(unsubscribeToken(c.id())));
    }

    // --- The remind link (t) ---------------------------------------------------

    public enum RemindState { SHOW, DONE, INVALID }

    /** The link's outcome plus the contact's language and, where known, the reminder date. */
    public record Remind(RemindState state, String lang, LocalDate on) {}

    /** Resolves a remind token. Unsubscribed, erased, dateless or unknown contacts
     *  all resolve to nothing, as does one created more than {@link #KEEP} ago. */
    private Optional<LoopStore.Contact> byRemindToken(String token) {
        String hash = ReminderCrypto.tokenHash(token);
        if (hash == null) return Optional.empty();
        return store.byRemindHash(hash)
                .filter(c -> c.unsubscribedAt() == null && c.emailEnc() != null && c.dueOn() != null)
                .filter(c -> c.createdAt().isAfter(clock.instant().minus(KEEP)));
    }

    /** What the remind link would do, without doing it. */
    public Remind remindPeek(String token) {
        Optional<LoopStore.Contact> c = byRemindToken(token);
        if (c.isEmpty()) return new Remind(RemindState.INVALID, "en", null);
        if (c.get().reminderId() != null) return new Remind(RemindState.DONE, c.get().lang(), null);
        LocalDate on = remindDate(c.get().dueOn());
        if (on == null) return new Remind(RemindState.INVALID, c.get().lang(), null);
        return new Remind(RemindState.SHOW, c.get().lang(), on);
    }

    /** Creates the deadline's reminder. Idempotent: a contact that already has a
     *  reminder answers DONE, and a reminder that loses the race to attach is
     *  stopped again. The reminder's URL carries {@code from={from}-remind}. */
    public Remind remind(String token) {
        Optional<LoopStore.Contact> found = byRemindToken(token);
        if (found.isEmpty()) return new Remind(RemindState.INVALID, "en", null);
        LoopStore.Contact c = found.get();
        // DONE carries no date here, since the existing reminder's date is not looked up.
        if (c.reminderId() != null) return new Remind(RemindState.DONE, c.lang(), null);
        LocalDate on = remindDate(c.dueOn());
        if (on == null) return new Remind(RemindState.INVALID, c.lang(), null);

        String url = c.continueUrl() != null ? c.continueUrl() : "https://app.example/";
        String email = crypto.decryptScoped(scope(c.id()), c.emailEnc());
        ReminderService.Request req = new ReminderService.Request("email", email, c.lang(), c.slug(),
                c.fromTag(), c.viaTag(), withTag(url, (c.fromTag() == null ? "" : c.fromTag() + "-") + "remind"),
                List.of(new ReminderService.StepIn(on.toString())),
                c.dueWhat() != null ? c.dueWhat() : c.title(), null, c.nextUrl(), c.nextTitle(),
                c.dueOn().toString());
        if (reminders == null) return new Remind(RemindState.INVALID, c.lang(), null);
        ReminderService.Created created = reminders.createConfirmed(req, email);
        if (created.id() == null) {
            // No reminder id: a 201 still counts as done, anything else as invalid.
            return created.outcome().status() == 201
                    ? new Remind(RemindState.DONE, c.lang(), on)
                    : new Remind(RemindState.INVALID, c.lang(), null);
        }
        // Zero means another reminder was attached between the lookup and this write.
        if (store.attachReminder(c.id(), created.id()) == 0) {
            // The contact already names another reminder; stop the duplicate.
            reminders.stop(created.id());
        }
        return new Remind(RemindState.DONE, c.lang(), on);
    }

    // --- The unsubscribe link (t) ----------------------------------------------

    /** The contact's language for an unsubscribe token, without unsubscribing. */
    public Optional<String> unsubscribePeek(String token) {
        String hash = ReminderCrypto.tokenHash(token);
        if (hash == null) return Optional.empty();
        return store.byUnsubscribeHash(hash).map(LoopStore.Contact::lang);
    }

    /** Unsubscribes the contact and stops its reminder, if any. */
    public Optional<String> unsubscribe(String token) {
        String hash = ReminderCrypto.tokenHash(token);
        if (hash == null) return Optional.empty();
        Optional<LoopStore.Contact> found = store.byUnsubscribeHash(hash);
        if (found.isEmpty()) return Optional.empty();
        LoopStore.Contact c = found.get();
        // Only the first successful unsubscribe stops the reminder and records the event; repeat
        // clicks just return the language. There is no age filter here, so the link works until
        // the sweep deletes the row.
        if (store.unsubscribe(c.id(), clock.instant()) == 1) {
            if (c.reminderId() != null) reminders.stop(c.reminderId());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("slug", c.slug() == null ? "" : c.slug());
            data.put("from", c.fromTag() == null ? "" : c.fromTag());
            if (c.viaTag() != null) data.put("via", c.viaTag());
            data.put("surface", c.surface());
            event("email_file_unsubscribed", data, null);
        }
        return Optional.of(c.lang());
    }

    // --- Retention sweep -----------------------------------------------------------

    /** Deletes contacts created more than {@link #KEEP} ago, whatever their state.
     *  Returns the number deleted. */
    public int sweep() {
        // Deletes by creation time alone, including contacts with an attached reminder; that
        // reminder is not stopped here.
        return store.deleteCreatedBefore(clock.instant().minus(KEEP));
    }

    // --- Outcomes + analytics -----------------------------------------------------

    private static ReminderService.Outcome outcome(int status, String... kv) {
        Map<String, Object> body = new LinkedHashMap<>();
        // Arguments are read as key/value pairs; an odd trailing key is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) body.put(kv[i], kv[i + 1]);
        return new ReminderService.Outcome(status, body);
    }

    private static ReminderService.Outcome error(int status, String code) {
        // The code is sent under both "error" and "code".
        return outcome(status, "error", code, "code", code);
    }

    /** Records one server-side telemetry event, best-effort: without a recorder or
     *  on failure nothing happens. */
    private void event(String type, Map<String, Object> data, String sid) {
        // The service is looked up on every call, and a null provider is tolerated, so analytics
        // can be absent.
        ProductAnalyticsService service = analytics == null ? null : analytics.getIfAvailable();
        if (service == null) return;
        try {
            TelemetryEventDTO e = new TelemetryEventDTO();
            long now = clock.millis();
            e.setType(type);
            e.setTsMs(now);
            e.setReceivedAtMs(now);
            e.setServer(true);
            e.setSessionId(sid);
            // The event gets its own copy of the data, so later changes to the caller's map don't
            // reach it.
            e.setData(new LinkedHashMap<>(data));
            service.recordTelemetryEvents(null, null, sid, List.of(e));
        } catch (RuntimeException ignored) {
            // Analytics never fails the request.
        }
    }
}
