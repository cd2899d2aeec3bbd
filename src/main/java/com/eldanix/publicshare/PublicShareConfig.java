/*
 * Builds the public share-link beans under the server profile when the feature property is on. The
 * store feeds the service, the reminders and the sweeper. The reminders are also injected into the
 * service and driven by the hourly job. Drafts and mail are looked up through ObjectProvider on
 * each call, so a missing bean fails only that call. Analytics and first-touch are resolved once,
 * when the bean is created. The service and the reminders both pass their landing base through
 * nodeLanding, so both build public links against the same base.
 */
package com.eldanix.publicshare;

import com.eldanix.ai.assistant.AssistantSecretCrypto;
import com.eldanix.guestdraft.GuestDraftService;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.service.ProductAnalyticsService;

import java.time.Clock;
import java.time.Instant;
import java.util.Locale;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Public share-link wiring, active on the server profile when layers.public-share.enabled
 * is true: the store, the service (bound to guest drafts and analytics when those are
 * present), the client list, reminders, the expiry sweeper and the reminder job.
 */
@org.springframework.context.annotation.Configuration
@org.springframework.context.annotation.Profile("server")
@org.springframework.boot.autoconfigure.condition.ConditionalOnProperty(
        name = "layers.public-share.enabled", havingValue = "true")
public class PublicShareConfig {

    @Bean
    PublicShareStore publicShareStore(JdbcTemplate jdbc) {
        return new PublicShareStore(jdbc);
    }

    @Bean
    PublicShareService publicShareService(PublicShareStore store,
            PublicShareReminders reminders,
            ObjectProvider<GuestDraftService> drafts,
            ObjectProvider<ProductAnalyticsService> analytics,
            ObjectProvider<ReminderMailer> mail,
            com.eldanix.repository.UserRepository users,
            // App-side base for links that open something (drafts/clients), landing
            // for public share pages — see nodeLanding.
            @Value("${layers.public-share.app-base-url:${layers.guest-templates.public-base-url:https://app.layers.md}}")
            String appBase,
            @Value("${layers.public-share.landing-base-url:https://layers.md}")
            String landingBase,
            @Value("${layers.public-share.live-cap-bytes:2147483648}") long liveCapBytes,
            @Value("${server.saas:false}") boolean saas,
            ObjectProvider<com.eldanix.analytics.FirstTouch> firstTouch) {
        // Rewritten before use. For example, with saas false and an app base set, the default
        // landing base matches the pattern in nodeLanding and is replaced by appBase.
        landingBase = nodeLanding(landingBase, appBase, saas);
        // Source the draft's original bytes and real file name
        PublicShareService.Drafts source = (id, token) -> {
            // Resolved per call rather than at startup. If no draft service exists, sharing a
            // draft fails with a 404 instead of the whole context failing to start.
            GuestDraftService d = drafts.getIfAvailable();
            if (d == null) {
                throw new PublicShareService.Rejected(404, "ERR_DRAFT_NOT_FOUND");
            }
            try {
                // open checks the id and token pair. A draft rejection is re-thrown as the share
                // rejection with the same status and code, so the controller renders it through
                // its normal error path.
                GuestDraftService.Draft draft = d.open(id, token);
                return new PublicShareService.DraftFile(
                        draft.fileName(), draft.ext(), draft.content());
            } catch (GuestDraftService.Rejected e) {
                throw new PublicShareService.Rejected(e.status, e.code);
            }
        };
        // Analytics is taken once here and may be null when no such bean exists.
        PublicShareService service = new PublicShareService(store, source,
                analytics.getIfAvailable(), Clock.systemUTC(), appBase, landingBase,
                liveCapBytes);
        // Wired after construction, so the service must tolerate calls made before this setter
        // runs.
        service.setReminders(reminders);
        // Reply relay: the recipient's Agree/Question/Disagree email goes to the sender.
        service.setReplies((to, subject, html, text, headers) -> {
            // The mailer is looked up per message. Without one, the relay throws MAIL_UNAVAILABLE
            // at send time rather than at startup.
            ReminderMailer m = mail.getIfAvailable();
            if (m == null) {
                throw new IllegalStateException("MAIL_UNAVAILABLE");
            }
            m.send(to, subject, html, text, headers);
        }, userId -> users.findById(userId)
                .map(com.eldanix.model.User::getEmail));
        // May set null when no first-touch bean is present.
        service.setFirstTouch(firstTouch.getIfAvailable());
        return service;
    }

    /**
     * Gets only the app base. Unlike the service and the reminders, no landing base is passed here
     * or run through nodeLanding.
     */
    @Bean
    ClientListService clientListService(PublicShareService shares, JdbcTemplate jdbc,
            ObjectProvider<ReminderMailer> mail,
            com.eldanix.repository.UserRepository users,
            @Value("${layers.public-share.app-base-url:${layers.guest-templates.public-base-url:https://app.layers.md}}")
            String appBase) {
        // Account resolver: display name falls back to first + last name
        return new ClientListService(shares, jdbc,
                id -> users.findById(id).map(u -> {
                    // Name fallback example: display name blank, first "Ann", last null gives "Ann
                    // " and then "Ann" after trim. With both parts null the result is "", which
                    // becomes a null account name.
                    String name = u.getDisplayName();
                    if (name == null || name.isBlank()) {
                        name = ((u.getFirstName() == null ? "" : u.getFirstName()) + " "
                                + (u.getLastName() == null ? "" : u.getLastName())).trim();
                    }
                    return new ClientListService.Account(u.getEmail(), u.isConfirmed(),
                            name.isBlank() ? null : name);
                }),
                (to, subject, html, text, headers) -> {
                    // Same per-call mailer lookup as the reply relay: a missing mailer fails the
                    // send, not the bean.
                    ReminderMailer m = mail.getIfAvailable();
                    if (m == null) {
                        throw new IllegalStateException("MAIL_UNAVAILABLE");
                    }
                    m.send(to, subject, html, text, headers);
                }, Clock.systemUTC(), appBase);
    }

    @Bean
    PublicShareReminders publicShareReminders(PublicShareStore store,
            ObjectProvider<ReminderMailer> mailer,
            com.eldanix.repository.UserRepository users,
            ObjectProvider<ProductAnalyticsService> analytics,
            AssistantSecretCrypto crypto,
            @Value("${layers.public-share.app-base-url:${layers.guest-templates.public-base-url:https://app.layers.md}}")
            String appBase,
            @Value("${layers.public-share.landing-base-url:https://layers.md}")
            String landingBase,
            @Value("${server.saas:false}") boolean saas) {
        // Same rewrite as in publicShareService, so reminder mails and share responses point at
        // the same landing base.
        landingBase = nodeLanding(landingBase, appBase, saas);
        return new PublicShareReminders(store, (to, subject, html, text, headers) -> {
            ReminderMailer sender = mailer.getIfAvailable();
            if (sender == null) {
                throw new IllegalStateException("MAIL_UNAVAILABLE");
            }
            sender.send(to, subject, html, text, headers);
        }, id -> users.findById(id).map(
                user -> new PublicShareReminders.Owner(user.getEmail(), user.getLang())),
                analytics.getIfAvailable(), crypto, Clock.systemUTC(), appBase, landingBase);
    }

    @Bean
    @Lazy(false)
    PublicShareSweeper publicShareSweeper(PublicShareStore store) {
        return new PublicShareSweeper(store);
    }

    /**
     * Eager for the same reason as the sweeper: the hourly send must be registered without anyone
     * injecting this bean.
     */
    @Bean
    @Lazy(false)
    PublicShareReminderJob publicShareReminderJob(PublicShareReminders reminders) {
        return new PublicShareReminderJob(reminders);
    }

    /** Hourly follow-up mail tick. Never lets one bad pass kill the scheduler. */
    public static class PublicShareReminderJob {
        private final PublicShareReminders reminders;

        PublicShareReminderJob(PublicShareReminders reminders) {
            this.reminders = reminders;
        }

        /**
         * With a fixed delay, the next run starts one hour after the previous one finishes, so
         * runs never overlap. The first run comes ten minutes after startup, ten minutes before
         * the sweeper's first run.
         */
        @Scheduled(fixedDelayString = "PT1H", initialDelayString = "PT10M")
        public void send() {
            try {
                reminders.tick();
            } catch (RuntimeException ignored) {
                // next tick retries
            }
        }
    }

    /** Hourly retention purge. Never lets one bad pass kill the scheduler. */
    public static class PublicShareSweeper {
        private final PublicShareStore store;

        public PublicShareSweeper(PublicShareStore store) {
            this.store = store;
        }

        /**
         * First run twenty minutes after startup, then one hour after each finished sweep.
         */
        @Scheduled(fixedDelayString = "PT1H", initialDelayString = "PT20M")
        public void sweep() {
            try {
                // Passes the current instant as the cutoff, using the system clock rather than the
                // Clock given to the other beans.
                store.deleteExpired(Instant.now());
            } catch (RuntimeException ignored) {
                // next tick retries
            }
        }
    }

    /**
     * Off SaaS, public landing links resolve to the app's own base when the landing
     * base is empty or a layers.md address. An explicitly customised non-layers.md
     * landing base is respected as-is.
     */
    static String nodeLanding(String landingBase, String appBase, boolean saas) {
        // SaaS, or no app base to fall back to, keeps the landing base exactly as configured,
        // including null.
        if (saas || appBase == null || appBase.isBlank()) {
            return landingBase;
        }
        // Null is treated as empty. Trimming and lower-casing make the match ignore case and
        // surrounding spaces, but a kept value is returned untrimmed.
        String l = landingBase == null ? "" : landingBase.trim().toLowerCase(Locale.ROOT);
        // The pattern accepts http or https, any chain of dotted subdomains, and an optional path.
        // A host with a port after the domain does not match, and neither does a host that only
        // ends with the same letters without a dot before them; both are kept.
        boolean layersLanding = l.isEmpty()
                || l.matches("https?://([a-z0-9-]+\\.)*layers\\.md(/.*)?");
        return layersLanding ? appBase : landingBase;
    }
}
