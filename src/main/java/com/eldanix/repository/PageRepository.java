/*
 * Queries Page entities for workspace trees, teacher cabinet listings, drafts and embedded media.
 * Pages are found by parent, root, short URL or creator. The Page.withPayload entity graph loads
 * the payload for single-page lookups and embed searches, and two queries return interface
 * projections instead of entities. The content searches are substring LIKE matches over
 * contentText and draftContent, and they exclude deleted pages.
 */
package com.eldanix.repository;

import com.eldanix.model.Page;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.teachercabinet.TeacherCabinetPageRow;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PageRepository extends JpaRepository<Page, UUID> {

    List<Page> findByCreatedBy(UUID createdBy);

    /**
     * Plain JPQL by id with no deleted condition, so soft-deleted pages are returned too.
     */
    @Query("select p from Page p where p.id = :id")
    Optional<Page> findExistingById(@Param("id") UUID id);

    /**
     * Returns the most recently updated live page under the root, or empty when there is none.
     */
    Optional<Page> findFirstByRootIdAndDeletedFalseOrderByUpdatedAtDesc(UUID rootId);

    /**
     * Builds TeacherCabinetPageRow projections from the aliased columns, for live pages only,
     * newest update first; the Pageable caps how many rows come back.
     */
    @Query("""
      select p.id as id, p.rootId as rootId, p.title as title, p.icon as icon,
             p.updatedAt as updatedAt, p.createdBy as createdBy, p.updatedBy as updatedBy
        from Page p
       where p.rootId = :rootId
         and p.deleted = false
       order by p.updatedAt desc
      """)
    List<TeacherCabinetPageRow> findTeacherCabinetPages(@Param("rootId") UUID rootId, Pageable pageable);

    List<Page> findByParentId(UUID parentId);
    List<Page> findByParentIdAndParentType(UUID parentId, Integer parentType);

    Optional<Page> findByShortUrl(String shortUrl);
    /**
     * The Deleted variants split deleted children from live ones, and findAllByParentId returns
     * both; all of them return WorkspaceItem views.
     */
    Collection<? extends WorkspaceItem> findByParentIdAndDeletedTrue(UUID parentId);
    Collection<? extends WorkspaceItem> findByParentIdAndDeletedFalse(UUID parentId);
    Collection<? extends WorkspaceItem> findAllByParentId(UUID parentId);

    Collection<? extends WorkspaceItem> findByParentIdOrderByCreatedAtDesc(UUID parentId);

    /**
     * Both checks are needed: a page whose draft is '' is excluded just like a page with no draft.
     */
    @Query("SELECT p.id\n" +
        "FROM   Page p\n" +
        "WHERE  p.deleted      = false\n" +
        "  AND  p.draftContent IS NOT NULL\n" +
        "  AND  p.draftContent <> ''\n")
    List<UUID> findIdsWithNonEmptyDraftContent();

    Collection<? extends WorkspaceItem> findByParentIdAndParentTypeAndDeletedFalse(
        UUID parentId,
        int parentType
    );

    /**
     * Batch form of the parent lookup, covering many parents of one parentType in a single query,
     * live pages only.
     */
    @Query("SELECT p FROM Page p\n" +
        " WHERE p.parentId IN :parentIds\n" +
        "   AND p.parentType = :parentType\n" +
        "   AND p.deleted = false\n")
    List<Page> findAllByParentIdInAndParentTypeAndDeletedFalse(
        @Param("parentIds") Collection<UUID> parentIds,
        @Param("parentType") int parentType
    );

    @EntityGraph(value = "Page.withPayload", type = EntityGraph.EntityGraphType.LOAD)
    Optional<Page> findOneWithPayloadById(UUID id);

    @EntityGraph(value = "Page.withPayload", type = EntityGraph.EntityGraphType.LOAD)
    Optional<Page> findOneWithPayloadByShortUrl(String shortUrl);

    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("UPDATE Page p\n" +
        "   SET p.draftContent = :draftContent,\n" +
        "       p.draftPlain   = :draftPlain\n" +
        " WHERE p.id = :id\n")
    int updateDraft(UUID id, String draftContent, String draftPlain);

    /**
     * Uses substring matching, so either id anywhere in either column qualifies. The
     * disabled-chapters attribute may sit in a different column from the id, for example the id in
     * contentText and the attribute only in draftContent.
     */
    @EntityGraph(value = "Page.withPayload", type = EntityGraph.EntityGraphType.LOAD)
    @Query("SELECT p\n" +
        "  FROM Page p\n" +
        " WHERE p.deleted = false\n" +
        "   AND (\n" +
        "        p.contentText LIKE CONCAT('%', :videoId, '%')\n" +
        "     OR p.contentText LIKE CONCAT('%', :sourceAttachmentId, '%')\n" +
        "     OR p.draftContent LIKE CONCAT('%', :videoId, '%')\n" +
        "     OR p.draftContent LIKE CONCAT('%', :sourceAttachmentId, '%')\n" +
        "   )\n" +
        "   AND (\n" +
        "        p.contentText LIKE '%data-lexical-chapters-disabled=\"true\"%'\n" +
        "     OR p.draftContent LIKE '%data-lexical-chapters-disabled=\"true\"%'\n" +
        "   )\n")
    List<Page> findPagesWithDisabledChapterEmbed(
        @Param("videoId") String videoId,
        @Param("sourceAttachmentId") String sourceAttachmentId
    );

    /**
     * Uses the same id match as findPagesWithDisabledChapterEmbed without the attribute test, so
     * its result includes those pages.
     */
    @EntityGraph(value = "Page.withPayload", type = EntityGraph.EntityGraphType.LOAD)
    @Query("SELECT p\n" +
        "  FROM Page p\n" +
        " WHERE p.deleted = false\n" +
        "   AND (\n" +
        "        p.contentText LIKE CONCAT('%', :videoId, '%')\n" +
        "     OR p.contentText LIKE CONCAT('%', :sourceAttachmentId, '%')\n" +
        "     OR p.draftContent LIKE CONCAT('%', :videoId, '%')\n" +
        "     OR p.draftContent LIKE CONCAT('%', :sourceAttachmentId, '%')\n" +
        "   )\n")
    List<Page> findPagesWithVideoEmbed(
        @Param("videoId") String videoId,
        @Param("sourceAttachmentId") String sourceAttachmentId
    );

    // "live" = deleted = false
    @Query("SELECT COUNT(p)\n" +
        "  FROM Page p\n" +
        " WHERE p.deleted = false\n" +
        "   AND (\n" +
        "        p.contentText LIKE CONCAT('%', :attachmentId, '%')\n" +
        "     OR p.draftContent LIKE CONCAT('%', :attachmentId, '%')\n" +
        "   )\n")
    long countLivePagesReferencingAttachment(@Param("attachmentId") String attachmentId);

    /**
     * Title is aliased as name for WorkspaceItemRecentProjection. Deleted or unknown ids are
     * simply absent, and no order is applied, so a caller that needs the input order must restore
     * it.
     */
    @Query("""
    select p.id as id,
           p.rootId as rootId,
           p.updatedAt as updatedAt,
           p.title as name,
           p.icon as icon,
           p.isPublic as isPublic
      from Page p
     where p.id in :ids
       and p.deleted = false
    """)
    List<WorkspaceItemRecentProjection> findRecentMetaByIdIn(@Param("ids") Collection<UUID> ids);
}
