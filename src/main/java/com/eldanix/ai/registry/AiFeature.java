package com.eldanix.ai.registry;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * AI-фича — единица учёта вызовов шлюза. Каждая фича требует свой набор возможностей провайдера.
 */
public enum AiFeature {

    /** Ассистент: диалог и вызов инструментов. */
    ASSISTANT(Set.of(AiCapability.CHAT, AiCapability.TOOLS)),
    /**
     * These features need chat only. Tools are required by ASSISTANT alone.
     */
    SMART_PASTE(Set.of(AiCapability.CHAT)),
    EDITOR(Set.of(AiCapability.CHAT)),
    PROMPT(Set.of(AiCapability.CHAT)),
    FLOW(Set.of(AiCapability.CHAT)),
    PODCAST(Set.of(AiCapability.CHAT)),
    WIZARD(Set.of(AiCapability.CHAT)),
    PERSON_SEARCH(Set.of(AiCapability.CHAT)),
    MEETING_ANALYSIS(Set.of(AiCapability.CHAT)),
    CARE_DIARY(Set.of(AiCapability.CHAT)),
    CARDS_SKILLS(Set.of(AiCapability.CHAT)),
    TRANSCRIPTION(Set.of(AiCapability.TRANSCRIPTION)),
    EMBEDDINGS(Set.of(AiCapability.EMBEDDINGS));

    private final Set<AiCapability> capabilities;

    AiFeature(Set<AiCapability> capabilities) {
        this.capabilities = capabilities;
    }

    /** Возможности, без которых эту фичу не пускают к ссылке-провайдеру. */
    public Set<AiCapability> capabilitiesOf() {
        // The set comes from Set.of and cannot be modified by callers.
        return capabilities;
    }

    /**
     * Разбор имени в фичу без учёта регистра и пробелов по краям. Пустое или нераспознанное
     * имя даёт пустой результат.
     */
    public static Optional<AiFeature> of(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        // Locale.ROOT keeps upper-casing independent of the default locale. " smart_paste "
        // matches SMART_PASTE, but "smart-paste" does not.
        String wanted = name.trim().toUpperCase(Locale.ROOT);
        for (AiFeature feature : values()) {
            if (feature.name().equals(wanted)) {
                return Optional.of(feature);
            }
        }
        return Optional.empty();
    }
}
