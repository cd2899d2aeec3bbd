package com.eldanix.guesttemplates;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The persona sidecar of a template ({@code <slug>.persona.json}): the assistant's name, its
 * default locale and the reference text it answers from.
 */
public record GuestTemplatePersona(String name, String locale, String context) {

    /** Longest accepted reference text. */
    static final int MAX_CONTEXT = 20_000;

    /** The persona of a sidecar document, or empty when a field is missing or out of bounds. */
    public static Optional<GuestTemplatePersona> parse(JsonNode node) {
        if (node == null || !node.isObject()) return Optional.empty();
        String name = text(node, "name");
        String locale = text(node, "locale");
        String context = text(node, "context");
        if (name == null || name.length() > 80 || context == null || context.length() > MAX_CONTEXT) {
            return Optional.empty();
        }
        if (locale == null) locale = "en";
        if (!locale.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?")) return Optional.empty();
        return Optional.of(new GuestTemplatePersona(name, locale, context));
    }

    /** The public part of the persona for template JSON; the reference text stays on the server. */
    public Map<String, Object> toJson() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", name);
        out.put("locale", locale);
        return out;
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        if (v == null || !v.isTextual()) return null;
        String s = v.asText().strip();
        return s.isEmpty() ? null : s;
    }
}
