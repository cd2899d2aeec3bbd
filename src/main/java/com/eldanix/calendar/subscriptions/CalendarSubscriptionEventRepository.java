package com.eldanix.calendar.subscriptions;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/** Fetched subscription events; replaced on each successful refresh, read by window. */
public interface CalendarSubscriptionEventRepository extends JpaRepository<CalendarSubscriptionEvent, UUID> {

    /**
     * Events of any of the given subscriptions that overlap {@code [from, to)}, soonest first — the
     * read path behind {@code /v1/me/calendar/subscriptions/events}.
     */
    @Query("select e from CalendarSubscriptionEvent e"
            + " where e.subscriptionId in :ids and e.startAt < :to and e.endAt > :from"
            + " order by e.startAt asc")
    List<CalendarSubscriptionEvent> findWindow(@Param("ids") Collection<UUID> ids,
                                               @Param("from") Date from, @Param("to") Date to);

    /** Drop every event of a subscription before its feed is re-stored or the subscription deleted. */
    @Transactional
    @Modifying
    void deleteBySubscriptionId(UUID subscriptionId);
}
