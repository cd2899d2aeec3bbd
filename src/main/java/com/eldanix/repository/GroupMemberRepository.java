/*
 * Spring Data JPA repository for GroupMember rows linking users to rooms, with finders by room,
 * user, membership source and role, counts, and room-scoped deletes. No query filters on a deleted
 * flag, so each one sees every stored row.
 */
package com.eldanix.repository;

import com.eldanix.model.GroupMember;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.GroupMembershipSource;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Jpa Repository for GroupMember.
 */
@Repository
public interface GroupMemberRepository extends JpaRepository<GroupMember, UUID> {

    List<GroupMember> findByRoomId(UUID roomId);

    List<GroupMember> findByRoomIdAndMembershipSource(UUID roomId, GroupMembershipSource membershipSource);

    List<GroupMember> findByRoomIdIn(Collection<UUID> roomIds);

    List<GroupMember> findByUserId(UUID userId);

    /**
     * Spring Data throws if a user holds two rows in the same room.
     */
    Optional<GroupMember> findByRoomIdAndUserId(UUID roomId, UUID userId);

    /**
     * An exists query, cheaper than loading the member.
     */
    boolean existsByRoomIdAndUserId(UUID roomId, UUID userId);

    long countByRoomId(UUID roomId);

    /**
     * Each element is [roomId, Long count]; rooms without members are absent rather than zero. For
     * ids {A, B} where only A has 3 members, the result is one row [A, 3L], so callers default
     * missing rooms to 0.
     */
    @Query("SELECT m.roomId, COUNT(m) FROM GroupMember m WHERE m.roomId IN :roomIds GROUP BY m.roomId")
    List<Object[]> countByRoomIds(@Param("roomIds") Collection<UUID> roomIds);

    /**
     * The derived delete loads the matching member, then removes it, inside Spring's transaction.
     */
    @Transactional
    void deleteByRoomIdAndUserId(UUID roomId, UUID userId);

    @Transactional
    void deleteByRoomId(UUID roomId);

    /**
     * One user id per member row, so a user with two rows in the room appears twice.
     */
    @Query("SELECT m.userId FROM GroupMember m WHERE m.roomId = :roomId")
    List<UUID> findMemberUserIdsByRoomId(@Param("roomId") UUID roomId);

    /** Members of a room whose role is in the given set. */
    List<GroupMember> findByRoomIdAndRoleIn(UUID roomId, Collection<GroupMemberRole> roles);
}
