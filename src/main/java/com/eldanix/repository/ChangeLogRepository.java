package com.eldanix.repository;

import com.eldanix.model.ChangeLogEntry;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ChangeLogRepository extends JpaRepository<ChangeLogEntry, UUID> {

    /**
     * Strictly after the timestamp and from every device but the given one; row order comes only
     * from the Pageable's sort.
     */
    List<ChangeLogEntry> findByTimestampAfterAndLocalOnlyFalseAndDeviceIdNot(Long timestamp, UUID deviceId, Pageable pageable);

    /**
     * This unpaged variant loads every pending row for the device at once; the Pageable overload
     * below bounds the batch.
     */
    List<ChangeLogEntry> findBySyncedFalseAndLocalOnlyFalseAndDeviceId(UUID deviceId);

    List<ChangeLogEntry> findBySyncedFalseAndLocalOnlyFalseAndDeviceId(UUID deviceId, Pageable pageable);

    boolean existsBySyncedFalseAndLocalOnlyFalseAndDeviceId(UUID deviceId);

    long countBySyncedFalseAndLocalOnlyFalseAndDeviceId(UUID deviceId);

    /**
     * True while any non-local change to the entity is still waiting to sync.
     */
    boolean existsByEntityIdAndSyncedFalseAndLocalOnlyFalse(UUID entityId);

    /**
     * Strictly greater than, so a change stamped exactly at the timestamp does not count.
     */
    boolean existsByEntityIdAndLocalOnlyFalseAndTimestampGreaterThan(UUID entityId, Long timestamp);

    List<ChangeLogEntry> findBySyncedFalseAndLocalOnlyFalseAndDeviceIdNot(UUID deviceId);

    /**
     * Seq cursor: passing the last seen seq resumes after it without repeating it; local-only rows
     * are skipped.
     */
    List<ChangeLogEntry> findBySeqGreaterThanAndLocalOnlyFalse(Long seq, Pageable pageable);

    /**
     * coalesce yields 0 instead of null when no non-local rows exist.
     */
    @Query("select coalesce(max(c.seq), 0) from ChangeLogEntry c where c.localOnly = false")
    Long getMaxSeq();

    @Query("select coalesce(min(c.seq), 0) from ChangeLogEntry c where c.localOnly = false")
    Long getMinSeq();

    /**
     * The bulk delete bypasses the persistence context, so entries already loaded stay in memory;
     * the row at seq itself is kept.
     */
    @org.springframework.data.jpa.repository.Modifying
    @Query("delete from ChangeLogEntry c where c.localOnly = false and c.seq < :seq")
    void deleteBySeqLessThan(Long seq);

    /**
     * Unsynced rows below seq survive, so pending changes are not removed.
     */
    @org.springframework.data.jpa.repository.Modifying
    @Query("delete from ChangeLogEntry c where c.localOnly = false and c.synced = true and c.seq < :seq")
    void deleteSyncedBySeqLessThan(Long seq);

    /**
     * Bounded cleanup: deletes at most maxRows local-only or synced rows below
     * the given seq, oldest first, and returns the number of rows deleted.
     */
    @org.springframework.data.jpa.repository.Modifying
    @Query(
        value = "delete from change_log where id in (" +
                "select id from change_log where (local_only = 1 or synced = 1) " +
                "and seq < :seq order by seq limit :maxRows)",
        nativeQuery = true
    )
    int deleteSyncedBySeqLessThanLimited(
        @org.springframework.data.repository.query.Param("seq") Long seq,
        @org.springframework.data.repository.query.Param("maxRows") int maxRows);

    /**
     * Unlike getMaxSeq, this includes local-only rows; it returns 0 on an empty table.
     */
    @Query(value = "select coalesce(max(seq), 0) from change_log", nativeQuery = true)
    Long getMaxSeqIncludingLocalOnly();

    List<ChangeLogEntry> findByEntityIdAndLocalOnlyFalseOrderBySeqDesc(
            UUID entityId, org.springframework.data.domain.Pageable pageable);

    /**
     * Includes local-only rows, unlike the variant above.
     */
    List<ChangeLogEntry> findByEntityIdOrderBySeqDesc(UUID entityId, org.springframework.data.domain.Pageable pageable);

    /**
     * Non-local rows of one entity with one of the given operations, newest
     * first (timestamp, then id).
     */
    List<ChangeLogEntry> findByEntityTypeAndEntityIdAndLocalOnlyFalseAndOperationInOrderByTimestampDescIdDesc(
            String entityType, UUID entityId, java.util.Collection<String> operations);

    /**
     * Same as the variant above, but including local-only rows.
     */
    List<ChangeLogEntry> findByEntityTypeAndEntityIdAndOperationInOrderByTimestampDescIdDesc(
            String entityType, UUID entityId, java.util.Collection<String> operations);

    /**
     * Bulk variant across many entity ids in one query, including local-only
     * rows, ordered oldest to newest by timestamp with id as tiebreak.
     */
    List<ChangeLogEntry> findByEntityTypeAndEntityIdInAndOperationInOrderByTimestampAscIdAsc(
            String entityType, java.util.Collection<UUID> entityIds, java.util.Collection<String> operations);

    /**
     * Latest non-local row of one entity with a seq below the given one.
     */
    Optional<ChangeLogEntry> findFirstByEntityTypeAndEntityIdAndLocalOnlyFalseAndSeqLessThanOrderBySeqDesc(
            String entityType, UUID entityId, Long seq);

    /**
     * Latest non-local row of one entity with a timestamp below the given one
     * (id as tiebreak).
     */
    Optional<ChangeLogEntry> findFirstByEntityTypeAndEntityIdAndLocalOnlyFalseAndTimestampLessThanOrderByTimestampDescIdDesc(
            String entityType, UUID entityId, Long timestamp);

    /**
     * Non-local rows after a timestamp, in feed order (timestamp, then id),
     * limited to the given number of rows.
     */
    @Query(
        value = "select * from change_log where timestamp > :timestamp " +
                "  and local_only = false order by timestamp asc, id asc limit :limit",
        nativeQuery = true)
    List<ChangeLogEntry> findAfterTimestampPortableNative(
            @org.springframework.data.repository.query.Param("timestamp") long timestamp,
        @org.springframework.data.repository.query.Param("limit") int limit);
}
