/*
 * Spring configuration that is active under the "server" profile unless layers.live-table.enabled
 * is set to something other than true. It builds the add-in auth and the Live Table service from
 * the same base-URL and hash-secret properties. It adapts guest drafts, attachments and the
 * reminder mailer to the service's own interfaces. It also registers an eagerly created job that
 * runs once a minute.
 */
package com.eldanix.livetable;

import com.eldanix.ai.assistant.AssistantSecretCrypto;
import com.eldanix.guestdraft.GuestDraftService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.ProductAnalyticsService;

import java.io.IOException;
import java.time.Clock;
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

/** Wires the Live Table services for the server profile. */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.live-table.enabled", havingValue = "true", matchIfMissing = true)
public class LiveTableConfig {
    @Bean
    LiveTableAddinAuth liveTableAddinAuth(
            JdbcTemplate jdbc, AssistantSecretCrypto crypto,
            @Value("${layers.live-table.base-url:${layers.public-url:https://app.example}}") String base,
            @Value("${layers.live-table.hash-secret:${app.jwtSecret}}") String secret) {
        return new LiveTableAddinAuth(jdbc, crypto, Clock.systemUTC(),
                base, secret);
    }

    @Bean
    LiveTableStore liveTableStore(JdbcTemplate jdbc) {
        return new LiveTableStore(jdbc);
    }

    @Bean
    LiveTableService liveTableService(LiveTableStore store, ObjectProvider<GuestDraftService> draftProvider,
            AttachmentService attachments, AccessManager access, ObjectProvider<ReminderMailer> mailProvider,
            AssistantSecretCrypto crypto, ObjectProvider<ProductAnalyticsService> analytics,
            @Value("${layers.live-table.base-url:${layers.public-url:https://app.example}}") String base,
            @Value("${layers.live-table.hash-secret:${app.jwtSecret}}") String secret) {
        // The draft service is looked up on each call, so it may be absent; that case and its own
        // rejections become LiveTableService rejections with the same status and code.
        LiveTableService.Drafts drafts = (id, token) -> {
            var service = draftProvider.getIfAvailable();
            if (service == null)
                throw new LiveTableService.Rejected(404, "ERR_LIVE_TABLE_FILE");
            try {
                var d = service.open(id, token);
                return new LiveTableService.File(d.fileName(), d.content());
            } catch (GuestDraftService.Rejected e) {
                throw new LiveTableService.Rejected(e.status, e.code);
            }
        };
        LiveTableService.Files files = new LiveTableService.Files() {
            @Override
            public Optional<LiveTableService.File> forOwner(UUID attachmentId, UUID userId) {
                // The attachment must exist, not be deleted, be viewable by the user, and grant
                // them EDIT; any failed check yields empty.
                return attachments.findAttachmentById(attachmentId)
                        .filter(a -> !a.isDeleted())
                        .filter(a -> attachments.canViewAttachment(a, userId))
                        .filter(a -> access.hasPermission(userId.toString(), attachmentId, AccessRight.EDIT))
                        .flatMap(this::read);
            }

            @Override
            public Optional<LiveTableService.File> current(UUID attachmentId) {
                // This lookup checks only existence and the deleted flag, with no user involved.
                return attachments.findAttachmentById(attachmentId)
                        .filter(a -> !a.isDeleted())
                        .flatMap(this::read);
            }

            private Optional<LiveTableService.File> read(Attachment a) {
                try {
                    return attachments.loadAttachmentContent(a.getId())
                            .map(bytes -> new LiveTableService.File(
                                    a.getOriginalFileName() != null ? a.getOriginalFileName() : a.getFileName(),
                                    bytes));
                } catch (IOException e) {
                    // A read failure is reported as no file rather than an exception.
                    return Optional.empty();
                }
            }
        };
        LiveTableService.Mailer mail = (to, subject, html, text, headers) -> {
            // The mailer is also resolved per send; without one, sending fails with
            // MAIL_UNAVAILABLE.
            var m = mailProvider.getIfAvailable();
            if (m == null)
                throw new IllegalStateException("MAIL_UNAVAILABLE");
            m.send(to, subject, html, text, headers);
        };
        return new LiveTableService(store, drafts, files, mail, crypto,
                analytics.getIfAvailable(), Clock.systemUTC(),
                base, secret);
    }

    @Bean
    @Lazy(false)
    LiveTableJob liveTableJob(LiveTableService service, LiveTableAddinAuth addinAuth) {
        return new LiveTableJob(service, addinAuth);
    }

    public static class LiveTableJob {
        private final LiveTableService service;
        private final LiveTableAddinAuth addinAuth;

        LiveTableJob(LiveTableService service,
                LiveTableAddinAuth addinAuth) {
            this.service = service;
            this.addinAuth = addinAuth;
        }

        /**
         * Runs one minute after the previous run finishes, starting two minutes after startup.
         */
        @Scheduled(fixedDelayString = "PT1M", initialDelayString = "PT2M")
        public void send() {
            // Each step has its own try, so a failure in sendDue does not skip the purge;
            // swallowed errors are simply retried on the next run.
            try {
                service.sendDue();
            } catch (RuntimeException ignored) {
            }
            try {
                addinAuth.purgeExpired();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
