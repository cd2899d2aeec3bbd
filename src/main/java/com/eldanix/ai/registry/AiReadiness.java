/*
 * Works out whether AI is ready on this node and in a given workspace, using stored settings,
 * providers, models, routing policies, feature toggles and the assistant's MCP address. forNode
 * walks a fixed chain of setup links, each failing with its own reason, and adds per-feature
 * states and alerts taken from the ledger and account balances. forWorkspace runs the same
 * per-feature check, nodeStateOf, and applies the workspace toggle only after it. The class keeps
 * no state between calls: every call reads settings and repositories again, and the MCP check uses
 * the probe's last stored result instead of a new request.
 */
package com.eldanix.ai.registry;

import com.eldanix.ai.AssistantMcpUrl;
import com.eldanix.ai.McpProbe;
import com.eldanix.config.ExternalConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Состояние ИИ по текущему узлу.
 *
 * Каждая функция отдаёт собственную причину, а не общее «отказ»: видно, ЧТО именно
 * незаполнено. Для ассистента сюда же входит состояние его MCP адреса.
 */
@Service
public class AiReadiness {

    /** Окно, за которое суммируются списания на подмену моделей. */
    private static final long FALLBACK_WINDOW_MS = 24L * 60 * 60 * 1000;

    private final AiProviders providers;
    private final AiModels models;
    private final AiRoutingPolicies policies;
    private final AiFeatureToggles toggles;
    private final AiNodeSettings settings;
    private final ExternalConfig externalConfig;
    private final AssistantMcpUrl assistantMcpUrl;
    private final McpProbe mcpProbe;
    private final AiLedgerRowsRepository ledger;
    private final AiAccountRowsRepository accounts;

    public AiReadiness(AiProviders providers, AiModels models, AiRoutingPolicies policies,
                       AiFeatureToggles toggles, AiNodeSettings settings,
                       ExternalConfig externalConfig, AssistantMcpUrl assistantMcpUrl,
                       McpProbe mcpProbe,
                       AiLedgerRowsRepository ledger, AiAccountRowsRepository accounts) {
        this.providers = providers;
        this.models = models;
        this.policies = policies;
        this.toggles = toggles;
        this.settings = settings;
        this.assistantMcpUrl = assistantMcpUrl;
        this.mcpProbe = mcpProbe;
        this.externalConfig = externalConfig;
        this.ledger = ledger;
        this.accounts = accounts;
    }

    /** Готовность узла: звенья настройки, функции и предупреждения. */
    public NodeReadiness forNode() {
        AiNodeSettingsRow row = settings.get();
        // Sale mode applies only when the mode is exactly "SALE". Outside it, pricesOk and
        // paymentsOk are true whatever the prices or payment setup.
        boolean sale = "SALE".equals(row.getMode());

        boolean aiOn = externalConfig.isAiEnabled();
        // A provider counts only if it is both enabled and verified (verifiedAt set), so a
        // verified but disabled provider does not satisfy this link.
        boolean providerOk = providers.all().stream()
                .anyMatch(p -> p.isEnabled() && p.getVerifiedAt() != null);

        List<AiModel> showcase = models.showcase();
        // In SALE mode every showcase model must have a price. For example, three models with one
        // unpriced give pricesOk false. Outside SALE, prices are not checked.
        boolean pricesOk = !sale || showcase.stream().allMatch(m -> models.priceOf(m.getModelId()).isPresent());
        // An empty showcase fails this link on its own, even though allMatch over an empty stream
        // would leave pricesOk true.
        boolean modelsOk = !showcase.isEmpty() && pricesOk;

        // The credits link only needs the mode to be non-null and non-blank; any value passes.
        boolean creditsOk = row.getMode() != null && !row.getMode().isBlank();
        boolean paymentsOk = !sale || settings.paymentsEnabled();

        Map<AiFeature, FeatureState> features = new EnumMap<>(AiFeature.class);
        boolean featuresOk = true;
        for (AiFeature f : AiFeature.values()) {
            FeatureState s = nodeStateOf(f);
            // A feature switched off on the node still counts as fine for the features link; only
            // NOT_READY states fail it.
            featuresOk = featuresOk && ("READY".equals(s.state()) || "DISABLED_ON_NODE".equals(s.state()));
            features.put(f, s);
        }

        List<Link> links = new ArrayList<>();
        links.add(link("ai", aiOn, "ИИ выключен на узле"));
        links.add(link("providers", providerOk, "Нет включённого проверенного подключения"));
        // The reason is chosen by cause: no models at all takes priority, and otherwise the
        // failure must come from a missing price in SALE mode.
        links.add(link("models", modelsOk, showcase.isEmpty()
                ? "У провайдеров не добавлено ни одной модели"
                : "Не у всех добавленных моделей есть цена"));
        links.add(link("features", featuresOk, "Не у каждой включённой функции есть рабочая очередь"));
        links.add(link("credits", creditsOk, "Режим узла не задан"));
        links.add(link("payments", paymentsOk, "Продажа включена, а платёжный провайдер не настроен"));

        // Общий флаг не зависит от состояния отдельных функций: featuresOk в него не входит.
        boolean aiEnabled = aiOn && providerOk && modelsOk && creditsOk && paymentsOk;
        return new NodeReadiness(aiEnabled, links, features, alerts(row));
    }

    /** Готовность функций для пространства. */
    public WorkspaceReadiness forWorkspace(UUID workspaceId, UUID userId) {
        Map<AiFeature, FeatureState> features = new EnumMap<>(AiFeature.class);
        for (AiFeature f : AiFeature.values()) {
            FeatureState node = nodeStateOf(f);
            // Any state other than READY, including DISABLED_ON_NODE, is passed through as is,
            // with its own reason and link id.
            if (!"READY".equals(node.state())) {
                features.put(f, node);
                continue;
            }
            // Выключатель пространства применяем только там, где функция и так жива:
            // иначе получим два разных утверждения о доступности одной кнопки.
            if (!toggles.workspaceEnabled(workspaceId, f)) {
                features.put(f, new FeatureState("DISABLED_IN_WORKSPACE",
                        "Функция выключена в пространстве", "features"));
            } else {
                features.put(f, FeatureState.ready());
            }
        }

        AiNodeSettingsRow row = settings.get();
        // Model choice comes from external config and the premium flag from the node settings row,
        // so both are the same for every workspace.
        return new WorkspaceReadiness(features, externalConfig.isUserModelChoice(), row.isPremiumAllowed());
    }

    // --- приватное ---

    private List<Alert> alerts(AiNodeSettingsRow row) {
        List<Alert> out = new ArrayList<>();
        if (models.catalogStale()) {
            out.add(new Alert("CATALOG_STALE", "Каталог моделей давно не проверяли"));
        }
        // Sums FALLBACK debits since now minus 86,400,000 ms, which is the last 24 hours.
        long lost = ledger.debitSince("FALLBACK", new Date(System.currentTimeMillis() - FALLBACK_WINDOW_MS));
        // The comparison is strict. With a threshold of 500000 and a loss of exactly 500000, no
        // alert is raised.
        if (lost > row.getFallbackLossAlertMicroUsd()) {
            out.add(new Alert("FALLBACK_LOSS", "За сутки подмены моделей стоили " + lost + " микродолларов"));
        }
        // Only balances strictly below zero are counted; accounts at zero are not.
        long negative = accounts.countByBalanceMicroUsdLessThan(0L);
        if (negative > 0) {
            out.add(new Alert("WORKSPACE_NEGATIVE", "Пространств с отрицательным остатком: " + negative));
        }
        return out;
    }

    /**
     * Готовность функции по данным: очередь моделей из политики маршрутизации,
     * их возможности и включённость их провайдеров.
     */
    private FeatureState nodeStateOf(AiFeature feature) {
        // The checks run in a fixed order and the first failure is returned, so a feature shows
        // only its most basic obstacle.
        if (!externalConfig.isAiEnabled()) {
            return new FeatureState("NOT_READY", "ИИ выключен на узле", "ai");
        }
        if (!toggles.nodeEnabled(feature)) {
            return new FeatureState("DISABLED_ON_NODE", "Функция выключена на узле", "features");
        }
        List<AiModel> queue = policies.queueFor(feature);
        if (queue.isEmpty()) {
            return new FeatureState("NOT_READY", "У функции нет очереди моделей", "features");
        }
        // Каждая модель очереди должна уметь всё, что требуется функции.
        for (AiModel m : queue) {
            java.util.Set<AiCapability> has = AiCapability.parse(m.getCapabilities());
            // Capabilities are parsed from each model's stored string. A single queue model
            // lacking one required capability fails the whole feature, and that model's id is
            // named in the reason.
            if (!has.containsAll(feature.capabilitiesOf())) {
                return new FeatureState("NOT_READY",
                        "Модель " + m.getModelId() + " не умеет то, что нужно функции", "features");
            }
        }
        // One queue model whose provider exists and is enabled is enough. A provider id that find
        // cannot resolve counts as not served.
        boolean served = queue.stream().anyMatch(m ->
                providers.find(m.getProviderId()).filter(AiProvider::isEnabled).isPresent());
        if (!served) {
            return new FeatureState("NOT_READY", "Провайдер моделей функции выключен", "providers");
        }
        // Ассистенту дополнительно нужен рабочий адрес MCP.
        if (feature == AiFeature.ASSISTANT) {
            FeatureState mcp = assistantMcpState();
            // A null result means the MCP address has no obstacle, so the assistant falls through
            // to READY.
            if (mcp != null) return mcp;
        }
        return FeatureState.ready();
    }

    /** Адрес MCP помощника. */
    private String mcpUrl() {
        return assistantMcpUrl.resolve();
    }

    /**
     * Состояние MCP помощника: null, если препятствий нет, иначе своя причина.
     *
     * Оценка по последней пробе, не новая сеть на каждый GET.
     */
    private FeatureState assistantMcpState() {
        String url = mcpUrl();
        // An empty or whitespace-only address fails before any validation or probe lookup.
        if (url.isBlank()) {
            return new FeatureState("NOT_READY", "Не задан адрес MCP помощника", "features");
        }
        // Адрес, неверный по форме, отсекается до обращения к последней пробе.
        McpProbe.Result shape = mcpProbe.validate(url).orElse(null);
        if (shape != null) {
            return new FeatureState("NOT_READY", "Адрес MCP помощника неверен: " + shape.reason(), "features");
        }
        McpProbe.Result last = mcpProbe.lastKnownFor(url).orElse(null);
        // Having no probe result yet does not block the assistant; only a recorded unreachable
        // result does.
        if (last != null && !last.reachable()) {
            return new FeatureState("NOT_READY",
                    "По адресу MCP помощника не отвечает: " + last.reason(), "features");
        }
        return null;
    }

    private static Link link(String id, boolean ready, String reason) {
        // Ready links carry a null reason, so a reason is present only on NOT_READY links.
        return ready ? new Link(id, "READY", null) : new Link(id, "NOT_READY", reason);
    }
}
