/*
 * The two states of an invite link, active or revoked.
 */
package com.eldanix.model;

public enum InviteLinkStatus {
    ACTIVE,
    REVOKED
}
