/*
 * Spring Data repository for spam reasons keyed by UUID; the derived query lists one account's
 * reasons newest first.
 */
package com.eldanix.mailbox.spam;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailSpamReasonRepository extends JpaRepository<MailSpamReason, UUID> {

    List<MailSpamReason> findByAccountIdOrderByCreatedAtDesc(UUID accountId);
}
