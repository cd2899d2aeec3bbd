/*
 * States of a group invitation, saved by name in its status column.
 */
package com.eldanix.model;

public enum GroupInvitationStatus {
    PENDING,
    ACCEPTED,
    EXPIRED
}
