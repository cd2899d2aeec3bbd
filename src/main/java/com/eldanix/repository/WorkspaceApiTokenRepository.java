/*
 * Spring Data repository of workspace API tokens; each query is derived from its method name.
 */
package com.eldanix.repository;

import com.eldanix.model.WorkspaceApiToken;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface WorkspaceApiTokenRepository extends JpaRepository<WorkspaceApiToken, UUID> {
    List<WorkspaceApiToken> findByWorkspaceIdAndIsRevokedFalse(UUID workspaceId);

    /**
     * Matches on the stored hash; several matches throw rather than pick one.
     */
    Optional<WorkspaceApiToken> findByTokenHash(String tokenHash);

    List<WorkspaceApiToken> findByUserIdAndIsRevokedFalse(UUID userId);
}
