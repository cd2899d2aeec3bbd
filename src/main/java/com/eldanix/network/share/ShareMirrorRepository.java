package com.eldanix.network.share;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * snapshot_id has a unique index, so findBySnapshotId returns at most one row. share_token is
 * indexed but not unique, so findByShareToken throws if two mirrors share a token.
 */
public interface ShareMirrorRepository extends JpaRepository<ShareMirror, UUID> {

    /**
     * Find a share mirror by its snapshot identifier.
     * 
     * @param snapshotId the unique snapshot identifier
     * @return optional containing the share mirror if found
     */
    Optional<ShareMirror> findBySnapshotId(String snapshotId);

    /**
     * Find a share mirror by its share token.
     * 
     * @param shareToken the token string
     * @return optional containing the share mirror if found
     */
    Optional<ShareMirror> findByShareToken(String shareToken);

    /**
     * Retrieves all mirrors, newest received first.
     * 
     * @return a list of share mirrors ordered by received date descending
     */
    List<ShareMirror> findAllByOrderByReceivedAtDesc();
}
