/*
 * Keeps a database-backed queue of attachment binaries that must reach a server, and uploads each
 * one as a full multipart replacement on a background executor. The public entry points
 * onPushedChanges, enqueueLocalAttachmentContentUploads and enqueueLocalContentReplace store one
 * PENDING record per normalized server URL and attachment id. kick then claims due records, marks
 * them IN_PROGRESS and hands them to enqueueUpload, whose task copies the live file to a temporary
 * snapshot and posts it. After a successful post the task calls markCompleted, which deletes the
 * record; on an exception it calls markRetry, which reschedules with backoff or marks the record
 * FAILED. The in-memory sets inFlight and reuploadAfterCompletion, keyed by URL plus "|" plus id,
 * stop parallel uploads of one attachment and carry a single follow-up upload when bytes change
 * during a transfer.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.ProfileChecker;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.PendingAttachmentUpload;
import com.eldanix.desktop.model.PendingAttachmentUploadRepository;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.scan.AttachmentScanService;
import com.eldanix.service.ChangeLogService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.FileSystemResource;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * DESKTOP-only service responsible for uploading binary attachment content to the server.
 *
 * <p>
 * A queue record is persisted to ensure we don't lose "what to upload" across restarts.
 * Upload tasks are executed via the "desktopAttachmentExecutor".
 *
 * <p>
 * Binary content is uploaded as a full replacement:
 * <ul>
 *   <li>POST /v1/attachments/{id}/replace (multipart/form-data, part "file")</li>
 * </ul>
 *
 * <p>
 * Failed uploads are retried with backoff; a 404 or 412 from the server, or a missing/deleted local attachment,
 * marks the queue record FAILED.
 */
@Profile("desktop")
@Service
public class DesktopAttachmentUploadService {

    /**
     * Joined by UriComponentsBuilder.pathSegment with the attachment id and "replace" to build
     * /v1/attachments/{id}/replace in replaceRemoteContent.
     */
    private static final String SEGMENT_V1 = "v1";
    private static final String SEGMENT_ATTACHMENTS = "attachments";
    private static final String SEGMENT_CONTENT = "content";

    /**
     * Status endpoint segment
     * -> GET /v1/attachments/{uuid}/content/status
     */
    private static final String SEGMENT_STATUS = "status";

    /**
     * Chunk size for resumable uploads (8 MB).
     */
    private static final int CHUNK_BYTES = 8 * 1024 * 1024;

    /**
     * Limit how many queue rows we enqueue per "kick" call.
     */
    private static final int MAX_ENQUEUE_PER_KICK = 20;

    /**
     * Exponential backoff base and cap for retries.
     */
    private static final Duration BASE_BACKOFF = Duration.ofSeconds(5);
    /**
     * Upper bound used by computeNextAttemptAt. The base of 5s doubles up to exponent 6, which is
     * 320s, so the cap of 300s takes effect from the seventh counted attempt onward.
     */
    private static final Duration MAX_BACKOFF = Duration.ofMinutes(5);

    /**
     * Default/expected *read* timeout for long-running uploads.
     *
     * We still apply a short connect timeout.
     */
    private static final Duration DEFAULT_READ_TIMEOUT = Duration.ofSeconds(120);

    /**
     * Legacy JSON queue file name (pre-DB implementation).
     * If present, it will be imported into {@link PendingAttachmentUploadRepository} and then renamed.
     */
    private static final String LEGACY_QUEUE_FILE_NAME = ".attachment_upload_queue.json";

    /**
     * Runs uploadBlocking off the caller's thread. When it rejects a task, enqueueUpload returns
     * false and enqueueFromQueueRecord puts the record back to PENDING, due again after 15
     * seconds.
     */
    private final Executor attachmentExecutor;
    private final AuthDataService authDataService;
    private final ExternalConfig externalConfig;
    private final LoggingService loggingService;
    private final ProfileChecker profileChecker;
    /**
     * Receives start, progress, complete and error events for each upload, tied together by the
     * key that start returns.
     */
    private final DesktopUploadProgressService progressService;

    /**
     * DB-backed queue (replaces volatile JSON file).
     */
    private final PendingAttachmentUploadRepository pendingRepo;

    /**
     * Attachments DB access (file names, sizes, versions, rescans).
     */
    private final AttachmentRepository attachmentRepository;

    /**
     * Stable device id sent with uploads and used for ChangeLog entries.
     */
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Used for legacy JSON migration and for parsing server responses.
     */
    private final ObjectMapper objectMapper;

    /**
     * Only repairLocalAttachmentSize uses it, to record an UPDATE entry after local size metadata
     * is corrected.
     */
    private final ChangeLogService changeLogService;

    /**
     * Optional bean. When it is absent or reports itself disabled, scheduleLocalScan returns
     * without reading the file.
     */
    @Autowired(required = false)
    private AttachmentScanService attachmentScanService;

    /**
     * One instance is shared by all executor threads. It is built from createRequestFactory, so
     * every call has a 10 second connect timeout and a 120 second read timeout.
     */
    private final RestTemplate restTemplate;

    /**
     * In-memory de-dup for currently executing tasks (prevents spawning 2 parallel uploads for the same attachment).
     * Key: serverUrl + "|" + attachmentId.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    /**
     * Task keys whose attachment content changed again locally while an upload was running. Once that upload pass
     * ends, the queue record is set back to pending so the newest bytes reach the server.
     */
    private final Set<String> reuploadAfterCompletion = ConcurrentHashMap.newKeySet();

    /**
     * Desktop-only feature flag (default off): when enabled, replace uploads include
     * expectedVersion=(local version - 1).
     */
    @Value("${desktop.attachments.replace-precondition.enabled:false}")
    private boolean desktopReplacePreconditionEnabled;

    public DesktopAttachmentUploadService(
            @Qualifier("desktopAttachmentExecutor") Executor attachmentExecutor,
            AuthDataService authDataService,
            ExternalConfig externalConfig,
            LoggingService loggingService,
            ProfileChecker profileChecker,
            DesktopUploadProgressService progressService,
            PendingAttachmentUploadRepository pendingRepo,
            AttachmentRepository attachmentRepository,
            DeviceIdResolver deviceIdResolver,
            ObjectMapper objectMapper,
            ChangeLogService changeLogService
    ) {
        this.attachmentExecutor = attachmentExecutor;
        this.authDataService = authDataService;
        this.externalConfig = externalConfig;
        this.loggingService = loggingService;
        this.profileChecker = profileChecker;
        this.progressService = progressService;
        this.pendingRepo = pendingRepo;
        this.attachmentRepository = attachmentRepository;
        this.deviceIdResolver = deviceIdResolver;
        this.objectMapper = objectMapper;
        this.changeLogService = changeLogService;
        // The request factory is fixed here, and its timeouts can't be changed after construction.
        this.restTemplate = new RestTemplate(createRequestFactory());
    }

    /**
     * On startup:
     * - reset stale IN_PROGRESS (crash recovery)
     * - import legacy JSON queue (if present)
     */
    @PostConstruct
    public void resetStaleInProgress() {
        // On non-desktop profiles the queue is left untouched at startup.
        if (!profileChecker.isDesktop()) {
            return;
        }

        // Any exception from crash recovery or from the migration is logged and swallowed, so bean
        // creation never fails because of the queue.
        try {
            // 1) crash recovery: move stale in-progress back to pending
            List<PendingAttachmentUpload> stuck = pendingRepo.findByStatus(PendingAttachmentUpload.Status.IN_PROGRESS);
            // Records left IN_PROGRESS by a stopped process have a null nextAttemptAt, because
            // enqueueFromQueueRecord clears it when claiming. Here they become PENDING and due
            // now, so the next kick picks them up.
            if (!stuck.isEmpty()) {
                Instant now = Instant.now();
                for (PendingAttachmentUpload p : stuck) {
                    p.setStatus(PendingAttachmentUpload.Status.PENDING);
                    p.setUpdatedAt(now);
                    // unscheduled or overdue records become due now; future schedules are kept
                    if (p.getNextAttemptAt() == null || p.getNextAttemptAt().isBefore(now)) {
                        p.setNextAttemptAt(now);
                    }
                }
                // All recovered records are written in one saveAll call, after each has been
                // changed in memory.
                pendingRepo.saveAll(stuck);
            }

            // 2) one-time migration from legacy json (best-effort)
            migrateLegacyJsonQueueIfPresent();
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    // ---------- Change-driven scheduling ----------

    /**
     * Called with the changes being pushed.
     *
     * <p>
     * Enqueues attachment CREATE/UPDATE operations only if the local content is readable; an attachment DELETE
     * removes any queued upload for that attachment.
     *
     * @param serverUrl     server URL
     * @param pushedChanges list of ChangeLogEntry ops being pushed
     */
    public void onPushedChanges(final String serverUrl, final List<ChangeLogEntry> pushedChanges) {
        // The three guards make the method a no-op outside desktop, for a blank URL, and for an
        // empty batch.
        if (!profileChecker.isDesktop()) {
            return;
        }
        if (serverUrl == null || serverUrl.isBlank()) {
            return;
        }
        if (pushedChanges == null || pushedChanges.isEmpty()) {
            return;
        }

        final String normalized;
        try {
            normalized = normalizeServerUrl(serverUrl);
        } catch (Exception e) {
            loggingService.logException(e);
            return;
        }

        // Null entries and entries for other entity types are skipped, and the entity type is
        // compared without regard to case.
        for (ChangeLogEntry e : pushedChanges) {
            if (e == null) {
                continue;
            }
            if (!"ATTACHMENT".equalsIgnoreCase(e.getEntityType())) {
                continue;
            }

            final UUID attachmentId;
            if (e.getEntityId() == null) {
                continue;
            }

            try {
                // The entity id may be any object, so it is turned into text and parsed. Ids that
                // are not UUIDs are skipped without a log line.
                attachmentId = UUID.fromString(String.valueOf(e.getEntityId()));
            } catch (Exception ignore) {
                continue;
            }

            // DELETE: drop any queued upload for this attachment.
            if ("DELETE".equalsIgnoreCase(e.getOperation())) {
                // A DELETE removes the queue record whatever its status is. If an upload for it is
                // already running, that task's later markCompleted or markRetry finds no record
                // and changes nothing.
                pendingRepo.findByServerUrlAndAttachmentId(normalized, attachmentId)
                        .ifPresent(pendingRepo::delete);
                continue;
            }
            // Only CREATE and UPDATE lead to an upload. Other operations fall through without
            // effect.
            if ("CREATE".equalsIgnoreCase(e.getOperation()) || "UPDATE".equalsIgnoreCase(e.getOperation())) {
                if (!hasReadableLocalContent(attachmentId)) {
                    loggingService.logInfo(
                            "Skipping attachment content upload queue because local bytes are unavailable. attachmentId="
                                    + attachmentId + " operation=" + e.getOperation()
                    );
                    continue;
                }
                // The record is only stored here; kick is not called, so the upload starts on the
                // next kick for this server.
                enqueueIfNeeded(normalized, attachmentId);
            }
        }
    }

    /**
     * Queue desktop-local attachment byte replacements for attachment UPDATE changes.
     *
     * <p>Only the currently readable bytes are queued; returns the changes that were accepted for the upload queue.
     */
    public List<ChangeLogEntry> enqueueLocalAttachmentContentUploads(String serverUrl, List<ChangeLogEntry> changes) {
        // Both guard failures and an invalid URL return this empty list, so the caller sees no
        // accepted changes.
        List<ChangeLogEntry> queued = new ArrayList<>();
        if (!profileChecker.isDesktop()
                || serverUrl == null
                || serverUrl.isBlank()
                || changes == null
                || changes.isEmpty()) {
            return queued;
        }

        final String normalized;
        try {
            normalized = normalizeServerUrl(serverUrl);
        } catch (Exception e) {
            loggingService.logException(e);
            return queued;
        }

        for (ChangeLogEntry change : changes) {
            // Unlike onPushedChanges, only UPDATE operations are accepted here; CREATE entries are
            // passed over.
            if (change == null
                    || !"ATTACHMENT".equalsIgnoreCase(change.getEntityType())
                    || !"UPDATE".equalsIgnoreCase(change.getOperation())
                    || change.getEntityId() == null) {
                continue;
            }
            final UUID attachmentId;
            try {
                attachmentId = UUID.fromString(String.valueOf(change.getEntityId()));
            } catch (Exception e) {
                loggingService.logInfo("Skipping attachment content upload with invalid id: " + change.getEntityId());
                continue;
            }
            if (!hasReadableLocalContent(attachmentId)) {
                loggingService.logInfo(
                        "Skipping attachment content upload queue because local bytes are unavailable. attachmentId="
                                + attachmentId + " changeId=" + change.getId()
                );
                continue;
            }
            // The change counts as accepted when enqueueIfNeeded returns true, and that includes a
            // record that was already queued for the same server and attachment.
            if (enqueueIfNeeded(normalized, attachmentId)) {
                queued.add(change);
            }
        }
        // kick runs once after the whole batch has been stored, and only if at least one change
        // was accepted.
        if (!queued.isEmpty()) {
            kick(normalized);
        }
        return queued;
    }

    /**
     * Queue an explicit byte replacement for an already remote-present attachment.
     *
     * <p>If an upload for the same attachment is already running, the live content is never replaced immediately.
     * The attachment is marked for one follow-up upload after completion. That follow-up reads the live file
     * at the moment it starts.</p>
     */
    public boolean enqueueLocalContentReplace(String serverUrl, UUID attachmentId) {
        // Returns false for any missing input or non-desktop profile, and the queue stays
        // unchanged.
        if (!profileChecker.isDesktop() || attachmentId == null || serverUrl == null || serverUrl.isBlank()) {
            return false;
        }
        final String normalized;
        try {
            normalized = normalizeServerUrl(serverUrl);
        } catch (Exception e) {
            loggingService.logException(e);
            return false;
        }
        final Attachment attachment;
        try {
            // A repository failure is logged and reported as not queued.
            attachment = attachmentRepository.findById(attachmentId).orElse(null);
        } catch (Exception e) {
            loggingService.logException(e);
            return false;
        }
        // Deleted rows and rows without a file name can't be uploaded, so the method returns
        // false.
        if (attachment == null || attachment.isDeleted()
                || attachment.getFileName() == null || attachment.getFileName().isBlank()) {
            return false;
        }
        // The stored name is reduced to its last path element and resolved under the file storage
        // directory; see safeFileName.
        Path localFile = resolveLocalFile(safeFileName(attachment.getFileName(), attachmentId));
        final long actualSize;
        try {
            // Files.size throws when the file is missing, and that case returns false without
            // logging.
            actualSize = Files.size(localFile);
        } catch (IOException e) {
            return false;
        }
        if (actualSize <= 0L) {
            return false;
        }
        // Stored size metadata is corrected here without a version bump. This keeps
        // uploadBlocking's size check from failing, since that check repairs with a version
        // increase and a ChangeLog entry. Example: stored 1000, actual 1024, then fileSize becomes
        // 1024.
        if (attachment.getFileSize() != actualSize) {
            attachment.setFileSize(actualSize);
            attachment.setUpdatedAt(new Date());
            attachmentRepository.save(attachment);
        }
        // The scan is scheduled before checking for a running upload, so even a replace that is
        // deferred below still gets scanned.
        scheduleLocalScan(attachment, localFile);

        String taskKey = normalized + "|" + attachmentId;
        // An upload counts as running if the in-memory set holds the key, or if the stored record
        // is IN_PROGRESS. The second covers a record that was claimed but not yet handed to the
        // executor.
        boolean uploadRunning = inFlight.contains(taskKey)
                || pendingRepo.findByServerUrlAndAttachmentId(normalized, attachmentId)
                .map(rec -> rec.getStatus() == PendingAttachmentUpload.Status.IN_PROGRESS)
                .orElse(false);
        // Instead of starting a second upload, the key is flagged. Either markCompleted or the
        // finally block in enqueueUpload consumes the flag and queues one more pass that reads the
        // file as it is then.
        if (uploadRunning) {
            reuploadAfterCompletion.add(taskKey);
            return true;
        }
        // A false result here means the repository write failed, so no kick follows.
        if (!enqueueIfNeeded(normalized, attachmentId)) {
            return false;
        }
        kick(normalized);
        return true;
    }

    /**
     * Reads the whole file into memory, marks the attachment scan-pending, saves it, and schedules
     * the scan with the saved id, owner, version (0 when null) and original file name. Any
     * exception is logged and does not stop the caller.
     */
    private void scheduleLocalScan(Attachment attachment, Path localFile) {
        if (attachmentScanService == null || !attachmentScanService.enabled()) {
            return;
        }
        // readAllBytes runs before markPending, so a file that can't be read leaves the scan state
        // unchanged.
        try {
            byte[] bytes = Files.readAllBytes(localFile);
            attachmentScanService.markPending(attachment);
            Attachment saved = attachmentRepository.save(attachment);
            attachmentScanService.scheduleAfterCommit(
                    saved.getId(),
                    null,
                    saved.getOwnerId(),
                    saved.getVersion() == null ? 0L : saved.getVersion(),
                    bytes,
                    saved.getOriginalFileName()
            );
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Finds attachment CREATE operations that the desktop cannot replay because the row
     * or bytes are no longer visible locally. Entries with an unparseable id are included.
     */
    public List<ChangeLogEntry> findAttachmentCreatesWithoutReadableContent(List<ChangeLogEntry> changes) {
        // The result holds CREATE entries whose content can't be replayed. It is empty outside
        // desktop or for an empty input.
        List<ChangeLogEntry> out = new ArrayList<>();
        if (!profileChecker.isDesktop() || changes == null || changes.isEmpty()) {
            return out;
        }
        for (ChangeLogEntry change : changes) {
            if (change == null
                    || !"ATTACHMENT".equalsIgnoreCase(change.getEntityType())
                    || !"CREATE".equalsIgnoreCase(change.getOperation())
                    || change.getEntityId() == null) {
                continue;
            }
            final UUID attachmentId;
            // An id that can't be parsed is reported as well, because no local row can be found
            // for it.
            try {
                attachmentId = UUID.fromString(String.valueOf(change.getEntityId()));
            } catch (Exception e) {
                out.add(change);
                continue;
            }
            // Any CREATE whose row is missing or deleted, or whose bytes are missing or the wrong
            // size, is added to the result.
            if (!hasReadableLocalContent(attachmentId)) {
                out.add(change);
            }
        }
        return out;
    }

    /**
     * Returns true only when this desktop has both a live attachment row and a complete local
     * binary for it (non-empty, and matching the stored size when one is known).
     */
    public boolean hasReadableLocalContent(UUID attachmentId) {
        // Every failure path, including exceptions from the repository or the file system, returns
        // false instead of throwing.
        if (attachmentId == null) {
            return false;
        }
        try {
            Attachment attachment = attachmentRepository.findById(attachmentId).orElse(null);
            if (attachment == null || attachment.isDeleted()) {
                return false;
            }
            String fileName = attachment.getFileName();
            if (fileName == null || fileName.isBlank()) {
                return false;
            }
            // The file must exist, be a regular file and be readable. A directory that has the
            // attachment's name is therefore rejected.
            Path localFile = resolveLocalFile(safeFileName(fileName, attachmentId));
            if (!Files.exists(localFile) || !Files.isRegularFile(localFile) || !Files.isReadable(localFile)) {
                return false;
            }
            long actualSize = Files.size(localFile);
            if (actualSize <= 0L) {
                return false;
            }
            // A stored size of zero or less means unknown and accepts any non-empty file. Example:
            // stored 0 with actual 512 gives true; stored 1024 with actual 512 gives false.
            long expectedSize = Math.max(0L, attachment.getFileSize());
            return expectedSize <= 0L || actualSize == expectedSize;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Insert record into DB queue if it is not already queued for this server.
     *
     * <p>
     * NOTE: This method does NOT try to upload immediately. It only persists "what to upload".
     *
     * @return true if the attachment is queued (newly inserted or already present), false on null id or error
     */
    private boolean enqueueIfNeeded(final String normalizedServerUrl, final UUID attachmentId) {
        // A null id is refused before any repository call.
        if (attachmentId == null) {
            return false;
        }

        // Cheap existence check
        try {
            // At most one record exists per server URL and attachment id. An existing record is
            // reused, not duplicated.
            if (pendingRepo.existsByServerUrlAndAttachmentId(normalizedServerUrl, attachmentId)) {
                // If exists and FAILED -> allow retry by resetting to PENDING
                pendingRepo.findByServerUrlAndAttachmentId(normalizedServerUrl, attachmentId)
                        .ifPresent(rec -> {
                            // Only FAILED records are revived, becoming due now with the error
                            // cleared. PENDING and IN_PROGRESS records keep their schedule, and
                            // the method still returns true for them.
                            if (rec.getStatus() == PendingAttachmentUpload.Status.FAILED) {
                                rec.setStatus(PendingAttachmentUpload.Status.PENDING);
                                rec.setUpdatedAt(Instant.now());
                                rec.setNextAttemptAt(Instant.now());
                                rec.setLastError(null);
                                pendingRepo.save(rec);
                            }
                        });
                return true;
            }

            // A new record is due immediately with zero attempts, so the next kick for this server
            // can claim it.
            PendingAttachmentUpload rec = PendingAttachmentUpload.builder()
                    .serverUrl(normalizedServerUrl)
                    .attachmentId(attachmentId)
                    .status(PendingAttachmentUpload.Status.PENDING)
                    .createdAt(Instant.now())
                    .updatedAt(Instant.now())
                    .nextAttemptAt(Instant.now())
                    .attempts(0)
                    .build();

            pendingRepo.save(rec);
            return true;
        } catch (Exception e) {
            // Any repository exception is logged and returns false, which callers treat as not
            // queued.
            loggingService.logException(e);
            return false;
        }
    }

    /**
     * One-time migration from the legacy JSON file queue into DB, then rename the file.
     */
    private void migrateLegacyJsonQueueIfPresent() {
        try {
            // The storage directory is created if missing, so the legacy file lookup below does
            // not fail on a fresh install.
            Path baseDir = Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize();
            Files.createDirectories(baseDir);

            Path legacyFile = baseDir.resolve(LEGACY_QUEUE_FILE_NAME).normalize();
            // The normalized path must stay inside the storage directory, or no migration takes
            // place.
            if (!legacyFile.startsWith(baseDir)) {
                return;
            }
            // An absent, non-regular or empty legacy file means there is nothing to import.
            if (!Files.exists(legacyFile) || !Files.isRegularFile(legacyFile) || Files.size(legacyFile) == 0) {
                return;
            }

            LegacyQueueState state = objectMapper.readValue(legacyFile.toFile(), LegacyQueueState.class);
            if (state == null || state.byServerUrl == null || state.byServerUrl.isEmpty()) {
                return;
            }

            int imported = 0;
            for (Map.Entry<String, Set<String>> e : state.byServerUrl.entrySet()) {
                String serverUrl = e.getKey();
                if (serverUrl == null || serverUrl.isBlank()) {
                    continue;
                }
                // A non-http URL key throws here, outside the inner try. That exception is caught
                // by the outer handler, so the file is not renamed and the import is tried again
                // at the next startup.
                String normalized = normalizeServerUrl(serverUrl);
                Set<String> ids = e.getValue();
                if (ids == null || ids.isEmpty()) {
                    continue;
                }
                for (String id : ids) {
                    if (id == null || id.isBlank()) {
                        continue;
                    }
                    try {
                        UUID attachmentId = UUID.fromString(id);
                        // imported counts every id that parses, even when enqueueIfNeeded found an
                        // existing record or failed to store it.
                        enqueueIfNeeded(normalized, attachmentId);
                        imported++;
                    } catch (Exception ignore) {
                        // skip invalid
                    }
                }
            }

            // Rename after successful import (best-effort)
            Path migrated = baseDir.resolve(LEGACY_QUEUE_FILE_NAME + ".migrated");
            // The rename is what stops a second import. REPLACE_EXISTING overwrites an earlier
            // .migrated file.
            Files.move(legacyFile, migrated, StandardCopyOption.REPLACE_EXISTING);

            loggingService.logInfo("[DesktopAttachmentUploadService] Migrated legacy JSON upload queue -> DB. imported=" + imported);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Legacy JSON queue file format.
     */
    private static class LegacyQueueState {
        /**
         * A public mutable field that Jackson binds directly; a file without this key leaves it as
         * an empty map.
         */
        public Map<String, Set<String>> byServerUrl = new HashMap<>();
    }

    /**
     * Counts pending uploads for the given server that are due now (next_attempt_at <= now).
     */
    public long countDueUploads(String serverUrl) {
        // Returns 0 outside desktop, for a blank URL, or when the URL can't be normalized.
        if (!profileChecker.isDesktop()) {
            return 0;
        }
        if (serverUrl == null || serverUrl.isBlank()) {
            return 0;
        }

        final String normalized;
        try {
            normalized = normalizeServerUrl(serverUrl);
        } catch (Exception e) {
            return 0;
        }

        // Only PENDING records whose nextAttemptAt is at or before this instant are counted;
        // IN_PROGRESS and FAILED records never are.
        Instant now = Instant.now();
        return pendingRepo.countDue(normalized, PendingAttachmentUpload.Status.PENDING, now);
    }

    /**
     * Tells how long until the next PENDING upload is due: ZERO if one is due already, the gap to
     * the earliest future attempt otherwise, and empty when none is pending or the input is
     * rejected. Example: next attempt 30s ahead gives PT30S.
     */
    public java.util.Optional<Duration> nextPendingDelay(String serverUrl) {
        if (!profileChecker.isDesktop() || serverUrl == null || serverUrl.isBlank()) return java.util.Optional.empty();
        final String normalized;
        try { normalized = normalizeServerUrl(serverUrl); } catch (Exception e) { return java.util.Optional.empty(); }

        Instant now = Instant.now();
        // Fast check: anything due right now?
        long due = pendingRepo.countDue(normalized, PendingAttachmentUpload.Status.PENDING, now);
        // Checking due records first avoids the second query in the common case.
        if (due > 0) return java.util.Optional.of(Duration.ZERO);

        // The repository is asked for the next scheduled attempt time, and null means nothing is
        // pending.
        Instant next = pendingRepo.findNextAttemptAt(normalized, PendingAttachmentUpload.Status.PENDING, now);
        if (next == null) return java.util.Optional.empty();

        Duration d = Duration.between(now, next);
        // The time may pass between the two queries, so a negative gap is reported as zero.
        if (d.isNegative()) d = Duration.ZERO;
        return java.util.Optional.of(d);
    }

    /**
     * Tries to start uploads for currently pending items (DB-backed).
     *
     * <p>
     * Only due items (next_attempt_at <= now) are processed, at most {@link #MAX_ENQUEUE_PER_KICK} per call.
     */
    public void kick(final String serverUrl) {
        if (!profileChecker.isDesktop()) {
            return;
        }
        if (serverUrl == null || serverUrl.isBlank()) {
            return;
        }

        final String normalized;
        try {
            normalized = normalizeServerUrl(serverUrl);
        } catch (Exception e) {
            loggingService.logException(e);
            return;
        }

        // One device id is resolved per kick and shared by every task started in this call.
        UUID deviceId = deviceIdResolver.resolve(null);
        Instant now = Instant.now();

        // Only the first page of at most 20 due PENDING records is claimed; any others wait for a
        // later kick.
        List<PendingAttachmentUpload> due = pendingRepo.findDue(
                normalized,
                PendingAttachmentUpload.Status.PENDING,
                now,
                PageRequest.of(0, MAX_ENQUEUE_PER_KICK)
        );

        // Each record is handled in its own try, so one bad record does not stop the rest of the
        // page.
        for (PendingAttachmentUpload rec : due) {
            try {
                enqueueFromQueueRecord(rec, normalized, deviceId);
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
    }

    /**
     * Turns one due queue record into a running task. It removes or fails the record when the
     * attachment can't be uploaded, claims it as IN_PROGRESS, and unclaims it if the task can't be
     * started.
     */
    private void enqueueFromQueueRecord(PendingAttachmentUpload rec, String serverUrl, UUID deviceId) {
        if (rec == null) {
            return;
        }

        UUID attachmentId = rec.getAttachmentId();
        if (attachmentId == null) {
            return;
        }

        // HYGIENE: skip deleted attachments (DB is source of truth)
        String fileName = null;
        Attachment a = null;
        // If the repository lookup throws, the record is not removed; the code goes on with a null
        // file name, which safeFileName replaces with the attachment id.
        try {
            a = attachmentRepository.findById(attachmentId).orElse(null);
            if (a != null) {
                fileName = a.getFileName();
            }
        } catch (Exception e) {
            // If DB lookup fails, don't drop the queue item here; allow upload attempt and handle later.
        }
        // A locally deleted attachment removes the record instead of marking it FAILED. A row that
        // is missing entirely still goes on to the upload attempt.
        if (a != null && a.isDeleted()) {
            pendingRepo.delete(rec);
            return;
        }

        // The file name is worked out once here and passed into the task, which may still switch
        // to a newer name through resolveCurrentLocalFile.
        String safeFileName = safeFileName(fileName, attachmentId);
        Path localFile = resolveLocalFile(safeFileName);

        // A missing or unreadable file marks the record FAILED with an increased attempt count.
        // Only enqueueIfNeeded can make it PENDING again.
        if (!Files.exists(localFile) || !Files.isReadable(localFile)) {
            markFailed(rec, "LOCAL_FILE_MISSING: " + localFile);
            return;
        }

        // The claim is saved before submitting, so findDue, which looks only at PENDING, can't
        // return the record to a concurrent kick. The null nextAttemptAt is what startup recovery
        // treats as due now.
        rec.setStatus(PendingAttachmentUpload.Status.IN_PROGRESS);
        rec.setUpdatedAt(Instant.now());
        rec.setLastAttemptAt(Instant.now());
        rec.setNextAttemptAt(null);
        pendingRepo.save(rec);

        // A false result means the task was not started, because an upload for the same key is
        // already in flight or the executor rejected it.
        boolean scheduled = enqueueUpload(serverUrl, attachmentId, safeFileName, localFile, deviceId);
        if (!scheduled) {
            rec.setStatus(PendingAttachmentUpload.Status.PENDING);
            rec.setUpdatedAt(Instant.now());
            // The fixed 15 second delay does not increase attempts and is not exponential backoff.
            rec.setNextAttemptAt(Instant.now().plusSeconds(15));
            rec.setLastError("ENQUEUE_SKIPPED");
            pendingRepo.save(rec);
        }
    }

    /**
     * Sends a single attachment content upload in the background.
     */
    private boolean enqueueUpload(
            final String serverUrl,
            final UUID attachmentId,
            final String safeFileName,
            final Path localFile,
            final UUID deviceId
    ) {
        // The same guards as the public entry points, repeated because this method can't run
        // without a URL and an id.
        if (!profileChecker.isDesktop()) {
            return false;
        }
        if (attachmentId == null) {
            return false;
        }
        if (serverUrl == null || serverUrl.isBlank()) {
            return false;
        }

        // The key has the same form used by enqueueLocalContentReplace and markCompleted.
        final String taskKey = serverUrl + "|" + attachmentId;

        // Set.add is atomic on this concurrent set, so at most one task per key gets past here; a
        // second caller gets false.
        if (!inFlight.add(taskKey)) {
            return false;
        }

        try {
            // Everything inside runs on an executor thread, so every exception must be handled
            // here and turned into a queue update.
            attachmentExecutor.execute(() -> {
                try {
                    // markCompleted is reached only if uploadBlocking returned without throwing.
                    uploadBlocking(serverUrl, attachmentId, safeFileName, localFile, deviceId);
                    markCompleted(serverUrl, attachmentId);
                } catch (LocalAttachmentFileUnavailableException ex) {
                    loggingService.logInfo(
                            "Attachment upload postponed because local file is not ready. attachmentId="
                                    + attachmentId + " message=" + ex.getMessage()
                    );
                    // This exception's message always starts with "Local file missing", so
                    // markRetry marks the record FAILED instead of rescheduling it.
                    markRetry(serverUrl, attachmentId, ex);
                } catch (ResourceAccessException ex) {
                    loggingService.logInfo(
                            "Attachment upload postponed by transient transport error. attachmentId="
                                    + attachmentId + " message=" + ex.getMessage()
                    );
                    // RestTemplate wraps transport I/O errors, timeouts included, in
                    // ResourceAccessException. These take the default backoff path in markRetry.
                    markRetry(serverUrl, attachmentId, ex);
                } catch (Exception ex) {
                    loggingService.logException(ex);
                    markRetry(serverUrl, attachmentId, ex);
                } finally {
                    // The key leaves inFlight before the follow-up check, so the kick below can
                    // claim the same attachment again.
                    inFlight.remove(taskKey);
                    // A replace that arrived after markCompleted took its flag still needs an upload.
                    if (reuploadAfterCompletion.remove(taskKey) && enqueueIfNeeded(serverUrl, attachmentId)) {
                        kick(serverUrl);
                    }
                }
            });
            return true;
        } catch (RejectedExecutionException ex) {
            // A rejected task never runs, so its key is released here or the attachment could
            // never be uploaded again in this process.
            inFlight.remove(taskKey);
            loggingService.logInfo("Upload queue full. Skipping upload for: " + attachmentId);
            return false;
        }
    }

    /**
     * Uploads attachment content to the server as a full replacement of a local snapshot.
     */
    private void uploadBlocking(final String serverUrl,
                                final UUID attachmentId,
                                final String safeFileName,
                                final Path localFile,
                                final UUID deviceId) throws IOException {

        // Uses the attachment's current stored name if that file exists, so a rename after
        // queueing is followed.
        Path uploadFile = resolveCurrentLocalFile(attachmentId, safeFileName, localFile);
        Path uploadSnapshot = null;
        try {
            // Safety: never upload for a deleted record or one with mismatched size metadata; self-heal the size and retry.
            long actualSize = Files.size(uploadFile);
            // The size check runs before any network call, and its repository lookup is separate
            // from the one in resolveCurrentLocalFile.
            Attachment a = attachmentRepository.findById(attachmentId).orElse(null);
            if (a != null) {
                if (a.isDeleted()) {
                    throw new IOException("Attachment deleted locally: " + attachmentId);
                }
                Long meta = a.getFileSize();
                // A null, non-positive or different stored size triggers a repair with a version
                // bump and a ChangeLog entry. The thrown message makes markRetry try again in 10
                // seconds. Example: stored 1000, actual 1024.
                if (meta == null || meta <= 0L || meta != actualSize) {
                    repairLocalAttachmentSize(a, actualSize, deviceId, serverUrl);
                    throw new IOException("Attachment fileSize mismatch repaired; will retry content upload");
                }
            }
        } catch (NoSuchFileException e) {
            // Files.size found no file, and this type of exception makes markRetry mark the record
            // FAILED.
            throw new LocalAttachmentFileUnavailableException("Local file missing: " + uploadFile, e);
        } catch (IOException e) {
            // This catch must follow NoSuchFileException, its subclass. It passes on the deleted
            // and size-repaired exceptions so markRetry can classify them by message.
            throw e;
        } catch (Exception ignored) {
            // If DB not available here, do not block uploads.
        }

        // When no auth data is found this throws IllegalStateException, which the executor task
        // catches as a generic exception and retries with backoff.
        AuthData authData = getAuthenticatedAuthData(serverUrl);
        if (authData.getToken() == null || authData.getToken().isBlank()) {
            throw new IOException("No auth token to upload attachmentId=" + attachmentId);
        }

        try {
            // The snapshot is taken only after auth succeeds, so no temporary file is created when
            // there is no token.
            uploadSnapshot = createUploadSnapshot(attachmentId, uploadFile);
            long totalBytes = Files.size(uploadSnapshot);
            // The display name comes from the live file, while the total comes from the snapshot,
            // which is the data actually sent.
            String progressKey = progressService.start(serverUrl, attachmentId, uploadFile.getFileName().toString(), totalBytes);
            try {
                // Upload the current local bytes as a full replacement.
                replaceRemoteContent(serverUrl, authData.getToken(), attachmentId, deviceId, uploadSnapshot);
                // Progress is reported as all bytes sent only after the whole POST returns, with
                // no updates in between.
                progressService.progress(progressKey, totalBytes);
                progressService.complete(progressKey);
                loggingService.logInfo("Attachment uploaded: " + attachmentId + " (" + totalBytes + " bytes)");
            } catch (HttpClientErrorException.Unauthorized e) {
                progressService.error(progressKey, "401 Unauthorized (token expired?)");
                throw e;
            } catch (HttpClientErrorException.Forbidden e) {
                progressService.error(progressKey, "403 Forbidden");
                throw e;
            } catch (HttpClientErrorException e) {
                // 413 gets its own progress message; markRetry still treats it as an ordinary
                // error with backoff.
                if (e.getStatusCode() == HttpStatus.PAYLOAD_TOO_LARGE) {
                    progressService.error(progressKey, "413 Payload Too Large");
                } else {
                    progressService.error(progressKey, "HTTP error: " + e.getStatusCode());
                }
                throw e;
            } catch (ResourceAccessException e) {
                progressService.error(progressKey, "Network error: " + e.getMessage());
                throw e;
            } catch (Exception e) {
                progressService.error(progressKey, e.getMessage());
                throw e;
            }
        } finally {
            // The snapshot is deleted whether the upload succeeded or failed, and a failed delete
            // is ignored.
            if (uploadSnapshot != null) {
                try { Files.deleteIfExists(uploadSnapshot); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Copies the current live bytes to app-local staging before HTTP starts. The HTTP multipart resource then reads a
     * stable snapshot even if the source changes during the upload.
     */
    private Path createUploadSnapshot(UUID attachmentId, Path source) throws IOException {
        // Snapshots live in the same storage directory as the attachments, which is created if
        // missing.
        Path base = Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize();
        Files.createDirectories(base);
        // The name starts with a dot and the attachment id and ends with ".upload", so leftovers
        // can be traced to their attachment.
        Path snapshot = Files.createTempFile(base, "." + attachmentId + "-", ".upload");
        try {
            // createTempFile has already made an empty file, so the copy needs REPLACE_EXISTING to
            // overwrite it.
            Files.copy(source, snapshot, StandardCopyOption.REPLACE_EXISTING);
            return snapshot;
        } catch (NoSuchFileException e) {
            // On a failed copy the half-written snapshot is removed before rethrowing. A vanished
            // source becomes LocalAttachmentFileUnavailableException, and markRetry marks that
            // FAILED.
            try { Files.deleteIfExists(snapshot); } catch (Exception ignored) {}
            throw new LocalAttachmentFileUnavailableException("Local file missing while snapshotting: " + source, e);
        } catch (IOException e) {
            try { Files.deleteIfExists(snapshot); } catch (Exception ignored) {}
            throw e;
        }
    }

    /**
     * Prefers the attachment's current DB filename over the path captured when the task was queued,
     * so a queued task does not keep reading an obsolete path.
     */
    private Path resolveCurrentLocalFile(UUID attachmentId, String fallbackSafeFileName, Path fallbackPath) {
        // Lookup errors are ignored, and the path captured at queue time is used instead.
        try {
            Attachment current = attachmentRepository.findById(attachmentId).orElse(null);
            if (current != null && current.getFileName() != null && !current.getFileName().isBlank()) {
                Path currentPath = resolveLocalFile(safeFileName(current.getFileName(), attachmentId));
                if (Files.exists(currentPath) && Files.isReadable(currentPath)) {
                    return currentPath;
                }
            }
        } catch (Exception ignored) {
            // Fall back to the path captured by the queued operation.
        }
        // enqueueUpload always passes a path built from the stored name, so the fallback name is
        // used only when that path is null.
        return fallbackPath != null ? fallbackPath : resolveLocalFile(fallbackSafeFileName);
    }

    /**
     * Sends the file as the multipart part "file" to the replace endpoint, with deviceId and, when
     * the flag is on, expectedVersion as query parameters.
     */
    private void replaceRemoteContent(String serverUrl, String bearerToken, UUID attachmentId, UUID deviceId, Path localFile) {
        Optional<String> expectedVersion = Optional.empty();
        // With the flag on, expectedVersion is the local version minus one. Example: version 5
        // gives expectedVersion=4; a null version counts as 0 and gives 0; version 0 gives -1,
        // which is left out.
        if (desktopReplacePreconditionEnabled) {
            try {
                Long baseVersion = attachmentRepository.findById(attachmentId)
                        .map(a -> (a.getVersion() == null ? 0L : a.getVersion() - 1L))
                        .orElse(null);
                if (baseVersion != null && baseVersion >= 0L) {
                    expectedVersion = Optional.of(String.valueOf(baseVersion));
                }
            } catch (Exception ignored) {
                // If DB lookup fails, continue without expectedVersion.
            }
        }

        URI uri = UriComponentsBuilder.fromUriString(serverUrl)
                .pathSegment(SEGMENT_V1, SEGMENT_ATTACHMENTS, attachmentId.toString(), "replace")
                .queryParamIfPresent("deviceId", deviceId == null ? Optional.empty() : Optional.of(deviceId.toString()))
                .queryParamIfPresent("expectedVersion", expectedVersion)
                .build()
                .toUri();

        // The bearer token is the one getAuthenticatedAuthData found for this server.
        HttpHeaders h = new HttpHeaders();
        h.setBearerAuth(bearerToken);
        h.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // FileSystemResource reads the snapshot when the request body is written, so the file must
        // still exist until exchange returns.
        body.add("file", new FileSystemResource(localFile));
        // With RestTemplate's default error handler, 4xx responses throw HttpClientErrorException
        // subclasses that markRetry inspects, and 5xx responses throw HttpServerErrorException,
        // which gets backoff.
        restTemplate.exchange(uri, HttpMethod.POST, new HttpEntity<>(body, h), String.class);
    }

    private void putChunk(String serverUrl, String bearerToken, UUID attachmentId, UUID deviceId,
                          long start, long endInclusive, long total, byte[] chunk) {

        URI uri = UriComponentsBuilder.fromUriString(serverUrl)
                .pathSegment(SEGMENT_V1, SEGMENT_ATTACHMENTS, attachmentId.toString(), SEGMENT_CONTENT)
                .queryParamIfPresent("deviceId", deviceId == null ? Optional.empty() : Optional.of(deviceId.toString()))
                .build()
                .toUri();

        HttpHeaders h = new HttpHeaders();
        h.setBearerAuth(bearerToken);
        // Raw bytes, not multipart/form-data.
        h.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // Explicit length instead of chunked transfer encoding.
        h.setContentLength(chunk.length);
        h.add(HttpHeaders.CONTENT_RANGE, "bytes " + start + "-" + endInclusive + "/" + total);
        HttpEntity<byte[]> req = new HttpEntity<>(chunk, h);
        restTemplate.exchange(uri, HttpMethod.PUT, req, String.class);
    }

    private long getRemoteUploadedBytes(String serverUrl, String token, UUID attachmentId) throws IOException {
        URI uri = UriComponentsBuilder.fromUriString(serverUrl)
                .pathSegment(SEGMENT_V1, SEGMENT_ATTACHMENTS, attachmentId.toString(), SEGMENT_CONTENT, SEGMENT_STATUS)
                .build()
                .toUri();

        HttpHeaders h = new HttpHeaders();
        h.setBearerAuth(token);

        ResponseEntity<String> resp = restTemplate.exchange(uri, HttpMethod.GET, new HttpEntity<>(h), String.class);
        if (!resp.getStatusCode().is2xxSuccessful()) {
            throw new IOException("Status GET failed: HTTP " + resp.getStatusCode());
        }

        String body = resp.getBody();
        if (body == null || body.isBlank()) {
            return 0L;
        }

        try {
            JsonNode n = objectMapper.readTree(body);
            // Accept either uploadedBytes or expectedOffset (uploadedBytes preferred).
            if (n.hasNonNull("uploadedBytes")) {
                return n.get("uploadedBytes").asLong(0L);
            }
            if (n.hasNonNull("expectedOffset")) {
                return n.get("expectedOffset").asLong(0L);
            }
            return 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private ParsedConflict parseConflictBody(HttpClientErrorException.Conflict conflict) {
        byte[] bytes = conflict.getResponseBodyAsByteArray();
        if (bytes == null || bytes.length == 0) {
            return new ParsedConflict(null, "409 Conflict (empty body)");
        }

        try {
            JsonNode n = objectMapper.readTree(bytes);

            Long expected = null;
            if (n.hasNonNull("expectedOffset")) {
                expected = n.get("expectedOffset").asLong();
            } else if (n.hasNonNull("expected_offset")) {
                expected = n.get("expected_offset").asLong();
            } else if (n.hasNonNull("expected")) {
                expected = n.get("expected").asLong();
            } else if (n.hasNonNull("uploadedBytes")) {
                // If server returns uploadedBytes, treat as expectedOffset.
                expected = n.get("uploadedBytes").asLong();
            }

            String msg = null;
            if (n.hasNonNull("message")) {
                msg = n.get("message").asText();
            }
            if (msg == null && n.hasNonNull("error")) {
                msg = n.get("error").asText();
            }
            if (msg == null) {
                msg = "409 Conflict";
            }

            return new ParsedConflict(expected, msg);
        } catch (Exception e) {
            String raw;
            try {
                raw = new String(bytes);
            } catch (Exception ignore) {
                raw = "<unreadable>";
            }
            return new ParsedConflict(null, "409 Conflict (unparsable body): " + raw);
        }
    }

    private static final class ParsedConflict {
        final Long expectedOffset;
        final String message;

        private ParsedConflict(Long expectedOffset, String message) {
            this.expectedOffset = expectedOffset;
            this.message = message;
        }
    }

    private static byte[] readChunk(FileChannel ch, long offset, int len) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(len);
        ch.position(offset);
        int r = ch.read(buf);
        if (r <= 0) {
            return new byte[0];
        }
        if (r == len) {
            return buf.array();
        }
        byte[] out = new byte[r];
        buf.flip();
        buf.get(out);
        return out;
    }

    /**
     * Remove from DB queue after a successful upload pass, or reset the record to pending and kick again
     * if a re-upload was requested while the upload was running.
     */
    void markCompleted(String normalizedServerUrl, UUID attachmentId) {
        // Called after a successful upload pass. It either deletes the record or, when a follow-up
        // was flagged, makes it due again with attempts reset to zero.
        if (!profileChecker.isDesktop()) {
            return;
        }
        if (attachmentId == null) {
            return;
        }

        // The flag is removed before the repository work, so the finally block in enqueueUpload
        // sees it gone and does not queue a second follow-up.
        boolean reupload = reuploadAfterCompletion.remove(normalizedServerUrl + "|" + attachmentId);
        try {
            pendingRepo.findByServerUrlAndAttachmentId(normalizedServerUrl, attachmentId)
                    .ifPresent(rec -> {
                        // Without a follow-up the record is deleted, which ends the queue entry
                        // for this server and attachment.
                        if (!reupload) {
                            pendingRepo.delete(rec);
                            return;
                        }
                        // The follow-up record starts fresh: PENDING, no error, zero attempts, due
                        // now.
                        Instant now = Instant.now();
                        rec.setStatus(PendingAttachmentUpload.Status.PENDING);
                        rec.setAttempts(0);
                        rec.setLastError(null);
                        rec.setUpdatedAt(now);
                        rec.setNextAttemptAt(now);
                        pendingRepo.save(rec);
                    });
        } catch (Exception e) {
            loggingService.logException(e);
        }
        // kick runs outside the repository try, so it is attempted even if the save failed.
        if (reupload) {
            kick(normalizedServerUrl);
        }
    }

    /**
     * If server is unavailable/unknown (IO/5xx/unknown exceptions) we ALWAYS reschedule with backoff
     * and NEVER mark FAILED.
     * TERMINAL FAILED only for:
     * - local file missing / attachment deleted locally
     * - 404 from the server
     * - 412 (server version conflict)
     * A repaired size mismatch is retried after a short fixed delay.
     * Auth failures are not terminal either: we reschedule after 60 seconds.
     */
    private void markRetry(String normalizedServerUrl, UUID attachmentId, Exception ex) {
        // Classifies a failed pass and updates the record. The checks go in order: local missing
        // or deleted, 404, 412, size repair, auth, and then backoff for everything else.
        if (!profileChecker.isDesktop()) {
            return;
        }
        if (attachmentId == null) {
            return;
        }

        try {
            pendingRepo.findByServerUrlAndAttachmentId(normalizedServerUrl, attachmentId)
                    .ifPresent(rec -> {
                        Instant now = Instant.now();
                        // The classification relies on the text from buildErrorMessage, which
                        // includes the exception message for exceptions other than
                        // HttpClientErrorException.
                        String err = buildErrorMessage(ex);

                        // HYGIENE: local file missing => mark FAILED (do NOT retry forever)
                        if (err.contains("Local file missing") || err.contains("Attachment deleted locally")) {
                            // Missing local files and locally deleted attachments are terminal, so
                            // they don't retry forever.
                            markFailed(rec, err);
                            return;
                        }

                        // 404 from the server is terminal.
                        if (ex instanceof HttpClientErrorException.NotFound) {
                            // A 404 from the server is terminal, and the record keeps the status
                            // and body in lastError.
                            markFailed(rec, "SERVER_404_NOT_FOUND: " + err);
                            return;
                        }

                        // Only a 412 status counts as a version conflict; other 4xx codes reach
                        // the backoff path.
                        if (ex instanceof HttpClientErrorException http
                                && http.getStatusCode() == HttpStatus.PRECONDITION_FAILED) {
                            // 412: the attachment changed on the server since the desktop base version was loaded;
                            // do not overwrite it.
                            markFailed(rec, "SERVER_VERSION_CONFLICT: " + err);
                            return;
                        }

                        // Local size metadata was just repaired: retry shortly.
                        if (err.toLowerCase().contains("filesize mismatch repaired")) {
                            // The size repair throws a known message, and it gets a fixed 10
                            // second retry without increasing attempts.
                            rec.setStatus(PendingAttachmentUpload.Status.PENDING);
                            rec.setUpdatedAt(now);
                            // Fixed short retry delay; attempts are not counted here.
                            rec.setNextAttemptAt(now.plusSeconds(10));
                            rec.setLastError(truncate(err, 2048));
                            pendingRepo.save(rec);
                            return;
                        }

                        // A Retry-After value is only read from 4xx responses, such as 429, and is
                        // passed on to computeNextAttemptAt.
                        Long retryAfterMs = extractRetryAfterMs(ex);

                        // Unauthorized/Forbidden are not terminal: keep retrying with a fixed delay.
                        if (ex instanceof HttpClientErrorException.Unauthorized
                                || ex instanceof HttpClientErrorException.Forbidden) {
                            // Authentication failures increase attempts but use a fixed 60 second
                            // delay and ignore Retry-After.
                            rec.setStatus(PendingAttachmentUpload.Status.PENDING);
                            rec.setUpdatedAt(now);
                            rec.setAttempts(rec.getAttempts() + 1);
                            rec.setLastError(truncate(err, 2048));
                            rec.setNextAttemptAt(now.plusSeconds(60));
                            pendingRepo.save(rec);
                            return;
                        }

                        // Default behavior: NEVER FAILED for server/IO/unknown errors (keep retrying).
                        {
                            // Every other error is retried: the record goes back to PENDING with
                            // attempts increased.
                            rec.setStatus(PendingAttachmentUpload.Status.PENDING);
                            rec.setUpdatedAt(now);
                            rec.setAttempts(rec.getAttempts() + 1);
                            rec.setLastError(truncate(err, 2048));
                            // attempts has just been increased, so the first failure uses exponent
                            // 0, a 5 second base.
                            rec.setNextAttemptAt(computeNextAttemptAt(now, rec.getAttempts(), retryAfterMs));
                            pendingRepo.save(rec);
                            return;
                        }
                    });
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Sets a record to FAILED with nextAttemptAt null, so findDue never returns it.
     * enqueueIfNeeded is what can revive it.
     */
    private void markFailed(PendingAttachmentUpload rec, String error) {
        if (rec == null) {
            return;
        }
        Instant now = Instant.now();
        rec.setStatus(PendingAttachmentUpload.Status.FAILED);
        rec.setUpdatedAt(now);
        // Attempts still increase on a terminal failure, so the count covers every failed pass.
        rec.setAttempts(rec.getAttempts() + 1);
        rec.setLastError(truncate(error, 2048));
        // A save failure is only logged, and the record may then stay in its earlier state.
        rec.setNextAttemptAt(null);
        try {
            pendingRepo.save(rec);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * A positive Retry-After wins. Otherwise the delay is 5s times 2^(attempts-1), with the
     * exponent held between 0 and 6 and the result capped at 300s, plus up to 999ms jitter.
     */
    private static Instant computeNextAttemptAt(Instant now, int attempts, Long retryAfterMs) {
        if (retryAfterMs != null && retryAfterMs > 0) {
            return now.plusMillis(retryAfterMs);
        }

        // Example: attempts=3 gives exponent 2, so 20000ms. attempts=9 gives exponent 6, so
        // 320000ms, which is capped to 300000ms.
        int exp = Math.max(0, attempts - 1);
        exp = Math.min(exp, 6); // 5s,10s,20s,40s,80s,160s,320s(max cap applies)
        long baseMs = BASE_BACKOFF.toMillis();
        long maxMs = MAX_BACKOFF.toMillis();
        long delay = baseMs * (1L << exp);
        if (delay > maxMs) {
            delay = maxMs;
        }
        // tiny jitter to avoid synchronized retries
        delay += ThreadLocalRandom.current().nextLong(0, 1000);
        // The jitter is added after the cap, so the longest delay is just under 301 seconds.
        return now.plusMillis(delay);
    }

    /**
     * Cuts a string to at most max characters; null stays null. Callers use 2048 for lastError.
     */
    private static String truncate(String s, int max) {
        if (s == null) {
            return null;
        }
        String t = s;
        if (t.length() <= max) {
            return t;
        }
        return t.substring(0, max);
    }

    /**
     * Builds the text that markRetry matches on and stores as lastError. HTTP errors give the
     * status code and text, with the response body after " :: " when there is one; other
     * exceptions give the class name, then ": " and the message when there is one.
     */
    private static String buildErrorMessage(Throwable t) {
        if (t == null) {
            return "<null>";
        }
        // The body is read inside its own try, so a body that can't be decoded still yields the
        // status line.
        if (t instanceof HttpClientErrorException hce) {
            String body;
            try {
                body = hce.getResponseBodyAsString();
            } catch (Exception ignore) {
                body = null;
            }
            if (body == null || body.isBlank()) {
                return hce.getStatusCode() + " " + hce.getStatusText();
            }
            return hce.getStatusCode() + " " + hce.getStatusText() + " :: " + body;
        }
        // A blank message falls back to the simple class name alone.
        String msg = t.getMessage();
        if (msg == null || msg.isBlank()) {
            return t.getClass().getSimpleName();
        }
        return t.getClass().getSimpleName() + ": " + msg;
    }

    /**
     * Only the numeric-seconds form is parsed. Example: "30" gives 30000ms; a negative value, an
     * HTTP-date or anything else gives null, and then normal backoff applies.
     */
    private static Long extractRetryAfterMs(Throwable t) {
        if (!(t instanceof HttpClientErrorException hce)) {
            return null;
        }
        HttpHeaders headers = hce.getResponseHeaders();
        if (headers == null) {
            return null;
        }
        String ra = headers.getFirst("Retry-After");
        if (ra == null || ra.isBlank()) {
            return null;
        }
        // Retry-After is typically seconds (can also be HTTP-date, but we only handle seconds here)
        try {
            long seconds = Long.parseLong(ra.trim());
            if (seconds < 0) {
                return null;
            }
            return seconds * 1000L;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Corrects stored size metadata to the real file size and records it as a versioned change. It
     * returns without action for null, non-positive sizes or sizes that already match.
     */
    private void repairLocalAttachmentSize(Attachment attachment, long actualSize, UUID deviceId, String serverUrl) {
        if (attachment == null) {
            return;
        }
        if (actualSize <= 0L) {
            return;
        }
        // A matching stored size means there is nothing to repair.
        Long meta = attachment.getFileSize();
        if (meta != null && meta == actualSize) {
            return;
        }

        // Local DB self-heal only: update metadata and log a ChangeLog UPDATE (metadata sync);
        // no file content upload is triggered from here.
        try {
            // The version is bumped along with the size. With the precondition flag on, the next
            // replace therefore sends an expectedVersion one higher.
            attachment.setFileSize(actualSize);
            attachment.setUpdatedAt(new java.util.Date());
            attachment.setVersion(nextVersion(attachment.getVersion()));
            Attachment saved = attachmentRepository.save(attachment);

            UUID userId = null;
            // The user id is optional, and missing auth or an id that is not a UUID leaves it
            // null.
            try {
                AuthData authData = getAuthenticatedAuthData(serverUrl);
                if (authData.getUserId() != null) {
                    userId = UUID.fromString(authData.getUserId());
                }
            } catch (Exception ignored) {
                // ignore; optional
            }

            try {
                // The ChangeLog entry carries the saved version. A failure here is logged but
                // leaves the saved size in place.
                changeLogService.logChange(saved, userId, deviceId, "UPDATE", saved.getVersion());
            } catch (Exception e) {
                loggingService.logException(e);
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * A null version counts as never versioned and becomes 1; otherwise it increases by one.
     */
    private static long nextVersion(Long current) {
        if (current == null) {
            return 1L;
        }
        return current + 1L;
    }

    private AuthData getAuthenticatedAuthData(String serverUrl) {
        String key = Objects.requireNonNull(serverUrl, "serverUrl").trim();
        while (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }

        Optional<AuthData> byKey = authDataService.getAuthData(key);
        if (byKey.isPresent()) {
            return byKey.get();
        }

        // A stored key with a single trailing slash is accepted too.
        Optional<AuthData> bySlashKey = authDataService.getAuthData(key + "/");
        if (bySlashKey.isPresent()) {
            return bySlashKey.get();
        }

        // The untrimmed argument is tried last.
        Optional<AuthData> byOriginal = authDataService.getAuthData(serverUrl);
        if (byOriginal.isPresent()) {
            return byOriginal.get();
        }

        throw new IllegalStateException("No authData for serverUrl=" + key);
    }

    private static String normalizeServerUrl(final String serverUrl) {
        String trimmed = Objects.requireNonNull(serverUrl, "serverUrl").trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        // The exception is meant for callers, which catch it and log or return early.
        if (!(trimmed.startsWith("http://") || trimmed.startsWith("https://"))) {
            throw new IllegalArgumentException("Server URL must start with http:// or https://");
        }
        return trimmed;
    }

    /**
     * Resolves a bare file name under the absolute, normalized storage directory. The configured
     * location is read again on each call.
     */
    private Path resolveLocalFile(String safeFileName) {
        Path base = Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize();
        return base.resolve(safeFileName).normalize();
    }

    /**
     * Keeps only the last path element. Example: "docs/a/report.pdf" gives "report.pdf". A null or
     * blank name, or one that Paths.get rejects, falls back to the attachment id, so attachmentId
     * must not be null.
     */
    private static String safeFileName(String fileName, UUID attachmentId) {
        String safe = "";
        try {
            safe = fileName == null ? "" : Paths.get(fileName).getFileName().toString();
        } catch (Exception ignore) {
            safe = "";
        }
        if (safe.isBlank()) {
            safe = attachmentId.toString();
        }
        return safe;
    }

    /**
     * The connect timeout is 10 seconds and the read timeout comes from DEFAULT_READ_TIMEOUT, both
     * given to the factory in milliseconds.
     */
    private static SimpleClientHttpRequestFactory createRequestFactory() {
        SimpleClientHttpRequestFactory f = new SimpleClientHttpRequestFactory();
        f.setConnectTimeout(10_000);
        f.setReadTimeout((int) DEFAULT_READ_TIMEOUT.toMillis());
        return f;
    }

    /**
     * A subclass of IOException, so uploadBlocking's throws clause covers it. Its messages begin
     * with "Local file missing", which markRetry treats as terminal.
     */
    private static final class LocalAttachmentFileUnavailableException extends IOException {
        private LocalAttachmentFileUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
