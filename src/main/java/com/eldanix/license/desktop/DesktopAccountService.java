package com.eldanix.license.desktop;

import com.eldanix.accountmail.AccountLetters;
import com.eldanix.accountmail.AccountMailer;
import com.eldanix.license.IssueLicenseRequest;
import com.eldanix.license.IssueLicenseResponse;
import com.eldanix.license.LicenseIssuerClient;
import com.eldanix.model.User;
import com.eldanix.model.UserLicenseEntity;
import com.eldanix.model.UserLicenseKind;
import com.eldanix.model.UserLicenseStatus;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserLicenseRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.EmailNotificationService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * E-mail sign-in for the desktop app. A six-digit code is sent to the address; confirming it finds or creates
 * a confirmed user and returns a <b>signed license</b> (an existing paid license or grant, or a new free key).
 *
 * <p>Codes are stored only as hashes, expire after a short time and allow a limited number of attempts.
 * Requests are throttled per e-mail; throttled requests still get a successful answer.</p>
 */
@Profile("server")
@Service
public class DesktopAccountService {

    /** How long a code lives. */
    static final Duration CODE_TTL = Duration.ofMinutes(15);
    /** Minimum interval between two codes for the same e-mail. */
    static final Duration RESEND_INTERVAL = Duration.ofSeconds(60);
    /** Codes for one e-mail per hour. */
    static final int MAX_CODES_PER_HOUR = 5;
    /** Wrong checks allowed for one code. */
    static final int MAX_ATTEMPTS = 5;
    /** Validity of a free desktop key, in days. */
    static final int FREE_KEY_VALIDITY_DAYS = 365;
    /** Products covered by the free key. */
    static final List<String> FREE_KEY_PRODUCTS = List.of("desktop", "a4", "f1");

    private static final Pattern EMAIL = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final DesktopAccountCodeRepository codes;
    private final UserRepository users;
    private final EntityManager entityManager;
    private final PasswordEncoder passwordEncoder;
    private final EmailNotificationService email;
    private final UserLicenseRepository licenses;
    private final LicenseIssuerClient issuer;

    /** Feature flag; defaults to server.saas. */
    @Value("${license.desktop-account.enabled:${server.saas:false}}")
    private boolean enabled;

    /** Optional mailer; without it the code goes out as a plain notification e-mail through {@link EmailNotificationService}. */
    private AccountMailer accountMailer;

    /**
     * message is null when ok is true.
     */
    public record RequestOutcome(boolean ok, String message) {}

    /**
     * On success license and keyId are set and message is null. refused() gives the reverse.
     */
    public record ConfirmOutcome(boolean ok, String license, String keyId, String message) {
        static ConfirmOutcome refused(String message) { return new ConfirmOutcome(false, null, null, message); }
    }

    public DesktopAccountService(DesktopAccountCodeRepository codes,
                                 UserRepository users,
                                 EntityManager entityManager,
                                 PasswordEncoder passwordEncoder,
                                 EmailNotificationService email,
                                 UserLicenseRepository licenses,
                                 LicenseIssuerClient issuer) {
        this.codes = codes;
        this.users = users;
        this.entityManager = entityManager;
        this.passwordEncoder = passwordEncoder;
        this.email = email;
        this.licenses = licenses;
        this.issuer = issuer;
    }

    /** Sets the feature flag that is otherwise injected through {@code @Value}. */
    void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** The e-mail as we store and compare it. */
    public static String normalizeEmail(String raw) { return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT); }

    /**
     * A cheap check that doesn't pretend to be RFC 5322: at most 254 characters, one @, something around it,
     * and a dot in the domain part.
     */
    public static boolean looksLikeEmail(String email) {
        return email != null
                && email.length() <= 254
                && EMAIL.matcher(email).matches();
    }

    /**
     * Issues a new confirmation code for this e-mail and mails it. Throttled requests are also reported as accepted.
     */
    @Transactional
    public RequestOutcome requestCode(String rawEmail, String product, String lang, Map<String, Object> device) {
        if (!enabled) {
            return new RequestOutcome(false, "desktop accounts are not enabled on this node");
        }
        String address = normalizeEmail(rawEmail);
        if (!looksLikeEmail(address)) {
            return new RequestOutcome(false, "that does not look like an e-mail address");
        }

        Instant now = Instant.now();

        // The last active code was issued less than a minute ago: keep it and send no new letter.
        Optional<DesktopAccountCodeEntity> latest =
                codes.findFirstByEmailAndConsumedAtIsNullOrderByCreatedAtDesc(address);
        // For example, if the latest code was created at 12:00:30 and a request arrives at
        // 12:01:00, no new code is made and ok is still returned.
        if (latest.isPresent() && latest.get().getCreatedAt().isAfter(now.minus(RESEND_INTERVAL))) {
            return new RequestOutcome(true, null);
        }

        // An hourly cap per e-mail; consumed codes count too.
        if (codes.countByEmailAndCreatedAtAfter(address, now.minus(Duration.ofHours(1))) >= MAX_CODES_PER_HOUR) {
            return new RequestOutcome(true, null);
        }

        // Uniform from 000000 to 999999. %06d keeps leading zeros, so 4217 becomes "004217".
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        DesktopAccountCodeEntity row = new DesktopAccountCodeEntity();
        row.setEmail(address);
        // Only the hash of address:code is stored. The plain code exists only in this method and
        // in the letter.
        row.setCodeHash(hash(address, code));
        row.setProduct(productOrDefault(product));
        // Stored as the text of Map.toString().
        row.setDeviceJson(device == null ? null : device.toString());
        row.setAttempts(0);
        row.setCreatedAt(now);
        row.setExpiresAt(now.plus(CODE_TTL));
        codes.save(row);

        // The mail id is tied to the saved row.
        if (accountMailer != null) {
            // The minutes shown in the letter come from CODE_TTL, which is 15.
            ReminderTexts.Letter letter = AccountLetters.appCode(
                    lang, productName(row.getProduct()), code, (int) CODE_TTL.toMinutes(), accountMailer.brand());
            email.enqueueLetter(address, letter.subject(), letter.html(), letter.text(),
                    letter.fromName(), null, null, "desktop-account:" + row.getId());
        } else {
            // Russian for any lang starting with ru, such as ru-RU. English otherwise, including
            // when lang is null.
            boolean ru = lang != null && lang.toLowerCase(Locale.ROOT).startsWith("ru");
            String subject = ru
                    ? "Код подтверждения: " + code
                    : "Your confirmation code: " + code;
            // This fallback text says 15 minutes as literal text and does not follow CODE_TTL.
            String body = ru
                    ? "Код для подтверждения аккаунта в приложении: " + code
                    + "\n\nКод действует 15 минут. Если вы его не запрашивали — просто не отвечайте на письмо."
                    : "Your confirmation code for the app: " + code
                    + "\n\nThe code is valid for 15 minutes. If you did not ask for it, just ignore this e-mail.";
            email.enqueueNotificationEmail(address, subject, body,
                    "desktop-account:" + row.getId());
        }
        return new RequestOutcome(true, null);
    }

    /**
     * Checks the code. If the e-mail already has an account, it is used; if not, a confirmed one is created.
     */
    @Transactional
    public ConfirmOutcome confirm(String rawEmail, String rawCode, String product, String lang,
                                  Map<String, Object> device) {
        if (!enabled) {
            return ConfirmOutcome.refused("desktop accounts are not enabled on this node");
        }
        String address = normalizeEmail(rawEmail);
        // Only outer spaces are trimmed. The hash covers the exact string, so inner spaces make it
        // fail.
        String code = rawCode == null ? "" : rawCode.trim();
        if (!looksLikeEmail(address) || code.isEmpty()) {
            return ConfirmOutcome.refused("enter the e-mail and the code");
        }

        Instant now = Instant.now();
        // Only the newest unconsumed code is checked. An older code that is still unexpired fails
        // as a wrong code once a newer one exists.
        Optional<DesktopAccountCodeEntity> latest =
                codes.findFirstByEmailAndConsumedAtIsNullOrderByCreatedAtDesc(address);
        if (latest.isEmpty()) {
            return ConfirmOutcome.refused("no code was requested for this e-mail — ask for a new one");
        }
        DesktopAccountCodeEntity row = latest.get();
        // isBefore is strict, so a code expiring exactly now still passes.
        if (row.getExpiresAt().isBefore(now)) {
            return ConfirmOutcome.refused("the code has expired — ask for a new one");
        }
        // This check comes before the comparison, so after 5 wrong tries even the right code is
        // refused until a new one is requested.
        if (row.getAttempts() >= MAX_ATTEMPTS) {
            return ConfirmOutcome.refused("too many attempts — ask for a new code");
        }
        // The hex hashes are compared with MessageDigest.isEqual, which does not stop at the first
        // differing byte.
        if (!MessageDigest.isEqual(
                row.getCodeHash().getBytes(StandardCharsets.US_ASCII),
                hash(address, code).getBytes(StandardCharsets.US_ASCII))) {
            row.setAttempts(row.getAttempts() + 1);
            codes.save(row);
            return ConfirmOutcome.refused("wrong code");
        }

        // The whole method is one transaction, so a runtime exception later, for example from the
        // issuer, also undoes the consumption and the failed-attempt counts.
        row.setConsumedAt(now);
        codes.save(row);

        User user = findOrCreateUser(address, lang);

        // An active paid license or grant is returned as is; otherwise a free key is issued.
        UserLicenseEntity license = existingUsable(user.getId(), now)
                .orElseGet(() -> issueFreeKey(user, device));
        // keyId carries the license jti, not its kid.
        return new ConfirmOutcome(true, license.getLicenseJws(), license.getJti(), null);
    }

    /** Finds the user's account by this e-mail, or creates a confirmed one. */
    private User findOrCreateUser(String address, String lang) {
        // Matched ignoring case. If several accounts share the address, the first in the
        // repository's order is used.
        List<User> known = users.findAllByEmailIgnoreCaseOrdered(address);
        if (!known.isEmpty()) {
            User user = known.get(0);
            // The code proves the address.
            if (!user.isConfirmed()) {
                user.setConfirmed(true);
                users.save(user);
            }
            return user;
        }

        // The address passed looksLikeEmail, so it contains an @ and a non-empty local part.
        String local = address.substring(0, address.indexOf('@'));
        User user = new User();
        user.setName(local);
        user.setEmail(address);

        // A random password that is never shown to anyone.
        user.setPassword(passwordEncoder.encode(randomSecret()));

        user.setDarkMode(false);
        user.setProfilePictureUrl(null);
        // Interface language follows the request language: ru or en.
        user.setLang(lang != null && lang.toLowerCase(Locale.ROOT).startsWith("ru") ? "ru" : "en");
        user.setTimeZone("UTC");
        user.setDeviceId(UUID.randomUUID());
        user.setUpdatedAt(new Date());
        user.setCreatedAt(new Date());
        user.setDeleted(false);
        user.setDeletedAt(new Date(0));
        user.setNickname(local);
        // The address is confirmed by the code.
        user.setConfirmed(true);
        return entityManager.createUser(user);
    }

    /** An active paid license or grant the user already has. */
    private Optional<UserLicenseEntity> existingUsable(UUID userId, Instant now) {
        // PAID is checked before GRANT. Within each kind, the row with the latest expiry wins.
        for (UserLicenseKind kind : List.of(UserLicenseKind.PAID, UserLicenseKind.GRANT)) {
            Optional<UserLicenseEntity> found =
                    licenses.findFirstByUserIdAndKindAndStatusAndExpiresAtAfterOrderByExpiresAtDesc(
                            userId, kind, UserLicenseStatus.ACTIVE, now);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    /** Issues a free desktop key through the issuer and saves it as a grant. */
    private UserLicenseEntity issueFreeKey(User user, Map<String, Object> device) {
        // The key is saved as GRANT, so later confirms within its validity return this same
        // license instead of issuing another.
        IssueLicenseRequest req = new IssueLicenseRequest();
        // The subject is the user id.
        req.subject = user.getId().toString();
        req.edition = "free";
        req.features = List.of("desktop-account");
        req.products = FREE_KEY_PRODUCTS;
        req.validityDays = FREE_KEY_VALIDITY_DAYS;
        // Null when the request body had no map under "device".
        req.hw = device;
        req.maxSessions = 10;

        IssueLicenseResponse resp = issuer.issue(req);

        UserLicenseEntity e = new UserLicenseEntity();
        e.setUserId(user.getId());
        e.setKind(UserLicenseKind.GRANT);
        e.setStatus(UserLicenseStatus.ACTIVE);
        e.setIssuedAt(Instant.now());
        e.setExpiresAt(resp.expiresAt);
        e.setJti(resp.jti);
        e.setKid(resp.kid);
        e.setLicenseJws(resp.license);
        e.setSource("DESKTOP_ACCOUNT");
        return licenses.save(e);
    }

    /** Product name for the letters; null for the default product. */
    static String productName(String product) {
        // Inputs pass through productOrDefault first, which lowercases them, so "A4" typed by a
        // user also matches.
        return "a4".equals(product) ? "A4" : null;
    }

    /** Optional; without it codes go through the general notification e-mail. */
    @Autowired(required = false)
    void setAccountMailer(AccountMailer accountMailer) { this.accountMailer = accountMailer; }

    static String productOrDefault(String product) {
        // Trimmed and lowercased. Empty input or more than 32 characters falls back to "desktop".
        // For example, " A4 " becomes "a4", and any other short value is kept as given.
        String p = product == null ? "" : product.trim().toLowerCase(Locale.ROOT);
        return p.isEmpty() || p.length() > 32 ? "desktop" : p;
    }

    /**
     * Hex-encoded SHA-256 of {@code email:code}.
     */
    static String hash(String email, String code) {
        try {
            // The address is part of the input, so the same code hashes differently for different
            // addresses. The output is 64 lowercase hex characters.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of()
                    .formatHex(md.digest((email + ":" + code).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support SHA-256.
            throw new IllegalStateException("SHA-256 is required", e);
        }
    }

    /** 24 random bytes as hex plus a fixed suffix. */
    private static String randomSecret() {
        // HexFormat.of() gives lowercase hex only, and the suffix adds an uppercase letter and a
        // symbol. 24 bytes give 48 hex characters, 52 with the suffix.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes) + "Aa1!";
    }
}
