/*
 * Reads an event outbox in ascending id order for cursor-based readers and trims old rows by
 * creation time.
 */
package com.eldanix.repository;

import com.eldanix.model.SyncSseOutboxEvent;

import java.time.Instant;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface SyncSseOutboxEventRepository extends JpaRepository<SyncSseOutboxEvent, Long> {

    /**
     * Keyset paging: with afterId 41 the query returns ids from 42 upward, and the Pageable caps
     * how many; afterId 0 starts at the first event.
     */
    @Query("""
            select e from SyncSseOutboxEvent e
            where e.id > :afterId
            order by e.id asc
            """)
    List<SyncSseOutboxEvent> findNext(@Param("afterId") long afterId, Pageable pageable);

    /**
     * Yields 0 on an empty table, so the result can seed a cursor without a null check.
     */
    @Query("select coalesce(max(e.id), 0) from SyncSseOutboxEvent e")
    long findMaxId();

    /**
     * The min aggregate over no rows gives null, so this returns null when no event lies beyond
     * afterId.
     */
    @Query("select min(e.createdAt) from SyncSseOutboxEvent e where e.id > :afterId")
    Instant findOldestCreatedAtAfter(@Param("afterId") long afterId);

    @Transactional
    long deleteByCreatedAtBefore(Instant createdAt);
}
