/*
 * Handles sign-in by e-mail link. request() checks the address and the send limits counted in
 * MagicLinkStore, stores only the SHA-256 hash of a random code together with its attribution
 * fields, and queues a localised letter with the link. open() finds the row by hashing the code,
 * applies an in-memory per-IP limit, consumes the row, finds or creates the user, then issues and
 * at once redeems a browser login through LoginHandoffService. When that redemption asks for a
 * second factor, the login code is kept in twoFactorPending, which twoFactor() reads until sign-in
 * succeeds, the code is burned or the entry expires.
 */
package com.eldanix.auth.magic;

import com.eldanix.auth.handoff.HandoffAnalytics;
import com.eldanix.auth.handoff.LoginHandoffService;
import com.eldanix.config.RateLimiter;
import com.eldanix.model.User;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.service.ProductAnalyticsService;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Sign-in by e-mail without a password. {@link #request} mails a one-time link (and, with the
 * person's consent, lets an unknown address sign up); {@link #open} uses the link up, creating the
 * account when needed, and signs the browser in through a web handoff code of
 * {@link LoginHandoffService}, which also asks for the second factor when the account has 2FA.
 */
public class MagicLinkService {

    /** How long a mailed link stays usable. */
    public static final Duration TTL = Duration.ofMinutes(15);
    /** Used-up and expired rows are kept this long, then swept. */
    public static final Duration KEEP_AFTER_EXPIRY = Duration.ofDays(1);

    /**
     * Every row created for the address in the last LIMIT_WINDOW counts, used or not, so a fourth
     * request within 15 minutes gives LIMITED.
     */
    static final int MAX_PER_EMAIL = 3;
    static final int MAX_PER_IP = 20;
    /**
     * Limits only openings, and is kept in memory by openLimiter instead of being counted in the
     * store.
     */
    static final int MAX_OPENS_PER_IP = 30;
    static final Duration LIMIT_WINDOW = Duration.ofMinutes(15);
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * Matches the codes that randomCode makes: 32 bytes give 43 URL-safe base64 characters, inside
     * 40–64. Any other string is rejected before the store is queried.
     */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_-]{40,64}");

    public enum Asked { SENT, BAD_EMAIL, NO_CONSENT, UNAVAILABLE, LIMITED }

    /**
     * A request for a link: the address, the page language, the sign-up attribution (from, template,
     * source, inviter), the guest file handoff or share the person came from, and the consent to
     * create an account for an unknown address.
     */
    public record Request(String email, String lang, String from, String template, String slug, String source,
                          String invitedBy, String handoff, String share, boolean consent) {
    }

    /** What a new account is made from. */
    public record NewAccount(String email, String lang, String from, String template, String source,
                             String invitedBy) {
    }

    public interface Accounts {
        Optional<User> findByEmail(String email);

        User create(NewAccount account, HttpServletRequest http) throws Exception;
    }

    /** A public share the person came from, by its code. */
    @FunctionalInterface
    public interface Shares {
        Optional<ShareMark> mark(String code);
    }

    public record ShareMark(String slug, String mode) {
    }

    /** Guest file handoffs still waiting for their owner. */
    public interface Handoffs {
        boolean pending(String code);

        Optional<String> fileName(String code);
    }

    /** Result of opening a link or answering the second factor. */
    public sealed interface Opened permits Opened.SignedIn, Opened.TwoFactor, Opened.Limited, Opened.Invalid {
        record SignedIn(LoginHandoffService.Redeemed.SignedIn session, String location) implements Opened {
        }

        record TwoFactor(String loginCode, String bindSecret, String lang, boolean wrong) implements Opened {
        }

        record Limited(String lang) implements Opened {
        }

        record Invalid(String lang) implements Opened {
        }
    }

    /** Where a browser waiting for its second factor goes afterwards, by web handoff code. */
    private record Pending(String location, String lang, Instant expiresAt) {
    }

    private final MagicLinkStore store;
    private final LoginHandoffService handoff;
    private final Accounts accounts;
    private final EmailNotificationService mail;
    private final Supplier<String> base;
    private final HandoffAnalytics analytics;
    private final Shares shares;
    private final Handoffs handoffs;
    private final BooleanSupplier emailConfigured;
    private final Clock clock;
    private final SecureRandom random = new SecureRandom();
    /** Link openings per client address: MAX_OPENS_PER_IP within LIMIT_WINDOW. */
    private final RateLimiter openLimiter = new RateLimiter(MAX_OPENS_PER_IP, (int) LIMIT_WINDOW.toSeconds());
    /**
     * Keyed by the web handoff login code. Entries live only in this instance's memory and are
     * pruned at the start of each twoFactor call.
     */
    private final Map<String, Pending> twoFactorPending = new ConcurrentHashMap<>();
    /**
     * Set after construction and left unsynchronised; while it is null, MagicTexts.DEFAULT_APP is
     * the app name and letters get no logo header.
     */
    private SendLinkMail.Brand brand;

    public MagicLinkService(MagicLinkStore store, LoginHandoffService handoff, Accounts accounts,
                            EmailNotificationService mail, Supplier<String> base, ProductAnalyticsService analytics,
                            Shares shares, Handoffs handoffs, BooleanSupplier emailConfigured, Clock clock) {
        this.store = store;
        this.handoff = handoff;
        this.accounts = accounts;
        this.mail = mail;
        this.base = base;
        this.analytics = new HandoffAnalytics(analytics);
        this.shares = shares;
        this.handoffs = handoffs;
        this.emailConfigured = emailConfigured;
        this.clock = clock;
    }

    public void setBrand(SendLinkMail.Brand brand) {
        this.brand = brand;
    }

    public String appName() {
        return brand != null ? brand.name() : MagicTexts.DEFAULT_APP;
    }

    public Asked request(Request body, String ip) {
        String appBase = base.get();
        // Without a base URL or mail setup no link can be built or sent, so nothing is stored.
        if (appBase == null || !emailConfigured.getAsBoolean()) return Asked.UNAVAILABLE;
        // The address is trimmed and lower-cased before validation, so the limit counts and the
        // account lookup all compare the same form; 254 characters is the longest address
        // accepted.
        String email = body == null || body.email() == null ? null : body.email().trim().toLowerCase(Locale.ROOT);
        if (email == null || email.length() > 254 || !EMAIL.matcher(email).matches()) return Asked.BAD_EMAIL;
        Instant now = clock.instant();
        Instant since = now.minus(LIMIT_WINDOW);
        // Limits are checked before the account lookup, so a limited caller gets LIMITED whether
        // or not the address has an account.
        if (store.countForEmailSince(email, since) >= MAX_PER_EMAIL
                || (ip != null && store.countForIpSince(ip, since) >= MAX_PER_IP)) {
            return Asked.LIMITED;
        }
        Optional<User> account = accounts.findByEmail(email);
        // body cannot be null here, because a null body already returned BAD_EMAIL.
        if (account.isEmpty() && !body.consent()) return Asked.NO_CONSENT;
        // The language comes from the request's own lang first, then from the existing account's
        // lang, and either is normalised by MagicTexts.lang.
        String lang = MagicTexts.lang(body.lang() != null ? body.lang()
                : account.map(User::getLang).orElse(null));

        String code = randomCode();
        // Only the hash of the code is stored; the plain code exists only in the mailed URL. cut
        // trims each text field to its column size, so a 100-character from tag keeps its first
        // 80.
        store.insert(new MagicLinkStore.Row(hash(code), email, lang, cut(body.from(), 80), cut(body.template(), 80),
                cut(body.slug(), 80), cut(body.source(), 32), cut(body.invitedBy(), 64), cut(body.handoff(), 64),
                cut(body.share(), 64), cut(ip, 64), now, now.plus(TTL), null));

        String url = appBase + MagicLinkController.PATH + "/open?c=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
        // A link tied to a guest file handoff that still has a file name gets the MagicCopyTexts
        // letter, which names the file and the app's host.
        Optional<String> fileName = body.handoff() == null ? Optional.empty() : handoffs.fileName(body.handoff());
        MagicTexts.Mail letter = fileName.isPresent()
                ? MagicCopyTexts.mail(lang, url, appName(), fileName.get(), host(appBase))
                : MagicTexts.mail(lang, url, appName());
        String html = brand != null && brand.logoUrl() != null
                ? MagicTexts.withHeader(letter.html(), brand.logoUrl(), brand.name())
                : letter.html();
        // The code's hash also goes into the last argument, which ties the queued letter to the
        // stored row.
        mail.enqueueLetter(email, letter.subject(), html, MagicTexts.text(html, url), appName(), null, null,
                "magic-link:" + hash(code));
        // Analytics are recorded here only for existing accounts; a new address is recorded when
        // its link is opened.
        account.ifPresent(u -> analytics.record(u.getId(), "magic_link_sent", Map.of("new", false)));
        return Asked.SENT;
    }

    /** The language of a usable link, without using it up. */
    public Optional<String> peek(String code) {
        // row() rejects malformed codes, and usableAt filters out links that are used or expired.
        return row(code).filter(r -> r.usableAt(clock.instant())).map(MagicLinkStore.Row::lang);
    }

    /** The language a link was sent in, used or not; null for an unknown code. */
    public String langOf(String code) {
        return row(code).map(MagicLinkStore.Row::lang).orElse(null);
    }

    public Opened open(String code, String ip, HttpServletRequest http) {
        Optional<MagicLinkStore.Row> found = row(code);
        if (found.isEmpty()) return new Opened.Invalid(null);
        MagicLinkStore.Row row = found.get();
        Instant now = clock.instant();
        // Used or expired links are rejected before the rate limiter is consulted.
        if (!row.usableAt(now)) return new Opened.Invalid(row.lang());
        if (ip != null && openLimiter.isRateLimited(ip)) {
            return new Opened.Limited(row.lang());
        }
        // consume is the deciding check when the same link is opened twice at once: both requests
        // may pass usableAt, but only the one whose update changes the row continues.
        if (!store.consume(row.tokenHash(), now)) return new Opened.Invalid(row.lang());

        User user;
        boolean created = false;
        // The account is looked up when the link is opened, so an account created after the
        // request is reused. If creation fails, the result is Invalid and the link stays consumed.
        Optional<User> existing = accounts.findByEmail(row.email());
        if (existing.isPresent()) {
            user = existing.get();
        } else {
            try {
                user = accounts.create(new NewAccount(row.email(), row.lang(), row.from(), row.template(),
                        row.source(), row.invitedBy()), http);
                created = true;
            } catch (Exception e) {
                return new Opened.Invalid(row.lang());
            }
        }
        // Deleted or disabled accounts get Invalid even though the link has been used up.
        if (user == null || user.isDeletedOrAccessDisabled()) return new Opened.Invalid(row.lang());
        analytics.record(user.getId(), "magic_link_login", Map.of("new", created));

        String location = location(row);
        LoginHandoffService.BrowserLogin login = handoff.issueBrowserLogin(user.getId(), "magic");
        // The login is issued and then redeemed in the same request with its own bind secret; only
        // SignedIn and TwoFactorRequired lead anywhere other than Invalid.
        LoginHandoffService.Redeemed redeemed = handoff.redeem(
                new LoginHandoffService.RedeemRequest(login.code(), login.bindSecret(), "web", "Browser", null), http);
        if (redeemed instanceof LoginHandoffService.Redeemed.SignedIn ok) {
            return new Opened.SignedIn(ok, location);
        }
        if (redeemed instanceof LoginHandoffService.Redeemed.TwoFactorRequired) {
            // The pending entry expires LoginHandoffService.TTL after the opening, and the browser
            // keeps the code and bind secret for the second step.
            twoFactorPending.put(login.code(), new Pending(location, row.lang(), now.plus(LoginHandoffService.TTL)));
            return new Opened.TwoFactor(login.code(), login.bindSecret(), row.lang(), false);
        }
        return new Opened.Invalid(row.lang());
    }

    /** Second step for an account with 2FA: the web code, the browser's bind secret and the TOTP code. */
    public Opened twoFactor(String loginCode, String bindSecret, String code, HttpServletRequest http) {
        Instant now = clock.instant();
        // Entries whose expiry is at or before now are removed before the lookup, so an expired
        // login code behaves like an unknown one.
        twoFactorPending.values().removeIf(p -> !p.expiresAt().isAfter(now));
        Pending pending = loginCode == null ? null : twoFactorPending.get(loginCode);
        String lang = pending == null ? null : pending.lang();
        // An unknown or expired login code, or a missing bind secret, gives Invalid, carrying the
        // language only when the entry was found.
        if (pending == null || bindSecret == null) return new Opened.Invalid(lang);
        LoginHandoffService.Redeemed redeemed = handoff.redeem(
                new LoginHandoffService.RedeemRequest(loginCode, bindSecret, "web", "Browser",
                        code == null || code.isBlank() ? null : code.trim()), http);
        if (redeemed instanceof LoginHandoffService.Redeemed.SignedIn ok) {
            twoFactorPending.remove(loginCode);
            return new Opened.SignedIn(ok, pending.location());
        }
        if (redeemed instanceof LoginHandoffService.Redeemed.TwoFactorRequired) {
            // wrong is true only when a code was actually submitted, so an empty submission shows
            // the form again without an error.
            return new Opened.TwoFactor(loginCode, bindSecret, lang, code != null && !code.isBlank());
        }
        // A wrong code that is not burned allows another try; a burned code or any other outcome
        // removes the entry and ends with Invalid.
        if (redeemed instanceof LoginHandoffService.Redeemed.TwoFactorWrong wrong && !wrong.burned()) {
            return new Opened.TwoFactor(loginCode, bindSecret, lang, true);
        }
        twoFactorPending.remove(loginCode);
        return new Opened.Invalid(lang);
    }

    /** After sign-in: the guest file still waiting, else the share the person came from, else the app. */
    private String location(MagicLinkStore.Row row) {
        String appBase = base.get();
        String root = appBase == null ? "" : appBase;
        // The guest file wins only while its handoff is still pending. Otherwise a share with slug
        // "abc" and code "X" leads to root + "/t/abc?share=X".
        if (row.handoffCode() != null && handoffs.pending(row.handoffCode())) {
            return root + "/handoff/files/" + URLEncoder.encode(row.handoffCode(), StandardCharsets.UTF_8);
        }
        if (row.shareCode() != null) {
            Optional<ShareMark> mark = shares.mark(row.shareCode());
            if (mark.isPresent() && mark.get().slug() != null) {
                return root + "/t/" + URLEncoder.encode(mark.get().slug(), StandardCharsets.UTF_8)
                        + "?share=" + URLEncoder.encode(row.shareCode(), StandardCharsets.UTF_8);
            }
        }
        return root + "/";
    }

    private Optional<MagicLinkStore.Row> row(String code) {
        // The trimmed code must match CODE before it is hashed, so malformed input never reaches
        // the database.
        if (code == null || !CODE.matcher(code.trim()).matches()) return Optional.empty();
        return store.find(hash(code.trim()));
    }

    private String randomCode() {
        byte[] buf = new byte[32];
        random.nextBytes(buf);
        // 32 bytes encode to 43 characters without padding, which stay URL-safe in the link.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }

    private static String hash(String code) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(code.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // SHA-256 is required on every Java SE platform, so this is reached only if the
            // platform lacks it.
            throw new IllegalStateException(e);
        }
    }

    private static String host(String base) {
        try {
            // Gives null when the base URL does not parse or has no host.
            return java.net.URI.create(base).getHost();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String cut(String s, int max) {
        // Blank values become null, so the stored columns hold null instead of empty strings.
        if (s == null || s.isBlank()) return null;
        String t = s.trim();
        return t.length() <= max ? t : t.substring(0, max);
    }
}
