/*
 * Loads the gateway's model catalog from a JSON resource on the classpath once, when the bean is
 * built, and fills a default for each absent field. The no-argument constructor reads and parses
 * the resource, then hands the tree to the package-private constructor. That constructor builds
 * the estimation coefficients and one Model with its Price per catalog entry. Lookups go through
 * find, which matches ids case-insensitively and then retries without a trailing date or
 * four-digit version. The model list and each capability list are held as unmodifiable copies.
 */
package com.eldanix.aigate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Каталог моделей шлюза: цены моделей и коэффициенты оценки из {@code /ai/catalog.json}.
 */
@Component
public class AiCatalog {

    /**
     * The leading slash makes getResourceAsStream in read resolve this path from the classpath
     * root.
     */
    static final String RESOURCE = "/ai/catalog.json";

    private final LocalDate checkedAt;
    private final long creditMicroUsd;
    private final Estimate estimate;
    private final List<Model> models;

    /** Прайс по типу единицы: токены input/output (+ cached/reasoning) и/или цена минуты STT. */
    public record Price(
            long inPerMillion,
            long cachedPerMillion,
            long outPerMillion,
            long reasoningPerMillion,
            long perMinute
    ) {
        /**
         * Cached input is billed at the input rate and reasoning at the output rate, and the
         * per-minute price is zero, so tokens(3, 15) gives (3, 3, 15, 15, 0).
         */
        public static Price tokens(long in, long out) {
            return new Price(in, in, out, out, 0);
        }

        public static Price perMinute(long perMinute) {
            return new Price(0, 0, 0, 0, perMinute);
        }
    }

    public record Model(
            String provider,
            String id,
            String label,
            String tier,
            String purpose,
            List<String> capabilities,
            Price price,
            int speed,
            int intelligence,
            int recommended
    ) {
        /**
         * The query is trimmed and upper-cased with Locale.ROOT, the same way model() stores
         * capabilities, so " vision " matches a stored "VISION"; a null query gives false.
         */
        public boolean can(String capability) {
            return capability != null
                    && capabilities.contains(capability.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Коэффициенты оценки: типовые размеры вызовов и запас до фактического списания.
     */
    public record Estimate(
            double overrunFactor,
            int assistantTurnInputTokens,
            int assistantTurnOutputTokens,
            int editorMaxOutputTokens,
            int transcriptTokensPerMinute,
            int meetingStages
    ) {
    }

    @Autowired
    public AiCatalog() {
        this(read());
    }

    // каталог из уже разобранного JSON-дерева
    AiCatalog(JsonNode root) {
        // An absent checkedAt falls back to the epoch date, but a present value that is not an ISO
        // date makes LocalDate.parse throw and bean creation fail.
        this.checkedAt = LocalDate.parse(root.path("checkedAt").asText("1970-01-01"));
        this.creditMicroUsd = root.path("creditMicroUsd").asLong(10_000L);
        JsonNode e = root.path("estimate");
        this.estimate = new Estimate(
                e.path("overrunFactor").asDouble(1.5),
                e.path("assistantTurnInputTokens").asInt(6000),
                e.path("assistantTurnOutputTokens").asInt(800),
                e.path("editorMaxOutputTokens").asInt(2000),
                e.path("transcriptTokensPerMinute").asInt(220),
                e.path("meetingStages").asInt(6));
        List<Model> parsed = new ArrayList<>();
        // When "models" is absent, path returns a missing node that has no elements, so the
        // catalog ends up with no models.
        for (JsonNode m : root.path("models")) {
            parsed.add(model(m));
        }
        this.models = List.copyOf(parsed);
    }

    private static JsonNode read() {
        // Try-with-resources closes the stream after parsing and also when an exception is thrown.
        try (InputStream in = AiCatalog.class.getResourceAsStream(RESOURCE)) {
            // A missing resource is reported as IllegalStateException rather than IOException, so
            // the failure surfaces when the bean is created.
            if (in == null) {
                throw new IllegalStateException("каталог моделей " + RESOURCE + " не найден в сборке");
            }
            return new ObjectMapper().readTree(in);
        } catch (IOException unreadable) {
            throw new IllegalStateException("каталог моделей не прочитан", unreadable);
        }
    }

    private static Model model(JsonNode m) {
        JsonNode p = m.path("price");
        long in = p.path("in").asLong(0);
        long out = p.path("out").asLong(0);
        // An absent cached price defaults to the input price and an absent reasoning price to the
        // output price, so {"in":2,"out":8} becomes (2, 2, 8, 8, 0).
        Price price = new Price(
                in,
                p.path("cached").asLong(in),
                out,
                p.path("reasoning").asLong(out),
                p.path("minute").asLong(0));
        List<String> caps = new ArrayList<>();
        for (JsonNode c : m.path("capabilities")) {
            // Capabilities are stored normalised so that can() needs only a plain contains check.
            caps.add(c.asText().trim().toUpperCase(Locale.ROOT));
        }
        return new Model(
                m.path("provider").asText(""),
                m.path("id").asText(""),
                m.path("label").asText(""),
                m.path("tier").asText("STANDARD"),
                m.path("purpose").asText(""),
                List.copyOf(caps),
                price,
                m.path("speed").asInt(3),
                m.path("intelligence").asInt(3),
                // отрицательные значения сводим к нулю
                Math.max(0, m.path("recommended").asInt(0)));
    }

    public LocalDate checkedAt() {
        return checkedAt;
    }

    /** Микро-USD в одном AI-кредите. */
    public long creditMicroUsd() {
        return creditMicroUsd;
    }

    public Estimate estimate() {
        return estimate;
    }

    public List<Model> models() {
        return models;
    }

    public Optional<Model> find(String modelId) {
        if (modelId == null || modelId.isBlank()) {
            return Optional.empty();
        }
        String wanted = modelId.trim();
        // Ids are compared case-insensitively, and if two entries differ only by case, the one
        // earlier in the catalog wins.
        Optional<Model> exact = models.stream().filter(m -> m.id().equalsIgnoreCase(wanted)).findFirst();
        if (exact.isPresent()) {
            return exact;
        }
        // id с датой или версией на конце («-2025-01-31», «-0613») ищем ещё и без этого хвоста
        String base = wanted.replaceFirst("-(20\\d\\d-\\d\\d-\\d\\d|\\d{4})$", "");
        return models.stream().filter(m -> m.id().equalsIgnoreCase(base)).findFirst();
    }

    /** Цена по id, пусто — модель не в каталоге. */
    public Optional<Price> priceOf(String modelId) {
        // Returns empty when find finds no model; AiEstimate turns that into a cost of zero.
        return find(modelId).map(Model::price);
    }
}
