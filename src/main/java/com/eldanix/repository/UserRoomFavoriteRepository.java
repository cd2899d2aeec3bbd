/*
 * Stores which rooms a user has marked as favorites, one row per user and room pair, and supports
 * lookup by that pair or by user as well as pairwise deletion.
 */
package com.eldanix.repository;

import com.eldanix.model.UserRoomFavorite;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>Per-user "favorite room" repository.</p>
 */
@Repository
public interface UserRoomFavoriteRepository extends JpaRepository<UserRoomFavorite, UUID> {

    Optional<UserRoomFavorite> findByUserIdAndRoomId(UUID userId, UUID roomId);

    List<UserRoomFavorite> findByUserId(UUID userId);

    /**
     * Bulk JPQL delete that bypasses the persistence context, so favorites already loaded in the
     * session are not evicted; returns the removed row count, 0 when the pair had no favorite.
     */
    @Modifying
    @Query("DELETE FROM UserRoomFavorite f WHERE f.userId = :userId AND f.roomId = :roomId")
    int deleteByUserIdAndRoomId(@Param("userId") UUID userId, @Param("roomId") UUID roomId);
}
