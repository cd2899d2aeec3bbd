package com.eldanix.mailbox.rules;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Both finders sort by position, then createdAt, so rules that share a position run oldest first.
 */
public interface MailRuleRepository extends JpaRepository<MailRule, UUID> {

    /** All rules for an account, in run order. */
    List<MailRule> findByAccountIdOrderByPositionAscCreatedAtAsc(UUID accountId);

    /** Enabled-only, in run order. */
    List<MailRule> findByAccountIdAndEnabledTrueOrderByPositionAscCreatedAtAsc(UUID accountId);

    /** Deletes all rules of an account. */
    @Transactional
    void deleteByAccountId(UUID accountId);
}
