package com.eldanix.ai.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Очереди «какую модель пробовать первой». Работа с ai_routing_policy:
 * читает, пишет целиком за сохранение, проверяет, что в очереди только
 * модели, умеющие то, что нужно фиче.
 */
@Service
public class AiRoutingPolicies {

    private final AiRoutingPolicyRepository policies;
    private final AiModelRepository models;

    public AiRoutingPolicies(AiRoutingPolicyRepository policies, AiModelRepository models) {
        this.policies = policies;
        this.models = models;
    }

    /** Очередь фичи в порядке позиций; шаги без найденной модели пропускаются. */
    public List<AiModel> queueFor(AiFeature feature) {
        // Steps whose model row is gone are dropped silently. Disabled models are not filtered
        // here.
        return policies.findByFeatureOrderByPositionAsc(feature.name()).stream()
                .map(p -> models.findById(p.getModelId()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Сохранить очередь целиком. Порядок = порядок в списке. Пустой список
     * запрещён.
     */
    @Transactional
    public void save(AiFeature feature, List<UUID> orderedModelIds) {
        if (orderedModelIds == null || orderedModelIds.isEmpty()) {
            throw new IllegalArgumentException("Очередь " + feature.name() + " не может быть пустой");
        }
        // Every id is validated before the old queue is deleted, so a bad list leaves the stored
        // queue unchanged.
        List<AiModel> mods = new ArrayList<>();
        for (UUID id : orderedModelIds) {
            AiModel m = models.findById(id).orElseThrow(
                    () -> new IllegalArgumentException("Модель не найдена: " + id));
            Set<AiCapability> caps = AiCapability.parse(m.getCapabilities());
            if (!caps.containsAll(feature.capabilitiesOf())) {
                throw new IllegalArgumentException("Модель " + m.getModelId()
                        + " не умеет то, что нужно функции " + feature.name());
            }
            mods.add(m);
        }
        // The whole queue is replaced. Duplicate ids in the list are stored as separate positions.
        policies.deleteByFeature(feature.name());
        int pos = 0;
        for (AiModel m : mods) {
            AiRoutingPolicy p = new AiRoutingPolicy();
            p.setId(UUID.randomUUID());
            p.setFeature(feature.name());
            // Positions are rewritten from 0 with no gaps, following list order.
            p.setPosition(pos++);
            p.setModelId(m.getId());
            policies.save(p);
        }
    }

    /**
     * Ставит модель единственным шагом во все ПУСТЫЕ очереди фич, которым
     * она подходит по возможностям. Возвращает заполненные фичи.
     */
    public List<AiFeature> fillEmpty(AiModel model) {
        return fillEmpty(model, Set.of(AiFeature.values()));
    }

    /**
     * То же, но только для фич из {@code ruleSet}.
     */
    public List<AiFeature> fillEmpty(AiModel model, Set<AiFeature> ruleSet) {
        List<AiFeature> filled = new ArrayList<>();
        // A null or disabled model fills nothing and returns an empty list.
        if (model == null || !model.isEnabled()) return filled;
        Set<AiCapability> caps = AiCapability.parse(model.getCapabilities());
        // Results follow enum order, and features outside ruleSet are skipped.
        for (AiFeature f : AiFeature.values()) {
            if (!ruleSet.contains(f)) continue;
            if (!caps.containsAll(f.capabilitiesOf())) continue;
            // Only empty queues are filled; existing queues are never touched.
            if (policies.findByFeatureOrderByPositionAsc(f.name()).isEmpty()) {
                save(f, List.of(model.getId()));
                filled.add(f);
            }
        }
        return filled;
    }

    /** Есть ли в очередях хоть одна модель этого провайдера. */
    public boolean usesProvider(UUID providerId) {
        // One lookup per model of the provider; true as soon as any of its models sits in a queue.
        List<UUID> own = models.findByProviderId(providerId).stream().map(AiModel::getId).toList();
        return own.stream().anyMatch(id -> !policies.findByModelId(id).isEmpty());
    }

    /**
     * Функции, в очередях которых стоят модели провайдера, без повторов.
     */
    public List<AiFeature> featuresOnProvider(UUID providerId) {
        List<UUID> own = models.findByProviderId(providerId).stream().map(AiModel::getId).toList();
        List<AiFeature> out = new ArrayList<>();
        for (UUID modelId : own) {
            for (AiRoutingPolicy p : policies.findByModelId(modelId)) {
                // Stored feature names that AiFeature.of does not recognise are skipped. Order is
                // that of first appearance.
                AiFeature.of(p.getFeature()).filter(f -> !out.contains(f)).ifPresent(out::add);
            }
        }
        return out;
    }
}
