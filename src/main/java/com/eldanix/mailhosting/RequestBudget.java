package com.eldanix.mailhosting;

import java.time.Clock;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Скользящее окно запросов на ключ (IP, пользователь, адрес): не больше {@code max} за
 * {@code windowMs}. Держится в памяти узла.
 */
public class RequestBudget {

    private final int max;
    private final long windowMs;
    private final Clock clock;
    private final Map<String, Deque<Long>> taken = new ConcurrentHashMap<>();

    public RequestBudget(int max, long windowMs, Clock clock) {
        this.max = max;
        this.windowMs = windowMs;
        this.clock = clock;
    }

    /** Списывает запрос и отвечает true, если окно ключа ещё не исчерпано; отказ не списывается. */
    public boolean tryTake(String key) {
        long now = clock.millis();
        String k = key == null ? "" : key;
        boolean[] admitted = new boolean[1];
        taken.compute(k, (ignored, times) -> {
            Deque<Long> window = times == null ? new ArrayDeque<>() : times;
            while (!window.isEmpty() && window.peekFirst() <= now - windowMs) {
                window.pollFirst();
            }
            if (window.size() < max) {
                window.addLast(now);
                admitted[0] = true;
            }
            return window.isEmpty() ? null : window;
        });
        if (taken.size() > 10_000) {
            // Ключи с истёкшими окнами больше ничего не значат.
            taken.keySet().forEach(stale -> taken.computeIfPresent(stale, (ignored, times) -> {
                Long last = times.peekLast();
                return last == null || last <= now - windowMs ? null : times;
            }));
        }
        return admitted[0];
    }
}
