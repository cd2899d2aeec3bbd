package com.eldanix.ai.registry;

/**
 * Вызов модели на одной остановке очереди с готовым телом запроса.
 */
@FunctionalInterface
public interface HttpCall<T> {
    /**
     * Takes the JSON already built for this one stop.
     */
    HttpResult<T> run(Stop stop, String json) throws Exception;
}
