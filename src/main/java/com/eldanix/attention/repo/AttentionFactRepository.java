/*
 * Reads attention facts addressed to one user. Single rows are found by id or by dedupe key,
 * always scoped to that recipient. The two list queries and the count share a workspace filter in
 * which a null workspaceId matches every workspace. The action inbox holds facts that need action
 * and have the given status, highest priority first. The info list holds facts that need no action
 * or whose status is among the caller's chosen ones, and it leaves out resolved and dismissed
 * rows.
 */
package com.eldanix.attention.repo;

import com.eldanix.attention.model.AttentionFact;
import com.eldanix.attention.model.AttentionStatus;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AttentionFactRepository extends JpaRepository<AttentionFact, UUID> {

    Optional<AttentionFact> findByIdAndForUserId(UUID id, UUID forUserId);

    Optional<AttentionFact> findByDedupeKeyAndForUserId(String dedupeKey, UUID forUserId);

    List<AttentionFact> findByForUserIdAndStatusAndRequiresActionTrue(UUID forUserId, AttentionStatus status);

    /**
     * HIGH ranks 3, MED ranks 2, and any other or null priority ranks 1, so higher ranks come
     * first. Ties go to the newest createdAt, and the page size and offset come from the Pageable.
     */
    @Query("""
            select f from AttentionFact f
            where f.forUserId = :userId
              and f.requiresAction = true
              and f.status = :status
              and (:workspaceId is null or f.workspaceId = :workspaceId)
            order by
              case f.priority
                when 'HIGH' then 3
                when 'MED' then 2
                else 1
              end desc,
              f.createdAt desc
            """)
    List<AttentionFact> findInbox(
            @Param("userId") UUID userId,
            @Param("workspaceId") UUID workspaceId,
            @Param("status") AttentionStatus status,
            Pageable pageable
    );

    /**
     * The filter matches findInbox, so the count equals the total number of rows findInbox can
     * page through for the same arguments.
     */
    @Query("""
            select count(f) from AttentionFact f
            where f.forUserId = :userId
              and f.requiresAction = true
              and f.status = :status
              and (:workspaceId is null or f.workspaceId = :workspaceId)
            """)
    long countNeedAttention(
            @Param("userId") UUID userId,
            @Param("workspaceId") UUID workspaceId,
            @Param("status") AttentionStatus status
    );

    @Query("""
            select f from AttentionFact f
            where f.forUserId = :userId
              and (:workspaceId is null or f.workspaceId = :workspaceId)
              and (
                f.requiresAction = false
                or f.status in :infoStatuses
              )
              and f.status not in ('RESOLVED', 'DISMISSED')
            order by
              f.updatedAt desc,
              f.createdAt desc
            """)
    List<AttentionFact> findInboxInfo(
            @Param("userId") UUID userId,
            @Param("workspaceId") UUID workspaceId,
            @Param("infoStatuses") List<AttentionStatus> infoStatuses,
            Pageable pageable
    );
}
