/*
 * Keeps the registry of AI models: each row ties a modelId to a provider and stores manual
 * override prices and provider cost prices in whole micro-dollars per million tokens, or per
 * minute. Lookups resolve a row by UUID or by modelId, preferring showcase rows of enabled
 * providers, and priceOf merges override over cost per category, falling back to the catalog.
 * Saving fills gaps in a fixed order: catalog price, speed and intelligence first, then the
 * provider's own price list fetched over HTTP and parsed by protocol. refreshPrices re-reads those
 * lists for enabled providers and merges the reported capabilities into stored rows.
 */
package com.eldanix.ai.registry;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.aigate.AiCatalog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Реестр моделей.
 *
 * Цена у каждой модели своя и задаётся так:
 *   - ручная наценка (override_*) — она главнее;
 *   - иначе цена провайдера (cost_*) — приходит из его /models или из каталога.
 */
@Service
public class AiModels {

    private static final Logger log = LoggerFactory.getLogger(AiModels.class);
    /**
     * Shared mapper: parses price bodies and supplies the empty object node that read returns when
     * a body is absent or unparsable, so callers iterate nothing instead of failing.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Age in days after which the catalog counts as stale when no node settings are wired in.
     */
    private static final int DEFAULT_STALE_DAYS = 90;

    /** Цена в JSON-прайсах приходит как доллары за ТОКЕН; храним целые микродоллары за МИЛЛИОН токенов. */
    private static final long PER_TOKEN_TO_MICRO_PER_MILLION = 1_000_000_000_000L;

    /** Цена в JSON-прайсах Gonka приходит как доллары; храним целые микродоллары. */
    private static final long USD_TO_MICRO = 1_000_000L;

    private final AiModelRepository models;
    private final AiProviderRepository providers;
    private final AiCatalog catalog;
    /**
     * May be null after the secondary constructor; then premium models are choosable and the stale
     * window is DEFAULT_STALE_DAYS.
     */
    private final AiNodeSettings settings;

    /**
     * Returns a response body for a URL as an Optional; an empty Optional makes read yield an
     * empty JSON object.
     */
    private final AiPriceHttp http;

    /** Что протокол провайдера сообщает о своих моделях до сохранения. */
    private record Wire(Map<String, AiCatalog.Price> prices, Map<String, Set<AiCapability>> capabilities) {
        /**
         * Used for provider types with no known price protocol; callers then find no prices and no
         * capabilities.
         */
        static Wire empty() { return new Wire(Map.of(), Map.of()); }
    }

    @Autowired
    public AiModels(AiModelRepository models,
                    AiProviderRepository providers,
                    AiCatalog catalog,
                    AiNodeSettings settings,
                    AiPriceHttp http) {
        this.models = models;
        this.providers = providers;
        this.catalog = catalog;
        this.settings = settings;
        this.http = http;
    }

    /** Без настроек и без сети: цены только из каталога. */
    public AiModels(AiModelRepository models,
                    AiProviderRepository providers,
                    AiCatalog catalog) {
        // With a fetcher that never answers, write can price a row only from overrides or the
        // catalog, and refreshPrices updates nothing.
        this(models, providers, catalog, null, url -> Optional.empty());
    }

    // --- Витрина ---------------------------------------------------------

    /** Включённые модели в порядке показа (sort). */
    public List<AiModel> showcase() {
        // Only enabled rows are returned; provider state is not checked here, so callers filter by
        // serving providers themselves.
        return models.findByEnabledTrueOrderBySortAscLabelAsc();
    }

    /** Все модели, включая выключенные — для админки. */
    public List<AiModel> all() {
        return models.findAllByOrderBySortAscLabelAsc();
    }

    public Optional<AiModel> find(UUID id) {
        // A null id yields empty rather than reaching the repository.
        return id == null ? Optional.empty() : models.findById(id);
    }

    /** Найти модель по её modelId. */
    public Optional<AiModel> findByModelId(String modelId) {
        // modelId is trimmed before lookup; when several rows share it, the repository's first
        // match is used.
        return modelId == null || modelId.isBlank()
            ? Optional.empty()
            : models.findFirstByModelId(modelId.trim());
    }

    /**
     * Универсальный резолвер идентичности модели.
     *
     * Идентификаторы строк реестра — UUID. Иначе строка считается modelId:
     * сначала ищем на витрине у включённых провайдеров, потом в реестре целиком.
     */
    public Optional<AiModel> resolve(String idOrModelId) {
        if (idOrModelId == null || idOrModelId.isBlank()) {
            return Optional.empty();
        }
        String trimmed = idOrModelId.trim();
        // A string that parses as a UUID is treated only as a row id: if no row has it, the result
        // is empty and no modelId search follows.
        UUID id = rowId(trimmed);
        if (id != null) {
            return find(id);
        }
        // A showcase row counts only when its provider is enabled; otherwise the lookup falls back
        // to any row with that modelId, enabled or not.
        Set<UUID> serving = servingProviders();
        return showcase().stream()
            .filter(row -> trimmed.equals(row.getModelId()) && serving.contains(row.getProviderId()))
            .findFirst()
            .or(() -> findByModelId(trimmed));
    }

    private Set<UUID> servingProviders() {
        // Insertion order follows provider priority, though callers here only test membership.
        Set<UUID> ids = new LinkedHashSet<>();
        for (AiProvider provider : providers.findByEnabledTrueOrderByPriorityAsc()) {
            ids.add(provider.getId());
        }
        return ids;
    }

    private static UUID rowId(String value) {
        try {
            // Any text that is not UUID syntax means this is not a row id, and the caller then
            // treats it as a modelId.
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Запись каталога для чат-модели данного протокола, если она там есть. */
    public Optional<AiCatalog.Model> catalogChatModel(String providerType) {
        // Provider type compares case-insensitively; the first catalog model with the CHAT
        // capability wins, so catalog order decides.
        if (catalog == null || providerType == null) return Optional.empty();
        return catalog.models().stream()
            .filter(known -> providerType.equalsIgnoreCase(known.provider()))
            .filter(known -> known.can(AiCapability.CHAT.name()))
            .findFirst();
    }

    /**
     * Можно ли показать модель людям.
     *
     * Модель должна быть включена и принадлежать включённому провайдеру;
     * PREMIUM доступен, только если он разрешён в настройках ноды.
     */
    public boolean choosableByPeople(String idOrModelId) {
        Optional<AiModel> found = resolve(idOrModelId);
        if (found.isEmpty() || !found.get().isEnabled()) return false;
        // A row of a disabled provider is refused even when the row itself is enabled.
        if (!servingProviders().contains(found.get().getProviderId())) return false;

        // Without node settings premium is allowed; otherwise tier PREMIUM is hidden unless the
        // node allows it, and every other tier passes.
        boolean premiumAllowed = settings == null || settings.get().isPremiumAllowed();
        return premiumAllowed || !"PREMIUM".equals(found.get().getTier());
    }

    /**
     * Имя, которое видит администратор.
     *
     * Если своё имя пустое или совпадает с modelId, берём имя из каталога,
     * а если и его нет — сам modelId.
     */
    public String displayLabel(AiModel row) {
        if (row == null) return null;
        // A label equal to the modelId counts as no label, so a catalog name replaces a copy of
        // the raw id.
        if (!blank(row.getLabel()) && !row.getLabel().equals(row.getModelId())) {
            return row.getLabel();
        }
        return Optional.ofNullable(catalog)
            .flatMap(known -> known.find(row.getModelId()))
            .map(AiCatalog.Model::label)
            .filter(label -> !blank(label))
            .orElse(row.getModelId());
    }

    /**
     * Имя для отображения по ответившему modelId.
     *
     * Сначала смотрим в реестр дословно, потом без хвоста даты/версии:
     * снапшот вида model-2024-08-06 — это та же реестровая модель.
     */
    public String labelOf(String answeredModelId) {
        if (blank(answeredModelId)) return answeredModelId;
        String id = answeredModelId.trim();
        // Strips a trailing date or four-digit version: x-2024-08-06 and x-1106 both become x; ids
        // with neither suffix stay unchanged.
        String base = id.replaceFirst("-(20\\d\\d-\\d\\d-\\d\\d|\\d{4})$", "");

        // Exact id first; the stripped base is searched only when the exact id has no row.
        Optional<AiModel> row = findByModelId(id).or(() -> findByModelId(base));
        if (row.isPresent() && !blank(row.get().getLabel())
            && !row.get().getLabel().equals(row.get().getModelId())) {
            return row.get().getLabel();
        }
        // The catalog is asked by the full answered id, not by the base.
        Optional<AiCatalog.Model> known = catalog == null ? Optional.empty() : catalog.find(id);
        if (known.isPresent() && !blank(known.get().label())) return known.get().label();
        // Falls back to the row's stored modelId, or to the stripped base when no row matched.
        return row.map(AiModel::getModelId).orElse(base);
    }

    // --- Сохранение -------------------------------------------------------

    /** Сохранить запись реестра; без цены модель не сохраняется. */
    public AiModel save(ModelDraft draft) {
        return write(draft, true);
    }

    /** Записать модель БЕЗ требования цены, дополнив её данными каталога. */
    public AiModel carryOver(ModelDraft draft) {
        // Catalog defaults are merged before write, so write stores the catalog label, tier and
        // purpose instead of blanks.
        return write(withCatalogDefaults(draft), false);
    }

    /** Дополнить перенос именем, классом и назначением из каталога. */
    private ModelDraft withCatalogDefaults(ModelDraft draft) {
        if (catalog == null) return draft;
        // Only label, tier and purpose are filled, and only where the draft is blank (a label
        // equal to the modelId counts as blank); prices and capabilities pass through unchanged.
        return catalog.find(draft.modelId())
            .map(known -> new ModelDraft(
                draft.id(),
                draft.providerId(),
                draft.modelId(),
                blank(draft.label()) || draft.label().trim().equals(draft.modelId().trim())
                    ? known.label()
                    : draft.label(),
                blank(draft.tier()) ? known.tier() : draft.tier(),
                blank(draft.purpose()) ? known.purpose() : draft.purpose(),
                draft.capabilities(),
                draft.overrideIn(),
                draft.overrideCached(),
                draft.overrideOut(),
                draft.overrideReasoning(),
                draft.overrideMinute(),
                draft.enabled(),
                draft.sort()))
            .orElse(draft);
    }

    private AiModel write(ModelDraft draft, boolean priceRequired) {
        // Validates before touching storage; the provider must exist or nothing is saved.
        if (draft.modelId() == null || draft.modelId().isBlank()) {
            throw new IllegalArgumentException("У модели нет идентификатора");
        }
        AiProvider provider = Optional.ofNullable(draft.providerId())
            .flatMap(providers::findById)
            .orElseThrow(() -> new IllegalArgumentException("Подключение модели не найдено"));

        // An unknown or null draft id creates a new row with a random UUID and creation date, so
        // an update must carry the existing id.
        AiModel row = find(draft.id()).orElseGet(() -> {
            AiModel fresh = new AiModel();
            fresh.setId(UUID.randomUUID());
            fresh.setCreatedAt(new Date());
            return fresh;
        });

        row.setProviderId(provider.getId());
        row.setModelId(draft.modelId().trim());
        row.setLabel(draft.label());
        // tier throws on an unknown class before anything is saved.
        row.setTier(tier(draft.tier()));
        row.setPurpose(draft.purpose());
        row.setCapabilities(AiCapability.join(draft.capabilities()));
        row.setOverrideIn(draft.overrideIn());
        row.setOverrideCached(draft.overrideCached());
        row.setOverrideOut(draft.overrideOut());
        row.setOverrideReasoning(draft.overrideReasoning());
        row.setOverrideMinute(draft.overrideMinute());
        row.setEnabled(draft.enabled());
        row.setSort(draft.sort());
        row.setUpdatedAt(new Date());

        // Verified reflects only whether the catalog knows the modelId at save time.
        Optional<AiCatalog.Model> known = catalog.find(row.getModelId());
        row.setVerified(known.isPresent());
        known.ifPresent(model -> {
            row.setCatalogCheckedAt(catalog.checkedAt());
            // Catalog price goes into cost fields only while the row has no provider cost;
            // overrides do not block it. Speed and intelligence are filled only when unset.
            if (!hasProviderPrice(row)) {
                applyPrice(row, model.price());
            }
            if (row.getSpeed() == null) row.setSpeed((short) model.speed());
            if (row.getIntelligence() == null) row.setIntelligence((short) model.intelligence());
        });

        // Override-only rows skip this fetch; the provider list is matched ignoring case, unlike
        // refreshPrices, which matches exact keys.
        if (!hasPrice(row)) {
            // Цены нет ни в строке, ни в каталоге — спрашиваем прайс самого провайдера.
            fetch(provider).prices().entrySet().stream()
                .filter(price -> price.getKey().equalsIgnoreCase(row.getModelId()))
                .findFirst()
                .ifPresent(price -> applyPrice(row, price.getValue()));
        }

        // carryOver passes false, so such a row is saved unpriced and priceOf then falls back to
        // the catalog.
        if (priceRequired && !hasPrice(row)) {
            throw new IllegalArgumentException(
                "У модели " + row.getModelId() + " нет цены: задайте её руками"
                    + " или возьмите модель из каталога");
        }
        return models.save(row);
    }

    public void delete(UUID id) {
        // Deleting an unknown or null id does nothing.
        find(id).ifPresent(models::delete);
    }

    // --- Цены -------------------------------------------------------------

    /**
     * Подтянуть цены и возможности моделей у включённых провайдеров.
     *
     * @return число обновлённых моделей
     */
    public int refreshPrices() {
        int updated = 0;
        // Providers are visited by priority; each enabled provider costs one fetch (two requests
        // for gonka), even when it has no rows.
        for (AiProvider provider : providers.findByEnabledTrueOrderByPriorityAsc()) {
            Wire wire = fetch(provider);
            // An empty price map covers unreachable providers, unparsable bodies and unknown types
            // alike.
            if (wire.prices().isEmpty()) continue;

            for (AiModel model : models.findByProviderId(provider.getId())) {
                // Exact, case-sensitive key match; rows whose id the provider does not list keep
                // their old cost.
                AiCatalog.Price price = wire.prices().get(model.getModelId());
                if (price == null) continue;

                // Every matched row is saved and counted even when its price did not change.
                applyPrice(model, price);
                addCapabilities(model, wire.capabilities().get(model.getModelId()));
                model.setPricesUpdatedAt(new Date());
                model.setUpdatedAt(new Date());
                models.save(model);
                updated++;
            }
        }
        return updated;
    }

    /** Каталогу пора обновиться? */
    public boolean catalogStale() {
        // Today comes from the system default time zone.
        return stale(catalog.checkedAt(), LocalDate.now(), staleDays());
    }

    /** Pure-логика возраста — без ввода-вывода и Spring, разбирается в тестах. */
    static boolean stale(LocalDate checkedAt, LocalDate today, int staleDays) {
        // The window is at least one day. With staleDays 90, a check 91 days ago is stale and one
        // exactly 90 days ago is not; a null check date is always stale.
        return checkedAt == null || checkedAt.isBefore(today.minusDays(Math.max(1, staleDays)));
    }

    // --- Цена для списания -------------------------------------------------

    /** Цена по modelId: запись реестра, а если её нет — каталог. */
    public Optional<AiCatalog.Price> priceOf(String modelId) {
        // A blank modelId skips the registry and goes straight to the catalog.
        return findByModelId(modelId)
            .flatMap(AiModels::ownPrice)
            .or(() -> catalog.priceOf(modelId));
    }

    /** Цена конкретной записи: её ручная наценка, иначе цена провайдера, иначе каталог. */
    public Optional<AiCatalog.Price> priceOf(AiModel row) {
        // A row without an in, out or minute price falls back to the catalog by its modelId.
        return ownPrice(row).or(() -> catalog.priceOf(row.getModelId()));
    }

    /**
     * Per category, an override wins over the provider cost: override_in 5 with cost_in 3 gives in
     * 5, while cost_out 8 without override_out still gives out 8.
     */
    private static Optional<AiCatalog.Price> ownPrice(AiModel row) {
        // Ручная наценка покрывает только ту категорию, которую задела.
        Long in = pick(row.getOverrideIn(), row.getCostIn());
        Long cached = pick(row.getOverrideCached(), row.getCostCached());
        Long out = pick(row.getOverrideOut(), row.getCostOut());
        Long reasoning = pick(row.getOverrideReasoning(), row.getCostReasoning());
        Long minute = pick(row.getOverrideMinute(), row.getCostMinute());

        // Cached and reasoning alone do not make a price; any of in, out or minute does.
        if (in == null && out == null && minute == null) return Optional.empty();
        // Missing categories default: in and out to 0, cached to in, reasoning to out, minute to
        // 0. Example: only cost_out 8 gives (0, 0, 8, 8, 0).
        long inMicro = in == null ? 0 : in;
        long outMicro = out == null ? 0 : out;
        return Optional.of(new AiCatalog.Price(
            inMicro,
            cached == null ? inMicro : cached,
            outMicro,
            reasoning == null ? outMicro : reasoning,
            minute == null ? 0 : minute));
    }

    // --- Подбор -----------------------------------------------------------

    /** Модели витрины у включённых провайдеров, способные на фичу, в порядке показа. */
    public List<AiModel> forFeature(AiFeature feature) {
        // Capabilities are parsed from the stored string; a model must have every capability the
        // feature asks for, not just one.
        Set<UUID> serving = servingProviders();
        return showcase().stream()
            .filter(model -> serving.contains(model.getProviderId()))
            .filter(model -> AiCapability.parse(model.getCapabilities()).containsAll(feature.capabilitiesOf()))
            .toList();
    }

    private int staleDays() {
        return settings == null ? DEFAULT_STALE_DAYS : settings.get().getCatalogStaleDays();
    }

    // --- Запрос ------------------------------------------------------------

    private Wire fetch(AiProvider provider) {
        // Type is trimmed and lower-cased, so ' OpenRouter ' selects that protocol; a null type
        // becomes empty and lands in the default branch.
        String type = provider.getType() == null ? "" : provider.getType().trim().toLowerCase(Locale.ROOT);
        return switch (type) {
            case "openrouter" -> openRouter(provider.getUrl());
            case "gonka" -> gonka(provider.getUrl());
            default -> Wire.empty();
        };
    }

    private Wire openRouter(String url) {
        // The provider URL may point at the chat endpoint; base strips it so the list is read from
        // the API root's /models.
        JsonNode root = read(base(url) + "/models");
        Map<String, AiCatalog.Price> prices = new LinkedHashMap<>();
        Map<String, Set<AiCapability>> capabilities = new LinkedHashMap<>();
        // A missing data array iterates as empty, so an unreachable or broken list yields empty
        // maps.
        for (JsonNode model : root.path("data")) {
            String id = model.path("id").asText("");
            if (id.isBlank()) continue;

            JsonNode pricing = model.path("pricing");
            // Цены OpenRouter — доллары за токен.
            long in = perToken(pricing.path("prompt"));
            long out = perToken(pricing.path("completion"));
            // A model with no prompt or completion price is stored at 0, not left out; cache-read
            // and reasoning prices default to input and output. Example: prompt 0.000003 dollars
            // per token becomes 3,000,000 micro-dollars per million.
            prices.put(id, new AiCatalog.Price(
                in,
                pricing.hasNonNull("input_cache_read") ? perToken(pricing.path("input_cache_read")) : in,
                out,
                pricing.hasNonNull("internal_reasoning") ? perToken(pricing.path("internal_reasoning")) : out,
                0));

            // Only the tools and reasoning parameters map to capabilities; a model with neither
            // gets an empty set.
            Set<AiCapability> able = new LinkedHashSet<>();
            for (JsonNode parameter : model.path("supported_parameters")) {
                if ("tools".equals(parameter.asText())) able.add(AiCapability.TOOLS);
                if ("reasoning".equals(parameter.asText())) able.add(AiCapability.REASONING);
            }
            capabilities.put(id, able);
        }
        return new Wire(prices, capabilities);
    }

    private Wire gonka(String url) {
        // Pricing and capabilities are read under the host root, so a trailing /v1 is removed.
        String root = apiRoot(url);
        Map<String, AiCatalog.Price> prices = new LinkedHashMap<>();
        for (JsonNode model : read(root + "/api/pricing").path("models")) {
            String id = model.path("model_id").asText("");
            if (id.isBlank()) continue;
            // One dollars-per-million figure covers all four token categories: 0.5 becomes 500,000
            // micro-dollars; per-minute stays 0.
            long perMillion = usd(model.path("usd_per_million_tokens"));
            prices.put(id, new AiCatalog.Price(perMillion, perMillion, perMillion, perMillion, 0));
        }

        Map<String, Set<AiCapability>> capabilities = new LinkedHashMap<>();
        // Capabilities come from a second request; a model listed only here gets capabilities but
        // no price, so refreshPrices skips it.
        for (JsonNode model : read(root + "/api/models/capabilities").path("models")) {
            String id = model.path("id").asText("");
            if (id.isBlank()) continue;
            Set<AiCapability> able = new LinkedHashSet<>();
            if (model.path("supports_tools").asBoolean(false)) able.add(AiCapability.TOOLS);
            if (model.path("supports_reasoning").asBoolean(false)) able.add(AiCapability.REASONING);
            capabilities.put(id, able);
        }
        return new Wire(prices, capabilities);
    }

    private JsonNode read(String url) {
        // A missing body and a parse failure both give an empty object node, so callers see
        // missing paths instead of exceptions; only parse failures are logged.
        return http.get(url)
            .map(body -> {
                try {
                    return JSON.readTree(body);
                } catch (JsonProcessingException broken) {
                    log.warn("ai-registry: прайс {} не разобран: {}", url, broken.toString());
                    return JSON.createObjectNode();
                }
            })
            .orElseGet(JSON::createObjectNode);
    }

    private static void applyPrice(AiModel row, AiCatalog.Price price) {
        // Overwrites all four token costs, including with zeros the source reported.
        row.setCostIn(price.inPerMillion());
        row.setCostCached(price.cachedPerMillion());
        row.setCostOut(price.outPerMillion());
        row.setCostReasoning(price.reasoningPerMillion());
        // Минутную цену не затираем, если источник её не передал.
        if (price.perMinute() > 0) row.setCostMinute(price.perMinute());
    }

    private static void addCapabilities(AiModel row, Set<AiCapability> reported) {
        // Merges only: capabilities the provider no longer reports are kept, and the row changes
        // only when something new was added.
        if (reported == null || reported.isEmpty()) return;
        Set<AiCapability> merged = new LinkedHashSet<>(AiCapability.parse(row.getCapabilities()));
        if (merged.addAll(reported)) row.setCapabilities(AiCapability.join(merged));
    }

    private static boolean hasProviderPrice(AiModel row) {
        // Cached and reasoning costs alone do not count as a price, matching ownPrice.
        return row.getCostIn() != null || row.getCostOut() != null || row.getCostMinute() != null;
    }

    /**
     * Overrides count here, so an override-only row never triggers the provider fetch in write,
     * though it still receives the catalog cost.
     */
    private static boolean hasPrice(AiModel row) {
        return hasProviderPrice(row)
            || row.getOverrideIn() != null
            || row.getOverrideOut() != null
            || row.getOverrideMinute() != null;
    }

    private static long perToken(JsonNode dollarsPerToken) {
        // Dollars per token times 10^12 equals micro-dollars per million tokens.
        return micro(dollarsPerToken, PER_TOKEN_TO_MICRO_PER_MILLION);
    }

    private static long usd(JsonNode dollars) {
        return micro(dollars, USD_TO_MICRO);
    }

    private static long micro(JsonNode value, long factor) {
        // Missing or null JSON reads as price 0.
        if (value == null || value.isMissingNode() || value.isNull()) return 0L;
        try {
            // Exact decimal arithmetic, rounded half up to whole micro-dollars: 0.0000000000005
            // times 10^12 is 0.5, which rounds to 1.
            return new BigDecimal(value.asText("0"))
                .multiply(BigDecimal.valueOf(factor))
                .setScale(0, RoundingMode.HALF_UP)
                .longValueExact();
        } catch (ArithmeticException | NumberFormatException wrong) {
            // Non-numeric text or a product beyond long range gives 0 instead of failing the whole
            // list.
            return 0L;
        }
    }

    // --- Адреса ----------------------------------------------------------

    private static String base(String url) {
        // Example: '.../v1/chat/completions/' loses the trailing slash, then the chat suffix,
        // leaving '.../v1'; a URL without that suffix is only slash-trimmed, and null becomes
        // empty.
        String trimmed = trimSlash(url == null ? "" : url.trim());
        String chat = "/chat/completions";
        return trimmed.endsWith(chat) ? trimSlash(trimmed.substring(0, trimmed.length() - chat.length())) : trimmed;
    }

    private static String apiRoot(String url) {
        String base = base(url);
        // Strips one trailing /v1 after base, so '.../v1/chat/completions' gives the host root.
        return base.endsWith("/v1") ? trimSlash(base.substring(0, base.length() - 3)) : base;
    }

    private static String trimSlash(String url) {
        String trimmed = url;
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed;
    }

    // --- Мелочи -----------------------------------------------------------

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static Long pick(Long override, Long cost) {
        // An override wins even when it is 0; only null falls through to the cost.
        return override != null ? override : cost;
    }

    private static String tier(String raw) {
        // Blank tier means STANDARD; input is trimmed and upper-cased, so ' premium' is stored as
        // PREMIUM, and anything else throws before saving.
        if (raw == null || raw.isBlank()) return "STANDARD";
        String wanted = raw.trim().toUpperCase(Locale.ROOT);
        if (!Set.of("FAST", "STANDARD", "PREMIUM").contains(wanted)) {
            throw new IllegalArgumentException("Неизвестный класс модели: " + raw);
        }
        return wanted;
    }
}
