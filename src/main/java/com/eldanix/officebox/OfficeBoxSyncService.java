/*
 * Records each sequenced, shareable change of this node as an office-box sync operation and lets
 * peers read and push such operations. capture listens for audit mutation events and stores a row
 * keyed by origin node and operation id with a captured sequence; changes pages those rows by
 * sequence, and cursor reports their sequence range. push applies a peer's operations through
 * SyncServerService under the peer's origin, held in OfficeBoxSyncContext, so any row capture
 * writes on that thread during the apply keeps the peer's ids, and it skips any origin already
 * recorded. The origin pair thus lets a change travel between boxes without being applied twice.
 */
package com.eldanix.officebox;

import com.eldanix.audit.AuditMutationEvent;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.service.ChangeLogSeqService;
import com.eldanix.service.ExternalLargeTextStorageService;
import com.eldanix.service.SyncServerService;
import com.eldanix.sync.SyncManagerService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.event.EventListener;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@ConditionalOnProperty(prefix = "layers.office-box.sync", name = "enabled", havingValue = "true")
public class OfficeBoxSyncService {

    private final OfficeBoxSyncProperties properties;
    private final JdbcTemplate jdbcTemplate;
    private final SyncServerService syncServerService;
    private final SyncManagerService syncManagerService;
    private final ExternalLargeTextStorageService externalLargeTextStorageService;
    private final ChangeLogSeqService changeLogSeqService;

    public OfficeBoxSyncService(OfficeBoxSyncProperties properties,
                                JdbcTemplate jdbcTemplate,
                                SyncServerService syncServerService,
                                SyncManagerService syncManagerService,
                                ExternalLargeTextStorageService externalLargeTextStorageService,
                                ChangeLogSeqService changeLogSeqService) {
        // Validating here makes a bad enabled configuration fail creation of this bean.
        properties.validateEnabledConfiguration();
        this.properties = properties;
        this.jdbcTemplate = jdbcTemplate;
        this.syncServerService = syncServerService;
        this.syncManagerService = syncManagerService;
        this.externalLargeTextStorageService = externalLargeTextStorageService;
        this.changeLogSeqService = changeLogSeqService;
    }

    /**
     * maxSeq and minSeq bound the captured sequences of the stored rows.
     */
    public record Cursor(String nodeId, long maxSeq, long minSeq) {
    }

    public record PushResult(int accepted, int duplicates) {
    }

    public Cursor cursor() {
        // COALESCE gives 0 on an empty table, so a node with no rows reports 0 and 0.
        Long min = jdbcTemplate.queryForObject(
                "SELECT COALESCE(MIN(captured_seq), 0) FROM office_box_sync_operation",
                Long.class);
        Long max = jdbcTemplate.queryForObject(
                "SELECT COALESCE(MAX(captured_seq), 0) FROM office_box_sync_operation",
                Long.class);
        return new Cursor(properties.getNodeId(), max == null ? 0L : max,
                min == null ? 0L : min);
    }

    public List<OfficeBoxSyncOperation> changes(long afterSeq, int limit) {
        // Clamps the page size: with the default maximum of 200, limit 0 becomes 1 and limit 5000
        // becomes 200; a negative afterSeq is treated as 0.
        int safeLimit = Math.min(Math.max(limit, 1), properties.getMaxBatchSize());
        // id breaks ties between rows with the same captured_seq, so the order is stable.
        return jdbcTemplate.query(
                """
                SELECT origin_node_id, origin_operation_id, captured_seq, actor_user_id,
                       entity_type, entity_id, operation, data, entity_version, occurred_at
                FROM office_box_sync_operation
                WHERE captured_seq > ?
                ORDER BY captured_seq ASC, id ASC
                LIMIT ?
                """,
                (rs, rowNum) -> new OfficeBoxSyncOperation(
                        rs.getString("origin_node_id"),
                        rs.getString("origin_operation_id"),
                        rs.getLong("captured_seq"),
                        parseUuid(rs.getString("actor_user_id")),
                        rs.getString("entity_type"),
                        UUID.fromString(rs.getString("entity_id")),
                        rs.getString("operation"),
                        rs.getString("data"),
                        rs.getObject("entity_version") == null ? null : rs.getLong("entity_version"),
                        rs.getLong("occurred_at")),
                Math.max(0L, afterSeq),
                safeLimit);
    }

    /**
     * synchronized serializes pushes within this instance, so two batches cannot both find the
     * same origin absent and both apply it; the transaction covers the whole batch.
     */
    @Transactional
    public synchronized PushResult push(List<OfficeBoxSyncOperation> operations) {
        // A null body counts as empty and returns 0 accepted and 0 duplicates.
        List<OfficeBoxSyncOperation> safe = operations == null ? List.of() : operations;
        // The size check runs before anything is applied, so an oversized batch changes nothing.
        if (safe.size() > properties.getMaxBatchSize()) {
            throw new IllegalArgumentException("office-box sync batch is too large");
        }
        int accepted = 0;
        int duplicates = 0;
        for (OfficeBoxSyncOperation operation : safe) {
            // An incomplete operation throws and ends the batch; as the exception is unchecked,
            // the transaction rolls back the operations already applied from it.
            validate(operation);
            // Origins already recorded, whether captured here or stored by an earlier push, are
            // counted as duplicates and not applied again.
            if (exists(operation.originNodeId(), operation.originOperationId())) {
                duplicates++;
                continue;
            }
            // Each peer node maps to one fixed device id, derived from its node id.
            UUID deviceId = peerDeviceId(operation.originNodeId());
            OfficeBoxSyncContext.Origin origin = new OfficeBoxSyncContext.Origin(
                    operation.originNodeId(), operation.originOperationId());
            try {
                // Applying inside withOrigin makes capture, if run on this thread for the
                // resulting change, store the peer's node and operation ids instead of this
                // node's.
                OfficeBoxSyncContext.withOrigin(origin, () -> {
                    try {
                        syncServerService.applyChangesFromClient(
                                new ArrayList<>(List.of(operation.toChange(deviceId))),
                                operation.actorUserId(),
                                deviceId);
                        return null;
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        // Checked exceptions are wrapped because Supplier.get cannot throw them;
                        // unchecked ones pass through unchanged.
                        throw new IllegalStateException("office-box operation apply failed", e);
                    }
                });
            } catch (DuplicateKeyException duplicate) {
                // A unique-key clash during the apply is counted as a duplicate and the loop moves
                // on.
                duplicates++;
                continue;
            }
            // Applying the change may not have been captured; record the
            // operation so it is still forwarded under its origin id.
            if (!exists(operation.originNodeId(), operation.originOperationId())) {
                // A fresh change-log number, so a peer that has already read up to the current
                // maximum still gets the row.
                store(operation, changeLogSeqService.nextSeq());
            }
            // Counted whether the row came from capture or from the store above.
            accepted++;
        }
        return new PushResult(accepted, duplicates);
    }

    @EventListener
    public void capture(AuditMutationEvent event) {
        ChangeLogEntry entry = event.getEntry();
        // Entries with no sequence or marked local-only are not shared with peers.
        if (entry == null || entry.isLocalOnly() || entry.getSeq() == null) {
            return;
        }
        // With no origin set, the change started here, so this node's id and the change-log entry
        // id become the origin pair.
        OfficeBoxSyncContext.Origin inherited = OfficeBoxSyncContext.currentOrigin();
        String originNodeId = inherited == null ? properties.getNodeId() : inherited.nodeId();
        String originOperationId = inherited == null ? entry.getId().toString() : inherited.operationId();
        String data = externalLargeTextStorageService.resolveIfExternal(entry.getData());
        // A missing timestamp is replaced by the current time in milliseconds.
        OfficeBoxSyncOperation operation = new OfficeBoxSyncOperation(
                originNodeId,
                originOperationId,
                entry.getSeq(),
                entry.getUserId(),
                entry.getEntityType(),
                entry.getEntityId(),
                entry.getOperation(),
                data,
                entry.getVersion(),
                entry.getTimestamp() == null ? System.currentTimeMillis() : entry.getTimestamp());
        try {
            store(operation, entry.getSeq());
        } catch (DuplicateKeyException ignore) {
            // This origin operation is already recorded.
        }
    }

    /**
     * Each row gets a random id; capturedSeq places it for changes, which returns only rows with a
     * higher sequence than the peer's afterSeq.
     */
    private void store(OfficeBoxSyncOperation operation, long capturedSeq) {
        jdbcTemplate.update(
                """
                INSERT INTO office_box_sync_operation (
                    id, captured_seq, origin_node_id, origin_operation_id,
                    actor_user_id, entity_type, entity_id, operation, data,
                    entity_version, occurred_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
                UUID.randomUUID().toString(),
                capturedSeq,
                operation.originNodeId(),
                operation.originOperationId(),
                asString(operation.actorUserId()),
                operation.entityType(),
                operation.entityId().toString(),
                operation.operation(),
                operation.data(),
                operation.version(),
                operation.timestamp());
    }

    /**
     * Matches on both origin fields; a null count is treated as no match.
     */
    private boolean exists(String originNodeId, String originOperationId) {
        Integer count = jdbcTemplate.queryForObject(
                """
                SELECT COUNT(*)
                FROM office_box_sync_operation
                WHERE origin_node_id = ?
                  AND origin_operation_id = ?
                """,
                Integer.class,
                originNodeId,
                originOperationId);
        return count != null && count > 0;
    }

    private static void validate(OfficeBoxSyncOperation operation) {
        if (operation == null
                || operation.originNodeId() == null || operation.originNodeId().isBlank()
                || operation.originOperationId() == null || operation.originOperationId().isBlank()
                || operation.actorUserId() == null
                || operation.entityType() == null || operation.entityType().isBlank()
                || operation.entityId() == null
                || operation.operation() == null || operation.operation().isBlank()) {
            throw new IllegalArgumentException("office-box sync operation is incomplete");
        }
    }

    /**
     * nameUUIDFromBytes is deterministic, so a node id such as "a" yields the same UUID for every
     * operation it pushes.
     */
    private static UUID peerDeviceId(String originNodeId) {
        return UUID.nameUUIDFromBytes(
                ("office-box-peer:" + originNodeId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null or blank actor ids read back as null; any other value must be a valid UUID or parsing
     * throws.
     */
    private static UUID parseUuid(String value) {
        return value == null || value.isBlank() ? null : UUID.fromString(value);
    }

    /**
     * Keeps a null actor null in the database column.
     */
    private static String asString(UUID value) {
        return value == null ? null : value.toString();
    }
}
