/*
 * Forwards one incoming message to the address in the account's forwarding rule, in a new
 * transaction of its own (REQUIRES_NEW suspends any caller transaction). forward loads the rule
 * and asks MailForwardingPolicy.decide for a verdict, returning at once on anything but SEND. On
 * SEND it reads the body through the caller's reader, builds the copy, sends it with the hop count
 * raised by one, then runs the optional mark-seen and move-to-trash steps.
 */
package com.eldanix.mailbox.forwarding;

import com.eldanix.mailbox.MailboxPassMemo;
import com.eldanix.mailbox.MailboxRequests;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.service.MailboxFolderService;
import com.eldanix.mailbox.service.MailboxMoveService;
import com.eldanix.mailbox.service.MailboxSeenService;
import com.eldanix.mailbox.service.MailboxSendService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Пересылает входящее письмо на целевой адрес в отдельной транзакции
 * ({@code REQUIRES_NEW}).
 *
 * <p>Цепочка: решение {@link MailForwardingPolicy} → чтение тела →
 * {@link MailboxSendService#send(UUID, UUID, MailboxRequests.Send, Integer)}
 * с увеличенным hop-счётчиком. Оригинальный отправитель указывается в теле
 * строкой «От кого».
 */
@Service
@Profile("server")
public class MailForwarder {

    private final MailForwardingService forwardings;
    private final MailboxSendService sendService;

    /**
     * Optional beans: they stay null when no such bean exists, so afterSend checks each one before
     * use.
     */
    @Autowired(required = false)
    private MailboxSeenService seenService;
    @Autowired(required = false)
    private MailboxMoveService moveService;
    @Autowired(required = false)
    private MailboxFolderService folderNames;

    public MailForwarder(MailForwardingService forwardings, MailboxSendService sendService) {
        this.forwardings = forwardings;
        this.sendService = sendService;
    }

    /**
     * @param bodyReader {@code (userId, messageId) → тело}; текст берётся для цитаты
     * @return исход; {@link MailForwardingPolicy.Verdict#SEND} — письмо переслано
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public MailForwardingPolicy.Verdict forward(UUID userId, UUID accountId, String accountEmail,
                                                UUID messageId, String subject, String fromEmail,
                                                Map<String, String> headers,
                                                BiFunction<UUID, UUID, MailboxResponses.MessageBody> bodyReader) {
        // The lookup goes through MailboxPassMemo under a key of "mail-forwarding" plus the
        // account id. A missing rule becomes null, and decide turns null into OFF.
        MailForwarding cfg = MailboxPassMemo.memo(List.of("mail-forwarding", accountId),
                () -> forwardings.forAccount(accountId).orElse(null));
        MailForwardingPolicy.Verdict verdict =
                MailForwardingPolicy.decide(cfg, fromEmail, accountEmail, headers);
        // Only SEND gets past here, so below this point cfg is non-null and its target contains an
        // "@".
        if (verdict != MailForwardingPolicy.Verdict.SEND) {
            return verdict;
        }

        MailboxResponses.MessageBody original = bodyReader.apply(userId, messageId);
        MailboxRequests.Send forwarded = copy(cfg.getTargetEmail(), subject, fromEmail, original, messageId);
        // счётчик пересылок увеличивается на единицу
        sendService.send(userId, accountId, forwarded, MailForwardingPolicy.hops(headers) + 1);
        // This runs only after send returns normally; if send throws, the message is neither
        // marked nor moved.
        afterSend(userId, accountId, messageId, cfg);
        return verdict;
    }

    /** «Дополнительно»: пометить прочитанным / убрать в корзину после форварда. */
    private void afterSend(UUID userId, UUID accountId, UUID messageId, MailForwarding cfg) {
        if (cfg.isMarkSeen() && seenService != null) {
            seenService.mark(userId, messageId, true);
        }
        // Moving to trash needs both services and a folder name for the TRASH role; if that name
        // is null, the message stays where it is.
        if (cfg.isToTrash() && moveService != null && folderNames != null) {
            String trashName = folderNames.nameForRole(userId, accountId, MailboxFolderRole.TRASH);
            if (trashName != null) {
                moveService.move(userId, messageId, trashName, MailboxFolderRole.TRASH);
            }
        }
    }

    /** Копия письма: тело цитатой с шапкой «От кого», ссылка на исходное письмо. */
    private static MailboxRequests.Send copy(String target, String subject, String fromEmail,
                                             MailboxResponses.MessageBody body, UUID originMessageId) {
        // A blank sender becomes "—". A missing body or missing text gives empty text. HTML stays
        // null when the original has none, so htmlBody is then passed as null.
        String from = fromEmail == null || fromEmail.isBlank() ? "—" : fromEmail;
        String text = body == null || body.textBody() == null ? "" : body.textBody();
        String html = body == null ? null : body.htmlBody();
        // Example: subject "Report" gives "Fwd: Report"; a null or blank subject gives just
        // "Fwd:".
        String fwdSubject = subject == null || subject.isBlank() ? "Fwd:" : "Fwd: " + subject;
        String textBody = "От кого: " + from + "\n\n" + text;
        String htmlBody = html == null ? null
                : "<p>От кого: " + escape(from) + "</p>" + html;
        // The target is the only entry in the first list. The original message id is passed as the
        // origin reference, and the remaining arguments are empty lists or null.
        return new MailboxRequests.Send(List.of(target), List.of(), List.of(), fwdSubject,
                textBody, htmlBody, List.of(), null, originMessageId, null, null, null, List.of(), List.of());
    }

    /**
     * This is applied only to the sender put into the HTML header line; for example "<a&b>"
     * becomes "&lt;a&amp;b&gt;".
     */
    private static String escape(String s) {
        // The & is replaced first, so the ampersands added by &lt; and &gt; are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
