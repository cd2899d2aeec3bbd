/*
 * Contact relationship states; declaration order fixes each constant's ordinal.
 */
package com.eldanix.model;

public enum ContactStatus {
	ACCEPTED,
	PENDING,
	REQUESTED,
	REJECTED,
	BLOCKED
}
