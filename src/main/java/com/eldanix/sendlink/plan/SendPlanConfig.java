/*
 * Wires the paid Send plan around one shared SendEntitlements bean. That bean feeds the sign
 * entitlements, the remind policy, the send-link gate and the webhook's settings URL. Counters and
 * several collaborators are resolved through ObjectProvider, so they are optional: when one is
 * absent, its feature is skipped rather than failing startup. The Stripe checkout and webhook get
 * their settings from properties with empty or false defaults.
 */
package com.eldanix.sendlink.plan;

import com.eldanix.analytics.FirstTouch;
import com.eldanix.model.AccessRight;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.RemindPolicy;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.sendlink.SendLinkService;
import com.eldanix.sendlink.sign.SignEntitlements;
import com.eldanix.service.AccessManager;
import com.eldanix.service.EmailNotificationService;

import java.time.Clock;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Bean-сборка платного Send: только профиль server и при {@code layers.send-plan.enabled=true}.
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.send-plan.enabled", havingValue = "true")
public class SendPlanConfig {

    /**
     * Used only for the startup warning when no send counter bean exists.
     */
    private static final Logger log = LoggerFactory.getLogger(SendPlanConfig.class);

    @Bean
    SendPlanStore sendPlanStore(JdbcTemplate jdbc) {
        // The single store instance is shared by the sign counter, the entitlements and the
        // webhook.
        return new SendPlanStore(jdbc);
    }

    /**
     * Счётчик отправок поверх send_link — только при включённом send-link (по умолчанию включён).
     */
    @Bean
    @ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
    SendCounter sendLinkSendCounter(JdbcTemplate jdbc) {
        // Absent when layers.send-link.enabled is set to anything but true; SendEntitlements then
        // counts used sends as 0.
        return new SendLinkSendCounter(jdbc);
    }

    /** Счётчик подписей поверх send_link_signature — free-потолок 3/мес. */
    @Bean
    @ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
    SignCounter sendLinkSignCounter(JdbcTemplate jdbc, SendPlanStore store) {
        // Needs the store to find the workspace creator for the quota key.
        return new SendLinkSignCounter(jdbc, store);
    }

    @Bean
    @Primary
    SignEntitlements sendPlanSignEntitlements(SendEntitlements entitlements) {
        // @Primary makes this the bean injected by SignEntitlements type. The UTC clock matches
        // the UTC month boundaries of SendPlan.monthStart.
        return new SendPlanSignEntitlements(entitlements, Clock.systemUTC());
    }

    /**
     * Политика напоминаний по тарифу workspace.
     */
    @Bean
    @Primary
    RemindPolicy sendPlanRemindPolicy(SendEntitlements entitlements) {
        // Same pattern: @Primary wins over other RemindPolicy beans, and the clock is UTC.
        return new SendPlanRemindPolicy(entitlements, Clock.systemUTC());
    }

    /** Гейт ссылок send-link по тарифу. */
    @Bean
    SendLinkService.Plan sendLinkPlan(SendEntitlements entitlements) {
        // Gate for send-link creation over the same entitlements.
        return new SendPlanLinkGate(entitlements, Clock.systemUTC());
    }

    /**
     * The upgrade URL falls back to the public base URL plus the plans path. The {workspaceId}
     * placeholder is left in for SendEntitlements.upgradeUrl to fill.
     */
    @Bean
    SendEntitlements sendEntitlements(SendPlanStore store,
                                      ObjectProvider<SendCounter> counter,
                                      ObjectProvider<SignCounter> signs,
                                      @Value("${layers.send-plan.upgrade-url:${layers.guest-templates.public-base-url:https://app.product.example}/{workspaceId}/settings/plans?plan=send}") String upgradeUrl) {
        // getIfAvailable returns null when no counter bean exists.
        SendCounter c = counter.getIfAvailable();
        if (c == null) {
            // With a null counter, used() returns 0. So 0 < 5 always holds and free workspaces are
            // never stopped by the send limit.
            log.warn("[SendPlan] счётчика отправок нет — лимит 5 в месяц не проверяется");
        }
        // A missing sign counter is passed as null without a warning; canSign then counts 0.
        return new SendEntitlements(store, c, signs.getIfAvailable(), upgradeUrl);
    }

    @Bean
    StripeCheckout sendPlanStripeCheckout(@Value("${layers.send-plan.stripe.secret-key:}") String secretKey,
                                          @Value("${layers.send-plan.stripe.api-base:https://api.stripe.com}") String apiBase,
                                          @Value("${layers.send-plan.app-base-url:${layers.guest-templates.public-base-url:https://app.product.example}}") String appBase,
                                          @Value("${layers.send-plan.stripe.price-month:}") String priceMonth,
                                          @Value("${layers.send-plan.stripe.price-year:}") String priceYear,
                                          @Value("${layers.send-plan.stripe.price-month-ph:}") String priceMonthPh,
                                          @Value("${layers.send-plan.stripe.price-year-ph:}") String priceYearPh,
                                          @Value("${layers.send-plan.stripe.live:false}") boolean live,
                                          ObjectProvider<FirstTouch> firstTouch) {
        // Price ids and the secret default to empty strings, and live defaults to false.
        StripeCheckout checkout = new StripeCheckout(secretKey, apiBase, appBase,
            priceMonth, priceYear, priceMonthPh, priceYearPh, live);
        // источник первого касания, если он есть в контексте
        checkout.setFirstTouch(firstTouch.getIfAvailable());
        return checkout;
    }

    @Bean
    StripeWebhook sendPlanStripeWebhook(@Value("${layers.send-plan.stripe.webhook-secret:}") String secret,
                                        @Value("${layers.send-plan.app-base-url:${layers.guest-templates.public-base-url:https://app.product.example}}") String appBase,
                                        SendPlanStore store,
                                        SendEntitlements entitlements,
                                        ObjectProvider<SendLinkAnalytics> analytics,
                                        ObjectProvider<EmailNotificationService> email,
                                        ObjectProvider<UserRepository> users,
                                        ObjectProvider<SendLinkMail.Brand> brand) {
        // события подписки — в аналитику send-link, если она есть
        StripeWebhook.Events events = (type, data) -> {
            // Resolved on each event, not once at startup. Without analytics, the event is
            // dropped.
            SendLinkAnalytics a = analytics.getIfAvailable();
            if (a != null) {
                a.emit(null, type, data, false);
            }
        };
        // письма подписки — в очередь писем, если сервис есть
        StripeWebhook.Mailer mailer = (to, letter, clientId) -> {
            // Looked up per letter the same way. With no mail service, the letter is not queued.
            EmailNotificationService e = email.getIfAvailable();
            if (e != null) {
                // The letter's X-Layers-From-Name header is passed to the queue along with its
                // subject, HTML and text.
                e.enqueueLetter(to, letter.subject(), letter.html(), letter.text(),
                    letter.headers().get("X-Layers-From-Name"), null, null, clientId);
            }
        };
        StripeWebhook hook = new StripeWebhook(secret, store, events, mailer);
        // Passing the literal "{workspaceId}" replaces the placeholder with itself, so the hook
        // receives the template unfilled.
        hook.setSettingsUrl(entitlements.upgradeUrl("{workspaceId}"));
        // адресат писем — подтверждённый пользователь с непустым email
        hook.setRecipients(userId -> {
            // Without a user repository, no recipient is found.
            UserRepository u = users.getIfAvailable();
            if (u == null) {
                return Optional.empty();
            }
            // Only confirmed users with a non-blank email get a recipient, carrying their
            // language.
            return u.findById(userId).filter(User::isConfirmed)
                .filter(x -> x.getEmail() != null && !x.getEmail().isBlank())
                .map(x -> new StripeWebhook.Recipient(x.getEmail(), x.getLang()));
        });
        // ссылка восстановления чекаута из письма
        hook.setRecoverUrl(stripBase(appBase) + "/v1/public/send-plan/recover"
            + "?s={session}&from=email-checkout-recovery");
        // Brand may be null when no SendLinkMail.Brand bean exists.
        hook.setBrand(brand.getIfAvailable());
        // язык плательщика — по email из users; ошибка поиска — без языка
        hook.setPayerLang(to -> {
            UserRepository u = users.getIfAvailable();
            // A null address or missing repository yields no language.
            if (u != null && to != null) {
                try {
                    return u.findByEmailIgnoreCase(to.trim()).map(User::getLang).orElse(null);
                } catch (RuntimeException e) {
                    return null;
                }
            }
            return null;
        });
        return hook;
    }

    private static String stripBase(String s) {
        // Null becomes an empty string.
        String t = s == null ? "" : s.trim();
        // Removes every trailing slash, so " app// " becomes "app" and the recover path is not
        // joined with a double slash.
        while (t.endsWith("/")) {
            t = t.substring(0, t.length() - 1);
        }
        return t;
    }

    @Bean
    SendPlanController.Access sendPlanAccess(AccessManager accessManager) {
        // The manage flag selects EDIT, otherwise VIEW. UUID.fromString throws
        // IllegalArgumentException on a workspaceId that is not a UUID.
        return (userId, workspaceId, manage) -> accessManager.hasPermission(userId.toString(),
            UUID.fromString(workspaceId), manage ? AccessRight.EDIT : AccessRight.VIEW);
    }
}
