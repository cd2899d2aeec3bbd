package com.eldanix.ai.registry;

import java.util.List;
import java.util.UUID;

/**
 * Очередь остановок для одного вызова и модель, по которой считается расход.
 */
public record Route(List<Stop> stops, String chargedModelId, UUID chargedModelRowId) {

    /** Без строки справочника для модели расхода. */
    public Route(List<Stop> stops, String chargedModelId) {
        // The row id is left null.
        this(stops, chargedModelId, null);
    }
}
