/*
 * Queries and bulk updates over cached workspace activity rows, each scoped by server URL. The
 * JPQL update and delete statements run straight against the database, so entities already loaded
 * in a persistence context are not refreshed by them.
 */
package com.eldanix.desktop.model;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface DesktopWorkspaceDirtyRepository extends JpaRepository<DesktopWorkspaceDirty, Long> {

    List<DesktopWorkspaceDirty> findByServerUrlAndAckedFalseOrderByLastEventAtDesc(String serverUrl);

    List<DesktopWorkspaceDirty> findByServerUrlOrderByLastEventAtDesc(String serverUrl);

    /**
     * At most one row can match, given the unique server and workspace constraint.
     */
    Optional<DesktopWorkspaceDirty> findByServerUrlAndWorkspaceId(String serverUrl, UUID workspaceId);

    @Transactional
    void deleteByServerUrlAndWorkspaceId(String serverUrl, UUID workspaceId);

    @Transactional
    void deleteByServerUrl(String serverUrl);

    /**
     * Removes rows whose sequence is at or below upToSeq, and rows with no sequence at all; e.g.
     * with upToSeq 10, rows at 7, 10 and null go, while a row at 11 stays.
     */
    @Modifying
    @Transactional
    @Query("""
            delete from DesktopWorkspaceDirty d
            where d.serverUrl = :serverUrl
              and (d.lastSeq is null or d.lastSeq <= :upToSeq)
            """)
    int deleteClearedBySeq(@Param("serverUrl") String serverUrl,
                           @Param("upToSeq") long upToSeq);

    /**
     * Rows still ahead of upToSeq get pendingCount reset to 1 and are marked unacked. Rows with a
     * null lastSeq fail the comparison and are left alone, and rows whose count is already 1 are
     * skipped, so they are not part of the returned count.
     */
    @Modifying
    @Transactional
    @Query("""
            update DesktopWorkspaceDirty d
            set d.pendingCount = 1,
                d.acked = false
            where d.serverUrl = :serverUrl
              and d.lastSeq > :upToSeq
              and d.pendingCount <> 1
            """)
    int normalizeRemainingAfterSync(@Param("serverUrl") String serverUrl,
                                    @Param("upToSeq") long upToSeq);

    /**
     * Updates an existing row only and returns 0 if none matches, so a missing row must be
     * inserted separately. lastSeq only moves forward. pendingCount grows when seq is null, no
     * sequence is stored yet, or seq is newer, and it stops at cap; e.g. with lastSeq 5, count 3
     * and cap 99, seq 6 gives 6 and 4, while seq 4 keeps 5 and 3. Item, event time and acked are
     * overwritten either way.
     */
    @Modifying
    @Transactional
    @Query("""
            update DesktopWorkspaceDirty d
            set d.lastItemId = :itemId,
                d.lastSeq = (
                    case
                        when :seq is not null and (d.lastSeq is null or :seq > d.lastSeq) then :seq
                        else d.lastSeq
                    end
                ),
                d.lastEventAt = :eventAt,
                d.acked = false,
                d.pendingCount = (
                    case
                        when (:seq is null or d.lastSeq is null or :seq > d.lastSeq)
                             and d.pendingCount < :cap
                        then d.pendingCount + 1
                        else d.pendingCount
                    end
                )
            where d.serverUrl = :serverUrl and d.workspaceId = :workspaceId
            """)
    int bumpDirty(@Param("serverUrl") String serverUrl,
                  @Param("workspaceId") UUID workspaceId,
                  @Param("itemId") UUID itemId,
                  @Param("seq") Long seq,
                  @Param("eventAt") Instant eventAt,
                  @Param("cap") int cap);
}
