/*
 * Spring Data JPA derived queries over blocked-sender rows, all scoped by account id.
 */
package com.eldanix.mailbox.blocked;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface MailBlockedSenderRepository extends JpaRepository<MailBlockedSender, UUID> {

    List<MailBlockedSender> findByAccountIdOrderByCreatedAtDesc(UUID accountId);

    /**
     * The case-insensitive match lets block reuse a row whatever case the stored email has.
     */
    Optional<MailBlockedSender> findByAccountIdAndEmailIgnoreCase(UUID accountId, String email);

    boolean existsByAccountIdAndEmailIgnoreCase(UUID accountId, String email);

    @Transactional
    void deleteByAccountId(UUID accountId);
}
