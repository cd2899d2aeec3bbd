/*
 * Spring Data derives each query from its method name: the id lookup also matches the owning user,
 * and the account lookup compares emails ignoring case.
 */
package com.eldanix.mailbox.identity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailSendIdentityRepository extends JpaRepository<MailSendIdentity, UUID> {

    List<MailSendIdentity> findByUserIdOrderByCreatedAtAsc(UUID userId);

    Optional<MailSendIdentity> findByIdAndUserId(UUID id, UUID userId);

    Optional<MailSendIdentity> findByAccountIdAndEmailIgnoreCase(UUID accountId, String email);
}
