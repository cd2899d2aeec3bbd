/*
 * Provides the guest mail bean under the server profile by adapting optional mail, send-link,
 * brand and sharing beans plus the attachment and user stores. Each optional bean is looked up
 * through ObjectProvider on every call. When one is absent, the method falls back: no suppression,
 * the default brand or a null preview. Unsubscribe links and sending instead throw
 * IllegalStateException. User lookups by email or id supply the recipient language and owner
 * details.
 */
package com.eldanix.externalroom;

import com.eldanix.model.User;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.sendlink.SendLinkService;
import com.eldanix.service.AttachmentService;
import com.eldanix.share.SharedWithYouMailer;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/** Server glue for guest mail; unavailable mailers fail closed. */
@Configuration
@Profile("server")
public class ExternalRoomGuestMailConfig {

    @Bean
    ExternalRoomService.GuestMail externalRoomGuestMail(
            ObjectProvider<ReminderMailer> mailer,
            ObjectProvider<SendLinkService> sendLinks,
            ObjectProvider<SendLinkMail.Brand> brand,
            ObjectProvider<SharedWithYouMailer> shared,
            AttachmentService attachments,
            UserRepository users) {
        return new ExternalRoomService.GuestMail() {
            @Override
            public boolean suppressed(String email) {
                // Without SendLinkService no address counts as suppressed.
                var s = sendLinks.getIfAvailable();
                return s != null && s.isSuppressed(email);
            }

            @Override
            public String unsubscribeUrl(String email) {
                // Without send-link infrastructure there is no working unsubscribe link, so fail closed.
                var s = sendLinks.getIfAvailable();
                if (s == null) throw new IllegalStateException("SEND_LINK_UNAVAILABLE");
                // The link joins appBase, the public unsubscribe path and a token SendLinkService
                // derives from the address.
                return s.appBase() + "/v1/public/send-links/unsubscribe?t=" + s.unsubscribeToken(email);
            }

            @Override
            public SendLinkMail.Brand brand() {
                // Uses SendLinkMail.Brand.DEFAULT when no Brand bean exists.
                return brand.getIfAvailable(() -> SendLinkMail.Brand.DEFAULT);
            }

            @Override
            public String recipientLang(String email) {
                // Null or blank input, an unknown address, and a user with a null or blank lang
                // all give null. The address is trimmed and matched ignoring case, so surrounding
                // spaces or different capitals still find the user.
                return email == null || email.isBlank() ? null :
                        users.findByEmailIgnoreCase(email.trim()).map(User::getLang)
                                .filter(l -> l != null && !l.isBlank()).orElse(null);
            }

            @Override
            public Optional<ExternalRoomService.Owner> owner(UUID ownerId) {
                // An unknown id gives Optional.empty. Otherwise the user's name, email, confirmed
                // flag and lang go into an Owner.
                return users.findById(ownerId).map(u -> new ExternalRoomService.Owner(
                        u.getName(), u.getEmail(), u.isConfirmed(), u.getLang()));
            }

            @Override
            public String previewUrl(UUID attachmentId) {
                var m = shared.getIfAvailable();
                // The result is null when the sharing mailer is absent or the attachment is not
                // found.
                if (m == null) return null;
                return attachments.findAttachmentById(attachmentId).map(m::previewUrl).orElse(null);
            }

            @Override
            public void send(String to, String subject, String html, String text, Map<String, String> headers) {
                var m = mailer.getIfAvailable();
                // Throws MAIL_UNAVAILABLE when no ReminderMailer exists, so the caller sees the
                // failure.
                if (m == null) throw new IllegalStateException("MAIL_UNAVAILABLE");
                m.send(to, subject, html, text, headers);
            }
        };
    }
}
