package com.eldanix.ai.credits;

import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiModel;
import com.eldanix.ai.registry.AiModels;
import com.eldanix.ai.registry.AiNodeSettings;
import com.eldanix.ai.registry.AiProvider;
import com.eldanix.ai.registry.AiProviders;
import com.eldanix.ai.registry.AiRoutingPolicies;
import com.eldanix.aigate.AiEstimate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The AI models a user may choose in the assistant's picker, grouped by tier, each with its
 *  provider's label and a relative cost level. */
@Service
public class AiWorkspaceModels {

    /** The picker's price scale -- five dots, cheapest = 1 to most expensive = 5. */
    private static final int LEVELS = 5;

    private final AiModels models;
    private final AiProviders providers;
    private final AiNodeSettings node;
    private final AiEstimate estimate;
    /** Queue membership source for the auto-row; optional, without it the auto-row is empty. */
    private AiRoutingPolicies routing;

    public AiWorkspaceModels(AiModels models, AiProviders providers, AiNodeSettings node,
                             AiEstimate estimate) {
        this.models = models;
        this.providers = providers;
        this.node = node;
        this.estimate = estimate;
    }

    /** Tier-ordered groups (FAST, STANDARD, PREMIUM) of picker rows. PREMIUM models appear only
     *  when the node allows premium. */
    public Map<String, List<Map<String, Object>>> groups() {
        boolean premium = node.get().isPremiumAllowed();
        List<AiModel> showcase = models.forFeature(AiFeature.ASSISTANT);
        // Price every turn once; the dearest one is the top of the cost scale.
        Map<UUID, Long> turns = new LinkedHashMap<>();
        for (AiModel model : showcase) {
            // Uses the registered price when there is one. Otherwise it estimates from the model
            // id string.
            turns.put(model.getId(),
                    models.priceOf(model).map(estimate::assistantTurn)
                            .orElseGet(() -> estimate.assistantTurn(model.getModelId())));
        }
        // With no models, or only zero prices, dearest is 0 and every row gets level 1.
        long dearest = turns.values().stream().mapToLong(Long::longValue).max().orElse(0);
        Map<UUID, AiProvider> connections = new LinkedHashMap<>();
        for (AiProvider connection : providers.all()) {
            connections.put(connection.getId(), connection);
        }
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        groups.put("FAST", new ArrayList<>());
        groups.put("STANDARD", new ArrayList<>());
        groups.put("PREMIUM", new ArrayList<>());
        for (AiModel model : showcase) {
            // A tier outside the three keys has no group, so the model is left out.
            List<Map<String, Object>> group = groups.get(model.getTier());
            if (group == null || (!premium && "PREMIUM".equals(model.getTier()))) {
                continue;
            }
            long turn = turns.getOrDefault(model.getId(), 0L);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", model.getId());
            item.put("modelId", model.getModelId());
            item.put("label", models.displayLabel(model));
            item.put("purpose", model.getPurpose());
            AiProvider connection = connections.get(model.getProviderId());
            item.put("provider", model.getProviderId());
            item.put("providerLabel", connection == null ? null : connection.getLabel());
            item.put("providerType", connection == null ? null : connection.getType());
            item.put("speed", model.getSpeed());
            item.put("intelligence", model.getIntelligence());
            item.put("costLevel", costLevel(turn, dearest));
            group.add(item);
        }
        return groups;
    }

    /**
     * Optional injection. Without an AiRoutingPolicies bean, autoQueue returns an empty list.
     */
    @Autowired(required = false)
    void setRouting(AiRoutingPolicies routing) {
        this.routing = routing;
    }

    /** The auto-row: the assistant queue's models in priority order, skipping disabled models and
     *  models whose provider is missing or disabled. */
    public List<Map<String, Object>> autoQueue() {
        if (routing == null) {
            return List.of();
        }
        Map<UUID, AiProvider> connections = new LinkedHashMap<>();
        for (AiProvider connection : providers.all()) {
            connections.put(connection.getId(), connection);
        }
        List<Map<String, Object>> queue = new ArrayList<>();
        for (AiModel model : routing.queueFor(AiFeature.ASSISTANT)) {
            AiProvider connection = connections.get(model.getProviderId());
            // Queue order is kept. A model is skipped if it is disabled, its provider is unknown,
            // or its provider is disabled.
            if (!model.isEnabled() || connection == null || !connection.isEnabled()) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", model.getId());
            item.put("modelId", model.getModelId());
            item.put("label", models.displayLabel(model));
            item.put("providerLabel", connection == null ? null : connection.getLabel());
            queue.add(item);
        }
        return queue;
    }

    /** Relative cost level against the dearest turn — turnMicroUsd>0 always maps to 1..LEVELS. */
    static int costLevel(long turnMicroUsd, long dearestMicroUsd) {
        // A zero or unknown price ranks as cheapest instead of dividing by zero.
        if (dearestMicroUsd <= 0 || turnMicroUsd <= 0) {
            return 1;
        }
        // Example: turn 300, dearest 1000 gives round(1.5) = 2. Turn 50 gives round(0.25) = 0,
        // clamped up to 1. The dearest itself gives 5.
        long level = Math.round(turnMicroUsd * (double) LEVELS / dearestMicroUsd);
        return (int) Math.max(1, Math.min(LEVELS, level));
    }
}
