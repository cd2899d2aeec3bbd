/*
 * Looks up pre-recorded audio phrases listed in a JSON manifest that is read once from the
 * classpath and cached in a static field. pick keeps entries matching the kind, the normalized
 * language and a neutral addressee, prefers the requested variant, else takes a random one, and
 * returns the resource path only if that file exists.
 */
package com.eldanix.carecall;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.core.io.ClassPathResource;

/**
 * Catalogue of pre-recorded audio phrases described in a classpath manifest.
 * It returns only entries whose files actually exist in the resources.
 */
public final class MamaPhrases {

    private static final String DIR = "cards/mama/";
    private static volatile JsonNode manifest;

    private MamaPhrases() {
    }

    /**
     * A neutral phrase of the given kind and language: the requested variant if present,
     * otherwise a random one.
     */
    public static Optional<String> pick(String kind, String lang, Integer variant) {
        String l = lang(lang);
        List<JsonNode> neutral = new ArrayList<>();
        for (JsonNode phrase : manifest().path("phrases")) {
            if (!kind.equals(phrase.path("kind").asText()) || !l.equals(phrase.path("lang").asText())) {
                continue;
            }
            // An entry without an addressee counts as neutral.
            String addressee = phrase.path("addressee").asText("neutral");
            if (!"neutral".equals(addressee)) {
                continue;
            }
            neutral.add(phrase);
        }
        if (neutral.isEmpty()) {
            // No recorded phrase for this kind and language
            return Optional.empty();
        }
        if (variant != null) {
            for (JsonNode phrase : neutral) {
                // asInt() gives 0 for an entry with no variant, so a requested variant 0 also
                // matches such entries.
                if (phrase.path("variant").asInt() == variant) {
                    return file(phrase);
                }
            }
        }
        // The random choice is not retried: if its file is missing, the result is empty even when
        // another entry's file exists.
        return file(neutral.get(ThreadLocalRandom.current().nextInt(neutral.size())));
    }

    static String lang(String value) {
        String l = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // For example "EN-us" becomes "en"; null, blank or any other prefix falls back to "ru".
        return l.startsWith("en") ? "en" : l.startsWith("es") ? "es" : "ru";
    }

    private static Optional<String> file(JsonNode phrase) {
        String name = phrase.path("file").asText("");
        // A name with a slash or ".." is refused, so the path always stays directly under DIR.
        if (name.isBlank() || name.contains("/") || name.contains("..")) {
            return Optional.empty();
        }
        return new ClassPathResource(DIR + name).exists() ? Optional.of(DIR + name) : Optional.empty();
    }

    private static JsonNode manifest() {
        JsonNode value = manifest;
        if (value != null) {
            return value;
        }
        try (InputStream in = new ClassPathResource(DIR + "manifest.json").getInputStream()) {
            value = new ObjectMapper().readTree(in);
        } catch (Exception e) {
            // A missing or unreadable manifest becomes an empty object and is cached, so every
            // pick returns empty without reloading.
            value = new ObjectMapper().createObjectNode();
        }
        manifest = value;
        return value;
    }
}
