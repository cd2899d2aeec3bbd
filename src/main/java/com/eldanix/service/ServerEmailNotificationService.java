/*
 * Every mail is turned into a small string map (subject, HTML, text, sender name, reply-to,
 * unsubscribe) by payload() and stored through the queue with a type, an optional user id, the
 * address, an optional client id and optional inline attachments. Methods keyed by user id look
 * the user up first and store nothing when the id is unknown. The "now" methods take a longer
 * path: check that a mail sender bean exists, store the task, claim it through the lifecycle
 * service, send it, then mark it sent or failed. The class keeps no state of its own beyond the
 * injected collaborators.
 */
package com.eldanix.service;

import com.eldanix.accountmail.AccountMailer;
import com.eldanix.model.EmailDeliveryStatus;
import com.eldanix.model.EmailDeliveryTask;
import com.eldanix.model.EmailType;
import com.eldanix.model.User;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.UserRepository;
import com.eldanix.scheduling.EmailDeliveryDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

/**
 * Server profile: every mail is stored in the e-mail delivery queue ({@link EmailDeliveryQueueService})
 * and sent by {@link EmailDeliveryDispatcher}; the "now" methods send at once through the sender.
 */
@Service
@Profile("!desktop")
public class ServerEmailNotificationService extends EmailNotificationService {

    /**
     * Every method stores its mail here, including the "now" methods, so an immediate send also
     * leaves a task behind.
     */
    private final EmailDeliveryQueueService queue;
    /**
     * Used only by sendNow, which claims a task and then reports it as sent or failed.
     */
    private final EmailDeliveryLifecycleService lifecycle;
    private final EmailDeliverySender sender;
    private final UserRepository users;
    /**
     * Looked up on each call. Without this bean, registration mail falls back to a fixed
     * plain-text letter.
     */
    private final ObjectProvider<AccountMailer> accountMailer;
    /**
     * Only asked whether it exists. Without it, sendNow reports MAIL_DISABLED and stores nothing.
     */
    private final ObjectProvider<JavaMailSender> mailSender;
    /**
     * Without this bean, flushNow does nothing.
     */
    private final ObjectProvider<EmailDeliveryDispatcher> dispatcher;

    public ServerEmailNotificationService(EmailDeliveryQueueService queue, EmailDeliveryLifecycleService lifecycle,
                                          EmailDeliverySender sender, UserRepository users,
                                          ObjectProvider<AccountMailer> accountMailer,
                                          ObjectProvider<JavaMailSender> mailSender,
                                          ObjectProvider<EmailDeliveryDispatcher> dispatcher) {
        this.queue = queue;
        this.lifecycle = lifecycle;
        this.sender = sender;
        this.users = users;
        this.accountMailer = accountMailer;
        this.mailSender = mailSender;
        this.dispatcher = dispatcher;
    }

    @Override
    public void enqueueRegistrationEmail(UUID userId, String confirmationLink) {
        // An unknown user id enqueues nothing and raises no error.
        users.findById(userId).ifPresent(user -> {
            AccountMailer mailer = accountMailer.getIfAvailable();
            if (mailer != null) {
                ReminderTexts.Letter letter = mailer.signupLetter(user, null, confirmationLink);
                queue.enqueue(EmailType.REGISTRATION, user.getId(), user.getEmail(),
                        payload(letter.subject(), letter.html(), letter.text(), null, null, null), null, null);
            } else {
                // The fallback letter has only a subject and plain text, with no bodyHtml key.
                queue.enqueue(EmailType.REGISTRATION, user.getId(), user.getEmail(),
                        payload("Confirm your email", null, "Confirm your email address: " + confirmationLink,
                                null, null, null), null, null);
            }
        });
    }

    @Override
    public void enqueuePasswordResetEmail(UUID userId, String resetLink) {
        // As with registration, an unknown user id is skipped silently. The letter is plain text
        // only.
        users.findById(userId).ifPresent(user -> queue.enqueue(EmailType.RESET_PASSWORD, user.getId(), user.getEmail(),
                payload("Reset your password", null, "Someone asked to reset your password. Set a new one here: "
                        + resetLink + "\n\nIf it wasn't you, do nothing: the password stays the same.", null, null, null),
                null, null));
    }

    @Override
    public void enqueueInvitationEmail(String to, String username, String inviterName, String workspace,
                                       String confirmationLink) {
        // The task carries no user id, only the address the invitation goes to.
        queue.enqueue(EmailType.INVITATION, null, to, invitation(inviterName, workspace, confirmationLink), null, null);
    }

    @Override
    public EmailInviteOutcome sendInvitationNow(String to, String username, String inviterName, String workspace,
                                                String confirmationLink) {
        // No client id is passed, so an immediate invitation has no key to match an earlier send.
        return sendNow(EmailType.INVITATION, to, invitation(inviterName, workspace, confirmationLink), null);
    }

    @Override
    public void enqueueConfirmInviteEmail(String to, String username, String loginLink) {
        queue.enqueue(EmailType.CONFIRM_INVITE, null, to, payload("Your invitation is confirmed", null,
                "Hi " + username + ", your invitation is confirmed. Sign in here: " + loginLink, null, null, null),
                null, null);
    }

    /** The only caller (AccessController) passes the user id first and the workspace item id last. */
    @Override
    public void enqueueRightsChangeEmail(UUID userId, String newRole, UUID workspaceId) {
        // An unknown user id stores nothing. The text names only the new role.
        users.findById(userId).ifPresent(user -> queue.enqueue(EmailType.RIGHTS_CHANGE, user.getId(), user.getEmail(),
                payload("Your access rights changed", null, "Your role in a workspace is now: " + newRole,
                        null, null, null), null, null));
    }

    @Override
    public void enqueueNotificationEmail(String to, String subject, String body) {
        // Delegates with a null client id.
        enqueueNotificationEmail(to, subject, body, null);
    }

    @Override
    public void enqueueNotificationEmail(String to, String subject, String body, String clientId) {
        // Starts from a map that may hold only the subject, or nothing at all when the subject is
        // null.
        Map<String, String> payload = payload(subject, null, null, null, null, null);
        // The body goes under "body", not "bodyHtml" or "text". payload() returns a mutable
        // HashMap, so this later put works.
        if (body != null) payload.put("body", body); // HTML or plain text, told apart by the sender
        queue.enqueue(EmailType.NOTIFICATION, null, to, payload, clientId, null);
    }

    @Override
    public void enqueueLetter(String to, String subject, String html, String text, String fromName, String replyTo,
                              String unsubscribe, String clientId) {
        enqueueLetter(to, subject, html, text, fromName, replyTo, unsubscribe, clientId, null);
    }

    @Override
    public void enqueueLetter(String to, String subject, String html, String text, String fromName, String replyTo,
                              String unsubscribe, String clientId, List<ReminderMailer.File> files) {
        // Null files give null attachments rather than an empty list. Each file becomes one inline
        // attachment, in the same order.
        List<EmailDeliveryQueueService.Attachment> attachments = files == null ? null : files.stream()
                .map(f -> EmailDeliveryQueueService.Attachment.inline(f.name(), f.contentType(), f.content())).toList();
        queue.enqueue(EmailType.NOTIFICATION, null, to, payload(subject, html, text, fromName, replyTo, unsubscribe),
                clientId, attachments);
    }

    @Override
    public EmailInviteOutcome sendLetterNow(String to, String subject, String html, String text, String fromName,
                                            String replyTo, String unsubscribe, String clientId) {
        // Same payload as enqueueLetter, but no attachments are passed.
        return sendNow(EmailType.NOTIFICATION, to, payload(subject, html, text, fromName, replyTo, unsubscribe), clientId);
    }

    @Override
    public void enqueueCalendarEmail(String to, String subject, String htmlBody, String clientId, String fileName,
                                     String contentType, byte[] content) {
        // An attachment is added only when content is non-null. fileName and contentType are
        // passed through as given.
        queue.enqueue(EmailType.CALENDAR, null, to, payload(subject, htmlBody, null, null, null, null), clientId,
                content == null ? null : List.of(EmailDeliveryQueueService.Attachment.inline(fileName, contentType, content)));
    }

    @Override
    public void flushNow() {
        // ifAvailable runs tick on the calling thread and returns after it.
        dispatcher.ifAvailable(EmailDeliveryDispatcher::tick);
    }

    /**
     * Stores the task and sends it at once. A task already sent under the same client id is not sent
     * again; a failed send stays in the queue for retries (QUEUED) until it is dead (FAILED).
     */
    private EmailInviteOutcome sendNow(EmailType type, String to, Map<String, String> payload, String clientId) {
        // Checked before anything is stored, so with no mail sender no task is created.
        if (mailSender.getIfAvailable() == null) return EmailInviteOutcome.MAIL_DISABLED;
        EmailDeliveryTask task = queue.enqueue(type, null, to, payload, clientId, null);
        // The task returned by enqueue may already be in SENT; it is then reported as sent without
        // sending it again.
        if (task.getStatus() == EmailDeliveryStatus.SENT) return EmailInviteOutcome.SENT;
        // The task is claimed by its id before sending.
        Optional<EmailDeliveryLifecycleService.Claim> claim = lifecycle.claim(task.getId());
        if (claim.isEmpty()) {
            // When the claim is refused, the outcome comes from the status the returned task had:
            // DEAD gives FAILED, any other status gives QUEUED.
            return task.getStatus() == EmailDeliveryStatus.DEAD ? EmailInviteOutcome.FAILED : EmailInviteOutcome.QUEUED;
        }
        try {
            // Sends the task held by the claim, not the object enqueue returned.
            sender.send(claim.get().task());
            // The task is marked sent only after send returns. A RuntimeException from this call
            // is caught below and recorded as a failure.
            lifecycle.sent(claim.get());
            return EmailInviteOutcome.SENT;
        } catch (RuntimeException failure) {
            // The failure code is the exception message, or the simple class name when the message
            // is null: an IllegalStateException without a message is recorded as
            // "IllegalStateException".
            String code = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
            // A fresh random number in [0, 1) is handed to failed(). The status it returns chooses
            // the outcome: DEAD gives FAILED, anything else gives QUEUED.
            EmailDeliveryStatus status = lifecycle.failed(claim.get(), code, failure, ThreadLocalRandom.current().nextDouble());
            return status == EmailDeliveryStatus.DEAD ? EmailInviteOutcome.FAILED : EmailInviteOutcome.QUEUED;
        }
    }

    private static Map<String, String> invitation(String inviterName, String workspace, String link) {
        // The subject and the text both begin with "<inviter> invited you to <workspace>". Java
        // string concatenation writes a null inviter or workspace as "null".
        return payload(inviterName + " invited you to " + workspace, null,
                inviterName + " invited you to " + workspace + ". Join here: " + link, null, null, null);
    }

    /** The payload keys {@link SmtpEmailDeliverySender} reads; null values are left out. */
    private static Map<String, String> payload(String subject, String html, String text, String fromName,
                                               String replyTo, String unsubscribe) {
        // Keys are added only for non-null arguments, so a letter with just a subject maps to one
        // entry.
        Map<String, String> p = new HashMap<>();
        if (subject != null) p.put("subject", subject);
        if (html != null) p.put("bodyHtml", html);
        if (text != null) p.put("text", text);
        if (fromName != null) p.put("fromName", fromName);
        if (replyTo != null) p.put("replyTo", replyTo);
        // The unsubscribe value is stored under "listUnsubscribe".
        if (unsubscribe != null) p.put("listUnsubscribe", unsubscribe);
        return p;
    }
}
