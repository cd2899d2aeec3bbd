/*
 * Gives each project flag an integer code and converts codes back to constants.
 */
package com.eldanix.payload;

public enum ProjectFlags {
    DEFAULT(0),
    USE_CUSTOM_STATUS(1);

    private final int value;

    ProjectFlags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans values() for a matching code; an unknown code such as 2 throws
     * IllegalArgumentException instead of returning a default.
     */
    public static ProjectFlags fromValue(int value) {
        for (ProjectFlags flag : ProjectFlags.values()) {
            if (flag.getValue() == value) {
                return flag;
            }
        }
        throw new IllegalArgumentException("Invalid ProjectFlags value: " + value);
    }

}
