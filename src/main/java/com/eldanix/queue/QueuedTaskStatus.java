package com.eldanix.queue;

/**
 * Statuses are saved with name(), so renaming a constant changes the stored values.
 */
public enum QueuedTaskStatus {
    PENDING,
    RUNNING,
    DONE,
    // Исчерпаны попытки. Полезная нагрузка никуда не делась — задачу можно
    // вернуть в очередь через revive.
    DEAD,
    CANCELLED
}
