/*
 * Converts each change-log entry into a poke and sends it down one of two paths chosen by
 * sync.sse.bus. In "db" mode the poke is saved as an outbox row, where each instance's outbox
 * poller picks it up. In any other mode, or when the outbox repository is missing or the save
 * throws, it is buffered straight into SyncPokeService. The workspace is derived from the entry's
 * entity type and id. When no workspace can be found, the entry becomes a user-level poke, and it
 * is dropped if there is no origin user.
 */
package com.eldanix.service;

import com.eldanix.audit.AuditWorkspaceResolver;
import com.eldanix.dto.sync.WorkspacePokeEventDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.ParentType;
import com.eldanix.model.SyncSseOutboxEvent;
import com.eldanix.repository.SyncSseOutboxEventRepository;

import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Turns change-log entries into "poke" messages for the SSE bus.
 *
 * - sync.sse.bus=local: buffers into local pending pokes
 * - sync.sse.bus=db: appends to SyncSseOutboxEvent (shared DB as message bus)
 */
@Service
@Profile("!desktop")
public class SyncSseBroadcaster {

    private final LoggingService loggingService;
    private final AuditWorkspaceResolver workspaceResolver;
    /**
     * Receives every locally buffered poke, both the workspace-level and the user-level kind.
     */
    private final SyncPokeService pokeService;
    private final ObjectProvider<SyncSseOutboxEventRepository> outboxRepoProvider;

    /**
     * Only "db", in any letter case, selects the outbox; every other value, including the default,
     * buffers locally.
     */
    @Value("${sync.sse.bus:local}")
    private String busMode;

    public SyncSseBroadcaster(LoggingService loggingService,
                              AuditWorkspaceResolver workspaceResolver,
                              SyncPokeService pokeService,
                              ObjectProvider<SyncSseOutboxEventRepository> outboxRepoProvider) {
        this.loggingService = loggingService;
        this.workspaceResolver = workspaceResolver;
        this.pokeService = pokeService;
        this.outboxRepoProvider = outboxRepoProvider;
    }

    /**
     * Resolves the workspace once and passes it down, so the outbox path and its local fallback
     * use the same value.
     */
    public void onRemoteChange(ChangeLogEntry entry) {
        if (entry == null) return;
        UUID originUserId = entry.getUserId();
        UUID originDeviceId = entry.getDeviceId();
        UUID workspaceId = resolveWorkspaceId(entry);

        if ("db".equalsIgnoreCase(busMode)) {
            SyncSseOutboxEventRepository repo = outboxRepoProvider.getIfAvailable();
            // Without a repository bean the poke still reaches this process's own buffer instead
            // of being lost.
            if (repo == null) {
                // Fallback: behave like local bus
                bufferLocal(entry, workspaceId);
                return;
            }
            appendOutbox(repo, entry, workspaceId, originUserId, originDeviceId);
            return;
        }

        bufferLocal(entry, workspaceId);
    }

    private void bufferLocal(ChangeLogEntry entry, UUID workspaceId) {
        UUID originUserId = entry.getUserId();
        UUID originDeviceId = entry.getDeviceId();
        // A null workspace covers an unknown entity type, a blank type, a null entity id, or a
        // resolver failure.
        if (workspaceId == null) {
            // If we can't resolve workspace, still enqueue a user-level poke.
            if (originUserId != null) {
                // The origin device may be null here and is passed on as is.
                pokeService.bufferUserPoke(originUserId, originDeviceId);
            }
            return;
        }
        // The entity id is supplied both as the second and the fourth constructor argument. A null
        // entry timestamp is replaced by the current epoch milliseconds.
        WorkspacePokeEventDTO dto = new WorkspacePokeEventDTO(
                workspaceId,
                entry.getEntityId(),
                entry.getEntityType(),
                entry.getEntityId(),
                entry.getOperation(),
                entry.getSeq(),
                entry.getTimestamp() != null ? entry.getTimestamp().longValue() : System.currentTimeMillis()
        );
        pokeService.bufferWorkspacePoke(workspaceId, dto, originUserId, originDeviceId);
    }

    private void appendOutbox(SyncSseOutboxEventRepository repo,
                              ChangeLogEntry entry,
                              UUID workspaceId,
                              UUID originUserId,
                              UUID originDeviceId) {
        try {
            Instant now = Instant.now();
            // Mirrors bufferLocal: no workspace means a POKE row with a null workspace, and no
            // origin user means nothing is written.
            if (workspaceId == null) {
                if (originUserId == null) return;
                repo.save(SyncSseOutboxEvent.builder()
                        .eventType(SyncSseOutboxEvent.EventType.POKE)
                        .workspaceId(null)
                        .originUserId(originUserId)
                        .originDeviceId(originDeviceId)
                        .entityType(entry.getEntityType())
                        .entityId(entry.getEntityId())
                        .operation(entry.getOperation())
                        .seq(entry.getSeq())
                        .timestampMs(entry.getTimestamp())
                        .createdAt(now)
                        .build());
                return;
            }
            // Rows with a resolved workspace are typed WORKSPACE_POKE; the poller turns them back
            // into WorkspacePokeEventDTOs. A null timestamp is stored as is, since the poller
            // fills in the time it reads the row.
            repo.save(SyncSseOutboxEvent.builder()
                    .eventType(SyncSseOutboxEvent.EventType.WORKSPACE_POKE)
                    .workspaceId(workspaceId)
                    .originUserId(originUserId)
                    .originDeviceId(originDeviceId)
                    .entityType(entry.getEntityType())
                    .entityId(entry.getEntityId())
                    .operation(entry.getOperation())
                    .seq(entry.getSeq())
                    .timestampMs(entry.getTimestamp())
                    .createdAt(now)
                    .build());
        } catch (Exception e) {
            loggingService.logInfo("[SyncSseBroadcaster] appendOutbox failed, fallback local: " + e.getMessage());
            // On a failed save the poke goes to the local buffer instead of the shared outbox.
            bufferLocal(entry, workspaceId);
        }
    }

    private UUID resolveWorkspaceId(ChangeLogEntry entry) {
        String rawType = entry.getEntityType();
        UUID entityId = entry.getEntityId();
        // Example: type "task" with a non-null id gets past this check, parses to PROJECTTASK, and
        // is passed to the resolver.
        if (rawType == null || rawType.isBlank() || entityId == null) return null;
        ParentType t = parseParentType(rawType);
        if (t == null) return null;
        try {
            // A workspace entity is its own workspace, so no lookup is made.
            if (t == ParentType.WORKSPACE) return entityId;
            return workspaceResolver.resolveWorkspaceId(t, entityId);
        } catch (Exception ignore) {
            return null;
        }
    }

    private ParentType parseParentType(String raw) {
        // Root locale keeps upper-casing independent of the server's default locale; surrounding
        // spaces are trimmed.
        String t = raw.trim().toUpperCase(Locale.ROOT);
        if (t.isEmpty()) return null;
        // "TASK" is accepted as an alias for the PROJECTTASK constant.
        if ("TASK".equals(t)) t = "PROJECTTASK";
        try {
            // valueOf throws on unknown names, and the exception is mapped to null.
            return ParentType.valueOf(t);
        } catch (Exception ignore) {
            return null;
        }
    }
}
