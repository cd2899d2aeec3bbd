/*
 * Looks up MailRuleReplied rows, which record the addresses a rule has already auto-replied to.
 */
package com.eldanix.mailbox.rules;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailRuleRepliedRepository extends JpaRepository<MailRuleReplied, UUID> {

    /**
     * Compares the address ignoring case, so differently-cased spellings of one sender find the
     * same row.
     */
    Optional<MailRuleReplied> findByRuleIdAndToEmailIgnoreCase(UUID ruleId, String toEmail);
}
