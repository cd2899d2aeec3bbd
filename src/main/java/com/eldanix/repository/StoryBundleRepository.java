/*
 * Finds story bundles for authors and viewers, where active means not deleted and expiring
 * strictly after the given date. A bundle whose expiresAt equals the passed time therefore counts
 * as expired. Lookups by clientStoryId come in two forms: one skips deleted bundles and one does
 * not.
 */
package com.eldanix.repository;

import com.eldanix.model.StoryBundle;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StoryBundleRepository extends JpaRepository<StoryBundle, UUID> {

    /**
     * Returns the author's latest active bundle by createdAt, or empty when none is active.
     */
    Optional<StoryBundle> findFirstByAuthorIdAndDeletedFalseAndExpiresAtAfterOrderByCreatedAtDesc(
            UUID authorId,
            Date expiresAt);

    /**
     * Returns all of the author's active bundles, newest first.
     */
    List<StoryBundle> findByAuthorIdAndDeletedFalseAndExpiresAtAfterOrderByCreatedAtDesc(
            UUID authorId,
            Date expiresAt);

    Optional<StoryBundle> findByAuthorIdAndClientStoryIdAndDeletedFalse(
            UUID authorId,
            String clientStoryId);

    /**
     * Любой бандл пользователя по (authorId, clientStoryId), без фильтра по deleted.
     */
    Optional<StoryBundle> findByAuthorIdAndClientStoryId(UUID authorId, String clientStoryId);

    /**
     * Returns empty when the bundle is deleted, expired or missing, without saying which.
     */
    Optional<StoryBundle> findByIdAndDeletedFalseAndExpiresAtAfter(UUID id, Date expiresAt);

    /**
     * Fetches the active bundles of all listed authors in one query, newest first across authors
     * rather than grouped by author.
     */
    @Query("""
                select b from StoryBundle b
                 where b.authorId in :authorIds
                   and b.deleted = false
                   and b.expiresAt > :now
                 order by b.createdAt desc
            """)
    List<StoryBundle> findActiveBundlesByAuthors(
            @Param("authorIds") Collection<UUID> authorIds,
            @Param("now") Date now);

    /**
     * Matches the privacy value exactly and leaves out the viewer's own bundles.
     */
    @Query("""
                select b from StoryBundle b
                 where b.privacy = :privacy
                   and b.authorId <> :viewerId
                   and b.deleted = false
                   and b.expiresAt > :now
                 order by b.createdAt desc
            """)
    List<StoryBundle> findActivePublicBundlesExcludingAuthor(
            @Param("privacy") String privacy,
            @Param("viewerId") UUID viewerId,
            @Param("now") Date now);
}
