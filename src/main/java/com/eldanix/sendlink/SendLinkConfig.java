/*
 * Spring configuration, active only under the "server" profile and when the send-link enabled
 * property is "true" or unset, that assembles the send-link feature from the store, an
 * attachment-backed file adapter, a mailer, analytics and the sweeper. Most optional collaborators
 * are reached through ObjectProvider, so a missing bean becomes null, a no-op or a refusal rather
 * than a startup failure. Some are resolved once at construction and others on every call, so
 * their availability can differ at run time. The sweeper and erasure beans are created eagerly,
 * and the snapshot bean answers 404 whenever rendering cannot be done.
 */
package com.eldanix.sendlink;

import com.eldanix.analytics.FirstTouch;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.ProductAnalyticsService;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
public class SendLinkConfig {

    @Bean
    SendLinkStore sendLinkStore(JdbcTemplate jdbc) {
        return new SendLinkStore(jdbc);
    }

    /**
     * The app base URL falls back from the send-link setting to the external-room public URL, then
     * to the public URL, then to localhost:3000, and the hash secret falls back to app.jwtSecret.
     * The brand bean repeats the same base-URL expression, so change both together or links and
     * logos will point at different hosts.
     */
    @Bean
    SendLinkService sendLinkService(SendLinkStore store,
                                    AttachmentService attachments,
                                    AccessManager access,
                                    EntityManager entities,
                                    ObjectProvider<ReminderMailer> mail,
                                    SendLinkAnalytics analytics,
                                    ObjectProvider<SendLinkService.Plan> plan,
                                    ObjectProvider<com.eldanix.preview.DocumentPreviewClient> previews,
                                    SendLinkMail.Brand brand,
                                    ObjectProvider<com.eldanix.repository.UserRepository> users,
                                    @Value("${layers.send-link.app-base-url:${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}}") String appBase,
                                    @Value("${layers.send-link.hash-secret:${app.jwtSecret}}") String secret) {
        // The file adapter hides the attachment service from SendLinkService. Every lookup here
        // treats a deleted attachment as absent, and only forOwner checks access.
        SendLinkService.Files files = new SendLinkService.Files() {
            /** The owner must be able to view the file AND have EDIT on it. */
            @Override
            public Optional<SendLinkService.FileInfo> forOwner(UUID attachmentId, UUID userId) {
                // The filters run in order: not deleted, viewable by the user, then EDIT
                // permission checked against the user id as a string. Any failing step yields an
                // empty result without saying which check failed.
                return attachments.findAttachmentById(attachmentId)
                        .filter(a -> !a.isDeleted())
                        .filter(a -> attachments.canViewAttachment(a, userId))
                        .filter(a -> access.hasPermission(userId.toString(), attachmentId, AccessRight.EDIT))
                        .map(this::info);
            }
            @Override
            public Optional<SendLinkService.FileInfo> byId(UUID attachmentId) {
                // Unlike forOwner, byId applies no permission check, so it must only serve callers
                // that have already authorised the request.
                return attachments.findAttachmentById(attachmentId)
                        .filter(a -> !a.isDeleted())
                        .map(this::info);
            }
            @Override
            public Optional<byte[]> content(UUID attachmentId) {
                try {
                    // An IOException is turned into empty, so a caller cannot tell an unreadable
                    // file from a missing one.
                    return attachments.loadAttachmentContent(attachmentId);
                } catch (IOException e) {
                    return Optional.empty();
                }
            }
            @Override
            public boolean gone(UUID attachmentId, Instant trashedBefore) {
                // A restored item is not gone even if it was trashed long ago — hence the
                // deleted flag together with deleted_at.
                Optional<Attachment> a = attachments.findAttachmentById(attachmentId);
                // An attachment that no longer exists at all counts as gone.
                if (a.isEmpty()) return true;
                Attachment f = a.get();
                // For example, with trashedBefore set to 30 days ago, a file trashed 40 days ago
                // is gone. One trashed 10 days ago is not, nor is a deleted file whose deletedAt
                // is null.
                return f.isDeleted() && f.getDeletedAt() != null
                        && f.getDeletedAt().toInstant().isBefore(trashedBefore);
            }
            private SendLinkService.FileInfo info(Attachment a) {
                // ws stays null when the parent or top workspace cannot be resolved, or when that
                // lookup throws.
                UUID ws = null;
                // Best-effort: an attachment without a resolvable workspace still gets its info.
                try {
                    ws = attachments.resolveRealParentForAttachment(a)
                            .map(entities::findTopWorkspaceIdForItem).orElse(null);
                } catch (RuntimeException ignored) { }
                // The original upload name is preferred and the stored file name is the fallback.
                String name = a.getOriginalFileName() != null ? a.getOriginalFileName() : a.getFileName();
                return new SendLinkService.FileInfo(a.getId(), name, ws, a.getFileSize());
            }
        };

        // Fails loudly when no mail sender is wired, instead of letting a send look successful
        // while no email went out. Tracking headers are stripped by SendLinkService.untracked.
        SendLinkService.Mailer mailer = (to, subject, html, text, headers) -> {
            // The mail sender is resolved on each send, not at bean creation, so its availability
            // is checked at send time.
            ReminderMailer m = mail.getIfAvailable();
            if (m == null) throw new IllegalStateException("MAIL_UNAVAILABLE");
            m.send(to, subject, html, text, SendLinkService.untracked(headers));
        };

        SendLinkService service = new SendLinkService(
                store, files, mailer, analytics, Clock.systemUTC(), appBase, secret);
        // setPlan receives null when no Plan bean is defined.
        service.setPlan(plan.getIfAvailable());
        service.setBrand(brand);
        // A sender counts as confirmed only if the user exists and is confirmed.
        service.setConfirmedSenders(id -> {
            var u = users.getIfAvailable();
            // A null id or an absent user repository answers false without any lookup, and an
            // unknown user also counts as unconfirmed.
            return u != null && id != null
                    && u.findById(id).map(com.eldanix.model.User::isConfirmed).orElse(false);
        });
        // Inline preview needs an enabled preview client, a supported format and a file of at
        // most 50 MiB.
        service.setPreviews(f -> {
            var p = previews.getIfAvailable();
            return p != null && p.enabled()
                    && com.eldanix.preview.DocumentPreviewClient.supports(f.name())
                    && f.size() <= 50L * 1024 * 1024;
        });
        return service;
    }

    @Bean
    SendLinkMail.Brand sendLinkMailBrand(@Value("${layers.mail.brand-name:Layers}") String name,
                                         @Value("${layers.mail.logo-url:}") String logoUrl,
                                         @Value("${layers.send-link.app-base-url:${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}}") String appBase) {
        // Trailing slashes are stripped, so "host/app//" becomes "host/app". A null base becomes
        // empty, which leaves the fallback logo as a root-relative path.
        String base = appBase == null ? "" : appBase.trim().replaceAll("/+$", "");
        // Without a configured logo, fall back to the site's touch icon as an absolute URL so mail
        // clients can load it.
        String logo = (logoUrl != null && !logoUrl.isBlank()) ? logoUrl : base + "/apple-touch-icon-180x180.png";
        return new SendLinkMail.Brand(name, logo, base);
    }

    /**
     * The domain salt falls back to the send-link hash secret, then to app.jwtSecret. With no
     * separate salt configured, domain hashes share the link hash secret.
     */
    @Bean
    SendLinkAnalytics sendLinkAnalytics(ObjectProvider<ProductAnalyticsService> analytics,
                                        ObjectProvider<org.springframework.transaction.PlatformTransactionManager> txManager,
                                        @Value("${layers.send-link.domain-salt:${layers.send-link.hash-secret:${app.jwtSecret}}}") String salt,
                                        ObjectProvider<FirstTouch> firstTouch) {
        // All dependencies are optional; the emitter no-ops without an analytics service.
        SendLinkAnalytics out = new SendLinkAnalytics(analytics.getIfAvailable(), salt, Clock.systemUTC());
        // A null manager makes each event write join the caller's transaction instead of opening
        // its own, and a null FirstTouch disables the attribution enrichment.
        out.setTransactionManager(txManager.getIfAvailable());
        out.setFirstTouch(firstTouch.getIfAvailable());
        return out;
    }

    /**
     * Daily sweep: recipients of deleted files are erased first, then the expiry sweep runs.
     */
    @Bean
    @org.springframework.context.annotation.Lazy(false)
    SendLinkSweeper sendLinkSweeper(SendLinkService service, SendLinkErasure erasure) {
        return new SendLinkSweeper(service, erasure);
    }

    @Bean
    @Lazy(false)
    SendLinkErasure sendLinkErasure(JdbcTemplate jdbc, ObjectProvider<PlatformTransactionManager> tx) {
        // The transaction manager may be null when none is defined.
        return new SendLinkErasure(jdbc, tx.getIfAvailable(), Clock.systemUTC());
    }

    /**
     * The sweeper is built by the bean method rather than component-scanned, and is eager so its
     * scheduled method is registered at startup.
     */
    public static class SendLinkSweeper {
        private static final Logger log = LoggerFactory.getLogger(SendLinkSweeper.class);
        private final SendLinkService service;
        private final SendLinkErasure erasure;
        public SendLinkSweeper(SendLinkService service, SendLinkErasure erasure) {
            this.service = service;
            this.erasure = erasure;
        }
        /**
         * The first run comes 30 minutes after startup. Because the delay is fixed, each later run
         * starts 24 hours after the previous one finished.
         */
        @org.springframework.scheduling.annotation.Scheduled(
                fixedDelayString = "PT24H", initialDelayString = "PT30M")
        public void sweep() {
            try {
                // Erase recipients of deleted files before the expiry sweep runs.
                List<UUID> gone = service.deletedFilesWithRecipients();
                // Both steps share one try block, so if erase throws, service.sweep is skipped
                // until the next tick.
                if (erasure != null && !gone.isEmpty()) erasure.erase(gone);
                service.sweep();
            } catch (RuntimeException e) {
                // The next tick retries; a failure must never stop the scheduler.
                log.error("Send-link sweep failed", e);
            }
        }
    }

    @Bean
    SendLinkSnapshots sendLinkSnapshots(AttachmentService attachments,
                                        ObjectProvider<com.eldanix.controller.pub.PageAttachmentSnapshots> snapshots) {
        // The snapshot renderer is resolved on each request. An absent renderer and a missing or
        // deleted attachment get the same 404, marked no-store so the error is not cached.
        return (attachmentId, width, sheet) -> {
            var s = snapshots.getIfAvailable();
            Optional<Attachment> a = attachments.findAttachmentById(attachmentId).filter(x -> !x.isDeleted());
            if (s == null || a.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).cacheControl(CacheControl.noStore())
                        .body(Map.<String, Object>of("error", "ERR_PREVIEW_UNAVAILABLE"));
            }
            return s.render(a.get(), width, sheet);
        };
    }
}
