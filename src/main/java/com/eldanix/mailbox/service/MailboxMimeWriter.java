/*
 * Builds jakarta.mail messages for outgoing mail and for read receipts, with helpers to serialize
 * a message and create a bare session. Every message overload funnels into the widest one, passing
 * null for the sender, threading, auto-forward and receipt arguments it lacks. That method sets
 * addresses and subject, splits attachments into inline and regular, builds the body through
 * bodyPart and related, and wraps it in a mixed multipart only when regular attachments exist. It
 * then calls saveChanges before overwriting Message-ID and adding threading and receipt headers.
 * The class keeps no state and is used only through static methods.
 */
package com.eldanix.mailbox.service;

import com.eldanix.service.EmailDeliveryQueueService;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * Builds MIME messages for outgoing mail. HTML mail puts the text and the HTML in an
 * alternative part, with inline (cid:) images in a related wrapper; regular attachments go
 * together with the body into a mixed part. Plain text stays plain.
 */
final class MailboxMimeWriter {

    private MailboxMimeWriter() {}

    /** Recipients of one outgoing message; every list may be empty. */
    record Recipients(List<String> to, List<String> cc, List<String> bcc) {}

    /** Thread linkage for a reply; either value may be null. */
    record ThreadHeaders(String inReplyTo, String references) {}

    /**
     * Set for server-generated forwards: they carry {@code Auto-Submitted: auto-forwarded}
     * and a hop counter header.
     */
    record AutoForward(int hops) {}

    /** Requests a read receipt addressed to {@code address}. */
    record ReadReceiptRequest(String address) {}

    /** Plain-text message to a single recipient. */
    static MimeMessage message(Session session, String from, String to, String subject, String body,
            List<EmailDeliveryQueueService.Attachment> attachments) throws Exception {
        // Single To recipient, no display name, no HTML body, no threading headers.
        return message(session, from, null, new Recipients(List.of(to), List.of(), List.of()),
                subject, body, null, attachments, null);
    }

    static MimeMessage message(Session session, String from, String fromName, Recipients recipients,
            String subject, String body, String bodyHtml,
            List<EmailDeliveryQueueService.Attachment> attachments,
            ThreadHeaders thread) throws Exception {
        return message(session, from, fromName, null, null, recipients, subject, body, bodyHtml,
                attachments, thread, null);
    }

    static MimeMessage message(Session session, String from, String fromName,
            String senderEmail, String senderName, Recipients recipients,
            String subject, String body, String bodyHtml,
            List<EmailDeliveryQueueService.Attachment> attachments,
            ThreadHeaders thread) throws Exception {
        return message(session, from, fromName, senderEmail, senderName, recipients, subject,
                body, bodyHtml, attachments, thread, null);
    }

    static MimeMessage message(Session session, String from, String fromName,
            String senderEmail, String senderName, Recipients recipients,
            String subject, String body, String bodyHtml,
            List<EmailDeliveryQueueService.Attachment> attachments,
            ThreadHeaders thread, AutoForward autoForward) throws Exception {
        return message(session, from, fromName, senderEmail, senderName, recipients, subject,
                body, bodyHtml, attachments, thread, autoForward, null);
    }

    static MimeMessage message(Session session, String from, String fromName,
            String senderEmail, String senderName, Recipients recipients,
            String subject, String body, String bodyHtml,
            List<EmailDeliveryQueueService.Attachment> attachments,
            ThreadHeaders thread, AutoForward autoForward,
            ReadReceiptRequest readReceipt) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(address(from, fromName));
        // A delegate or send-as reply carries both identities: From the mailbox, Sender
        // the signed-in user.
        if (senderEmail != null && !senderEmail.isBlank() && !senderEmail.equalsIgnoreCase(from)) {
            message.setSender(address(senderEmail, senderName));
        }
        // A null or empty list adds no header of that type; otherwise the list is joined with
        // commas and parsed strictly as one address list.
        addRecipients(message, Message.RecipientType.TO, recipients.to());
        addRecipients(message, Message.RecipientType.CC, recipients.cc());
        addRecipients(message, Message.RecipientType.BCC, recipients.bcc());
        // Passing the charset makes the subject encoded as UTF-8 whenever it holds non-ASCII
        // characters.
        message.setSubject(subject, StandardCharsets.UTF_8.name());

        List<EmailDeliveryQueueService.Attachment> inline = new ArrayList<>();
        List<EmailDeliveryQueueService.Attachment> regular = new ArrayList<>();
        // Each attachment goes into exactly one list by its inline flag. Inline ones are only
        // placed in the HTML's related part, so when there is no HTML body they do not appear in
        // the message.
        for (EmailDeliveryQueueService.Attachment attachment : attachments) {
            (attachment.isInline() ? inline : regular).add(attachment);
        }
        // The body part is built first because its content decides how the no-attachment case
        // below is set.
        MimeBodyPart main = bodyPart(body, bodyHtml, inline);
        MimeMultipart multipart = null;
        // With no regular attachments the body becomes the message content itself: a multipart
        // body from the HTML case is moved up to the message, and otherwise the text is set
        // directly from body, which is the same text the single part held.
        if (regular.isEmpty()) {
            Object content = main.getContent();
            if (content instanceof Multipart nested) {
                message.setContent(nested);
            } else {
                message.setText(body, StandardCharsets.UTF_8.name());
            }
        } else {
            // The mixed multipart holds the body first, then each regular attachment in list
            // order.
            multipart = new MimeMultipart("mixed");
            multipart.addBodyPart(main);
        }
        for (EmailDeliveryQueueService.Attachment attachment : regular) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(
                    attachment.content(), attachment.contentType())));
            part.setFileName(attachment.name());
            // iCalendar parts are inline so mail clients treat them as meeting invitations.
            boolean calendar = attachment.contentType().toLowerCase(Locale.ROOT)
                    .startsWith("text/calendar");
            part.setDisposition(calendar ? Part.INLINE : Part.ATTACHMENT);
            if (calendar) {
                // Marks the whole message as a calendar message.
                message.setHeader("Content-Class", "urn:content-classes:calendarmessage");
            }
            multipart.addBodyPart(part);
        }
        if (autoForward != null) {
            // Auto-Submitted marks the forward as automatic, and the hop count from AutoForward is
            // written as its decimal string.
            message.setHeader("Auto-Submitted", "auto-forwarded");
            message.setHeader("X-Layers-Forward-Hops", String.valueOf(autoForward.hops()));
        }
        // The mixed multipart becomes the content once all its parts are added.
        if (multipart != null) {
            message.setContent(multipart);
        }
        // saveChanges assigns a Message-ID; replace it with one in the From domain.
        message.saveChanges();
        String domain = domainOf(from);
        if (domain != null) {
            message.setHeader("Message-ID", "<" + UUID.randomUUID() + "@" + domain + ">");
        }
        applyThread(message, thread);
        // Disposition-Notification-To asks the recipient's client for a read receipt sent to this
        // address; a null or blank address adds nothing.
        if (readReceipt != null && readReceipt.address() != null
                && !readReceipt.address().isBlank()) {
            message.setHeader("Disposition-Notification-To", readReceipt.address());
        }
        return message;
    }

    /**
     * A minimal read receipt: a multipart/report whose second part is a
     * message/disposition-notification.
     */
    static MimeMessage readReceipt(Session session, String from, String recipient, String subject,
            String originalMessageId) throws Exception {
        // The receipt goes to one recipient from a bare address with no display name; a null
        // subject yields "Read receipt: " alone.
        MimeMessage message = new MimeMessage(session);
        message.setFrom(address(from, null));
        message.setRecipient(Message.RecipientType.TO, address(recipient, null));
        message.setSubject("Read receipt: " + (subject == null ? "" : subject),
                StandardCharsets.UTF_8.name());
        MimeBodyPart human = new MimeBodyPart();
        human.setText("Your message was displayed by the recipient.", StandardCharsets.UTF_8.name());
        MimeBodyPart report = new MimeBodyPart();
        // The machine-readable part uses CRLF line ends and US-ASCII. Final-Recipient is this
        // receipt's own from address, and Original-Message-ID is inserted exactly as given, so the
        // caller supplies any angle brackets.
        report.setText("Reporting-UA: Layers\r\n"
                + "Final-Recipient: rfc822; " + from + "\r\n"
                + "Original-Message-ID: " + originalMessageId + "\r\n"
                + "Disposition: manual-action/MDN-sent-manually; displayed\r\n",
                StandardCharsets.US_ASCII.name());
        // Set after setText so it replaces the text/plain type that setText gave the part.
        report.setHeader("Content-Type", "message/disposition-notification");
        // The parts stay in this order: human-readable text first, the disposition notification
        // second, as the multipart/report format expects.
        MimeMultipart multipart = new MimeMultipart("report; report-type=disposition-notification");
        multipart.addBodyPart(human);
        multipart.addBodyPart(report);
        message.setContent(multipart);
        message.saveChanges();
        // Same Message-ID handling as in message: the id is replaced after saveChanges only when
        // From has a dotted domain.
        String domain = domainOf(from);
        if (domain != null) {
            message.setHeader("Message-ID", "<" + UUID.randomUUID() + "@" + domain + ">");
        }
        // The recipient's clients must not auto-reply to a machine report.
        message.setHeader("Auto-Submitted", "auto-generated");
        return message;
    }

    /**
     * Returns the bare text part when there is no HTML. Otherwise it returns a part wrapping
     * multipart/alternative with text first and HTML last, and the HTML is wrapped with its inline
     * images in multipart/related when any exist. Example: HTML plus one cid image gives
     * alternative(text, related(html, image)).
     */
    private static MimeBodyPart bodyPart(String body, String bodyHtml,
            List<EmailDeliveryQueueService.Attachment> inline) throws Exception {
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body, StandardCharsets.UTF_8.name());
        if (bodyHtml == null || bodyHtml.isBlank()) {
            return text;
        }
        MimeBodyPart html = new MimeBodyPart();
        html.setContent(bodyHtml, "text/html; charset=" + StandardCharsets.UTF_8.name());
        MimeBodyPart htmlPart = inline.isEmpty() ? html : related(html, inline);
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(text);
        alternative.addBodyPart(htmlPart);
        MimeBodyPart wrapper = new MimeBodyPart();
        wrapper.setContent(alternative);
        return wrapper;
    }

    private static MimeBodyPart related(MimeBodyPart html,
            List<EmailDeliveryQueueService.Attachment> inline) throws Exception {
        MimeMultipart related = new MimeMultipart("related");
        related.addBodyPart(html);
        // Each image gets its contentId in angle brackets as Content-ID, which is what cid:
        // references in the HTML point to; a file name is set only when non-blank.
        for (EmailDeliveryQueueService.Attachment image : inline) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(
                    image.content(), image.contentType())));
            part.setContentID("<" + image.contentId() + ">");
            part.setDisposition(MimeBodyPart.INLINE);
            if (image.name() != null && !image.name().isBlank()) {
                part.setFileName(image.name());
            }
            related.addBodyPart(part);
        }
        MimeBodyPart wrapper = new MimeBodyPart();
        wrapper.setContent(related);
        return wrapper;
    }

    /**
     * A null ThreadHeaders, or a null or blank field, writes no header for that field.
     */
    private static void applyThread(MimeMessage message, ThreadHeaders thread) throws MessagingException {
        if (thread == null) {
            return;
        }
        if (thread.inReplyTo() != null && !thread.inReplyTo().isBlank()) {
            message.setHeader("In-Reply-To", thread.inReplyTo());
        }
        if (thread.references() != null && !thread.references().isBlank()) {
            message.setHeader("References", thread.references());
        }
    }

    private static void addRecipients(MimeMessage message, Message.RecipientType type, List<String> addresses)
            throws MessagingException {
        if (addresses != null && !addresses.isEmpty()) {
            message.setRecipients(type, InternetAddress.parse(String.join(",", addresses), true));
        }
    }

    private static InternetAddress address(String email, String name) throws Exception {
        if (name != null && !name.isBlank() && !name.trim().equalsIgnoreCase(email.trim())) {
            return new InternetAddress(email, name, StandardCharsets.UTF_8.name());
        }
        return new InternetAddress(email);
    }

    /** The domain of an address, or null when it has none containing a dot. */
    static String domainOf(String email) {
        // Null input, no '@', or '@' as the last character give null. Otherwise the text after the
        // last '@' is trimmed, lowercased and loses one trailing '>'. Example: "user@localhost"
        // has no dot and gives null.
        if (email == null) {
            return null;
        }
        int at = email.lastIndexOf('@');
        if (at < 0 || at == email.length() - 1) {
            return null;
        }
        String domain = email.substring(at + 1).trim().toLowerCase(Locale.ROOT);
        if (domain.endsWith(">")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        return domain.contains(".") ? domain : null;
    }

    /** The serialized message bytes. */
    static byte[] bytes(MimeMessage message) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        message.writeTo(output);
        return output.toByteArray();
    }

    static Session session() {
        // A new session with empty properties, used only to build and serialize messages; it
        // carries no transport settings.
        return Session.getInstance(new Properties());
    }
}
