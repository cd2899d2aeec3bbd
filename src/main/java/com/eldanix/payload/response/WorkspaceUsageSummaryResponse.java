/*
 * Immutable record reporting a workspace's storage and member usage against its limits, each
 * storage figure given in both bytes and kilobytes.
 */
package com.eldanix.payload.response;

public record WorkspaceUsageSummaryResponse(
        String workspaceId,
        String plan,
        long storageUsedBytes,
        long storageLimitBytes,
        long storageAvailableBytes,
        long storageUsedKb,
        long storageLimitKb,
        long storageAvailableKb,
        int membersUsed,
        int membersLimit,
        int membersAvailable,
        String storageLimitSource,
        String memberLimitSource) {
}
