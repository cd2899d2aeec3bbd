package com.eldanix.sendlink.tender;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.RoleType;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.SendLinkService;
import com.eldanix.sendlink.SendLinkStore;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.util.InMemoryMultipartFile;

import java.io.IOException;
import java.time.Clock;
import java.util.List;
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
 * Wiring for Tender (request for proposals). Tenders reuse {@link SendLinkService}
 * to invite suppliers, so {@code layers.send-link.enabled} gates the whole feature.
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
public class TenderConfig {

    @Bean
    TenderStore tenderStore(JdbcTemplate jdbc) {
        return new TenderStore(jdbc);
    }

    /**
     * The disk bridge: reads source files and saves or replaces generated files
     * through {@code AttachmentService}.
     */
    @Bean
    TenderService.Drive sendLinkDrive(AttachmentService attachments, AccessManager access,
                                      ObjectProvider<DeviceIdResolver> deviceIds) {
        // Every lookup here treats a deleted attachment like a missing one, so a tender never
        // reads from or writes beside a file in the trash.
        return new TenderService.Drive() {

            @Override
            public Optional<byte[]> content(UUID attachmentId) {
                try {
                    // A missing or deleted source and an IOException while loading both come back
                    // as empty, so callers never see the read error itself.
                    return attachments.findAttachmentById(attachmentId)
                            .filter(a -> !a.isDeleted()).isEmpty()
                            ? Optional.empty()
                            : attachments.loadAttachmentContent(attachmentId);
                } catch (IOException e) {
                    return Optional.empty();
                }
            }

            @Override
            public UUID saveNextTo(UUID nextTo, UUID ownerId, String fileName, String mediaType, byte[] bytes) {
                // The generated file goes into the same parent as the request file. If the request
                // file is missing or deleted, the call fails with 404 before anything is written.
                Attachment request = attachments.findAttachmentById(nextTo)
                        .filter(a -> !a.isDeleted())
                        .orElseThrow(() -> new SendLinkService.Rejected(404, "ERR_ITEM_NOT_FOUND"));
                UUID device = TenderConfig.device(deviceIds);
                try {
                    // The name returned here is used both for the upload and as the display name,
                    // so both always match.
                    String name = attachments.availableUploadName(request.getParentId(), request.getParentType(),
                            fileName);
                    Attachment saved = attachments.saveAttachmentIncremental(
                            new InMemoryMultipartFile("file", name, mediaType, bytes),
                            request.getParentId(), request.getParentType(), ownerId, device);
                    saved = attachments.applyUploadDisplayName(saved, name);
                    // The role and the private EDIT permission are granted only after the save
                    // succeeds. A failure here still leaves the saved file behind and reports 507.
                    access.createRole(saved.getId(), ownerId, null, RoleType.mO, device);
                    access.createPermission(saved.getId(), ownerId, null, AccessRight.EDIT, AccessType.PRIVATE,
                            List.of(AccessMethod.NONE), device);
                    return saved.getId();
                } catch (SendLinkService.Rejected e) {
                    throw e;
                } catch (Exception e) {
                    throw new SendLinkService.Rejected(507, "ERR_TENDER_DRIVE_SAVE");
                }
            }

            @Override
            public boolean replace(UUID attachmentId, UUID ownerId, String mediaType, byte[] bytes) {
                Optional<Attachment> a = attachments.findAttachmentById(attachmentId)
                        .filter(x -> !x.isDeleted());
                // replace never throws for a missing file, a missing right or a failed write. Each
                // case is reported as false.
                if (a.isEmpty()) return false;
                // The drive replaces only what the caller may already edit.
                if (!access.hasPermission(ownerId.toString(), attachmentId, AccessRight.EDIT)) {
                    return false;
                }
                try {
                    attachments.replaceAttachmentContent(
                            attachmentId,
                            bytes,
                            mediaType,
                            ownerId,
                            TenderConfig.device(deviceIds));
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        };
    }

    @Bean
    TenderService tenderService(TenderStore store, TenderService.Drive drive,
                                SendLinkService links, SendLinkStore linkStore,
                                SendLinkAnalytics analytics,
                                ObjectProvider<ReminderMailer> mail,
                                @Value("${layers.send-link.app-base-url:${layers.external-room.public-base-url"
                                        + ":${layers.public-url:http://localhost:3000}}}") String appBase) {
        // The mail bean is looked up on each send rather than at wiring. Without a mailer the
        // service still starts, and only a send fails, with MAIL_UNAVAILABLE.
        SendLinkService.Mailer mailer = (to, subject, html, text, headers) -> {
            ReminderMailer m = mail.getIfAvailable();
            if (m == null) throw new IllegalStateException("MAIL_UNAVAILABLE");
            m.send(to, subject, html, text, headers);
        };
        return new TenderService(store, links, linkStore, analytics, mailer, drive, Clock.systemUTC(), appBase);
    }

    private static java.util.UUID device(ObjectProvider<DeviceIdResolver> ids) {
        DeviceIdResolver r = ids.getIfAvailable();
        // The device is null when no DeviceIdResolver bean exists.
        return r == null ? null : r.resolve(null);
    }
}
