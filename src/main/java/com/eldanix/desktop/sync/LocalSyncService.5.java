package com.eldanix.desktop.sync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.dto.ChangeLogEntryDTO;
import com.eldanix.dto.sync.SyncCursorDTO;
import com.eldanix.exception.RetryableSyncException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.ParentType;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.ChangeLogService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Profile("desktop")
public class LocalSyncService {

    // Entity types whose changes stay on the desktop and are never pushed to the server.
    private static final Set<String> LOCAL_MIRROR_ONLY_ENTITY_TYPES = Set.of("USER");

    private final LoggingService loggingService;
    private final ChangeLogService changeLogService;
    private final RestTemplate restTemplate;
    private final EntityManager entityManager;
    private final ObjectMapper objectMapper;
    private final ObjectProvider<DesktopSyncBootstrapService> bootstrapProvider;
    private final DesktopAttachmentUploadService attachmentUploadService;
    /**
     * Off unless configured.
     */
    @Value("${desktop.sync.push-poison.enabled:false}")
    private boolean desktopPushPoisonEnabled;

    /**
     * Pushes a batch of unsynced local changes to the server.
     * Returns null when nothing was pushed, otherwise the highest acknowledged seq or 0.
     */
    private Long pushLocalChanges(String serverUrl, String token, UUID userUUID, UUID deviceUUID, Long lastSyncTs, String traceId) {
        // Null means nothing was pushed.
        if (!isPushAllowedForServer(serverUrl)) {
            return null;
        }

        Integer rec = getServerRecommendedLimit(serverUrl);
        // The server recommendation is clamped and then capped at 200. Without a recommendation
        // the batch size is 200.
        int eff = (rec != null) ? Math.min(200, clampLimit(rec)) : 200;
        Set<UUID> pushQuarantinedEntities = loadPushQuarantinedEntityIds(serverUrl);
        // Fetch up to five times the batch size, capped at 1000, when some entities are
        // quarantined, so enough entries remain after filtering to fill a batch. For example,
        // eff=200 fetches 1000 and eff=50 fetches 250.
        int fetchLimit = pushQuarantinedEntities.isEmpty() ? eff : Math.min(1000, eff * 5);
        List<ChangeLogEntry> unsynced = changeLogService.getUnsyncedChanges(deviceUUID, fetchLimit);
        if (unsynced.isEmpty()) {
            loggingService.logInfo("No local unsynced changes to push.");
            return null;
        }

        // Nothing is quarantined any more, so a quarantine warning left from earlier runs is
        // cleared.
        if (pushQuarantinedEntities.isEmpty()) {
            clearPushWarningIfCode(userUUID, serverUrl, "SYNC_PUSH_QUARANTINED");
        } else {
            List<ChangeLogEntry> quarantinedNow = unsynced.stream()
                    .filter(c -> c.getEntityId() != null && pushQuarantinedEntities.contains(c.getEntityId()))
                    .toList();
            if (!quarantinedNow.isEmpty()) {
                unsynced = excludeChanges(unsynced, quarantinedNow);
                loggingService.logInfo("Skipped push for quarantined entities. changes=" + quarantinedNow.size() + " entities=" + pushQuarantinedEntities.size());
            }
            // Trim back to eff after filtering, so the payload never exceeds the limit sent in the
            // query.
            if (unsynced.size() > eff) {
                unsynced = new ArrayList<>(unsynced.subList(0, eff));
            }
            // Every fetched entry was quarantined, so nothing was pushed.
            if (unsynced.isEmpty()) {
                return null;
            }
        }

        // Attachment UPDATE entries never go into the push payload. They are only handed to the
        // upload queue, either after a successful push or when nothing else is left to send.
        List<ChangeLogEntry> attachmentContentUpdates = extractAttachmentContentUpdatesForUpload(unsynced);
        List<ChangeLogEntry> changesForPush = excludeChanges(unsynced, attachmentContentUpdates);
        List<ChangeLogEntry> localMirrorOnlyChanges = extractLocalMirrorOnlyChanges(changesForPush);
        if (!localMirrorOnlyChanges.isEmpty()) {
            // Mirror-only changes are marked synced without being sent, otherwise they would be
            // fetched as unsynced on every run.
            changeLogService.markChangesAsSynced(localMirrorOnlyChanges);
            loggingService.logInfo("Marked desktop local mirror-only changes as synced. count=" + localMirrorOnlyChanges.size());
            changesForPush = excludeChanges(changesForPush, localMirrorOnlyChanges);
        }
        // These creates are left out of this push but not marked synced, so they are fetched again
        // on a later run.
        List<ChangeLogEntry> attachmentCreatesWithoutContent = attachmentUploadService.findAttachmentCreatesWithoutReadableContent(changesForPush);
        if (!attachmentCreatesWithoutContent.isEmpty()) {
            changesForPush = excludeChanges(changesForPush, attachmentCreatesWithoutContent);
            loggingService.logInfo("Skipped attachment metadata push because local bytes are unavailable. count="
                    + attachmentCreatesWithoutContent.size());
        }

        // Returns 0 rather than null even when nothing was queued, because entries were still
        // handled in this run.
        if (changesForPush.isEmpty()) {
            List<ChangeLogEntry> queued = attachmentUploadService.enqueueLocalAttachmentContentUploads(serverUrl, attachmentContentUpdates);
            if (!queued.isEmpty()) {
                // Only entries the upload service accepted are marked synced. The rest stay
                // unsynced.
                changeLogService.markChangesAsSynced(queued);
                loggingService.logInfo("Queued attachment content uploads without metadata push. count=" + queued.size());
            }
            return 0L;
        }

        List<ChangeLogEntryDTO> payload = buildChangeLogDTOs(changesForPush);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        applyTraceIdHeader(headers, traceId);
        HttpEntity<List<ChangeLogEntryDTO>> request = new HttpEntity<>(payload, headers);

        // Optional tightening: if we have a local last_seq, include it as cursorSeq
        Long lastSeq = getLocalLastSyncSeq(userUUID, serverUrl);

        UriComponentsBuilder b = UriComponentsBuilder
                .fromUriString(serverUrl + "/v1/sync/push")
                .queryParam("userId", userUUID)
                .queryParam("deviceId", deviceUUID)
                .queryParam("lastKnownTs", (lastSyncTs != null ? lastSyncTs : 0L))
                .queryParam("limit", eff);

        // cursorSeq is sent only when a local seq is known.
        if (lastSeq != null) {
            b.queryParam("cursorSeq", lastSeq);
        }

        String url = b.toUriString();
        try {
            ResponseEntity<ChangeLogEntryDTO[]> resp = restTemplate.exchange(
                    url, HttpMethod.POST, request, ChangeLogEntryDTO[].class
            );

            if (!resp.getStatusCode().is2xxSuccessful()) {
                loggingService.logInfo("Failed to push local changes: " + resp.getStatusCode());
                return 0L;
            }

            // ---- PARSE ACK: highest SEQ ----
            Long maxAckSeq = null;
            ChangeLogEntryDTO[] ack = resp.getBody();
            if (ack != null) {
                // Takes the highest seq in the ack, skipping null entries and entries without a
                // seq. For example, seqs 5, none, 9 give 9.
                for (ChangeLogEntryDTO dto : ack) {
                    if (dto == null) continue;
                    if (dto.getSeq() != null) {
                        maxAckSeq = (maxAckSeq == null)
                                ? dto.getSeq()
                                : Math.max(maxAckSeq, dto.getSeq());
                    }
                }
            }

            // Success => mark ALL pushed entries as synced
            changeLogService.markChangesAsSynced(changesForPush);
            // A successful push clears any earlier rejection warning for this server.
            clearPushRejectedWarning(userUUID, serverUrl);
            // These follow-ups run after the batch is already marked synced. Their failures are
            // only logged and change neither the sync marks nor the return value.
            try {
                attachmentUploadService.onPushedChanges(serverUrl, changesForPush);
            } catch (Exception enq) {
                loggingService.logException(enq);
            }
            try {
                List<ChangeLogEntry> queued = attachmentUploadService.enqueueLocalAttachmentContentUploads(serverUrl, attachmentContentUpdates);
                if (!queued.isEmpty()) {
                    changeLogService.markChangesAsSynced(queued);
                    loggingService.logInfo("Queued attachment content uploads after metadata push. count=" + queued.size());
                }
            } catch (Exception enq) {
                loggingService.logException(enq);
            }

            loggingService.logInfo("Local changes pushed OK. batch="
                    + changesForPush.size()
                    + (maxAckSeq != null ? " maxAckSeq=" + maxAckSeq : ""));

            // A missing, zero or negative ack seq is reported as 0.
            return (maxAckSeq != null && maxAckSeq > 0L) ? maxAckSeq : 0L;

        } catch (HttpClientErrorException e) {
            // Rate limiting is rethrown as retryable, with the delay taken from Retry-After.
            if (e.getStatusCode() == HttpStatus.TOO_MANY_REQUESTS) {
                long retryMs = retryAfterToMs(e.getResponseHeaders());
                throw new RetryableSyncException(
                        "RATE_LIMITED",
                        retryMs,
                        "HTTP 429 on push",
                        e
                );
            }

            // On 409 the cursor state is reset and a bootstrap is started. Each step has its own
            // best-effort block, so one failing step does not skip the rest. The method always
            // ends by throwing a retryable error with a 500 ms delay.
            if (e.getStatusCode() == HttpStatus.CONFLICT) {
                // REBOOTSTRAP_REQUIRED
                try {
                    LocalSyncState st = findLocalSyncState(userUUID, serverUrl, "pushConflictRebootstrap").orElseGet(LocalSyncState::new);
                    st.setUserId(userUUID);
                    st.setServerUrl(serverUrl);
                    st.setLastSyncPhase("REBOOTSTRAP_REQUIRED");
                    st.setLastSeq(null);
                    st.setBootstrapBaselineSeq(null);
                    st.setLastUpdateDate(new Date());
                    saveLocalSyncState(st, "pushConflictRebootstrap");
                } catch (Exception ignore) {
                    // best-effort
                }
                try {
                    resetLastSeq(userUUID, serverUrl);
                } catch (Exception ignore) {
                    // best-effort
                }
                try {
                    // Without an available bootstrap bean, only the local reset takes effect.
                    DesktopSyncBootstrapService boot = bootstrapProvider.getIfAvailable();
                    if (boot != null) {
                        boot.startAfterLogin(serverUrl);
                    }
                } catch (Exception ignore) {
                    // best-effort
                }
                // Convert CONFLICT -> Retryable
                throw new RetryableSyncException(
                        "REBOOTSTRAP_REQUIRED",
                        500L,
                        "HTTP 409 on push (rebootstrap required)",
                        e
                );
            }

            loggingService.logException(e);
            loggingService.logInfo("Error pushing local changes");

            // For 5xx, treat as transient and retry later
            if (e.getStatusCode().is5xxServerError()) {
                throw new RetryableSyncException(
                        "REMOTE_PUSH_FAILED",
                        0L,
                        "HTTP " + e.getStatusCode().value() + " on push",
                        e
                );
            }

            // A 401 records no warning and no quarantine. Other client errors go through isolation
            // only when the poison flag is on. If isolation is off or fails, a rejected warning
            // with the status and batch size is recorded. The entries stay unsynced here.
            if (e.getStatusCode().value() != 401) {
                boolean isolated = false;
                if (desktopPushPoisonEnabled) {
                    isolated = tryIsolateAndQuarantinePush(
                            serverUrl,
                            token,
                            userUUID,
                            deviceUUID,
                            lastSyncTs,
                            traceId,
                            changesForPush,
                            e
                    );
                }
                if (!isolated) {
                    markPushRejectedWarning(userUUID, serverUrl, e.getStatusCode().value(), changesForPush.size());
                }
            }

            // Non-429, non-409 => don't explode; let caller keep going
            return 0L;

        } catch (HttpServerErrorException e) {
            loggingService.logException(e);
            loggingService.logInfo("Remote server error while pushing local changes");

            // Entries whose CREATE already exists on the server are marked synced, so the retry
            // does not send them again. Only types with a lookup path are checked, with one GET
            // per CREATE entry.
            int recovered = markAlreadyAppliedRemoteCreates(serverUrl, token, changesForPush);
            if (recovered > 0) {
                loggingService.logInfo("Recovered already-applied remote creates after failed push. count=" + recovered);
                throw new RetryableSyncException(
                        "REMOTE_PUSH_PARTIAL_APPLIED",
                        100L,
                        "HTTP " + e.getStatusCode().value() + " on push; recovered=" + recovered,
                        e
                );
            }

            throw new RetryableSyncException(
                    "REMOTE_PUSH_FAILED",
                    0L,
                    "HTTP " + e.getStatusCode().value() + " on push",
                    e
            );

        } catch (ResourceAccessException e) {
            try {
                // A network failure marks the server unavailable before the retry is thrown.
                setNetworkAvailable(serverUrl, false);
            } catch (Exception ignore) {
                // best-effort
            }
            throw new RetryableSyncException(
                    "NETWORK",
                    0L,
                    "Network timeout on push",
                    e
            );

        } catch (Exception e) {
            // Any other failure leaves every entry unsynced and lets the caller continue.
            loggingService.logException(e);
            loggingService.logInfo("Error pushing local changes");
            return 0L;
        }
    }

    /**
     * Only the integer-seconds form of Retry-After is parsed. Anything unparseable gives 0. For
     * example, "30" gives 30000 ms and "-5" gives 0.
     */
    private long retryAfterToMs(HttpHeaders headers) {
        try {
            if (headers == null) return 0L;
            String ra = headers.getFirst("Retry-After");
            if (ra == null) return 0L;
            long seconds = Long.parseLong(ra.trim());
            return Math.max(0L, seconds * 1000L);
        } catch (Exception ignore) {
            return 0L;
        }
    }

    private List<ChangeLogEntry> extractAttachmentContentUpdatesForUpload(List<ChangeLogEntry> changes) {
        List<ChangeLogEntry> out = new ArrayList<>();
        if (changes == null || changes.isEmpty()) return out;
        for (ChangeLogEntry c : changes) {
            if (c == null) continue;
            if (!"ATTACHMENT".equalsIgnoreCase(c.getEntityType())) continue;
            if (!"UPDATE".equalsIgnoreCase(c.getOperation())) continue;
            out.add(c);
        }
        return out;
    }

    /**
     * Matches by entry id, not by reference, so entries with a null id are always kept. Returns
     * the source list itself when there is nothing to exclude. A null or empty source gives an
     * immutable empty list.
     */
    private List<ChangeLogEntry> excludeChanges(List<ChangeLogEntry> source, List<ChangeLogEntry> excluded) {
        if (source == null || source.isEmpty()) return List.of();
        if (excluded == null || excluded.isEmpty()) return source;

        Set<UUID> excludedIds = new HashSet<>();
        for (ChangeLogEntry c : excluded) {
            if (c != null && c.getId() != null) excludedIds.add(c.getId());
        }
        if (excludedIds.isEmpty()) return source;

        List<ChangeLogEntry> out = new ArrayList<>(source.size());
        for (ChangeLogEntry c : source) {
            if (c != null && c.getId() != null && excludedIds.contains(c.getId())) {
                continue;
            }
            out.add(c);
        }
        return out;
    }

    private List<ChangeLogEntry> extractLocalMirrorOnlyChanges(List<ChangeLogEntry> changes) {
        if (changes == null || changes.isEmpty()) return List.of();

        List<ChangeLogEntry> out = new ArrayList<>();
        for (ChangeLogEntry c : changes) {
            if (c == null) continue;
            String entityType = c.getEntityType();
            if (entityType == null) continue;
            // Trimmed and upper-cased with Locale.ROOT, so " user" matches USER whatever the
            // default locale is.
            if (LOCAL_MIRROR_ONLY_ENTITY_TYPES.contains(entityType.trim().toUpperCase(Locale.ROOT))) {
                out.add(c);
                continue;
            }
            if (isLocalMirrorOnlyAclChange(c)) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * A ROLE or PERMISSION change is mirror-only when its workspace item id (camelCase or
     * snake_case key) resolves to no parent type, either null or NONE. Bad JSON, a missing id or
     * an invalid UUID give false, so the change is pushed.
     */
    private boolean isLocalMirrorOnlyAclChange(ChangeLogEntry change) {
        if (change == null || change.getEntityType() == null || change.getData() == null) return false;
        String entityType = change.getEntityType().trim().toUpperCase(Locale.ROOT);
        if (!"ROLE".equals(entityType) && !"PERMISSION".equals(entityType)) {
            return false;
        }
        try {
            Map<String, Object> payload = objectMapper.readValue(change.getData(), new TypeReference<Map<String, Object>>() {});
            if (payload == null) return false;
            Object rawWorkspaceItemId = payload.get("workspaceItemId");
            if (rawWorkspaceItemId == null) {
                rawWorkspaceItemId = payload.get("workspace_item_id");
            }
            if (rawWorkspaceItemId == null) {
                return false;
            }
            UUID workspaceItemId = UUID.fromString(String.valueOf(rawWorkspaceItemId));
            ParentType parentType = entityManager.detectParentType(workspaceItemId);
            return parentType == null || parentType == ParentType.NONE;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Only CREATE entries with an entity id are checked.
     */
    private int markAlreadyAppliedRemoteCreates(String serverUrl, String token, List<ChangeLogEntry> changes) {
        if (changes == null || changes.isEmpty()) return 0;
        List<ChangeLogEntry> applied = new ArrayList<>();
        Set<UUID> appliedEntityIds = new HashSet<>();
        for (ChangeLogEntry change : changes) {
            if (change == null || change.getEntityId() == null || change.getOperation() == null) continue;
            if (!"CREATE".equalsIgnoreCase(change.getOperation())) continue;
            if (remoteEntityExists(serverUrl, token, change.getEntityType(), change.getEntityId())) {
                applied.add(change);
                appliedEntityIds.add(change.getEntityId());
            }
        }
        if (applied.isEmpty()) return 0;
        changeLogService.markChangesAsSynced(applied);
        return applied.size();
    }

    private UUID readAclWorkspaceItemId(ChangeLogEntry change) {
        if (change == null || change.getEntityType() == null || change.getData() == null) return null;
        String entityType = change.getEntityType().trim().toUpperCase(Locale.ROOT);
        if (!"ROLE".equals(entityType) && !"PERMISSION".equals(entityType)) {
            return null;
        }
        try {
            Map<String, Object> payload = objectMapper.readValue(change.getData(), new TypeReference<Map<String, Object>>() {});
            if (payload == null) return null;
            Object rawWorkspaceItemId = payload.get("workspaceItemId");
            if (rawWorkspaceItemId == null) {
                rawWorkspaceItemId = payload.get("workspace_item_id");
            }
            return rawWorkspaceItemId == null ? null : UUID.fromString(String.valueOf(rawWorkspaceItemId));
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Any failure, including 404 and network errors, counts as not existing. A type without a
     * lookup path returns false without a request.
     */
    private boolean remoteEntityExists(String serverUrl, String token, String entityType, UUID entityId) {
        String path = remoteEntityLookupPath(entityType, entityId);
        if (path == null) return false;
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(token);
            ResponseEntity<String> response = restTemplate.exchange(
                    serverUrl + path,
                    HttpMethod.GET,
                    new HttpEntity<>(headers),
                    String.class
            );
            return response.getStatusCode().is2xxSuccessful();
        } catch (HttpClientErrorException ignore) {
            return false;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Types that return null here are never recovered after a server error.
     */
    private String remoteEntityLookupPath(String entityType, UUID entityId) {
        if (entityType == null || entityId == null) return null;
        return switch (entityType.trim().toUpperCase(Locale.ROOT)) {
            case "PROJECT" -> "/v1/project/" + entityId;
            case "SPRINT" -> "/v1/project/sprint/" + entityId;
            case "PROJECTTASK" -> "/v1/project/task/" + entityId;
            case "FORM" -> "/v1/forms/" + entityId;
            case "FLOW" -> "/v1/flows/" + entityId;
            case "FOLDER" -> "/v1/folders/" + entityId;
            case "PAGE" -> "/v1/pages/" + entityId;
            default -> null;
        };
    }
    /**
     * Entities (for the desktop) come from the local ChangeLogEntry table, not from the domain repositories.
     */
    private List<ChangeLogEntryDTO> buildChangeLogDTOs(List<ChangeLogEntry> changes) {
        List<ChangeLogEntryDTO> dtoList = new ArrayList<>();

        for (ChangeLogEntry entry : changes) {
            ChangeLogEntryDTO dto = new ChangeLogEntryDTO();
            dto.setEntityId(entry.getEntityId());
            dto.setEntityType(entry.getEntityType());
            dto.setOperation(entry.getOperation());
            // A missing timestamp is sent as 0.
            dto.setTimestamp(entry.getTimestamp() != null ? entry.getTimestamp() : 0L);
            dto.setVersion(entry.getVersion());
            dto.setData(entry.getData());
            dto.setUserId(entry.getUserId());
            dto.setDeviceId(entry.getDeviceId());
            dto.setSeq(entry.getSeq());
            // The local entry id is the client operation id, so a resend of the same entry carries
            // the same id. A random id is used only when the entry has none.
            dto.setClientOpId(entry.getId() != null ? entry.getId().toString() : UUID.randomUUID().toString());
            dtoList.add(dto);
        }

        return dtoList;
    }
    /**
     * Fetches the remote cursor without a trace id.
     */
    public Optional<SyncCursorDTO> fetchRemoteCursor(String serverUrl) {
    	return fetchRemoteCursor(serverUrl, null);
    }
}
