package com.eldanix.ai.credits;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Per-person AI limits and their spend counters (one row per workspace+user). */
public interface AiUserLimitRepository extends JpaRepository<AiUserLimit, UUID> {

    /**
     * Expects at most one row per workspace and user. Spring Data throws rather than choosing if a
     * query like this finds two.
     */
    Optional<AiUserLimit> findByWorkspaceIdAndUserId(UUID workspaceId, UUID userId);

    List<AiUserLimit> findByWorkspaceId(UUID workspaceId);

    /** Removes a person's row, override included. */
    @Transactional
    void deleteByWorkspaceIdAndUserId(UUID workspaceId, UUID userId);
}
