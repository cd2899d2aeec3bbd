package com.eldanix.payload;

/**
 * Milestone lifecycle status. Serialized by its plain enum names.
 */
public enum MilestoneStatus {

    /**
     * The constant names are the wire values, so renaming one changes the serialized form.
     */
    NOT_STARTED,
    IN_PROGRESS,
    IN_REVIEW,
    DONE,
    BLOCKED
}
