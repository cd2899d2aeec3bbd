package com.eldanix.mailhosting;

import com.eldanix.accountmail.AccountMailer;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxRequests;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAuthType;
import com.eldanix.mailbox.model.MailboxProvider;
import com.eldanix.mailbox.model.MailboxTlsMode;
import com.eldanix.mailbox.service.MailboxAccountService;
import com.eldanix.model.User;
import com.eldanix.payload.request.RegisterRequest;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.service.SignService;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Registration and lifecycle of hosted mailbox accounts. Issuance reduces to two steps: the alias
 * is registered in Mailu with a comment that carries the stable {@link HostedMailbox#getId()}, and
 * the IMAP/SMTP bridge ({@link MailboxAccountService}) is attached with that same address and a
 * generated password. A failed step is remembered on the row and {@code retry} resumes it: an alias
 * that already exists is only taken over when its comment proves it belongs to this row.
 */
@Service
@Profile("server")
public class MailHostingService {

    private static final Logger log = LoggerFactory.getLogger(MailHostingService.class);

    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). A recovery link is only
     * honoured within this window after it was mailed.
     */
    private static final long RECOVERY_LINK_TTL_MS = 24L * 60 * 60 * 1000L;

    // Outcomes counted against the per-IP budget. HONEYPOT/CAPTCHA failures are not counted.
    private static final EnumSet<MailHostingRegistrationLog.Outcome> COUNTED = EnumSet.of(
            MailHostingRegistrationLog.Outcome.OK,
            MailHostingRegistrationLog.Outcome.MAILBOX_FAILED);

    /**
     * The Mailu alias comment is this prefix plus the row id, so a CONFLICT on create can be
     * resumed only by the row that wrote it.
     */
    private static final String MARKER_PREFIX = "nick-signup:";

    private final MailHostingProperties properties;
    private final MailuClient mailu;
    private final PowCaptcha captcha;
    private final HostedMailboxRepository mailboxes;
    private final MailHostingRegistrationLogRepository journal;
    private final UserRepository users;
    private final MailboxAccountService accounts;
    private final EmailNotificationService mail;
    private final RecoveryEmailDomains domains;
    private final Clock clock;

    @Autowired
    public MailHostingService(MailHostingProperties properties, MailuClient mailu, PowCaptcha captcha,
                              HostedMailboxRepository mailboxes,
                              MailHostingRegistrationLogRepository journal, UserRepository users,
                              MailboxAccountService accounts, EmailNotificationService mail,
                              RecoveryEmailDomains domains) {
        // Every time check in this class reads this clock, so the package-private constructor can
        // pin the clock to make expiry, cooldown and budget windows deterministic.
        this(properties, mailu, captcha, mailboxes, journal, users, accounts, mail, domains, Clock.systemUTC());
    }

    MailHostingService(MailHostingProperties properties, MailuClient mailu, PowCaptcha captcha,
                       HostedMailboxRepository mailboxes, MailHostingRegistrationLogRepository journal,
                       UserRepository users, MailboxAccountService accounts, EmailNotificationService mail,
                       RecoveryEmailDomains domains, Clock clock) {
        this.properties = properties;
        this.mailu = mailu;
        this.captcha = captcha;
        this.mailboxes = mailboxes;
        this.journal = journal;
        this.users = users;
        this.accounts = accounts;
        this.mail = mail;
        this.domains = domains;
        this.clock = clock;
        // 3,600,000 ms is one hour: at most 5 recovery mails per user and 3 per recipient address
        // in any hour.
        this.recoveryPerUser = new RequestBudget(5, 3_600_000L, clock);
        this.recoveryPerRecipient = new RequestBudget(3, 3_600_000L, clock);
    }

    public boolean isActive() {
        return properties.isActive();
    }

    /** Public, unauthenticated descriptor; reveals nothing about the nick that was typed. */
    public Map<String, Object> config() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("enabled", properties.isActive());
        if (!properties.isActive()) {
            return out;
        }
        out.put("domain", properties.getDomain());
        // Descriptive values for the form only; register and check re-validate through NickRules
        // and do not read these.
        out.put("minLength", 3);
        out.put("maxLength", 30);
        out.put("pattern", "^[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?$");
        out.put("recoveryEmailRequired", true);
        out.put("smsAvailable", false);
        return out;
    }

    public Map<String, Object> challenge() {
        requireActive();
        return captcha.challenge();
    }

    /**
     * Advisory nick availability. Errors are encoded in the body, not thrown: the result carries
     * {@code available} and, when unavailable, the rejection code.
     */
    public Map<String, Object> check(String rawNick) {
        requireActive();
        String nick = NickRules.normalize(rawNick);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("nick", nick);
        out.put("address", nick + "@" + properties.getDomain());
        try {
            NickRules.validate(nick, properties.reservedSet(), properties.reservedPrefixSet());
            // The local database is consulted before Mailu, so an address already held by a row or
            // an account is refused even while Mailu is down.
            if (takenLocally(address(nick))) {
                throw new MailHostingException(MailHostingErrorCode.NICK_TAKEN);
            }
            try {
                if (mailu.exists(address(nick))) {
                    throw new MailHostingException(MailHostingErrorCode.NICK_TAKEN);
                }
            } catch (MailuClient.MailuException unavailable) {
                // Mailu being unreachable must not stop registration (registration ignores the same
                // check for the same reason); `verified` lets the UI admit we have not looked.
                out.put("verified", false);
            }
            out.put("available", true);
        } catch (MailHostingException rejected) {
            out.put("available", false);
            out.put("code", rejected.code().name());
        }
        return out;
    }

    /**
     * Registration: nick + account + Mailu alias + bridge, or as much as could be done. The captcha
     * is checked before anything is persisted, and the nick is re-validated here regardless of what
     * the form claimed. A honeypot hit answers like an invalid captcha.
     */
    public Registered register(NickRegisterRequest request, RequestInfo info, AccountCreator creator) {
        requireActive();
        String nickForLog = NickRules.normalize(request == null ? null : request.getNick());
        // Caps only the value written to the journal; the same truncated value then goes through
        // NickRules.validate.
        if (nickForLog.length() > 64) {
            nickForLog = nickForLog.substring(0, 64);
        }

        // The rate limit comes first, so a blocked IP is refused before any captcha work.
        // RATE_LIMITED is not in COUNTED, so refused attempts do not extend the block.
        if (rateLimited(info.ip())) {
            record(info, nickForLog, null, MailHostingRegistrationLog.Outcome.RATE_LIMITED, null);
            throw new MailHostingException(MailHostingErrorCode.REGISTRATION_RATE_LIMITED);
        }
        // A filled honeypot field is reported as CAPTCHA_INVALID, so the response does not show
        // which check caught the request.
        if (request.getWebsite() != null && !request.getWebsite().isBlank()) {
            record(info, nickForLog, null, MailHostingRegistrationLog.Outcome.HONEYPOT, null);
            throw new MailHostingException(MailHostingErrorCode.CAPTCHA_INVALID);
        }
        if (request.getCaptcha() == null) {
            record(info, nickForLog, null, MailHostingRegistrationLog.Outcome.CAPTCHA_FAILED,
                    "CAPTCHA_REQUIRED");
            throw new MailHostingException(MailHostingErrorCode.CAPTCHA_REQUIRED);
        }
        // Nothing has been persisted up to here; every rejection so far leaves only a journal row.
        if (!captcha.verify(request.getCaptcha())) {
            record(info, nickForLog, null, MailHostingRegistrationLog.Outcome.CAPTCHA_FAILED, null);
            throw new MailHostingException(MailHostingErrorCode.CAPTCHA_INVALID);
        }

        String nick = nickForLog;
        String recoveryEmail;
        String phone;
        try {
            NickRules.validate(nick, properties.reservedSet(), properties.reservedPrefixSet());
            recoveryEmail = recoveryEmail(request.getRecoveryEmail());
            phone = phone(request.getPhone());
            requireAvailable(nick);
        } catch (MailHostingException rejected) {
            record(info, nick, null, MailHostingRegistrationLog.Outcome.NICK_REJECTED,
                    rejected.code().name());
            throw rejected;
        }

        String address = address(nick);
        Date now = now();
        HostedMailbox row = HostedMailbox.builder()
                .address(address)
                .nick(nick)
                .origin(HostedMailbox.Origin.SIGNUP)
                .status(HostedMailbox.Status.PENDING)
                .recoveryEmail(recoveryEmail)
                .supportPhone(phone)
                .createdAt(now)
                .updatedAt(now)
                .build();
        try {
            // saveAndFlush makes the unique index fire here rather than at a later flush. A
            // concurrent signup for the same address loses here and is reported as NICK_TAKEN.
            row = mailboxes.saveAndFlush(row);
        } catch (DataIntegrityViolationException race) {
            record(info, nick, null, MailHostingRegistrationLog.Outcome.NICK_REJECTED,
                    MailHostingErrorCode.NICK_TAKEN.name());
            throw new MailHostingException(MailHostingErrorCode.NICK_TAKEN, race);
        }

        RegisterRequest account = new RegisterRequest();
        account.setName(request.getName().trim());
        // The new account's login is the hosted address itself.
        account.setEmail(address);
        account.setPassword(request.getPassword());
        account.setIsDarkMode(Boolean.TRUE.equals(request.getIsDarkMode()));
        account.setLang(request.getLang());
        account.setAcceptedConsents(request.getAcceptedConsents());

        SignService.RegistrationResult result;
        try {
            result = creator.create(account);
        } catch (Exception failed) {
            // The claim is handed back now so the nick does not stay reserved by a failed signup.
            mailboxes.delete(row);
            record(info, nick, null, MailHostingRegistrationLog.Outcome.REJECTED,
                    failed.getClass().getSimpleName());
            if (failed instanceof RuntimeException runtime) {
                throw runtime;
            }
            // Checked exceptions from the creator are wrapped so callers only ever see unchecked
            // ones.
            throw new IllegalStateException(failed);
        }

        User user = result.user();
        // The row is linked to the user before provisioning, because attach lists and creates
        // bridge accounts under row.getUserId().
        row.setUserId(user.getId());
        row.setUpdatedAt(now());
        row = mailboxes.save(row);

        // provision does not throw. The outcome is read from the row status: READY counts as OK,
        // anything else as MAILBOX_FAILED, and both use up the per-IP budget.
        row = provision(row, user.getName());
        // Sent after provisioning, so a mail failure here cannot affect the mailbox state.
        sendRecoveryLinkQuietly(row);
        record(info, nick, user.getId(), row.getStatus() == HostedMailbox.Status.READY
                ? MailHostingRegistrationLog.Outcome.OK
                : MailHostingRegistrationLog.Outcome.MAILBOX_FAILED, row.getLastError());
        return new Registered(result, row);
    }

    /**
     * Post-signup creation from Settings for an existing account. The account's own address becomes
     * the recovery address, already confirmed when the account is.
     */
    public HostedMailbox createForUser(User user, String rawNick, RequestInfo info) {
        requireActive();
        // At most one hosted mailbox per user.
        if (mailboxes.findByUserId(user.getId()).isPresent()) {
            throw new MailHostingException(MailHostingErrorCode.MAILBOX_ALREADY_EXISTS);
        }
        String nick = NickRules.normalize(rawNick);
        try {
            NickRules.validate(nick, properties.reservedSet(), properties.reservedPrefixSet());
            requireAvailable(nick);
        } catch (MailHostingException rejected) {
            record(info, nick, user.getId(), MailHostingRegistrationLog.Outcome.NICK_REJECTED,
                    rejected.code().name());
            throw rejected;
        }

        Date now = now();
        HostedMailbox row = HostedMailbox.builder()
                .userId(user.getId())
                .address(address(nick))
                .nick(nick)
                .origin(HostedMailbox.Origin.SETTINGS)
                .status(HostedMailbox.Status.PENDING)
                // An identity that is already on the hosted domain is never used as a recovery
                // address; otherwise losing the mailbox would also lock out account recovery.
                .recoveryEmail(isHostedAddress(user.getEmail()) ? null : lower(user.getEmail()))
                .recoveryEmailConfirmedAt(user.isConfirmed() ? now : null)
                .createdAt(now)
                .updatedAt(now)
                .build();
        try {
            row = mailboxes.saveAndFlush(row);
        } catch (DataIntegrityViolationException race) {
            // Unlike register, a lost race here is not journaled.
            throw new MailHostingException(MailHostingErrorCode.NICK_TAKEN, race);
        }

        row = provision(row, user.getName());
        record(info, nick, user.getId(), row.getStatus() == HostedMailbox.Status.READY
                ? MailHostingRegistrationLog.Outcome.SETTINGS_OK
                : MailHostingRegistrationLog.Outcome.SETTINGS_FAILED, row.getLastError());
        return row;
    }

    /** Resumes a failed provisioning; idempotent against Mailu and the bridge. */
    public HostedMailbox retry(User user, RequestInfo info) {
        requireActive();
        HostedMailbox row = mailboxes.findByUserId(user.getId())
                .orElseThrow(() -> new MailHostingException(MailHostingErrorCode.MAILBOX_NOT_FOUND));
        // A READY row is returned untouched: no new password, no journal entry.
        if (row.getStatus() == HostedMailbox.Status.READY) {
            return row;
        }
        // Each retry generates a new password and resets it on both Mailu and the bridge.
        row = provision(row, user.getName());
        record(info, row.getNick(), user.getId(), row.getStatus() == HostedMailbox.Status.READY
                ? MailHostingRegistrationLog.Outcome.RETRY_OK
                : MailHostingRegistrationLog.Outcome.RETRY_FAILED, row.getLastError());
        return row;
    }

    public Optional<HostedMailbox> find(UUID userId) {
        if (!properties.isActive()) {
            return Optional.empty();
        }
        return mailboxes.findByUserId(userId);
    }

    /**
     * Re-sends the recovery letter carrying the confirmation link, at most once per minute and
     * within the per-user and per-recipient budgets. Nothing is sent once the address is confirmed.
     */
    public void resendRecoveryCode(UUID userId) {
        requireActive();
        HostedMailbox row = mailboxes.findByUserId(userId)
                .orElseThrow(() -> new MailHostingException(MailHostingErrorCode.MAILBOX_NOT_FOUND));
        if (row.getRecoveryEmail() == null) {
            throw new MailHostingException(MailHostingErrorCode.RECOVERY_EMAIL_REQUIRED);
        }
        if (row.getRecoveryEmailConfirmedAt() != null) {
            return;
        }
        Date sent = row.getRecoveryCodeSentAt();
        // Cooldown of RECOVERY_CODE_RESEND_MS (60,000 ms): a resend 59 s after the last send is
        // refused, one at 61 s is allowed.
        if (sent != null && clock.millis() - sent.getTime() < RECOVERY_CODE_RESEND_MS) {
            throw new MailHostingException(MailHostingErrorCode.RECOVERY_CODE_TOO_OFTEN);
        }
        // The budgets are charged before sending, and they stay charged even if sendRecoveryLink
        // then fails.
        spendRecoveryMail(userId, row.getRecoveryEmail());
        sendRecoveryLink(row);
    }

    // Per-user limits one account spreading mail over many recipients; per-recipient protects a
    // mailbox someone else owns. Checked before anything is sent.
    private void spendRecoveryMail(UUID userId, String recipient) {
        // The || short-circuits: the per-recipient budget is only consulted when the per-user
        // budget admitted the request.
        if (!recoveryPerUser.tryTake(String.valueOf(userId))
                || !recoveryPerRecipient.tryTake(lower(recipient))) {
            throw new MailHostingException(MailHostingErrorCode.RECOVERY_EMAIL_TOO_OFTEN);
        }
    }

    /** Re-pointing the recovery address drops any pending confirmation and sends a fresh link. */
    public HostedMailbox changeRecoveryEmail(UUID userId, String rawEmail) {
        requireActive();
        HostedMailbox row = mailboxes.findByUserId(userId)
                .orElseThrow(() -> new MailHostingException(MailHostingErrorCode.MAILBOX_NOT_FOUND));
        String email = recoveryEmail(rawEmail);
        // Re-submitting the already confirmed address is a no-op and costs nothing. The same
        // address while still unconfirmed is charged and gets a fresh link.
        if (email.equals(row.getRecoveryEmail()) && row.getRecoveryEmailConfirmedAt() != null) {
            return row;
        }
        // Charged before sending: this endpoint would otherwise relay mail to any address.
        spendRecoveryMail(userId, email);
        row.setRecoveryEmail(email);
        row.setRecoveryEmailConfirmedAt(null);
        row.setRecoveryCodeSentAt(null); // a new address has not been mailed
        sendRecoveryLink(row);
        // Re-read because sendRecoveryLink saved the row; the in-memory row is the fallback.
        return mailboxes.findByUserId(userId).orElse(row);
    }

    /**
     * Confirms the recovery address by a code. The code must be present, unexpired and tried fewer
     * than the allowed number of times; a wrong code counts as an attempt.
     */
    public HostedMailbox confirmRecovery(UUID userId, String code) {
        requireActive();
        HostedMailbox row = mailboxes.findByUserId(userId)
                .orElseThrow(() -> new MailHostingException(MailHostingErrorCode.MAILBOX_NOT_FOUND));
        if (row.getRecoveryEmailConfirmedAt() != null) {
            return row; // already confirmed: idempotent
        }
        // A missing, expired or exhausted code all give RECOVERY_CODE_EXPIRED. After
        // RECOVERY_CODE_MAX_ATTEMPTS (5) wrong tries, even the right code is refused.
        if (row.getRecoveryCodeHash() == null
                || row.getRecoveryCodeExpiresAt() == null
                || row.getRecoveryCodeExpiresAt().getTime() < clock.millis()
                || row.getRecoveryCodeAttempts() >= RECOVERY_CODE_MAX_ATTEMPTS) {
            throw new MailHostingException(MailHostingErrorCode.RECOVERY_CODE_EXPIRED);
        }
        // Whitespace anywhere is dropped, so "12 34" and "1234" match alike. A null code is hashed
        // as the empty string and simply fails to match.
        String given = code == null ? "" : code.replaceAll("\\s", "");
        // MessageDigest.isEqual compares whole arrays without stopping at the first difference, so
        // response time does not reveal how much of the hash matched.
        if (!MessageDigest.isEqual(
                codeHash(row, given).getBytes(StandardCharsets.US_ASCII),
                row.getRecoveryCodeHash().getBytes(StandardCharsets.US_ASCII))) {
            // The failed attempt is saved before throwing, so the counter survives the exception.
            row.setRecoveryCodeAttempts(row.getRecoveryCodeAttempts() + 1);
            row.setUpdatedAt(now());
            mailboxes.save(row);
            throw new MailHostingException(MailHostingErrorCode.RECOVERY_CODE_INVALID);
        }
        // Confirmation clears the code, so a code cannot be used a second time.
        row.setRecoveryEmailConfirmedAt(now());
        row.setRecoveryCodeHash(null);
        row.setRecoveryCodeExpiresAt(null);
        row.setRecoveryCodeAttempts(0);
        row.setUpdatedAt(now());
        return mailboxes.save(row);
    }

    /**
     * Advisory recovery-address check. Like {@link #check}, the verdict is in the body, including
     * an optional {@code suggestion} for the domain.
     */
    public Map<String, Object> checkRecoveryEmail(String raw) {
        requireActive();
        String email = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("email", email);
        // 320 characters is the overall address cap, the same as recoveryEmail() enforces.
        if (!EMAIL.matcher(email).matches() || email.length() > 320) {
            out.put("valid", false);
            out.put("code", MailHostingErrorCode.RECOVERY_EMAIL_INVALID.name());
            return out;
        }
        RecoveryEmailDomains.Check check = domains.check(email);
        // Here valid means that the domain exists. A suggestion may accompany either verdict.
        out.put("valid", check.domainExists());
        out.put("domain", check.domain());
        out.put("domainExists", check.domainExists());
        if (check.suggestion() != null) {
            out.put("suggestion", check.suggestion());
        }
        if (!check.domainExists()) {
            out.put("code", MailHostingErrorCode.RECOVERY_EMAIL_DOMAIN_NOT_FOUND.name());
        }
        return out;
    }

    /**
     * Records a bounce against every mailbox still waiting to confirm this recovery address. Only
     * rows that were mailed and not yet marked are touched; the address itself is kept.
     */
    public int markRecoveryBounced(String recipient, String status, Date reportedAt) {
        if (recipient == null || recipient.isBlank()) {
            return 0;
        }
        // Lower-cased and trimmed like stored recovery addresses (see lower()), so the
        // repository's exact match finds them.
        String email = recipient.trim().toLowerCase(Locale.ROOT);
        int marked = 0;
        for (HostedMailbox row : mailboxes.findAllByRecoveryEmailAndRecoveryEmailConfirmedAtIsNull(email)) {
            Date sent = row.getRecoveryCodeSentAt();
            // Rows never mailed, or already marked, are skipped, so a repeated report counts a row
            // only once.
            if (sent == null || row.getRecoveryBouncedAt() != null) {
                continue;
            }
            // A report older than the latest send (with 60s of slack) belongs to an earlier letter;
            // a report without a timestamp is accepted.
            if (reportedAt != null && reportedAt.getTime() < sent.getTime() - RECOVERY_CODE_RESEND_MS) {
                continue;
            }
            row.setRecoveryBouncedAt(now());
            // The bounce status is kept to at most 16 characters.
            row.setRecoveryBounceStatus(status == null ? null
                    : status.length() > 16 ? status.substring(0, 16) : status);
            row.setUpdatedAt(now());
            mailboxes.save(row);
            marked++;
        }
        return marked;
    }

    public boolean isHostedAddress(String email) {
        if (properties.isActive() && email != null) {
            return lower(email).endsWith("@" + properties.getDomain());
        }
        return false;
    }

    // ---- password recovery --------------------------------------------------------------------

    /**
     * Where a password-reset mail must go for this account.
     *
     * Ordinary accounts get {@code NOT_HOSTED}. For an account whose login is the hosted mailbox,
     * the only target is a confirmed recovery address; without one the target is {@code null}.
     */
    public ResetRoute resetRoute(User user) {
        // A null user, or one whose login is not on the hosted domain, resets as an ordinary
        // account.
        if (user == null || !isHostedAddress(user.getEmail())) {
            return ResetRoute.NOT_HOSTED;
        }
        // A recovery address that is set but not yet confirmed is not a target; the route is then
        // hosted with a null target.
        return mailboxes.findByUserId(user.getId())
                .filter(row -> row.getRecoveryEmail() != null && row.getRecoveryEmailConfirmedAt() != null)
                .map(row -> new ResetRoute(true, row.getRecoveryEmail()))
                .orElse(new ResetRoute(true, null));
    }

    /** The password-reset mail itself, sent to the target decided by {@link #resetRoute}. */
    public void sendPasswordReset(User user, String target, String resetLink) {
        ReminderTexts.Letter letter = MailHostingLetters.passwordReset(
                user.getLang(), brand(), user.getEmail(), resetLink);
        // The client id uses the link's hash, so the same link always yields the same id without
        // the link itself appearing in it.
        send(target, letter, "mail-hosting-reset:" + PowCaptcha.sha256(resetLink));
    }

    /** The registration journal, newest first, limited to at least one entry. */
    public List<MailHostingRegistrationLog> journal(int limit) {
        // A limit of zero or below is raised to one.
        return journal.findAllByOrderByCreatedAtDesc(PageRequest.of(0, Math.max(1, limit)));
    }

    /** API view of a mailbox; no secret ever leaves the server. */
    public static Map<String, Object> view(HostedMailbox row) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("address", row.getAddress());
        out.put("nick", row.getNick());
        out.put("status", row.getStatus().name());
        out.put("origin", row.getOrigin().name());
        if (row.getLastError() != null) {
            out.put("lastError", row.getLastError());
        }
        out.put("mailboxAccountId", row.getMailboxAccountId());
        out.put("recoveryEmail", row.getRecoveryEmail());
        out.put("recoveryEmailConfirmed", row.getRecoveryEmailConfirmedAt() != null);
        out.put("recoveryBounced", row.getRecoveryBouncedAt() != null);
        out.put("recoveryLinkSent", row.getRecoveryCodeSentAt() != null);
        if (row.getRecoveryBounceStatus() != null) {
            out.put("recoveryBounceStatus", row.getRecoveryBounceStatus());
        }
        out.put("phone", row.getSupportPhone());
        return out;
    }

    public String clientIp(HttpServletRequest request) {
        return ClientIpResolver.resolve(request);
    }

    /** Result of a registration: the created account and its hosted mailbox. */
    public record Registered(SignService.RegistrationResult result, HostedMailbox mailbox) {}

    /** Creates the account behind a hosted mailbox; supplied by the caller of {@link #register}. */
    @FunctionalInterface
    public interface AccountCreator {
        SignService.RegistrationResult create(RegisterRequest request) throws Exception;
    }

    /** Connection metadata for the journal; the controller fills it, services stay servlet-free. */
    public record RequestInfo(String ip, String userAgent) {}

    // ---- provisioning -------------------------------------------------------------------------

    /**
     * How a password reset is delivered: {@code hosted} tells whether the account's login is a
     * hosted address; {@code target} is the recovery address, {@code null} meaning there is nowhere
     * to send the mail.
     */
    public record ResetRoute(boolean hosted, String target) {
        static final ResetRoute NOT_HOSTED = new ResetRoute(false, null);
    }

    /**
     * Ensures the Mailu alias and the bridge account exist with a freshly generated password, then
     * sends the welcome mail once. Never throws — failure is recorded as state on the row.
     */
    HostedMailbox provision(HostedMailbox row, String displayName) {
        // Attempts are counted whether or not this run succeeds.
        row.setAttempts(row.getAttempts() + 1);
        try {
            // The password is never stored. The bridge can only know it if Mailu is set to the
            // same value in this run, which is why every path below sets it.
            String password = newMailboxPassword();
            if (!row.isMailuCreated()) {
                try {
                    mailu.create(row.getAddress(), password, displayName, marker(row));
                } catch (MailuClient.MailuException e) {
                    // Only a CONFLICT can be resumed; any other Mailu error fails the attempt.
                    if (e.kind() != MailuClient.MailuException.Kind.CONFLICT) {
                        throw e;
                    }
                    // Resume only when the alias is provably ours — the marker binds it to this row.
                    String comment = mailu.find(row.getAddress())
                            .map(MailuClient.MailuUser::comment)
                            .orElse(null);
                    // No alias found gives a null comment, which never equals the marker, so the
                    // address is reported as taken.
                    if (!marker(row).equals(comment)) {
                        return fail(row, "MAILU_ADDRESS_TAKEN");
                    }
                    // Taking over an existing alias resets its password to the new one.
                    mailu.setPassword(row.getAddress(), password);
                }
                // Saved before attaching, so if the bridge step fails the next retry skips Mailu
                // create and only resets the password.
                row.setMailuCreated(true);
                row.setStatus(HostedMailbox.Status.CREATED);
                row.setUpdatedAt(now());
                row = mailboxes.save(row);
            } else {
                mailu.setPassword(row.getAddress(), password); // resume: the alias exists, the secret is reset
            }

            MailboxAccount account = attach(row, password, displayName);
            row.setMailboxAccountId(account.getId());
            row.setStatus(HostedMailbox.Status.READY);
            row.setLastError(null);
            // readyAt keeps the time of the first success across retries.
            if (row.getReadyAt() == null) {
                row.setReadyAt(now());
            }
            row.setUpdatedAt(now());
            row = mailboxes.save(row);
            // The welcome mail goes out only after READY is saved, and its failure cannot change
            // the status.
            sendWelcomeQuietly(row, displayName);
            return row;
        } catch (MailuClient.MailuException e) {
            // A null message becomes "ERROR" in fail().
            return fail(row, e.getMessage());
        } catch (MailboxException e) {
            return fail(row, "ATTACH_" + e.code().name());
        } catch (RuntimeException e) {
            // Only the exception class is logged or stored, never its message.
            log.warn("mail hosting: provisioning failed: {}", e.getClass().getSimpleName());
            return fail(row, "ERROR_" + e.getClass().getSimpleName());
        }
    }

    private MailboxAccount attach(HostedMailbox row, String password, String displayName) {
        // An existing bridge account is matched by address ignoring case and updated rather than
        // duplicated. IMAP uses implicit TLS, SMTP uses STARTTLS.
        Optional<MailboxAccount> existing = accounts.list(row.getUserId()).stream()
                .filter(a -> row.getAddress().equalsIgnoreCase(a.getEmail()))
                .findFirst();
        if (existing.isPresent()) {
            return accounts.update(row.getUserId(), existing.get().getId(),
                    new MailboxRequests.Update(null, null, null, password,
                            properties.getImapHost(), properties.getImapPort(), MailboxTlsMode.TLS,
                            properties.getSmtpHost(), properties.getSmtpPort(), MailboxTlsMode.STARTTLS, null));
        }
        return accounts.create(row.getUserId(), new MailboxRequests.Connection(
                row.getAddress(), displayName, MailboxProvider.IMAP_SMTP, MailboxAuthType.PASSWORD,
                row.getAddress(), password,
                properties.getImapHost(), properties.getImapPort(), MailboxTlsMode.TLS,
                properties.getSmtpHost(), properties.getSmtpPort(), MailboxTlsMode.STARTTLS, null));
    }

    private HostedMailbox fail(HostedMailbox row, String reason) {
        row.setStatus(HostedMailbox.Status.FAILED);
        // The reason is stored with at most 96 characters; null becomes "ERROR".
        row.setLastError(reason == null ? "ERROR"
                : reason.length() > 96 ? reason.substring(0, 96) : reason);
        row.setUpdatedAt(now());
        log.warn("mail hosting: mailbox {} not ready: {}", row.getId(), row.getLastError());
        return mailboxes.save(row);
    }

    /**
     * The welcome letter can never undo a created mailbox, so nothing here may escape as an
     * exception. The client id carries the row id.
     */
    private void sendWelcomeQuietly(HostedMailbox row, String displayName) {
        // Sent at most once across retries; the stamp is set only after the letter was enqueued.
        if (row.getWelcomeSentAt() != null) {
            return;
        }
        try {
            ReminderTexts.Letter letter = MailHostingLetters.welcome(langOf(row), brand(),
                    displayName, row.getAddress(), properties.getStartUrl(), stores());
            send(row.getAddress(), letter, "mail-hosting-welcome:" + row.getId());
            row.setWelcomeSentAt(now());
            mailboxes.save(row);
        } catch (RuntimeException e) {
            log.warn("mail hosting: welcome not queued: {}", e.getClass().getSimpleName());
        }
    }

    /**
     * Sends the recovery letter when an unconfirmed recovery address is set. Same swallow-and-log as
     * the welcome letter: registration has already created the mailbox, and the link can be resent.
     */
    private void sendRecoveryLinkQuietly(HostedMailbox row) {
        if (row.getRecoveryEmail() == null || row.getRecoveryEmailConfirmedAt() != null) {
            return;
        }
        try {
            sendRecoveryLink(row);
        } catch (RuntimeException e) {
            log.warn("mail hosting: recovery link not queued: {}", e.getClass().getSimpleName());
        }
    }

    /**
     * Mails the confirmation link to the recovery address, replacing the previous one (only the
     * newest works). Only the token's hash is stored; the send time is stamped before the mail
     * leaves and any earlier bounce mark is cleared.
     */
    private void sendRecoveryLink(HostedMailbox row) {
        // 32 random bytes give 43 URL-safe characters without padding, well inside the
        // 200-character cap in confirmRecoveryLink.
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);

        Date now = now();
        // Only the hash is stored. Overwriting it makes any earlier link unusable.
        row.setRecoveryLinkHash(PowCaptcha.sha256(token));
        row.setRecoveryLinkExpiresAt(new Date(now.getTime() + RECOVERY_LINK_TTL_MS));
        // The address snapshot lets confirmRecoveryLink refuse a link once the recovery address
        // has changed.
        row.setRecoveryLinkEmail(row.getRecoveryEmail());
        // This send time drives both the resend cooldown and bounce matching.
        row.setRecoveryCodeSentAt(now);
        row.setRecoveryBouncedAt(null);
        row.setRecoveryBounceStatus(null);
        row.setUpdatedAt(now);
        // Saved before enqueueing, so a mailed link always has its hash on the row.
        mailboxes.save(row);

        String link = properties.getPublicBaseUrl() + "/v1/register/mailbox/recovery/verify"
                + "?token=" + token;
        ReminderTexts.Letter letter = MailHostingLetters.recoveryLink(
                langOf(row), brand(), row.getAddress(), link);
        // The send time in the client id keeps every resend distinct.
        send(row.getRecoveryEmail(), letter, "mail-hosting-recovery:" + row.getId() + ":" + now.getTime());
    }

    // Optional: injected by setter when an AccountMailer bean exists.
    private AccountMailer accountMailer;

    /**
     * Optional dependency; without it, brand() and stores() fall back to defaults.
     */
    @Autowired(required = false)
    void setAccountMailer(com.eldanix.accountmail.AccountMailer accountMailer) {
        this.accountMailer = accountMailer;
    }

    private SendLinkMail.Brand brand() {
        SendLinkMail.Brand b = accountMailer == null ? null : accountMailer.brand();
        // Without an absolute app base the letters link to the public base URL instead.
        if (b == null || !b.appBase().startsWith("http")) {
            // The fallback brand keeps the mailer's name and logo when there is one, otherwise
            // "Layers" with no logo. A missing base URL becomes "".
            String base = properties.getPublicBaseUrl();
            return new SendLinkMail.Brand(b == null ? "Layers" : b.name(),
                    b == null ? null : b.logoUrl(), base == null ? "" : base);
        }
        return b;
    }

    private java.util.Map<String, String> stores() {
        // An empty map when there is no mailer.
        return accountMailer == null ? java.util.Map.of() : accountMailer.storeLinks();
    }

    /** The stored locale of the mailbox's account, or none. */
    private String langOf(HostedMailbox row) {
        if (row == null || row.getUserId() == null) {
            return null;
        }
        try {
            // A failed lookup yields no locale instead of failing the letter.
            return users.findById(row.getUserId()).map(User::getLang).orElse(null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void send(String to, ReminderTexts.Letter letter, String clientId) {
        mail.enqueueLetter(to, letter.subject(), letter.html(), letter.text(),
                letter.fromName(), null, null, clientId);
    }

    // ---- recovery confirmation by link --------------------------------------------------------

    /** Outcome of opening the recovery link. */
    public enum LinkOutcome { CONFIRMED, INVALID }

    /**
     * Confirms a recovery address by the link the letter carries. The link only confirms while it
     * is fresh and the recovery address is still the one it was sent to.
     */
    public LinkOutcome confirmRecoveryLink(String token) {
        // Oversized tokens are refused before hashing or any lookup.
        if (!properties.isActive() || token == null || token.isBlank() || token.length() > 200) {
            return LinkOutcome.INVALID;
        }
        // Trimmed before hashing; a mailed token never contains whitespace.
        HostedMailbox row = mailboxes.findByRecoveryLinkHash(PowCaptcha.sha256(token.trim()))
                .orElse(null);
        if (row == null) {
            return LinkOutcome.INVALID;
        }
        boolean fresh = row.getRecoveryLinkExpiresAt() != null
                && row.getRecoveryLinkExpiresAt().getTime() >= clock.millis();
        boolean sameAddress = row.getRecoveryEmail() != null
                && row.getRecoveryEmail().equals(row.getRecoveryLinkEmail());
        // Spend the token either way: a used or refuted link stays dead.
        row.setRecoveryLinkHash(null);
        row.setRecoveryLinkExpiresAt(null);
        row.setRecoveryLinkEmail(null);
        row.setUpdatedAt(now());
        if (fresh && sameAddress) {
            row.setRecoveryEmailConfirmedAt(now());
            row.setRecoveryCodeHash(null); // an old code must not outlive the confirmation
            row.setRecoveryCodeExpiresAt(null);
            row.setRecoveryCodeAttempts(0);
            mailboxes.save(row);
            return LinkOutcome.CONFIRMED;
        }
        mailboxes.save(row);
        return LinkOutcome.INVALID;
    }

    /** Hash of a recovery code, keyed with the row id. */
    private static String codeHash(HostedMailbox row, String code) {
        // Keyed with the row id, so the same code on two rows gives different hashes.
        return PowCaptcha.sha256(row.getId() + ":" + code);
    }

    // ---- validation ---------------------------------------------------------------------------

    private void requireAvailable(String nick) {
        String address = address(nick);
        if (takenLocally(address)) {
            throw new MailHostingException(MailHostingErrorCode.NICK_TAKEN);
        }
        try {
            if (mailu.exists(address)) {
                throw new MailHostingException(MailHostingErrorCode.NICK_TAKEN);
            }
        } catch (MailuClient.MailuException e) {
            // Mailu being momentarily unreachable must not stop registration; the unique index and
            // Mailu's own alias uniqueness still arbitrate at create time.
        }
    }

    /** Taken when a hosted mailbox or any existing account already uses the address. */
    private boolean takenLocally(String address) {
        // Any existing account with this address blocks it, ignoring case.
        return mailboxes.findByAddress(address).isPresent()
                || !users.findAllByEmailIgnoreCaseOrdered(address).isEmpty();
    }

    /** Per-IP hourly and daily budgets, derived from the journal. */
    private boolean rateLimited(String ip) {
        // Without an IP, no per-IP limit applies.
        if (ip == null || ip.isBlank()) {
            return false;
        }
        long now = clock.millis();
        // Windows of 3,600,000 ms (hour) and 86,400,000 ms (day). Only OK and MAILBOX_FAILED rows
        // count.
        if (journal.countByClientIpAndOutcomeInAndCreatedAtAfter(ip, COUNTED, new Date(now - 3_600_000L))
                >= properties.getRegistrationsPerHour()) {
            return true;
        }
        return journal.countByClientIpAndOutcomeInAndCreatedAtAfter(ip, COUNTED, new Date(now - 86_400_000L))
                >= properties.getRegistrationsPerDay();
    }

    private void record(RequestInfo info, String nick, UUID userId,
                        MailHostingRegistrationLog.Outcome outcome, String reason) {
        try {
            String agent = info == null ? null : info.userAgent();
            // Field caps: user agent 255, nick 64, reason 96 characters.
            if (agent != null && agent.length() > 255) {
                agent = agent.substring(0, 255);
            }
            journal.save(MailHostingRegistrationLog.builder()
                    .createdAt(now())
                    .clientIp(info == null ? null : info.ip())
                    .nick(nick == null ? null : (nick.length() > 64 ? nick.substring(0, 64) : nick))
                    .userId(userId)
                    .outcome(outcome)
                    .reason(reason == null ? null
                            : (reason.length() > 96 ? reason.substring(0, 96) : reason))
                    .userAgent(agent)
                    .build());
        } catch (RuntimeException e) {
            // The journal is evidence, not a gate; losing a row must never fail a registration.
            log.warn("mail hosting: journal write failed: {}", e.getClass().getSimpleName());
        }
    }

    private String recoveryEmail(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new MailHostingException(MailHostingErrorCode.RECOVERY_EMAIL_REQUIRED);
        }
        String email = lower(raw);
        if (email.length() > 320 || !EMAIL.matcher(email).matches()) {
            throw new MailHostingException(MailHostingErrorCode.RECOVERY_EMAIL_INVALID);
        }
        // A hosted-domain address cannot recover the hosted mailbox itself.
        if (email.endsWith("@" + properties.getDomain())) {
            throw new MailHostingException(MailHostingErrorCode.RECOVERY_EMAIL_SAME_DOMAIN);
        }
        // A domain that does not resolve will never receive the recovery letter, so the address is
        // rejected now.
        if (!domains.exists(RecoveryEmailDomains.domainOf(email))) {
            throw new MailHostingException(MailHostingErrorCode.RECOVERY_EMAIL_DOMAIN_NOT_FOUND);
        }
        return email;
    }

    /** Optional fallback; blank is accepted as "none". */
    private static String phone(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        // Stored without separators so the value is canonical regardless of how the user typed it;
        // the leading '+' is kept.
        String digits = trimmed.replaceAll("[\\s()\\-]", "");
        if (!digits.matches("^\\+?[0-9]{7,15}$")) {
            throw new MailHostingException(MailHostingErrorCode.RECOVERY_PHONE_INVALID);
        }
        return digits;
    }

    private String address(String nick) {
        return nick + "@" + properties.getDomain();
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static final Pattern EMAIL =
            Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private static final long RECOVERY_CODE_RESEND_MS = 60_000L;
    private static final int RECOVERY_CODE_MAX_ATTEMPTS = 5;

    private final SecureRandom random = new SecureRandom();

    // Recovery mails per user and per recipient address, each per hour.
    private final RequestBudget recoveryPerUser;
    private final RequestBudget recoveryPerRecipient;

    /** The Mailu comment that binds an alias to this row. */
    private static String marker(HostedMailbox row) {
        return MARKER_PREFIX + row.getId();
    }

    private String newMailboxPassword() {
        // 24 bytes encode to exactly 32 URL-safe characters, so no padding is needed.
        byte[] bytes = new byte[24]; // 192 bits
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void requireActive() {
        if (!properties.isActive()) {
            throw new MailHostingException(MailHostingErrorCode.MAIL_HOSTING_DISABLED);
        }
    }

    private Date now() {
        return new Date(clock.millis());
    }

    /**
     * Trims as well as lower-cases; null stays null.
     */
    private static String lower(String value) {
        return value == null ? null : value.trim().toLowerCase(Locale.ROOT);
    }
}
