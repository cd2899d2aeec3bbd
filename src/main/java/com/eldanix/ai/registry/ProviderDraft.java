package com.eldanix.ai.registry;

import java.util.Set;
import java.util.UUID;

/**
 * Черновик подключения для сохранения.
 */
public record ProviderDraft(UUID id, String type, String label, String url,
                            String apiKey, boolean enabled, int priority, Set<AiCapability> capabilities) {
}
