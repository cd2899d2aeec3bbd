/*
 * Spring Data derives each query from its method name against the decision entity's properties.
 * The lookup returns an Optional because the unique constraint allows only one row per server and
 * attachment.
 */
package com.eldanix.desktop.model;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface DesktopAttachmentDownloadDecisionRepository
        extends JpaRepository<DesktopAttachmentDownloadDecision, Long> {

    Optional<DesktopAttachmentDownloadDecision> findByServerUrlAndAttachmentId(
        String serverUrl, UUID attachmentId);

    List<DesktopAttachmentDownloadDecision> findByServerUrlOrderByUpdatedAtDesc(String serverUrl);

    /**
     * A derived delete needs a transaction, and this annotation lets it run when the caller has
     * none.
     */
    @Transactional
    void deleteByServerUrlAndAttachmentId(String serverUrl, UUID attachmentId);
}
