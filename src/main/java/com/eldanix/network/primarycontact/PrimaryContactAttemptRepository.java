/*
 * Queries the per-sender, per-day admission slots: it counts rows for one sender and day, and
 * bulk-deletes all slots older than a given day.
 */
package com.eldanix.network.primarycontact;

import java.time.LocalDate;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PrimaryContactAttemptRepository extends JpaRepository<PrimaryContactAttempt, UUID> {

    /** Admitted messages from this sender on this day. */
    long countBySenderNodeIdAndAttemptDay(String senderNodeId, LocalDate attemptDay);

    /**
     * A bulk JPQL delete that returns the removed row count and needs an active transaction. The
     * comparison is strictly less-than, so passing today keeps today's slots.
     */
    @Modifying
    @Query("delete from PrimaryContactAttempt a where a.attemptDay < :day")
    int deleteByAttemptDayBefore(@Param("day") LocalDate day);
}
