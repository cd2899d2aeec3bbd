/*
 * Wires SendSignService for the server profile. It adapts the optional draft and mail services
 * into the service's Drafts and Mailer callbacks, and passes the A4 renderer and the seal's
 * assembler factory as method references. Optional beans are looked up through ObjectProvider on
 * each call, so if one is absent, only the requests that need it fail, not startup. Missing
 * entitlements fall back to SignEntitlements.FREE.
 */
package com.eldanix.sendlink.sign;

import com.eldanix.esign.JdbcSignEmailCodes;
import com.eldanix.externalroom.A4LayoutPdf;
import com.eldanix.guestdraft.GuestDraftService;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.SendLinkService;
import com.eldanix.sendlink.SendLinkStore;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

/** Склейка подписи с существующими сервисами электронной ссылки/черновика + печать; только на сервере. */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
public class SendSignConfig {

    @Bean
    SendSignStore sendSignStore(JdbcTemplate jdbc) {
        return new SendSignStore(jdbc);
    }

    @Bean
    SendSignService sendSignService(SendLinkService links, SendLinkStore linkStore, SendSignStore store,
            SendSignSeal seal, ObjectProvider<GuestDraftService> drafts,
            ObjectProvider<ReminderMailer> mail, SendLinkAnalytics analytics,
            A4LayoutPdf a4LayoutPdf, ObjectProvider<SignEntitlements> entitlements,
            org.springframework.jdbc.core.JdbcTemplate jdbc,
            @Value("${layers.send-link.app-base-url:${layers.external-room.public-base-url:"
                    + "${layers.public-url:http://localhost:3000}}}") String appBase) {
        // Сервис черновиков необязателен: без него черновик не найден (404).
        SendSignService.Drafts draftAccess = (id, token) -> {
            GuestDraftService d = drafts.getIfAvailable();
            if (d == null) {
                throw new SendSignService.Rejected(404, "ERR_DRAFT_NOT_FOUND");
            }
            try {
                GuestDraftService.Draft draft = d.open(id, token);
                return new SendSignService.Draft(draft.id(), draft.slug(), draft.fileName(), draft.content());
            } catch (GuestDraftService.Rejected e) {
                // Draft-service rejections are re-thrown with the same status and code, so the
                // controllers' run helper renders them like any other SendSignService rejection.
                throw new SendSignService.Rejected(e.status, e.code);
            }
        };

        SendSignService.Mailer mailer = (to, subject, html, text, headers) -> {
            ReminderMailer m = mail.getIfAvailable();
            if (m == null) {
                // This is an IllegalStateException, not Rejected, so run does not convert it and
                // it escapes the controller unhandled.
                throw new IllegalStateException("MAIL_UNAVAILABLE");
            }
            // Headers pass through SendLinkService.untracked before sending.
            m.send(to, subject, html, text, SendLinkService.untracked(headers));
        };

        // seal::assembler is invoked per use, so the seal key is only loaded at the first signing,
        // not when this bean is created. The code store and the service each receive a UTC system
        // clock.
        return new SendSignService(links, linkStore, store,
                new JdbcSignEmailCodes(jdbc, java.time.Clock.systemUTC()), draftAccess,
                a4LayoutPdf::render, seal::assembler, mailer, analytics,
                entitlements.getIfAvailable(() -> SignEntitlements.FREE), appBase,
                java.time.Clock.systemUTC());
    }
}
