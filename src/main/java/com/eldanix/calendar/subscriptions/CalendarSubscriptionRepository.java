package com.eldanix.calendar.subscriptions;

import jakarta.persistence.LockModeType;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** Subscriptions, with a row lock for refresh and removal. */
public interface CalendarSubscriptionRepository extends JpaRepository<CalendarSubscription, UUID> {

    /** Pessimistic write lock so concurrent writers of the same subscription are serialized. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from CalendarSubscription s where s.id = :id")
    Optional<CalendarSubscription> lockById(@Param("id") UUID id);

    /** A user's subscriptions, oldest first. */
    List<CalendarSubscription> findByUserIdOrderByCreatedAtAsc(UUID userId);

    /** Per-user count, for the subscription cap. */
    long countByUserId(UUID userId);

    /** Feeds whose last refresh is older than {@code before} (or never run), never-fetched first. */
    @Query("select s from CalendarSubscription s"
            + " where s.lastFetchedAt is null or s.lastFetchedAt < :before"
            + " order by s.lastFetchedAt asc nulls first")
    List<CalendarSubscription> findDue(@Param("before") Date before);
}
