/*
 * Assigns each project type an integer code.
 */
package com.eldanix.payload;

import lombok.Getter;

@Getter
public enum ProjectType {
    MAIN(0),
    USER(1),
    FOREIGN_MAIN(2),
    /**
     * Shifted codes: 1 << 2 is 4 and 2 << 2 is 8.
     */
    SUB_PROJECT(1 << 2),
    SPRINT(2 << 2);

    private final int value;

    ProjectType(int value) {
        this.value = value;
    }
}
