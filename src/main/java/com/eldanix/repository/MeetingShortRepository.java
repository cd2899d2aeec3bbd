package com.eldanix.repository;

import com.eldanix.model.MeetingShort;

import jakarta.persistence.LockModeType;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;

public interface MeetingShortRepository extends JpaRepository<MeetingShort, UUID> {
    /**
     * Newest short for a video by createdAt; empty when none exists. This read takes no lock,
     * unlike findLockedById.
     */
    Optional<MeetingShort> findFirstByVideoIdOrderByCreatedAtDesc(UUID videoId);
    /** Loads the row under a pessimistic write lock held for the rest of the
     *  transaction. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from MeetingShort s where s.id = :id")
    Optional<MeetingShort> findLockedById(UUID id);
}
