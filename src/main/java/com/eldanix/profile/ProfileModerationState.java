/*
 * Three moderation states with no behavior attached to them.
 */
package com.eldanix.profile;

public enum ProfileModerationState {
    PENDING,
    APPROVED,
    REJECTED
}
