package com.eldanix.ai.registry;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Enabled-provider lookup ignores scope and workspaceId, so it returns workspace providers too.
 */
public interface AiProviderRepository extends JpaRepository<AiProvider, UUID> {

    /** Все провайдеры по возрастанию priority, затем по label. */
    List<AiProvider> findAllByOrderByPriorityAscLabelAsc();

    /** Включённые провайдеры в порядке приоритета. */
    List<AiProvider> findByEnabledTrueOrderByPriorityAsc();

    /** Провайдеры воркспейса. */
    List<AiProvider> findByWorkspaceId(UUID workspaceId);
}
