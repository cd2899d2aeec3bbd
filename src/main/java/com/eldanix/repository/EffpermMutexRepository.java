package com.eldanix.repository;

import com.eldanix.model.EffpermMutex;

import jakarta.persistence.LockModeType;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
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
}
