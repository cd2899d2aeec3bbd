/*
 * Turns a queued e-mail task into an outgoing message. send first routes mailbox-bound tasks to
 * the mailbox delivery service and returns. For every other task it checks the provider, the mail
 * sender bean, the sender address and the recipient, in that order. It then reads the task's
 * payload map and attachments from the queue service, decides which of HTML and plain text the
 * body becomes, builds a MIME message with MimeMessageHelper and hands it to JavaMailSender. Each
 * failed check throws an IllegalStateException whose message is a fixed code.
 */
package com.eldanix.service;

import com.eldanix.config.ExternalConfig;
import com.eldanix.mailbox.service.MailboxOutboundDeliveryService;
import com.eldanix.model.EmailDeliveryTask;
import com.eldanix.model.EmailType;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/**
 * Sends the stored e-mail tasks of the queue. Tasks sent from a user's own mailbox go out through
 * that mailbox ({@link MailboxOutboundDeliveryService}); every other task goes through the SMTP relay
 * of {@code spring.mail.*} ({@code app.mail.provider=smtp}, or unset with a host configured), from
 * {@code app.mail.from} (else {@code mail.from} / {@code spring.mail.username}).
 *
 * <p>Payload keys: {@code subject}, {@code body} (HTML or plain text), {@code bodyHtml}, {@code text},
 * {@code fromName}, {@code replyTo}, {@code listUnsubscribe}. A failure is thrown as a runtime
 * exception so the queue retries it.
 */
@Service
public class SmtpEmailDeliverySender implements EmailDeliverySender {

    /**
     * Matches when a known tag name is followed by whitespace, a slash or '>', anywhere in the
     * text, ignoring case and across line breaks. For example, "<a href=x>" and "<br/>" match, but
     * "<abc>" does not, because the character after "a" is "b".
     */
    private static final Pattern HTML = Pattern.compile("(?is).*<(html|body|div|p|br|table|a|span|h[1-6])[\\s/>].*");

    private final ObjectProvider<JavaMailSender> mailSender;
    private final ObjectProvider<MailboxOutboundDeliveryService> mailboxDelivery;
    private final EmailDeliveryQueueService queue;
    private final ExternalConfig externalConfig;
    private final String provider;
    private final String from;

    public SmtpEmailDeliverySender(ObjectProvider<JavaMailSender> mailSender,
                                   ObjectProvider<MailboxOutboundDeliveryService> mailboxDelivery,
                                   EmailDeliveryQueueService queue,
                                   ExternalConfig externalConfig,
                                   @Value("${app.mail.provider:}") String provider,
                                   @Value("${app.mail.from:}") String from) {
        this.mailSender = mailSender;
        this.mailboxDelivery = mailboxDelivery;
        this.queue = queue;
        this.externalConfig = externalConfig;
        // Trimmed and lower-cased once here, so "SMTP " passes the check in send; an unset
        // property becomes the empty string.
        this.provider = provider == null ? "" : provider.trim().toLowerCase(Locale.ROOT);
        this.from = from;
    }

    @Override
    public void send(EmailDeliveryTask task) {
        // Either signal is enough: a MAILBOX type, or any mailbox account id even on another type.
        // getIfAvailable yields null when no such bean is registered.
        if (task.getEmailType() == EmailType.MAILBOX || task.getMailboxAccountId() != null) {
            MailboxOutboundDeliveryService mailbox = mailboxDelivery.getIfAvailable();
            if (mailbox == null) throw new IllegalStateException("MAILBOX_DELIVERY_UNAVAILABLE");
            mailbox.send(task);
            return;
        }
        // An empty provider is accepted as SMTP, and so is "smtp"; any other value fails before a
        // connection is tried.
        if (!provider.isEmpty() && !provider.equals("smtp")) {
            throw new IllegalStateException("MAIL_PROVIDER_UNSUPPORTED");
        }
        JavaMailSender sender = mailSender.getIfAvailable();
        if (sender == null) throw new IllegalStateException("MAIL_NOT_CONFIGURED");
        // A non-blank app.mail.from wins; only when it is blank or unset is the address taken from
        // ExternalConfig.
        String fromAddress = from != null && !from.isBlank() ? from.trim() : externalConfig.getSmtpFrom();
        if (fromAddress == null || fromAddress.isBlank()) throw new IllegalStateException("MAIL_FROM_NOT_CONFIGURED");
        if (task.getRecipientEmail() == null || task.getRecipientEmail().isBlank()) {
            throw new IllegalStateException("MAIL_RECIPIENT_MISSING");
        }

        Map<String, String> data = queue.payload(task);
        List<EmailDeliveryQueueService.Attachment> attachments = queue.attachments(task);
        String body = data.get("body");
        String html = data.get("bodyHtml");
        String text = data.get("text");
        // body becomes the HTML part when it looks like HTML, or when a separate text is given.
        // For example, body "<p>Hi</p>" with no bodyHtml or text yields html = body and text stays
        // null.
        if (html == null && body != null && (text != null || HTML.matcher(body).matches())) html = body;
        if (text == null && body != null && html != body) text = body;
        try {
            MimeMessage message = sender.createMimeMessage();
            // Two body versions or any attachment need a multipart message, because
            // MimeMessageHelper only accepts attachments and inline parts in multipart mode.
            boolean multipart = (html != null && text != null) || (attachments != null && !attachments.isEmpty());
            MimeMessageHelper helper = new MimeMessageHelper(message, multipart, "UTF-8");
            String fromName = data.get("fromName");
            helper.setFrom(fromName == null || fromName.isBlank()
                    ? new InternetAddress(fromAddress) : new InternetAddress(fromAddress, fromName, "UTF-8"));
            helper.setTo(task.getRecipientEmail());
            if (data.get("replyTo") != null && !data.get("replyTo").isBlank()) helper.setReplyTo(data.get("replyTo"));
            helper.setSubject(data.get("subject") == null ? "" : data.get("subject"));
            // With both versions set, the message carries plain and HTML alternatives. Otherwise a
            // single body is sent, and an absent body is sent as empty plain text.
            if (html != null && text != null) helper.setText(text, html);
            else if (html != null) helper.setText(html, true);
            else helper.setText(text == null ? "" : text, false);
            if (attachments != null) {
                for (EmailDeliveryQueueService.Attachment a : attachments) {
                    ByteArrayResource content = new ByteArrayResource(a.content());
                    // Inline parts are added under their content id, so the HTML body can refer to
                    // them as cid: references; all others become ordinary attachments.
                    if (a.isInline()) helper.addInline(a.contentId(), content, a.contentType());
                    else helper.addAttachment(a.name(), content, a.contentType());
                }
            }
            String unsubscribe = data.get("listUnsubscribe");
            if (unsubscribe != null && !unsubscribe.isBlank()) {
                // The header wraps the trimmed value in angle brackets, as the List-Unsubscribe
                // format expects.
                message.setHeader("List-Unsubscribe", "<" + unsubscribe.trim() + ">");
            }
            sender.send(message);
        } catch (RuntimeException e) {
            // Runtime exceptions, such as the checks above or Spring mail failures, pass through
            // unchanged, so the queue sees the original cause.
            throw e;
        } catch (Exception e) {
            // Checked errors, such as a bad address (a MessagingException) or an unsupported
            // encoding of fromName, are wrapped so that send declares no checked exceptions.
            throw new IllegalStateException("SMTP_SEND_FAILED", e);
        }
    }
}
