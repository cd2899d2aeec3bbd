package com.eldanix.ai;

import com.eldanix.config.ExternalConfig;
import com.eldanix.service.UserAiProfileService;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Единственная точка правила «чьим ключом ходить в AI».
 *
 * <p>Правило — приоритет:
 * <ol>
 *   <li>разовый ключ, переданный в запросе;</li>
 *   <li>свой ключ пользователя из профиля;</li>
 *   <li>системный ключ;</li>
 *   <li>пусто — вызывающий понимает это как «нет ключа».</li>
 * </ol>
 *
 * <p>Для провайдера {@code ollama} используется только системный ключ.
 */
@Component
@RequiredArgsConstructor
public class OpenAiKeyResolver {
    private final ExternalConfig externalConfig;
    private final UserAiProfileService userAiProfileService;

    /** Источник ключа, не его значение. */
    public enum Source { OVERRIDE, USER_PROFILE, SYSTEM }

    public record ResolvedKey(String apiKey, Source source) {}

    /**
     * Ключ по приоритету вместе с его источником. Пусто — ключа нет.
     */
    public Optional<ResolvedKey> resolveDetailed(UUID userId, String overrideApiKey) {
        // The provider is compared exactly, so "Ollama" takes the normal priority path.
        if ("ollama".equals(externalConfig.getAiProvider())) {
            /* Для ollama ни разовый ключ, ни ключ из профиля не используются. */
            String systemKey = externalConfig.getResolvedAiApiKey();
            // Under ollama the system key is returned untrimmed. On the path below it is trimmed.
            return (systemKey == null || systemKey.isBlank())
                ? Optional.empty() : Optional.of(new ResolvedKey(systemKey, Source.SYSTEM));
        }
        /* null и пробелы считаются отсутствием разового ключа. */
        String override = overrideApiKey == null ? "" : overrideApiKey.trim();
        // The one-off key is returned trimmed.
        if (!override.isBlank()) return Optional.of(new ResolvedKey(override, Source.OVERRIDE));
        Optional<String> own = userAiProfileService.findUserOpenAiKey(userId);
        // Any present profile key wins over the system key. Its value is not checked for blank
        // here.
        if (own.isPresent()) return Optional.of(new ResolvedKey(own.get(), Source.USER_PROFILE));
        String systemKey = externalConfig.getResolvedAiApiKey() == null
            ? "" : externalConfig.getResolvedAiApiKey().trim();
        if (!systemKey.isBlank()) return Optional.of(new ResolvedKey(systemKey, Source.SYSTEM));
        return Optional.empty();
    }

    public Optional<String> resolve(UUID userId, String overrideApiKey) {
        return resolveDetailed(userId, overrideApiKey).map(ResolvedKey::apiKey);
    }

    /**
     * Есть ли хоть какой-то ключ по правилу {@link #resolveDetailed}.
     */
    public boolean hasAnyKey(UUID userId, String overrideApiKey) {
        // Goes through the full priority, so it may query the user profile service.
        return resolveDetailed(userId, overrideApiKey).isPresent();
    }

    /**
     * Передан ли непустой разовый ключ.
     */
    public boolean isOverrideProvided(String overrideApiKey) {
        return overrideApiKey != null && !overrideApiKey.trim().isBlank();
    }

    /**
     * Настроен ли непустой системный ключ.
     */
    public boolean isSystemKeyConfigured() {
        String systemKey = externalConfig.getResolvedAiApiKey();
        return systemKey != null && !systemKey.trim().isBlank();
    }
}
