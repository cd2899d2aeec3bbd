package com.eldanix.ai.registry;

import java.util.Set;
import java.util.UUID;

/**
 * Черновик модели для сохранения.
 */
public record ModelDraft(UUID id, UUID providerId, String modelId, String label, String tier,
                         String purpose, Set<AiCapability> capabilities,
                         Long overrideIn, Long overrideCached, Long overrideOut,
                         Long overrideReasoning, Long overrideMinute, boolean enabled, int sort) {
}
