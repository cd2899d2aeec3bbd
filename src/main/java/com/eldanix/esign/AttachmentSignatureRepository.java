/*
 * Spring Data derives each query from its method name. The lookups return the latest 10 or 200
 * signatures of an attachment, batch results by either attachment column, and one record by
 * signature attachment.
 */
package com.eldanix.esign;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AttachmentSignatureRepository extends JpaRepository<AttachmentSignature, UUID> {

    List<AttachmentSignature> findTop10ByAttachmentIdOrderBySignedAtDesc(UUID attachmentId);

    List<AttachmentSignature> findTop200ByAttachmentIdOrderBySignedAtDesc(UUID attachmentId);

    List<AttachmentSignature> findByAttachmentIdIn(Collection<UUID> attachmentIds);

    List<AttachmentSignature> findBySignatureAttachmentIdIn(Collection<UUID> signatureAttachmentIds);

    /**
     * No ordering is given, so if several rows share a signature attachment, any one of them may
     * come back.
     */
    Optional<AttachmentSignature> findFirstBySignatureAttachmentId(UUID signatureAttachmentId);
}
