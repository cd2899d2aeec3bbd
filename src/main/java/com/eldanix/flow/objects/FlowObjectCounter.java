package com.eldanix.flow.objects;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Подсчёт объектов вида {@link #kind()} на узле схемы. Один бин = один вид;
 * новый вид объектов добавляется новым счётчиком с нужным {@code kind}.
 * {@code state} приходит из {@code objectBinding.state} узла.
 */
public interface FlowObjectCounter {

    /** Вид объектов, который считает этот счётчик. */
    String kind();

    /**
     * Считает объекты вида в окне подсчёта.
     *
     * @param workspaceId workspace схемы
     * @param state       {@code objectBinding.state} узла
     * @param from,to     окно подсчёта
     */
    long count(UUID workspaceId, String state, Instant from, Instant to);

    /** Состояния этого вида. */
    List<String> states();
}
