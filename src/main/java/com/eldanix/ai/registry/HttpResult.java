package com.eldanix.ai.registry;

/**
 * Что вернул клиент: HTTP-статус и разобранное значение.
 */
public record HttpResult<T>(int status, T value) {
}
