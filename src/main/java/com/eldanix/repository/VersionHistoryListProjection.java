/*
 * Read-only view of one version history row, filled by alias from VersionHistoryRepository list
 * queries.
 */
package com.eldanix.repository;

import java.util.Date;
import java.util.UUID;

/** Projection for version history lists. */
public interface VersionHistoryListProjection {
    UUID getId();

    String getEntityType();

    UUID getEntityId();

    Long getVersionNumber();

    UUID getChangedBy();

    UUID getDeviceId();

    Date getChangedAt();

    String getOrigin();

    String getSnapshotJson();
}
