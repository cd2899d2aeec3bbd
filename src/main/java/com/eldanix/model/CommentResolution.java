/*
 * Outcome states for a comment, persisted by name in Comment.resolution.
 */
package com.eldanix.model;

public enum CommentResolution {
	NONE,
	ACCEPTED,
	REJECTED
}
