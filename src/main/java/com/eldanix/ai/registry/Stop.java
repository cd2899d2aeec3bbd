package com.eldanix.ai.registry;

import java.util.List;

/**
 * Одна остановка очереди: подключение, модель, адрес и ключ.
 */
public record Stop(AiProvider provider, AiModel model, String url, String apiKey) {

    /** Известные пути эндпоинтов, которые срезаются с адреса перед добавлением нового пути. */
    private static final List<String> ENDPOINTS = List.of("/chat/completions", "/responses",
            "/audio/transcriptions", "/embeddings", "/completions");

    public String modelId() {
        return model == null ? null : model.getModelId();
    }

    /**
     * Нормализованная база адреса + путь. Срезаются завершающие слеши и один известный эндпоинт.
     */
    public String endpoint(String path) {
        String base = url == null ? "" : url.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // Only the first match is cut. "/chat/completions" comes before "/completions", so
        // ".../v1/chat/completions" becomes ".../v1", not ".../v1/chat".
        for (String known : ENDPOINTS) {
            if (base.endsWith(known)) {
                base = base.substring(0, base.length() - known.length());
                break;
            }
        }
        // A null url yields just the path. The path is expected to start with "/".
        return base + path;
    }

    public String chatUrl() {
        return endpoint("/chat/completions");
    }
}
