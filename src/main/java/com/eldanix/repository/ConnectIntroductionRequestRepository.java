/*
 * Spring Data JPA lookups for introduction requests within a workspace.
 */
package com.eldanix.repository;

import com.eldanix.model.ConnectIntroductionRequest;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ConnectIntroductionRequestRepository extends JpaRepository<ConnectIntroductionRequest, UUID> {
    /**
     * Reads as (workspace A and sender fromA) OR (workspace B and recipient toB). Pass the same
     * workspace and subject twice to get both a subject's sent and received requests.
     */
    List<ConnectIntroductionRequest> findByWorkspaceIdAndFromSubjectIdOrWorkspaceIdAndToSubjectId(UUID workspaceA, UUID fromA, UUID workspaceB, UUID toB);
    /**
     * Status is compared as an exact string.
     */
    List<ConnectIntroductionRequest> findByWorkspaceIdAndToSubjectIdAndStatus(UUID workspaceId, UUID toSubjectId, String status);
    List<ConnectIntroductionRequest> findByWorkspaceId(UUID workspaceId);
}
