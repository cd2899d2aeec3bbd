package com.eldanix.ai.registry;

/**
 * Собирает тело запроса в JSON.
 */
@FunctionalInterface
public interface CallBody {
    /**
     * Declared to throw Exception, so building the body may fail.
     */
    String json() throws Exception;
}
