/*
 * Wires the sign-envelope store, the envelope service and its reply fanout as Spring beans,
 * adapting shared infrastructure (JDBC, mail, notifications, qualified signatures, page rendering,
 * drive storage) into the small function types the service and fanout take. Optional collaborators
 * arrive through ObjectProvider and are looked up on each call rather than at startup. A missing
 * mailer therefore fails only when a mail is sent, while a missing signature repository or
 * notification service quietly yields nothing. The service is constructed first, then receives
 * docx-field, reply-fanout and recipient-loop settings through setters, with the replyFanout bean
 * injected into it.
 */
package com.eldanix.sendlink.envelope;

import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.esign.AttachmentSignatureRepository;
import com.eldanix.esign.JdbcSignEmailCodes;
import com.eldanix.externalroom.A4LayoutPdf;
import com.eldanix.guesttemplates.GuestTemplateCatalog;
import com.eldanix.model.AttachmentPermission;
import com.eldanix.model.NotificationType;
import com.eldanix.model.RoleType;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.SendLinkService;
import com.eldanix.sendlink.sign.SendSignSeal;
import com.eldanix.sendlink.tender.TenderService;
import com.eldanix.service.AccessManager;
import com.eldanix.service.NotificationService;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Provisions the sign-envelope service. Active on the {@code server} profile unless
 * {@code layers.send-link.enabled} is set to {@code false} explicitly.
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
public class SignEnvelopeConfig {

  /**
   * The store shares the application's JdbcTemplate and is passed to the service bean below as its
   * first constructor argument.
   */
  @Bean
  SignEnvelopeStore signEnvelopeStore(JdbcTemplate jdbc) {
    return new SignEnvelopeStore(jdbc);
  }

  /**
   * The base URL falls back from the send-link app URL to the external-room public URL, then the
   * public URL, then localhost:3000; replyFanout resolves the same chain, so both build links on
   * one base unless configured apart. Docx fields default to off and guest templates to on.
   */
  @Bean
  SignEnvelopeService signEnvelopeService(SignEnvelopeStore store,
                                          JdbcTemplate jdbc,
                                          SendLinkService links,
                                          SendSignSeal seal,
                                          ObjectProvider<ReminderMailer> mail,
                                          TenderService.Drive drive,
                                          ObjectProvider<AttachmentSignatureRepository> signatures,
                                          SendLinkAnalytics analytics,
                                          A4LayoutPdf a4LayoutPdf,
                                          ReplyFanout replyFanout,
                                          ObjectProvider<GuestTemplateCatalog> templates,
                                          @Value("${layers.guest-templates.enabled:true}") boolean templatesEnabled,
                                          @Value("${layers.sign.docx-fields.enabled:false}") boolean docxFields,
                                          @Value("${layers.send-link.app-base-url:"
                                              + "${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}}") String appBase) {
    // Adapts the service's Mailer to ReminderMailer: each attachment record is mapped to a
    // ReminderMailer.File and the headers pass through SendLinkService.untracked before sending.
    SignEnvelopeService.Mailer email = (to, subject, html, text, headers, files) -> {
      ReminderMailer sender = mail.getIfAvailable();
      // The mailer is resolved per send, so a mail bean that is absent makes this send throw
      // instead of being silently dropped.
      if (sender == null) throw new IllegalStateException("MAIL_UNAVAILABLE");
      sender.send(to, subject, html, text, SendLinkService.untracked(headers),
          files.stream().map(f -> new ReminderMailer.File(f.name(), f.contentType(), f.content())).toList());
    };
    // The sign-email codes store uses its own UTC clock, and the page renderer, seal assembler and
    // drive save are bound as method references, so each call reaches the current beans.
    var service = new SignEnvelopeService(store, links, new JdbcSignEmailCodes(jdbc, Clock.systemUTC()),
        a4LayoutPdf::render, seal::assembler, seal.certificatePage(), email,
        drive::saveNextTo,
        (attachmentId, userId, sha256) -> {
          // The user's qualified signature on exactly this file, if any.
          var repo = signatures.getIfAvailable();
          // Without a signature repository the lookup reports no qualified signature at all.
          if (repo == null) return Optional.empty();
          // Only the ten newest signatures on the attachment are scanned, newest first; the first
          // whose user matches and whose file hash equals the given one ignoring case wins.
          // String.valueOf turns a null stored hash into the text "null", so it cannot equal a hex
          // digest.
          return repo.findTop10ByAttachmentIdOrderBySignedAtDesc(attachmentId)
              .stream()
              .filter(signature -> userId.equals(signature.getUserId())
                  && sha256.equalsIgnoreCase(String.valueOf(signature.getFileSha256())))
              .findFirst()
              .map(signature -> new SignEnvelopeService.Qualified(
                  signature.getCertificateSerial(), signature.getSignerName(),
                  signature.getCertificateNotBefore(), signature.getCertificateNotAfter(),
                  signature.isLegallySignificant()));
        },
        analytics, appBase, Clock.systemUTC());
    // These setters run after construction, so the configured service is only handed out once all
    // three are applied.
    service.setDocxFields(docxFields);
    service.setReplyFanout(replyFanout);
    // The supplier runs each time the loop asks for templates, so the catalog's availability is
    // checked per call; disabled or absent templates give an empty list.
    service.setRecipientLoop(new SignRecipientLoop(() -> {
      var catalog = templatesEnabled ? templates.getIfAvailable() : null;
      return catalog == null ? List.of() : catalog.all();
    }));
    return service;
  }

  /**
   * The reply fanout: access checks through {@link AccessManager}, in-app
   * notifications and reply mails.
   */
  @Bean
  ReplyFanout replyFanout(JdbcTemplate jdbc,
                          AccessManager access,
                          ObjectProvider<NotificationService> notifications,
                          ObjectProvider<ReminderMailer> mail,
                          @Value("${layers.send-link.app-base-url:"
                              + "${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}}") String appBase) {
    // isWorkspaceAdmin below treats a user holding any of these three roles in the workspace as an
    // admin.
    Set<RoleType> owners = Set.of(RoleType.mO, RoleType.mSO, RoleType.mA);
    return new ReplyFanout(jdbc,
        new ReplyFanout.Access() {
          @Override public List<UUID> usersWithAccess(UUID attachmentId) {
            // Permission rows become user ids with nulls dropped and duplicates removed, keeping
            // the first-seen order.
            return access.getAttachmentPermissions(attachmentId).stream()
                .map(AttachmentPermission::getUserId).filter(Objects::nonNull).distinct().toList();
          }
          @Override public boolean isWorkspaceAdmin(UUID userId, UUID workspaceId) {
            return access.hasAnyRole(userId.toString(), workspaceId, owners);
          }
        },
        (userId, workspace, link, objectId, objectName, params) -> {
          // With no notification service the in-app notice is skipped without error, unlike mail
          // below, which throws.
          NotificationService center = notifications.getIfAvailable();
          if (center == null) return;
          center.addNotification(new NotificationCreateRequest(userId, null, workspace,
              NotificationType.SIGN_REPLY, NotificationType.SIGN_REPLY.name(),
              NotificationType.SIGN_REPLY.name() + "_DESC", link, objectId, objectName,
              false, params));
        },
        (to, subject, html, text) -> {
          // The reply mailer is also resolved per send; its absence throws MAIL_UNAVAILABLE to the
          // fanout.
          ReminderMailer sender = mail.getIfAvailable();
          if (sender == null) throw new IllegalStateException("MAIL_UNAVAILABLE");
          // Reply mails are sent untracked.
          sender.send(to, subject, html, text, SendLinkService.untracked(Map.of()));
        },
        Clock.systemUTC(), appBase);
  }
}
