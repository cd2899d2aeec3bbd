/*
 * Spring Data JPA repository for HostedMailbox rows keyed by UUID. Query methods are derived from
 * their names: each Optional finder matches one property, and the list finder returns mailboxes
 * with this recovery email that have no confirmation time.
 */
package com.eldanix.mailhosting;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostedMailboxRepository extends JpaRepository<HostedMailbox, UUID> {

    Optional<HostedMailbox> findByAddress(String address);

    Optional<HostedMailbox> findByUserId(UUID userId);

    Optional<HostedMailbox> findByMailboxAccountId(UUID mailboxAccountId);

    Optional<HostedMailbox> findByRecoveryLinkHash(String recoveryLinkHash);

    /** Все ящики, у которых эта запасная почта ещё не подтверждена. */
    List<HostedMailbox> findAllByRecoveryEmailAndRecoveryEmailConfirmedAtIsNull(String recoveryEmail);
}
