package com.eldanix.ai.registry;

/** Подсервис узла и его состояние. */
public record Link(String id, String state, String reason) {

    /**
     * These hold the same strings as the FeatureState codes but are declared separately.
     */
    public static final String STATE_READY = "READY";
    public static final String STATE_NOT_READY = "NOT_READY";
}
