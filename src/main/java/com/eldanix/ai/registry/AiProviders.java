/*
 * Manages connections to model providers. Drafts are verified over the network and saved with
 * their key encrypted; a connection is deleted by moving, dropping or refusing the routing steps
 * that point at its models; enabled rows that were never verified are checked later; and each
 * workspace can hold its own key row. verify is the shared check: it calls GET on the models list
 * and then POSTs a one-message chat request, and write, verifyPending and saveWorkspaceKey act on
 * its two flags. The URL helpers turn whatever address was entered into the chat and models
 * endpoints, and the same id-derived string is passed when a key is encrypted and when it is
 * decrypted.
 */
package com.eldanix.ai.registry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.ai.ModelParams;
import com.eldanix.ai.assistant.AssistantSecretCrypto;
import com.eldanix.aigate.AiCatalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Источники моделей: их подключение, проверка и секрет.
 *
 * <p>Сырой токен отдаёт {@link #apiKeyOf(UUID)}; для показа есть
 * {@link #mask(String) masked}-вид.
 */
@Service
public class AiProviders {

    /**
     * Accepted values after typeOf trims and lowercases the input. "custom" is the only type that
     * verify lets run without a key, and officialUrl has no address for it, so it needs an
     * explicit url.
     */
    private static final Set<String> TYPES = Set.of("openai", "openrouter", "gonka", "custom");
    private static final String CHAT_SUFFIX = "/chat/completions";
    /**
     * Shared by verify and rawModels whenever the HTTP answer reports the key as rejected.
     */
    private static final String KEY_REJECTED = "ключ отвергнут провайдером";
    /**
     * Static mapper for the static sampleBody; parseModels uses the instance mapper below.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final AiProviderRepository providers;
    private final AiModelRepository models;
    private final AiRoutingPolicies routing;
    private final AiRoutingPolicyRepository steps;
    private final AssistantSecretCrypto crypto;
    private final AiHttp http;
    private final ObjectMapper json = new ObjectMapper();

    /**
     * Both optional collaborators are injected through setters marked required=false and stay null
     * when no bean exists. save then skips the registry mark, and sampleModel skips the catalog
     * step.
     */
    private AiNodeSettings nodeSettings;

    private AiCatalog catalog;

    public AiProviders(
            AiProviderRepository providers,
            AiModelRepository models,
            AiRoutingPolicies routing,
            AiRoutingPolicyRepository steps,
            AssistantSecretCrypto crypto,
            AiHttp http
    ) {
        this.providers = providers;
        this.models = models;
        this.routing = routing;
        this.steps = steps;
        this.crypto = crypto;
        this.http = http;
    }

    /**
     * Ordered by priority and then label, as the repository method name states.
     */
    public List<AiProvider> all() {
        return providers.findAllByOrderByPriorityAscLabelAsc();
    }

    /**
     * A null id gives an empty result without a lookup, which lets write treat a draft without an
     * id as a new row.
     */
    public Optional<AiProvider> find(UUID id) {
        return id == null ? Optional.empty() : providers.findById(id);
    }

    /**
     * Builds a minimal chat request: the model name, a single user message "ping", and an output
     * cap of 16 tokens added through ModelParams.maxOutputTokens.
     */
    static String sampleBody(String model) {
        ObjectNode body = JSON.createObjectNode();
        body.put("model", model);
        body.putArray("messages")
                .addObject().put("role", "user").put("content", "ping");
        ModelParams.maxOutputTokens(body, model, 16);
        return body.toString();
    }

    @Autowired(required = false)
    void setNodeSettings(AiNodeSettings nodeSettings) {
        this.nodeSettings = nodeSettings;
    }

    /** Создаёт или правит подключение. Токен не сохраняется в тексте — только шифрованным. */
    public AiProvider save(ProviderDraft draft) {
        // The registry is marked initialized only after write returns, because a failed check
        // throws before this point.
        AiProvider saved = write(draft, true);
        if (nodeSettings != null) {
            nodeSettings.markRegistryInitialized();
        }
        return saved;
    }

    /** Переносит подключение как есть, без сетевой проверки. */
    public AiProvider carryOver(ProviderDraft draft) {
        // verifiedAt stays as the row had it unless type, url or key changed, and is null for a new
        // row. verifyPending later checks such rows if they are enabled.
        return write(draft, false);
    }

    /**
     * Example: a draft with a blank key and the same type and url as the stored row gives
     * changed=false. If the row already has verifiedAt, no network call is made and the date is
     * kept. A draft that carries a new key gives changed=true, so an enabled draft is verified,
     * and a failed check throws before any field of the row is touched.
     */
    private AiProvider write(ProviderDraft draft, boolean checkBeforeSaving) {
        String type = typeOf(draft.type());
        // A new row gets its id here, before the key is encrypted, so the ciphertext is bound to
        // the id the row will keep.
        AiProvider row = find(draft.id()).orElseGet(() -> {
            AiProvider fresh = new AiProvider();
            fresh.setId(UUID.randomUUID());
            fresh.setCreatedAt(new Date());
            return fresh;
        });

        // A blank url falls back to the official address for the type. For "custom" that address
        // is empty, so urlOf throws.
        String url = urlOf(type, draft.url());
        // A blank or null key means keep the stored ciphertext. verify then falls back to the
        // stored key through the row id.
        String freshKey = draft.apiKey() == null || draft.apiKey().isBlank()
                ? null : draft.apiKey().trim();
        boolean changed = freshKey != null
                || !url.equals(row.getUrl())
                || !type.equals(row.getType());

        Date verifiedAt = row.getVerifiedAt();
        // Only enabled drafts are checked, and only when type, url or key changed or the row was
        // never verified. An unchanged verified row keeps its date; a type, url or key change that
        // is not checked here clears it, so the row is checked once it is enabled.
        if (checkBeforeSaving && draft.enabled() && (changed || verifiedAt == null)) {
            // Passing the row id lets verify reuse the stored key when freshKey is null, and lets
            // sampleModel prefer models already registered for this row. For a new row no stored
            // key exists, so verify reports a missing key unless the type is custom.
            VerifyResult check = verify(new ProviderDraft(row.getId(), type, draft.label(), url,
                    freshKey, true, draft.priority(), draft.capabilities()));
            if (!check.modelsOk() || !check.sampleOk()) {
                throw new IllegalStateException("Подключение не прошло проверку: " + check.error());
            }
            verifiedAt = new Date();
        } else if (changed) {
            verifiedAt = null;
        }

        row.setType(type);
        row.setLabel(draft.label());
        row.setUrl(url);
        if (freshKey != null) {
            row.setKeyCiphertext(crypto.encrypt(aad(row.getId()), freshKey));
        }
        // Disabled rows keep their lastError; only an enabled save clears it.
        row.setEnabled(draft.enabled());
        row.setPriority(draft.priority());
        row.setCapabilities(AiCapability.join(draft.capabilities()));
        row.setVerifiedAt(verifiedAt);
        if (draft.enabled()) {
            row.setLastError(null);
        }
        row.setUpdatedAt(new Date());
        return providers.save(row);
    }

    /**
     * Удаляет подключение.
     *
     * @param replacementProviderId куда перепривязать очереди удаляемого источника;
     *                              {@code null} — без перепривязки
     */
    public void delete(UUID id, UUID replacementProviderId) {
        // Without a replacement this overload refuses to delete a provider that routing still
        // uses.
        delete(id, replacementProviderId, false);
    }

    /**
     * @param clearQueues снять удаляемый источник из очередей обработчиков и удалить
     *                    его вместе с моделями
     */
    public void delete(UUID id, UUID replacementProviderId, boolean clearQueues) {
        // Three modes are tried in order: a replacement, which ignores clearQueues; clearQueues;
        // or a plain delete that is refused while routing uses the provider.
        AiProvider row = find(id)
                .orElseThrow(() -> new IllegalArgumentException("Подключение не найдено"));
        List<AiModel> own = models.findByProviderId(row.getId());

        if (replacementProviderId != null) {
            AiProvider replacement = find(replacementProviderId)
                    .orElseThrow(() -> new IllegalArgumentException("Замена не найдена"));
            List<AiModel> theirs = models.findByProviderId(replacement.getId());

            // Collects the feature of every step that is moved or deleted. A feature string that
            // AiFeature.of does not recognise is not recorded, so it is never offered to
            // fillEmpty.
            Set<AiFeature> touched = EnumSet.noneOf(AiFeature.class);
            for (AiModel model : own) {
                // Одна и та же модель бывает у нескольких источников: тогда шаг очереди
                // перенацеливается на оставшийся экземпляр, а не теряется.
                AiModel twin = theirs.stream()
                        .filter(m -> m.getModelId().equals(model.getModelId()))
                        .findFirst()
                        .orElse(null);
                for (AiRoutingPolicy step : steps.findByModelId(model.getId())) {
                    AiFeature.of(step.getFeature()).ifPresent(touched::add);
                    if (twin == null) {
                        steps.delete(step); // своей замены нет — решит заполнение пустого
                    } else {
                        step.setModelId(twin.getId());
                        steps.save(step);
                    }
                }
                models.delete(model);
            }
            providers.delete(row);

            // Каждая затронутая функция с пустой очередью берёт модель замены.
            theirs.stream()
                    .filter(AiModel::isEnabled)
                    .sorted(Comparator.comparingInt(AiModel::getSort))
                    .forEach(model -> routing.fillEmpty(model, touched));
            return;
        }

        // Removes every step that points at the provider's models, so nothing in routing is left
        // pointing at deleted models.
        if (clearQueues) {
            for (AiModel model : own) {
                steps.findByModelId(model.getId()).forEach(steps::delete);
                models.delete(model);
            }
            providers.delete(row);
            return;
        }

        // The error lists the names of the features whose queues still use the provider.
        if (routing.usesProvider(row.getId())) {
            throw new IllegalStateException("Подключение стоит в очередях функций: "
                    + routing.featuresOnProvider(row.getId()).stream().map(Enum::name).toList());
        }
        // Models are deleted without touching steps in this branch.
        own.forEach(models::delete);
        providers.delete(row);
    }

    /** GET /models, затем пробный chat-запрос к одной из найденных моделей. */
    public VerifyResult verify(ProviderDraft draft) {
        // Checks run in a fixed order and stop at the first failure: key present, models list,
        // non-empty list, sample call. modelsOk is true once the list call succeeds, and sampleOk
        // only when the chat call succeeds too.
        String type = typeOf(draft.type());
        String url = urlOf(type, draft.url());
        String key = draft.apiKey() == null || draft.apiKey().isBlank()
                ? apiKeyOf(draft.id()) : draft.apiKey().trim();

        // A custom provider may be checked with no key, and a null key is then passed to the HTTP
        // calls.
        if ((key == null || key.isBlank()) && !"custom".equals(type)) {
            return new VerifyResult(false, false, List.of(), "Ключ не задан");
        }

        // rejected is checked before status 0, which stands for a transport failure described in
        // failure(), and before any other non-OK status.
        AiHttpAnswer listed = http.get(modelsUrl(url), key);
        if (listed.rejected()) {
            return new VerifyResult(false, false, List.of(), KEY_REJECTED);
        }
        if (listed.status() == 0) {
            return new VerifyResult(false, false, List.of(),
                    "Провайдер недоступен: " + listed.failure());
        }
        if (!listed.ok()) {
            return new VerifyResult(false, false, List.of(),
                    "Список моделей ответил " + listed.status());
        }

        List<String> found = parseModels(listed.body());
        // The list answered, so modelsOk is true, but with nothing to call the sample step cannot
        // run.
        if (found.isEmpty()) {
            return new VerifyResult(true, false, found, "Провайдер не вернул ни одной модели");
        }

        // sampleModel relies on found being non-empty, which the check above guarantees.
        AiHttpAnswer sample = http.post(chatUrl(url), key, sampleBody(sampleModel(draft.id(), found)));
        if (sample.rejected()) {
            return new VerifyResult(true, false, found, KEY_REJECTED);
        }
        if (sample.status() == 0) {
            return new VerifyResult(true, false, found, "Провайдер недоступен: " + sample.failure());
        }
        if (!sample.ok()) {
            return new VerifyResult(true, false, found, "Пробный вызов ответил " + sample.status());
        }
        return new VerifyResult(true, true, found, null);
    }

    /**
     * Проверяет включённые подключения, ещё не прошедшие проверку. Возвращает, сколько
     * прошло в этот запуск.
     */
    public int verifyPending() {
        // Only enabled, never-verified rows are checked. Each checked row is saved with a new
        // updatedAt whether it passed or failed, and the return value counts only the passes.
        int verified = 0;
        for (AiProvider row : providers.findAll()) {
            if (!row.isEnabled() || row.getVerifiedAt() != null) {
                continue;
            }
            // A null key makes verify decrypt the stored key for the row id.
            VerifyResult check = verify(new ProviderDraft(row.getId(), row.getType(), row.getLabel(),
                    row.getUrl(), null, true, row.getPriority(), AiCapability.parse(row.getCapabilities())));
            if (check.modelsOk() && check.sampleOk()) {
                row.setVerifiedAt(new Date());
                row.setLastError(null);
                verified++;
            } else {
                row.setLastError(check.error());
            }
            row.setUpdatedAt(new Date());
            providers.save(row);
        }
        return verified;
    }

    @Autowired(required = false)
    void setCatalog(AiCatalog catalog) {
        this.catalog = catalog;
    }

    /**
     * Модель для пробного вызова: уже заведённая у подключения, иначе первая чат-модель
     * по каталогу, иначе первая из найденных.
     */
    private String sampleModel(UUID providerId, List<String> found) {
        // Example: found is ["x","y"] and the row already has "y" registered, so "y" is returned.
        // Without a registered match, the first id the catalog marks as able to CHAT is chosen.
        // Failing that, "x" is returned.
        if (providerId != null) {
            for (AiModel model : models.findByProviderId(providerId)) {
                if (found.contains(model.getModelId())) {
                    return model.getModelId();
                }
            }
        }
        if (catalog != null) {
            for (String id : found) {
                if (catalog.find(id).filter(spec -> spec.can("CHAT")).isPresent()) {
                    return id;
                }
            }
        }
        // getFirst throws on an empty list; verify only calls this after checking that found is
        // not empty.
        return found.getFirst();
    }

    /** Сырой список моделей, как его отдал провайдер. */
    public List<String> rawModels(UUID id) {
        // Uses the stored url and key, and throws instead of returning a VerifyResult. A transport
        // failure puts the failure text in the message, and any other failure puts the status code
        // there.
        AiProvider row = find(id)
                .orElseThrow(() -> new IllegalArgumentException("Подключение не найдено"));
        AiHttpAnswer listed = http.get(modelsUrl(row.getUrl()), apiKeyOf(row.getId()));
        if (listed.rejected()) {
            throw new IllegalStateException(KEY_REJECTED);
        }
        if (!listed.ok()) {
            throw new IllegalStateException("Провайдер не отдал список моделей: "
                    + (listed.status() == 0 ? listed.failure() : listed.status()));
        }
        return parseModels(listed.body());
    }

    // ===== Ключи пространства =====

    /** Включённые подключения, заведённые на пространство. */
    public List<AiProvider> forWorkspace(UUID workspaceId) {
        // A null workspace gives an empty list. Disabled rows and rows with any scope other than
        // WORKSPACE are left out.
        if (workspaceId == null) {
            return List.of();
        }
        return providers.findByWorkspaceId(workspaceId).stream()
                .filter(AiProvider::isEnabled)
                .filter(row -> "WORKSPACE".equals(row.getScope()))
                .toList();
    }

    /**
     * Сохраняет ключ, введённый пользователем, для пространства. Проверка обязательна:
     * ключ, с которым не проходит список моделей или пробный вызов, не сохраняется.
     */
    public AiProvider saveWorkspaceKey(UUID workspaceId, String type, String apiKey) {
        // Custom is refused because it has no official address to use.
        if (workspaceId == null) {
            throw new IllegalArgumentException("Ключ пространства без пространства");
        }
        String kind = typeOf(type);
        if ("custom".equals(kind)) {
            throw new IllegalArgumentException("Неизвестный тип подключения: " + type);
        }
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalArgumentException("Ключ не задан");
        }
        String url = officialUrl(kind);
        // Reuses the first enabled workspace row, so entering a key again updates that row instead
        // of adding one. A workspace whose rows are all disabled gets a new row.
        AiProvider existing = forWorkspace(workspaceId).stream().findFirst().orElse(null);
        AiProvider row = existing == null ? new AiProvider() : existing;
        if (row.getId() == null) {
            row.setId(UUID.randomUUID());
            row.setCreatedAt(new Date());
        }
        // The null id keeps verify from using any stored key or registered models, so the newly
        // entered key is always the one tested.
        VerifyResult check = verify(new ProviderDraft(null, kind, row.getLabel(), url,
                apiKey.trim(), true, row.getPriority(), Set.of(AiCapability.CHAT, AiCapability.TOOLS)));
        if (!check.modelsOk() || !check.sampleOk()) {
            throw new IllegalStateException("Подключение не прошло проверку: " + check.error());
        }
        row.setType(kind);
        row.setUrl(url);
        row.setScope("WORKSPACE");
        row.setWorkspaceId(workspaceId);
        // Encrypted with the row id set just above, which matters for a new row.
        row.setKeyCiphertext(crypto.encrypt(aad(row.getId()), apiKey.trim()));
        row.setEnabled(true);
        row.setCapabilities(AiCapability.join(Set.of(AiCapability.CHAT, AiCapability.TOOLS)));
        row.setVerifiedAt(new Date());
        row.setLastError(null);
        row.setUpdatedAt(new Date());
        return providers.save(row);
    }

    /** Убирает ключи пространства. */
    public void deleteWorkspaceKey(UUID workspaceId) {
        // Removes every WORKSPACE-scope row of the workspace, disabled ones included. It does not
        // go through delete, so no model or step handling happens here.
        if (workspaceId == null) {
            return;
        }
        providers.findByWorkspaceId(workspaceId).stream()
                .filter(row -> "WORKSPACE".equals(row.getScope()))
                .forEach(providers::delete);
    }

    /** Расшифрованный ключ подключения или {@code null}, если ключа нет. */
    public String apiKeyOf(UUID id) {
        // A null id, an unknown row or a blank ciphertext all give null instead of an error.
        AiProvider row = find(id).orElse(null);
        if (row == null || row.getKeyCiphertext() == null || row.getKeyCiphertext().isBlank()) {
            return null;
        }
        return crypto.decrypt(aad(row.getId()), row.getKeyCiphertext());
    }

    /** Вид для интерфейса: последние четыре символа, остальное — точки. */
    public static String mask(String apiKey) {
        // Example: "abcdefgh" gives "•••• efgh". A key of four characters or fewer is shown whole
        // after the dots.
        if (apiKey == null || apiKey.isBlank()) {
            return null;
        }
        String tail = apiKey.length() <= 4 ? apiKey : apiKey.substring(apiKey.length() - 4);
        return "•••• " + tail;
    }

    /**
     * A null, unknown or custom type gives an empty string, which urlOf turns into an error. The
     * known addresses already end in the chat suffix.
     */
    public static String officialUrl(String type) {
        if (type == null) {
            return "";
        }
        return switch (type.trim().toLowerCase(Locale.ROOT)) {
            case "openai" -> "https://api.openai.com/v1/chat/completions";
            case "openrouter" -> "https://openrouter.ai/api/v1/chat/completions";
            case "gonka" -> "https://proxy.gonka.gg/v1/chat/completions";
            default -> "";
        };
    }

    /** Адрес chat-completions из того, что ввёл пользователь: с хвостом и без. */
    public static String chatUrl(String url) {
        // Example: "base/v1/" gives "base/v1/chat/completions", and an address that already ends
        // in the suffix is returned as it is. Trailing slashes are stripped first so the suffix
        // test sees the real ending.
        String base = url == null ? "" : url.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base.endsWith(CHAT_SUFFIX) ? base : base + CHAT_SUFFIX;
    }

    /**
     * Example: "base/v1/chat/completions/" gives "base/v1/models". A null or empty input gives
     * "/models".
     */
    static String modelsUrl(String url) {
        String base = url == null ? "" : url.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (base.endsWith(CHAT_SUFFIX)) {
            base = base.substring(0, base.length() - CHAT_SUFFIX.length());
        }
        return base + "/models";
    }

    /**
     * Returns ids in the order first seen, without blanks or duplicates. An empty body, a body
     * that is not JSON, or one with no usable array gives an empty list instead of an exception.
     */
    private List<String> parseModels(String body) {
        List<String> found = new ArrayList<>();
        if (body == null || body.isBlank()) {
            return found;
        }
        try {
            JsonNode root = json.readTree(body);
            // OpenAI-совместимый ответ кладёт модели в data, отдельные провайдеры — в models
            // или отдают голым массивом.
            JsonNode list = root.isArray() ? root
                    : root.has("data") ? root.get("data") : root.get("models");
            if (list == null || !list.isArray()) {
                return found;
            }
            for (JsonNode item : list) {
                // Entries that are neither text nor carry an id give null through asText(null) and
                // are skipped. A numeric id is taken as its text.
                String name = item.isTextual() ? item.asText() : item.path("id").asText(null);
                if (name != null && !name.isBlank() && !found.contains(name)) {
                    found.add(name);
                }
            }
        } catch (Exception unreadable) {
            // Битый ответ — не повод ронять проверку: вернём то, что собрали.
        }
        return found;
    }

    /**
     * Example: " OpenAI " becomes "openai". Null, blank or unlisted values throw, and the message
     * quotes the raw input.
     */
    private static String typeOf(String raw) {
        String type = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (!TYPES.contains(type)) {
            throw new IllegalArgumentException("Неизвестный тип подключения: " + raw);
        }
        return type;
    }

    private static String urlOf(String type, String raw) {
        // An explicit url is used trimmed and otherwise unchanged, so an entered url never falls
        // back to the official address.
        String url = raw == null || raw.isBlank() ? officialUrl(type) : raw.trim();
        if (url.isBlank()) {
            throw new IllegalArgumentException("У подключения нет адреса");
        }
        return url;
    }

    private static String aad(UUID id) {
        // This exact string must match between encrypt and decrypt. Changing its format changes
        // what decrypt receives for every key already stored.
        return "ai-provider:" + id;
    }
}
