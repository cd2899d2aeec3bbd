/*
 * Spring Data repository for model rows, with derived listing, lookup and delete queries.
 */
package com.eldanix.ai.registry;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface AiModelRepository extends JpaRepository<AiModel, UUID> {

    /**
     * Lists every model, ordered by sort and then by label.
     */
    List<AiModel> findAllByOrderBySortAscLabelAsc();

    /** Только включённые модели. */
    List<AiModel> findByEnabledTrueOrderBySortAscLabelAsc();

    List<AiModel> findByProviderId(UUID providerId);

    /**
     * Returns at most one row, even if several rows share the modelId.
     */
    Optional<AiModel> findFirstByModelId(String modelId);

    /**
     * Spring Data derived deletes need a transaction, and this annotation provides one even when
     * the caller has none.
     */
    @Transactional
    void deleteByProviderId(UUID providerId);
}
