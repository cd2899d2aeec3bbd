/*
 * Offers the enqueue and send-now methods used for registration, password reset, invitation,
 * rights change, notification, letter and calendar emails, active only under the desktop profile.
 * Enqueue methods ignore their arguments and store nothing, and the send-now methods report
 * MAIL_DISABLED.
 */
package com.eldanix.service;

import com.eldanix.reminders.ReminderMailer;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/** Desktop profile: mail is disabled, so every operation is a no-op. */
@Service
@Profile("desktop")
public class EmailNotificationService {
    /**
     * Null or invalid arguments are accepted silently, since nothing is validated or stored.
     */
    public void enqueueRegistrationEmail(UUID userId, String confirmationLink) {}
    public void enqueuePasswordResetEmail(UUID userId, String resetLink) {}
    public void enqueueInvitationEmail(String to, String username, String inviterName, String workspace,
                                       String confirmationLink) {}
    /**
     * Returns MAIL_DISABLED rather than SENT or QUEUED, so callers cannot take the invitation as
     * delivered.
     */
    public EmailInviteOutcome sendInvitationNow(String to, String username, String inviterName, String workspace,
                                                String confirmationLink) { return EmailInviteOutcome.MAIL_DISABLED; }
    public void enqueueConfirmInviteEmail(String to, String username, String loginLink) {}
    public void enqueueRightsChangeEmail(UUID workspaceId, String newRole, UUID userId) {}
    public void enqueueNotificationEmail(String to, String subject, String body) {}
    public void enqueueNotificationEmail(String to, String subject, String body, String clientId) {}
    public void enqueueLetter(String to, String subject, String html, String text,
                              String fromName, String replyTo, String unsubscribe,
                              String clientId) {}
    public void enqueueLetter(String to, String subject, String html, String text, String fromName,
                              String replyTo, String unsubscribe, String clientId,
                              List<ReminderMailer.File> files) {}
    /**
     * Like sendInvitationNow, reports MAIL_DISABLED without sending.
     */
    public EmailInviteOutcome sendLetterNow(String to, String subject, String html, String text,
                                            String fromName, String replyTo, String unsubscribe,
                                            String clientId) { return EmailInviteOutcome.MAIL_DISABLED; }
    public void enqueueCalendarEmail(String to, String subject, String htmlBody,
                                     String clientId, String fileName, String contentType,
                                     byte[] content) {}
    /**
     * Invoked by EmailQueueFlushJob when that job is enabled; here there is nothing to flush.
     */
    public void flushNow() {}
}
