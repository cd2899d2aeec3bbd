/*
 * Reads product analytics events: plain counts over a millisecond time window, breakdowns by event
 * type and by state, a newest-first feed for one user, and batches of ids for events with no user.
 * Every window query uses between, so both fromMs and toMs are inclusive. The grouped queries
 * return interface projections, and their getters are filled from the select aliases.
 */
package com.eldanix.repository;

import com.eldanix.model.ProductAnalyticsEvent;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProductAnalyticsEventRepository extends JpaRepository<ProductAnalyticsEvent, UUID> {

    /**
     * Counts all of the user's events in the window and returns 0 when none match. For fromMs 1000
     * and toMs 2000, events at exactly 1000 and at exactly 2000 are both counted.
     */
    long countByUserIdAndEventTsMsBetween(UUID userId, long fromMs, long toMs);

    long countByWorkspaceIdAndEventTsMsBetween(UUID workspaceId, long fromMs, long toMs);

    /**
     * The page size caps how many of the newest events come back.
     */
    List<ProductAnalyticsEvent> findByUserIdOrderByEventTsMsDesc(UUID userId, Pageable pageable);

    /**
     * Selects only ids, oldest first, for events whose userId is null and whose time is strictly
     * before beforeMs, so an event at exactly beforeMs is left out.
     */
    @Query("""
            select e.id
            from ProductAnalyticsEvent e
            where e.userId is null and e.eventTsMs < :beforeMs
            order by e.eventTsMs asc
            """)
    List<UUID> findAnonymousIdsBefore(@Param("beforeMs") long beforeMs, Pageable pageable);

    /**
     * There is no null filter on eventType here, so events without a type form their own group
     * with a null type. Groups with equal totals come back in no fixed order.
     */
    @Query("""
            select e.eventType as eventType, count(e) as total
            from ProductAnalyticsEvent e
            where e.userId = :userId and e.eventTsMs between :fromMs and :toMs
            group by e.eventType
            order by count(e) desc
            """)
    List<EventTypeCountRow> countByTypeForUser(
            @Param("userId") UUID userId,
            @Param("fromMs") long fromMs,
            @Param("toMs") long toMs);

    /**
     * Drops events with a null state, so the state totals can add up to less than the user's plain
     * count for the same window.
     */
    @Query("""
            select e.state as state, count(e) as total
            from ProductAnalyticsEvent e
            where e.userId = :userId
              and e.eventTsMs between :fromMs and :toMs
              and e.state is not null
            group by e.state
            order by count(e) desc
            """)
    List<EventStateCountRow> countByStateForUser(
            @Param("userId") UUID userId,
            @Param("fromMs") long fromMs,
            @Param("toMs") long toMs);

    /**
     * Uses the same grouping and ordering as countByTypeForUser, but filters on workspaceId.
     */
    @Query("""
            select e.eventType as eventType, count(e) as total
            from ProductAnalyticsEvent e
            where e.workspaceId = :workspaceId and e.eventTsMs between :fromMs and :toMs
            group by e.eventType
            order by count(e) desc
            """)
    List<EventTypeCountRow> countByTypeForWorkspace(
            @Param("workspaceId") UUID workspaceId,
            @Param("fromMs") long fromMs,
            @Param("toMs") long toMs);

    /**
     * Like the user version, it drops events with a null state.
     */
    @Query("""
            select e.state as state, count(e) as total
            from ProductAnalyticsEvent e
            where e.workspaceId = :workspaceId
              and e.eventTsMs between :fromMs and :toMs
              and e.state is not null
            group by e.state
            order by count(e) desc
            """)
    List<EventStateCountRow> countByStateForWorkspace(
            @Param("workspaceId") UUID workspaceId,
            @Param("fromMs") long fromMs,
            @Param("toMs") long toMs);

    /**
     * The getters bind to the select aliases eventType and total by name, so renaming either side
     * breaks the mapping.
     */
    interface EventTypeCountRow {
        String getEventType();

        long getTotal();
    }

    interface EventStateCountRow {
        String getState();

        long getTotal();
    }
}
