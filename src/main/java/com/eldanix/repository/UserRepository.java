package com.eldanix.repository;

import com.eldanix.model.User;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * User repository
 * </p>
 */
@Repository
public interface UserRepository extends JpaRepository<User, UUID> {

    /**
     * Exact, case-sensitive match; throws IncorrectResultSizeDataAccessException if more than one
     * row has the email.
     */
    Optional<User> findByEmail(String email);
    /**
     * Also throws when several rows differ only by case; findAllByEmailIgnoreCaseOrdered returns
     * them all instead.
     */
    Optional<User> findByEmailIgnoreCase(String email);

    Optional<User> findByDirectorySourceAndDirectoryExternalId(String directorySource, String directoryExternalId);

    // Includes deleted rows too
    List<User> findAllByDirectorySource(String directorySource);

    /**
     * Only the stored email is lowercased, so callers must pass lowercase emails or they never
     * match.
     */
    @Query("select u from User u where lower(u.email) in :emails")
    List<User> findByEmailIn(@Param("emails") Collection<String> emails);

    /**
     * Same query as findByEmailIn; the input must likewise be lowercase.
     */
    @Query("select u from User u where lower(u.email) in :emails")
    List<User> findByEmailInLower(@Param("emails") Collection<String> emails);

    /**
     * Returns all user rows that match an email ignoring case, in a deterministic order:
     * confirmed rows first, then oldest first.
     */
    @Query("""
                    SELECT u
                    FROM User u
                    WHERE LOWER(u.email) = LOWER(:email)
                    ORDER BY u.confirmed DESC, u.createdAt ASC
                """)
    List<User> findAllByEmailIgnoreCaseOrdered(@Param("email") String email);

    Optional<User> findByAppleSub(String appleSub);

    /**
     * A failure row whose nextAttemptAt is still in the future holds the user back until that
     * time, so a failed purge waits before it is retried. Oldest purgeDueAt comes first, so each
     * page takes the most overdue users.
     */
    @Query("select u from User u where u.deleted = true and u.purgedAt is null"
            + " and u.purgeDueAt is not null and u.purgeDueAt <= :now"
            + " and not exists (select f.userId from AccountRetentionPurgeFailure f"
            + " where f.userId = u.id and f.nextAttemptAt > :now)"
            + " order by u.purgeDueAt asc")
    List<User> findDueForRetentionPurge(@Param("now") Date now, Pageable pageable);

    /**
     * The window is (from, to]: the lower bound is exclusive, so back-to-back windows such as (T,
     * T+1d] and (T+1d, T+2d] never pick the same user twice.
     */
    @Query("select u from User u where u.deleted = true and u.purgedAt is null"
            + " and u.retentionReminderSentAt is null"
            + " and u.exportUntil > :from and u.exportUntil <= :to"
            + " order by u.exportUntil asc")
    List<User> findDueForRetentionReminder(@Param("from") Date from,
            @Param("to") Date to,
            Pageable pageable);

    /**
     * Case-insensitive substring match on name only; % and _ inside part act as LIKE wildcards.
     */
    @Query("""
                SELECT u
                FROM User u
                WHERE u.deleted = false
                  AND u.accessDisabled = false
                  AND LOWER(u.name) LIKE LOWER(CONCAT('%', :part, '%'))
            """)
    List<User> searchByNamePart(@Param("part") String part);

    /**
     * LIKE search over name + handles, returns a single entity per row.
     */
    @Query("""
                SELECT u
                FROM User u
                WHERE u.deleted = false
                  AND u.accessDisabled = false
                  AND (
                    LOWER(u.name) LIKE LOWER(CONCAT('%', :q, '%'))
                    OR LOWER(u.username) LIKE LOWER(CONCAT(:q, '%'))
                    OR LOWER(u.email) LIKE LOWER(CONCAT(:q, '%'))
                  )
                ORDER BY LOWER(u.name) ASC, u.id ASC
            """)
    List<User> searchByHandleOrName(@Param("q") String q, Pageable pageable);

    /**
     * PostgreSQL native query; word_similarity comes from the pg_trgm extension and yields 0 to 1.
     * A row passes on a name substring, a username or email prefix, or a similarity of at least
     * threshold; the best matches come first.
     */
    @Query(value = "SELECT * FROM users u WHERE u.is_deleted = false AND u.access_disabled = false AND ("
            + "  lower(u.name) LIKE ('%' || lower(:q) || '%') "
            + "  OR lower(u.username) LIKE (lower(:q) || '%') "
            + "  OR lower(u.email) LIKE (lower(:q) || '%') "
            + "  OR word_similarity(lower(:q), lower(u.name)) >= :threshold "
            + ") ORDER BY word_similarity(lower(:q), lower(u.name)) DESC, lower(u.name) ASC LIMIT :lim", nativeQuery = true)
    List<User> fuzzySearchPeople(@Param("q") String q,
            @Param("threshold") double threshold,
            @Param("lim") int lim);

    /**
     * Search candidates (name/username/email), excluding specified ids.
     */
    @Query("""
                SELECT u
                FROM User u
                WHERE u.deleted = false
                  AND u.accessDisabled = false
                  AND u.id NOT IN :excludedIds
                  AND (
                    LOWER(u.name) LIKE LOWER(CONCAT('%', :q, '%'))
                    OR LOWER(u.username) LIKE LOWER(CONCAT(:q, '%'))
                    OR LOWER(u.email) LIKE LOWER(CONCAT(:q, '%'))
                  )
                ORDER BY LOWER(u.name) ASC, u.id ASC
            """)
    List<User> searchContactCandidatesByNameOrHandle(@Param("q") String q,
            @Param("excludedIds") Collection<UUID> excludedIds,
            Pageable pageable);

    Optional<User> findUserByConfirmationUuid(String uuid);

    Optional<User> findUserByResetUuid(String uuid);

    List<User> findAllByActiveWorkspaceIdAndDeletedIsFalseAndAccessDisabledIsFalse(String activeWorkspaceId);

    Optional<User> findByNicknameIgnoreCase(String nickname);
    /**
     * Throws IncorrectResultSizeDataAccessException when usernames collide by case;
     * findOneByUsernameIgnoreCase maps that to empty.
     */
    Optional<User> findByUsernameIgnoreCase(String username);

    /**
     * Safe lookup that avoids hard-failing the request when multiple rows match
     * the same username case-insensitively.
     * Returns empty on ambiguity so callers can treat it as "not available".
     */
    default Optional<User> findOneByUsernameIgnoreCase(String username) {
        try {
            return findByUsernameIgnoreCase(username);
        } catch (IncorrectResultSizeDataAccessException ambiguous) {
            return Optional.empty();
        }
    }

    /**
     * The bulk update bypasses the persistence context, so an already loaded User keeps its old
     * lastSeenAt. Returns 0 when the id does not exist.
     */
    @Modifying
    @Transactional
    @Query("UPDATE User u SET u.lastSeenAt = :at WHERE u.id = :id")
    int updateLastSeenAt(@Param("id") UUID id, @Param("at") Date at);

    /**
     * Subset of {@code ids} that have set {user.lastSeenVisibility = nobody}.
     */
    @Query("SELECT u.id FROM User u WHERE u.id IN :ids "
            + "AND u.lastSeenVisibility = com.eldanix.model.LastSeenVisibility.NOBODY")
    List<UUID> findIdsHidingLastSeen(@Param("ids") Collection<UUID> ids);

    // Public handle lookup.
    Optional<User> findByUsernameNormalized(String usernameNormalized);

    /**
     * Safe lookup that avoids hard-failing the request when multiple rows match
     * the same normalized username.
     * Returns empty on ambiguity so callers can treat it as "not available".
     */
    default Optional<User> findOneByUsernameNormalized(String usernameNormalized) {
        try {
            return findByUsernameNormalized(usernameNormalized);
        } catch (IncorrectResultSizeDataAccessException ambiguous) {
            return Optional.empty();
        }
    }

    // List lookup; several rows may match.
    List<User> findByUsernameCollapsed(String usernameCollapsed);

    /**
     * Atomically bumps {@link User#getProfileVersion()} (a missing value counts as 1)
     * and returns the number of updated rows.
     */
    @Modifying(flushAutomatically = true)
    @Query("UPDATE User u SET u.profileVersion = COALESCE(u.profileVersion, 1) + 1 WHERE u.id = :id")
    int incrementProfileVersion(@Param("id") UUID id);

    /** Read-only probe for the current profile version. */
    @Query("SELECT u.profileVersion FROM User u WHERE u.id = :id")
    Long readProfileVersion(@Param("id") UUID id);
}
