package com.eldanix.ai.registry;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Features are matched by AiFeature.name() text. deleteByFeature is transactional on its own.
 */
public interface AiRoutingPolicyRepository extends JpaRepository<AiRoutingPolicy, UUID> {

    /** Очередь фичи в порядке позиций. */
    List<AiRoutingPolicy> findByFeatureOrderByPositionAsc(String feature);

    /** Шаги очередей, ссылающиеся на модель. */
    List<AiRoutingPolicy> findByModelId(UUID modelId);

    /** Удаление очереди фичи целиком перед записью нового набора. */
    @Transactional
    void deleteByFeature(String feature);
}
