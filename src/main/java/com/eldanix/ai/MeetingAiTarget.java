package com.eldanix.ai;

import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiRouter;
import com.eldanix.ai.registry.Route;
import com.eldanix.ai.registry.Stop;
import com.eldanix.config.ExternalConfig;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Куда Layers шлёт встречу: OpenAI-совместимый URL + модель + ключ.
 *
 * <p>Если есть {@link AiRouter} и он даёт маршрут под {@code MEETING_ANALYSIS},
 * встреча идёт туда. Иначе — старые настройки ({@link ExternalConfig} + {@link OpenAiKeyResolver}).
 */
@Component
public class MeetingAiTarget {

    public record Target(String url, String model, String apiKey) {
    }

    private final ExternalConfig config;
    private final OpenAiKeyResolver keys;
    /**
     * May be null. Then stop() always returns null and every call takes the legacy path.
     */
    private final AiRouter router;

    public MeetingAiTarget(ExternalConfig config, OpenAiKeyResolver keys,
                           @Autowired(required = false) AiRouter router) {
        this.config = config;
        this.keys = keys;
        this.router = router;
    }

    /**
     * Разрешить цель встречи. {@link AiRouter} может отсутствовать — тогда уходим в legacy.
     */
    public Optional<Target> resolve(UUID ownerId) {
        Stop stop = stop();
        if (stop != null) {
            /* Свой ключ пользователя в приоритете, иначе ключ провайдера из маршрута. */
            String key = ownKeyFor(stop, ownerId);
            // A blank own key falls back to the route key. If both are blank the result is empty,
            // and there is no fall back to legacy.
            if (key == null || key.isBlank()) key = stop.apiKey();
            return (key == null || key.isBlank()) ? Optional.empty()
                    : Optional.of(new Target(stop.chatUrl(), stop.modelId(), key));
        }
        return legacy(config, keys, ownerId);
    }

    /**
     * Цель, только если маршрут ведёт не к legacy-провайдеру; иначе пусто.
     */
    public Optional<Target> registryTarget(UUID ownerId) {
        Stop stop = stop();
        // A route that leads to the legacy provider gives empty here. Otherwise resolve() asks the
        // router a second time.
        if (stop == null || AiRouter.LEGACY_PROVIDER_ID.equals(stop.provider().getId())) return Optional.empty();
        return resolve(ownerId);
    }

    /**
     * Цель через {@code target}, если он есть, иначе — legacy-разрешение.
     */
    public static Optional<Target> of(MeetingAiTarget target, ExternalConfig config,
                                      OpenAiKeyResolver keys, UUID ownerId) {
        // Lets callers without the bean still get the legacy target.
        return target != null ? target.resolve(ownerId) : legacy(config, keys, ownerId);
    }

    /** Старый путь: системный AI-конфиг + ключ от {@link OpenAiKeyResolver}. */
    private static Optional<Target> legacy(ExternalConfig config, OpenAiKeyResolver keys, UUID ownerId) {
        // Null config or keys give empty rather than an exception.
        if (config == null || keys == null) return Optional.empty();
        // The one-off key is null here, so only the profile or system key can apply.
        return keys.resolveDetailed(ownerId, null)
                .map(OpenAiKeyResolver.ResolvedKey::apiKey)
                .filter(k -> !k.isBlank())
                .map(k -> new Target(config.getResolvedAiUrl(), config.getModelFor("meeting"), k));
    }

    /** Первая остановка маршрута для анализа встречи, или {@code null}, чтобы уйти в legacy. */
    private Stop stop() {
        if (router == null) return null;
        try {
            Route route = router.resolve(AiFeature.MEETING_ANALYSIS,
                    config == null ? null : config.getModelFor("meeting"));
            // Only the first stop is used. An empty route goes to legacy.
            return route.stops().isEmpty() ? null : route.stops().getFirst();
        } catch (RuntimeException e) {
            /* маршрут недоступен — уходим в legacy */
            return null;
        }
    }

    /** Несистемный ключ пользователя для провайдера типа openai, или {@code null}. */
    private String ownKeyFor(Stop stop, UUID ownerId) {
        // Only for providers of type "openai". SYSTEM keys are skipped so the route's own provider
        // key wins over the system key.
        if (keys == null || !"openai".equals(stop.provider().getType())) return null;
        return keys.resolveDetailed(ownerId, null)
                .filter(rk -> rk.source() != OpenAiKeyResolver.Source.SYSTEM)
                .map(OpenAiKeyResolver.ResolvedKey::apiKey)
                .orElse(null);
    }
}
