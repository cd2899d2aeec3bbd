/*
 * Turns case-schema JSON files on the classpath into immutable records and checks their ids and
 * cross-references. loadAll finds every matching resource, reads it with the caller's ObjectMapper
 * and hands the tree to parse. Each result is keyed by country and topic. A file that fails to
 * read or validate is logged and skipped, so the other files still load. parse builds the
 * questions before the flags because each flag must name a question id that already exists.
 */
package com.eldanix.delo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * A legal-case schema: the questions the wizard asks and the flags the engine
 * raises. Loaded from delo/&lt;country&gt;/&lt;topic&gt;.case.json on the
 * classpath; ids are validated at load.
 */
public record DeloSchema(
        String country, String topic, String lang, String title, String persona,
        List<String> templates, List<Question> questions, List<Flag> flags,
        List<String> lawyerQuestions, List<Norm> norms) {

    /** Kinds the wizard knows how to render and validate. */
    static final Set<String> KINDS =
            Set.of("text", "date", "money", "choice", "yesno", "region");
    /**
     * An id is 1 to 48 characters: it starts with a lowercase letter or digit, then continues with
     * lowercase letters, digits, underscores or hyphens. For example "rent-2" passes and "Rent"
     * fails.
     */
    private static final Pattern ID = Pattern.compile("^[a-z0-9][a-z0-9_-]{0,47}$");
    private static final Logger log = LoggerFactory.getLogger(DeloSchema.class);

    public record Question(String id, String kind, String ask, String hint,
                           boolean required, List<String> options) {}

    public record Flag(String id, String field, Integer limitDays, Integer warnDays,
                       String moneyField, Long moneyAbove, String text, String source) {}

    public record Norm(String text, String url) {}

    /**
     * Scans the questions in order and returns the first matching id, or an empty Optional. parse
     * rejects duplicate ids, so at most one question matches.
     */
    public Optional<Question> question(String id) {
        return questions.stream().filter(q -> q.id().equals(id)).findFirst();
    }

    static DeloSchema parse(JsonNode n) {
        String country = text(n, "country"), topic = text(n, "topic");
        // Country only has to be non-empty, while topic must also match ID.
        if (country.isEmpty() || !ID.matcher(topic).matches())
            throw new IllegalArgumentException("country/topic");
        List<Question> qs = new ArrayList<>();
        for (JsonNode q : n.path("questions")) {
            String id = text(q, "id"), kind = text(q, "kind");
            // A missing id or kind comes back as "" from text, so it fails the ID pattern or the
            // KINDS lookup.
            if (!ID.matcher(id).matches() || !KINDS.contains(kind) || text(q, "ask").isEmpty())
                throw new IllegalArgumentException("question " + id);
            if (qs.stream().anyMatch(x -> x.id().equals(id)))
                throw new IllegalArgumentException("duplicate question " + id);
            List<String> options = new ArrayList<>();
            // Options are collected for every kind, but only "choice" needs at least two.
            q.path("options").forEach(o -> options.add(o.asText()));
            if ("choice".equals(kind) && options.size() < 2)
                throw new IllegalArgumentException("choice without options " + id);
            // A missing "required" defaults to true.
            qs.add(new Question(id, kind, text(q, "ask"), text(q, "hint"),
                    q.path("required").asBoolean(true), List.copyOf(options)));
        }
        // The count is checked only after the loop, so a file with 25 questions is fully parsed
        // before it is rejected. A missing "questions" array gives zero and is rejected too.
        if (qs.isEmpty() || qs.size() > 20)
            throw new IllegalArgumentException("questions 1..20");

        List<Flag> flags = new ArrayList<>();
        for (JsonNode f : n.path("flags")) {
            String field = text(f, "field"), moneyField = text(f, "moneyField");
            // Blank field names become null, and absent numeric bounds stay null rather than 0.
            Flag flag = new Flag(text(f, "id"), field.isEmpty() ? null : field,
                    f.hasNonNull("limitDays") ? f.get("limitDays").asInt() : null,
                    f.hasNonNull("warnDays") ? f.get("warnDays").asInt() : null,
                    moneyField.isEmpty() ? null : moneyField,
                    f.hasNonNull("moneyAbove") ? f.get("moneyAbove").asLong() : null,
                    text(f, "text"), text(f, "source"));
            // field wins over moneyField. Whichever is set must equal the id of a question parsed
            // above.
            String ref = flag.field() != null ? flag.field() : flag.moneyField();
            if (ref == null || qs.stream().noneMatch(q -> q.id().equals(ref)) || flag.text().isEmpty())
                throw new IllegalArgumentException("flag " + flag.id());
            flags.add(flag);
        }

        List<String> lawyerQs = new ArrayList<>();
        n.path("lawyerQuestions").forEach(x -> lawyerQs.add(x.asText()));
        List<Norm> norms = new ArrayList<>();
        for (JsonNode x : n.path("norms")) {
            String url = text(x, "url");
            // A missing url reads as "" and fails this check.
            if (!url.startsWith("https://"))
                throw new IllegalArgumentException("norm url " + url);
            norms.add(new Norm(text(x, "text"), url));
        }
        List<String> templates = new ArrayList<>();
        n.path("templates").forEach(x -> templates.add(x.asText()));
        // lang and persona take their defaults only when the node is missing or null. Every list
        // is stored as an unmodifiable copy.
        return new DeloSchema(country, topic, n.path("lang").asText("en"), text(n, "title"),
                n.path("persona").asText("Liza"), List.copyOf(templates), List.copyOf(qs),
                List.copyOf(flags), List.copyOf(lawyerQs), List.copyOf(norms));
    }

    private static String text(JsonNode n, String field) {
        // path gives a missing node for an absent field, which asText turns into "". Non-text
        // values come back as their text form.
        return n.path(field).asText("").trim();
    }

    /** All schemas on the classpath, keyed "country/topic". */
    public static Map<String, DeloSchema> loadAll(ObjectMapper json) {
        // Entries keep resource order. A later file with the same country/topic replaces the
        // earlier one.
        Map<String, DeloSchema> out = new LinkedHashMap<>();
        try {
            Resource[] files = new PathMatchingResourcePatternResolver()
                    .getResources("classpath*:delo/*/*.case.json");
            for (Resource r : files)
                try (InputStream in = r.getInputStream()) {
                    DeloSchema s = parse(json.readTree(in));
                    out.put(s.country() + "/" + s.topic(), s);
                } catch (IOException | RuntimeException e) {
                    log.warn("delo: skipped schema {}: {}", r.getFilename(), e.getMessage());
                }
        } catch (IOException e) {
            // If the resolver itself fails, the map comes back empty.
            log.warn("delo: schemas not loaded: {}", e.getMessage());
        }
        return out;
    }
}
