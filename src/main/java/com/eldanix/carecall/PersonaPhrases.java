/*
 * Picks a recorded audio file for a persona. It reads that persona's classpath manifest, which is
 * cached per persona, and keeps the phrases whose kind matches, whose language matches after
 * normalising, whose addressee is neutral or missing, and whose text has no placeholders. It
 * chooses one of them at random and returns its resource path only if the file exists under
 * cards/<persona>/.
 */
package com.eldanix.carecall;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.core.io.ClassPathResource;

/** Recorded phrases of personas. Each persona's manifest maps (kind, lang, addressee)
 *  to recorded files; when nothing fits, the caller falls back to TTS. Only neutral
 *  phrases without {{placeholders}} are selected. */
public final class PersonaPhrases {

    private PersonaPhrases() {}

    public static final List<String> PERSONAS = List.of("grandpa", "safety");

    private static final Map<String, JsonNode> MANIFESTS = new ConcurrentHashMap<>();

    /** A random suitable recorded phrase; empty means fall back to TTS. */
    public static Optional<String> pick(String persona, String kind, String lang) {
        // An unknown persona, or a null or blank kind, returns empty before any manifest is
        // loaded.
        if (!PERSONAS.contains(persona) || kind == null || kind.isBlank()) return Optional.empty();
        String l = MamaPhrases.lang(lang);
        List<JsonNode> fit = new ArrayList<>();
        // When the manifest has no phrases array, path gives a missing node, and iterating it
        // yields nothing.
        for (JsonNode phrase : manifest(persona).path("phrases")) {
            if (!kind.equals(phrase.path("kind").asText())
                    || !l.equals(phrase.path("lang").asText())
                    || !"neutral".equals(phrase.path("addressee").asText("neutral"))
                    || phrase.path("text").asText("").contains("{{")) continue;
            fit.add(phrase);
        }
        if (fit.isEmpty()) return Optional.empty();
        // Only the randomly chosen entry is checked on the classpath. If its file is rejected or
        // absent, the result is empty and the caller falls back to TTS.
        return file(persona, fit.get(ThreadLocalRandom.current().nextInt(fit.size())));
    }

    /** Whether there is a suitable recorded phrase. */
    public static boolean recorded(String persona, String kind, String lang) {
        // Runs the full pick, including the random choice and the file check.
        return pick(persona, kind, lang).isPresent();
    }

    private static Optional<String> file(String persona, JsonNode phrase) {
        String name = phrase.path("file").asText("");
        // Rejecting separators and ".." keeps the resolved path directly inside the persona's
        // folder.
        if (name.isBlank() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            return Optional.empty();
        }
        String path = "cards/" + persona + "/" + name;
        return new ClassPathResource(path).exists() ? Optional.of(path) : Optional.empty();
    }

    private static JsonNode manifest(String persona) {
        // computeIfAbsent also caches an unreadable or missing manifest as an empty object. That
        // persona then yields no phrases for the rest of the process.
        return MANIFESTS.computeIfAbsent(persona, p -> {
            try (InputStream in = new ClassPathResource("cards/" + p + "/manifest.json").getInputStream()) {
                return new ObjectMapper().readTree(in);
            } catch (Exception e) {
                return new ObjectMapper().createObjectNode();
            }
        });
    }
}
