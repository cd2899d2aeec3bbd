/*
 * Integer-coded sprint type in which DEFAULT and MAIN share code 1.
 */
package com.eldanix.payload;

import lombok.Getter;

@Getter
public enum ProjectSprintType {
    BACKLOG(0),
    DEFAULT(1),
    MAIN(1);

    private final int value;

    ProjectSprintType(int value) {
        this.value = value;
    }

    /**
     * Scans in declaration order, so code 1 returns DEFAULT, not MAIN; unknown codes such as 5
     * also return DEFAULT.
     */
    public static ProjectSprintType fromValue(int value) {
        for (ProjectSprintType type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return DEFAULT; // default fallback
    }


}
