/*
 * Reads notification SSE outbox events in ascending id order after a given id and prunes them by
 * creation time.
 */
package com.eldanix.repository;

import com.eldanix.model.NotificationSseOutboxEvent;

import java.time.Instant;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface NotificationSseOutboxEventRepository extends JpaRepository<NotificationSseOutboxEvent, Long> {

    @Query("""
        select e from NotificationSseOutboxEvent e
        where e.id > :afterId
        order by e.id asc
        """)
    List<NotificationSseOutboxEvent> findNext(@Param("afterId") long afterId, Pageable page);

    /**
     * Yields 0 instead of null for an empty table, so the result can be passed straight to
     * findNext.
     */
    @Query("select coalesce(max(e.id), 0) from NotificationSseOutboxEvent e")
    long findMaxId();

    /**
     * A derived delete that returns how many events were removed.
     */
    @Transactional
    long deleteByCreatedAtBefore(Instant createdAt);
}
