package com.eldanix.esign.archive;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data derives each query from its method name, so renaming a method changes its query.
 */
public interface ArchiveSubmissionRepository extends JpaRepository<ArchiveSubmission, UUID> {

    /** Submissions of an attachment, newest first, capped at 20. */
    List<ArchiveSubmission> findTop20ByAttachmentIdOrderBySubmittedAtDesc(UUID attachmentId);

    /** First submission of an attachment with the given container id. */
    Optional<ArchiveSubmission> findFirstByAttachmentIdAndContainerId(
            UUID attachmentId, String containerId);
}
