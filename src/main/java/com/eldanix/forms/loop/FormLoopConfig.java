/*
 * Wires the form loop into Spring. FormLoop gets suppliers that look up analytics, owner notices
 * and a transaction manager through ObjectProvider each time they are called, so a missing bean
 * turns that step into a no-op instead of failing startup. The server-profile owner notices and
 * respondent copy read form context through the shared static JDBC lookups below and resolve their
 * mail services only when a letter is sent. When no mail bean exists, a sender throws
 * IllegalStateException and the consuming class deals with the failure. The scheduled sweep job is
 * registered only when a FormOwnerNotices bean exists.
 */
package com.eldanix.forms.loop;

import com.eldanix.model.User;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.sendlink.SendLinkService;
import com.eldanix.service.EmailNotificationService;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Wiring for the form loop:
 *
 * <ul>
 *   <li>{@link #formLoop} — lazy-aware ({@link ObjectProvider}): with no bean present, the emit sites are no-ops;</li>
 *   <li>{@link #formOwnerNotices} — server profile + its own kill switch: the owner notices;</li>
 *   <li>{@link #formRespondentCopy} — server profile: the respondent copy over the reminder mailer + suppression check.</li>
 * </ul>
 */
@Configuration
public class FormLoopConfig {

    /** Owner resolution over our own store (forms.created_by); handlers run in a new transaction when a manager exists. */
    @Bean
    FormLoop formLoop(JdbcTemplate jdbc, ObjectProvider<SendLinkAnalytics> analytics,
            ObjectProvider<FormOwnerNotices> notices, ObjectProvider<PlatformTransactionManager> txManager) {
        // The method references call getIfAvailable on every get(), so analytics or notice beans
        // that are absent at that moment return null and FormLoop skips that part of the handling.
        return new FormLoop(analytics::getIfAvailable, notices::getIfAvailable, formId -> ownerOf(jdbc, formId),
                () -> {
                    // Returning null makes FormLoop run its handler directly, with no transaction
                    // of its own.
                    var tm = txManager.getIfAvailable();
                    if (tm == null) {
                        return null;
                    }
                    var t = new TransactionTemplate(tm);
                    // REQUIRES_NEW starts a fresh transaction and suspends any current one, so the
                    // handler's database work never joins the submit transaction that fired the
                    // event.
                    t.setPropagationBehavior(org.springframework.transaction.TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                    return t;
                });
    }

    static Optional<UUID> ownerOf(JdbcTemplate jdbc, UUID formId) {
        // The form id is bound as a string, and an unknown id gives an empty list rather than an
        // exception.
        List<String> rows = jdbc.queryForList("SELECT created_by FROM forms WHERE id = ?", String.class, formId.toString());
        // Null or blank created_by values are skipped and the first usable row wins. A value that
        // is not a UUID makes UUID.fromString throw, and that exception reaches the caller.
        return rows.stream().filter(s -> s != null && !s.isBlank()).findFirst().map(s -> UUID.fromString(s.trim()));
    }

    /** Form context for the owner notices + respondent copy (empty once deleted). */
    static Optional<FormOwnerNotices.FormInfo> formInfo(JdbcTemplate jdbc, UUID formId) {
        // The is_deleted filter makes a soft-deleted form look absent, so notices and copies for
        // it see an empty Optional.
        return jdbc.query(
                        "SELECT created_by, name, root_id, ui_config, public_config FROM forms WHERE id = ? AND is_deleted = FALSE",
                        (rs, i) -> {
                            String owner = rs.getString("created_by");
                            String root = rs.getString("root_id");
                            // A blank owner becomes null and root_id is trimmed. ui_config and
                            // public_config are passed on as raw strings for the consumers to
                            // parse.
                            return new FormOwnerNotices.FormInfo(
                                    owner == null || owner.isBlank() ? null : UUID.fromString(owner.trim()),
                                    rs.getString("name"),
                                    root == null ? null : root.trim(),
                                    rs.getString("ui_config"),
                                    rs.getString("public_config"));
                        },
                        formId.toString())
                .stream().findFirst();
    }

    /** The owner notices, mailed through the email notification queue. */
    @Bean
    @Profile("server")
    @ConditionalOnProperty(name = "layers.forms.owner-notice.enabled", havingValue = "true", matchIfMissing = true)
    FormOwnerNotices formOwnerNotices(JdbcTemplate jdbc, UserRepository users, ObjectProvider<EmailNotificationService> email,
                                      @Value("${layers.forms.owner-notice.min-interval:PT10M}") Duration minInterval,
                                      @Value("${layers.forms.app-base-url:${layers.send-link.app-base-url:${layers.public-url:http://localhost:3000}}}") String appBase,
                                      ObjectProvider<SendLinkMail.Brand> brand) {
        FormOwnerNotices n = new FormOwnerNotices(jdbc,
                id -> formInfo(jdbc, id),
                userId -> users.findById(userId).map(u -> new FormOwnerNotices.Owner(u.getEmail(), lang(u))),
                (to, letter, clientId) -> {
                    // The queue is resolved when each letter is sent. Throwing when it is absent
                    // lets FormOwnerNotices see the send as failed rather than silently dropped.
                    var mail = email.getIfAvailable();
                    if (mail == null) {
                        throw new IllegalStateException("no mail queue");
                    }
                    mail.enqueueLetter(to, letter.subject(), letter.html(), letter.text(),
                            letter.fromName(), letter.replyTo(), letter.unsubscribeUrl(), clientId);
                },
                Clock.systemUTC(), appBase, minInterval);
        // The brand is set after construction and may be null when no brand bean is defined.
        n.setBrand(brand.getIfAvailable());
        return n;
    }

    /** The respondent copy over the reminder mailer, skipping suppressed addresses. */
    @Bean
    @Profile("server")
    FormRespondentCopy formRespondentCopy(JdbcTemplate jdbc, ObjectProvider<ReminderMailer> mailer,
                                          ObjectProvider<SendLinkService> sendLinks,
                                          ObjectProvider<SendLinkMail.Brand> brand) {
        return new FormRespondentCopy(jdbc,
                id -> formInfo(jdbc, id),
                (to, subject, html, text, headers) -> {
                    // As with the owner notices, the mailer is looked up per send and its absence
                    // is reported by throwing.
                    var m = mailer.getIfAvailable();
                    if (m == null) {
                        throw new IllegalStateException("MAIL_UNAVAILABLE");
                    }
                    m.send(to, subject, html, text, headers);
                },
                email -> {
                    // With no SendLinkService, no address counts as suppressed, so a missing
                    // service never blocks a copy on its own.
                    var svc = sendLinks.getIfAvailable();
                    return svc != null && svc.isSuppressed(email);
                },
                email -> {
                    var svc = sendLinks.getIfAvailable();
                    if (svc == null) {
                        // The unsubscribe link needs both the service's base URL and its token, so
                        // without the service no link can be built and the send fails.
                        throw new IllegalStateException("SEND_LINK_UNAVAILABLE");
                    }
                    return svc.appBase() + "/v1/public/send-links/unsubscribe?t=" + svc.unsubscribeToken(email);
                },
                brand.getIfAvailable(),
                Clock.systemUTC());
    }

    private static String lang(User u) {
        try {
            // A user without a language falls back to "en". The catch gives the same default if
            // reading the language throws.
            return Optional.ofNullable(u.getLang()).orElse("en");
        } catch (RuntimeException e) {
            return "en";
        }
    }

    /** Runs the owner notice sweep every minute. */
    @Bean
    @Lazy(false)
    @Profile("server")
    @ConditionalOnBean(FormOwnerNotices.class)
    FormOwnerNoticeJob formOwnerNoticeJob(FormOwnerNotices notices) {
        return new FormOwnerNoticeJob(notices);
    }

    /** Thin scheduled carrier — a failed tick is logged, never rethrown. */
    public static class FormOwnerNoticeJob {
        private static final Logger log = LoggerFactory.getLogger(FormOwnerNoticeJob.class);
        private final FormOwnerNotices notices;

        public FormOwnerNoticeJob(FormOwnerNotices notices) {
            this.notices = notices;
        }

        /**
         * The first sweep runs two minutes after startup. Each later sweep starts one minute after
         * the previous one finishes, so sweeps never overlap.
         */
        @Scheduled(initialDelayString = "PT2M", fixedDelayString = "PT1M")
        public void run() {
            try {
                // tick returns how many notices went out, and only minutes that sent something are
                // logged.
                int n = notices.tick();
                if (n > 0) {
                    log.info("form owner notices sent={}", n);
                }
            } catch (RuntimeException e) {
                // Because the exception is swallowed here, the scheduler keeps the job and the
                // next sweep still runs after the usual delay.
                log.warn("form owner notices tick failed: {}", e.toString());
            }
        }
    }
}
