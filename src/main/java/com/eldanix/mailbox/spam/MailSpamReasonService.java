/*
 * Records why a user marked one or more mail messages as spam. report validates the reason, the
 * comment and the id list, and resolves whose messages may be read. It then loads only the
 * matching messages of the given account and files one support report describing them. Finally it
 * saves one MailSpamReason row per found message, each carrying that report's id. A failed support
 * report does not stop the rows from being saved; they then hold a null report id. Input problems
 * are raised as MailboxException.
 */
package com.eldanix.mailbox.spam;

import com.eldanix.dto.support.SupportReportCreateRequest;
import com.eldanix.dto.support.SupportReportResponse;
import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.access.MailboxAccessService;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mailbox.service.MailboxAccountService;
import com.eldanix.service.SupportReportService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Сохраняет причину под конкретное спам-письмо или пачку и отправляет отчёт
 * в поддержку.
 */
@Service
@Profile("server")
public class MailSpamReasonService {

    private static final Logger log = LoggerFactory.getLogger(MailSpamReasonService.class);

    /** Категория отчёта поддержки. */
    static final String CATEGORY = "MAIL_SPAM";

    /** Потолок числа писем в одном вызове. */
    static final int MAX_MESSAGES = 200;

    /**
     * Upper bound for a trimmed comment, equal to the comment column length in MailSpamReason.
     */
    static final int MAX_COMMENT = 1000;

    private final MailboxAccountService accounts;
    private final MailboxMessageRepository messages;
    private final MailSpamReasonRepository reasons;
    private final SupportReportService supportReports;
    /**
     * Looked up on each call; when no MailboxAccessService bean exists, lookups fall back to the
     * caller's own user id.
     */
    private final ObjectProvider<MailboxAccessService> access;

    public MailSpamReasonService(MailboxAccountService accounts,
                                 MailboxMessageRepository messages,
                                 MailSpamReasonRepository reasons,
                                 SupportReportService supportReports,
                                 ObjectProvider<MailboxAccessService> access) {
        this.accounts = accounts;
        this.messages = messages;
        this.reasons = reasons;
        this.supportReports = supportReports;
        this.access = access;
    }

    /**
     * saved counts the rows written, which equals the number of messages found, not the number
     * requested; supportReportId is null when the report could not be created.
     */
    public record Result(int saved, UUID supportReportId) {}

    /**
     * messageIds обязателен: пустой или отсутствующий список, как и больше
     * {@link #MAX_MESSAGES} писем, отклоняется.
     */
    public Result report(UUID userId,
                         UUID accountId,
                         List<UUID> messageIds,
                         String rawReason,
                         String rawComment) {
        // The reason and comment are checked before the ids; OTHER is rejected unless a non-blank
        // comment is given.
        MailSpamReason.Reason reason = parseReason(rawReason);
        String comment = normalizeComment(rawComment);
        if (reason == null) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        if (reason == MailSpamReason.Reason.OTHER && comment == null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }

        // The LinkedHashSet drops nulls and duplicates and keeps request order: [a, null, a, b]
        // becomes [a, b] and counts as 2 toward MAX_MESSAGES.
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        if (messageIds != null) {
            for (UUID id : messageIds) {
                if (id != null) ids.add(id);
            }
        }
        if (ids.isEmpty() || ids.size() > MAX_MESSAGES) {
            // Без письма причину не к чему привязать.
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }

        // Права проверяются на ящик. Чужие id (или из другого аккаунта) в выборку не попадут.
        MailboxAccessService accessService = access.getIfAvailable();
        // scope is the user id whose messages the lookup may read: replyScope's answer when the
        // access service is present, otherwise the caller.
        UUID scope = accessService == null ? userId : accessService.replyScope(userId, accountId);
        accounts.require(scope, accountId);
        // The query is bounded by scope and capped at MAX_MESSAGES. The filter then drops that
        // owner's messages that belong to another account, so foreign or mismatched ids are
        // skipped silently rather than rejected.
        List<MailboxMessage> found = messages
                .findByIdInAndUserId(ids, scope, PageRequest.of(0, MAX_MESSAGES))
                .stream()
                .filter(message -> accountId.equals(message.getAccountId()))
                .toList();
        // Only a batch with no usable message fails; a partly valid batch goes on with the
        // messages that were found.
        if (found.isEmpty()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND);
        }

        // В отчёт уходят причина и сведения о письмах, не их тело.
        UUID supportReportId = sendToFeedback(userId, accountId, found, reason, comment);

        // The report is created before the rows so its id can be stamped on every row; all rows
        // share the same reason, comment and report id.
        List<MailSpamReason> rows = new ArrayList<>(found.size());
        for (MailboxMessage message : found) {
            MailSpamReason row = new MailSpamReason();
            row.setUserId(userId);
            row.setAccountId(accountId);
            row.setMessageId(message.getId());
            row.setReason(reason.name());
            row.setComment(comment);
            row.setSupportReportId(supportReportId);
            rows.add(row);
        }
        // Rows are saved only after the support report attempt, whether that attempt succeeded or
        // not.
        reasons.saveAll(rows);
        return new Result(rows.size(), supportReportId);
    }

    private UUID sendToFeedback(UUID userId,
                                UUID accountId,
                                List<MailboxMessage> found,
                                MailSpamReason.Reason reason,
                                String comment) {
        SupportReportCreateRequest request = new SupportReportCreateRequest();
        request.setCategory(CATEGORY);
        // PHISHING reports are filed as HIGH severity, every other reason as LOW.
        request.setSeverity(reason == MailSpamReason.Reason.PHISHING ? "HIGH" : "LOW");
        // The text holds the reason name and the message count, followed by the comment on a new
        // line when one is present.
        StringBuilder text = new StringBuilder("Это спам: ").append(reason.name())
                .append(" (писем: ").append(found.size()).append(')');
        if (comment != null) text.append("\n").append(comment);
        request.setMessage(text.toString());

        // For each message, only its id, Internet message id and stored sender JSON are attached,
        // in the order found.
        List<Map<String, Object>> letters = new ArrayList<>(found.size());
        for (MailboxMessage message : found) {
            Map<String, Object> letter = new LinkedHashMap<>();
            letter.put("messageId", message.getId());
            letter.put("internetMessageId", message.getInternetMessageId());
            letter.put("sender", message.getSenderJson());
            letters.add(letter);
        }
        Map<String, Object> clientData = new LinkedHashMap<>();
        clientData.put("source", "mail-spam-reason");
        clientData.put("accountId", accountId);
        clientData.put("reason", reason.name());
        clientData.put("comment", comment);
        clientData.put("messages", letters);
        request.setClientData(clientData);

        try {
            // Only runtime exceptions are caught; a thrown one and a null response both yield a
            // null report id.
            SupportReportResponse created = supportReports.create(userId, request, null, null, 1);
            return created == null ? null : created.getId();
        } catch (RuntimeException e) {
            // Сбой отчёта поддержки не должен мешать сохранению причины.
            log.warn("mail spam reason: support report not created for account {}", accountId, e);
            return null;
        }
    }

    /**
     * Returns null for null, blank or unknown input, which report turns into
     * MAILBOX_FIELD_INVALID.
     */
    static MailSpamReason.Reason parseReason(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.isEmpty()) return null;
        // Принимаем и NOT_SUBSCRIBED, и notSubscribed, и not-subscribed.
        String snake = value.replaceAll("([a-z])([A-Z])", "$1_$2").replace('-', '_').toUpperCase(java.util.Locale.ROOT);
        try {
            // valueOf matches names exactly and throws on unknown ones; that case maps to null.
            return MailSpamReason.Reason.valueOf(snake);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Blank comments become null, so they count as absent for the OTHER check. A trimmed length
     * over MAX_COMMENT throws instead of being cut short: 1001 characters fail, while 1000 pass.
     */
    private static String normalizeComment(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return null;
        if (trimmed.length() > MAX_COMMENT) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        return trimmed;
    }
}
