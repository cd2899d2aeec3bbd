/*
 * Spring Data JPA repository for ExternalRoom rows keyed by UUID. It offers lookups by owner with
 * the newest first, by stored invite token hash and by guest session hash. A separate read takes a
 * row lock so concurrent changes to one room serialize.
 */
package com.eldanix.externalroom;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ExternalRoomRepository extends JpaRepository<ExternalRoom, UUID>
{
    List<ExternalRoom> findByOwnerUserIdOrderByCreatedAtDesc(UUID ownerUserId);

    Optional<ExternalRoom> findByInviteTokenHash(String inviteTokenHash);

    Optional<ExternalRoom> findByGuestSessionHash(String guestSessionHash);

    /** Reads the room under a pessimistic write lock on its row. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select r from ExternalRoom r where r.id = :id")
    Optional<ExternalRoom> findLockedById(@Param("id") UUID id);
}
