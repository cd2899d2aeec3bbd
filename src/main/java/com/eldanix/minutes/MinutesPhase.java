package com.eldanix.minutes;

/**
 * Where a run is.
 */
public enum MinutesPhase {

    /** Queued for a worker. */
    QUEUED,

    /** The recording is being transcribed. */
    TRANSCRIBING,

    /** The text is being analyzed. */
    ANALYZING,

    /** The results are being written. */
    WRITING,

    /** Finished. Terminal. */
    DONE,

    /** Failed. Terminal. */
    FAILED,

    /** Refused by a limit. */
    LIMIT;

    /** The run is still in progress. */
    boolean active() {
        // Only the four working phases count as active. DONE, FAILED and LIMIT do not.
        return this == QUEUED || this == TRANSCRIBING || this == ANALYZING || this == WRITING;
    }
}
