/*
 * Persists per-user notifications and serves inbox reads as pages ordered newest createdAt first,
 * filtered by read, archived, mention, category list and workspace, with unread counts that use
 * the same filters. Bulk JPQL updates change the read and archived flags for one user, and the
 * userId condition leaves ids owned by other users untouched. The delete statements and
 * archiveOlderThan have no user condition, so they act on all users. For digests,
 * findUnreadMentionDigestCandidates picks the users and findUnreadMentionsForDigest loads each
 * user's mentions for the same time window. Bulk statements bypass the persistence context, so
 * Notification entities already loaded there keep their old flags.
 */
package com.eldanix.repository;

import com.eldanix.model.Notification;
import com.eldanix.model.NotificationType;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NotificationRepository extends JpaRepository<Notification, Long> {

    Page<Notification> findByUserIdOrderByCreatedAtDesc(UUID userId, Pageable pageable);

    /**
     * category is matched as an exact int, and there is no archived filter here, so archived rows
     * are listed alongside live ones.
     */
    Page<Notification> findByUserIdAndCategoryOrderByCreatedAtDesc(UUID userId, int category, Pageable pageable);

    /**
     * Counts unread rows including archived ones; the ArchivedFalse counts further down exclude
     * them.
     */
    long countByUserIdAndReadFalse(UUID userId);

    long countByUserIdAndCategoryAndReadFalse(UUID userId, int category);

    /**
     * Marks every row of the user read, archived or not, and returns nothing, so the caller cannot
     * tell how many rows changed; as a modifying query it expects the caller's transaction.
     */
    @Modifying
    @Query("UPDATE Notification n SET n.read = true WHERE n.userId = :userId")
    void markAllAsReadForUser(@Param("userId") UUID userId);

    /**
     * Ids owned by another user fail the userId condition and are skipped without error.
     */
    @Modifying
    @Query("UPDATE Notification n SET n.read = true WHERE n.userId = :userId AND n.id IN :ids")
    void markSpecificAsReadForUser(@Param("userId") UUID userId, @Param("ids") List<Long> ids);

    /**
     * Each row is [userId, max id] for a user with at least one unread, unarchived mention created
     * in (from, to]. The window is open at from and closed at to, so a mention created at exactly
     * 10:00 falls in the window ending at 10:00, not in the one starting there. Ordering by max id
     * ascending gives a fixed order for paging through users.
     */
    @Query("SELECT n.userId, MAX(n.id) FROM Notification n " +
           "WHERE n.mention = true AND n.read = false AND n.archived = false " +
           "AND n.createdAt > :from AND n.createdAt <= :to " +
           "GROUP BY n.userId ORDER BY MAX(n.id) ASC")
    List<Object[]> findUnreadMentionDigestCandidates(@Param("from") Date from, @Param("to") Date to, Pageable pageable);

    /**
     * Uses the same filters and window as the candidate query, returns newest id first and only
     * ids above afterId, so passing the last id already sent skips mentions covered earlier.
     */
    @Query("SELECT n FROM Notification n WHERE n.userId = :userId AND n.mention = true " +
           "AND n.read = false AND n.archived = false AND n.id > :afterId " +
           "AND n.createdAt > :from AND n.createdAt <= :to " +
           "ORDER BY n.id DESC")
    List<Notification> findUnreadMentionsForDigest(@Param("userId") UUID userId,
                                                   @Param("afterId") long afterId,
                                                   @Param("from") Date from,
                                                   @Param("to") Date to,
                                                   Pageable pageable);

    /**
     * COUNT(n) > 0 turns the match count into the boolean; type, user, object and link must all be
     * equal, so unlike the derived check below, the link is part of the match.
     */
    @Query("SELECT COUNT(n) > 0 FROM Notification n " +
           "WHERE n.notificationType = :type AND n.userId = :userId " +
           "AND n.objectId = :objectId AND n.link = :link")
    boolean existsMentionForLink(@Param("type") NotificationType type,
                                 @Param("userId") UUID userId,
                                 @Param("objectId") UUID objectId,
                                 @Param("link") String link);

    /**
     * The same test as existsMentionForLink without the link, so any notification of that type for
     * the object counts.
     */
    boolean existsByUserIdAndNotificationTypeAndObjectId(UUID userId, NotificationType notificationType, UUID objectId);

    /**
     * The four non-archived lists differ only in their read and mention filters, and the
     * ArchivedTrue list returns the archived rows; all are ordered newest createdAt first.
     */
    Page<Notification> findByUserIdAndArchivedFalseOrderByCreatedAtDesc(UUID userId, Pageable pageable);

    Page<Notification> findByUserIdAndArchivedFalseAndReadFalseOrderByCreatedAtDesc(UUID userId, Pageable pageable);

    Page<Notification> findByUserIdAndArchivedFalseAndMentionTrueOrderByCreatedAtDesc(UUID userId, Pageable pageable);

    Page<Notification> findByUserIdAndArchivedFalseAndMentionTrueAndReadFalseOrderByCreatedAtDesc(UUID userId, Pageable pageable);

    Page<Notification> findByUserIdAndArchivedTrueOrderByCreatedAtDesc(UUID userId, Pageable pageable);

    /**
     * Only categories in the list match, so an unread row whose category is not in the list is
     * left out.
     */
    @Query("SELECT n FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.category IN :cats ORDER BY n.createdAt DESC")
    Page<Notification> findByUserIdAndCategoriesNotArchived(@Param("uid") UUID uid, @Param("cats") List<Integer> cats, Pageable p);

    @Query("SELECT n FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.read = false AND n.category IN :cats ORDER BY n.createdAt DESC")
    Page<Notification> findByUserIdAndCategoriesNotArchivedUnread(@Param("uid") UUID uid, @Param("cats") List<Integer> cats, Pageable p);

    // Workspace-scoped variants
    @Query("SELECT n FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.category IN :cats AND n.workspaceId = :wsId ORDER BY n.createdAt DESC")
    Page<Notification> findByUserIdAndWorkspaceAndCategoriesNotArchived(@Param("uid") UUID uid, @Param("wsId") UUID wsId, @Param("cats") List<Integer> cats, Pageable p);

    @Query("SELECT n FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.read = false AND n.category IN :cats AND n.workspaceId = :wsId ORDER BY n.createdAt DESC")
    Page<Notification> findByUserIdAndWorkspaceAndCategoriesNotArchivedUnread(@Param("uid") UUID uid, @Param("wsId") UUID wsId, @Param("cats") List<Integer> cats, Pageable p);

    /**
     * Mirrors the user-wide derived lists above with an added workspaceId match and no category
     * filter.
     */
    @Query("SELECT n FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.workspaceId = :wsId ORDER BY n.createdAt DESC")
    Page<Notification> findByUserIdAndWorkspaceScopedAndArchivedFalse(@Param("uid") UUID uid, @Param("wsId") UUID wsId, Pageable p);

    @Query("SELECT n FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.read = false AND n.workspaceId = :wsId ORDER BY n.createdAt DESC")
    Page<Notification> findByUserIdAndWorkspaceScopedAndArchivedFalseAndUnread(@Param("uid") UUID uid, @Param("wsId") UUID wsId, Pageable p);

    @Query("SELECT n FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.mention = true AND n.workspaceId = :wsId ORDER BY n.createdAt DESC")
    Page<Notification> findByUserIdAndWorkspaceScopedAndMentions(@Param("uid") UUID uid, @Param("wsId") UUID wsId, Pageable p);

    @Query("SELECT n FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.mention = true AND n.read = false AND n.workspaceId = :wsId ORDER BY n.createdAt DESC")
    Page<Notification> findByUserIdAndWorkspaceScopedAndMentionsUnread(@Param("uid") UUID uid, @Param("wsId") UUID wsId, Pageable p);

    @Query("SELECT n FROM Notification n WHERE n.userId = :uid AND n.archived = true AND n.workspaceId = :wsId ORDER BY n.createdAt DESC")
    Page<Notification> findByUserIdAndWorkspaceScopedAndArchived(@Param("uid") UUID uid, @Param("wsId") UUID wsId, Pageable p);

    /**
     * The workspace counts repeat the filters of the matching list queries, so a count equals the
     * total elements that the corresponding list reports.
     */
    @Query("SELECT count(n) FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.read = false AND n.workspaceId = :wsId")
    long countWorkspaceScopedUnread(@Param("uid") UUID uid, @Param("wsId") UUID wsId);

    @Query("SELECT count(n) FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.mention = true AND n.read = false AND n.workspaceId = :wsId")
    long countWorkspaceScopedMentionsUnread(@Param("uid") UUID uid, @Param("wsId") UUID wsId);

    @Query("SELECT count(n) FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.read = false AND n.workspaceId = :wsId AND n.category IN :cats")
    long countWorkspaceScopedUnreadWithCategories(@Param("uid") UUID uid, @Param("wsId") UUID wsId, @Param("cats") List<Integer> cats);

    @Query("SELECT count(n) FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.mention = true AND n.read = false AND n.workspaceId = :wsId AND n.category IN :cats")
    long countWorkspaceScopedMentionsUnreadWithCategories(@Param("uid") UUID uid, @Param("wsId") UUID wsId, @Param("cats") List<Integer> cats);

    /**
     * Skips archived rows, unlike countByUserIdAndReadFalse.
     */
    long countByUserIdAndArchivedFalseAndReadFalse(UUID userId);

    long countByUserIdAndArchivedFalseAndMentionTrueAndReadFalse(UUID userId);

    @Query("SELECT count(n) FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.read = false AND n.category IN :cats")
    long countByUserIdAndArchivedFalseAndReadFalseWithCategories(@Param("uid") UUID uid, @Param("cats") List<Integer> cats);

    @Query("SELECT count(n) FROM Notification n WHERE n.userId = :uid AND n.archived = false AND n.mention = true AND n.read = false AND n.category IN :cats")
    long countByUserIdAndArchivedFalseAndMentionTrueAndReadFalseWithCategories(@Param("uid") UUID uid, @Param("cats") List<Integer> cats);

    /**
     * Only rows that were still unread are updated, so the result is the number actually changed:
     * with 5 unread and 3 read rows it returns 5.
     */
    @Modifying
    @Query("UPDATE Notification n SET n.read = true WHERE n.userId = :uid AND n.archived = false AND n.read = false")
    int markAllNonArchivedAsRead(@Param("uid") UUID uid);

    /**
     * There is no archived condition, so archived rows can become unread too; returns the number
     * of rows matched.
     */
    @Modifying
    @Query("UPDATE Notification n SET n.read = false WHERE n.userId = :uid AND n.id IN :ids")
    int markSpecificAsUnread(@Param("uid") UUID uid, @Param("ids") List<Long> ids);

    /**
     * archivedAt takes the database clock; rows already archived keep their earlier timestamp
     * because archived = false excludes them.
     */
    @Modifying
    @Query("UPDATE Notification n SET n.archived = true, n.archivedAt = CURRENT_TIMESTAMP WHERE n.userId = :uid AND n.archived = false")
    int archiveAllForUser(@Param("uid") UUID uid);

    /**
     * Archives only rows the user has read; unread rows stay unarchived.
     */
    @Modifying
    @Query("UPDATE Notification n SET n.archived = true, n.archivedAt = CURRENT_TIMESTAMP WHERE n.userId = :uid AND n.archived = false AND n.read = true")
    int archiveReadForUser(@Param("uid") UUID uid);

    /**
     * There is no archived condition, so ids already archived match again, their archivedAt moves
     * to now, and they count in the result.
     */
    @Modifying
    @Query("UPDATE Notification n SET n.archived = true, n.archivedAt = CURRENT_TIMESTAMP WHERE n.userId = :uid AND n.id IN :ids")
    int archiveByIds(@Param("uid") UUID uid, @Param("ids") List<Long> ids);

    /**
     * Clears archivedAt along with the flag and leaves the read state as it is.
     */
    @Modifying
    @Query("UPDATE Notification n SET n.archived = false, n.archivedAt = null WHERE n.userId = :uid AND n.id IN :ids")
    int unarchiveByIds(@Param("uid") UUID uid, @Param("ids") List<Long> ids);

    /**
     * Spring Data appends the % to the bound value, so prefix "abc" deletes rows whose objectName
     * starts with "abc"; a % or _ inside the prefix still acts as a wildcard.
     */
    @Modifying
    @Query("DELETE FROM Notification n WHERE n.objectName LIKE :prefix%")
    int deleteByObjectNameStartingWith(@Param("prefix") String prefix);

    /**
     * Removes every notification in the category for all users.
     */
    @Modifying
    @Query("DELETE FROM Notification n WHERE n.category = :cat")
    int deleteByCategory(@Param("cat") int cat);

    /**
     * Only exact title matches are deleted.
     */
    @Modifying
    @Query("DELETE FROM Notification n WHERE n.title IN :titles")
    int deleteByTitleIn(@Param("titles") List<String> titles);

    /**
     * Spring Data binds the keyword as %keyword%, so "sale" also removes a title such as
     * "Wholesale offer".
     */
    @Modifying
    @Query("DELETE FROM Notification n WHERE n.title LIKE %:keyword%")
    int deleteByTitleContaining(@Param("keyword") String keyword);

    /**
     * Marks every unarchived row created strictly before cutoff as read and archived in one
     * statement, so swept rows are never left unread; a row created exactly at cutoff stays.
     */
    @Modifying
    @Query("UPDATE Notification n SET n.read = true, n.archived = true, n.archivedAt = CURRENT_TIMESTAMP " +
           "WHERE n.archived = false AND n.createdAt < :cutoff")
    int archiveOlderThan(@Param("cutoff") java.util.Date cutoff);
}
