package com.eldanix.filerequest;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Persistence for {@link FileRequestUpload}.
 */
public interface FileRequestUploadRepository extends JpaRepository<FileRequestUpload, UUID> {

    /** The first file-request upload behind a given attachment, if any. */
    Optional<FileRequestUpload> findFirstByAttachmentId(UUID attachmentId);

}
