package com.eldanix.desktop.sync;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.download.DesktopDownloadPolicyService;
import com.eldanix.desktop.model.DesktopPoisonedSyncChangeRepository;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.desktop.model.LocalSyncStateRepository;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.ChangeLogEntryDTO;
import com.eldanix.exception.VersionConflictException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.Page;
import com.eldanix.repository.ChangeLogRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.PageRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.TokenCheckService;

import io.micrometer.core.instrument.MeterRegistry;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@Profile("desktop")
@RequiredArgsConstructor
public class LocalSyncService {
	private final LoggingService loggingService;
	private final AuthDataService authDataService;
	private final ChangeLogService changeLogService;
	private final ChangeLogRepository changeLogRepository;
	private final RestTemplate restTemplate;
	private final EntityManager entityManager;
	private final PageRepository pageRepository;
	private final LocalSyncStateRepository localSyncStateRepository;
	private final DesktopPoisonedSyncChangeRepository poisonedSyncChangeRepository;
	private final TokenCheckService tokenCheckService;
	private final ObjectMapper objectMapper;
	private final ObjectProvider<DesktopSyncBootstrapService> bootstrapProvider;
	private final AccessManager accessManager;
	private final DesktopAttachmentUploadService attachmentUploadService;
	private final DesktopAttachmentDownloadService attachmentDownloadService;
	private final DeviceIdResolver deviceIdResolver;
	private final ObjectProvider<NotificationService> notificationServiceProvider;
	private final RemoteChangeApplier remoteChangeApplier;
	private final ObjectProvider<MeterRegistry> meterRegistryProvider;
	private final DesktopWorkspaceAwarenessService workspaceAwarenessService;
    private final DesktopDownloadPolicyService downloadPolicyService;
    @Value("${desktop.sync.local-write-protection-ms:120000}")
    private long desktopLocalWriteProtectionMs;
    private static final UUID BOOTSTRAP_DEVICE_ID;
    private static final UUID BOOTSTRAP_USER_ID;

    /**
     * Clears only the SYNC_PUSH_REJECTED code and leaves any other error in place. Lookup or save
     * errors are swallowed.
     */
    private void clearPushRejectedWarning(UUID userUUID, String serverUrl) {
        try {
            LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "clearPushRejectedWarning")
                    .orElse(null);
            if (state == null || !"SYNC_PUSH_REJECTED".equals(state.getLastErrorCode())) {
                return;
            }
            state.setLastErrorCode(null);
            state.setLastErrorMessage(null);
            state.setLastUpdateDate(new Date());
            saveLocalSyncState(state, "clearPushRejectedWarning");
        } catch (Exception ignore) {
            // Warning cleanup never fails the caller.
        }
    }

    /**
     * Records the quarantine as a partial sync, not a failure, so the row exists even if no state
     * was stored yet.
     */
    private void markPoisonedChangeWarning(UUID userUUID, String serverUrl, int poisonedCount) {
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "markPoisonedChangeWarning")
                .orElseGet(LocalSyncState::new);
        state.setUserId(userUUID);
        state.setServerUrl(serverUrl);
        state.setLastSyncPhase("SYNC_PARTIAL");
        state.setLastAttemptAt(new Date());
        state.setLastErrorCode("POISON_CHANGE_QUARANTINED");
        state.setLastErrorMessage("Quarantined " + poisonedCount
                + " incompatible remote change(s); sync continues in background");
        // The failure count and retry time are reset, so quarantined changes never add to the
        // retry backoff.
        state.setConsecutiveFailures(0);
        state.setNextRetryAt(null);
        state.setLastUpdateDate(new Date());
        saveLocalSyncState(state, "markPoisonedChangeWarning");
    }

    /**
     * Returns the first non-blank message found walking the cause chain, flattened to one line and
     * cut to 240 characters. With no message it falls back to the outer error's simple class name,
     * or "unknown" for null.
     */
    private static String safeThrowableMessage(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            String message = t.getMessage();
            if (message != null && !message.isBlank()) {
                String trimmed = message.replace('\n', ' ').replace('\r', ' ').trim();
                return trimmed.length() > 240 ? trimmed.substring(0, 240) : trimmed;
            }
        }
        return error == null ? "unknown" : error.getClass().getSimpleName();
    }




	/**
	 * Creates the state row when it is missing. Any phase name is stored as given.
	 */
	public void markSyncPhase(UUID userUUID, String serverUrl, String phase) {
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "markSyncPhase")
                .orElseGet(LocalSyncState::new);
        state.setUserId(userUUID);
        state.setServerUrl(serverUrl);
        state.setLastSyncPhase(phase);
        state.setLastUpdateDate(new Date());
        // Only a phase ending in "_DONE" or exactly "SYNCED" counts as success. A null phase just
        // stores null.
        if (phase != null && (phase.endsWith("_DONE") || "SYNCED".equals(phase))) {
            String errCode = state.getLastErrorCode();
            // Codes that isStickyWarningCode accepts survive a successful phase. All other error
            // codes and messages are cleared.
            if (!isStickyWarningCode(errCode)) {
                state.setLastErrorCode(null);
                state.setLastErrorMessage(null);
            }
            // Success always resets the failure count and pending retry, even when a sticky
            // warning is kept.
            state.setConsecutiveFailures(0);
            state.setNextRetryAt(null);
        }
        saveLocalSyncState(state, "markSyncPhase");
	}

    public void updateLastSyncTimestampMonotonic(UUID userUUID, String serverUrl, long ts) {
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "updateLastSyncTimestampMonotonic")
                .orElseGet(LocalSyncState::new);
        state.setUserId(userUUID);
        state.setServerUrl(serverUrl);
        Long old = state.getLastSyncTimestamp();
        // The timestamp only moves forward. An equal or older value is ignored, but lastUpdateDate
        // is still touched and the row saved.
        if (old == null || ts > old) {
            state.setLastSyncTimestamp(ts);
        }
        state.setLastUpdateDate(new Date());
        saveLocalSyncState(state, "updateLastSyncTimestampMonotonic");
    }

	/**
	 * Both cursors are cleared together, so the next pull has neither a last sequence nor a
	 * bootstrap baseline.
	 */
	public void resetLastSeq(UUID userUUID, String serverUrl) {
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "resetLastSeq")
                .orElseGet(LocalSyncState::new);
        state.setUserId(userUUID);
        state.setServerUrl(serverUrl);
		state.setLastSeq(null);
		state.setBootstrapBaselineSeq(null);
		state.setLastUpdateDate(new Date());
        saveLocalSyncState(state, "resetLastSeq");
	}

    /**
     * Items lacking "type" or "id", or with an id that is not a UUID, are dropped without error.
     */
    public void saveOrUpdateItem(Map<String, Object> item, UUID userId, UUID deviceId) {
        if (item == null) {
            return;
        }
        Object typeObj = item.get("type");
        Object idObj = item.get("id");
        if (typeObj == null || idObj == null) {
            return;
        }

        String type = String.valueOf(typeObj);
        UUID id;
        try {
            id = (idObj instanceof UUID)
                    ? (UUID) idObj
                    : UUID.fromString(String.valueOf(idObj));
        } catch (Exception e) {
            loggingService.logInfo("saveOrUpdateItem: invalid id: " + idObj);
            return;
        }

        // A missing or unparsable version is sent as 0.
        Long version = toLongOrZero(item.get("version"));
        // Only PAGE items are checked against the local mirror. Other types are always written.
        if ("PAGE".equalsIgnoreCase(type) && shouldPreferLocalPageMirror(id, item)) {
            return;
        }

        String data;
        try {
            data = objectMapper.writeValueAsString(item);
        } catch (Exception e) {
            loggingService.logException(e);
            return;
        }

        try {
            // Try UPDATE first, wrapped in the sqlite retry.
            withSqliteRetry(() ->
              entityManager.applyUpdateChange(type, id, data,
                                              BOOTSTRAP_USER_ID, BOOTSTRAP_DEVICE_ID, version));
} catch (RuntimeException ex) {
    // The conflict may be wrapped at any depth. Any other runtime failure is rethrown unchanged.
    VersionConflictException vce = findCause(ex, VersionConflictException.class);
    if (vce == null) throw ex;
    // Fall back to CREATE on a version conflict.
    withSqliteRetry(() ->
      entityManager.applyCreateChange(type, id, data,
                                      BOOTSTRAP_USER_ID, BOOTSTRAP_DEVICE_ID, version));
}
    }

    /**
     * Adopts the server snapshot of an item; pending local changes for the entity are
     * marked as synced first (server wins).
     */
    public void forceAdoptItemServerWins(Map<String, Object> item) {
        if (item == null) return;

        Object typeObj = item.get("type");
        Object idObj = item.get("id");
        if (typeObj == null || idObj == null) return;

        String type = String.valueOf(typeObj);
        UUID id;
        try {
            id = (idObj instanceof UUID) ? (UUID) idObj : UUID.fromString(String.valueOf(idObj));
        } catch (Exception e) {
            loggingService.logInfo("forceAdoptItemServerWins: invalid id: " + idObj);
            return;
        }

        // Neutralize all pending local changes for this entity (server wins).
        try {
            // Only the 500 highest-seq non-local-only changes are examined. Unsynced entries
            // beyond that stay pending.
            List<ChangeLogEntry> entityChanges = changeLogRepository
                    .findByEntityIdAndLocalOnlyFalseOrderBySeqDesc(id, PageRequest.of(0, 500));
            List<ChangeLogEntry> pending = new ArrayList<>();
            for (ChangeLogEntry c : entityChanges) {
                if (!c.isSynced()) pending.add(c);
            }
            // Marking them synced keeps these local edits from being pushed over the adopted
            // server snapshot.
            if (!pending.isEmpty()) {
                changeLogService.markChangesAsSynced(pending);
                loggingService.logInfo("forceAdoptItemServerWins: neutralized " + pending.size() + " pending change(s) for entity=" + id);
            }
        } catch (Exception e) {
            loggingService.logException(e);
            // Continue: attempt to adopt snapshot anyway.
        }

        String data;
        try {
            data = objectMapper.writeValueAsString(item);
        } catch (Exception e) {
            loggingService.logException(e);
            return;
        }

        // Unlike saveOrUpdateItem, there is no PAGE mirror check here, so the server copy replaces
        // even a recent local edit.
        Long version = toLongOrZero(item.get("version"));

        try {
            withSqliteRetry(() ->
                    entityManager.applyUpdateChange(type, id, data,
                            BOOTSTRAP_USER_ID, BOOTSTRAP_DEVICE_ID, version));
        } catch (RuntimeException ex) {
            VersionConflictException vce = findCause(ex, VersionConflictException.class);
            if (vce == null) throw ex;
            withSqliteRetry(() ->
                    entityManager.applyCreateChange(type, id, data,
                            BOOTSTRAP_USER_ID, BOOTSTRAP_DEVICE_ID, version));
        }
    }

    /**
     * Returns the first throwable in the cause chain that is an instance of clazz, or null when
     * none is.
     */
    private <T extends Throwable> T findCause(Throwable t, Class<T> clazz) {
        Throwable cur = t;
        while (cur != null) {
            if (clazz.isInstance(cur)) return clazz.cast(cur);
            cur = cur.getCause();
        }
        return null;
    }

	private Long toLongOrZero(Object v) {
		if (v == null) return 0L;
		// Fractional numbers are truncated, so 3.9 becomes 3. Strings are trimmed, and unparsable
		// text gives 0.
		if (v instanceof Number) return ((Number) v).longValue();
		if (v instanceof String s) {
			try { return Long.parseLong(s.trim()); } catch (Exception ignore) { return 0L; }
		}
		return 0L;
	}

    /**
     * Keeps the local PAGE mirror when either:
     * - a recent local change exists for this entity, or
     * - the incoming remote snapshot is older than the local row.
     */
    public boolean shouldPreferLocalPageMirror(UUID pageId, Map<String, Object> remoteItem) {
        if (pageId == null) {
            return false;
        }
        if (hasRecentLocalDomainChange(pageId)) {
            loggingService.logInfo("[desktop-sync] keep local PAGE mirror because a recent local change exists. pageId="
                    + pageId);
            return true;
        }
        Date remoteUpdatedAt = parseRemoteUpdatedAt(remoteItem);
        // Without a usable remote updatedAt, only the recent-change rule can keep the local page.
        if (remoteUpdatedAt == null) {
            return false;
        }

        try {
            Optional<Page> local = pageRepository.findExistingById(pageId);
            if (local.isEmpty() || local.get().getUpdatedAt() == null) {
                return false;
            }
            Date localUpdatedAt = local.get().getUpdatedAt();
            // Equal timestamps let the remote copy win. Only a strictly older remote snapshot is
            // rejected.
            if (!remoteUpdatedAt.before(localUpdatedAt)) {
                return false;
            }
            loggingService.logInfo("[desktop-sync] keep local PAGE mirror because remote snapshot is stale. pageId="
                    + pageId + " localUpdatedAt=" + localUpdatedAt + " remoteUpdatedAt=" + remoteUpdatedAt);
            return true;
        } catch (Exception e) {
            loggingService.logException(e);
            return false;
        }
    }

    /**
     * Considers only changes that are not local-only. A repository error reads as "no recent
     * change".
     */
    public boolean hasRecentLocalDomainChange(UUID entityId) {
        if (entityId == null) {
            return false;
        }
        try {
            // A negative setting is clamped to 0. Then only changes stamped after the current
            // millisecond match.
            long guardMs = Math.max(0L, desktopLocalWriteProtectionMs);
            // With the default 120000 ms and now = 1,000,000, the cutoff is 880,000, so changes
            // with timestamp > 880,000 count.
            long cutoff = System.currentTimeMillis() - guardMs;
            return changeLogRepository.existsByEntityIdAndLocalOnlyFalseAndTimestampGreaterThan(entityId, cutoff);
        } catch (Exception e) {
            loggingService.logException(e);
            return false;
        }
    }

    private Date parseRemoteUpdatedAt(Map<String, Object> item) {
        if (item == null) {
            return null;
        }
        Object raw = item.get("updatedAt");
        if (raw == null) {
            return null;
        }
        if (raw instanceof Date date) {
            return date;
        }
        // Numbers are read as epoch milliseconds.
        if (raw instanceof Number number) {
            return new Date(number.longValue());
        }
        // Text must be an ISO-8601 instant with a zone designator. Anything else yields null
        // instead of an error.
        try {
            return Date.from(Instant.parse(String.valueOf(raw)));
        } catch (Exception ignored) {
            return null;
        }
    }

	/**
	 * Only non-delete ATTACHMENT changes whose entity id parses as a UUID are handed to the
	 * download policy.
	 */
	private void maybeEnqueueAttachmentDownload(String serverUrl, ChangeLogEntryDTO change) {
		if (change == null) return;
	String entityType = change.getEntityType();
		if (entityType == null) return;
		if (!"ATTACHMENT".equalsIgnoreCase(entityType)) return;

		// Skip delete notifications
		String op = change.getOperation();
		// Matching is case-insensitive and by substring, so any operation containing "DELETE" is
		// skipped.
		if (op != null && op.toUpperCase(Locale.ROOT).contains("DELETE")) return;

	UUID attachmentId;
		String fileName = null;
		try {
			attachmentId = UUID.fromString(String.valueOf(change.getEntityId()));
		} catch (Exception e) {
			return;
		}

		try {
			String data = change.getData();
			if (data != null && !data.isBlank()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = objectMapper.readValue(data, Map.class);
				// Key spellings are tried in this order. The first non-null value wins, even if it
				// is blank.
				Object v = map.get("fileName");
				if (v == null) v = map.get("filename");
				if (v == null) v = map.get("file_name");
				if (v != null) fileName = String.valueOf(v);
			}
		} catch (Exception ignore) {
			// ignore - fileName optional
		}

	// The attachment id is the fallback name when data is missing, unparsable or has no usable
	// name.
	if (fileName == null || fileName.isBlank()) {
		fileName = attachmentId.toString();
	}

	// Hand the attachment over to the download policy.
	downloadPolicyService.onAttachmentChangedFromSync(serverUrl, attachmentId, fileName);
}

	private record PoisonedRemoteChange(
			String key,
			String surface,
			String entityType,
			UUID entityId,
			Long seq,
			long firstSeenMs,
			long lastSeenMs,
			int failures,
			String error
	) {
	}

	/**
	 * All three values are clamped so they are never negative.
	 */
	private static final class CursorPauseDecision {
		private final long rawRetryMs;
		private final long cappedPauseMs;
		private final long blockUntilTs;

		private CursorPauseDecision(long rawRetryMs, long cappedPauseMs, long blockUntilTs) {
			this.rawRetryMs = Math.max(0L, rawRetryMs);
			this.cappedPauseMs = Math.max(0L, cappedPauseMs);
			this.blockUntilTs = Math.max(0L, blockUntilTs);
		}
	}

	private static final class RuntimeMarkers {
		private final long wallMs;
		private final long gcCount;
		private final long gcTimeMs;
		private final long processCpuNs;
		private final long threadBlockedMs;
		private final long threadWaitedMs;
		private final long heapUsedMb;

		private RuntimeMarkers(long wallMs, long gcCount, long gcTimeMs, long processCpuNs, long threadBlockedMs,
				long threadWaitedMs, long heapUsedMb) {
			this.wallMs = wallMs;
			this.gcCount = gcCount;
			this.gcTimeMs = gcTimeMs;
			this.processCpuNs = processCpuNs;
			this.threadBlockedMs = threadBlockedMs;
			this.threadWaitedMs = threadWaitedMs;
			this.heapUsedMb = heapUsedMb;
		}
	}

	private static final class InterIterationAttribution {
		private final String cause;
		private final long gcCountDelta;
		private final long gcTimeDeltaMs;
		private final long threadBlockedDeltaMs;
		private final long threadWaitedDeltaMs;
		private final String processCpuPct;
		private final long heapUsedMb;
		private final long expectedWaitMs;

		private InterIterationAttribution(String cause, long gcCountDelta, long gcTimeDeltaMs,
				long threadBlockedDeltaMs, long threadWaitedDeltaMs, String processCpuPct, long heapUsedMb,
				long expectedWaitMs) {
			this.cause = cause;
			this.gcCountDelta = gcCountDelta;
			this.gcTimeDeltaMs = gcTimeDeltaMs;
			this.threadBlockedDeltaMs = threadBlockedDeltaMs;
			this.threadWaitedDeltaMs = threadWaitedDeltaMs;
			this.processCpuPct = processCpuPct;
			this.heapUsedMb = heapUsedMb;
			this.expectedWaitMs = Math.max(0L, expectedWaitMs);
		}
	}

	/**
	 * Fields the sync thread updates are volatile so other threads reading them see the latest
	 * values.
	 */
	private static final class ActiveSyncOperation {
		private final String opId;
		private final String traceId;
		private final String serverUrl;
		private final String mode;
		private final int iteration;
		private final long startedAtMs;
		private volatile long lastTouchMs;
		private volatile long lastWarnMs;
		private volatile String lastPhase = "started";
		private volatile long phaseDurationMs = 0L;
		private volatile int lastCount = 0;

		private ActiveSyncOperation(String opId, String serverUrl, String mode, int iteration, long startedAtMs,
				String traceId) {
			this.opId = opId;
			this.serverUrl = serverUrl;
			this.mode = mode;
			this.iteration = iteration;
			this.startedAtMs = startedAtMs;
			// An operation counts as touched at its start until the first update.
			lastTouchMs = startedAtMs;
			// Blank trace ids are shown as "-".
			this.traceId = traceId != null && !traceId.isBlank() ? traceId : "-";
		}
	}

	@FunctionalInterface
	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	private enum PushProbeResult {
		OK,
		REJECTED,
		RETRY
	}
}
