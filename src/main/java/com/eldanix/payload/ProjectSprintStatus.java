/*
 * Integer-coded sprint status with a lookup that accepts any integer.
 */
package com.eldanix.payload;

import lombok.Getter;

@Getter
public enum ProjectSprintStatus {
    NONE(0),
    START(1),
    END(2);

    private final int value;

    ProjectSprintStatus(int value) {
        this.value = value;
    }

    /**
     * Unknown codes fall back to NONE instead of throwing, so fromValue(7) returns NONE.
     */
    public static ProjectSprintStatus fromValue(int value) {
        for (ProjectSprintStatus status : values()) {
            if (status.getValue() == value) {
                return status;
            }
        }
        return NONE;
    }

}
