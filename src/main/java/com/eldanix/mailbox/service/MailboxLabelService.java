/*
 * Keeps per-message label rows in step with a requested list, reads them back per message or for
 * many messages at once, and counts or finds them per account. Calls that take a user id load the
 * message or take the account, then pass the user and account to the account service's require
 * check before anything else; the batch and reverse lookups take no user. Labels are matched by
 * the key from MailboxMessageLabel.keyOf, and the display form is stored beside that key.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.model.MailboxMessageLabel;
import com.eldanix.mailbox.repository.MailboxMessageLabelRepository;
import com.eldanix.mailbox.repository.MailboxMessageRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Many-to-many mail labels. */
@Service
@Profile("server")
@Slf4j
public class MailboxLabelService {

    /**
     * One label and how many label rows carry it in an account, built from the repository's count
     * rows.
     */
    public record LabelCount(String label, long messages) {}

    private final MailboxAccountService accountService;
    private final MailboxMessageRepository messages;
    private final MailboxMessageLabelRepository labels;

    public MailboxLabelService(
            MailboxAccountService accountService,
            MailboxMessageRepository messages,
            MailboxMessageLabelRepository labels
    ) {
        this.accountService = accountService;
        this.messages = messages;
        this.labels = labels;
    }

    /**
     * Makes the stored labels match the wanted list. Rows whose key is not wanted are deleted, and
     * wanted keys with no row get a new non-remote row. Rows already present stay as stored, so
     * their saved display form is not rewritten even when the returned list shows the newly
     * written form. The result is the deduplicated wanted display forms in first-seen order. A
     * null or all-blank list deletes every label of the message.
     */
    @Transactional
    public List<String> replace(UUID userId, UUID messageId, List<String> wanted) {
        MailboxMessage message = messages.findById(messageId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        accountService.require(userId, message.getAccountId());
        // Dedupe by label key, keep the first-written display form.
        java.util.Map<String, String> byKey = new java.util.LinkedHashMap<>();
        // Null entries and entries blank after trimming are skipped. A trimmed label longer than
        // 128 characters fails the whole call before any row is deleted or saved. Example:
        // ["Work", " Work "] both trim to "Work", share one key, and only the first is kept.
        for (String raw : wanted == null ? List.<String>of() : wanted) {
            if (raw == null) {
                continue;
            }
            String label = raw.trim();
            if (label.isEmpty()) {
                continue;
            }
            if (label.length() > 128) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
            }
            byKey.putIfAbsent(MailboxMessageLabel.keyOf(label), label);
        }
        List<MailboxMessageLabel> existing = labels.findByMessageId(messageId);
        // Every existing key is recorded, including those being deleted; a deleted key is never in
        // byKey, so the insert loop below only skips keys that really keep their row.
        java.util.Set<String> had = new java.util.LinkedHashSet<>();
        for (MailboxMessageLabel row : existing) {
            had.add(row.getLabelKey());
            if (!byKey.containsKey(row.getLabelKey())) {
                labels.delete(row);
            }
        }
        for (java.util.Map.Entry<String, String> entry : byKey.entrySet()) {
            if (had.contains(entry.getKey())) {
                continue;
            }
            MailboxMessageLabel row = new MailboxMessageLabel();
            row.setMessageId(messageId);
            row.setAccountId(message.getAccountId());
            row.setLabel(entry.getValue());
            row.setLabelKey(entry.getKey());
            row.setRemote(false);
            labels.save(row);
        }
        return new ArrayList<>(byKey.values());
    }

    public List<String> of(UUID userId, UUID messageId) {
        MailboxMessage message = messages.findById(messageId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        accountService.require(userId, message.getAccountId());
        return labels.findByMessageId(messageId).stream()
                .map(MailboxMessageLabel::getLabel)
                .toList();
    }

    /** Batch label lookup for several messages at once. */
    public java.util.Map<UUID, List<String>> forMessages(List<UUID> messageIds) {
        // A null or empty id list returns an empty map without querying. Messages with no label
        // rows are absent from the map rather than mapped to an empty list, and each message's
        // labels keep repository order.
        if (messageIds == null || messageIds.isEmpty()) {
            return java.util.Map.of();
        }
        java.util.Map<UUID, List<String>> byMessage = new java.util.LinkedHashMap<>();
        for (MailboxMessageLabel row : labels.findByMessageIdIn(messageIds)) {
            byMessage.computeIfAbsent(row.getMessageId(), ignored -> new ArrayList<>()).add(row.getLabel());
        }
        return byMessage;
    }

    public List<LabelCount> known(UUID userId, UUID accountId) {
        accountService.require(userId, accountId);
        List<LabelCount> result = new ArrayList<>();
        // Each row is read as the label at index 0 and the count at index 1; going through Number
        // accepts whichever integer type the query returns.
        for (Object[] row : labels.countByAccount(accountId)) {
            result.add(new LabelCount((String) row[0], ((Number) row[1]).longValue()));
        }
        return result;
    }

    /** The message ids carrying a given label. */
    public java.util.Set<UUID> messagesWith(UUID accountId, String label) {
        java.util.Set<UUID> ids = new java.util.LinkedHashSet<>();
        // The given label is turned into its key first, so the lookup matches every stored display
        // form with that key; the set drops duplicate message ids.
        for (MailboxMessageLabel row : labels.findByAccountIdAndLabelKey(accountId, MailboxMessageLabel.keyOf(label))) {
            ids.add(row.getMessageId());
        }
        return ids;
    }
}
