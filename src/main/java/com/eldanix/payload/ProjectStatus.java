package com.eldanix.payload;

import lombok.Getter;

/**
 * Lifecycle state of a project, stored by name; the same states as ProjectSprintStatus.
 */
@Getter
public enum ProjectStatus {
    NONE(0),
    START(1),
    END(2);

    private final int value;

    ProjectStatus(int value) {
        this.value = value;
    }
}
