package com.eldanix.mailbox.repository;

import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxMessage;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface MailboxMessageRepository extends JpaRepository<MailboxMessage, UUID> {

    String STABLE_ORDER = " order by coalesce(message.snoozeResurfacedAt, message.receivedAt) desc nulls last, message.id desc";

    String NOT_SNOOZED = " and (message.snoozedUntil is null or message.snoozedUntil <= current_timestamp)";

    List<MailboxMessage> findByUserIdOrderByReceivedAtAsc(UUID userId);

    Optional<MailboxMessage> findByAccountIdAndFolderNameAndRemoteIdHash(UUID accountId, String folderName, String remoteIdHash);

    List<MailboxMessage> findByAccountIdAndFolderNameAndRemoteIdHashIn(UUID accountId, String folderName, Collection<String> remoteIdHashes);

    /**
     * The remote ids stored under a folder role, excluding tombstoned ({@code stale:}) ones.
     */
    @Query("select m.remoteId from MailboxMessage m where m.accountId = :accountId and m.folderRole = :role "
            + "and m.remoteId is not null and m.remoteId not like 'stale:%'")
    List<String> findRemoteIdsByAccountIdAndFolderRole(@Param("accountId") UUID accountId, @Param("role") MailboxFolderRole role);

    /**
     * Marks a folder's messages as stale by rewriting their remote ids into the tombstone namespace
     * ({@code stale:<id>}) and recomputing {@code remote_id_hash} to match. The rows themselves stay.
     *
     * <p>Ids that are already stale and {@code sent:*} placeholders are left untouched.</p>
     */
    @Modifying
    @Transactional
    @Query(value = "update mailbox_messages set remote_id = 'stale:' || remote_id, "
            + "remote_id_hash = encode(sha256(convert_to('stale:' || remote_id, 'UTF8')), 'hex') "
            + "where account_id = :accountId and folder_name = :folder "
            + "and remote_id not like 'stale:%' and remote_id not like 'sent:%'",
            nativeQuery = true)
    int markStale(@Param("accountId") String accountId, @Param("folder") String folder);

    /** Finds a message only if it belongs to the given user. */
    Optional<MailboxMessage> findByIdAndUserId(UUID id, UUID userId);

    @Query("select message.remoteId from MailboxMessage message where message.userId = :userId "
            + "and message.accountId = :accountId and message.folderName = :folderName "
            + "and message.seen = false and message.remoteId is not null "
            + "and message.remoteId not like 'stale:%' order by message.id")
    List<String> findUnreadRemoteIds(@Param("userId") UUID userId, @Param("accountId") UUID accountId,
            @Param("folderName") String folderName, Pageable pageable);

    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("update MailboxMessage message set message.seen = true, message.updatedAt = :updatedAt "
            + "where message.userId = :userId and message.accountId = :accountId "
            + "and message.folderName = :folderName and message.remoteId in :remoteIds")
    int markRemoteIdsSeen(@Param("userId") UUID userId, @Param("accountId") UUID accountId,
            @Param("folderName") String folderName, @Param("remoteIds") Collection<String> remoteIds,
            @Param("updatedAt") Date updatedAt);

    List<MailboxMessage> findByAccountIdAndInternetMessageId(UUID accountId, String internetMessageId);

    @Query("select m from MailboxMessage m where m.accountId = :accountId and "
            + "(m.internetMessageId = :messageId or m.inReplyTo = :messageId or m.referencesHeader like :referencesLike)")
    List<MailboxMessage> findThreadCandidates(
            @Param("accountId") UUID accountId,
            @Param("messageId") String messageId,
            @Param("referencesLike") String referencesLike);

    List<MailboxMessage> findByUserIdAndAccountIdOrderByReceivedAtDescIdDesc(UUID userId, UUID accountId, Pageable pageable);

    /**
     * Keyed on the derived folder role, not the literal folder name. Snoozed rows are excluded.
     */
    @Query("select message from MailboxMessage message where message.userId = :userId "
            + "and message.accountId = :accountId and message.folderRole = :folderRole"
            + NOT_SNOOZED + STABLE_ORDER)
    List<MailboxMessage> findByFolderRole(@Param("userId") UUID userId, @Param("accountId") UUID accountId,
            @Param("folderRole") MailboxFolderRole folderRole, Pageable pageable);

    @Query("select count(message) from MailboxMessage message where message.userId = :userId "
            + "and message.accountId = :accountId and message.folderRole = :folderRole"
            + NOT_SNOOZED)
    long countByUserIdAndAccountIdAndFolderRole(@Param("userId") UUID userId, @Param("accountId") UUID accountId,
            @Param("folderRole") MailboxFolderRole folderRole);

    // ---- By-folder-name path ----
    // Addresses a concrete folder by name, for folders that may have no role.

    @Query("select message from MailboxMessage message where message.userId = :userId "
            + "and message.accountId = :accountId and message.folderName = :folderName"
            + NOT_SNOOZED + STABLE_ORDER)
    List<MailboxMessage> findByFolderName(@Param("userId") UUID userId, @Param("accountId") UUID accountId,
            @Param("folderName") String folderName, Pageable pageable);

    @Query("select count(message) from MailboxMessage message where message.userId = :userId "
            + "and message.accountId = :accountId and message.folderName = :folderName"
            + NOT_SNOOZED)
    long countByUserIdAndAccountIdAndFolderName(@Param("userId") UUID userId, @Param("accountId") UUID accountId,
            @Param("folderName") String folderName);

    /**
     * The inbox of one account; messages without a folder role count as inbox. Snoozed rows are excluded.
     */
    @Query("select message from MailboxMessage message where message.userId = :userId"
            + " and message.accountId = :accountId"
            + " and (message.folderRole is null or message.folderRole = com.eldanix.mailbox.model.MailboxFolderRole.INBOX)"
            + NOT_SNOOZED + STABLE_ORDER)
    List<MailboxMessage> findInbox(@Param("userId") UUID userId, @Param("accountId") UUID accountId, Pageable pageable);

    @Query("select count(message) from MailboxMessage message where message.userId = :userId"
            + " and message.accountId = :accountId"
            + " and (message.folderRole is null or message.folderRole = com.eldanix.mailbox.model.MailboxFolderRole.INBOX)"
            + NOT_SNOOZED)
    long countInbox(@Param("userId") UUID userId, @Param("accountId") UUID accountId);

    /** The inbox merged across every account of the user. */
    @Query("select message from MailboxMessage message where message.userId = :userId"
            + " and (message.folderRole is null or message.folderRole = com.eldanix.mailbox.model.MailboxFolderRole.INBOX)"
            + NOT_SNOOZED + STABLE_ORDER)
    List<MailboxMessage> findInboxAcrossAccounts(@Param("userId") UUID userId, Pageable pageable);

    /**
     * The flagged messages of one account, snoozed ones included.
     */
    @Query("select message from MailboxMessage message where message.userId = :userId"
            + " and message.accountId = :accountId and message.flagged = true" + STABLE_ORDER)
    List<MailboxMessage> findFlagged(@Param("userId") UUID userId, @Param("accountId") UUID accountId, Pageable pageable);

    @Query("select count(message) from MailboxMessage message where message.userId = :userId"
            + " and message.accountId = :accountId and message.flagged = true")
    long countFlagged(@Param("userId") UUID userId, @Param("accountId") UUID accountId);

    /**
     * Snoozed messages: the inverse of {@link #NOT_SNOOZED}. Read live off {@code snoozed_until}
     * against the current time.
     */
    @Query("select message from MailboxMessage message where message.userId = :userId"
            + " and message.accountId = :accountId and message.snoozedUntil > current_timestamp" + STABLE_ORDER)
    List<MailboxMessage> findSnoozed(@Param("userId") UUID userId, @Param("accountId") UUID accountId, Pageable pageable);

    @Query("select count(message) from MailboxMessage message where message.userId = :userId"
            + " and message.accountId = :accountId and message.snoozedUntil > current_timestamp")
    long countSnoozed(@Param("userId") UUID userId, @Param("accountId") UUID accountId);

    /**
     * Resurfaces every snooze whose time has come: clears {@code snoozed_until} and stamps
     * {@code snooze_resurfaced_at} with it, so the item sorts by when it surfaced rather than when it
     * was received. Unscoped by user. Returns the number of rows resurfaced.
     */
    @Modifying
    @Query("update MailboxMessage message set message.snoozeResurfacedAt = message.snoozedUntil,"
            + " message.snoozedUntil = null where message.snoozedUntil is not null"
            + " and message.snoozedUntil <= :now")
    int resurfaceDue(@Param("now") java.util.Date now);

    /**
     * The snoozes whose time has come, oldest first. Unscoped by user like {@link #resurfaceDue}.
     */
    @Query("select message from MailboxMessage message where message.snoozedUntil is not null"
            + " and message.snoozedUntil <= :now order by message.snoozedUntil asc, message.id asc")
    java.util.List<MailboxMessage> findSnoozeDue(@Param("now") java.util.Date now, Pageable pageable);

    /**
     * Resurfaces a single snooze. The {@code snoozed_until <= :now} predicate makes a repeated call, or
     * one on a message that was re-snoozed to a later time, a no-op that returns 0. Returns the rows it
     * touched (0 or 1).
     */
    @Modifying
    @Query("update MailboxMessage message set message.snoozeResurfacedAt = message.snoozedUntil,"
            + " message.snoozedUntil = null where message.id = :id"
            + " and message.snoozedUntil is not null and message.snoozedUntil <= :now")
    int resurfaceOne(@Param("id") UUID id, @Param("now") java.util.Date now);

    /**
     * Wakes every still-snoozed message of the account whose Message-ID or In-Reply-To is among the
     * given ids, so a thread resurfaces together. Messages without threading headers never match.
     */
    @Modifying
    @Query("update MailboxMessage message set message.snoozeResurfacedAt = :now,"
            + " message.snoozedUntil = null, message.updatedAt = :now"
            + " where message.accountId = :accountId"
            + " and message.snoozedUntil is not null and message.snoozedUntil > :now"
            + " and (message.internetMessageId in :ids or message.inReplyTo in :ids)")
    int resurfaceThread(@Param("accountId") UUID accountId, @Param("ids") Collection<String> internetMessageIds,
            @Param("now") java.util.Date now);

    @Query("select message from MailboxMessage message where message.id in :ids and message.userId = :userId"
            + STABLE_ORDER)
    List<MailboxMessage> findByIdInAndUserId(
            @Param("ids") Collection<UUID> ids, @Param("userId") UUID userId, Pageable pageable);

    @Query("select count(message) from MailboxMessage message where message.id in :ids and message.userId = :userId")
    long countByIdInAndUserId(@Param("ids") Collection<UUID> ids, @Param("userId") UUID userId);

    @Query("select message.folderName, message.folderRole, count(message), sum(case when message.seen = true then 0L else 1L end) "
            + "from MailboxMessage message where message.userId = :userId and message.accountId = :accountId "
            + "group by message.folderName, message.folderRole")
    List<Object[]> countByFolder(@Param("userId") UUID userId, @Param("accountId") UUID accountId);

    @Modifying
    @Query("delete from MailboxMessage message where message.accountId = :accountId")
    int deleteByAccountId(@Param("accountId") UUID accountId);

    /** Reassigns only the folder name; remote ids and hashes are untouched. */
    @Modifying
    @Query("update MailboxMessage message set message.folderName = :newName "
            + "where message.accountId = :accountId and message.folderName = :oldName")
    int moveFolderContents(@Param("accountId") UUID accountId,
                           @Param("oldName") String oldName,
                           @Param("newName") String newName);

    /**
     * Reassigns folder names for a folder and every descendant. The caller supplies LIKE patterns for
     * dot- and slash-delimited descendants and the position after which the old prefix is cut.
     */
    @Modifying
    @Query("update MailboxMessage message set message.folderName = concat(:newName, substring(message.folderName, :cut)) "
            + "where message.accountId = :accountId and (message.folderName = :oldName "
            + "or message.folderName like :dotPattern escape '\\' "
            + "or message.folderName like :slashPattern escape '\\')")
    int moveFolderTree(@Param("accountId") UUID accountId,
                       @Param("oldName") String oldName,
                       @Param("newName") String newName,
                       @Param("cut") int cut,
                       @Param("dotPattern") String dotPattern,
                       @Param("slashPattern") String slashPattern);

    /**
     * Substring search over the locally stored subject, sender, recipients and text body. {@code needle}
     * is expected lower-cased and LIKE-escaped by the caller; the columns are lower-cased here. Newest
     * first.
     */
    @Query("select message from MailboxMessage message where message.userId = :userId "
            + "and message.accountId = :accountId and ("
            + "lower(coalesce(message.subject, '')) like :needle escape '\\'"
            + "  or lower(coalesce(message.senderJson, '')) like :needle escape '\\'"
            + "  or lower(coalesce(message.recipientsJson, '')) like :needle escape '\\'"
            + "  or lower(coalesce(message.textBody, '')) like :needle escape '\\') "
            + "order by coalesce(message.snoozeResurfacedAt, message.receivedAt) desc nulls last, message.id desc")
    List<MailboxMessage> searchStored(@Param("userId") UUID userId, @Param("accountId") UUID accountId,
            @Param("needle") String needle, Pageable pageable);

    /** Counts every match, not just the page. */
    @Query("select count(message) from MailboxMessage message where message.userId = :userId "
            + "and message.accountId = :accountId and ("
            + "lower(coalesce(message.subject, '')) like :needle escape '\\'"
            + "  or lower(coalesce(message.senderJson, '')) like :needle escape '\\'"
            + "  or lower(coalesce(message.recipientsJson, '')) like :needle escape '\\'"
            + "  or lower(coalesce(message.textBody, '')) like :needle escape '\\')")
    long countSearchStored(@Param("userId") UUID userId, @Param("accountId") UUID accountId, @Param("needle") String needle);

    /**
     * Sender and recipient JSON across all of the user's accounts, newest first. Each row is
     * {@code [senderJson, recipientsJson]}; bodies are not read.
     */
    @Query("select message.senderJson, message.recipientsJson from MailboxMessage message "
            + "where message.userId = :userId "
            + "order by message.receivedAt desc, message.id desc")
    List<Object[]> findAddressJsonForUser(@Param("userId") UUID userId, Pageable pageable);

    /**
     * Whether any message in the account's SENT role has recipients matching {@code needle}.
     */
    @Query("select count(message) > 0 from MailboxMessage message"
            + " where message.accountId = :accountId"
            + "   and message.folderRole = com.eldanix.mailbox.model.MailboxFolderRole.SENT"
            + "   and lower(coalesce(message.recipientsJson, '')) like :needle")
    boolean hasWrittenTo(@Param("accountId") UUID accountId, @Param("needle") String needle);

    /** Per-account cache accounting. */
    long countByAccountId(UUID accountId);

    @Query("select count(message) from MailboxMessage message where message.accountId = :accountId"
            + " and message.bodyState = com.eldanix.mailbox.model.MailboxBodyState.BODY_CACHED")
    long countCachedBodies(@Param("accountId") UUID accountId);

    @Query("select coalesce(sum(coalesce(length(message.textBody), 0) + coalesce(length(message.htmlBody), 0)), 0)"
            + " from MailboxMessage message where message.accountId = :accountId")
    long sumBodyBytes(@Param("accountId") UUID accountId);

    /**
     * Cached bodies in eviction order: oldest received first, messages without a received date before
     * all others.
     */
    @Query("select message from MailboxMessage message where message.accountId = :accountId"
            + " and message.bodyState = com.eldanix.mailbox.model.MailboxBodyState.BODY_CACHED"
            + " order by message.receivedAt asc nulls first, message.id asc")
    List<MailboxMessage> findOldestCachedBodies(@Param("accountId") UUID accountId, Pageable pageable);
}
