package com.eldanix.audit;

import com.eldanix.model.ParentType;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface AccessEventRepo
        extends JpaRepository<AccessEvent, java.util.UUID>,
        JpaSpecificationExecutor<AccessEvent> {

    /** Recent events for a specific item; callers pass a Pageable for LIMIT. */
    List<AccessEvent> findByItemIdAndItemTypeOrderByEventTimeDesc(
            java.util.UUID itemId, ParentType itemType, Pageable pageable);

    // Chain window reads (whole window or paged)
    List<AccessEvent> findByWorkspaceIdAndChainSeqBetweenOrderByChainSeqAsc(
            java.util.UUID workspaceId, Long fromSeq, Long toSeq);

    /**
     * Same inclusive window, limited and offset by the Pageable to walk long chains in pages.
     */
    List<AccessEvent> findByWorkspaceIdAndChainSeqBetweenOrderByChainSeqAsc(
            java.util.UUID workspaceId, Long fromSeq, Long toSeq, Pageable pageable);

    /**
     * Chain reads for events with no workspace; Between includes both fromSeq and toSeq.
     */
    List<AccessEvent> findByWorkspaceIdIsNullAndChainSeqBetweenOrderByChainSeqAsc(
            Long fromSeq, Long toSeq);

    List<AccessEvent> findByWorkspaceIdIsNullAndChainSeqBetweenOrderByChainSeqAsc(
            Long fromSeq, Long toSeq, Pageable pageable);

    // Latest-by-chain-sequence per workspace
    Optional<AccessEvent> findFirstByWorkspaceIdOrderByChainSeqDesc(java.util.UUID workspaceId);

    /**
     * Head of the no-workspace chain; empty when that chain has no events yet.
     */
    Optional<AccessEvent> findFirstByWorkspaceIdIsNullOrderByChainSeqDesc();

    /**
     * The chain index is not unique, so findFirst returns one row even if a sequence number
     * repeats.
     */
    Optional<AccessEvent> findFirstByWorkspaceIdAndChainSeq(java.util.UUID workspaceId, Long chainSeq);

    Optional<AccessEvent> findFirstByWorkspaceIdIsNullAndChainSeq(Long chainSeq);

    /** Recent events in a time window. */
    List<AccessEvent> findByEventTimeAfterOrderByEventTimeDesc(
            Instant after, Pageable pageable);

    /** Lag diagnostics (#events after a chain sequence). */
    long countByWorkspaceIdAndChainSeqGreaterThan(java.util.UUID workspaceId, Long chainSeq);

    /** Count events after a given chain sequence that pertain to item changes. */
    long countByWorkspaceIdAndChainSeqGreaterThanAndChangeSeqIsNotNull(java.util.UUID workspaceId, Long chainSeq);

    /** Recent events of a specific user. */
    List<AccessEvent> findByUserIdOrderByEventTimeDesc(
            java.util.UUID userId, Pageable pageable);

    /**
     * After is strict: an event stamped exactly at since is not counted.
     */
    long countByUserIdAndEventTimeAfter(
            java.util.UUID userId, Instant since);

    /** Distinct event action keys. */
    @Query("SELECT DISTINCT e.action FROM AccessEvent e ORDER BY e.action")
    List<String> distinctActions();

    // ---- Time-window metrics -------------------------------------------------

    long countByEventTimeAfter(java.time.Instant since);

    long countByEventTimeAfterAndChangeSeqIsNotNull(java.time.Instant since);

    // ---------- Retention helpers (bounded delete-by-id) ----------

    /**
     * Find up to N AccessEvent ids older than the cutoff (oldest first) to purge.
     */
    @org.springframework.data.jpa.repository.Query("""
             select e.id
            from AccessEvent e
            where e.eventTime < :cutoff
            order by e.eventTime asc
            """)
    java.util.List<java.util.UUID> findIdsForRetention(
            @org.springframework.data.repository.query.Param("cutoff") Instant cutoff,
            org.springframework.data.domain.Pageable pageable);

    /**
     * Bulk delete skips the persistence context: pending changes are flushed first and the context
     * is cleared afterwards so deleted entities are not served from cache. Returns the number of
     * rows removed.
     */
    @org.springframework.data.jpa.repository.Modifying(clearAutomatically = true, flushAutomatically = true)
    @jakarta.transaction.Transactional
    @org.springframework.data.jpa.repository.Query("delete from AccessEvent e where e.id in :ids")
    int deleteByIds(
            @org.springframework.data.repository.query.Param("ids") java.util.List<java.util.UUID> ids);

}
