package com.eldanix.model;

/**
 * How a member came into a group: added by hand, or mirrored from workspace membership.
 */
public enum GroupMembershipSource {
    MANUAL,
    WORKSPACE_SYNC
}
