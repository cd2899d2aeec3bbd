package com.eldanix.network.moderation;

/** The owner's verdict on a remote node, stored by name in {@code network_node_moderation.status}. */
public enum ModerationStatus {
    ACTIVE,
    SUSPENDED,
    BLOCKED
}
