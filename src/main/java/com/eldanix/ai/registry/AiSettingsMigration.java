/*
 * Moves the node's existing AI settings into the registry once, when the application is ready.
 * Connections are built first from configured keys. Display models are then created per distinct
 * provider and model, and each feature's routing queue is pointed at them. If a Gonka catalog
 * model exists, it is appended as a fallback wherever its capabilities suffice. Finally the node
 * settings are switched to UNLIMITED mode and the MCP address is copied. The registry-initialized
 * flag in node settings is the shared state that stops a second run.
 */
package com.eldanix.ai.registry;

import com.eldanix.config.ExternalConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Одноразовый перенос уже настроенного узла в реестр подключений, моделей и очередей.
 *
 * Что переносится:
 *  - подключения — из ключей ai.* / openai.* / assistant.gonka.*, с приоритетом
 *    активного провайдера;
 *  - модели показа — основная модель, модели ассистента, вставки и разбора встреч,
 *    модель транскрипции и модель векторов;
 *  - очереди — каждая функция получает свою модель, Gonka добавляется запасной.
 *
 * После переноса узел переводится в режим UNLIMITED.
 */
@Component
public class AiSettingsMigration {

    private static final Logger log = LoggerFactory.getLogger(AiSettingsMigration.class);

    /** Состояние перенесённого подключения до первой проверки. */
    static final String NOT_VERIFIED = "не проверено после переноса";
    /**
     * Used as the key in the created map and as the active-provider value; the connection itself
     * is stored with type "custom".
     */
    private static final String OLLAMA = "ollama";
    /** Модель транскрипции, если в настройках она пустая. */
    static final String DEFAULT_TRANSCRIPTION_MODEL = "whisper-1";
    /**
     * Applied only when openai.embeddings.model is blank or missing, and only if an OpenAI
     * connection was created.
     */
    static final String DEFAULT_EMBEDDINGS_MODEL = "text-embedding-3-small";

    private static final Set<AiCapability> CHAT_AND_TOOLS =
            Set.of(AiCapability.CHAT, AiCapability.TOOLS);
    /**
     * Only the OpenAI connection gets transcription and embeddings; every other connection gets
     * CHAT_AND_TOOLS.
     */
    private static final Set<AiCapability> EVERYTHING_OPENAI =
            Set.of(AiCapability.CHAT, AiCapability.TOOLS,
                    AiCapability.TRANSCRIPTION, AiCapability.EMBEDDINGS);

    /** Функции, которые получают основную модель узла. */
    private static final List<AiFeature> MAIN_MODEL_FEATURES = List.of(
            AiFeature.EDITOR, AiFeature.PROMPT, AiFeature.FLOW, AiFeature.PODCAST,
            AiFeature.WIZARD, AiFeature.PERSON_SEARCH,
            AiFeature.CARE_DIARY, AiFeature.CARDS_SKILLS);

    private final AiProviderRepository providerRows;
    private final AiProviders providers;
    private final AiModels models;
    private final AiRoutingPolicies routing;
    private final AiNodeSettings nodeSettings;
    private final ExternalConfig externalConfig;
    private final boolean enabled;
    private final String gonkaUrl;
    private final String gonkaKey;
    private final String transcriptionModel;
    private final String embeddingsModel;

    /**
     * The blank property defaults make a missing Gonka address, Gonka key or model name act as
     * "not configured"; the registry flag defaults to true.
     */
    public AiSettingsMigration(AiProviderRepository providerRows, AiProviders providers,
                               AiModels models, AiRoutingPolicies routing,
                               AiNodeSettings nodeSettings, ExternalConfig externalConfig,
                               @Value("${ai.registry.enabled:true}") boolean enabled,
                               @Value("${assistant.gonka.url:}") String gonkaUrl,
                               @Value("${assistant.gonka.api-key:}") String gonkaKey,
                               @Value("${video.subtitles.transcription.model:}") String transcriptionModel,
                               @Value("${openai.embeddings.model:}") String embeddingsModel) {
        this.providerRows = providerRows;
        this.providers = providers;
        this.models = models;
        this.routing = routing;
        this.nodeSettings = nodeSettings;
        this.externalConfig = externalConfig;
        this.enabled = enabled;
        this.gonkaUrl = gonkaUrl;
        this.gonkaKey = gonkaKey;
        this.transcriptionModel = transcriptionModel;
        this.embeddingsModel = embeddingsModel;
    }

    /**
     * Runs on every startup; the checks below turn repeat runs into no-ops.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void migrate() {
        if (!enabled) {
            log.info("ai-registry: перенос настроек пропущен, ai.registry.enabled=false");
            return;
        }
        if (nodeSettings.registryInitialized()) {
            return;
        }
        // Provider rows already exist but the flag is unset: the node is marked done without
        // migrating anything.
        if (providerRows.count() > 0) {
            // Подключения уже заведены вручную — переносить поверх них не нужно.
            nodeSettings.markRegistryInitialized();
            return;
        }
        String current = externalConfig.getAiProvider();
        Map<String, AiProvider> created = createProviders(current);
        // Returns without setting the flag, so the next startup tries again, for example once a
        // key has been added.
        if (created.isEmpty()) {
            log.info("ai-registry: переносить нечего, ни одного настроенного подключения нет");
            return;
        }
        // Отметка ставится до разбора моделей, чтобы повторный запуск не заводил подключения заново.
        nodeSettings.markRegistryInitialized();

        // The active provider's connection if one was created, otherwise the first inserted one.
        // Example: the active provider is "custom" without its own key and no Gonka key exists;
        // only "custom" is created, and it becomes primary.
        AiProvider primary = created.getOrDefault(current, created.values().iterator().next());
        AiProvider openai = created.get("openai");

        // Витрина собирается по (провайдер, модель): одинаковые модели дают одну строку, а не две.
        int sort = 100;
        Map<String, AiModel> showcase = new LinkedHashMap<>();
        AiModel main = showcaseModel(showcase, primary, externalConfig.getOpenaiModel(),
                CHAT_AND_TOOLS, sort);
        sort += 10;
        AiModel assistant = showcaseModel(showcase, primary, externalConfig.getModelFor("assistant"),
                CHAT_AND_TOOLS, sort);
        sort += 10;
        AiModel smartPaste = showcaseModel(showcase, primary, externalConfig.getModelFor("smartpaste"),
                CHAT_AND_TOOLS, sort);
        sort += 10;
        AiModel meeting = showcaseModel(showcase, primary, externalConfig.getModelFor("meeting"),
                CHAT_AND_TOOLS, sort);
        sort += 10;

        // Функция со своей моделью получает её, иначе — основную.
        queue(AiFeature.ASSISTANT, pick(assistant, main));
        queue(AiFeature.SMART_PASTE, pick(smartPaste, main));
        for (AiFeature feature : MAIN_MODEL_FEATURES) {
            queue(feature, main);
        }
        queue(AiFeature.MEETING_ANALYSIS, pick(meeting, main));

        // Модель Gonka из каталога добавляется запасной ко всем функциям, чьи возможности она покрывает.
        AiProvider gonkaConnection = created.get("gonka");
        // The current sort value is passed in, but it is advanced only when a fallback row is
        // actually returned.
        AiModel fallback = gonkaConnection == null ? null : catalogModel(showcase, gonkaConnection, sort);
        if (fallback != null) {
            sort += 10;
            Set<AiCapability> fallbackCan = AiCapability.parse(fallback.getCapabilities());
            for (AiFeature feature : AiFeature.values()) {
                // The feature qualifies only if the model has every capability the feature needs.
                // Example: a catalog model with CHAT and TOOLS is added to chat features, not to
                // TRANSCRIPTION.
                if (fallbackCan.containsAll(feature.capabilitiesOf())) {
                    appendFallback(feature, fallback);
                }
            }
        }

        // Расшифровка и векторы переносятся только при подключении OpenAI.
        if (openai != null) {
            AiModel speech = showcaseModel(showcase, openai,
                    blankTo(transcriptionModel, DEFAULT_TRANSCRIPTION_MODEL),
                    Set.of(AiCapability.TRANSCRIPTION), sort);
            sort += 10;
            AiModel vectors = showcaseModel(showcase, openai,
                    blankTo(embeddingsModel, DEFAULT_EMBEDDINGS_MODEL),
                    Set.of(AiCapability.EMBEDDINGS), sort);
            // queue() replaces the whole stored list, so after these calls each of these two
            // features holds only its OpenAI model.
            queue(AiFeature.TRANSCRIPTION, speech);
            queue(AiFeature.EMBEDDINGS, vectors);
        } else {
            log.info("ai-registry: расшифровка и векторы не перенесены, подключения OpenAI нет");
        }

        AiNodeSettingsRow settings = nodeSettings.get();
        settings.setMode("UNLIMITED");
        settings.setMcpUrl(externalConfig.getAssistantMcpUrl());
        nodeSettings.save(settings);

        // The model count covers distinct (provider, model) rows, the fallback included.
        log.info("ai-registry: перенесено подключений {}, моделей {}", created.size(), showcase.size());
    }

    /** Заводит подключения из ключей узла; активное получает более высокий приоритет. */
    private Map<String, AiProvider> createProviders(String current) {
        // Insertion order (openai, gonka, custom, ollama) decides which connection migrate() uses
        // as primary when the active one is absent.
        Map<String, AiProvider> created = new LinkedHashMap<>();

        // При активном gonka или custom без собственного ключа общий ключ принадлежит им, а не OpenAI.
        boolean legacyKeyClaimedByOther = ("gonka".equals(current) || "custom".equals(current))
                && !externalConfig.hasOwnApiKey(current);
        String openaiKey = legacyKeyClaimedByOther ? "" : externalConfig.getApiKeyFor("openai");
        if (hasText(openaiKey)) {
            // The configured OpenAI address is used only when OpenAI is active; otherwise the
            // official address is used.
            created.put("openai", store("openai", "OpenAI",
                    "openai".equals(current) ? endpointBase(externalConfig.getOpenaiUrl())
                            : AiProviders.officialUrl("openai"),
                    openaiKey, EVERYTHING_OPENAI, priorityOf(current, "openai")));
        }

        // Собственный ключ Gonka важнее ключа из assistant.gonka.api-key.
        String gonkaOwnKey = externalConfig.getApiKeyFor("gonka");
        // Falls back to assistant.gonka.api-key only when the Gonka key from the external config
        // is blank.
        String gonka = hasText(gonkaOwnKey) ? gonkaOwnKey : gonkaKey;
        if (hasText(gonka)) {
            created.put("gonka", store("gonka", "Gonka",
                    hasText(gonkaUrl) ? endpointBase(gonkaUrl) : AiProviders.officialUrl("gonka"),
                    gonka, CHAT_AND_TOOLS, priorityOf(current, "gonka")));
        }

        String customKey = externalConfig.getApiKeyFor("custom");
        // An active custom provider is created even when its key is blank.
        if ("custom".equals(current) || hasText(customKey)) {
            created.put("custom", store("custom", "Совместимый с OpenAI",
                    endpointBase(externalConfig.getOpenaiUrl()), customKey,
                    CHAT_AND_TOOLS, priorityOf(current, "custom")));
        }

        if (OLLAMA.equals(current)) {
            // The base is stripped of trailing slashes and a /chat/completions suffix before /v1
            // is appended, so no double slash appears. The key stays null.
            created.put(OLLAMA, store("custom", "Ollama",
                    endpointBase(externalConfig.getOllamaUrl()) + "/v1", null,
                    CHAT_AND_TOOLS, priorityOf(current, OLLAMA)));
        }
        return created;
    }

    private AiProvider store(String type, String label, String url, String apiKey,
                             Set<AiCapability> capabilities, int priority) {
        // Whatever carryOver returns is overwritten below and saved through the repository, so the
        // final row state is set here.
        AiProvider saved = providers.carryOver(new ProviderDraft(
                null, type, label, url, apiKey, true, priority, capabilities));
        // Перенесённое подключение помечается как ещё не проверенное.
        saved.setVerifiedAt(null);
        saved.setLastError(NOT_VERIFIED);
        saved.setUpdatedAt(new Date());
        return providerRows.save(saved);
    }

    /** Одна строка витрины на (подключение, модель); повторный вызов возвращает её же. */
    private AiModel showcaseModel(Map<String, AiModel> showcase, AiProvider provider, String modelId,
                                  Set<AiCapability> capabilities, int sort) {
        // A null result here lets pick() fall back to the main model and queue() skip the feature.
        if (provider == null || !hasText(modelId)) {
            return null;
        }
        // The key uses the trimmed model id, so " gpt " and "gpt" on one connection share a single
        // row.
        String key = provider.getId() + "/" + modelId.trim();
        AiModel known = showcase.get(key);
        if (known != null) {
            return known;
        }
        // The label repeats the model id; tier, purpose and all price overrides are left null, and
        // the model is enabled.
        AiModel saved = models.carryOver(new ModelDraft(
                null, provider.getId(), modelId.trim(), modelId.trim(), null, null, capabilities,
                null, null, null, null, null, true, sort));
        showcase.put(key, saved);
        return saved;
    }

    /** Чатовая модель подключения из каталога — для запасного звена очередей. */
    private AiModel catalogModel(Map<String, AiModel> showcase, AiProvider connection, int sort) {
        // The catalog capabilities are joined with commas and parsed back into a set. If the
        // catalog id matches a model already stored for this connection, the existing row and its
        // earlier capabilities are returned.
        return models.catalogChatModel(connection.getType())
                .map(known -> showcaseModel(showcase, connection, known.id(),
                        AiCapability.parse(String.join(",", known.capabilities())), sort))
                .orElse(null);
    }

    /** Дополняет очередь запасной моделью, не создавая дублей. */
    private void appendFallback(AiFeature feature, AiModel model) {
        // Copied into a mutable list of ids so one id can be appended.
        List<UUID> queue = new ArrayList<>(routing.queueFor(feature).stream().map(AiModel::getId).toList());
        // Example: Gonka is primary and its catalog model equals the main model. The id is already
        // queued, so nothing is saved.
        if (queue.contains(model.getId())) {
            return;
        }
        queue.add(model.getId());
        routing.save(feature, queue);
    }

    private void queue(AiFeature feature, AiModel model) {
        if (model == null) {
            return;
        }
        // Saves a one-element queue, replacing whatever the feature had before.
        routing.save(feature, new ArrayList<>(List.of(model.getId())));
    }

    private static AiModel pick(AiModel preferred, AiModel fallback) {
        return preferred != null ? preferred : fallback;
    }

    private static int priorityOf(String current, String type) {
        // The active type gets 10 and every other type gets 100.
        return type.equals(current) ? 10 : 100;
    }

    /** «…/v1/chat/completions» → «…/v1», без завершающих слешей. */
    private static String endpointBase(String url) {
        // A null address becomes "". Only a single /chat/completions suffix is removed, after all
        // trailing slashes: "…/v1/chat/completions/" becomes "…/v1".
        String trimmed = url == null ? "" : url.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        String suffix = "/chat/completions";
        return trimmed.endsWith(suffix) ? trimmed.substring(0, trimmed.length() - suffix.length()) : trimmed;
    }

    private static String blankTo(String value, String fallback) {
        // Returns the trimmed value, or the fallback when the value is null or whitespace.
        return hasText(value) ? value.trim() : fallback;
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }
}
