/*
 * Spring Data JPA access to forwarding rules; findByAccountId finds an account's rule, or returns
 * empty if there is none.
 */
package com.eldanix.mailbox.forwarding;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Spring Data репозиторий авто-пересылки ящика. */
public interface MailForwardingRepository extends JpaRepository<MailForwarding, UUID> {

    Optional<MailForwarding> findByAccountId(UUID accountId);
}
