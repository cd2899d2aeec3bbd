package com.eldanix.ai.assistant;

import com.eldanix.aigate.AiCatalog;
import com.eldanix.config.ExternalConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * Builds the assistant's provider/model picture — the installation's own
 * provider plus the Gonka proxy when a key is set — with a filter on the
 * offered models:
 *
 * <p>the catalog says which models can drive chat; a discovered model matching
 * a chat-capable catalog entry is offered. For providers other than the OpenAI
 * API, discovered models unknown to the catalog are offered as well.
 */
@Component
public class AssistantProviders {

    /** Provider id of the installation's own AI provider. */
    public static final String INSTALLATION = "installation";

    /** Provider id of the Gonka proxy, appended only when a key is set. */
    public static final String GONKA = "gonka";

    /** One provider in the list — the models it currently serves. */
    public record Provider(String id, String label, String url, String apiKey,
                           String model, List<String> models) {
    }

    private final ExternalConfig externalConfig;
    private final AiModelCatalog catalog;
    private final AiCatalog known;

    @Value("${assistant.gonka.url:https://api.proxy.gonka.gg/v1/chat/completions}")
    private String gonkaUrl;
    /**
     * The default is empty, so the second provider is offered only when a key is configured.
     */
    @Value("${assistant.gonka.api-key:}")
    private String gonkaKey;

    public AssistantProviders(ExternalConfig externalConfig,
                              AiModelCatalog catalog,
                              AiCatalog known) {
        this.externalConfig = externalConfig;
        this.catalog = catalog;
        this.known = known;
    }

    /**
     * Providers usable for this user: the installation provider (if keyed),
     * then Gonka (if keyed).
     *
     * @param installationKey the user's decrypted installation key, or null/blank
     */
    public List<Provider> available(String installationKey) {
        List<Provider> out = new ArrayList<>();
        // The installation provider is added first, so it is the default when no id is given.
        if (installationKey != null && !installationKey.isBlank()) {
            out.add(describe(INSTALLATION, providerLabel(externalConfig.getAiProvider()), externalConfig.getResolvedAiUrl(),
                    installationKey, externalConfig.getModelFor("assistant")));
        }
        if (gonkaKey != null && !gonkaKey.isBlank()) {
            out.add(describe(GONKA, "Gonka", gonkaUrl, gonkaKey, null));
        }
        return out;
    }

    /**
     * The configured provider with this id, or the first (default). Never a silent
     * swap: a request naming a provider this instance can't serve is a 400.
     */
    public Optional<Provider> byId(String id, String installationKey) {
        List<Provider> available = available(installationKey);
        if (id == null || id.isBlank()) {
            // A blank id gives the first provider, or empty when none is configured.
            return available.stream().findFirst();
        }
        Optional<Provider> match = available.stream().filter(p -> p.id().equals(id)).findFirst();
        // An unknown id gives a 400 only when some provider exists. With none configured, the
        // result is just empty.
        if (match.isEmpty() && !available.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Провайдер " + id + " не настроен на этой установке");
        }
        return match;
    }

    /** Human label for a configured AI provider id. */
    static String providerLabel(String provider) {
        if (provider == null || provider.isBlank()) {
            // A missing provider setting is labelled as OpenAI. Unknown ids are shown trimmed,
            // with their original case.
            return "OpenAI";
        }
        return switch (provider.trim().toLowerCase()) {
            case "openai" -> "OpenAI";
            case "ollama" -> "Ollama";
            case "gonka" -> "Gonka";
            case "custom" -> "Custom";
            default -> provider.trim();
        };
    }

    /**
     * The model's role for the settings list — the catalog purpose, or empty
     * for a model that isn't in the catalog.
     */
    public String noteOf(String modelId) {
        return known.find(modelId).map(AiCatalog.Model::purpose).orElse("");
    }

    private Provider describe(String id, String label, String url, String apiKey, String configured) {
        // The model list is fetched with this URL and key on every call. Nothing is cached here.
        List<String> usable = usable(catalog.list(url, apiKey), url);
        return new Provider(id, label, url, apiKey, best(usable, configured), usable);
    }

    /**
     * Keeps the discovered models that can be offered: chat-capable catalog
     * models in the catalog's order, then — unless the URL is the OpenAI API —
     * every discovered model the catalog doesn't know.
     */
    private List<String> usable(List<String> models, String url) {
        // For each chat-capable catalog entry, take the first discovered id
        // that resolves to it.
        List<String> out = new ArrayList<>();
        for (AiCatalog.Model entry : known.models()) {
            // Catalog entries without the chat capability never add a model.
            if (!entry.can("chat")) {
                continue;
            }
            // Several discovered ids can resolve to one entry, but only the first one is kept.
            // Entry order follows the catalog, not the discovery order.
            models.stream()
                    .filter(m -> known.find(m).map(e -> e.id().equals(entry.id())).orElse(false))
                    .filter(m -> !out.contains(m))
                    .findFirst().ifPresent(out::add);
        }
        // This is a substring match on the URL, so any URL containing the OpenAI API host gets
        // only the known chat models.
        if (url != null && url.contains("api.openai.com")) {
            return out;
        }
        // Models unknown to the catalog are appended after the catalog ones, in discovery order.
        models.stream()
                .filter(m -> known.find(m).isEmpty())
                .filter(m -> !out.contains(m))
                .forEach(out::add);
        return out;
    }

    /** The configured model if the provider currently serves it, else the first usable. */
    private String best(List<String> usable, String configured) {
        if (configured != null && !configured.isBlank() && usable.contains(configured)) {
            return configured;
        }
        // Never null. With usable [a, b] and configured c, the result is a. With no usable models,
        // the result is c, or "" when nothing is configured.
        return usable.isEmpty() ? (configured == null ? "" : configured) : usable.getFirst();
    }
}
