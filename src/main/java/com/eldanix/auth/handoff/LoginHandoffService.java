/*
 * Issues and redeems short-lived one-time sign-in codes that move an already signed-in user onto a
 * phone, desktop app or browser. Each issuing path ends in create. create stores only the SHA-256
 * hash of a random code, along with its target, surface, link base, expiry and an optional
 * expected device hash, and hands back the plain code once as a URL, app link and QR SVG. open and
 * status look a row up by hashing the presented code. redeem checks the code, platform, device
 * binding, account state and TOTP, consumes the row, then mints tokens and records the device. The
 * mail paths are throttled per user and surface by counting rows already issued, and the stores
 * and brand settings are read whenever a mail is built.
 */
package com.eldanix.auth.handoff;

import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.config.MobileStoreLinks;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.device.DeviceService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.User;
import com.eldanix.payload.response.JwtAuthenticationResp;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.security.RefreshTokenService;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.service.LoginAttemptRecorder;
import com.eldanix.service.TotpService;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class LoginHandoffService {

    /**
     * The secret's hash is stored as the row's expected device hash, so redeem accepts this code
     * only when the request's deviceId equals the secret.
     */
    public record BrowserLogin(String code, String bindSecret) {}

    public static final Duration TTL = Duration.ofMinutes(10);
    public static final Duration GUEST_FILE_TTL = Duration.ofMinutes(15);

    /**
     * Surface values are stored on each row; the three mail surfaces are also the keys
     * rateLimitEmail counts by, so each mail path is throttled independently.
     */
    static final String SURFACE_EMAIL_SELF = "email_self";
    static final String SURFACE_EMAIL_LINK = "email_link";
    static final String SURFACE_GUEST_FILE = "guest_file";

    /**
     * ttlSeconds is the whole-second length of the lifetime used, e.g. 600 for TTL or 900 for
     * GUEST_FILE_TTL.
     */
    public record Issued(String code, String url, String appLink, String qrSvg, Instant expiresAt, long ttlSeconds) {}

    public record Opened(boolean valid, String target, String appName, String firstName, String lang) {}

    /**
     * state is one of done, expired, opened or waiting; deviceId is filled only when state is
     * done.
     */
    public record Status(String state, String platform, String deviceName, String deviceId, Instant expiresAt) {}

    public record RedeemRequest(String code, String deviceId, String platform, String deviceName, String twoFactorCode) {}

    /**
     * burned in TwoFactorWrong carries whatever store.registerFailure returned for the failed
     * attempt.
     */
    public sealed interface Redeemed permits Redeemed.Invalid, Redeemed.Closed, Redeemed.TwoFactorRequired,
                                Redeemed.TwoFactorWrong, Redeemed.SignedIn {
        record Invalid() implements Redeemed {}
        record Closed() implements Redeemed {}
        record TwoFactorRequired(String userId) implements Redeemed {}
        record TwoFactorWrong(boolean burned) implements Redeemed {}
        record SignedIn(JwtAuthenticationResp tokens, User user, String deviceId,
                        String appBaseUrl, String apiBaseUrl, String appName) implements Redeemed {}
    }

    /**
     * Thrown by issue, mailToSelf and rateLimitEmail; mailLinkByEmail and mailGuestFileLink catch
     * it and return as if the mail had gone.
     */
    public static class TooManyRequests extends RuntimeException {
        public TooManyRequests() { super("HANDOFF_RATE_LIMIT"); }
    }

    private static final Set<String> TARGETS = Set.of("mobile", "desktop", "web");
    private static final Set<String> MOBILE_PLATFORMS = Set.of("ios", "android");

    private final LoginHandoffStore store;
    private final AppInstallNudgeService nudges;
    private final UserRepository users;
    private final JwtTokenProvider jwt;
    private final RefreshTokenService refreshTokens;
    private final DeviceService devices;
    private final DeviceIdResolver deviceIds;
    private final TotpService totp;
    private final EmailNotificationService mail;
    private final FrontendEnvConfigService frontend;
    private final ExternalConfig external;
    private final HandoffAnalytics analytics;
    private final LoginAttemptRecorder attempts;
    private final LoggingService log;
    private final List<String> extraLinkBases;
    private final Clock clock;
    private final SecureRandom random = new SecureRandom();

    public LoginHandoffService(LoginHandoffStore store, AppInstallNudgeService nudges, UserRepository users,
                               JwtTokenProvider jwt, RefreshTokenService refreshTokens, DeviceService devices,
                               DeviceIdResolver deviceIds, TotpService totp, EmailNotificationService mail,
                               FrontendEnvConfigService frontend, ExternalConfig external,
                               HandoffAnalytics analytics, LoginAttemptRecorder attempts, LoggingService log,
                               String extraLinkBases, Clock clock) {
        this.store = store;
        this.nudges = nudges;
        this.users = users;
        this.jwt = jwt;
        this.refreshTokens = refreshTokens;
        this.devices = devices;
        this.deviceIds = deviceIds;
        this.totp = totp;
        this.mail = mail;
        this.frontend = frontend;
        this.external = external;
        this.analytics = analytics;
        this.attempts = attempts;
        this.log = log;
        // The comma-separated list is parsed once, here; entries that don't normalize to an
        // http(s) base are dropped and duplicates keep their first position.
        this.extraLinkBases = parseBases(extraLinkBases);
        this.clock = clock;
    }

    /**
     * Target is normalized before the limit check, so a bad target raises IllegalArgumentException
     * even for a user at the limit; with 12 live codes the call throws and nothing is stored.
     */
    public Issued issue(UUID userId, String target, String surface, String origin, String host) {
        String t = normalizeTarget(target);
        String s = normalizeSurface(surface);
        Instant now = clock.instant();
        if (store.countLive(userId, now) >= MAX_LIVE_PER_USER) throw new TooManyRequests();
        Issued issued = create(userId, t, s, linkBase(origin, host), now);
        analytics.record(userId, "install_qr_shown", java.util.Map.of("target", t, "surface", s));
        return issued;
    }

    /**
     * A missing user fails via orElseThrow; the rate limit runs before create, so a throttled
     * request inserts no row and sends no mail.
     */
    public void mailToSelf(UUID userId, String target, String origin, String host) {
        User user = users.findById(userId).orElseThrow();
        if (blank(user.getEmail())) throw new IllegalArgumentException("HANDOFF_NO_EMAIL");
        Instant now = clock.instant();
        rateLimitEmail(userId, SURFACE_EMAIL_SELF, now);
        Issued issued = create(userId, normalizeTarget(target), SURFACE_EMAIL_SELF, linkBase(origin, host), now);
        sendSignInLink(user, issued, normalizeTarget(target));
        analytics.record(userId, "install_link_mailed", java.util.Map.of("target", normalizeTarget(target), "self", true));
    }

    /**
     * Every refusal path (blank or unknown address, disabled account, no stored email, throttled,
     * no configured base) returns without effect, so the caller gets the same outcome whether or
     * not an account exists.
     */
    public void mailLinkByEmail(String email, String origin, String host) {
        if (blank(email)) return;
        Optional<User> found = users.findByEmailIgnoreCase(email.trim());
        if (found.isEmpty() || found.get().isDeletedOrAccessDisabled()) return;
        User user = found.get();
        if (blank(user.getEmail())) return;
        Instant now = clock.instant();
        try {
            rateLimitEmail(user.getId(), SURFACE_EMAIL_LINK, now);
        } catch (TooManyRequests limited) {
            return; 
        }
        // The origin is null here, so the base comes only from configuration: the app base, else
        // the first extra base, else null.
        String base = configuredLinkBase(null);
        if (base == null) return;
        Issued issued = create(user.getId(), "mobile", SURFACE_EMAIL_LINK, base, now);
        sendSignInLink(user, issued, "mobile");
        analytics.record(user.getId(), "install_link_mailed", java.util.Map.of("target", "mobile", "self", false));
    }

    /**
     * MAX_FAILED_2FA is handed to store.registerFailure; MAX_LIVE_PER_USER is compared with
     * countLive in issue.
     */
    static final int MAX_FAILED_2FA = 5;
    static final int MAX_LIVE_PER_USER = 12;
    static final int MAX_EMAIL_LINKS_PER_HOUR = 3;
    /**
     * Any row issued for the same user and surface within this window blocks the next mail.
     */
    static final Duration EMAIL_LINK_SPACING = Duration.ofMinutes(1);

    /**
     * ACCOUNT is also returned for disabled accounts and throttled requests; NO_ACCOUNT only when
     * no user matches the address.
     */
    public enum GuestMail { ACCOUNT, NO_ACCOUNT, SKIPPED }

    /**
     * The deviceKey check comes first, because that key's hash becomes the row's expected device
     * hash and binds redemption to the guest's browser.
     */
    public GuestMail mailGuestFileLink(String email, String handoffCode, String deviceKey,
                                       String from, String slug, String sid, String origin, String host) {
        if (blank(email) || !wellFormed(deviceKey) || !GuestFileCode.valid(handoffCode)) return GuestMail.SKIPPED;
        Optional<User> found = users.findByEmailIgnoreCase(email.trim());
        if (found.isEmpty()) return GuestMail.NO_ACCOUNT;
        User user = found.get();
        if (user.isDeletedOrAccessDisabled() || blank(user.getEmail())) return GuestMail.ACCOUNT;
        Instant now = clock.instant();
        try { rateLimitEmail(user.getId(), SURFACE_GUEST_FILE, now); } catch (TooManyRequests limited) {
            return GuestMail.ACCOUNT; 
        }
        String base = configuredLinkBase(origin);
        if (base == null) return GuestMail.SKIPPED;
        // The link is bound to the guest's device key, so only that browser can redeem it.
        Issued issued = create(user.getId(), "web", SURFACE_GUEST_FILE, base, now, GUEST_FILE_TTL, hash(deviceKey));
        // The /go/ path becomes the browser endpoint, e.g. base/go/CODE turns into
        // base/v1/auth/handoff/browser?code=CODE&handoff=…; only this url reaches the mail, while
        // appLink and qrSvg keep the /go/ form.
        String url = issued.url().replace("/go/", "/v1/auth/handoff/browser?code=")
                + "&handoff=" + java.net.URLEncoder.encode(handoffCode, java.nio.charset.StandardCharsets.UTF_8)
                + funnelQuery(from, slug, sid);
        sendSignInLink(user, new Issued(issued.code(), url, issued.appLink(), issued.qrSvg(),
                issued.expiresAt(), issued.ttlSeconds()), "web");
        return GuestMail.ACCOUNT;
    }
    /**
     * Applies the same all-or-nothing check as funnelQuery; if from, slug or a UUID-shaped sid is
     * missing, no event is recorded.
     */
    public void recordGuestContactConfirmed(UUID userId, String from, String slug, String sid) {
        if (!funnelValue(from) || !funnelValue(slug) || !FUNNEL_SID.matcher(nullToEmpty(sid)).matches()) return;
        analytics.record(userId, "contact_confirmed", java.util.Map.of("from", from, "slug", slug), sid);
    }

    /**
     * One lowercase letter or digit followed by up to 63 of letters, digits, underscore or hyphen,
     * so 1 to 64 characters; FUNNEL_SID is the canonical 8-4-4-4-12 hex UUID form.
     */
    private static final Pattern FUNNEL_MARKER = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");
    private static final Pattern FUNNEL_SID =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * Returns an empty string unless all three values pass, so a link carries either every funnel
     * parameter or none of them.
     */
    private static String funnelQuery(String from, String slug, String sid) {
        if (!funnelValue(from) || !funnelValue(slug) || !FUNNEL_SID.matcher(nullToEmpty(sid)).matches()) return "";
        return "&from=" + java.net.URLEncoder.encode(from, java.nio.charset.StandardCharsets.UTF_8)
                + "&slug=" + java.net.URLEncoder.encode(slug, java.nio.charset.StandardCharsets.UTF_8)
                + "&sid=" + java.net.URLEncoder.encode(sid, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static boolean funnelValue(String value) {
        return value != null && FUNNEL_MARKER.matcher(value).matches();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Uses the same 40 to 64 URL-safe character rule as wellFormed.
     */
    private static final class GuestFileCode {
        static boolean valid(String value) {
            return value != null && value.matches("[A-Za-z0-9_-]{40,64}");
        }
    }

    /**
     * An unusable code yields valid=false with only the app name, revealing nothing about the row;
     * the scan event is recorded only when markOpened reports true.
     */
    public Opened open(String code) {
        Optional<LoginHandoffStore.Row> row = usable(code);
        if (row.isEmpty()) return new Opened(false, null, appName(), null, null);
        LoginHandoffStore.Row r = row.get();
        if (store.markOpened(r.tokenHash(), clock.instant())) {
            analytics.record(r.userId(), "install_qr_scanned", java.util.Map.of("target", r.target(), "surface", r.surface()));
        }
        Optional<User> owner = users.findById(r.userId());
        String firstName = owner.map(LoginHandoffService::firstName).orElse(null);
        String lang = owner.map(User::getLang).map(LoginHandoffService::supportedLang).orElse(null);
        return new Opened(true, r.target(), appName(), firstName, lang);
    }

    /**
     * Matches by prefix, e.g. "es-MX" gives es and " RU_ru" gives ru, while "de" gives null.
     */
    static String supportedLang(String value) {
        if (value == null || value.isBlank()) return null;
        String v = value.trim().toLowerCase(Locale.ROOT);
        for (String lang : new String[]{"en", "es", "ru"}) if (v.startsWith(lang)) return lang;
        return null;
    }

    /**
     * A code belonging to another user reports expired, exactly like an unknown one. Consumption
     * is checked before expiry, so a consumed code stays done after its time passes, and an
     * expiresAt equal to now already counts as expired.
     */
    public Status status(UUID userId, String code) {
        Optional<LoginHandoffStore.Row> found = find(code);
        if (found.isEmpty() || !found.get().userId().equals(userId)) {
            return new Status("expired", null, null, null, null);
        }
        LoginHandoffStore.Row r = found.get();
        Instant now = clock.instant();
        String state;
        if (r.consumedAt() != null) state = "done";
        else if (r.burned() || !r.expiresAt().isAfter(now)) state = "expired";
        else if (r.openedAt() != null) state = "opened";
        else state = "waiting";
        return new Status(state, r.devicePlatform(), r.deviceName(),
                "done".equals(state) ? r.deviceId() : null, r.expiresAt());
    }

    /**
     * This overload always sends the new-device mail.
     */
    public Redeemed redeem(RedeemRequest req, HttpServletRequest http) {
        return redeem(req, http, true);
    }

    /**
     * The secret is a second random code and only its hash is stored. When no base is configured,
     * "-" is stored so the insert still happens, and the resulting URL is never returned; only the
     * code and secret go back.
     */
    public BrowserLogin issueBrowserLogin(UUID userId, String surface) {
        Instant now = clock.instant();
        String base = configuredLinkBase(null);
        String secret = randomCode();
        Issued issued = create(userId, "web", normalizeSurface(surface),
                base == null ? "-" : base, now, TTL, hash(secret));
        return new BrowserLogin(issued.code(), secret);
    }

    /**
     * The checks run in a fixed order: usable code, platform fit, device binding, account state,
     * TOTP, then consume; nothing is written before consume except burn and the failure counter.
     */
    public Redeemed redeem(RedeemRequest req, HttpServletRequest http, boolean notifyNewDevice) {
        if (req == null) return new Redeemed.Invalid();
        Optional<LoginHandoffStore.Row> found = usable(req.code());
        if (found.isEmpty()) return new Redeemed.Invalid();
        LoginHandoffStore.Row row = found.get();

        String platform = normalizePlatform(req.platform());
        // The platform is lowercased first, e.g. " iOS" becomes ios and fits a mobile row, while
        // an empty platform fits no target.
        if (!platformFits(row.target(), platform)) return new Redeemed.Invalid();

        // Web codes may only be redeemed by the device whose key hash was stored at issue time.
        if ("web".equals(row.target())
                && (!wellFormed(req.deviceId()) || row.expectedDeviceHash() == null
                || !sameHash(row.expectedDeviceHash(), hash(req.deviceId())))) {
            return new Redeemed.Invalid();
        }

        // A missing or disabled owner burns the row, so the same code can't be retried after the
        // account changes.
        User user = users.findById(row.userId()).orElse(null);
        if (user == null || user.isDeletedOrAccessDisabled()) {
            store.burn(row.tokenHash());
            return new Redeemed.Closed();
        }
        // TOTP is checked before consume, so a missing or wrong code leaves the row usable until
        // the store's failure limit of 5 decides otherwise.
        if (user.isTwoFactorEnabled()) {
            if (blank(req.twoFactorCode())) return new Redeemed.TwoFactorRequired(user.getId().toString());
            if (!totp.checkTotp(user.getTotpSecret(), req.twoFactorCode().trim())) {
                return new Redeemed.TwoFactorWrong(store.registerFailure(row.tokenHash(), MAX_FAILED_2FA));
            }
        }

        // Web rows pass null, so the request's deviceId, which is the binding key, is never stored
        // as the device id.
        String deviceId = deviceIds.resolveToString("web".equals(row.target()) ? null : req.deviceId());
        Instant now = clock.instant();
        String deviceName = trim(req.deviceName(), 128);
        // When the store refuses to consume the row, Invalid is returned and no tokens are minted,
        // so at most one redemption per row yields a sign-in.
        if (!store.consume(row.tokenHash(), now, deviceId, platform, deviceName, clientIp(http))) {
            return new Redeemed.Invalid();
        }

        // If issuing the refresh token fails, the response carries only the access token. The
        // refresh lifetime in seconds is clamped at 0 when its expiry is not after now.
        String access = jwt.generateTokenFromUserId(user.getId());
        JwtAuthenticationResp tokens;
        try {
            RefreshTokenService.IssueResult refresh = refreshTokens.issue(user.getId(), deviceId, http);
            tokens = new JwtAuthenticationResp(access, jwt.getAccessTokenTtlSeconds(),
                    refresh.refreshToken(),
                    Math.max(0, java.time.Duration.between(now, refresh.expiresAt().toInstant()).getSeconds()),
                    refresh.expiresAt().toInstant().toString());
        } catch (RuntimeException e) {
            log.logException(e);
            tokens = new JwtAuthenticationResp(access, jwt.getAccessTokenTtlSeconds());
        }
        // A failed device upsert is only logged; the sign-in still succeeds.
        try {
            devices.upsertFromRequest(user.getId(), deviceId, http);
        } catch (RuntimeException e) {
            log.logException(e);
        }

        if (attempts != null) attempts.recordSuccess(user.getId(), user.getEmail(), http);
        log.logInfo("Handoff sign-in: user=" + user.getId() + " target=" + row.target()
                + " platform=" + platform + " surface=" + row.surface());

        // Only ios, android and desktop platforms mark an install; web marks nothing.
        if (MOBILE_PLATFORMS.contains(platform)) {
            nudges.markInstalled(user.getId(), "mobile", platform);
        }
        if ("desktop".equals(platform)) {
            nudges.markInstalled(user.getId(), "desktop", platform);
        }

        analytics.record(user.getId(), "install_signed_in",
                java.util.Map.of("target", row.target(), "platform", platform, "surface", row.surface()));

        // With no device name, the label comes from the platform, and for web that label is null.
        if (notifyNewDevice) {
            notifyNewDevice(user, deviceName == null ? platformLabel(platform) : deviceName, now);
        }

        return new Redeemed.SignedIn(tokens, user, deviceId, appBaseUrl(), apiBaseUrl(), appName());
    }

    private Issued create(UUID userId, String target, String surface, String base, Instant now) {
        return create(userId, target, surface, base, now, TTL, null);
    }

    private Issued create(UUID userId, String target, String surface, String base, Instant now,
                          Duration ttl, String expectedDeviceHash) {
        try {
            store.purgeExpiredBefore(now.minus(Duration.ofDays(30)));
        } catch (RuntimeException ignored) {
        }
        String code = randomCode();
        Instant expires = now.plus(ttl);
        store.insert(hash(code), userId, target, surface, base, now, expires, expectedDeviceHash);
        String url = base + "/go/" + code;
        String appLink = "layers://handoff?code=" + code + "&host="
                + java.net.URLEncoder.encode(base, java.nio.charset.StandardCharsets.UTF_8);
        return new Issued(code, url, appLink, HandoffQr.svg(url), expires, ttl.getSeconds());
    }

    /**
     * The final argument is built from the code's hash, so the plain code appears only inside the
     * mail body.
     */
    private void sendSignInLink(User user, Issued issued, String target) {
        ReminderTexts.Letter m = HandoffMail.signInLink(HandoffMail.lang(user.getLang()),
                mailBrand(), firstName(user), user.getEmail(), issued.url(), target, stores.present());
        mail.enqueueLetter(user.getEmail(), m.subject(), m.html(), m.text(), m.fromName(),
                m.replyTo(), m.unsubscribeUrl(), "handoff-link:" + hash(issued.code()));
    }

    /**
     * Any failure building or queuing the mail is logged and swallowed, so it never undoes a
     * completed sign-in.
     */
    private void notifyNewDevice(User user, String deviceName, Instant when) {
        if (blank(user.getEmail())) return;
        try {
            HandoffMail.Mail m = HandoffMail.newDevice(HandoffMail.lang(user.getLang()),
                    mailBrand(), firstName(user), user.getEmail(), deviceName, when, appBaseUrl());
            mail.enqueueLetter(user.getEmail(), m.subject(), m.html(), m.text(), appName(),
                    null, null, "handoff-new-device:" + user.getId() + ":" + when.toEpochMilli());
        } catch (RuntimeException e) {
            log.logException(e);
        }
    }

    /**
     * The setter maps null to none(), so sendSignInLink can always call stores.present().
     */
    private MobileStoreLinks stores = MobileStoreLinks.none();

    public void setStores(MobileStoreLinks stores) {
        this.stores = stores == null ? MobileStoreLinks.none() : stores;
    }

    /**
     * May stay null; mailBrand reads only its logo URL.
     */
    private com.eldanix.sendlink.SendLinkMail.Brand brand;

    public void setBrand(com.eldanix.sendlink.SendLinkMail.Brand brand) {
        this.brand = brand;
    }

    /**
     * The name and base URL come from current config each time; the base becomes "" when no app
     * base is set.
     */
    com.eldanix.sendlink.SendLinkMail.Brand mailBrand() {
        String base = appBaseUrl();
        return new com.eldanix.sendlink.SendLinkMail.Brand(appName(),
                brand == null ? null : brand.logoUrl(), base == null ? "" : base);
    }

    // At most one mail per spacing window and a few per hour, per user and surface.
    private void rateLimitEmail(UUID userId, String surface, Instant now) {
        // Refused if any row exists from the last minute, or if 3 or more exist from the last
        // hour; e.g. rows at 10, 30 and 50 minutes ago block a fourth.
        if (store.countIssuedSince(userId, surface, now.minus(EMAIL_LINK_SPACING)) > 0
                || store.countIssuedSince(userId, surface, now.minus(Duration.ofHours(1))) >= MAX_EMAIL_LINKS_PER_HOUR) {
            throw new TooManyRequests();
        }
    }

    /**
     * Usability (expiry, burn, consumption) is judged by the row's own usableAt at the current
     * clock instant.
     */
    private Optional<LoginHandoffStore.Row> usable(String code) {
        Instant now = clock.instant();
        return find(code).filter(r -> r.usableAt(now));
    }

    /**
     * Malformed codes return empty without hashing or touching the store.
     */
    private Optional<LoginHandoffStore.Row> find(String code) {
        if (!wellFormed(code)) return Optional.empty();
        return store.find(hash(code));
    }

    /**
     * The host is null here, so an origin is kept only if it is in the allowed list; with nothing
     * configured, the failure is logged and null is returned.
     */
    private String configuredLinkBase(String origin) {
        try {
            return linkBase(origin, null);
        } catch (IllegalStateException notConfigured) {
            log.logException(notConfigured);
            return null;
        }
    }

    String linkBase(String origin, String host) {
        List<String> allowed = new ArrayList<>();
        String app = normalizeBase(frontend.getFrontendAppBaseUrl());
        if (app != null) allowed.add(app);
        allowed.addAll(extraLinkBases);

        String o = normalizeBase(origin);
        if (o != null) {
            if (allowed.contains(o)) return o;
            String h = host == null ? null : host.trim().toLowerCase(Locale.ROOT);
            if (h != null && !h.isBlank() && h.equals(java.net.URI.create(o).getAuthority())) return o;
        }
        if (!allowed.isEmpty()) return allowed.get(0);
        throw new IllegalStateException("HANDOFF_NO_APP_URL");
    }

    /**
     * The admin config's appName wins, then the external config's name, then a fixed fallback;
     * errors reading the admin config are ignored.
     */
    public String appName() {
        try {
            Object v = frontend.getAdminConfig().get("appName");
            if (v instanceof String s && !s.isBlank()) return s.trim();
        } catch (RuntimeException ignored) {
            // fall through to the configured fallback
        }
        String n = external == null ? null : external.getFrontendAppName();
        return blank(n) ? "Layers" : n.trim();
    }

    private String appBaseUrl() {
        return normalizeBase(frontend.getFrontendAppBaseUrl());
    }

    /**
     * Falls back to the app base when no API base is configured.
     */
    private String apiBaseUrl() {
        String api = external == null ? null : normalizeBase(external.getResolvedFrontendApiBaseUrl());
        return api != null ? api : appBaseUrl();
    }

    /**
     * Falls back to the first whitespace-separated word of the full name, e.g. a two-word name
     * gives its first word.
     */
    static String firstName(User user) {
        if (user == null) return null;
        if (!blank(user.getFirstName())) return user.getFirstName().trim();
        if (!blank(user.getName())) return user.getName().trim().split("\\s+")[0];
        return null;
    }

    static boolean platformFits(String target, String platform) {
        if ("mobile".equals(target)) return MOBILE_PLATFORMS.contains(platform);
        if ("desktop".equals(target)) return "desktop".equals(platform);
        if ("web".equals(target)) return "web".equals(platform);
        return false;
    }

    static String normalizeTarget(String target) {
        String t = target == null ? "mobile" : target.trim().toLowerCase(Locale.ROOT);
        if (!TARGETS.contains(t)) throw new IllegalArgumentException("HANDOFF_BAD_TARGET");
        return t;
    }

    /**
     * Keeps only lowercase letters, digits and underscores, capped at 32, e.g. " Email-Self "
     * gives emailself; an empty result becomes web.
     */
    static String normalizeSurface(String surface) {
        if (surface == null || surface.isBlank()) return "web";
        String s = surface.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        return s.isEmpty() ? "web" : s.substring(0, Math.min(32, s.length()));
    }

    /**
     * Null becomes "", which platformFits rejects for every target.
     */
    static String normalizePlatform(String platform) {
        return platform == null ? "" : platform.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A null platform would throw here; redeem passes only normalizePlatform output, which is
     * never null.
     */
    static String platformLabel(String platform) {
        return switch (platform) {
            case "ios" -> "iPhone";
            case "android" -> "Android";
            case "desktop" -> "Desktop";
            default -> null;
        };
    }

    /**
     * randomCode yields 43 characters, inside this 40 to 64 range.
     */
    static boolean wellFormed(String code) {
        return code != null && code.matches("[A-Za-z0-9_-]{40,64}");
    }

    /**
     * Returns 64 lowercase hex characters; the store is keyed by this value, never by the plain
     * code.
     */
    static String hash(String code) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(code.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Compares through MessageDigest.isEqual, which doesn't stop at the first differing byte; only
     * the stored side is trimmed.
     */
    static boolean sameHash(String expected, String actual) {
        return expected != null && actual != null
                && MessageDigest.isEqual(expected.trim().getBytes(java.nio.charset.StandardCharsets.US_ASCII),
                actual.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters with no padding.
     */
    private String randomCode() {
        byte[] buf = new byte[32];
        random.nextBytes(buf);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }

    /**
     * Keeps only the scheme, lowercased host and any explicit port, dropping path, query and user
     * info; non-http(s) schemes, missing hosts and unparseable input give null.
     */
    static String normalizeBase(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            java.net.URI uri = java.net.URI.create(value.trim());
            String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
            if (uri.getHost() == null) return null;
            String base = scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT);
            if (uri.getPort() > 0) base += ":" + uri.getPort();
            return base;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<String> parseBases(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        for (String part : raw.split(",")) {
            String b = normalizeBase(part);
            if (b != null && !out.contains(b)) out.add(b);
        }
        return out;
    }

    /**
     * The resolved address is trimmed and capped at 64 characters, or null when blank.
     */
    static String clientIp(HttpServletRequest request) {
        return trim(ClientIpResolver.resolve(request), 64);
    }

    /**
     * Blank input becomes null rather than an empty string.
     */
    private static String trim(String value, int max) {
        if (value == null) return null;
        String t = value.trim();
        if (t.isEmpty()) return null;
        return t.length() > max ? t.substring(0, max) : t;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * A LinkedHashMap keeps the keys in the order written; expiresAt becomes an ISO-8601 string.
     */
    static Map<String, Object> describe(Issued issued) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", issued.code());
        out.put("url", issued.url());
        out.put("appLink", issued.appLink());
        out.put("qrSvg", issued.qrSvg());
        out.put("expiresAt", issued.expiresAt().toString());
        out.put("ttlSeconds", issued.ttlSeconds());
        return out;
    }
}
