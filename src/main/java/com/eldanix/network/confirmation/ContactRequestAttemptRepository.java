package com.eldanix.network.confirmation;

import java.time.LocalDate;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ContactRequestAttemptRepository extends JpaRepository<ContactRequestAttempt, UUID> {

    /** New requests charged to this sender on this day. */
    long countBySenderNodeIdAndAttemptDay(String senderNodeId, LocalDate attemptDay);

    /** Drops the tallies of days strictly before {@code day}; returns the rows deleted. */
    @Modifying
    @Query("delete from ContactRequestAttempt a where a.attemptDay < :day")
    int deleteByAttemptDayBefore(@Param("day") LocalDate day);
}
