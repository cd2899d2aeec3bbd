/*
 * Spring Data repository for sent-history rows, with a name-derived query.
 */
package com.eldanix.mailbox.shared;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/** Persistence for shared-mailbox sent history. */
@Repository
public interface SharedMailboxSentRepository extends JpaRepository<SharedMailboxSent, UUID> {

    /**
     * A mailbox's sent entries, newest first, with the Pageable bounding how many rows come back.
     */
    List<SharedMailboxSent> findByMailboxIdOrderBySentAtDesc(UUID mailboxId, Pageable pageable);
}
