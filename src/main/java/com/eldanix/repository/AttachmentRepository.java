package com.eldanix.repository;

import com.eldanix.model.Attachment;
import com.eldanix.model.FileStorageType;
import com.eldanix.scan.AttachmentScanState;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository for Attachment operations.
 */
@Repository
public interface AttachmentRepository extends JpaRepository<Attachment, UUID> {

    /**
     * Compare-and-set on {@code contentVersion}: the scan verdict is written ONLY if the attachment's version
     * still equals the version the scanner read. If the version moved, the update is a no-op and the stale
     * verdict is dropped. Returns the number of rows updated.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @CacheEvict(cacheNames = "attachmentsByParent", allEntries = true)
    @Query("""
           update Attachment a
              set a.scanState = :state,
                  a.scanEngine = :engine,
                  a.scanThreat = :threat,
                  a.scannedAt = :scannedAt
            where a.id = :id and a.version = :contentVersion
           """)
    int updateScanVerdictIfContentVersion(@Param("id") UUID id,
                                          @Param("contentVersion") long contentVersion,
                                          @Param("state") AttachmentScanState state,
                                          @Param("engine") String engine,
                                          @Param("threat") String threat,
                                          @Param("scannedAt") Instant scannedAt);

    /**
     * Compare-and-set scan restart: sets {@code scanStartedAt} only if the attachment's version still equals
     * {@code contentVersion}; otherwise it is a no-op. Returns the number of rows updated.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("update Attachment a set a.scanStartedAt=:startedAt where a.id=:id and a.version=:contentVersion")
    int restartScanIfContentVersion(@Param("id") UUID id,
                                    @Param("contentVersion") long contentVersion,
                                    @Param("startedAt") java.time.Instant startedAt);

    /**
     * Up to 100 live attachments in the given scan state whose scan started before the given time.
     */
    List<Attachment> findTop100ByScanStateAndScanStartedAtBeforeAndDeletedFalse(
            AttachmentScanState scanState, java.time.Instant scanStartedBefore);

    /**
     * Get all attachments for a post/comment.
     */
    List<Attachment> findByParentIdAndParentType(UUID parentId, String parentType);

    /**
     * Get all attachments for a post/comment.
     */
    List<Attachment> findByParentId(UUID parentId);

    /** Live attachments under any of the given parents. */
    List<Attachment> findByParentIdInAndDeletedFalse(Collection<UUID> parentIds);

    /**
     * Get all attachments for a post/comment.
     * Used for filtering out deleted attachments.
     */
    @Cacheable(cacheNames = "attachmentsByParent", sync = true)
    List<Attachment> findByParentIdAndParentTypeAndDeletedFalse(UUID parentId, String parentType);

    /** Same as the cached hot path, without using the attachment-list cache. */
    @Query("""
                select a from Attachment a
                 where a.parentId = :parentId
                   and a.parentType = :parentType
                   and a.deleted = false
            """)
    List<Attachment> findByParentIdAndParentTypeAndDeletedFalseNoCache(
            @Param("parentId") UUID parentId,
            @Param("parentType") String parentType);

    /**
     * Subset of {@code ids} that still refer to a live (non-deleted) attachment.
     */
    @Query("select a.id from Attachment a where a.id in :ids and a.deleted = false")
    List<UUID> findAliveIdsIn(@Param("ids") Collection<UUID> ids);

    /**
     * Get all attachments owned by a user.
     */
    List<Attachment> findByOwnerId(UUID ownerId);


    /**
     * All attachments for a given (parentType, parentIds set) regardless of {@code deleted}.
     * Soft-deleted rows ARE returned; see
     * {@link #findByParentTypeAndParentIdInAndDeletedFalse} for live rows only.
     */
    @Query("""
                select a from Attachment a
                 where a.parentType = :parentType
                   and a.parentId in :parentIds
            """)
    List<Attachment> findByParentTypeAndParentIdIn(
            @Param("parentType") String parentType,
            @Param("parentIds") Collection<UUID> parentIds);

    /**
     * Same shape as above, restricted to live rows.
     */
    @Query("""
                select a from Attachment a
                 where a.parentType = :parentType
                   and a.parentId in :parentIds
                   and a.deleted = false
            """)
    List<Attachment> findByParentTypeAndParentIdInAndDeletedFalse(
            @Param("parentType") String parentType,
            @Param("parentIds") Collection<UUID> parentIds);

    /**
     * Live attachments under the given parents that carry a live, non-PUBLIC VIEW or EDIT grant with
     * neither a user nor a group subject, either as a workspace-item permission or an attachment permission.
     */
    @Query("""
            select a from Attachment a
             where a.parentType = :parentType
               and a.parentId in :parentIds
               and a.deleted = false
               and (
                 exists (
                   select p.id from Permission p
                    where p.workspaceItemId = a.id
                      and p.deleted = false
                      and p.userId is null
                      and p.groupId is null
                      and (p.accessType is null or p.accessType <> com.eldanix.model.AccessType.PUBLIC)
                      and p.accessRight in (com.eldanix.model.AccessRight.VIEW, com.eldanix.model.AccessRight.EDIT)
                 )
                 or exists (
                   select p.id from AttachmentPermission p
                    where p.attachmentId = a.id
                      and p.deleted = false
                      and p.userId is null
                      and p.groupId is null
                      and (p.accessType is null or p.accessType <> com.eldanix.model.AccessType.PUBLIC)
                      and p.accessRight in (com.eldanix.model.AccessRight.VIEW, com.eldanix.model.AccessRight.EDIT)
                 )
               )
            """)
    List<Attachment> findWorkspaceSharedByParent(
            @Param("parentType") String parentType,
            @Param("parentIds") Collection<UUID> parentIds);

    /** Shared attachments directly under the workspace (parentType WORKSPACE). */
    default List<Attachment> findWorkspaceSharedAtWorkspaceRoot(UUID workspaceId) {
        // A null workspace returns an empty list without querying. "WORKSPACE" is compared to
        // parentType with plain equality, so only rows stored with exactly that spelling match.
        return workspaceId == null ? List.of()
                : findWorkspaceSharedByParent("WORKSPACE", List.of(workspaceId));
    }

    /** Shared attachments under the given folder ids. */
    default List<Attachment> findWorkspaceSharedByFolderIds(Collection<UUID> folderIds) {
        // Unlike the root variant there is no null check; the collection goes straight into the IN
        // clause, and "FOLDER" must match the stored parentType exactly.
        return findWorkspaceSharedByParent("FOLDER", folderIds);
    }


    /**
     * Soft-deleted attachments under a set of parents.
     */
    @Query("""
                select a from Attachment a
                 where a.parentId in :parentIds
                   and a.deleted = true
            """)
    List<Attachment> findDeletedByParentIdIn(@Param("parentIds") Collection<UUID> parentIds);

    /**
     * Live attachment counts per parent. {@code parentTypes} is matched against the parent type
     * upper-cased, trimmed and stripped of '_' and '-'.
     */
    @Query("""
                select a.parentId as parentId, count(a) as cnt
                  from Attachment a
                 where upper(trim(replace(replace(a.parentType, '_', ''), '-', ''))) in :parentTypes
                   and a.parentId in :parentIds
                   and a.deleted = false
                 group by a.parentId
            """)
    List<ParentCount> countByParentTypeInAndParentIdIn(
            @Param("parentTypes") Collection<String> parentTypes,
            @Param("parentIds") Collection<UUID> parentIds);

    /**
     * Projection for countByParentTypeInAndParentIdIn. The getters bind to the query aliases
     * parentId and cnt, so renaming either side breaks the mapping. Parents with no live
     * attachments yield no row, so a missing id means zero. The parentTypes argument must already
     * be normalised: a stored "work_space" or "Work-Space" becomes "WORKSPACE" and matches only
     * that form.
     */
    interface ParentCount {
        java.util.UUID getParentId();

        /**
         * JPQL count returns a Long, hence the boxed type.
         */
        Long getCnt();
    }

    /**
     * Bulk soft-delete every live attachment under a (parentType, parentId) bucket.
     * Single UPDATE statement, no per-row save loop. Returns the number of rows
     * affected.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @CacheEvict(cacheNames = "attachmentsByParent", key = "new org.springframework.cache.interceptor.SimpleKey(#parentId, #parentType == null ? null : #parentType.toUpperCase())")
    @Query("""
                update Attachment a
                   set a.deleted = true,
                       a.deletedAt = :deletedAt,
                       a.updatedAt = :deletedAt,
                       a.version = coalesce(a.version, 0) + 1
                 where a.parentId = :parentId
                   and a.parentType = :parentType
                   and a.deleted = false
            """)
    int softDeleteByParentIdAndParentType(
            @Param("parentId") UUID parentId,
            @Param("parentType") String parentType,
            @Param("deletedAt") Date deletedAt);

    /**
     * Live ids in a (parent, type) bucket.
     */
    @Query("""
            select a.id from Attachment a
             where a.parentId = :parentId
               and a.parentType = :parentType
               and a.deleted = false
            """)
    List<UUID> findLiveIdsByParentIdAndParentType(
            @Param("parentId") UUID parentId,
            @Param("parentType") String parentType);

    /**
     * Live attachments under the given parents whose lower-cased original file name contains
     * {@code needle}.
     */
    @Query("""
              select a from Attachment a
               where a.deleted = false
                 and a.parentType = :parentType
                 and a.parentId in :parentIds
                 and lower(a.originalFileName) like concat('%', :needle, '%')
            """)
    List<Attachment> searchLiveByParentIdsAndName(@Param("parentType") String parentType,
                                                  @Param("parentIds") Collection<UUID> parentIds,
                                                  @Param("needle") String needle,
                                                  Pageable pageable);

    /**
     * Count companion to {@link #searchLiveByParentIdsAndName}.
     */
    @Query("""
              select count(a) from Attachment a
               where a.deleted = false
                 and a.parentType = :parentType
                 and a.parentId in :parentIds
                 and lower(a.originalFileName) like concat('%', :needle, '%')
            """)
    long countLiveByParentIdsAndName(@Param("parentType") String parentType,
                                     @Param("parentIds") Collection<UUID> parentIds,
                                     @Param("needle") String needle);

    /**
     * How many OTHER attachment rows (excluding {@code excludeId}) of the given storage type reference the
     * same stored file, either as {@code fileName} or as {@code trashFileName}.
     */
    @Query("""
              select count(a) from Attachment a
               where a.id <> :excludeId
                 and a.storageType = :storageType
                 and (a.fileName = :identifier or a.trashFileName = :identifier)
            """)
    long countOtherReferencesToStoredFile(@Param("excludeId") UUID excludeId,
                                          @Param("identifier") String identifier,
                                          @Param("storageType") com.eldanix.model.FileStorageType storageType);

    /**
     * Single UPDATE that re-parents one live attachment row and bumps its version.
     * Returns the number of rows affected (0 or 1); 0 means the row is missing or deleted.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @CacheEvict(cacheNames = "attachmentsByParent", allEntries = true)
    @Query("""
              update Attachment a
                 set a.parentId = :parentId,
                     a.parentType = :parentType,
                     a.updatedAt = :now,
                     a.version = coalesce(a.version, 0) + 1
               where a.id = :id
                 and a.deleted = false
            """)
    int moveIfNotDeleted(@Param("id") UUID id,
                         @Param("parentId") UUID parentId,
                         @Param("parentType") String parentType,
                         @Param("now") Date now);

    /**
     * Batch restore of soft-deleted attachments under the given parents whose deletion time lies
     * within the window. Returns the number of rows restored.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @CacheEvict(cacheNames = "attachmentsByParent", allEntries = true)
    @Query("""
              update Attachment a
                 set a.deleted = false,
                     a.deletedAt = :resetDeletedAt,
                     a.updatedAt = :now,
                     a.version = coalesce(a.version, 0) + 1
               where a.parentId in :parentIds
                 and a.deleted = true
                 and a.deletedAt between :windowStart and :windowEnd
            """)
    int batchRestoreByParentIdInWithinWindow(
            @Param("parentIds") Collection<UUID> parentIds,
            @Param("windowStart") Date windowStart,
            @Param("windowEnd") Date windowEnd,
            @Param("resetDeletedAt") Date resetDeletedAt,
            @Param("now") Date now);

    // ── Parent-bucket cache invalidation ───────────────────────────────────
    // `findByParentIdAndParentTypeAndDeletedFalse` is cached in `attachmentsByParent`.
    // These overrides evict it on saves and deletes: single-entity operations by the
    // entity's parent key, bulk operations by clearing the whole cache.
    @Override
    @CacheEvict(cacheNames = "attachmentsByParent", key = "new org.springframework.cache.interceptor.SimpleKey(#entity.parentId, #entity.parentType == null ? null : #entity.parentType.toUpperCase())")
    <S extends Attachment> S save(S entity);

    /**
     * The entities may belong to many parents, so every cached list is cleared instead of one key
     * per entity. Eviction runs after the call returns; if saving throws, nothing is evicted.
     */
    @Override
    @CacheEvict(cacheNames = "attachmentsByParent", allEntries = true)
    <S extends Attachment> List<S> saveAll(Iterable<S> entities);

    /**
     * Only the id is known here, not the parent, so the whole cache is cleared.
     */
    @Override
    @CacheEvict(cacheNames = "attachmentsByParent", allEntries = true)
    void deleteById(UUID id);

    /**
     * The cached lookup keys on its own arguments as passed, while this key upper-cases
     * parentType, so keyed eviction only reaches entries cached with an upper-case parentType. A
     * null parentType stays null in the key. The key comes from the entity's current parent, so it
     * targets the bucket the entity is in at the time of the call.
     */
    @Override
    @CacheEvict(cacheNames = "attachmentsByParent", key = "new org.springframework.cache.interceptor.SimpleKey(#entity.parentId, #entity.parentType == null ? null : #entity.parentType.toUpperCase())")
    void delete(Attachment entity);

    /**
     * Only ids are given, so the parent buckets are unknown and the whole cache is cleared.
     */
    @CacheEvict(cacheNames = "attachmentsByParent", allEntries = true)
    void deleteAllById(Iterable<? extends UUID> ids);

    /**
     * The entities may span many parent buckets, so every cached list is cleared.
     */
    @Override
    @CacheEvict(cacheNames = "attachmentsByParent", allEntries = true)
    void deleteAll(Iterable<? extends Attachment> entities);

    /**
     * Removes every row, so every cached list would be stale.
     */
    @Override
    @CacheEvict(cacheNames = "attachmentsByParent", allEntries = true)
    void deleteAll();
}
