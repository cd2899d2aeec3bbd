/*
 * Reads and removes user-to-workspace membership rows, which carry a soft-delete flag that most
 * queries filter on. It answers lookups from either side (a user's workspaces, a workspace's
 * members), runs bulk probes for whether users belong to workspaces, and returns per-workspace
 * member counts through the nested projection. Methods whose names lack a Deleted condition also
 * see soft-deleted rows.
 */
package com.eldanix.repository;

import com.eldanix.model.UserWorkspaceMembership;

import jakarta.transaction.Transactional;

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
public interface UserWorkspaceMembershipRepository extends JpaRepository<UserWorkspaceMembership, UUID> {

    /**
     * Only memberships with deleted = false; no ordering is applied.
     */
    List<UserWorkspaceMembership> findByUserIdAndDeletedFalse(UUID userId);

    List<UserWorkspaceMembership> findByWorkspaceIdAndDeletedFalse(UUID workspaceId);

    /**
     * The fixed createdAt ascending order means the first page of the pageable holds the
     * earliest-joined live members.
     */
    @Query("""
                select m
                from UserWorkspaceMembership m
                where m.workspaceId = :workspaceId
                  and m.deleted = false
                order by m.createdAt asc
                """)
    List<UserWorkspaceMembership> findPreviewByWorkspaceIdAndDeletedFalse(
            @Param("workspaceId") UUID workspaceId,
            Pageable pageable
    );

    /**
     * Derived delete on workspaceId alone, so soft-deleted memberships are removed too; uses the
     * jakarta Transactional annotation, not the Spring one imported elsewhere.
     */
    @Transactional
    void deleteByWorkspaceId(UUID workspaceId);

    @Transactional
    void deleteByUserId(UUID userId);

    /**
     * Matches on both ids without a deleted condition, so a soft-deleted row for the pair is
     * removed as well.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    void deleteByWorkspaceIdAndUserId(UUID workspaceId, UUID userId);

    /**
     * Returns one workspace id per live membership row, ordered by when the membership was
     * created.
     */
    @Query("""
                select m.workspaceId
                from UserWorkspaceMembership m
                where m.userId = :userId and m.deleted = false
                order by m.createdAt asc
                """)
    List<UUID> findAliveWorkspaceIdsForUser(@Param("userId") UUID userId);

    /**
     * Joins each membership to its Workspace, keeping only workspaces not deleted and memberships
     * that are live with roleType exactly 'mO', oldest membership first.
     */
    @Query("""
                select m.workspaceId
                from UserWorkspaceMembership m, Workspace w
                where w.id = m.workspaceId and w.deleted = false
                  and m.userId = :userId and m.deleted = false and m.roleType = 'mO'
                order by m.createdAt asc
                """)
    List<UUID> findOwnedWorkspaceIdsOldestFirst(@Param("userId") UUID userId);

    /**
     * findFirst returns a single row even when several match, and it applies no deleted filter, so
     * a soft-deleted membership can be returned.
     */
    Optional<UserWorkspaceMembership> findFirstByUserIdAndWorkspaceId(UUID userId, UUID workspaceId);

    /**
     * True only when a live membership exists; a soft-deleted one yields false.
     */
    boolean existsByUserIdAndWorkspaceIdAndDeletedFalse(UUID userId, UUID workspaceId);

    /**
     * Returns the subset of the given userIds that hold a live membership in the workspace, and
     * distinct collapses repeated memberships to one id.
     */
    @Query("""
                select distinct m.userId
                from UserWorkspaceMembership m
                where m.workspaceId = :workspaceId
                  and m.deleted = false
                  and m.userId in :userIds
                """)
    List<UUID> findActiveUserIdsInWorkspace(@Param("workspaceId") UUID workspaceId,
            @Param("userIds") java.util.Collection<UUID> userIds);

    // Bulk membership probe: returns distinct (userId, workspaceId) pairs
    // for ACTIVE memberships (deleted = false) where the user is part of any of the given
    // workspaces and is one of the given user candidates.
    @Query("""
                select distinct m.userId, m.workspaceId
                from UserWorkspaceMembership m
                where m.deleted = false
                  and m.userId in :userIds
                  and m.workspaceId in :workspaceIds
                """)
    List<Object[]> findActiveUserWorkspacePairs(@Param("userIds") java.util.Collection<UUID> userIds,
            @Param("workspaceIds") java.util.Collection<UUID> workspaceIds);

    /**
     * Includes soft-deleted memberships, unlike findByWorkspaceIdAndDeletedFalse.
     */
    List<UserWorkspaceMembership> findByWorkspaceId(UUID workspaceId);

    // Count members in a workspace (alive only)
    int countByWorkspaceIdAndDeletedFalse(UUID workspaceId);

    // Bulk counts for many workspaces in one query
    @Query("select m.workspaceId as workspaceId, count(m) as members"
            + " from UserWorkspaceMembership m"
            + " where m.workspaceId in :workspaceIds"
            + " and m.deleted = false"
            + " group by m.workspaceId")
    List<MemberCount> countByWorkspaceIds(@Param("workspaceIds") Collection<UUID> workspaceIds);

    // Projection for the bulk count
    interface MemberCount {
        /**
         * Bound by the alias workspaceId in countByWorkspaceIds; a workspace with no live members
         * produces no entry at all.
         */
        UUID getWorkspaceId();

        /**
         * Bound by the alias members, the count of live membership rows for that workspace.
         */
        long getMembers();
    }
}
