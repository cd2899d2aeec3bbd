/*
 * Pairs each milestone health constant with the snake_case string used on the wire.
 */
package com.eldanix.payload;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Milestone health flag. Wire values are snake_case.
 */
public enum MilestoneHealth {

    ON_TRACK("on_track"),
    AT_RISK("at_risk"),
    DELAYED("delayed");

    private final String wireValue;

    MilestoneHealth(String wireValue) {
        this.wireValue = wireValue;
    }

    @JsonValue
    public String getWireValue() {
        return wireValue;
    }
}
