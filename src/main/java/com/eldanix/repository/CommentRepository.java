package com.eldanix.repository;

import com.eldanix.model.Comment;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Only countByParentTypeInAndParentIdIn normalizes parent types; every other query here compares
 * parentType verbatim, so tokens differing only in case, '_' or '-' match there but nowhere else.
 * The bulk soft delete clears the persistence context, so Comment entities loaded earlier are
 * detached afterwards.
 */
@Repository
public interface CommentRepository extends JpaRepository<Comment, UUID> {

    /**
     * Same filter as the next method with the arguments swapped; both match parentType exactly and
     * include deleted comments.
     */
    List<Comment> findByParentTypeAndParentId(String parentType, UUID parentId);

    List<Comment> findByParentIdAndParentType(UUID parentId, String parentType);

    /**
     * Batch fetch of every comment whose parent type matches exactly and whose
     * parent id is in the supplied set.
     */
    @org.springframework.data.jpa.repository.Query("""
                select c from Comment c
                 where c.parentType = :parentType
                   and c.parentId in :parentIds
        """)
    List<Comment> findByParentTypeAndParentIdIn(
            @org.springframework.data.repository.query.Param("parentType") String parentType,
            @org.springframework.data.repository.query.Param("parentIds") java.util.Collection<UUID> parentIds);

    /**
     * Projection for the per-parent count query.
     */
    interface ParentCount {
        /**
         * Bound to the query alias parentId; renaming the getter or the alias breaks the
         * projection.
         */
        UUID getParentId();
        /**
         * Bound to the cnt alias; count comes back as a Long.
         */
        Long getCnt();
    }

    /**
     * Counts non-deleted comments per parent id. Parent types are compared
     * upper-cased, trimmed and with '_' and '-' removed, so callers pass
     * tokens normalized the same way.
     */
    @org.springframework.data.jpa.repository.Query("""
                select c.parentId as parentId, count(c) as cnt
                  from Comment c
                 where upper(trim(replace(replace(c.parentType, '_', ''), '-', ''))) in :parentTypes
                   and c.parentId in :parentIds
                   and c.deleted = false
                 group by c.parentId
        """)
    List<ParentCount> countByParentTypeInAndParentIdIn(
            @org.springframework.data.repository.query.Param("parentTypes") java.util.Collection<String> parentTypes,
            @org.springframework.data.repository.query.Param("parentIds") java.util.Collection<UUID> parentIds);

    /**
     * Tombstones every non-deleted comment under one parent (parent type + id)
     * with a bulk JPQL update that sets the deletion and update times and
     * bumps each row's version.
     */
    @org.springframework.data.jpa.repository.Modifying(clearAutomatically = true, flushAutomatically = true)
    @org.springframework.data.jpa.repository.Query("""
                update Comment c
                   set c.deleted = true,
                       c.deletedAt = :deletedAt,
                       c.updatedAt = :deletedAt,
                       c.version = coalesce(c.version, 0) + 1
                 where c.parentId = :parentId
                   and c.parentType = :parentType
                   and c.deleted = false
        """)
    int softDeleteByParentIdAndParentType(
            @org.springframework.data.repository.query.Param("parentId") UUID parentId,
            @org.springframework.data.repository.query.Param("parentType") String parentType,
            @org.springframework.data.repository.query.Param("deletedAt") java.util.Date deletedAt);
}
