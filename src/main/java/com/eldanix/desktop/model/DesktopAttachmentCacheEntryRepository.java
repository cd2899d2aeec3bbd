/*
 * Name-derived queries over cache entries: exact lookup by the unique server, attachment and
 * version key, all versions of one attachment newest download first, and a server's entries least
 * recently accessed first.
 */
package com.eldanix.desktop.model;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DesktopAttachmentCacheEntryRepository extends JpaRepository<DesktopAttachmentCacheEntry, Long> {
    Optional<DesktopAttachmentCacheEntry> findByServerUrlAndAttachmentIdAndVersionKey(String serverUrl,
            UUID attachmentId,
            String versionKey);

    List<DesktopAttachmentCacheEntry> findByServerUrlAndAttachmentIdOrderByDownloadedAtDesc(String serverUrl,
            UUID attachmentId);

    List<DesktopAttachmentCacheEntry> findByServerUrlOrderByLastAccessAtAsc(String serverUrl);
}
