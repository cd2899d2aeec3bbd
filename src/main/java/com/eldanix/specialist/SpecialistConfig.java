/*
 * Wires the specialist feature for the "server" profile whenever layers.specialist.enabled is true
 * or unset. It builds a JDBC-backed store, then the specialist service with small adapters for
 * drafts, attachments, disk copies, mail and affiliate payouts, then the payment component and an
 * hourly reassignment job. Optional collaborators are looked up through ObjectProvider when each
 * adapter runs. A missing bean therefore shows up as a rejection or exception at request time, not
 * as a startup failure. The same base-URL placeholder chain feeds both the service and the payment
 * component, so both see the same value.
 */
package com.eldanix.specialist;

import com.eldanix.affiliate.AffiliateService;
import com.eldanix.ai.assistant.AssistantSecretCrypto;
import com.eldanix.guestdraft.GuestDraftService;
import com.eldanix.guesttemplates.GuestTemplateCatalog;
import com.eldanix.guesttemplates.GuestTemplateCopyService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.ProductAnalyticsService;

import java.io.IOException;
import java.time.Clock;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.specialist.enabled", havingValue = "true", matchIfMissing = true)
public class SpecialistConfig {

    @Bean
    SpecialistStore specialistStore(JdbcTemplate jdbc) {
        return new SpecialistStore(jdbc);
    }

    /**
     * The base URL resolves from layers.specialist.base-url, then layers.public-url, then the
     * literal default. The hash secret falls back to app.jwtSecret and has no literal default, so
     * startup fails if neither property is set.
     */
    @Bean
    SpecialistService specialistService(
            SpecialistStore store,
            GuestTemplateCatalog catalog,
            ObjectProvider<GuestDraftService> draftProvider,
            ObjectProvider<GuestTemplateCopyService> copyProvider,
            AttachmentService attachments,
            AccessManager access,
            ObjectProvider<ReminderMailer> mailProvider,
            AssistantSecretCrypto crypto,
            ObjectProvider<ProductAnalyticsService> analytics,
            ObjectProvider<AffiliateService> affiliateProvider,
            @Value("${layers.specialist.base-url:${layers.public-url:https://app.docs-portal.example}}") String base,
            @Value("${layers.specialist.hash-secret:${app.jwtSecret}}") String secret) {
        // Adapter that lets the service read drafts and attachments and write copies without
        // depending on those services directly.
        SpecialistService.Documents docs = new SpecialistService.Documents() {
            // If no draft service bean exists, this reports 404 ERR_SPECIALIST_FILE. A draft-side
            // rejection is re-raised with its own status and code unchanged.
            @Override public SpecialistService.File draft(String id, String token) {
                GuestDraftService d = draftProvider.getIfAvailable();
                if (d == null) throw new SpecialistService.Rejected(404, "ERR_SPECIALIST_FILE");
                try {
                    GuestDraftService.Draft f = d.open(id, token);
                    return new SpecialistService.File(f.fileName(), f.content());
                } catch (GuestDraftService.Rejected e) {
                    throw new SpecialistService.Rejected(e.status, e.code);
                }
            }

            // Returns empty unless the attachment exists, is not deleted, is viewable by owner,
            // and owner holds EDIT on that attachment id. Only then is the content read.
            @Override public Optional<SpecialistService.File> attachment(UUID id, UUID owner) {
                return attachments.findAttachmentById(id)
                        .filter(a -> !a.isDeleted())
                        .filter(a -> attachments.canViewAttachment(a, owner))
                        .filter(a -> access.hasPermission(owner.toString(), id, AccessRight.EDIT))
                        .flatMap(this::read);
            }

            @Override public SpecialistService.Copy copyToDisk(UUID owner, SpecialistService.File file) {
                GuestTemplateCopyService copies = copyProvider.getIfAvailable();
                if (copies == null) throw new SpecialistService.Rejected(503, "ERR_SPECIALIST_DISK");
                try {
                    // A null name becomes "case.docx", so the copy always has a name and a kind.
                    String name = file.name() == null ? "case.docx" : file.name();
                    String lower = name.toLowerCase(Locale.ROOT);
                    // The suffix check ignores case, and anything that is not .xlsx or .pptx
                    // counts as docx. For example, "Plan.PPTX" gives "pptx", while "notes.pdf"
                    // gives "docx" with the word-processing media type.
                    String kind = lower.endsWith(".xlsx") ? "xlsx"
                            : lower.endsWith(".pptx") ? "pptx" : "docx";
                    String media = switch (kind) {
                        case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                        case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                        default -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                    };
                    GuestTemplateCopyService.Copy copy = copies.copyFile(owner, name, media, file.content());
                    return new SpecialistService.Copy(kind,
                            copy.attachmentId().toString(),
                            copy.folderId().toString(),
                            copy.workspaceId().toString(),
                            copy.fileName());
                } catch (SpecialistService.Rejected e) {
                    throw e;
                } catch (Exception e) {
                    // Any other failure from the copy service becomes 503 ERR_SPECIALIST_DISK.
                    throw new SpecialistService.Rejected(503, "ERR_SPECIALIST_DISK");
                }
            }

            // Prefers the original upload name over the stored file name. A read IOException
            // yields empty, so an unreadable file looks the same as a missing one to the caller.
            private Optional<SpecialistService.File> read(Attachment a) {
                try {
                    return attachments.loadAttachmentContent(a.getId())
                            .map(bytes -> new SpecialistService.File(
                                    a.getOriginalFileName() != null ? a.getOriginalFileName() : a.getFileName(),
                                    bytes));
                } catch (IOException ignored) {
                    return Optional.empty();
                }
            }
        };
        // The mailer is resolved on every send. When it is absent this throws
        // IllegalStateException, not a Rejected, so it does not carry a status code.
        SpecialistService.Mailer mail = (to, subject, html, text, headers) -> {
            ReminderMailer m = mailProvider.getIfAvailable();
            if (m == null) throw new IllegalStateException("MAIL_UNAVAILABLE");
            m.send(to, subject, html, text, headers);
        };
        // Analytics is resolved once here and may be null. The clock is fixed to UTC. The slug
        // resolver returns the catalog template's specialist, or null for an unknown slug.
        return new SpecialistService(store, docs, mail, crypto,
                analytics.getIfAvailable(), Clock.systemUTC(), base, secret,
                slug -> catalog.find(slug)
                        .map(GuestTemplateCatalog.Template::specialist)
                        .orElse(null),
                // Affiliate hook for paid specialist seats; a no-op when no
                // AffiliateService bean is available.
                (ref, specialist, invoice, amount, currency, at) -> {
                    AffiliateService affiliate =
                            affiliateProvider.getIfAvailable();
                    if (affiliate != null) {
                        affiliate.specialistSeatPaid(ref, specialist, invoice,
                                amount, currency, at);
                    }
                });
    }

    /**
     * Secret key, webhook secret and monthly price all default to empty strings, and live mode
     * defaults to false.
     */
    @Bean
    SpecialistStripe specialistStripe(
            SpecialistService service,
            @Value("${layers.specialist.stripe.secret-key:}") String key,
            @Value("${layers.specialist.stripe.webhook-secret:}") String webhookSecret,
            @Value("${layers.specialist.stripe.api-base:https://api.stripe.com}") String apiBase,
            @Value("${layers.specialist.base-url:${layers.public-url:https://app.docs-portal.example}}") String appBase,
            @Value("${layers.specialist.stripe.price-month:}") String price,
            @Value("${layers.specialist.stripe.live:false}") boolean live) {
        return new SpecialistStripe(key, webhookSecret, apiBase, appBase, price, live, service);
    }

    @Bean
    @Lazy(false)
    SpecialistReassignJob specialistReassignJob(SpecialistService service) {
        return new SpecialistReassignJob(service);
    }

    /** Runs overdue reassignment every hour. Best-effort: a tick never
     *  takes down the scheduler. */
    public static class SpecialistReassignJob {
        private final SpecialistService service;

        SpecialistReassignJob(SpecialistService service) { this.service = service; }

        /**
         * With a fixed delay, each run starts one hour after the previous one finishes, so a slow
         * run pushes later runs back. The first run comes ten minutes after startup.
         */
        @Scheduled(fixedDelayString = "PT1H", initialDelayString = "PT10M")
        public void tick() {
            try { service.reassignOverdue(); } catch (RuntimeException ignored) {
                // Swallowed; the next tick tries again.
            }
        }
    }
}
