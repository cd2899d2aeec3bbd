/*
 * Spring Data repository for mailbox accounts. It has derived lookups scoped to the owning user
 * and two JPQL queries that feed scheduling: findDue picks accounts to sync, and
 * findIdleCandidates lists active IMAP/SMTP accounts. Both take a Pageable, so the caller sets the
 * batch size.
 */
package com.eldanix.mailbox.repository;

import com.eldanix.mailbox.model.MailboxAccount;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailboxAccountRepository extends JpaRepository<MailboxAccount, UUID> {

    List<MailboxAccount> findByUserIdOrderByCreatedAtAsc(UUID userId);

    Optional<MailboxAccount> findByIdAndUserId(UUID id, UUID userId);

    /**
     * DISCONNECTED accounts are never returned, and accounts never synced (lastSyncAt null) sort
     * first, then the oldest. An ERROR account is due once lastSyncAt is at or before errorBefore,
     * and any other account once it is at or before before, so an earlier errorBefore retries
     * failing accounts less often.
     */
    @Query("""
           select a from MailboxAccount a
           where a.status <> com.eldanix.mailbox.model.MailboxAccountStatus.DISCONNECTED
             and (
                  a.lastSyncAt is null
                  or (a.status = com.eldanix.mailbox.model.MailboxAccountStatus.ERROR and a.lastSyncAt <= :errorBefore)
                  or (a.status <> com.eldanix.mailbox.model.MailboxAccountStatus.ERROR and a.lastSyncAt <= :before)
             )
           order by case when a.lastSyncAt is null then 0 else 1 end, a.lastSyncAt asc
           """)
    List<MailboxAccount> findDue(@Param("before") Date before,
                                 @Param("errorBefore") Date errorBefore,
                                 Pageable pageable);

    /**
     * Active IMAP/SMTP accounts, most recently updated first.
     */
    @Query("""
           select a from MailboxAccount a
           where a.status = com.eldanix.mailbox.model.MailboxAccountStatus.ACTIVE
             and a.provider = com.eldanix.mailbox.model.MailboxProvider.IMAP_SMTP
           order by a.updatedAt desc nulls last
           """)
    List<MailboxAccount> findIdleCandidates(Pageable pageable);
}
