package com.eldanix.repository;

import com.eldanix.model.EffpermMutex;

import jakarta.persistence.LockModeType;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EffpermMutexRepository extends JpaRepository<EffpermMutex, UUID> {

    /**
     * Takes a database write lock on the item's row, held until the caller's transaction ends.
     * Returns empty when no row exists, and then nothing is locked.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select m from EffpermMutex m where m.itemId = :itemId")
    Optional<EffpermMutex> lockById(@Param("itemId") UUID itemId);

    /**
     * Creates the item's row unless it exists. An insert racing another one for the same item is
     * skipped, not failed, so the caller's transaction stays usable.
     */
    @Modifying
    @Query(value = "INSERT INTO effperm_mutex (item_id, updated_at) VALUES (:itemId, :updatedAt)"
            + " ON CONFLICT (item_id) DO NOTHING", nativeQuery = true)
    int createIfAbsent(@Param("itemId") String itemId, @Param("updatedAt") Date updatedAt);
}
