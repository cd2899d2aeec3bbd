/*
 * Builds the payroll pack service from JdbcTemplate and optional Stripe, email and analytics
 * beans, and schedules an hourly purge of expired pack files. Each optional bean sits behind an
 * ObjectProvider and is looked up on every call, so the service starts even when some of them are
 * absent. After construction the return URL and deadlines are set on the service. Its
 * paymentCompleted method is then registered as the webhook's one-time payment callback when a
 * webhook bean exists.
 */
package com.eldanix.payrollpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.plan.StripeCheckout;
import com.eldanix.sendlink.plan.StripeWebhook;
import com.eldanix.service.EmailNotificationService;

import java.time.Clock;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Сборка pack-13: порты {@link PayrollPackService} делегируют существующим
 * сервисам (Stripe — через {@link StripeCheckout}, почта — через
 * {@link EmailNotificationService}).
 *
 * <p>Включается при {@code layers.pack13.enabled=true} +
 * {@code layers.send-plan.enabled=true} + server-профиль.</p>
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(
    name = {"layers.pack13.enabled", "layers.send-plan.enabled"},
    havingValue = "true")
public class PayrollPackConfig {

    // Static, so the nested purge job logs through the same logger.
    private static final Logger log = LoggerFactory.getLogger(PayrollPackConfig.class);

    // Property fallbacks: the link secret falls back to app.jwtSecret, the app base to the
    // guest-templates public base URL and then a built-in default, and the live price is empty
    // unless configured.
    @Bean
    PayrollPackService payrollPackService(
        JdbcTemplate jdbc,
        ObjectProvider<StripeCheckout> checkout,
        ObjectProvider<StripeWebhook> webhook,
        ObjectProvider<EmailNotificationService> email,
        ObjectProvider<SendLinkAnalytics> analytics,
        @Value("${layers.pack13.link-secret:${app.jwtSecret}}") String linkSecret,
        @Value("${layers.pack13.app-base-url:${layers.guest-templates.public-base-url:https://app.paydesk.example}}")
        String appBase,
        @Value("${layers.pack13.stripe.price:}") String livePrice,
        @Value("${layers.pack13.return-url:https://paydesk.example/13th-month-pay-computation-excel}")
        String returnUrl,
        @Value("${layers.pack13.pay-by:2026-12-24}") String payBy,
        @Value("${layers.pack13.dole-report-by:2027-01-15}") String doleReportBy) {

        // Adapts StripeCheckout to the service's Stripe port. Only enabled() tolerates a missing
        // checkout bean; the other methods call getObject, which throws when no bean is available.
        PayrollPackService.Stripe stripe = new PayrollPackService.Stripe() {
            public boolean enabled() {
                // A missing bean and a present but disabled checkout both make enabled() return
                // false.
                StripeCheckout c = checkout.getIfAvailable();
                return c != null && c.enabled();
            }
            public String[] create(Map<String, String> params) {
                StripeCheckout.Session s = checkout.getObject().createSession(params);
                // Session id comes first and the redirect URL second; callers read this pair by
                // position.
                return new String[] {s.id(), s.url()};
            }
            public JsonNode session(String id) {
                return checkout.getObject().session(id);
            }
            public void refund(String paymentIntent) {
                checkout.getObject().refund(paymentIntent);
            }
        };

        // When no email service bean exists, letters are dropped without any error reaching the
        // service.
        PayrollPackService.Mailer mailer = (to, subject, html, text, clientId) -> {
            EmailNotificationService e = email.getIfAvailable();
            if (e != null) e.enqueueLetter(to, subject, html, text, "Paydesk", null, null, clientId);
        };

        // События воронки — best-effort: без аналитики просто пропускаются.
        PayrollPackService.Events events = (type, data) -> {
            SendLinkAnalytics a = analytics.getIfAvailable();
            if (a != null) a.emit(null, type, data, false);
        };

        // A UTC system clock means every time the service reads is in UTC.
        PayrollPackService service = new PayrollPackService(
            jdbc, stripe, mailer, events, Clock.systemUTC(), linkSecret, appBase, livePrice);
        // These setters run after the constructor, so the constructor itself never sees the return
        // URL or the deadlines.
        service.setReturnUrl(returnUrl);
        service.setDeadlines(payBy, doleReportBy);

        // Оплата засчитывается через общий вебхук Stripe.
        // Без вебхука service всё равно поднимается.
        StripeWebhook hook = webhook.getIfAvailable();
        if (hook != null) {
            // Without this registration the webhook has no way to mark a pack as paid.
            hook.setOneTimePayment(service::paymentCompleted);
        } else {
            // The warning is logged once, at startup, when no webhook bean exists.
            log.warn("[PayrollPack] вебхука Stripe нет — оплата комплекта дойдёт только по возврату");
        }
        return service;
    }

    /** Часовая очистка истёкших файлов комплектов. */
    @Bean
    @Lazy(false)
    PayrollPackPurgeJob payrollPackPurgeJob(PayrollPackService service) {
        // Lazy(false) creates the job eagerly, so its schedule starts even if nothing else injects
        // it.
        return new PayrollPackPurgeJob(service);
    }

    // A purge that ends in a RuntimeException is logged, not rethrown, so later runs still happen.
    public static class PayrollPackPurgeJob {
        private final PayrollPackService service;
        public PayrollPackPurgeJob(PayrollPackService service) { this.service = service; }
        /**
         * First run comes five minutes after startup, then one hour after each run finishes, so
         * runs never overlap.
         */
        @Scheduled(initialDelayString = "PT5M", fixedDelayString = "PT1H")
        public void run() {
            try {
                int n = service.purge();
                // purge returns the number of files removed; a run that removes nothing logs
                // nothing.
                if (n > 0) log.info("payroll pack files purged: {}", n);
            } catch (RuntimeException e) {
                // Не рушим планировщик: следующий тик повторит очистку.
                log.warn("payroll pack purge failed: {}", e.toString());
            }
        }
    }
}
