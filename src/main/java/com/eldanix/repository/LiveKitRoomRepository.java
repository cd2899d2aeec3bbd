/*
 * Spring Data JPA repository for LiveKitRoom rows, with finders by workspace, slug, linked item
 * and direct-message pair, plus a row-locking read and conditional updates of the active flag.
 * Most finders skip soft-deleted rooms through a deleted-false clause. The slug, plain name,
 * id-with-workspace and linked-item lookups do not. The update methods return affected-row counts
 * so a caller can tell whether its transition took effect.
 */
package com.eldanix.repository;

import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;

import jakarta.persistence.LockModeType;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface LiveKitRoomRepository extends JpaRepository<LiveKitRoom, UUID> {
    List<LiveKitRoom> findByWorkspaceIdAndActiveTrueAndDeletedFalse(UUID workspaceId);
    List<LiveKitRoom> findByWorkspaceIdAndDeletedFalse(UUID workspaceId);
    List<LiveKitRoom> findByWorkspaceIdAndWorkspaceRosterEnabledTrueAndDeletedFalse(UUID workspaceId);

    /**
     * Returns each workspace once, even when several of its rooms enable the roster, and leaves
     * out rooms with no workspace.
     */
    @Query("SELECT DISTINCT r.workspaceId FROM LiveKitRoom r WHERE r.workspaceRosterEnabled = true AND r.deleted = false AND r.workspaceId IS NOT NULL")
    List<UUID> findWorkspaceIdsWithRosterSyncEnabled();

    // Pessimistic write lock for serialized updates
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("SELECT r FROM LiveKitRoom r WHERE r.id = :id")
    Optional<LiveKitRoom> findByIdForUpdate(@Param("id") UUID id);

    List<LiveKitRoom> findByActiveTrueAndDeletedFalse();

    /**
     * Unlike the In variant below, this lookup also finds soft-deleted rooms; Spring Data throws
     * if more than one row matches.
     */
    Optional<LiveKitRoom> findByLivekitRoomName(String livekitRoomName);
    List<LiveKitRoom> findByLivekitRoomNameInAndDeletedFalse(Collection<String> livekitRoomNames);

    Optional<LiveKitRoom> findByIdAndWorkspaceId(UUID id, UUID workspaceId);

    List<LiveKitRoom> findByLinkedItemIdAndLinkedItemType(UUID linkedItemId, String linkedItemType);

    /**
     * Matches the pair only in the given A/B order, whereas findByTypeAndUserInPairAndDeletedFalse
     * checks both sides; if duplicates exist, the oldest room wins.
     */
    Optional<LiveKitRoom> findFirstByDmUserAAndDmUserBAndDeletedFalseOrderByCreatedAtAsc(UUID dmUserA, UUID dmUserB);
    Optional<LiveKitRoom> findFirstByTypeAndDmUserAAndDmRemoteNodeIdAndDmRemoteRefAndDeletedFalseOrderByCreatedAtAsc(
            LiveKitRoomType type,
            UUID dmUserA,
            String dmRemoteNodeId,
            String dmRemoteRef);
    Optional<LiveKitRoom> findFirstByTypeAndDmUserAAndDeletedFalseOrderByCreatedAtAsc(
            LiveKitRoomType type,
            UUID dmUserA);
    Optional<LiveKitRoom> findFirstByTypeAndChannelNetworkIdAndDeletedFalseOrderByCreatedAtAsc(
            LiveKitRoomType type,
            String channelNetworkId);

    Optional<LiveKitRoom> findByInviteSlug(String inviteSlug);
    Optional<LiveKitRoom> findByPublicSlug(String publicSlug);
    Optional<LiveKitRoom> findByGuestCallSlug(String guestCallSlug);
    List<LiveKitRoom> findByWorkspaceIdAndTypeAndDeletedFalse(UUID workspaceId, LiveKitRoomType type);
    List<LiveKitRoom> findByTypeAndActiveTrueAndDeletedFalse(LiveKitRoomType type);
    /**
     * Compares one userId with both dmUserA and dmUserB, so every pair the user belongs to is
     * returned, most recently updated first.
     */
    @Query("SELECT r FROM LiveKitRoom r WHERE r.type = :type AND r.deleted = false AND (r.dmUserA = :userId OR r.dmUserB = :userId) ORDER BY r.updatedAt DESC")
    List<LiveKitRoom> findByTypeAndUserInPairAndDeletedFalse(@Param("type") LiveKitRoomType type, @Param("userId") UUID userId);
    List<LiveKitRoom> findByLinkedItemIdInAndTypeAndDeletedFalse(Collection<UUID> linkedItemIds, LiveKitRoomType type);

    /**
     * Returns 1 only when the room was active and 0 otherwise, so of two concurrent callers only
     * one sees 1. endedAt and updatedAt get the same timestamp. Entities already loaded in the
     * persistence context keep their old active value.
     */
    @Modifying
    @Query("UPDATE LiveKitRoom r SET r.active = false, r.endedAt = :endedAt, r.updatedAt = :endedAt WHERE r.id = :id AND r.active = true")
    int markInactiveIfActive(@Param("id") UUID id, @Param("endedAt") Date endedAt);

    /**
     * Mirror of markInactiveIfActive: clears endedAt and returns 1 only when the room was
     * inactive.
     */
    @Modifying
    @Query("UPDATE LiveKitRoom r SET r.active = true, r.endedAt = null, r.updatedAt = :updatedAt WHERE r.id = :id AND r.active = false")
    int markActiveIfInactive(@Param("id") UUID id, @Param("updatedAt") Date updatedAt);

    // Native update setting the room type to CHANNEL; flushAutomatically makes pending inserts visible first.
    @Modifying(flushAutomatically = true)
    @Query(value = "UPDATE livekit_rooms SET type = 'CHANNEL' WHERE id::text = :id", nativeQuery = true)
    void markTypeAsLegacyChannel(@Param("id") String id);
}
