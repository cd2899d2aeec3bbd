/*
 * Enumerates the two kinds a video edit clip can be.
 */
package com.eldanix.model.editlist;

public enum VideoEditClipKind {
    SHORT,
    MOMENT
}
