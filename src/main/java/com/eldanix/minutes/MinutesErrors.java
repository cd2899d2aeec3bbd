package com.eldanix.minutes;

/**
 * Stable error codes for the minutes flow.
 */
public final class MinutesErrors {

    /** The caller has too many runs. */
    public static final String LIMIT_USER = "MINUTES_LIMIT_USER";

    /** The node has too many runs. */
    public static final String LIMIT_NODE = "MINUTES_LIMIT_NODE";

    /** The recording is too long. */
    public static final String TOO_LONG = "MINUTES_TOO_LONG";

    /** AI analysis is not available. */
    public static final String AI_DISABLED = "MINUTES_AI_DISABLED";

    /** The recording produced no text. */
    public static final String NO_SPEECH = "MINUTES_NO_SPEECH";

    /** The recording has not been uploaded. */
    public static final String NOT_UPLOADED = "MINUTES_NOT_UPLOADED";

    /** The file cannot be used. */
    public static final String BAD_FILE = "MINUTES_BAD_FILE";

    /** The item does not exist. */
    public static final String NOT_FOUND = "MINUTES_NOT_FOUND";

    /** The member may not access this item. */
    public static final String FORBIDDEN = "MINUTES_FORBIDDEN";

    /** The user's disk is missing or unusable. */
    public static final String NO_DISK = "MINUTES_NO_DISK";

    /** Transcription failed. */
    public static final String TRANSCRIPTION_FAILED = "MINUTES_TRANSCRIPTION_FAILED";

    /** Analysis failed. */
    public static final String ANALYSIS_FAILED = "MINUTES_ANALYSIS_FAILED";

    /** The results could not be written. */
    public static final String WRITE_FAILED = "MINUTES_WRITE_FAILED";

    /** The run was interrupted. */
    public static final String INTERRUPTED = "MINUTES_INTERRUPTED";

    /**
     * This class only holds constants and is never instantiated. The strings are the codes clients
     * receive, so changing a value breaks anything that matches on it.
     */
    private MinutesErrors() {}
}
