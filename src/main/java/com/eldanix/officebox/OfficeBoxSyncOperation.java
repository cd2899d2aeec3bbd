package com.eldanix.officebox;

import com.eldanix.dto.ChangeLogEntryDTO;

import java.util.UUID;

/**
 * Operation exchanged between two office boxes.
 * <p>
 * The origin fields allow the destination to detect retries without applying
 * the same change twice.
 */
public record OfficeBoxSyncOperation(
        String originNodeId,
        String originOperationId,
        long cursorSeq,
        UUID actorUserId,
        String entityType,
        UUID entityId,
        String operation,
        String data,
        Long version,
        long timestamp) {

    ChangeLogEntryDTO toChange(UUID deviceId) {
        ChangeLogEntryDTO change = new ChangeLogEntryDTO();
        change.setEntityType(entityType);
        change.setEntityId(entityId);
        change.setUserId(actorUserId);
        change.setDeviceId(deviceId);
        change.setOperation(operation);
        change.setTimestamp(timestamp);
        change.setData(data);
        change.setVersion(version);
        // Node and operation ids are joined, e.g. node "a" and operation "7" give "a:7", so a
        // retried origin operation always carries the same client op id.
        change.setClientOpId(originNodeId + ":" + originOperationId);
        return change;
    }
}
