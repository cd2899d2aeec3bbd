/*
 * Spring Data repository of activity-project threads per workspace, with lookups by status,
 * fingerprint and the thread that supersedes them.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ActivityProjectThread;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ActivityProjectThreadRepository extends JpaRepository<ActivityProjectThread, UUID> {

    List<ActivityProjectThread> findByWorkspaceIdAndStatus(UUID workspaceId, String status);

    /**
     * Assumes one thread per workspace and fingerprint; duplicates throw.
     */
    Optional<ActivityProjectThread> findByWorkspaceIdAndFingerprint(UUID workspaceId, String fingerprint);

    List<ActivityProjectThread> findByWorkspaceId(UUID workspaceId);

    /**
     * Threads replaced by the given one.
     */
    List<ActivityProjectThread> findBySupersededBy(UUID supersededBy);
}
