/*
 * Records which direct-message rooms a user has hidden, with lookups by user or by user and room,
 * and bulk deletes by user and room or by room alone.
 */
package com.eldanix.repository;

import com.eldanix.model.UserDmHidden;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UserDmHiddenRepository extends JpaRepository<UserDmHidden, UUID> {

    List<UserDmHidden> findByUserId(UUID userId);

    Optional<UserDmHidden> findByUserIdAndRoomId(UUID userId, UUID roomId);

    @Modifying
    @Query("DELETE FROM UserDmHidden h WHERE h.userId = :userId AND h.roomId = :roomId")
    int deleteByUserIdAndRoomId(@Param("userId") UUID userId, @Param("roomId") UUID roomId);

    @Modifying
    @Query("DELETE FROM UserDmHidden h WHERE h.roomId = :roomId")
    int deleteByRoomId(@Param("roomId") UUID roomId);
}
