/*
 * Builds the ExternalRoomLoop bean from the application's repositories and services. It is active
 * only in the server profile, and only when the enabling property is true or absent. Services that
 * may be missing are wrapped in ObjectProvider. Analytics and the send loop are resolved once,
 * when the bean is built, and may be null. The affiliate service and the mailer are resolved on
 * every call.
 */
package com.eldanix.externalroom;

import com.eldanix.affiliate.AffiliateService;
import com.eldanix.model.User;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.SendLinkLoop;
import com.eldanix.service.AttachmentService;

import java.time.Clock;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Сборка {@link ExternalRoomLoop} из бинов приложения.
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.external-room.loop.enabled",
        havingValue = "true", matchIfMissing = true)
public class ExternalRoomLoopConfig {

    /**
     * Attachment lookups skip deleted attachments. The public base URL falls back to the general
     * public URL and then to a local address. The signing secret falls back to the JWT secret when
     * no separate hash secret is configured.
     */
    @Bean
    ExternalRoomLoop externalRoomLoop(JdbcTemplate jdbc,
                                      ObjectProvider<SendLinkAnalytics> analytics,
                                      ObjectProvider<SendLinkLoop> sendLoop,
                                      ObjectProvider<AffiliateService> affiliates,
                                      ObjectProvider<ReminderMailer> mail,
                                      UserRepository users,
                                      AttachmentService attachments,
                                      EntityManager entities,
                                      @Value("${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}")
                                      String appBase,
                                      @Value("${layers.send-link.hash-secret:${app.jwtSecret}}")
                                      String secret) {
        return new ExternalRoomLoop(
                jdbc,
                analytics.getIfAvailable(),
                sendLoop.getIfAvailable(),
                userId -> users.findById(userId)
                        .map(u -> new ExternalRoomLoop.Owner(u.getEmail(), lang(u))),
                attachmentId -> attachments.findAttachmentById(attachmentId)
                        .filter(a -> !a.isDeleted())
                        .map(a -> {
                            // Рабочее пространство верхнего уровня для вложения.
                            UUID ws = null;
                            // Any failure in resolving the parent or its top workspace leaves ws
                            // null instead of hiding the whole file info.
                            try {
                                ws = attachments
                                        .resolveRealParentForAttachment(a)
                                        .map(entities::findTopWorkspaceIdForItem)
                                        .orElse(null);
                            } catch (RuntimeException ignored) {
                                // Без пространства ссылка в письме ведёт на главную.
                            }
                            // The original upload name is preferred; the stored file name is used
                            // only when it is null.
                            String name = a.getOriginalFileName() != null
                                    ? a.getOriginalFileName()
                                    : a.getFileName();
                            return new ExternalRoomLoop.FileInfo(name, ws);
                        }),
                ownerId -> {
                    // Resolved per call, so a missing affiliate service simply means no partner
                    // code.
                    AffiliateService a = affiliates.getIfAvailable();
                    return a == null ? Optional.empty() : a.existingCode(ownerId);
                },
                (to, subject, html, text, headers) -> {
                    ReminderMailer m = mail.getIfAvailable();
                    // The exception is caught and logged by ExternalRoomLoop.send, so a missing
                    // mailer only costs the letter.
                    if (m == null) throw new IllegalStateException("MAIL_UNAVAILABLE");
                    m.send(to, subject, html, text, headers);
                },
                Clock.systemUTC(),
                appBase,
                secret);
    }

    /**
     * A null language, or a runtime failure while reading it, both give "en";
     * ExternalRoomLoop.lang normalizes the value further.
     */
    private static String lang(User u) {
        try {
            return Optional.ofNullable(u.getLang()).orElse("en");
        } catch (RuntimeException e) {
            return "en";
        }
    }
}
