/*
 * Spring Data repository for toggle rows, with queries derived from the method names.
 */
package com.eldanix.ai.registry;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Доступ к переключателям возможностей.
 */
public interface AiFeatureToggleRepository extends JpaRepository<AiFeatureToggle, UUID> {

    /**
     * One lookup serves both reads and upserts; node rows are looked up with a null workspaceId.
     */
    Optional<AiFeatureToggle> findByFeatureAndScopeAndWorkspaceId(String feature, String scope, UUID workspaceId);

    List<AiFeatureToggle> findByScope(String scope);

    List<AiFeatureToggle> findByScopeAndWorkspaceId(String scope, UUID workspaceId);
}
