package com.eldanix.desktop.sync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.DesktopPoisonedSyncChange;
import com.eldanix.desktop.model.DesktopPoisonedSyncChangeRepository;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.ChangeLogEntryDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.ParentType;
import com.eldanix.repository.ChangeLogRepository;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.NotificationService;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Profile("desktop")
public class LocalSyncService {

    private final LoggingService loggingService;
    private final DesktopAttachmentUploadService attachmentUploadService;
    private final DeviceIdResolver deviceIdResolver;
    private final ObjectProvider<NotificationService> notificationServiceProvider;
    private final AuthDataService authDataService;
    private final ChangeLogService changeLogService;
    private final ChangeLogRepository changeLogRepository;
    private final RestTemplate restTemplate;
    private final DesktopPoisonedSyncChangeRepository poisonedSyncChangeRepository;
    private final ObjectMapper objectMapper;

    @Value("${desktop.sync.poison-change.ttl-ms:86400000}")
    private long desktopPoisonChangeTtlMs;

    @Value("${desktop.sync.push-poison.enabled:false}")
    private boolean desktopPushPoisonEnabled;

    @Value("${desktop.sync.conflict-notice.enabled:false}")
    private boolean desktopConflictNoticeEnabled;

    /**
     * Time of the last conflict notice per entity. It is concurrent because sync paths may call in
     * from different threads.
     */
    private final ConcurrentHashMap<UUID, Long> conflictNoticeAtByEntity = new ConcurrentHashMap<>();

    private static final Pattern PUSH_FAILED_ENTITY_PATTERN;

    /**
     * Prefer the server sequence number when present. Otherwise identify the change by its type,
     * entity, operation, version and timestamp. Prefixing the normalized server URL keeps equal
     * keys from different servers apart.
     */
    private String poisonKey(String serverUrl, ChangeLogEntryDTO change) {
        String base = normalizeServerUrl(serverUrl);
        if (change.getSeq() != null) {
            return base + ":seq:" + change.getSeq();
        }
        return base + ":change:" + change.getEntityType() + ":" + change.getEntityId()
                + ":" + change.getOperation() + ":" + change.getVersion() + ":" + change.getTimestamp();
    }

    /**
     * Push local change-log entries only to the server that is currently active in the desktop shell.
     */
    private boolean isPushAllowedForServer(String serverUrl) {
        try {
            List<AuthData> authenticated = authDataService.getAllAuthData().stream()
                    .filter(a -> a != null && a.isAuthenticated())
                    .filter(a -> a.getServerUrl() != null && !a.getServerUrl().isBlank())
                    .toList();
            // Single-server mode: push allowed.
            if (authenticated.size() <= 1) {
                return true;
            }

            String active = authDataService.getActiveAuthenticatedAuthData()
                    .map(a -> normalizeServerUrl(a.getServerUrl()))
                    .orElse(null);
            // If we cannot resolve the active server, allow the push.
            if (active == null) {
                return true;
            }
            // Both sides are normalized so formatting differences in the URL do not block the
            // push.
            boolean allowed = active.equals(normalizeServerUrl(serverUrl));
            if (!allowed) {
                loggingService.logInfo("Skipped push for non-active server while multiple servers are authenticated. server="
                        + serverUrl + " active=" + active);
            }
            return allowed;
        } catch (Exception e) {
            // A failure while looking up auth data does not block pushing.
            return true;
        }
    }

    private enum PushProbeResult {
        OK,
        REJECTED,
        RETRY
    }

    private void maybeNotifyRemoteOverwriteConflict(UUID userUUID, ChangeLogEntryDTO change) {
        if (!desktopConflictNoticeEnabled) {
            return;
        }
        if (userUUID == null || change == null || change.getEntityId() == null) {
            return;
        }
        String op = change.getOperation();
        if (op == null || (!"UPDATE".equalsIgnoreCase(op) && !"DELETE".equalsIgnoreCase(op))) {
            return;
        }
        UUID entityId = change.getEntityId();
        UUID ourDevice = deviceIdResolver.resolve(null);
        // Changes made by this device itself overwrote nothing local.
        if (ourDevice != null && ourDevice.equals(change.getDeviceId())) {
            return;
        }
        // Only notify when local changes for this entity are still waiting to sync.
        if (!changeLogRepository.existsByEntityIdAndSyncedFalseAndLocalOnlyFalse(entityId)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = conflictNoticeAtByEntity.get(entityId);
        // At most one notice per entity per hour (3,600,000 ms).
        if (last != null && (now - last) < 60 * 60 * 1000L) {
            return;
        }
        // Recorded before checking for a notification service, so the throttle applies even when
        // nothing was sent.
        conflictNoticeAtByEntity.put(entityId, now);
        // Bounds memory at 512 entities by dropping all entries. After a clear, entities may be
        // notified again within the hour.
        if (conflictNoticeAtByEntity.size() > 512) {
            conflictNoticeAtByEntity.clear();
        }
        NotificationService notifications = notificationServiceProvider.getIfAvailable();
        if (notifications == null) {
            return;
        }
        String entityName = extractEntityDisplayName(change.getData());
        String label = conflictEntityLabel(change.getEntityType());
        String description = "A newer server version overwrote this " + label
                + (entityName != null ? " \"" + entityName + "\"" : "")
                + " while your local changes were still waiting to sync."
                + " Check version history if something is missing.";
        notifications.addNotification(userUUID,
                conflictCategory(change.getEntityType()),
                "Sync conflict",
                description,
                conflictEntityLink(change.getEntityType(), entityId),
                entityId,
                entityName);
        emitDesktopDiag("[SYNC-CONFLICT] remote overwrite over pending local changes entity="
                + entityId + " type=" + change.getEntityType() + " op=" + op);
    }

    private String extractEntityDisplayName(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }
        try {
            // Anything that is not a JSON object, or fails to parse, gives no name.
            Map<String, Object> payload = objectMapper.readValue(data, new TypeReference<Map<String, Object>>() {});
            // "title" wins over "name" when both are present.
            Object title = payload.get("title");
            if (title == null) {
                title = payload.get("name");
            }
            if (title == null) {
                return null;
            }
            String s = String.valueOf(title).trim();
            if (s.isBlank()) {
                return null;
            }
            // The name is capped at 120 characters for the notification text.
            return s.length() > 120 ? s.substring(0, 120) : s;
        } catch (Exception e) {
            return null;
        }
    }

    private static String conflictEntityLabel(String entityType) {
        if (entityType == null) {
            return "item";
        }
        return switch (entityType.toLowerCase(Locale.ROOT)) {
            case "page" -> "page";
            case "form" -> "form";
            case "flow" -> "flow";
            case "folder" -> "folder";
            case "projecttask" -> "task";
            case "sprint" -> "sprint";
            case "attachment" -> "file";
            default -> "item";
        };
    }

    /**
     * 0 means no category, for unknown or null types and if the enum lookup fails. "project" maps
     * to PROJECT here but gets the generic "item" label.
     */
    private static int conflictCategory(String entityType) {
        if (entityType == null) {
            return 0;
        }
        try {
            return switch (entityType.toLowerCase(Locale.ROOT)) {
                case "page" -> ParentType.PAGE.getValue();
                case "form" -> ParentType.FORM.getValue();
                case "flow" -> ParentType.FLOW.getValue();
                case "folder" -> ParentType.FOLDER.getValue();
                case "projecttask", "sprint", "project" -> ParentType.PROJECT.getValue();
                default -> 0;
            };
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only pages, forms and folders get a link; every other type gets none.
     */
    private static String conflictEntityLink(String entityType, UUID entityId) {
        if (entityType == null || entityId == null) {
            return null;
        }
        return switch (entityType.toLowerCase(Locale.ROOT)) {
            case "page" -> "/pages/" + entityId;
            case "form" -> "/forms/" + entityId;
            case "folder" -> "/folders/" + entityId;
            default -> null;
        };
    }

    /**
     * Find the entry the server rejects (from the server's hint or by bisecting the batch),
     * then quarantine it together with its unsynced dependents.
     */
    private boolean tryIsolateAndQuarantinePush(String serverUrl,
                                               String token,
                                               UUID userUUID,
                                               UUID deviceUUID,
                                               Long lastSyncTs,
                                               String traceId,
                                               List<ChangeLogEntry> rejectedBatch,
                                               HttpClientErrorException error) {
        try {
            if (rejectedBatch == null || rejectedBatch.isEmpty()) {
                return false;
            }
            // Trust the server's hint first, which avoids probe pushes. It is used only if the
            // named entity is in this batch.
            ChangeLogEntry poisoned = findPoisonedByServerHint(rejectedBatch, error);
            if (poisoned == null) {
                poisoned = isolatePoisonedPushEntry(serverUrl, token, userUUID, deviceUUID, lastSyncTs, traceId, rejectedBatch);
            }
            // Nothing can be quarantined without an entity id, so report failure and leave the
            // batch alone.
            if (poisoned == null || poisoned.getEntityId() == null) {
                return false;
            }
            // Quarantine the poisoned entity together with its unsynced dependents.
            Set<UUID> quarantined = quarantinePushEntities(serverUrl, deviceUUID, poisoned,
                    error.getStatusCode().value(), error.getMessage());
            // An empty result means nothing was marked, so no warning is written and the caller
            // sees failure.
            if (quarantined.isEmpty()) {
                return false;
            }
            markPushQuarantinedWarning(userUUID, serverUrl, quarantined.size(), error.getStatusCode().value());
            return true;
        } catch (Exception ex) {
            loggingService.logException(ex);
            return false;
        }
    }

    /** Quarantine the poisoned entity plus all unsynced dependents; returns entity ids marked. */
    private Set<UUID> quarantinePushEntities(String serverUrl, UUID deviceUUID, ChangeLogEntry poisoned,
            int statusCode, String detail) {
        Set<UUID> quarantined = new HashSet<>();
        if (poisoned == null || poisoned.getEntityId() == null) {
            return quarantined;
        }
        String normalizedServer = normalizeServerUrl(serverUrl);
        List<ChangeLogEntry> allUnsynced;
        try {
            // If the unsynced list cannot be read, only the poisoned entity itself is quarantined.
            allUnsynced = changeLogService.getUnsyncedChanges(deviceUUID);
        } catch (Exception e) {
            allUnsynced = List.of();
        }
        ArrayDeque<ChangeLogEntry> queue = new ArrayDeque<>();
        queue.add(poisoned);
        // Walks dependents breadth-first and stops once 64 entities are marked, even if more
        // dependents are still queued.
        while (!queue.isEmpty() && quarantined.size() < 64) {
            ChangeLogEntry entry = queue.poll();
            UUID entityId = entry.getEntityId();
            // Set.add returns false for an entity already marked, so each entity is recorded once
            // and parentId cycles cannot loop.
            if (entityId == null || !quarantined.add(entityId)) {
                continue;
            }
            recordPushPoisonedEntity(normalizedServer, entry, statusCode, detail);
            // Any unsynced change whose data carries "parentId":"<id>" is a dependent to take down too.
            String marker = "\"parentId\":\"" + entityId + "\"";
            for (ChangeLogEntry candidate : allUnsynced) {
                if (candidate.getEntityId() == null || quarantined.contains(candidate.getEntityId())) {
                    continue;
                }
                String data = candidate.getData();
                if (data != null && data.contains(marker)) {
                    queue.add(candidate);
                }
            }
        }
        return quarantined;
    }

    private void recordPushPoisonedEntity(String normalizedServer, ChangeLogEntry entry,
            int statusCode, String detail) {
        Instant now = Instant.now();
        // Keyed by entity, not by change, so repeated rejections of the same entity update one row
        // and raise its failure count.
        String key = normalizedServer + ":push-entity:" + entry.getEntityId();
        String message = truncate("HTTP " + statusCode + (detail != null && !detail.isBlank() ? " " + detail : ""), 1024);
        try {
            withSqliteRetry(() -> {
                DesktopPoisonedSyncChange row = poisonedSyncChangeRepository.findByPoisonKey(key)
                        .orElseGet(DesktopPoisonedSyncChange::new);
                row.setPoisonKey(key);
                row.setServerUrl(normalizedServer);
                row.setSurface("PUSH");
                row.setEntityType(entry.getEntityType());
                row.setEntityId(entry.getEntityId());
                row.setSeq(entry.getSeq());
                row.setOperation(entry.getOperation());
                // Keeps the original first-seen time when an existing row is updated.
                if (row.getFirstSeenAt() == null) {
                    row.setFirstSeenAt(now);
                }
                row.setLastSeenAt(now);
                // The stored count is never below 1 after this save.
                row.setFailures(Math.max(1, row.getFailures() + 1));
                row.setErrorMessage(message);
                poisonedSyncChangeRepository.save(row);
            });
        } catch (RuntimeException e) {
            loggingService.logException(e);
        }
        // Emitted even when the save above failed and was only logged.
        emitDesktopDiag("[SYNC-POISON-PUSH] quarantined entity=" + entry.getEntityId()
                + " type=" + entry.getEntityType() + " op=" + entry.getOperation()
                + " " + message);
    }

    /**
     * Entities with a push quarantine record seen within the TTL.
     */
    private Set<UUID> loadPushQuarantinedEntityIds(String serverUrl) {
        // Only reading checks this flag; recordPushPoisonedEntity records rows whatever its value.
        if (!desktopPushPoisonEnabled) {
            return java.util.Set.of();
        }
        try {
            String normalizedServer = normalizeServerUrl(serverUrl);
            java.time.Instant threshold = java.time.Instant.now()
                    .minusMillis(Math.max(60_000L, desktopPoisonChangeTtlMs));
            java.util.Set<UUID> out = new java.util.HashSet<>();
            for (DesktopPoisonedSyncChange row : poisonedSyncChangeRepository
                    .findByServerUrlAndSurface(normalizedServer, "PUSH")) {
                if (row.getEntityId() == null) {
                    continue;
                }
                java.time.Instant lastSeenAt = row.getLastSeenAt();
                if (lastSeenAt != null && lastSeenAt.isBefore(threshold)) {
                    continue;
                }
                out.add(row.getEntityId());
            }
            return out;
        } catch (Exception e) {
            return java.util.Set.of();
        }
    }

    private ChangeLogEntry findPoisonedByServerHint(List<ChangeLogEntry> batch,
            HttpClientErrorException error) {
        try {
            String body = error.getResponseBodyAsString();
            if (body == null || body.isBlank()) {
                return null;
            }
            // Only the first match is used. A malformed UUID throws, and the catch below turns it
            // into null.
            Matcher m = PUSH_FAILED_ENTITY_PATTERN.matcher(body);
            if (!m.find()) {
                return null;
            }
            UUID entityId = UUID.fromString(m.group(1));
            for (ChangeLogEntry c : batch) {
                if (entityId.equals(c.getEntityId())) {
                    return c;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private ChangeLogEntry isolatePoisonedPushEntry(String serverUrl,
                                                    String token,
                                                    UUID userUUID,
                                                    UUID deviceUUID,
                                                    Long lastSyncTs,
                                                    String traceId,
                                                    List<ChangeLogEntry> rejectedBatch) {
        List<ChangeLogEntry> suspects = new ArrayList<>(rejectedBatch);
        // Bisection on the first half. A batch of 10 takes at most 4 probes (10→5→3→2→1), since
        // each probe either clears or keeps only the head.
        while (suspects.size() > 1) {
            List<ChangeLogEntry> head = new ArrayList<>(suspects.subList(0, suspects.size() / 2));
            List<ChangeLogEntry> tail = new ArrayList<>(suspects.subList(suspects.size() / 2, suspects.size()));

            PushProbeResult result = pushBatchRaw(serverUrl, token, userUUID, deviceUUID, lastSyncTs, traceId, head);
            if (result == PushProbeResult.OK) {
                // The head was really accepted, so it must be marked synced before narrowing.
                // Otherwise it would be pushed again. Attachment upload errors are logged and do
                // not stop the search.
                changeLogService.markChangesAsSynced(head);
                try {
                    attachmentUploadService.onPushedChanges(serverUrl, head);
                } catch (Exception e) {
                    loggingService.logException(e);
                }
                // The tail is not probed. The rejection is assumed to be caused by an entry in it.
                suspects = tail;
                continue;
            }
            if (result == PushProbeResult.REJECTED) {
                suspects = head;
                continue;
            }
            // RETRY or unknown transient failure: abort isolation.
            return null;
        }
        // Never empty when called with a non-empty batch. The check only covers a direct call with
        // an empty list.
        return suspects.isEmpty() ? null : suspects.get(0);
    }

    private PushProbeResult pushBatchRaw(String serverUrl,
                                         String token,
                                         UUID userUUID,
                                         UUID deviceUUID,
                                         Long lastSyncTs,
                                         String traceId,
                                         List<ChangeLogEntry> entries) {
        try {
            List<ChangeLogEntryDTO> payload = buildChangeLogDTOs(entries);
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(token);
            headers.setContentType(MediaType.APPLICATION_JSON);
            applyTraceIdHeader(headers, traceId);
            String url = UriComponentsBuilder.fromUriString(serverUrl + "/v1/sync/push")
                .queryParam("userId", userUUID)
                .queryParam("deviceId", deviceUUID)
                .queryParam("lastKnownTs", lastSyncTs != null ? lastSyncTs : 0L)
                .queryParam("limit", 1)
                .toUriString();
            ResponseEntity<ChangeLogEntryDTO[]> resp = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    new HttpEntity<>(payload, headers),
                    ChangeLogEntryDTO[].class
            );
            // A non-2xx response that raised no exception counts as transient.
            return resp.getStatusCode().is2xxSuccessful() ? PushProbeResult.OK : PushProbeResult.RETRY;
        } catch (HttpClientErrorException e) {
            int code = e.getStatusCode().value();
            // 401, 409 and 429 are not blamed on the entries, so isolation aborts instead of
            // narrowing. Every other 4xx counts as a rejection of this half.
            if (code == 401 || code == 409 || code == 429) {
                return PushProbeResult.RETRY;
            }
            return PushProbeResult.REJECTED;
        } catch (Exception e) {
            return PushProbeResult.RETRY;
        }
    }

    /** Persist a visible warning for quarantined local changes. */
    private void markPushQuarantinedWarning(UUID userUUID, String serverUrl, int entityCount, int statusCode) {
        try {
            // Creates the state row if none exists for this user and server.
            LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "markPushQuarantinedWarning").orElseGet(LocalSyncState::new);
            state.setUserId(userUUID);
            state.setServerUrl(serverUrl);
            state.setLastAttemptAt(new Date());
            state.setLastErrorCode("SYNC_PUSH_QUARANTINED");
            state.setLastErrorMessage("Quarantined local changes for " + entityCount + " item(s) the server rejects (HTTP " + statusCode + "); other changes keep syncing");
            state.setLastUpdateDate(new Date());
            saveLocalSyncState(state, "markPushQuarantinedWarning");
        } catch (Exception ignored) {
        }
    }

    private void clearPushWarningIfCode(UUID userUUID, String serverUrl, String code) {
        try {
            LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "clearPushWarningIfCode").orElse(null);
            if (state == null) {
                return;
            }
            // Clears only the given warning, so a different sticky warning set since then stays
            // visible.
            if (!code.equals(state.getLastErrorCode())) {
                return;
            }
            state.setLastErrorCode(null);
            state.setLastErrorMessage(null);
            state.setLastUpdateDate(new Date());
            saveLocalSyncState(state, "clearPushWarningIfCode");
        } catch (Exception ignored) {
        }
    }

    private void markPushRejectedWarning(UUID userUUID, String serverUrl, int statusCode, int batchSize) {
        try {
            LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "markPushRejectedWarning").orElseGet(LocalSyncState::new);
            state.setUserId(userUUID);
            state.setServerUrl(serverUrl);
            state.setLastAttemptAt(new Date());
            state.setLastErrorCode("SYNC_PUSH_REJECTED");
            state.setLastErrorMessage("Server rejected " + batchSize + " queued local change(s) with HTTP "
                    + statusCode + "; outgoing changes are blocked");
            state.setLastUpdateDate(new Date());
            saveLocalSyncState(state, "markPushRejectedWarning");
        } catch (Exception ignored) {
        }
    }

    /** Whether the error code is one of the sticky warning codes. */
    public static boolean isStickyWarningCode(String errorCode) {
        // These codes describe a lasting condition rather than a single failed attempt.
        return "SYNC_PUSH_REJECTED".equals(errorCode)
                || "SYNC_PUSH_QUARANTINED".equals(errorCode)
                || "DEEP_SYNC_PARTIAL".equals(errorCode);
    }

    /** Record that deep sync finished but skipped some items. */
    public void markDeepSyncPartial(UUID userUUID, String serverUrl, int skippedCount) {
        try {
            LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "markDeepSyncPartial")
                    .orElseGet(LocalSyncState::new);
            state.setUserId(userUUID);
            state.setServerUrl(serverUrl);
            // Deep sync is recorded as done even though items were skipped. The partial result is
            // carried by the error code.
            state.setLastSyncPhase("DEEP_SYNC_DONE");
            state.setLastAttemptAt(new Date());
            state.setLastErrorCode("DEEP_SYNC_PARTIAL");
            state.setLastErrorMessage("Skipped " + skippedCount + " item(s) during deep sync; some content may be missing");
            state.setLastUpdateDate(new Date());
            saveLocalSyncState(state, "markDeepSyncPartial");
        } catch (Exception ignored) {
        }
    }
}
