/*
 * Reads the event outbox in id order from a given position and prunes old events by creation time.
 */
package com.eldanix.repository;

import com.eldanix.model.LiveKitSseOutboxEvent;

import java.time.Instant;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface LiveKitSseOutboxEventRepository extends JpaRepository<LiveKitSseOutboxEvent, Long> {

    /**
     * Keyset paging: the caller passes the last id it handled and gets the next page in ascending
     * id order.
     */
    @Query("""
            select e from LiveKitSseOutboxEvent e
            where e.id > :afterId
            order by e.id asc
            """)
    List<LiveKitSseOutboxEvent> findNext(@Param("afterId") long afterId, Pageable pageable);

    /**
     * Returns 0 when the table is empty.
     */
    @Query("select coalesce(max(e.id), 0) from LiveKitSseOutboxEvent e")
    long findMaxId();

    @Transactional
    long deleteByCreatedAtBefore(Instant createdAt);
}
