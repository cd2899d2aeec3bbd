/*
 * Reads notification preferences per user and room, and resets mutes whose end time has passed.
 */
package com.eldanix.repository;

import com.eldanix.model.RoomNotificationPref;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RoomNotificationPrefRepository extends JpaRepository<RoomNotificationPref, UUID> {

    Optional<RoomNotificationPref> findByUserIdAndRoomId(UUID userId, UUID roomId);

    List<RoomNotificationPref> findByUserId(UUID userId);

    /**
     * Matches the same rows that unmuteExpired changes.
     */
    List<RoomNotificationPref> findByMutedUntilNotNullAndMutedUntilBefore(Date now);

    /**
     * This bulk update needs a transaction and returns how many rows changed. It bypasses entities
     * that are already loaded, so those keep their old level and mutedUntil. The comparison is
     * strict, so a mute that ends exactly at now stays in place.
     */
    @Modifying
    @Query("UPDATE RoomNotificationPref p SET p.level = 'ALL', p.mutedUntil = NULL, p.updatedAt = :now " +
           "WHERE p.mutedUntil IS NOT NULL AND p.mutedUntil < :now")
    int unmuteExpired(@Param("now") Date now);
}
