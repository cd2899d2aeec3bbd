/*
 * Lets the audit list a folder's files with size and scan state, and load one file's bytes, which
 * may be absent.
 */
package com.eldanix.archiveaudit;

import com.eldanix.scan.AttachmentScanState;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface ArchiveAuditFileSource {

    List<AuditFile> list(UUID workspaceId, UUID folderId);

    Optional<byte[]> content(UUID fileId) throws Exception;

    record AuditFile(UUID id, String name, long size, AttachmentScanState scanState, String scanEngine) {}
}
