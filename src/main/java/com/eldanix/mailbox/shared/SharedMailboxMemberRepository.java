/*
 * Spring Data repository for membership rows; each query is derived from its method name.
 */
package com.eldanix.mailbox.shared;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/** Persistence for shared-mailbox members. */
@Repository
public interface SharedMailboxMemberRepository extends JpaRepository<SharedMailboxMember, UUID> {

    /**
     * The single membership of one user in one mailbox, if any.
     */
    Optional<SharedMailboxMember> findByMailboxIdAndUserId(UUID mailboxId, UUID userId);

    /**
     * A mailbox's roster, oldest grant first.
     */
    List<SharedMailboxMember> findByMailboxIdOrderByCreatedAtAsc(UUID mailboxId);

    /**
     * All of one user's memberships across mailboxes.
     */
    List<SharedMailboxMember> findByUserId(UUID userId);

    List<SharedMailboxMember> findByMailboxId(UUID mailboxId);
}
