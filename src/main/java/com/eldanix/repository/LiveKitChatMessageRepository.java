package com.eldanix.repository;

import com.eldanix.model.LiveKitChatMessage;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Messages are soft-deleted through the deleted flag, and most reads filter it. callSessionId
 * separates persistent chat (null) from call-scoped chat (set).
 */
@Repository
public interface LiveKitChatMessageRepository extends JpaRepository<LiveKitChatMessage, UUID> {

    /**
     * No room or deleted filter: returns the sender's messages everywhere, soft-deleted ones
     * included.
     */
    List<LiveKitChatMessage> findBySenderIdOrderByCreatedAtAsc(UUID senderId);

    /**
     * Includes replies and call-scoped messages, unlike findPersistentByRoomId.
     */
    List<LiveKitChatMessage> findByRoomIdAndDeletedFalseOrderByCreatedAtAsc(UUID roomId);

    /**
     * Ignores the deleted flag, so a soft-deleted message still matches its clientMessageId. With
     * duplicates, which row is returned is not fixed, because no order is given.
     */
    Optional<LiveKitChatMessage> findFirstByRoomIdAndClientMessageId(UUID roomId, String clientMessageId);

    /**
     * Page 0 holds the newest messages; replies and call chat are included.
     */
    List<LiveKitChatMessage> findByRoomIdAndDeletedFalseOrderByCreatedAtDesc(UUID roomId, org.springframework.data.domain.Pageable pageable);

    /**
     * "After" is strict, so a message stamped exactly at createdAfter is left out.
     */
    List<LiveKitChatMessage> findByRoomIdAndCreatedAtAfterAndDeletedFalseOrderByCreatedAtAsc(
            UUID roomId,
            Date createdAfter);

    /**
     * Hard delete of every row in the room, soft-deleted ones included. The transaction is needed
     * because a derived delete loads the entities and removes them one by one.
     */
    @Transactional
    void deleteByRoomId(UUID roomId);

    // Soft-deletes (deleted=true) every live message in a room; returns the number of rows updated.
    @org.springframework.data.jpa.repository.Modifying
    @org.springframework.data.jpa.repository.Query(
            "UPDATE LiveKitChatMessage m SET m.deleted = true WHERE m.roomId = :roomId AND m.deleted = false")
    int softDeleteAllByRoomId(@org.springframework.data.repository.query.Param("roomId") UUID roomId);

    /**
     * Counts any live message by the sender in the room, including replies and call chat.
     */
    boolean existsByRoomIdAndSenderIdAndDeletedFalse(UUID roomId, UUID senderId);

    // Messages that carry a non-empty attachments list, newest first.
    @Query("SELECT m FROM LiveKitChatMessage m " +
           "WHERE m.roomId = :roomId AND m.deleted = false " +
           "  AND m.attachmentIds IS NOT NULL AND m.attachmentIds <> '' AND m.attachmentIds <> '[]' " +
           "ORDER BY m.createdAt DESC")
    List<LiveKitChatMessage> findByRoomIdWithAttachments(
            UUID roomId,
            org.springframework.data.domain.Pageable pageable);

    /**
     * The query is wrapped in % on both sides, so any % or _ it contains acts as a wildcard unless
     * escaped with a backslash. LOWER on both sides makes the match case-insensitive. The
     * parameters bind by name, so the Java parameter names must stay roomId and query.
     */
    @Query("SELECT m FROM LiveKitChatMessage m " +
           "WHERE m.roomId = :roomId AND m.deleted = false " +
           "  AND LOWER(m.message) LIKE LOWER(CONCAT('%', :query, '%')) ESCAPE '\\' " +
           "ORDER BY m.createdAt DESC")
    List<LiveKitChatMessage> searchByRoomIdAndMessage(
            UUID roomId,
            String query,
            Pageable pageable);

    // Number of non-deleted messages in a room.
    @Query("SELECT COUNT(m) FROM LiveKitChatMessage m " +
            "WHERE m.roomId = :roomId AND m.deleted = false")
    long countByRoomId(UUID roomId);

    /**
     * Returns null when the room has no live messages. Replies and call chat also count toward the
     * maximum.
     */
    @Query("SELECT MAX(m.createdAt) FROM LiveKitChatMessage m " +
            "WHERE m.roomId = :roomId AND m.deleted = false")
    Date findLatestMessageDate(UUID roomId);

    /**
     * The IS NULL branch keeps messages that have no sender. Without it, senderId <> :userId would
     * be unknown for them and they would be dropped.
     */
    @Query("SELECT m FROM LiveKitChatMessage m " +
            "WHERE m.roomId = :roomId " +
            "AND m.deleted = false " +
            "AND (m.senderId IS NULL OR m.senderId <> :userId) " +
            "ORDER BY m.createdAt ASC")
    List<LiveKitChatMessage> findReceiptTargets(
            @org.springframework.data.repository.query.Param("roomId") UUID roomId,
            @org.springframework.data.repository.query.Param("userId") UUID userId);

    // Same as {@link #findReceiptTargets}, limited to messages created at or before {@code cutoff}.
    @Query("SELECT m FROM LiveKitChatMessage m " +
            "WHERE m.roomId = :roomId " +
            "AND m.deleted = false " +
            "AND m.createdAt <= :cutoff " +
            "AND (m.senderId IS NULL OR m.senderId <> :userId) " +
            "ORDER BY m.createdAt ASC")
    List<LiveKitChatMessage> findReceiptTargetsUpTo(
            @org.springframework.data.repository.query.Param("roomId") UUID roomId,
            @org.springframework.data.repository.query.Param("userId") UUID userId,
            @org.springframework.data.repository.query.Param("cutoff") Date cutoff);

    /**
     * Gives one latest live message per room. A room yields several rows when messages tie on the
     * max createdAt. Rooms with no live messages are absent.
     */
    @Query("SELECT m FROM LiveKitChatMessage m " +
            "WHERE m.roomId IN :roomIds " +
            "AND m.deleted = false " +
            "AND m.createdAt = (" +
            "SELECT MAX(m2.createdAt) FROM LiveKitChatMessage m2 " +
            "WHERE m2.roomId = m.roomId AND m2.deleted = false" +
            ")")
    List<LiveKitChatMessage> findLatestByRoomIds(
            @org.springframework.data.repository.query.Param("roomIds") Collection<UUID> roomIds);

    // Per-room message count and latest createdAt, as {roomId, count, maxCreatedAt} rows.
    @Query("SELECT m.roomId, COUNT(m), MAX(m.createdAt) FROM LiveKitChatMessage m " +
            "WHERE m.roomId IN :roomIds AND m.deleted = false " +
            "GROUP BY m.roomId")
    List<Object[]> countAndLatestByRoomIds(Collection<UUID> roomIds);

    /**
     * The page covers all given rooms together, not each room separately. Both call-scoped and
     * persistent events match.
     */
    @Query("SELECT m FROM LiveKitChatMessage m " +
            "WHERE m.roomId IN :roomIds AND m.deleted = false " +
            "AND m.messageType = 'CALL_EVENT' " +
            "ORDER BY m.createdAt DESC")
    List<LiveKitChatMessage> findRecentCallEventsByRoomIds(
            @org.springframework.data.repository.query.Param("roomIds") Collection<UUID> roomIds,
            org.springframework.data.domain.Pageable pageable);

    // Persistent chat list. Persistent = not tied to a call session (callSessionId IS NULL)
    // AND a top-level message (replyToId IS NULL). Replies live in threads and are
    // fetched via findThreadByRootId / findRepliesByRootIds.
    @Query("SELECT m FROM LiveKitChatMessage m WHERE m.roomId = :roomId AND m.callSessionId IS NULL AND m.deleted = false AND m.replyToId IS NULL ORDER BY m.createdAt ASC")
    List<LiveKitChatMessage> findPersistentByRoomId(@Param("roomId") UUID roomId);

    // DESC variant for the paginated fetch.
    @Query("SELECT m FROM LiveKitChatMessage m WHERE m.roomId = :roomId AND m.callSessionId IS NULL AND m.deleted = false AND m.replyToId IS NULL ORDER BY m.createdAt DESC")
    List<LiveKitChatMessage> findPersistentByRoomIdDesc(@Param("roomId") UUID roomId, org.springframework.data.domain.Pageable pageable);

    // Keyset cursor variant — `before` is the createdAt of the oldest message already loaded.
    @Query("SELECT m FROM LiveKitChatMessage m WHERE m.roomId = :roomId AND m.callSessionId IS NULL AND m.deleted = false AND m.replyToId IS NULL AND m.createdAt < :before " +
           "ORDER BY m.createdAt DESC")
    List<LiveKitChatMessage> findPersistentByRoomIdBeforeDesc(
            @Param("roomId") UUID roomId,
            @Param("before") Date before,
            org.springframework.data.domain.Pageable pageable);

    // Thread fetch: returns the root message plus every direct reply, ordered
    // oldest-first. Only one level is fetched, not transitive descendants.
    @Query("SELECT m FROM LiveKitChatMessage m " +
           "WHERE m.callSessionId IS NULL AND m.deleted = false " +
           "AND (m.id = :rootId OR m.replyToId = :rootId) " +
           "ORDER BY m.createdAt ASC")
    List<LiveKitChatMessage> findThreadByRootId(@Param("rootId") UUID rootId);

    // Every reply across the given root ids in a single query.
    @Query("SELECT m FROM LiveKitChatMessage m " +
           "WHERE m.callSessionId IS NULL AND m.deleted = false " +
           "AND m.replyToId IN :rootIds " +
           "ORDER BY m.createdAt ASC")
    List<LiveKitChatMessage> findRepliesByRootIds(@Param("rootIds") Collection<UUID> rootIds);

    // Call-scoped messages only (callSessionId IS NOT NULL).
    @Query("SELECT m FROM LiveKitChatMessage m WHERE m.roomId = :roomId AND m.callSessionId IS NOT NULL AND m.deleted = false ORDER BY m.createdAt ASC")
    List<LiveKitChatMessage> findCallChatByRoomId(@Param("roomId") UUID roomId);

    /**
     * DESC page of call chat. Unlike the persistent list, replies are not excluded.
     */
    @Query("SELECT m FROM LiveKitChatMessage m WHERE m.roomId = :roomId AND m.callSessionId IS NOT NULL AND m.deleted = false ORDER BY m.createdAt DESC")
    List<LiveKitChatMessage> findCallChatByRoomIdDesc(@Param("roomId") UUID roomId, org.springframework.data.domain.Pageable pageable);

    // @-mentions of a user across rooms. LIKE on the userId substring of `mentions`
    // is a coarse filter. Limited to non-call messages (callSessionId IS NULL).
    @Query("SELECT m FROM LiveKitChatMessage m " +
            "WHERE m.roomId IN :roomIds AND m.callSessionId IS NULL AND m.deleted = false " +
            "AND m.mentions LIKE CONCAT('%', :userId, '%') " +
            "ORDER BY m.createdAt DESC")
    List<LiveKitChatMessage> findMentionsForUser(
            @Param("roomIds") Collection<UUID> roomIds,
            @Param("userId") String userId,
            org.springframework.data.domain.Pageable pageable);

    /**
     * Keyset page: pass the createdAt of the last row of the previous page. The check is strict,
     * so rows sharing that exact timestamp are skipped.
     */
    @Query("SELECT m FROM LiveKitChatMessage m " +
            "WHERE m.roomId IN :roomIds AND m.callSessionId IS NULL AND m.deleted = false " +
            "AND m.mentions LIKE CONCAT('%', :userId, '%') " +
            "AND m.createdAt < :before " +
            "ORDER BY m.createdAt DESC")
    List<LiveKitChatMessage> findMentionsForUserBefore(
            @Param("roomIds") Collection<UUID> roomIds,
            @Param("userId") String userId,
            @Param("before") Date before,
            org.springframework.data.domain.Pageable pageable);

    // Mention count per room, returned as Object[] {roomId, count} pairs.
    @Query("SELECT m.roomId, COUNT(m) FROM LiveKitChatMessage m " +
            "WHERE m.roomId IN :roomIds AND m.callSessionId IS NULL AND m.deleted = false " +
            "AND m.mentions LIKE CONCAT('%', :userId, '%') " +
            "GROUP BY m.roomId")
    List<Object[]> countMentionsForUserByRoom(
            @Param("roomIds") Collection<UUID> roomIds,
            @Param("userId") String userId);

    // Message counts per call session, as Object[] {callSessionId, count} pairs.
    @Query("SELECT m.callSessionId, COUNT(m) FROM LiveKitChatMessage m " +
            "WHERE m.callSessionId IN :sessionIds AND m.deleted = false " +
            "GROUP BY m.callSessionId")
    List<Object[]> countByCallSessionIds(@Param("sessionIds") Collection<UUID> sessionIds);

    /**
     * Per-room mention count for a user, excluding mentions the target user
     * already has a read receipt for ({@code readAt} set). Matches
     * {@link #countMentionsForUserByRoom} when nothing has been read.
     */
    @Query("SELECT m.roomId, COUNT(m) FROM LiveKitChatMessage m " +
            "WHERE m.roomId IN :roomIds AND m.callSessionId IS NULL AND m.deleted = false " +
            "AND m.mentions LIKE CONCAT('%', :userId, '%') " +
            "AND NOT EXISTS (" +
            "  SELECT 1 FROM LiveKitChatMessageReceipt r " +
            "  WHERE r.messageId = m.id " +
            "  AND r.userId = :targetUserId " +
            "  AND r.readAt IS NOT NULL" +
            ") " +
            "GROUP BY m.roomId")
    List<Object[]> countUnreadMentionsForUserByRoom(
            @Param("roomIds") Collection<UUID> roomIds,
            @Param("userId") String userId,
            @Param("targetUserId") UUID targetUserId);
}
