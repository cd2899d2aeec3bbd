package com.eldanix.forms.webhook;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Кэш форм без активных вебхуков: позволяет не ходить в БД на каждом ответе формы, у которой
 * вебхуков нет.
 *
 * <p>Читатель спрашивает {@link #knownEmpty} (без обращения к БД); на пустом результате диспетчер
 * вызывает {@link #rememberEmpty}, отметка живёт {@link #TTL}. {@link #forget} снимает отметку сразу.
 * Потолок 50к записей; при переполнении Caffeine вытесняет лишнее (худший случай — лишний запрос в БД).
 */
@Component
public class FormWebhookPresence {

    /** Столько живёт отметка «вебхуков нет»: новый хук будет замечен в пределах TTL. */
    static final Duration TTL = Duration.ofSeconds(30);

    /**
     * The value only marks presence. A hook created within 30 seconds of a negative lookup goes
     * unseen unless forget is called.
     */
    private final Cache<UUID, Boolean> none = Caffeine.newBuilder()
            .maximumSize(50_000)
            .expireAfterWrite(TTL)
            .build();

    /** Уверены, что на форме вебхуков нет (в пределах TTL). */
    public boolean knownEmpty(UUID formId) {
        // True means the dispatcher skips the database and sends nothing.
        return none.getIfPresent(formId) != null;
    }

    /** Увидели в БД, что активных вебхуков на форме нет, — отметку кладём на TTL. */
    public void rememberEmpty(UUID formId) {
        none.put(formId, Boolean.TRUE);
    }

    /** Снимает отметку — следующий ответ спросит БД. */
    public void forget(UUID formId) {
        none.invalidate(formId);
    }
}
