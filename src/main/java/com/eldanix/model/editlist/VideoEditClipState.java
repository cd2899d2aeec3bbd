/*
 * Enumerates the four states a video edit clip can be in.
 */
package com.eldanix.model.editlist;

public enum VideoEditClipState {
    DRAFT,
    RENDERING,
    READY,
    FAILED
}
