package com.eldanix.model;

/**
 * Cycle de vie d'une demande d'accès à un salon.
 */
public enum JoinRequestStatus {
	/**
	 * Appending new constants keeps the existing ordinal positions unchanged.
	 */
	PENDING,
	ACCEPTED,
	REJECTED,
	EXPIRED,
	CANCELLED,
}
