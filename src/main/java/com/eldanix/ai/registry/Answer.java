package com.eldanix.ai.registry;

/**
 * Результат вызова вместе с остановкой, которая ответила, и запрошенной моделью.
 */
public record Answer<T>(T value, Stop answered, String requestedModelId) {
}
