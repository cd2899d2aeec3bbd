package com.eldanix.config;

import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

/**
 * Простой ин-мемори лимитер запросов.
 *
 * <p>Для каждого ключа (пользователь или IP) хранит очередь меток времени запросов; если за
 * {@code windowSeconds} секунд их больше {@code limit}, запрос отвергается. Окно скользящее.
 * Фоновый поток раз в окно снимает устаревшие метки.</p>
 */
public class RateLimiter {

    @Getter
    private final int limit;
    private final int windowSeconds;
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> requestTimestamps =
            new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler;

    @Setter
    @Getter
    public static UUID deviceId;
    
    public RateLimiter() {
        // По умолчанию 400 запросов за 10 секунд
        this(400, 10);
    }

    public RateLimiter(int limit, int windowSeconds) {
        if (limit < 1) {
            throw new IllegalArgumentException("limit must be >= 1");
        }
        if (windowSeconds < 1) {
            throw new IllegalArgumentException("windowSeconds must be >= 1");
        }
        this.limit = limit;
        this.windowSeconds = windowSeconds;

        // Настроить фоновый зачистщик
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ratelimiter-evictor");
            t.setDaemon(true);
            return t;
        });
        // The first sweep runs after one window and then once every window. The daemon thread does
        // not keep the JVM alive.
        this.scheduler.scheduleAtFixedRate(this::evictOldEntries, windowSeconds, windowSeconds, TimeUnit.SECONDS);
    }

    /**
     * Учитывает запрос (добавляет метку, в том числе для отвергнутого) и проверяет лимит.
     *
     * @return {@code true}, если за окно набралось больше {@code limit} запросов
     */
    public boolean isRateLimited(String userIdOrIp) {
        long now = System.currentTimeMillis();
        // The mark is added before the check, so rejected requests also count and a client that
        // keeps retrying stays limited.
        ConcurrentLinkedQueue<Long> q = requestTimestamps.compute(userIdOrIp, (k, v) -> {
            ConcurrentLinkedQueue<Long> queue = v != null ? v : new ConcurrentLinkedQueue<>();
            queue.add(now);
            return queue;
        });
        evictOldEntriesForQueue(q, now);
        // With a limit of 400, the 401st request within the window is the first one rejected.
        return q.size() > limit;
    }

    /**
     * Через сколько секунд старейшая метка выйдет из окна — основа {@code Retry-After}.
     * Результат от 1 до {@code windowSeconds}; без меток — {@code windowSeconds}.
     */
    public int retryAfterSeconds(String userIdOrIp) {
        ConcurrentLinkedQueue<Long> q = requestTimestamps.get(userIdOrIp);
        Long oldest = q == null ? null : q.peek();
        if (oldest == null) {
            return windowSeconds;
        }
        long freeAt = oldest + TimeUnit.SECONDS.toMillis(windowSeconds);
        long waitMs = freeAt - System.currentTimeMillis();
        if (waitMs <= 0) {
            return 1;
        }
        // Rounds up to whole seconds and clamps to the range 1 to windowSeconds. Example: with a
        // 10 s window and an oldest mark 3.2 s old, waitMs is 6800 and (6800+999)/1000 gives 7.
        return (int) Math.min(windowSeconds, Math.max(1, (waitMs + 999) / 1_000));
    }

    /** Остановить фоновый зачистщик. */
    public void shutdown() {
        scheduler.shutdownNow();
    }

    private void evictOldEntries() {
        long now = System.currentTimeMillis();
        requestTimestamps.forEach((key, q) -> {
            evictOldEntriesForQueue(q, now);
            requestTimestamps.computeIfPresent(key, (k, v) -> v.isEmpty() ? null : v);
        });
    }

    /**
     * Снимает с головы очереди метки старше окна; метки лежат в порядке добавления.
     */
    private void evictOldEntriesForQueue(ConcurrentLinkedQueue<Long> q, long now) {
        long cutoff = now - TimeUnit.SECONDS.toMillis(windowSeconds);
        // Stops at the first mark inside the window, relying on insertion order. A mark exactly at
        // the cutoff is kept.
        for (Long head = q.peek(); head != null && head < cutoff; head = q.peek()) {
            q.remove(head);
        }
    }

    /**
     * IP клиента, определённый через {@link ClientIpResolver}.
     */
    public String getClientIp(HttpServletRequest request) {
        return ClientIpResolver.resolve(request);
    }
}
