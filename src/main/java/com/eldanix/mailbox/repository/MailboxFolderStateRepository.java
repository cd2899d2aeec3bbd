/*
 * Spring Data repository for the per-folder sync state of each account, keyed by account and
 * folder name. Derived lookups read one folder or all of them. The deletes clear a whole account,
 * one exact folder, or a folder together with its descendants.
 */
package com.eldanix.mailbox.repository;

import com.eldanix.mailbox.model.MailboxFolderState;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface MailboxFolderStateRepository extends JpaRepository<MailboxFolderState, UUID> {

    /**
     * Returns the state rows of every folder of the account, in no set order.
     */
    List<MailboxFolderState> findByAccountId(UUID accountId);

    Optional<MailboxFolderState> findByAccountIdAndFolderName(UUID accountId, String folderName);

    /**
     * Clears the state of every folder of the account. A transaction is opened when the caller has
     * none.
     */
    @Transactional
    void deleteByAccountId(UUID accountId);

    /**
     * Deletes only the exact name, so child folders keep their state, unlike
     * deleteTreeByAccountIdAndFolderName.
     */
    @Transactional
    void deleteByAccountIdAndFolderName(UUID accountId, String folderName);

    /**
     * Suppression récursive sur {@code folderName} et ses descendants ({@code parent.child}
     * ou {@code parent/...} selon le délimiteur IMAP).
     */
    @Modifying
    @Transactional
    @Query(
            "delete from MailboxFolderState state where state.accountId = :accountId"
                    + " and (state.folderName = :oldName"
                    + " or state.folderName like :dotPattern escape '\\'"
                    + " or state.folderName like :slashPattern escape '\\')")
    int deleteTreeByAccountIdAndFolderName(@Param("accountId") UUID accountId,
                                           @Param("oldName") String oldName,
                                           @Param("dotPattern") String dotPattern,
                                           @Param("slashPattern") String slashPattern);
}
