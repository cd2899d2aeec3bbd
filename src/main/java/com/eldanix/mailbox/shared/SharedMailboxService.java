/*
 * Keeps shared mailboxes, each user's access level to them, and a log of mail sent from them,
 * using three repositories. Access checks go through accessOf, which reads the membership row for
 * a mailbox and user and maps its stored access string to SharedMailboxAccess; canReply and
 * canManage only test that level. share creates one mailbox per account and calls grant so the
 * creator holds MANAGE. revoke refuses to remove the last manager. recordSent writes history
 * outside the caller's transaction and swallows its own failures, and history reads that history
 * back newest first.
 */
package com.eldanix.mailbox.shared;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Общие ящики: создание, выдача и отзыв доступа, история отправленного из общего ящика.
 */
@Service
@Profile("server")
public class SharedMailboxService {

    private static final Logger log = LoggerFactory.getLogger(SharedMailboxService.class);

    private final SharedMailboxRepository mailboxes;
    private final SharedMailboxMemberRepository members;
    private final SharedMailboxSentRepository sent;

    public SharedMailboxService(SharedMailboxRepository mailboxes,
                                SharedMailboxMemberRepository members,
                                SharedMailboxSentRepository sent) {
        this.mailboxes = mailboxes;
        this.members = members;
        this.sent = sent;
    }

    /** Уровень доступа пользователя к ящику ({@code Optional.empty} — не участник). */
    @Transactional(readOnly = true)
    public Optional<SharedMailboxAccess> accessOf(UUID mailboxId, UUID userId) {
        // Null ids return no access without reaching the repository, so canReply and canManage
        // answer false for them.
        if (mailboxId == null || userId == null) return Optional.empty();
        return members.findByMailboxIdAndUserId(mailboxId, userId)
                .map(member -> SharedMailboxAccess.of(member.getAccess()));
    }

    @Transactional(readOnly = true)
    public boolean canReply(UUID mailboxId, UUID userId) {
        return accessOf(mailboxId, userId).map(SharedMailboxAccess::allowsReplying).orElse(false);
    }

    @Transactional(readOnly = true)
    public boolean canManage(UUID mailboxId, UUID userId) {
        return accessOf(mailboxId, userId).map(SharedMailboxAccess::allowsManaging).orElse(false);
    }

    /**
     * Сделать ящик общим. Идемпотентно: общий уже — вернуть существующий.
     * Заодно ставит выдавшего доступом {@code MANAGE}.
     */
    @Transactional
    public SharedMailbox share(UUID workspaceId, UUID accountId, String title, UUID actorId) {
        // Repeat calls are matched on the account alone: a second call returns the stored mailbox
        // unchanged, ignores the new title and grants nothing to the new actor.
        Optional<SharedMailbox> existing = mailboxes.findByAccountId(accountId);
        if (existing.isPresent()) return existing.get();

        Date now = new Date();
        // A null or blank title falls back to the default name; any other title is trimmed, so "
        // Support " is stored as "Support".
        SharedMailbox mailbox = mailboxes.save(SharedMailbox.builder()
                .id(UUID.randomUUID())
                .workspaceId(workspaceId)
                .accountId(accountId)
                .title(title == null || title.isBlank() ? "Общий ящик" : title.trim())
                .createdBy(actorId)
                .createdAt(now)
                .updatedAt(now)
                .build());
        // This is a direct call on the same instance, so it runs inside share's transaction: the
        // mailbox row and the creator's MANAGE membership are saved or rolled back together.
        grant(mailbox.getId(), actorId, SharedMailboxAccess.MANAGE, actorId);
        return mailbox;
    }

    /** Выдать (или сменить) доступ. {@code null} {@code access} трактуем как просмотр. */
    @Transactional
    public SharedMailboxMember grant(UUID mailboxId, UUID userId, SharedMailboxAccess access, UUID actorId) {
        // An existing membership is reused, so a second grant changes the level instead of adding
        // a duplicate row; addedBy and createdAt keep their values from the first grant.
        SharedMailboxMember member = members.findByMailboxIdAndUserId(mailboxId, userId)
                .orElseGet(() -> SharedMailboxMember.builder()
                        .id(UUID.randomUUID())
                        .mailboxId(mailboxId)
                        .userId(userId)
                        .addedBy(actorId)
                        .createdAt(new Date())
                        .build());
        member.setAccess((access == null ? SharedMailboxAccess.READ : access).name());
        return members.save(member);
    }

    /** Отозвать доступ. Последнего управляющего отозвать нельзя. */
    @Transactional
    public boolean revoke(UUID mailboxId, UUID userId) {
        Optional<SharedMailboxMember> member = members.findByMailboxIdAndUserId(mailboxId, userId);
        if (member.isEmpty()) return false;
        // Only removing a managing member triggers the count. With exactly one manager, that
        // member is the last one, and the call returns false without deleting. Non-managers are
        // always removed.
        if (SharedMailboxAccess.of(member.get().getAccess()).allowsManaging()
                && managersOf(mailboxId) <= 1) {
            log.info("Отказ убрать последнего управляющего общим ящиком. mailboxId={}", mailboxId);
            return false;
        }
        members.delete(member.get());
        return true;
    }

    /**
     * Loads every membership of the mailbox and tests each level; the query's ordering does not
     * affect the count.
     */
    private long managersOf(UUID mailboxId) {
        return members.findByMailboxIdOrderByCreatedAtAsc(mailboxId).stream()
                .filter(member -> SharedMailboxAccess.of(member.getAccess()).allowsManaging())
                .count();
    }

    /** Записать в историю, что команда ответила. Ошибка записи не пробрасывается. */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void recordSent(UUID mailboxId, UUID userId, String recipient, String subject, String messageId) {
        // NOT_SUPPORTED suspends any caller transaction, so this save is not part of it, and the
        // catch below keeps a failed save from reaching the caller; only the exception's class
        // name is logged.
        if (mailboxId == null || userId == null) return;
        try {
            sent.save(SharedMailboxSent.builder()
                    .id(UUID.randomUUID())
                    .mailboxId(mailboxId)
                    .userId(userId)
                    .recipient(recipient)
                    .subject(subject)
                    .messageId(messageId)
                    .sentAt(new Date())
                    .build());
        } catch (Exception traceFailed) {
            log.warn("След отправки из общего ящика не записан. mailboxId={} причина={}",
                    mailboxId, traceFailed.getClass().getSimpleName());
        }
    }

    @Transactional(readOnly = true)
    public List<SharedMailboxSent> history(UUID mailboxId, int limit) {
        // The limit is clamped to 1..200 and only the first page is read: 0 gives at most 1 row,
        // 500 gives 200, and 50 stays 50.
        return sent.findByMailboxIdOrderBySentAtDesc(mailboxId,
                PageRequest.of(0, Math.max(1, Math.min(200, limit))));
    }

    @Transactional(readOnly = true)
    public Optional<SharedMailbox> byAccount(UUID accountId) {
        if (accountId == null) return Optional.empty();
        return mailboxes.findByAccountId(accountId);
    }

    @Transactional(readOnly = true)
    public List<SharedMailboxMember> membersOf(UUID mailboxId) {
        return members.findByMailboxId(mailboxId);
    }

    /** Общие ящики, открытые пользователю. */
    @Transactional(readOnly = true)
    public List<SharedMailbox> availableTo(UUID userId) {
        // Does one lookup per membership; memberships whose mailbox row is not found are dropped
        // rather than returned as nulls.
        return members.findByUserId(userId).stream()
                .map(member -> mailboxes.findById(member.getMailboxId()).orElse(null))
                .filter(mailbox -> mailbox != null)
                .toList();
    }
}
