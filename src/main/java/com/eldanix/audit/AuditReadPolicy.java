/*
 * Enumerates two workspace-level roles, admin and viewer, as read policies.
 */
package com.eldanix.audit;

public enum AuditReadPolicy {
    WORKSPACE_ADMIN,
    WORKSPACE_VIEWER
}
