/*
 * Spring Data repository for shared mailboxes, with name-derived queries.
 */
package com.eldanix.mailbox.shared;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/** Persistence for shared mailboxes. */
@Repository
public interface SharedMailboxRepository extends JpaRepository<SharedMailbox, UUID> {

    /**
     * Resolves an account to its shared mailbox; the controller's mailboxId depends on this.
     */
    Optional<SharedMailbox> findByAccountId(UUID accountId);

    /**
     * A workspace's shared mailboxes, sorted by title.
     */
    List<SharedMailbox> findByWorkspaceIdOrderByTitleAsc(UUID workspaceId);
}
