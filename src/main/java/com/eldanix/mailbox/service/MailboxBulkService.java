/*
 * Applies one action to a batch of message ids in a user's account. After the account check and
 * batch validation, each distinct id goes to the seen, move, label or purge service. Each id
 * records an outcome of success or an error code, and a failure never stops the rest of the batch.
 * Label add and remove read the message's current labels, merge or filter them, and then replace
 * the whole set.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxMessageLabel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Массовые действия над выбором писем. Тонкий фасад: одна операция на письмо,
 * упавшее письмо отмечается в итоге и не прерывает весь пакет.
 */
@Service
@Profile("server")
@Slf4j
public class MailboxBulkService {

    /** Наибольшее число писем в одном пакете. */
    public static final int MAX_BATCH = 200;

    private final MailboxAccountService accountService;
    private final MailboxSeenService seen;
    private final MailboxMoveService move;
    private final MailboxLabelService labels;
    private final MailboxPurgeService purge;

    public MailboxBulkService(MailboxAccountService accountService, MailboxSeenService seen,
                              MailboxMoveService move, MailboxLabelService labels, MailboxPurgeService purge) {
        this.accountService = accountService;
        this.seen = seen;
        this.move = move;
        this.labels = labels;
        this.purge = purge;
    }

    public enum Action {
        SEEN, UNSEEN, FLAG, UNFLAG, MOVE, LABEL_ADD, LABEL_REMOVE, DELETE, RESTORE
    }

    /** Итог по одному письму. */
    public record Outcome(UUID messageId, boolean applied, String error) {
    }

    /**
     * applied plus failed always equals outcomes.size(), because every distinct id adds exactly
     * one outcome.
     */
    public record BulkResult(int applied, int failed, List<Outcome> outcomes) {
    }

    public BulkResult apply(UUID userId, UUID accountId, List<UUID> messageIds, Action action,
                            String folder, MailboxFolderRole folderRole, List<String> labelNames) {
        // Account access is checked before the action or ids are looked at.
        accountService.require(userId, accountId);
        if (action == null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        // The LinkedHashSet drops repeated ids but keeps their first-seen order, so [a, b, a] runs
        // as [a, b]. A null list becomes empty and is then rejected. The size limit applies after
        // duplicates are removed: 201 ids with one repeat pass as 200.
        List<UUID> unique = new ArrayList<>(new LinkedHashSet<>(
                messageIds == null ? List.<UUID>of() : messageIds));
        if (unique.isEmpty() || unique.size() > MAX_BATCH) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        List<Outcome> outcomes = new ArrayList<>(unique.size());
        int applied = 0;
        for (UUID messageId : unique) {
            try {
                one(userId, messageId, action, folder, folderRole, labelNames);
                outcomes.add(new Outcome(messageId, true, null));
                applied++;
            } catch (MailboxException known) {
                // Known failures report their error code name. Any other exception reports
                // MAILBOX_UNKNOWN and is logged with only its class name.
                outcomes.add(new Outcome(messageId, false, known.code().name()));
            } catch (Exception unexpected) {
                outcomes.add(new Outcome(messageId, false, "MAILBOX_UNKNOWN"));
                log.warn("Массовое действие не прошло по письму. messageId={} action={} errorType={}",
                        messageId, action, unexpected.getClass().getSimpleName());
            }
        }
        return new BulkResult(applied, outcomes.size() - applied, outcomes);
    }

    private void one(UUID userId, UUID messageId, Action action, String folder,
                     MailboxFolderRole folderRole, List<String> labelNames) {
        // folder and folderRole are read only by MOVE, and labelNames only by the two label
        // actions. The other actions ignore them.
        switch (action) {
            case SEEN -> seen.mark(userId, messageId, true);
            case UNSEEN -> seen.mark(userId, messageId, false);
            case FLAG -> seen.flag(userId, messageId, true);
            case UNFLAG -> seen.flag(userId, messageId, false);
            case MOVE -> move.move(userId, messageId, folder, folderRole);
            // Both label actions read the current labels and write back a full replacement list
            // for each message.
            case LABEL_ADD -> labels.replace(userId, messageId, plus(userId, messageId, labelNames));
            case LABEL_REMOVE -> labels.replace(userId, messageId, minus(userId, messageId, labelNames));
            case DELETE -> purge.delete(userId, messageId);
            case RESTORE -> move.restore(userId, messageId);
        }
    }

    private List<String> plus(UUID userId, UUID messageId, List<String> names) {
        // Existing labels keep their order and new names are appended. Exact duplicates and null
        // names are dropped, so current [work] plus [work, home] gives [work, home].
        LinkedHashSet<String> merged = new LinkedHashSet<>(labels.of(userId, messageId));
        if (names != null) {
            merged.addAll(names.stream().filter(Objects::nonNull).toList());
        }
        return new ArrayList<>(merged);
    }

    private List<String> minus(UUID userId, UUID messageId, List<String> names) {
        // Matching is by MailboxMessageLabel.keyOf on both sides, not exact text, so any current
        // label whose key equals a requested name's key is removed. A null list removes nothing.
        List<String> keys = names == null ? List.of()
                : names.stream().filter(Objects::nonNull).map(MailboxMessageLabel::keyOf).toList();
        return labels.of(userId, messageId).stream()
                .filter(label -> !keys.contains(MailboxMessageLabel.keyOf(label)))
                .toList();
    }
}
