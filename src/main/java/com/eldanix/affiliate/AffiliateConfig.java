/*
 * Wires the affiliate and partner-specialist services when the server profile is active and
 * layers.affiliate.enabled is true. Each bean gets its own event sink that forwards to send-link
 * analytics only if that bean exists. Each also registers itself with an optional neighbour:
 * affiliate payments with the send-plan Stripe webhook, and the partner service as the Pro grant
 * of send entitlements.
 */
package com.eldanix.affiliate;

import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.plan.SendEntitlements;
import com.eldanix.sendlink.plan.StripeWebhook;

import java.time.Clock;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

/** Партнёрка и партнёрские специалисты. Под фича-флагом: по умолчанию выключены. */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.affiliate.enabled", havingValue = "true")
public class AffiliateConfig {

    /**
     * The base URL falls back to the guest-templates public base URL, then to a built-in default,
     * so the bean starts with neither property set.
     */
    @Bean
    AffiliateService affiliateService(
            JdbcTemplate jdbc,
            ObjectProvider<SendLinkAnalytics> analytics,
            ObjectProvider<StripeWebhook> sendPlanWebhook,
            @Value("${layers.affiliate.app-base-url:"
                    + "${layers.guest-templates.public-base-url:https://app.example}}") String appBase) {
        // Analytics is looked up on every event rather than once here, so a missing analytics bean
        // silently drops events instead of failing startup.
        AffiliateService.Events events = (type, props) -> {
            SendLinkAnalytics a = analytics.getIfAvailable();
            if (a != null) a.emit(null, type, props, false);
        };
        AffiliateService service =
                new AffiliateService(jdbc, events, Clock.systemUTC(), appBase);
        // Оплаты send-плана передаются в партнёрку, если вебхук доступен.
        StripeWebhook sendHook = sendPlanWebhook.getIfAvailable();
        // The webhook forwards send-plan payments to service::paid; without the webhook bean, no
        // payment reaches the affiliate service through this wiring.
        if (sendHook != null) sendHook.setPayments(service::paid);
        return service;
    }

    @Bean
    PartnerVaService partnerVaService(
            JdbcTemplate jdbc,
            ObjectProvider<SendLinkAnalytics> analytics,
            ObjectProvider<SendEntitlements> entitlements,
            @Value("${layers.partner-va.min-sends:5}") int minSends) {
        AffiliateService.Events events = (type, props) -> {
            SendLinkAnalytics a = analytics.getIfAvailable();
            if (a != null) a.emit(null, type, props, false);
        };
        PartnerVaService va = new PartnerVaService(jdbc, events, Clock.systemUTC(), minSends);
        // Сервис выдаёт Pro через entitlements, если они доступны.
        SendEntitlements ent = entitlements.getIfAvailable();
        if (ent != null) ent.setProGrant(va);
        return va;
    }
}
