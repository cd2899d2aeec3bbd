/*
 * Spring Data repository for the per-owner sync counter rows; besides the inherited CRUD methods
 * it offers a lookup that locks the row.
 */
package com.eldanix.carddav;

import jakarta.persistence.LockModeType;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CardDavSyncStateRepository extends JpaRepository<CardDavSyncState, UUID> {

    /**
     * Takes a pessimistic write lock on the row, so it needs an active transaction; two
     * transactions reading the same owner's changeSeq this way are serialised instead of both
     * writing back the same value.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("SELECT s FROM CardDavSyncState s WHERE s.ownerId = :ownerId")
    Optional<CardDavSyncState> findByOwnerIdForUpdate(@Param("ownerId") UUID ownerId);
}
