package com.eldanix.repository;

import com.eldanix.model.EffectivePermission;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface EffectivePermissionRepository extends JpaRepository<EffectivePermission, UUID> {

    /**
     * True when the item has any public row, any row without a user, or a row for a different
     * user. False means every row is a private grant to userId, or the item has no rows at all.
     */
    @Query("select case when count(e) > 0 then true else false end from EffectivePermission e " +
           "where e.itemId = :itemId and (e.isPublic = true or e.userId is null or e.userId <> :userId)")
    boolean hasAudienceOtherThan(@Param("itemId") UUID itemId, @Param("userId") UUID userId);

    /**
     * Returns projection rows for item `itemId` that are either:
     *  - public (is_public = true)
     *  - a user-specific link (is_public = false) for `userId`
     *
     * Written as a raw-SQL UNION ALL of the two branches. The ids go in as text, as the CHAR(36)
     * columns hold them.
     */
    @Query(value = """
        select *
          from effective_permissions
         where item_id = :itemId and is_public = true
        union all
        select *
          from effective_permissions
         where item_id = :itemId and is_public = false and user_id = :userId
        """, nativeQuery = true)
    List<EffectivePermission> findForUserOrPublic(@Param("itemId") String itemId, @Param("userId") String userId);

    /**
     * Bulk variant of {@link #findForUserOrPublic(String, String)} — returns projections for
     * multiple items where EPs are either public or user-specific for `userId`.
     */
    @Query("""
        select e from EffectivePermission e
         where e.itemId in :itemIds
           and (e.isPublic = true or (e.isPublic = false and e.userId = :userId))
        """)
    List<EffectivePermission> findForUserOrPublicByItemIds(@Param("itemIds") Collection<UUID> itemIds,
                                                            @Param("userId") UUID userId);

    /**
     * Returns all non-public EPs for the given item and user.
     */
    @Query("""
        select e from EffectivePermission e
         where e.itemId = :itemId
           and e.userId = :userId
           and e.isPublic = false
        """)
    List<EffectivePermission> findForUserOnly(@Param("itemId") UUID itemId, @Param("userId") UUID userId);

    /**
     * Bulk variant of {@link #findForUserOnly(UUID, UUID)} — one query per user
     * instead of one per item.
     */
    @Query("""
        select e from EffectivePermission e
         where e.userId = :userId
           and e.isPublic = false
           and e.itemId in :itemIds
        """)
    List<EffectivePermission> findForUserOnlyByItemIds(@Param("userId") UUID userId,
                                                        @Param("itemIds") Collection<UUID> itemIds);

    // Deletes all EPs for an item
    @Transactional
    void deleteByItemId(UUID itemId);

    // Bulk deletion for multiple items
    @Transactional
    void deleteByItemIdIn(Collection<UUID> itemIds);

    // Deletes all EPs granted to this user
    @Transactional
    void deleteByUserId(UUID userId);
}
