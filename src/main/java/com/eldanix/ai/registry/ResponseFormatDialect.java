package com.eldanix.ai.registry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.util.Locale;

/**
 * Переводит {@code response_format} из формата OpenAI в диалект GigaChat.
 *
 * <p>GigaChat ждёт плоскую форму {@code {"type":"json_schema","schema":{…}}} без вложенного
 * {@code json_schema}; {@code json_object} из запроса убирается.
 */
public final class ResponseFormatDialect {

    private static final String FIELD = "response_format";

    private ResponseFormatDialect() {
    }

    /** Адаптирует {@code response_format}, беря модель из поля {@code model} запроса. */
    public static void adapt(ObjectNode request, String url) {
        if (request == null) {
            return;
        }
        JsonNode model = request.get("model");
        // A missing or non-text model gives null, so only the URL decides the dialect.
        adapt(request, model != null && model.isTextual() ? model.asText() : null, url);
    }

    /** То же, но модель передаётся явно. */
    public static void adapt(ObjectNode request, String modelId, String url) {
        if (request == null || !isGigaChat(modelId, url)) {
            return;
        }
        JsonNode format = request.get(FIELD);
        if (format == null || !format.isObject()) {
            return;
        }
        // A missing type gives "", so neither branch matches and the format is kept.
        String type = format.path("type").asText("");
        if ("json_object".equals(type)) {
            // The request is then sent with no response_format at all.
            request.remove(FIELD);
            return;
        }
        JsonNode jsonSchema = format.get("json_schema");
        // Any other type, or json_schema without a nested object, is left unchanged.
        if ("json_schema".equals(type) && jsonSchema != null && jsonSchema.isObject()) {
            // Плоская форма: {"type":"json_schema","schema":{…},"strict":…}.
            ObjectNode giga = request.objectNode();
            giga.put("type", "json_schema");
            if (jsonSchema.has("schema")) {
                giga.set("schema", jsonSchema.get("schema"));
            }
            if (jsonSchema.has("strict")) {
                giga.set("strict", jsonSchema.get("strict"));
            }
            request.set(FIELD, giga);
        }
    }

    /**
     * GigaChat ли это: модель начинается с {@code gigachat} (без учёта регистра)
     * или хост адреса содержит {@code giga}.
     */
    public static boolean isGigaChat(String modelId, String url) {
        // For example, " GigaChat-Pro" matches, but "my-gigachat" does not.
        if (modelId != null && modelId.trim().toLowerCase(Locale.ROOT).startsWith("gigachat")) {
            return true;
        }
        String host = host(url);
        // The host must contain the substring anywhere. A URL without a scheme has a null host and
        // never matches.
        return host != null && host.toLowerCase(Locale.ROOT).contains("giga");
    }

    private static String host(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            return URI.create(url.trim()).getHost();
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
