package com.eldanix.ai.registry;

/**
 * Состояние функции: код состояния, причина и вкладка, где это можно исправить.
 */
public record FeatureState(String state, String reason, String fixTab) {

    /**
     * States are plain string codes. Compare them with equals, not identity.
     */
    public static final String READY = "READY";
    public static final String NOT_READY = "NOT_READY";
    /** Функция выключена на узле. */
    public static final String DISABLED_ON_NODE = "DISABLED_ON_NODE";
    /** Функция выключена на рабочем месте. */
    public static final String DISABLED_IN_WORKSPACE = "DISABLED_IN_WORKSPACE";

    /**
     * A ready state carries no reason and no fix tab; both are null.
     */
    public static FeatureState ready() {
        return new FeatureState(READY, null, null);
    }
}
