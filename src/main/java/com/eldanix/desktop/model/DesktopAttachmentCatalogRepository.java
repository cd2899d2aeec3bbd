/*
 * Repository over the attachment catalog: derived lookups by server plus attachment or workspace,
 * and two JPQL aggregates over a workspace's files.
 */
package com.eldanix.desktop.model;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DesktopAttachmentCatalogRepository extends JpaRepository<DesktopAttachmentCatalog, Long> {
    Optional<DesktopAttachmentCatalog> findByServerUrlAndAttachmentId(String serverUrl, UUID attachmentId);

    List<DesktopAttachmentCatalog> findByServerUrlAndWorkspaceId(String serverUrl, UUID workspaceId);

    /**
     * Returns one row per kind present, as kind, count and byte total; kinds without rows are
     * absent. Two DOC rows sized 100 and null give DOC, 2, 100.
     */
    @Query("""
        select c.kind, count(c), coalesce(sum(c.fileSize),0)
          from DesktopAttachmentCatalog c
         where c.serverUrl = :serverUrl
           and c.workspaceId = :workspaceId
         group by c.kind
    """)
    List<Object[]> summarizeByKind(@Param("serverUrl") String serverUrl,
                                   @Param("workspaceId") UUID workspaceId);

    /**
     * Coalesce yields 0 when nothing matches, so the primitive long return never receives null.
     */
    @Query("""
        select coalesce(sum(c.fileSize),0)
          from DesktopAttachmentCatalog c
         where c.serverUrl = :serverUrl
           and c.workspaceId = :workspaceId
    """)
    long sumBytes(@Param("serverUrl") String serverUrl,
                  @Param("workspaceId") UUID workspaceId);
}
