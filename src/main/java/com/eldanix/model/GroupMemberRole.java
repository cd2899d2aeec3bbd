/*
 * Roles of a group member, saved by name in livekit_group_members.role.
 */
package com.eldanix.model;

public enum GroupMemberRole {
    OWNER,
    ADMIN,
    MEMBER
}
