/*
 * Spring Data repository over UserProfileMedia whose queries split a user's items into three sets:
 * owned (anything but DELETED), public (READY, not REJECTED, not soft-deleted) and live (not
 * DELETED, CANCELLED or FAILED). It also looks items up by owner-scoped id, by idempotency key,
 * and by stale upload. List queries order by position, then createdAt.
 */
package com.eldanix.profile;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserProfileMediaRepository extends JpaRepository<UserProfileMedia, UUID> {

    /** Every non-DELETED item that belongs to the user. */
    @Query("SELECT m FROM UserProfileMedia m WHERE m.userId = :userId AND m.status <> com.eldanix.profile.ProfileMediaStatus.DELETED ORDER BY m.position ASC, m.createdAt ASC")
    List<UserProfileMedia> findOwnedByUser(@Param("userId") UUID userId);

    /** The safe public projection: only READY items, no rejected moderation state, no soft-deleted rows. */
    @Query("SELECT m FROM UserProfileMedia m WHERE m.userId = :userId AND m.status = com.eldanix.profile.ProfileMediaStatus.READY AND m.deletedAt IS NULL AND m.moderationState <> com.eldanix.profile.ProfileModerationState.REJECTED ORDER BY m.position ASC, m.createdAt ASC")
    List<UserProfileMedia> findPublicByUser(@Param("userId") UUID userId);

    /** Bulk variant of the public projection for several users at once. */
    @Query("SELECT m FROM UserProfileMedia m WHERE m.userId IN :userIds AND m.status = com.eldanix.profile.ProfileMediaStatus.READY AND m.deletedAt IS NULL AND m.moderationState <> com.eldanix.profile.ProfileModerationState.REJECTED ORDER BY m.position ASC, m.createdAt ASC")
    List<UserProfileMedia> findPublicByUsers(@Param("userIds") List<UUID> userIds);

    /**
     * Scoping by userId means an id that belongs to another user yields an empty result rather
     * than that row.
     */
    Optional<UserProfileMedia> findByIdAndUserId(UUID id, UUID userId);

    /**
     * With several rows sharing the same user and key, only one is returned.
     */
    Optional<UserProfileMedia> findFirstByUserIdAndCreateIdemKey(UUID userId, String createIdemKey);

    /**
     * Since only three statuses are excluded, DRAFT, UPLOADING and READY items all count toward
     * the total.
     */
    @Query("SELECT COUNT(m) FROM UserProfileMedia m WHERE m.userId = :userId AND m.status <> com.eldanix.profile.ProfileMediaStatus.DELETED AND m.status <> com.eldanix.profile.ProfileMediaStatus.CANCELLED AND m.status <> com.eldanix.profile.ProfileMediaStatus.FAILED")
    long countLiveByUser(@Param("userId") UUID userId);

    /**
     * Same exclusions as countLiveByUser, narrowed to one mediaType.
     */
    @Query("SELECT COUNT(m) FROM UserProfileMedia m WHERE m.userId = :userId AND m.mediaType = :type AND m.status <> com.eldanix.profile.ProfileMediaStatus.DELETED AND m.status <> com.eldanix.profile.ProfileMediaStatus.CANCELLED AND m.status <> com.eldanix.profile.ProfileMediaStatus.FAILED")
    long countLiveByUserAndType(@Param("userId") UUID userId, @Param("type") ProfileMediaType type);

    /**
     * The comparison is strict, so an item expiring exactly at now is not returned. Rows with a
     * null expiry are skipped, and only DRAFT or UPLOADING rows qualify, so a READY item past its
     * expiry is never selected.
     */
    @Query("SELECT m FROM UserProfileMedia m WHERE m.uploadExpiresAt IS NOT NULL AND m.uploadExpiresAt < :now AND (m.status = com.eldanix.profile.ProfileMediaStatus.DRAFT OR m.status = com.eldanix.profile.ProfileMediaStatus.UPLOADING)")
    List<UserProfileMedia> findExpiredDrafts(@Param("now") Instant now);
}
