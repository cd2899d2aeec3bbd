/*
 * Spring Data JPA access to comment reactions, found by comment or by parent. The finders have no
 * deletion filter, so reactions tombstoned by the bulk soft delete are still returned and callers
 * must check the deleted flag themselves.
 */
package com.eldanix.repository;

import com.eldanix.model.CommentReaction;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CommentReactionRepository extends JpaRepository<CommentReaction, UUID> {

    /**
     * Returns every reaction on one comment, tombstoned ones included.
     */
    List<CommentReaction> findByCommentId(UUID commentId);

    /**
     * Batch form that loads reactions for many comments in one query.
     */
    List<CommentReaction> findByCommentIdIn(Collection<UUID> commentIds);

    /**
     * Compares parentType exactly, with no normalization, unlike the normalized per-parent count
     * in CommentRepository.
     */
    List<CommentReaction> findByParentIdAndParentType(UUID parentId, String parentType);

    /**
     * Pages by parent id alone, so reactions under every parent type that shares this id are mixed
     * together.
     */
    Page<CommentReaction> findAllByParentId(UUID parentId, Pageable pageable);

    /**
     * Paged form of the per-comment lookup.
     */
    Page<CommentReaction> findAllByCommentId(UUID commentId, Pageable pageable);

    /**
     * Tombstones every non-deleted reaction under one parent (parent id +
     * parentType) with a bulk JPQL update, bumping each row's version.
     * Mirrors {@link CommentRepository#softDeleteByParentIdAndParentType}.
     */
    @org.springframework.data.jpa.repository.Modifying(clearAutomatically = true, flushAutomatically = true)
    @org.springframework.data.jpa.repository.Query(value =
            "    update CommentReaction r\n" +
            "       set r.isDeleted = true,\n" +
            "           r.deletedAt = :deletedAt,\n" +
            "           r.version = coalesce(r.version, 0) + 1\n" +
            "     where r.parentId = :parentId\n" +
            "       and r.parentType = :parentType\n" +
            "       and r.isDeleted = false\n")
    int softDeleteByParentIdAndParentType(
            @org.springframework.data.repository.query.Param("parentId") UUID parentId,
            @org.springframework.data.repository.query.Param("parentType") String parentType,
            @org.springframework.data.repository.query.Param("deletedAt") java.util.Date deletedAt);
}
