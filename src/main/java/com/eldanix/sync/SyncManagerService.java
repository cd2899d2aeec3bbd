package com.eldanix.sync;

import com.eldanix.dto.ChangeLogEntryDTO;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.service.ExternalLargeTextStorageService;
import com.eldanix.service.SyncServerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * High-level sync entry point.
 *
 * Server responsibilities:
 * - Apply client-pushed changes into the central change_log via SyncServerService
 * - Return changes from the server log that the client hasn't seen yet
 * - Answer "what is the current max seq?" so the client can advance its local cursor
 */
@Service
public class SyncManagerService {

	private final SyncServerService syncService;
	private final ExternalLargeTextStorageService externalLargeTextStorageService;

	public SyncManagerService(SyncServerService syncService,
	                          ExternalLargeTextStorageService externalLargeTextStorageService) {
		this.syncService = syncService;
		this.externalLargeTextStorageService = externalLargeTextStorageService;
	}

	/**
	 * Lightweight telemetry for sync phase breakdowns.
	 */
	public static final class SyncDetailedResult {
		private final List<ChangeLogEntryDTO> serverChanges;
		private final long applyDurationMs;
		private final long pullDurationMs;
		private final int clientChangesCount;

		public SyncDetailedResult(final List<ChangeLogEntryDTO> serverChanges,
		                          final long applyDurationMs,
		                          final long pullDurationMs,
		                          final int clientChangesCount) {
			// Null becomes an empty list, and negative wall-clock durations or counts are clamped
			// to 0.
			this.serverChanges = serverChanges == null ? List.of() : serverChanges;
			this.applyDurationMs = Math.max(0L, applyDurationMs);
			this.pullDurationMs = Math.max(0L, pullDurationMs);
			this.clientChangesCount = Math.max(0, clientChangesCount);
		}

		public List<ChangeLogEntryDTO> getServerChanges() { return serverChanges; }
		public long getApplyDurationMs() { return applyDurationMs; }
		public long getPullDurationMs() { return pullDurationMs; }
		public int getClientChangesCount() { return clientChangesCount; }
		public int getServerChangesCount() { return serverChanges.size(); }
	}

	/**
	 * Core sync entry point.
	 *
	 * @param clientChanges changes pushed by the device
	 * @param userId        which user this sync is for
	 * @param deviceId      which device is asking / pushing
	 * @param lastKnownTs   timestamp cursor for server changes
	 * @param limit         max rows to return for server changes
	 * @return list of server-side changes the client is missing
	 */
	public List<ChangeLogEntryDTO> syncChanges(List<ChangeLogEntryDTO> clientChanges,
	                                           UUID userId,
	                                           UUID deviceId,
	                                           Long lastKnownTs,
	                                           Integer limit) throws Exception {
		// Passes no seq cursor, so the pull falls back to the lastKnownTs timestamp cursor.
		return syncChanges(clientChanges, userId, deviceId, lastKnownTs, null, limit);
	}

	public List<ChangeLogEntryDTO> syncChanges(List<ChangeLogEntryDTO> clientChanges,
	                                           UUID userId,
	                                           UUID deviceId,
	                                           Long lastKnownTs,
	                                           Long cursorSeq,
	                                           Integer limit) throws Exception {
		return syncChangesDetailed(clientChanges, userId, deviceId, lastKnownTs, cursorSeq, limit).getServerChanges();
	}

	/**
	 * Core sync entry point with operation timings for metrics.
	 */
	public SyncDetailedResult syncChangesDetailed(List<ChangeLogEntryDTO> clientChanges,
	                                              UUID userId,
	                                              UUID deviceId,
	                                              Long lastKnownTs,
	                                              Long cursorSeq,
	                                              Integer limit) throws Exception {
		// Copies the list so later changes by the caller cannot alter what is applied, and the
		// reported count matches the applied list.
		final var safeClientChanges = clientChanges == null
				? Collections.<ChangeLogEntryDTO>emptyList()
				: new ArrayList<>(clientChanges);

		// The push is applied before the pull, so the pull reads the log after this request's
		// changes went in. Both timings use wall-clock millis and may come out negative, which the
		// result clamps.
		final var applyStart = System.currentTimeMillis();
		syncService.applyChangesFromClient(safeClientChanges, userId, deviceId);
		final var applyDurationMs = System.currentTimeMillis() - applyStart;

		final var pullStart = System.currentTimeMillis();
		// Any exception from apply or pull propagates, and no result is returned.
		final var serverChanges = toDtos(getServerChangesEntities(userId, deviceId, lastKnownTs, cursorSeq, limit));
		final var pullDurationMs = System.currentTimeMillis() - pullStart;

		return new SyncDetailedResult(serverChanges, applyDurationMs, pullDurationMs, safeClientChanges.size());
	}

	/**
	 * Return changes for this user/device after cursorSeq, or after lastKnownTs when no seq cursor is given.
	 *
	 * This is pure "pull" sync behavior, without applying any client changes.
	 */
	public List<ChangeLogEntryDTO> getServerChanges(UUID userId,
	                                                UUID deviceId,
	                                                Long lastKnownTs,
	                                                Long cursorSeq,
	                                                Integer limit) {
		return toDtos(getServerChangesEntities(userId, deviceId, lastKnownTs, cursorSeq, limit));
	}

	private List<ChangeLogEntry> getServerChangesEntities(UUID userId,
	                                                     UUID deviceId,
	                                                     Long lastKnownTs,
	                                                     Long cursorSeq,
	                                                     Integer limit) {
		// A non-null cursorSeq always wins over lastKnownTs. Limit is passed through as given,
		// including null.
		if (cursorSeq != null) {
			return syncService.getServerChangesAfterSeq(userId, cursorSeq, deviceId, limit);
		}
		return syncService.getServerChangesAfter(userId, lastKnownTs, deviceId, limit);
	}

	/**
	 * Convenience helper: current max sequence number on the server.
	 * The client can store this and use it as cursor for future pulls.
	 */
	public long getCurrentMaxSeq() {
		return syncService.getServerMaxSeq();
	}

	/**
	 * Min seq currently available for pull/replay.
	 */
	public long getCurrentMinSeq() {
		return syncService.getServerMinSeq();
	}

	private List<ChangeLogEntryDTO> toDtos(List<ChangeLogEntry> list) {
		// Null or empty input gives an immutable empty list.
		if (list == null || list.isEmpty()) {
			return List.of();
		}
		return list.stream()
				.map(this::toDto)
				.collect(Collectors.toList());
	}

	private ChangeLogEntryDTO toDto(ChangeLogEntry e) {
		ChangeLogEntryDTO dto = new ChangeLogEntryDTO();
		dto.setEntityType(e.getEntityType());
		dto.setEntityId(e.getEntityId());
		dto.setOperation(e.getOperation());
		// The DTO carries whatever resolveIfExternal returns for the stored data, not the raw
		// column value.
		dto.setData(externalLargeTextStorageService.resolveIfExternal(e.getData()));
		dto.setVersion(e.getVersion());
		dto.setUserId(e.getUserId());
		dto.setDeviceId(e.getDeviceId());
		// A missing timestamp is sent as 0; seq is copied as is.
		dto.setTimestamp(e.getTimestamp() != null ? e.getTimestamp() : 0L);
		dto.setSeq(e.getSeq());
		return dto;
	}
}
