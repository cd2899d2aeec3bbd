package com.eldanix.ai.registry;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Возможности ссылки-провайдера. Набор, нужный фиче, — {@link AiFeature#capabilitiesOf()}.
 */
public enum AiCapability {

    /** Диалог: текст на вход — текст на выход. */
    CHAT,
    /** Function calling — вызов инструментов. */
    TOOLS,
    /** Распознавание речи. */
    TRANSCRIPTION,
    /** Эмбеддинги. */
    EMBEDDINGS,
    /** Модель с шагом рассуждения. */
    REASONING;

    /** Разбор списка возможностей, хранимого через запятую. Нераспознанное имя тихо пропускается;
     *  пустой или отсутствующий список даёт пустой набор. */
    public static Set<AiCapability> parse(String stored) {
        // LinkedHashSet keeps the stored order and drops repeats, so " chat, TOOLS ,chat" parses
        // to [CHAT, TOOLS].
        Set<AiCapability> result = new LinkedHashSet<>();
        if (stored == null || stored.isBlank()) {
            return result;
        }
        for (String token : stored.split(",")) {
            String name = token.trim().toUpperCase(Locale.ROOT);
            Arrays.stream(values()).filter(c -> c.name().equals(name)).forEach(result::add);
        }
        return result;
    }

    /** Набор возможностей в формат хранения, обратный {@link #parse}. Пустой набор кодируется как
     *  {@link #CHAT}. */
    public static String join(Set<AiCapability> capabilities) {
        if (capabilities == null || capabilities.isEmpty()) {
            // An empty set is stored as "CHAT", so parse(join(empty set)) returns {CHAT}, not an
            // empty set.
            return CHAT.name();
        }
        return capabilities.stream().map(AiCapability::name).collect(Collectors.joining(","));
    }
}
