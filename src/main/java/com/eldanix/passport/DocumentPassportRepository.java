/*
 * Spring Data derives both queries from their names: an exact lookup by attachment and version,
 * and the newest record per attachment by createdAt.
 */
package com.eldanix.passport;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DocumentPassportRepository extends JpaRepository<DocumentPassportRecord, UUID> {

    Optional<DocumentPassportRecord> findByAttachmentIdAndVersionNumber(UUID attachmentId, long versionNumber);

    Optional<DocumentPassportRecord> findFirstByAttachmentIdOrderByCreatedAtDesc(UUID attachmentId);
}
