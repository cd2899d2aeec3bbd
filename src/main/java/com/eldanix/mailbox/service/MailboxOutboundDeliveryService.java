/*
 * Sends one queued mailbox delivery task. It loads the account, decrypts its credential and builds
 * a MIME message from the task payload, either a read receipt or a normal letter. The message is
 * serialized to bytes once, and those bytes go to EWS or to this class's own SMTP connection.
 * After a successful send the letter is recorded as own sent mail through the sync service, and
 * for replies the source message is flagged as answered. Either step is skipped when its optional
 * bean is absent, and any exception they throw is only logged. A MailboxException passes through
 * unchanged, a MessagingException becomes either the SMTP reply failure or a classified
 * MailboxException, and anything else becomes a connection failure.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.connector.EwsMailboxConnector;
import com.eldanix.mailbox.connector.ImapMailboxConnector;
import com.eldanix.mailbox.connector.MailboxConnectorRegistry;
import com.eldanix.mailbox.connector.MailboxFailureCause;
import com.eldanix.mailbox.connector.MailboxMimeParser;
import com.eldanix.mailbox.connector.MailboxSendFailure;
import com.eldanix.mailbox.connector.MailboxSslTrust;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAuthType;
import com.eldanix.mailbox.model.MailboxDeliveryStatus;
import com.eldanix.mailbox.model.MailboxProvider;
import com.eldanix.mailbox.model.MailboxTlsMode;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mailbox.security.MailboxCredentialCrypto;
import com.eldanix.model.EmailDeliveryTask;
import com.eldanix.service.EmailDeliveryQueueService;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("server")
public class MailboxOutboundDeliveryService {

    private final MailboxAccountRepository accounts;
    private final MailboxCredentialCrypto crypto;
    private final EmailDeliveryQueueService queue;
    private final EwsMailboxConnector ews;

    // Необязательные: без них отправка работает, но копия в «Отправленных»,
    // запись отправленного и пометка ответа пропускаются.
    @Autowired(required = false)
    private MailboxSentCopyService sentCopies;
    /**
     * Wrapped in an ObjectProvider, so the bean is resolved with getIfAvailable at each use. A
     * missing provider or a missing bean both make record() return without doing anything.
     */
    @Autowired(required = false)
    private ObjectProvider<MailboxSyncService> sync;
    @Autowired(required = false)
    private ObjectProvider<MailboxMessageRepository> messages;
    @Autowired(required = false)
    private ObjectProvider<MailboxConnectorRegistry> connectors;

    public MailboxOutboundDeliveryService(MailboxAccountRepository accounts, MailboxCredentialCrypto crypto,
                                          EmailDeliveryQueueService queue, EwsMailboxConnector ews) {
        this.accounts = accounts;
        this.crypto = crypto;
        this.queue = queue;
        this.ews = ews;
    }

    /**
     * An unknown account id throws MAILBOX_ACCOUNT_NOT_FOUND before anything is decrypted or
     * built.
     */
    public void send(EmailDeliveryTask task) {
        MailboxAccount account = accounts.findById(task.getMailboxAccountId())
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_ACCOUNT_NOT_FOUND));
        String credential = crypto.decrypt(account);
        Map<String, String> data = queue.payload(task);
        // Stays null until serialization succeeds. The MessagingException handler uses that to
        // record a rejection only for a message that was actually built.
        byte[] raw = null;
        try {
            String identityType = data.get("identityType");
            String identityEmail = data.get("identityEmail");
            boolean onBehalf = "ON_BEHALF".equals(identityType);
            boolean sendAs = "SEND_AS".equals(identityType);
            // The identity address replaces the account address only for ON_BEHALF or SEND_AS and
            // only when identityEmail is present. Any other identityType, or none, sends from the
            // account.
            String fromEmail = (onBehalf || sendAs) && identityEmail != null ? identityEmail : account.getEmail();
            // This check is independent of identityEmail. A SEND_AS payload with identityName but
            // no identityEmail therefore pairs the identity name with the account address.
            String fromName = (onBehalf || sendAs) && data.get("identityName") != null
                    ? data.get("identityName") : account.getDisplayName();
            MimeMessage message;
            // A present mdnOriginalMessageId selects the read-receipt branch. That branch goes
            // only to the task's own recipient and skips the subject and body checks, the
            // to/cc/bcc lists, attachments and thread headers.
            if (data.get("mdnOriginalMessageId") != null) {
                // MDN: отчёт о прочтении исходного письма
                message = MailboxMimeWriter.readReceipt(MailboxMimeWriter.session(), fromEmail,
                        task.getRecipientEmail(), data.get("subject"), data.get("mdnOriginalMessageId"));
            } else {
                // A blank subject or body throws MAILBOX_FIELD_INVALID, which the first catch
                // rethrows as is. Only ON_BEHALF passes the account as the separate sender. A read
                // receipt is requested only when requestReadReceipt is exactly "true".
                message = MailboxMimeWriter.message(MailboxMimeWriter.session(),
                        fromEmail, fromName,
                        onBehalf ? account.getEmail() : null,
                        onBehalf ? account.getDisplayName() : null,
                        recipients(task, data),
                        required(data.get("subject")),
                        required(data.get("body")), data.get("bodyHtml"), queue.attachments(task),
                        new MailboxMimeWriter.ThreadHeaders(data.get("inReplyTo"), data.get("references")),
                        autoForward(data.get("autoForwardHops")),
                        "true".equals(data.get("requestReadReceipt"))
                                ? new MailboxMimeWriter.ReadReceiptRequest(fromEmail) : null);
            }
            // These bytes are reused by the EWS send, by the SMTP re-parse and by record().
            raw = MailboxMimeWriter.bytes(message);
            if (account.getProvider() == MailboxProvider.EWS) {
                ews.sendMime(account, credential, raw);
                // The EWS path records no sent copy and no server reply, and takes the host from
                // the EWS URL. The SMTP path records for itself inside sendSmtp.
                record(account, raw, null, MailboxDeliveryStatus.ACCEPTED, hostOf(account.getEwsUrl()), null);
            } else {
                sendSmtp(account, credential, raw);
            }
            // This is reached only after the send returned normally, so a failed send never flags
            // the source letter.
            markAnswered(account, credential, data.get("replyToMessageId"));
        } catch (MailboxException expected) {
            // собственные отказы пробрасываются как есть
            throw expected;
        } catch (MessagingException failure) {
            MailboxSendFailure reply = MailboxSendFailure.of(failure);
            // A reply code of 500 or higher means a permanent refusal. The letter is still
            // recorded, as ACCEPTED when some recipients were taken and as REJECTED otherwise,
            // with the server reply as detail.
            if (reply.smtpCode() >= 500 && raw != null) {
                record(account, raw, null, reply.partiallySent()
                        ? MailboxDeliveryStatus.ACCEPTED : MailboxDeliveryStatus.REJECTED,
                        account.getSmtpHost(), reply.reply());
            }
            // Any positive code, for example a 4xx reply, is rethrown as the reply failure itself.
            // A 4xx reply is not recorded. Without a code, the failure is classified by
            // MailboxFailureCause.
            if (reply.smtpCode() > 0) {
                throw reply;
            }
            throw new MailboxException(MailboxFailureCause.of(failure), failure);
        } catch (Exception failure) {
            // Any other exception, for example an I/O error from EWS or from sendSmtp, becomes
            // MAILBOX_CONNECTION_FAILED.
            throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED, failure);
        }
    }

    /**
     * Does nothing when the reply id is blank or when either optional bean is unavailable.
     */
    void markAnswered(MailboxAccount account, String credential, String replyToMessageId) {
        if (replyToMessageId == null || replyToMessageId.isBlank()) {
            return;
        }
        MailboxMessageRepository repository = messages == null ? null : messages.getIfAvailable();
        MailboxConnectorRegistry registry = connectors == null ? null : connectors.getIfAvailable();
        if (repository == null || registry == null) {
            return;
        }
        // письмо уже отправлено: сбой пометки не должен ронять доставку
        try {
            // A reply id that is not a UUID throws here and is only logged. The source letter must
            // belong to the same account and have both a folder and a remote id.
            repository.findById(UUID.fromString(replyToMessageId.trim()))
                    .filter(source -> account.getId().equals(source.getAccountId()))
                    .filter(source -> source.getFolderName() != null && source.getRemoteId() != null)
                    .filter(source -> !source.getRemoteId().startsWith("sent:"))
                    .ifPresent(source -> {
                        // The server flag is set first. If that call throws, the local answered
                        // flag is not saved.
                        registry.require(account.getProvider())
                                .setAnswered(account, credential, source.getFolderName(), source.getRemoteId());
                        source.setAnswered(true);
                        repository.save(source);
                    });
        } catch (Exception failure) {
            // Only the exception class name is logged, not its message.
            org.slf4j.LoggerFactory.getLogger(MailboxOutboundDeliveryService.class)
                    .warn("mailbox: answered flag not set for account {}: {}",
                            account.getId(), failure.getClass().getSimpleName());
        }
    }

    /**
     * The recipient lists come from comma-separated payload fields. An empty "to" falls back to
     * the task's recipient, which must then be non-blank or MAILBOX_FIELD_INVALID is thrown.
     */
    private static MailboxMimeWriter.Recipients recipients(EmailDeliveryTask task, Map<String, String> d) {
        List<String> to = split(d.get("to"));
        if (to.isEmpty()) {
            to = List.of(required(task.getRecipientEmail()));
        }
        return new MailboxMimeWriter.Recipients(to, split(d.get("cc")), split(d.get("bcc")));
    }

    /**
     * Blank or non-numeric text yields null. Text such as " 3 " is trimmed and parsed to 3.
     */
    private static MailboxMimeWriter.AutoForward autoForward(String hops) {
        if (hops == null || hops.isBlank()) {
            return null;
        }
        try {
            return new MailboxMimeWriter.AutoForward(Integer.parseInt(hops.trim()));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Splits on commas, trims each item and drops empty ones. For example, "a, ,b," gives [a, b].
     * Null or blank input gives an immutable empty list.
     */
    private static List<String> split(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                result.add(item.trim());
            }
        }
        return result;
    }

    /**
     * The message is re-parsed into a session configured for this account, then the reply the
     * server gave on acceptance is kept as the record detail.
     */
    private void sendSmtp(MailboxAccount account, String credential, byte[] raw) throws Exception {
        // своё соединение, чтобы прочитать последний ответ сервера
        String protocol = account.getSmtpTlsMode() == MailboxTlsMode.TLS ? "smtps" : "smtp";
        java.util.Properties props = new java.util.Properties();
        props.setProperty("mail.transport.protocol", protocol);
        // The connect timeout is 15 seconds and the read timeout is 30 seconds.
        props.setProperty("mail." + protocol + ".connectiontimeout", "15000");
        props.setProperty("mail." + protocol + ".timeout", "30000");
        props.setProperty("mail." + protocol + ".ssl.checkserveridentity", "true");
        MailboxSslTrust.apply(props, protocol, account.getSmtpHost());
        // The STARTTLS keys use the "mail.smtp." prefix, which matches because protocol is smtp
        // whenever the mode is not TLS. With required set, the session will not continue without
        // the upgrade.
        if (account.getSmtpTlsMode() == MailboxTlsMode.STARTTLS) {
            props.setProperty("mail.smtp.starttls.enable", "true");
            props.setProperty("mail.smtp.starttls.required", "true");
        }
        // With a bearer token, the decrypted credential is offered to the server through XOAUTH2
        // in place of a password.
        if (account.getAuthType() == MailboxAuthType.BEARER_TOKEN) {
            props.setProperty("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
        }
        jakarta.mail.Session session = jakarta.mail.Session.getInstance(props);
        MimeMessage message = new MimeMessage(session,
                new java.io.ByteArrayInputStream(raw));
        // конверт собирается вместе с Bcc, а из заголовков отправляемого
        // письма Bcc убирается
        jakarta.mail.Address[] envelope = message.getAllRecipients();
        message.removeHeader("Bcc");
        String accepted;
        // Try-with-resources closes the transport even when the send throws.
        try (jakarta.mail.Transport transport = session.getTransport(protocol)) {
            transport.connect(account.getSmtpHost(), account.getSmtpPort(),
                    account.getUsername(), credential);
            transport.sendMessage(message, envelope);
            // The last server response is read only from the Angus SMTP transport. Any other
            // transport leaves it null.
            accepted = transport instanceof org.eclipse.angus.mail.smtp.SMTPTransport smtpTransport
                    ? smtpTransport.getLastServerResponse() : null;
        }
        // копия в «Отправленных» — страховка: её сбой не отменяет отправку,
        // которую сервер уже принял
        ImapMailboxConnector.Appended copy = sentCopies == null
                ? null : sentCopies.saveQuietly(account, credential, raw);
        record(account, raw, copy, MailboxDeliveryStatus.ACCEPTED, account.getSmtpHost(),
                accepted == null ? null : accepted.trim());
    }

    /**
     * Returns without recording when the sync service is unavailable.
     */
    private void record(MailboxAccount account, byte[] raw, ImapMailboxConnector.Appended copy,
                        MailboxDeliveryStatus status, String host, String detail) {
        MailboxSyncService target = sync == null ? null : sync.getIfAvailable();
        if (target == null) {
            return;
        }
        try {
            // The folder is the copy's folder if present, otherwise the account's trimmed Sent
            // folder name, otherwise "Sent".
            String folder = copy != null && copy.folder() != null ? copy.folder()
                    : account.getSentFolderName() != null && !account.getSentFolderName().isBlank()
                    ? account.getSentFolderName().trim() : "Sent";
            MimeMessage parsed = new MimeMessage(MailboxMimeWriter.session(),
                    new java.io.ByteArrayInputStream(raw));
            String messageId = parsed.getMessageID();
            // The remote id is the copy's uid if present. Otherwise it is "sent:" followed by the
            // Message-ID, or a random UUID when the message has no Message-ID. For example, no
            // copy and Message-ID "<m1>" gives "sent:<m1>".
            String remoteId = copy != null && copy.uid() != null ? copy.uid()
                    : "sent:" + (messageId == null ? java.util.UUID.randomUUID().toString() : messageId);
            target.recordOwnSent(account, MailboxMimeParser.parseOwnSent(raw, folder, remoteId),
                    status, host, detail);
        } catch (Exception failure) {
            // сбой записи не роняет доставку
            org.slf4j.LoggerFactory.getLogger(MailboxOutboundDeliveryService.class)
                    .warn("mailbox: sent message not recorded for account {}: {}",
                            account.getId(), failure.getClass().getSimpleName());
        }
    }

    /**
     * Returns the host part of an absolute URL. Null, blank or unparsable input gives null, as
     * does a URL with no host.
     */
    private static String hostOf(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            return java.net.URI.create(url.trim()).getHost();
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Rejects null or blank values with MAILBOX_FIELD_INVALID, and otherwise returns the value
     * untrimmed.
     */
    private static String required(String value) {
        if (value == null || value.isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        return value;
    }
}
