package com.eldanix.mailbox.repository;

import com.eldanix.mailbox.model.MailboxMessageLabel;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * countByAccount groups by the display label, not labelKey, so "Urgent" and "urgent" are counted
 * apart. Each row holds the label String and a Long count.
 */
public interface MailboxMessageLabelRepository extends JpaRepository<MailboxMessageLabel, UUID> {

    List<MailboxMessageLabel> findByMessageId(UUID messageId);

    /** Le chargement groupé pour plusieurs messages. */
    List<MailboxMessageLabel> findByMessageIdIn(Collection<UUID> messageIds);

    /** Les étiquettes d'un compte ayant une clé donnée. */
    List<MailboxMessageLabel> findByAccountIdAndLabelKey(UUID accountId, String labelKey);

    /**
     * The key is compared as stored, so callers pass keyOf(label), not the display text.
     */
    @Transactional
    void deleteByMessageIdAndLabelKey(UUID messageId, String labelKey);

    @Transactional
    void deleteByMessageId(UUID messageId);

    /** Les étiquettes d'un compte avec leur nombre, les plus utilisées d'abord. */
    @Query("""
            select l.label, count(l) from MailboxMessageLabel l
            where l.accountId = :accountId
            group by l.label
            order by count(l) desc""")
    List<Object[]> countByAccount(@Param("accountId") UUID accountId);
}
