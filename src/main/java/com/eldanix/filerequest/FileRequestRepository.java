package com.eldanix.filerequest;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Persistence for {@link FileRequest}, plus the atomic upload reservation.
 */
public interface FileRequestRepository extends JpaRepository<FileRequest, UUID> {

    /** Lookup by the hash of the link code (the code itself is never stored). */
    Optional<FileRequest> findByCodeHash(String codeHash);

    /** Active (not revoked) links of a folder, newest first. */
    List<FileRequest> findByFolderIdAndRevokedAtIsNullOrderByCreatedAtDesc(UUID folderId);

    /** Active-link count of a folder. */
    long countByFolderIdAndRevokedAtIsNull(UUID folderId);

    /**
     * Atomically reserves one slot of a file-request link for an upload about
     * to start. The single guarded statement checks that the link is not
     * revoked, the file-count cap and the running byte cap on the same
     * counters concurrent uploads race on, so admission never overshoots them.
     *
     * @return 1 when the slot was reserved, 0 when it was refused
     */
    @Modifying
    @Transactional
    @Query(value = "update FileRequest r set r.uploadCount = r.uploadCount + 1, "
        + "r.uploadBytes = r.uploadBytes + :bytes, r.lastUploadAt = :now "
        + "where r.id = :id and r.revokedAt is null "
        + "and r.uploadCount < r.maxFiles "
        + "and r.uploadBytes + :bytes <= :maxTotal")
    int reserve(@Param("id") UUID id, @Param("bytes") long bytes, @Param("maxTotal") long maxTotal,
                @Param("now") Date now);

    /**
     * Gives back one slot and its bytes. Guarded against driving the upload
     * count negative.
     */
    @Modifying
    @Transactional
    @Query(value = "update FileRequest r set r.uploadCount = r.uploadCount - 1, "
        + "r.uploadBytes = r.uploadBytes - :bytes "
        + "where r.id = :id and r.uploadCount > 0")
    int release(@Param("id") UUID id, @Param("bytes") long bytes);

}
