/*
 * Builds the SignStartService bean by adapting the user repository, passwordless registration,
 * Drive copy, mailer and analytics beans into the account lookup and callbacks its constructor
 * takes. It then registers the finished service with the envelope service as its completion
 * listener. Failures to create an account, copy the PDF or send mail reach callers as
 * SignStartService.Rejected with a status and an error code, while telemetry failures are dropped.
 * The mailer and analytics beans are looked up through ObjectProvider on each use, so the service
 * starts even when either bean is absent.
 */
package com.eldanix.sendlink.start;

import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.guesttemplates.GuestTemplateCopyService;
import com.eldanix.model.User;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkService;
import com.eldanix.sendlink.envelope.SignEnvelopeService;
import com.eldanix.service.ProductAnalyticsService;
import com.eldanix.service.SignService;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Clock;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Wires the "sign your own document" service: accounts are found or created as passwordless
 * users from the sender's e-mail, the PDF is copied into the sender's Drive, codes are mailed
 * and telemetry is recorded when available.
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
public class SignStartConfig {

    /**
     * SignService is injected as a lazy proxy, so the real bean is resolved only on the first
     * create call.
     */
    @Bean
    SignStartService signStartService(JdbcTemplate jdbc,
                                      SignEnvelopeService envelopes,
                                      UserRepository users,
                                      @Lazy SignService sign,
                                      GuestTemplateCopyService copies,
                                      ObjectProvider<ReminderMailer> mail,
                                      ObjectProvider<ProductAnalyticsService> analytics) {
        SignStartService.Accounts accounts = new SignStartService.Accounts() {
            @Override
            public Optional<SignStartService.Account> findByEmail(String email) {
                // The address is lower-cased with Locale.ROOT and only the first user in the
                // repository's ordering is used; no match gives an empty Optional.
                return users.findAllByEmailIgnoreCaseOrdered(email.toLowerCase(Locale.ROOT))
                        .stream().findFirst().map(SignStartConfig::account);
            }

            @Override
            public SignStartService.Account create(String email, String lang, String name) {
                try {
                    // RequestContextHolder returns null on a thread with no bound request, so the
                    // pattern match fails and registration gets a null request instead of
                    // throwing.
                    HttpServletRequest http = RequestContextHolder.getRequestAttributes()
                            instanceof ServletRequestAttributes a ? a.getRequest() : null;
                    User u = sign.registerPasswordlessUser(email, lang, "sign-start",
                            null, "sign-start", null, name, false, http);
                    return account(u);
                } catch (Exception e) {
                    throw new SignStartService.Rejected(503, "ERR_SIGN_START_ACCOUNT");
                }
            }
        };
        SignStartService service = new SignStartService(jdbc, envelopes, accounts,
                (userId, fileName, mediaType, bytes) -> {
                    try {
                        return copies.copyFile(userId, fileName, mediaType, bytes).attachmentId();
                    } catch (Exception e) {
                        throw driveFailure(userId, e);
                    }
                },
                (to, subject, html, text) -> {
                    // Because the mailer is looked up per send, a missing mailer fails only the
                    // send that needs it, with 503 and ERR_SIGN_START_MAIL.
                    ReminderMailer m = mail.getIfAvailable();
                    if (m == null) throw new SignStartService.Rejected(503, "ERR_SIGN_START_MAIL");
                    m.send(to, subject, html, text, SendLinkService.untracked(Map.of()));
                },
                (type, data, sid) -> {
                    // With no analytics bean the event is skipped silently, and any
                    // RuntimeException while recording is swallowed so telemetry never fails the
                    // calling step.
                    ProductAnalyticsService a = analytics.getIfAvailable();
                    if (a == null) return;
                    try {
                        long now = System.currentTimeMillis();
                        TelemetryEventDTO e = new TelemetryEventDTO();
                        e.setType(type);
                        e.setTsMs(now);
                        e.setReceivedAtMs(now);
                        e.setServer(true);
                        e.setData(data);
                        a.recordTelemetryEvents(null, null, sid, List.of(e));
                    } catch (RuntimeException ignored) {
                        // telemetry is best-effort
                    }
                },
                Clock.systemUTC());
        // Let the sign-start service know when an envelope is completed.
        envelopes.setOnCompleted(service::completed);
        // The listener is registered only after the constructor returns, because
        // service::completed needs the built instance, so completions reach the same object Spring
        // publishes.
        return service;
    }

    private static final Logger log =
            LoggerFactory.getLogger(SignStartConfig.class);

    /**
     * Turns a Drive-copy failure into a stable error code.
     */
    static SignStartService.Rejected driveFailure(UUID userId, Exception e) {
        // Expected capacity failures log only the message as a warning: no disk gives 409 with
        // ERR_SIGN_START_NO_DISK, and a storage limit gives 507.
        if (e instanceof GuestTemplateCopyService.NoDiskException) {
            log.warn("sign-start: no disk for user {}: {}", userId, e.getMessage());
            return new SignStartService.Rejected(409, "ERR_SIGN_START_NO_DISK");
        }
        if (e instanceof StorageLimitExceededException) {
            log.warn("sign-start: storage limit for user {}: {}", userId, e.getMessage());
            return new SignStartService.Rejected(507, "ERR_SIGN_START_STORAGE_LIMIT");
        }
        // SLF4J treats the trailing exception argument as the throwable, so its stack trace is
        // logged before the caller gets 507 with ERR_SIGN_START_DRIVE.
        log.error("sign-start: saving the PDF to the sender's Drive failed, user {}", userId, e);
        return new SignStartService.Rejected(507, "ERR_SIGN_START_DRIVE");
    }

    /**
     * Falls back to first and last name joined by a space and trimmed: with a blank display name,
     * first name Ana and a null last name, the name is Ana. If all three are null, the single
     * space trims to empty and the account gets a null name.
     */
    private static SignStartService.Account account(User u) {
        String name = u.getDisplayName();
        if (name == null || name.isBlank()) name = ((u.getFirstName() == null ? "" : u.getFirstName())
                + " " + (u.getLastName() == null ? "" : u.getLastName())).trim();
        return new SignStartService.Account(u.getId(), name.isBlank() ? null : name, u.getEmail());
    }
}
