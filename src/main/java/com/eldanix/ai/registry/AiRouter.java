package com.eldanix.ai.registry;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.config.ExternalConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ядро единых каналов AI.
 *
 * Решает два вопроса для любой AI-функции:
 *   вниз  — «дай мне маршрут» ({@link #resolve}): список моделей, которые
 *           пробуем ПО ОЧЕРЕДИ, с адресом и ключом каждой.
 *   вверх — «выполни и дай ответ» ({@link #execute}): сам проходит
 *           подключения, возвращает ответ и модель, которая ответила.
 *
 * Ключ достаётся через {@link AiProviders#apiKeyOf} по provider_id.
 *
 * Если в очередях нет ни одного годного шага и реестр ещё не
 * инициализирован, работает ЛЕГАСИ-путь — env-ключи из конфигурации.
 */
@Service
public class AiRouter {

    /**
     * Фиксированный id подключения из env-ключей; в БД не создаётся.
     */
    public static final UUID LEGACY_PROVIDER_ID =
            UUID.nameUUIDFromBytes("legacy-provider".getBytes());

    /**
     * Constructor arguments are never null-checked; the package-private constructor is the only
     * assignment point.
     */
    private final AiRoutingPolicies policies;
    private final AiModels models;
    private final AiProviders providers;
    private final ExternalConfig externalConfig;

    private final ObjectMapper json = new ObjectMapper();

    @Autowired
    public AiRouter(AiRoutingPolicies policies, AiModels models,
                    AiProviders providers, ExternalConfig externalConfig) {
        // Production pauses block the calling thread through Thread.sleep. Tests pass their own
        // Pause to the package-private constructor.
        this(policies, models, providers, externalConfig, Thread::sleep);
    }

    /** Маршрут без привязки к рабочему пространству. */
    public Route resolve(AiFeature feature, String selectedModelId) {
        return resolve(feature, selectedModelId, null);
    }

    /**
     * Очередь для фичи с учётом выбора клиента. Выбранная модель (если
     * найдена и включена) встаёт ПЕРВОЙ и получает учёт, дальше — очередь
     * фичи без повторов. Легаси — только если шагов нет и он разрешён.
     */
    public Route resolve(AiFeature feature, String selectedModelId, UUID workspaceId) {
        List<AiModel> candidates = new ArrayList<>();
        // A selection that is missing or disabled is ignored here. It neither leads the queue nor
        // receives the charge.
        Optional<AiModel> chosen = models.resolve(selectedModelId)
                .filter(AiModel::isEnabled);
        chosen.ifPresent(candidates::add);
        for (AiModel m : policies.queueFor(feature)) {
            // Dedupe is by row id, so the chosen model keeps first place even when it also sits in
            // the feature queue.
            if (candidates.stream().noneMatch(c -> c.getId().equals(m.getId()))) candidates.add(m);
        }

        List<AiProvider> own = providers.forWorkspace(workspaceId);
        List<Stop> stops = new ArrayList<>();
        for (AiModel m : candidates) {
            // Models lacking any capability the feature needs are skipped, the client's choice
            // included.
            if (!AiCapability.parse(m.getCapabilities()).containsAll(feature.capabilitiesOf())) continue;
            // A missing or disabled provider drops the step. The workspace's first provider whose
            // type matches case-insensitively replaces the global one, and its key is then used.
            providers.find(m.getProviderId())
                    .filter(AiProvider::isEnabled)
                    // своё подключение того же типа, если есть; иначе — глобальное
                    .map(p -> own.stream()
                            .filter(o -> o.getType() != null && o.getType().equalsIgnoreCase(p.getType()))
                            .findFirst().orElse(p))
                    .ifPresent(p -> stops.add(new Stop(p, m, AiProviders.chatUrl(p.getUrl()),
                            providers.apiKeyOf(p.getId()))));
        }
        // Legacy is added only when the registry yielded no step at all, never mixed with registry
        // stops.
        if (stops.isEmpty() && legacyAllowed()) {
            legacy(feature, selectedModelId).ifPresent(stops::add);
        }
        // By default the charge goes to the first stop.
        Stop charged = stops.isEmpty() ? null : stops.getFirst();
        // When the chosen model's stop was filtered out, the charge falls back to the first stop.
        if (chosen.isPresent()) {
            UUID cid = chosen.get().getId();
            charged = stops.stream()
                    .filter(s -> cid.equals(s.model().getId())).findFirst().orElse(charged);
        } else if (selectedModelId != null && !selectedModelId.isBlank()) {
            // выбранной модели нет в реестре — учёт на шаг с тем же именем модели, если он есть
            charged = stops.stream()
                    .filter(s -> selectedModelId.equals(s.model().getModelId())).findFirst()
                    .orElse(charged);
        }
        // No stops means an empty route with a null charge. Otherwise the charge is the row id of
        // the charged stop's model.
        return charged == null ? new Route(List.of(), null)
                : new Route(List.copyOf(stops), charged.model().getModelId(), charged.model().getId());
    }

    /**
     * The settings bean is optional. When it is absent, legacyAllowed uses the fallback rule.
     */
    @Autowired(required = false)
    void setNodeSettings(AiNodeSettings nodeSettings) {
        this.nodeSettings = nodeSettings;
    }

    /** Настройки узла: флаг registryInitialized. */
    private AiNodeSettings nodeSettings;

    /**
     * Легаси-путь разрешён, пока реестр не инициализирован; без настроек
     * узла — пока в реестре нет ни одного подключения.
     */
    private boolean legacyAllowed() {
        return nodeSettings == null ? providers.all().isEmpty() : !nodeSettings.registryInitialized();
    }

    /**
     * Легаси-шаг из env: текущие адрес и ключ, модель — запрошенная клиентом
     * (если это имя модели, а не UUID строки), иначе — из конфигурации по
     * сценарию фичи. Пусто, если нет модели или ключа.
     */
    private Optional<Stop> legacy(AiFeature feature, String clientModelId) {
        if (externalConfig == null) return Optional.empty();
        // A UUID-shaped selection is treated as a registry row id, not a model name, so legacy
        // falls back to the scenario model.
        String modelId = clientModelId != null && !clientModelId.isBlank()
                && !looksLikeRowId(clientModelId)
                ? clientModelId.trim()
                : externalConfig.getModelFor(legacyScenario(feature));
        String apiKey = externalConfig.getResolvedAiApiKey();
        if (modelId == null || modelId.isBlank() || apiKey == null || apiKey.isBlank()) {
            return Optional.empty();
        }
        AiProvider legacyProvider = new AiProvider();
        legacyProvider.setId(LEGACY_PROVIDER_ID);
        legacyProvider.setType(legacyType(externalConfig.getAiProvider()));
        legacyProvider.setLabel(externalConfig.getAiProvider());
        legacyProvider.setUrl(externalConfig.getResolvedAiUrl());
        legacyProvider.setEnabled(true);
        AiModel legacyModel = new AiModel();
        // детерминированный id по имени модели; строка в БД не сохраняется
        legacyModel.setId(UUID.nameUUIDFromBytes(("legacy-model-" + modelId).getBytes()));
        legacyModel.setProviderId(LEGACY_PROVIDER_ID);
        legacyModel.setModelId(modelId);
        legacyModel.setCapabilities(AiCapability.join(feature.capabilitiesOf()));
        return Optional.of(new Stop(legacyProvider, legacyModel,
                AiProviders.chatUrl(legacyProvider.getUrl()), apiKey));
    }

    /** Похоже на строку ai_models (UUID), а не имя модели провайдера. */
    private static boolean looksLikeRowId(String s) {
        try { UUID.fromString(s.trim()); return true; }
        catch (IllegalArgumentException e) { return false; }
    }

    /** Фича маршрутизации → сценарий файла моделей. */
    private static String legacyScenario(AiFeature feature) {
        // Other features have no scenario of their own.
        return switch (feature) {
            case ASSISTANT -> "assistant";
            case SMART_PASTE -> "smartpaste";
            case MEETING_ANALYSIS -> "meeting";
            default -> "";
        };
    }

    /** ai.provider → тип протокола; всё, кроме openai и gonka, — custom. */
    private static String legacyType(String provider) {
        // A null or blank ai.provider maps to custom.
        String p = provider == null ? "" : provider.trim().toLowerCase(Locale.ROOT);
        return switch (p) {
            case "openai", "gonka" -> p;
            default -> "custom";
        };
    }

    /** Следующая модель после упавшей или пусто, если это последняя. */
    public Optional<Stop> nextAfterFailure(Route route, Stop failed) {
        // indexOf uses record equality, so the first stop with equal components matches. A stop
        // not in the route, or the last stop, gives empty.
        int i = route.stops().indexOf(failed);
        if (i < 0 || i + 1 >= route.stops().size()) return Optional.empty();
        return Optional.of(route.stops().get(i + 1));
    }

    /**
     * Выполнить вызов с учётом очереди: идёт шаг за шагом, вернуть первый
     * удачный ответ вместе с моделью-источником. Внутри шага повторы — только
     * на 429 (с паузой); иной неуспешный статус или исключение — к следующему
     * шагу. Никто не ответил — {@link Exhausted}.
     */
    public <T> Answer<T> execute(AiFeature feature, String clientModelId,
                                 CallBody body, HttpCall<T> call) throws Exception {
        return execute(resolve(feature, clientModelId), feature, body, call);
    }

    /** Вариант с готовой очередью. */
    public <T> Answer<T> execute(Route route, AiFeature feature,
                                 CallBody body, HttpCall<T> call) throws Exception {
        // An empty route fails with no cause, before any call is made.
        if (route.stops().isEmpty()) {
            throw new Exhausted("У функции " + feature.name() + " нет ни одной доступной модели", null);
        }
        Exception last = null;
        for (Stop stop : route.stops()) {
            // The payload is built once per stop and reused across 429 retries. A failure here is
            // outside the try, so it aborts execute instead of moving on.
            String payload = withModel(body, stop);
            // Four attempts with RATE_LIMIT_RETRIES = 3. A 429 on the fourth attempt goes to the
            // non-2xx branch and moves to the next stop.
            for (int attempt = 1; attempt <= RATE_LIMIT_RETRIES + 1; attempt++) {
                try {
                    HttpResult<T> r = call.run(stop, payload);
                    // Pauses grow 1500, 3000, then 4500 ms, up to 9000 ms per stop before giving
                    // up on it.
                    if (r.status() == 429 && attempt <= RATE_LIMIT_RETRIES) {
                        last = new IllegalStateException("Подключение " + stop.provider().getLabel()
                                + " просит подождать");
                        sleep(attempt);
                        continue;
                    }
                    // Only 2xx counts as success. Redirects and other statuses move to the next
                    // stop without retry.
                    if (r.status() >= 200 && r.status() < 300) {
                        // The charge comes from the route, not from the stop that answered.
                        return new Answer<>(r.value(), stop, route.chargedModelId());
                    }
                    last = new IllegalStateException("Подключение " + stop.provider().getLabel()
                            + " ответило " + r.status());
                    break; // неуспешный статус — переходим к следующей модели
                } catch (Exception e) {
                    last = e;
                    break; // сбой вызова — следующая модель
                }
            }
        }
        // The cause is the last failure seen, from the final stop tried.
        throw new Exhausted("Ни одна остановка маршрута " + feature.name() + " не ответила", last);
    }

    /**
     * Тело шага: общий провайдерный JSON с подставленным именем модели.
     */
    private String withModel(CallBody body, Stop stop) throws Exception {
        // The body must be a JSON object, or the cast throws.
        ObjectNode node = (ObjectNode) json.readTree(body.json());
        // Any model field already in the body is overwritten.
        node.put("model", stop.model().getModelId());
        // подстройка response_format под модель и адрес
        ResponseFormatDialect.adapt(node, stop.modelId(), stop.url());
        return json.writeValueAsString(node);
    }

    /** Вся очередь исчерпана. */
    public static final class Exhausted extends IllegalStateException {
        public Exhausted(String message, Throwable cause) {
            super(message);
            // The cause is set only once and only when present, because Exhausted passes just the
            // message to super.
            if (cause != null) initCause(cause);
        }
    }

    // Число повторов на 429 и шаг паузы между ними.
    private static final int RATE_LIMIT_RETRIES = 3;

    private static final long RATE_LIMIT_STEP_MS = 1500;

    private void sleep(int attempt) {
        // Пауза растёт с номером попытки; источник паузы подменяется в тестах.
        try {
            pause.millis(RATE_LIMIT_STEP_MS * attempt);
        } catch (InterruptedException e) {
            // The interrupt flag is restored. With Thread.sleep, later pauses then throw
            // immediately, so remaining retries run without waiting.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Пауза перед повтором. В проде — {@link Thread#sleep}; в тестах подменяется
     * через package-private конструктор.
     */
    @FunctionalInterface
    interface Pause { void millis(long ms) throws InterruptedException; }

    private final Pause pause;

    AiRouter(AiRoutingPolicies policies, AiModels models, AiProviders providers,
             ExternalConfig externalConfig, Pause pause) {
        this.policies = policies;
        this.models = models;
        this.providers = providers;
        this.externalConfig = externalConfig;
        this.pause = pause;
    }
}
