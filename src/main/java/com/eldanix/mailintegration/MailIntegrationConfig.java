/*
 * Builds the mail integration service by adapting the draft, account, drive-copy, live-document
 * and analytics services to the five functional interfaces the service takes. Each adapter turns
 * its collaborator's failures into MailIntegrationService.Rejected with an HTTP status and error
 * code, so the controller answers every failure the same way. The public base URL is normalized
 * once and captured by the opener lambda. The bean exists only under the "server" profile.
 */
package com.eldanix.mailintegration;

import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.guestdraft.GuestDraftService;
import com.eldanix.guestdraft.GuestViewerPolicy;
import com.eldanix.guesttemplates.GuestTemplateCopyService;
import com.eldanix.livedocument.LiveDocumentContracts;
import com.eldanix.livedocument.LiveDocumentObjectService;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.start.SignStartService;
import com.eldanix.service.ProductAnalyticsService;
import com.eldanix.service.SignService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.web.server.ResponseStatusException;

@Configuration
@Profile("server")
public class MailIntegrationConfig {

    @Bean
    MailIntegrationService mailIntegrationService(
            GuestDraftService drafts,
            GuestViewerPolicy policy,
            SignStartService signStart,
            UserRepository users,
            @Lazy SignService sign,
            GuestTemplateCopyService copies,
            LiveDocumentObjectService liveObjects,
            ProductAnalyticsService analytics,
            @Value("${layers.guest-templates.public-base-url:${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}}") String publicBaseUrl) {
        String base = publicBaseUrl == null ? "" : publicBaseUrl.strip().replaceAll("/+$", "");
        MailIntegrationService.Opener opener = (name, mime, bytes, from) -> {
            // Runs a second check on name, mime and bytes after the service's own checks, and its
            // result supplies the file name and extension stored on the draft.
            var file = policy.verify(name, mime, bytes);
            var draft = drafts.createViewerUploaded(file.fileName(), file.extension(), bytes, from);
            // The token is URL-encoded and placed in the fragment, which browsers do not send to
            // the server when they request the page.
            String open = base + "/v1/public/viewer/" + draft.id()
                    + "#access_token=" + URLEncoder.encode(draft.token(), StandardCharsets.UTF_8);
            return new MailIntegrationService.Opened(draft.id(), draft.token(), open);
        };
        MailIntegrationService.Accounts accounts = ticket -> {
            String email;
            // A rejection from the ticket check keeps its own status and code.
            try { email = signStart.verifiedEmail(ticket); }
            catch (SignStartService.Rejected rejected) { throw new MailIntegrationService.Rejected(rejected.status, rejected.code); }
            // The e-mail is lowercased before the lookup, and the first user in the repository's
            // order is reused. A passwordless account is registered only when no user matches.
            User user = users.findAllByEmailIgnoreCaseOrdered(email.toLowerCase(Locale.ROOT)).stream()
                    .findFirst()
                    .orElseGet(() -> {
                        try {
                            return sign.registerPasswordlessUser(email, "en", "mail-integration", null, "mail-integration", null, null, false, null);
                        } catch (Exception unavailable) {
                            // Any failure during registration becomes 503 ERR_MAIL_ACCOUNT,
                            // whatever its cause.
                            throw new MailIntegrationService.Rejected(503, "ERR_MAIL_ACCOUNT");
                        }
                    });
            return new MailIntegrationService.Account(user.getId());
        };
        MailIntegrationService.Drive drive = (account, name, mime, bytes) -> {
            // Any exception from the copy, of any type, is reported as 507 ERR_MAIL_DRIVE.
            try { return copies.copyFile(account.id(), name, mime, bytes).attachmentId(); }
            catch (Exception unavailable) { throw new MailIntegrationService.Rejected(507, "ERR_MAIL_DRIVE"); }
        };
        MailIntegrationService.LiveObjects objects = (account, attachmentId, url) -> {
            try {
                // The viewer open URL goes in the last field of the create request, and the URL of
                // the created live document is returned as the public link.
                return liveObjects.create(account.id(), new LiveDocumentContracts.CreateRequest(
                        "sign", attachmentId.toString(), "mail", null, null, null, null, url)).url();
            } catch (ResponseStatusException unavailable) {
                // Only ResponseStatusException is mapped, and its status is kept. Other exceptions
                // propagate unchanged.
                throw new MailIntegrationService.Rejected(unavailable.getStatusCode().value(), "ERR_MAIL_TRACKING");
            }
        };
        MailIntegrationService.Events events = (type, provider, sessionId) -> {
            try {
                // One timestamp fills both the event time and the received time. The provider is
                // recorded as the state and as the "from" data entry.
                long now = System.currentTimeMillis();
                var event = new TelemetryEventDTO();
                event.setType(type);
                event.setState(provider);
                event.setTsMs(now);
                event.setReceivedAtMs(now);
                event.setServer(true);
                event.setData(Map.of("from", provider));
                analytics.recordTelemetryEvents(null, null, sessionId, List.of(event));
            } catch (RuntimeException ignored) {
                // Analytics is deliberately best-effort.
            }
        };
        // The argument order must match the service constructor: opener, accounts, drive, live
        // objects, events.
        return new MailIntegrationService(opener, accounts, drive, objects, events);
    }
}
