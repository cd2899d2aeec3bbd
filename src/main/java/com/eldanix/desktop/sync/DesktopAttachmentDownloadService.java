/*
 * Keeps a persistent queue of attachment downloads for the desktop profile: callers add rows to
 * PendingAttachmentDownloadRepository, and kick(), called directly and by a fixed-delay poll,
 * hands due rows to an executor that runs runJob. runJob resolves a version-aware cache path and
 * finishes at once if a cached copy exists. Otherwise it reserves disk space in an in-memory
 * ledger and streams the HTTP response into a .part file, resuming with Range/If-Range, then moves
 * the file onto the target. Progress, ETag, status and reason codes are written back to the row
 * during the run, and the row is re-read at several points so pause, cancel and approval changes
 * made by the UI methods take effect mid-flight. Shared in-memory state is the inFlight key set,
 * per-job RuntimeStats and the reservation ledger; it is lost on restart, when rows left in
 * DOWNLOADING are requeued. A flat copy under the storage root is kept in step with the cache by
 * hard link or copy.
 */
package com.eldanix.desktop.sync;

import com.eldanix.config.ExternalConfig;
import com.eldanix.config.ProfileChecker;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.download.DesktopAttachmentCacheService;
import com.eldanix.desktop.editor.DesktopEditorSessionService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.DesktopAttachmentCacheEntry;
import com.eldanix.desktop.model.DesktopAttachmentDownloadDecision;
import com.eldanix.desktop.model.PendingAttachmentDownload;
import com.eldanix.desktop.model.PendingAttachmentDownloadRepository;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.AttachmentSyncDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.repository.AttachmentRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Persistent desktop queue for attachment byte downloads.
 * <p>
 * Download jobs are enqueued here so that:
 * <ul>
 *   <li>Downloads can resume after app/device restarts</li>
 *   <li>Attachments are cached on disk in a version-aware location</li>
 *   <li>Concurrency and retries are governed centrally (backoff)</li>
 * </ul>
 */
@Profile("desktop")
@Service
public class DesktopAttachmentDownloadService {

    /**
     * Smallest disk reserve, in bytes, that computeDiskReserveBytes returns; negative values are
     * treated as 0. The reserve is free space that downloads must leave untouched, so a job is
     * paused when its remaining bytes would push usable space below it.
     */
    @Value("${desktop.downloads.disk.reserve.min-bytes:536870912}")
    private long diskReserveMinBytes;

    /**
     * Upper bound on the reserve; if configured below the minimum, the minimum is used as the cap,
     * so the minimum always wins.
     */
    @Value("${desktop.downloads.disk.reserve.max-bytes:5368709120}")
    private long diskReserveMaxBytes;

    /**
     * Share of the volume's total size used as the reserve before clamping between min and max;
     * NaN or negatives count as 0 and values above 1 count as 1.
     */
    @Value("${desktop.downloads.disk.reserve.fraction:0.05}")
    private double diskReserveFraction;

    /**
     * Appended to the full target file name for the in-progress file, so "report.pdf" is written
     * as "report.pdf.part" and moved onto the real name only when complete.
     */
    private static final String DL_TMP_SUFFIX = ".part";

    /**
     * Path segments joined after the server URL to build the content endpoint
     * server/v1/attachments/{attachmentId}/content.
     */
    private static final String SEGMENT_V1 = "v1";
    private static final String SEGMENT_ATTACHMENTS = "attachments";
    private static final String SEGMENT_CONTENT = "content";

    /**
     * Upper bound on how many due rows one kick() fetches, even if the tuner allows more free
     * slots.
     */
    private static final int MAX_DUE_PER_TICK = 20;
    /**
     * Minimum gap between progress writes during streaming, so a fast download writes its byte
     * count about once per second rather than once per 64 KiB buffer.
     */
    private static final long PROGRESS_PERSIST_EVERY_MS = 1000L;
    /**
     * After this many bytes (1 MiB) the stream loop re-reads the row to see whether it was paused
     * or canceled, so a stop takes effect within about one more MiB.
     */
    private static final long STOP_CHECK_EVERY_BYTES = 1L * 1024L * 1024L;

    /**
     * Machine-readable reason codes stored on the row and passed to metrics and the UI; toDto also
     * infers some of them when a row has none.
     */
    private static final String RC_APPROVAL_REQUIRED = "APPROVAL_REQUIRED";
    private static final String RC_DISK_GUARD_LOW_SPACE = "DISK_GUARD_LOW_SPACE";
    private static final String RC_USER_PAUSED = "USER_PAUSED";
    private static final String RC_USER_CANCELED = "USER_CANCELED";
    private static final String RC_DENIED = "DENIED";
    private static final String RC_NOT_AUTHENTICATED = "NOT_AUTHENTICATED";
    /**
     * Reasons left out of the summary's error count, so rows failing for denial or missing
     * authentication do not show in the error total.
     */
    private static final List<String> QUIET_ERROR_REASONS = List.of(RC_DENIED, RC_NOT_AUTHENTICATED);
    private static final String RC_RETRY_LATER = "RETRY_LATER";
    private static final String RC_RESUME_ETAG_MISMATCH = "RESUME_ETAG_MISMATCH";
    private static final String RC_HTTP_RANGE_INVALID = "HTTP_RANGE_INVALID";
    private static final String RC_REMOTE_CONTENT_UNAVAILABLE = "REMOTE_CONTENT_UNAVAILABLE";
    private static final String RC_IO_ERROR = "IO_ERROR";
    private static final String RC_UNKNOWN_ERROR = "UNKNOWN_ERROR";

    /**
     * Lower-case pause reason written together with RC_APPROVAL_REQUIRED when a job is held for
     * approval.
     */
    private static final String PAUSE_APPROVAL_REQUIRED = "approval_required";

    /**
     * Runs queued jobs off the caller thread; a rejected submission is caught in startAsync and
     * not propagated.
     */
    private final Executor attachmentExecutor;

    /**
     * Holds the job state; rows are re-read at several points in a run because the UI methods
     * change them concurrently.
     */
    private final PendingAttachmentDownloadRepository pendingRepo;

    private final AuthDataService authDataService;
    private final DeviceIdResolver deviceIdResolver;

    private final ExternalConfig externalConfig;
    private final LoggingService loggingService;
    private final ProfileChecker profileChecker;

    private final DesktopAttachmentCacheService attachmentCacheService;

    /** Looks up attachment version and size for version-aware cache paths. */
    private final AttachmentRepository attachmentRepository;
    
    /**
     * Supplies the concurrency limit and the smoothed speed, and receives success and failure
     * reports from runJob.
     */
    private final DesktopDownloadTuner downloadTuner;

    /**
     * Stores remembered per-attachment choices; downloadNow reads them, resume and deny write
     * them.
     */
    private final DesktopAttachmentDecisionService decisionService;
    /**
     * Counters and gauges; every call is wrapped in its own try so a metrics failure never alters
     * job state.
     */
    private final DesktopDownloadMetrics metrics;

    /**
     * In-memory only; a job's reservation is taken again on each attempt and released when runJob
     * ends.
     */
    private final DiskReservationLedger diskReservation = new DiskReservationLedger();
    /**
     * When true, a successful download removes cached files of older versions of the same
     * attachment; see pruneSupersededCacheVersions.
     */
    @Value("${desktop.attachments.cache.prune-superseded:false}")
    private boolean desktopCachePruneSupersededEnabled;

/**
 * Keys of the form serverUrl + "|" + attachmentId for jobs being worked on, by the executor or by
 * a blocking downloadNow call. A successful add is the claim that stops the same attachment from
 * downloading twice at once, and the set's size is compared with the concurrency limit in kick().
 */
private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    /**
     * One instance built with the timeouts from createRequestFactory and reused for every
     * download.
     */
    private final RestTemplate restTemplate;

    /**
     * Optional and null when no editor session bean exists; volatile so a value set through the
     * setter is seen by executor threads in ensureFlatAlias.
     */
    private volatile DesktopEditorSessionService editorSessionService;

    @Autowired(required = false)
    public void setEditorSessionService(DesktopEditorSessionService editorSessionService) {
        this.editorSessionService = editorSessionService;
    }


/**
 * Constructor injection; the executor is picked by qualifier so the named attachment executor bean
 * is used.
 */
public DesktopAttachmentDownloadService(
            @Qualifier("desktopAttachmentExecutor") Executor attachmentExecutor,
            PendingAttachmentDownloadRepository pendingRepo,
            AuthDataService authDataService,
            DeviceIdResolver deviceIdResolver,
            ExternalConfig externalConfig,
            LoggingService loggingService,
            ProfileChecker profileChecker,
            DesktopAttachmentCacheService attachmentCacheService,
            AttachmentRepository attachmentRepository,
            DesktopDownloadTuner downloadTuner,
                        DesktopAttachmentDecisionService decisionService,
                        DesktopDownloadMetrics metrics
    ) {
        this.attachmentExecutor = attachmentExecutor;
        this.pendingRepo = pendingRepo;
        this.authDataService = authDataService;
        this.deviceIdResolver = deviceIdResolver;
        this.externalConfig = externalConfig;
        this.loggingService = loggingService;
        this.profileChecker = profileChecker;
        this.attachmentCacheService = attachmentCacheService;
        this.attachmentRepository = attachmentRepository;
        this.downloadTuner = downloadTuner;
        this.decisionService = decisionService;
        this.metrics = metrics;
        // Built here with its own request factory rather than injected, so the connect and read
        // timeouts are fixed by createRequestFactory.
        this.restTemplate = new RestTemplate(createRequestFactory());
    }

    /**
     * Live speed and byte counters per job id, read by toDto for rate and ETA; entries are created
     * in runJob, removed in its finally block, and swept by cleanupRuntimeStats.
     */
    private final ConcurrentHashMap<Long, RuntimeStats> runtimeStats = new ConcurrentHashMap<>();

    /**
     * Transfer-rate tracker for one running job. downloadedBytes counts all bytes including those
     * already in the .part file, while ewmaBps is a smoothed bytes-per-second figure updated at
     * most once per second.
     */
    private static final class RuntimeStats {
        final long startedAtMs;
        final AtomicLong downloadedBytes = new AtomicLong(0L);
        final AtomicLong lastSampleMs;
        final AtomicLong lastSampleBytes;
        final AtomicLong ewmaBps = new AtomicLong(0L);

        /**
         * Both sample markers start at the construction time and initial byte count, so the first
         * rate sample measures only bytes received after the start.
         */
        RuntimeStats(long initialBytes) {
            long now = System.currentTimeMillis();
            this.startedAtMs = now;
            this.downloadedBytes.set(initialBytes);
            this.lastSampleMs = new AtomicLong(now);
            this.lastSampleBytes = new AtomicLong(initialBytes);
        }

        /**
         * Adds n to the running total and, when at least 1000 ms have passed since the last
         * sample, folds the rate over that window into the average. Zero or negative counts are
         * ignored.
         */
        void onBytes(long n) {
            if (n <= 0) {
                return;
            }
            long cur = downloadedBytes.addAndGet(n);

            long now = System.currentTimeMillis();
            long lastMs = lastSampleMs.get();
            if (now - lastMs < 1000L) {
                return;
            }

            long prevBytes = lastSampleBytes.get();
            long deltaBytes = cur - prevBytes;
            long deltaMs = Math.max(1L, now - lastMs);

            // Rate over the sample window; for example 300,000 bytes over 1,500 ms gives 200,000
            // bytes per second.
            long instBps = (deltaBytes * 1000L) / deltaMs;

            long prev = ewmaBps.get();
            // Moving average with weight 0.2 on the new sample; the first sample, with prev 0, is
            // taken as is. Example: prev 1,000 and inst 2,000 give 0.8 × 1000 + 0.2 × 2000 =
            // 1,200.
            long next = prev <= 0L ? instBps : (long) (prev * 0.8 + instBps * 0.2);
            ewmaBps.set(Math.max(0L, next));

            // Best-effort sample update; approximate, but stable enough for UI + tuning.
            lastSampleMs.set(now);
            lastSampleBytes.set(cur);
        }

        long bps() {
            return ewmaBps.get();
        }

        /**
         * Rebases the counters when a transfer starts from a new offset, such as after the .part
         * file is deleted; the average is zeroed so the old rate does not carry over. Negative
         * input counts as 0.
         */
        void resetBase(long bytes) {
            long safe = Math.max(0L, bytes);
            long now = System.currentTimeMillis();
            downloadedBytes.set(safe);
            lastSampleMs.set(now);
            lastSampleBytes.set(safe);
            ewmaBps.set(0L);
        }

    }

    /**
     * Tracks approximate reservations so the queue can avoid oversubscribing the disk.
     */
    private final class DiskReservationLedger {

        /**
         * Guards the per-job map and the running total together, so totalReservedBytes stays equal
         * to the sum of the map's values.
         */
        private final Object lock = new Object();
        /**
         * Bytes still expected per job id; a job is present only after tryReserveForJob admitted
         * it with a positive remaining size.
         */
        private final Map<Long, Long> reservedByJob = new HashMap<>();
        private long totalReservedBytes = 0L;

        long totalReservedBytes() {
            synchronized (lock) {
                return Math.max(0L, totalReservedBytes);
            }
        }

        /**
         * Drops the job's reservation and subtracts it from the total; unknown ids and ids of 0 or
         * less, such as the -1 used by the no-row path, do nothing.
         */
        void release(long jobId) {
            if (jobId <= 0L) {
                return;
            }
            synchronized (lock) {
                Long prev = reservedByJob.remove(jobId);
                if (prev != null) {
                    totalReservedBytes -= prev;
                    if (totalReservedBytes < 0L) {
                        totalReservedBytes = 0L;
                    }
                }
            }
        }

        /**
         * Shrinks a job's reservation to the bytes it still needs as data arrives, freeing the
         * part already written for other jobs. Example: expected 1,000 and downloaded 400 leave
         * 600; with 1,000 reserved, the total falls by 400. Jobs without a reservation or without
         * a known positive size are left untouched.
         */
        void onProgress(long jobId, Long expectedBytesOrNull, long downloadedBytes) {
            if (jobId <= 0L) {
                return;
            }
            if (expectedBytesOrNull == null) {
                return;
            }
            long expected = expectedBytesOrNull;
            if (expected <= 0L) {
                return;
            }
            long remaining = Math.max(0L, expected - Math.max(0L, downloadedBytes));
            synchronized (lock) {
                Long prev = reservedByJob.get(jobId);
                if (prev == null) {
                    return;
                }
                if (prev == remaining) {
                    return;
                }
                // Applying only the difference keeps the total equal to the map sum.
                totalReservedBytes += (remaining - prev);
                if (totalReservedBytes < 0L) {
                    totalReservedBytes = 0L;
                }
                // A finished job with 0 remaining leaves the map instead of keeping a zero entry.
                if (remaining <= 0L) {
                    reservedByJob.remove(jobId);
                } else {
                    reservedByJob.put(jobId, remaining);
                }
            }
        }

        /**
         * Decides whether a job may start given free disk space, other jobs' reservations and the
         * configured reserve, and records its remaining size if so. Jobs without an id, with an
         * unknown or non-positive size, or whose file store cannot be read, are admitted without a
         * reservation.
         */
        DiskReserveDecision tryReserveForJob(long jobId, Long expectedBytesOrNull, long alreadyBytes) {
            if (jobId <= 0L) {
                return DiskReserveDecision.ok();
            }
            if (expectedBytesOrNull == null) {
                return DiskReserveDecision.ok();
            }

            long expected = expectedBytesOrNull;
            if (expected <= 0L) {
                return DiskReserveDecision.ok();
            }

            long already = Math.max(0L, alreadyBytes);
            long remaining = Math.max(0L, expected - already);
            // Nothing left to write, for example when the .part already holds the full size, so
            // any old reservation is cleared and the job proceeds.
            if (remaining <= 0L) {
                release(jobId);
                return DiskReserveDecision.ok();
            }

            try {
                // Space is measured on the file store that holds the configured storage location.
                Path base = Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize();
                FileStore store = Files.getFileStore(base);
                long usableBytes = store.getUsableSpace();
                // The reserve scales with the volume's total size; see computeDiskReserveBytes.
                long reserveBytes = computeDiskReserveBytes(store.getTotalSpace());

                synchronized (lock) {
                    long prev = reservedByJob.getOrDefault(jobId, 0L);
                    // The job's own earlier reservation is left out so a retry does not count
                    // against itself.
                    long reservedOther = Math.max(0L, totalReservedBytes - prev);

                    // Admitted only if at least the reserve stays free after subtracting other
                    // jobs' reservations and this job's remaining bytes. Example: usable 10,000,
                    // others 3,000, remaining 2,000, reserve 4,000 gives 5,000 ≥ 4,000, so
                    // allowed; with remaining 4,000 it is 3,000 and the job is blocked.
                    boolean allowed = (usableBytes - reservedOther - remaining) >= reserveBytes;
                    if (!allowed) {
                        // Starts with "Paused: low disk space", the prefix toDto checks to infer
                        // the disk-guard reason for a paused row with no reason code.
                        String msg = "Paused: low disk space (usableBytes=" + usableBytes
                                + " reservedByDownloadsBytes=" + reservedOther
                                + " reserveBytes=" + reserveBytes
                                + " remainingBytes=" + remaining
                                + " expectedBytes=" + expected + ")";
                        return new DiskReserveDecision(true, msg);
                    }

                    // Setting the total to the others plus this job keeps it equal to the map sum
                    // whether the job was new or held a different amount.
                    if (prev != remaining) {
                        totalReservedBytes = reservedOther + remaining;
                        reservedByJob.put(jobId, remaining);
                    }
                    return DiskReserveDecision.ok();
                }
            } catch (Exception ignore) {
                // Any failure reading the file store admits the job, so the guard never blocks
                // downloads where space cannot be queried.
                return DiskReserveDecision.ok();
            }
        }

        /**
         * Result of a reservation attempt: blocked with a readable message, or ok() with no
         * message.
         */
        public static record DiskReserveDecision(boolean blocked, String message) {
            static DiskReserveDecision ok() {
                return new DiskReserveDecision(false, null);
            }
        }
    }

    /**
     * Counts in-flight keys for one server by prefix. The trailing "|" keeps one server URL from
     * matching another that only starts with it, such as a URL ending in "a" against one ending in
     * "ab".
     */
    private int countInFlightForServer(String serverUrl) {
        String prefix = serverUrl + "|";
        int n = 0;
        for (String k : inFlight) {
            if (k == null) {
                continue;
            }
            if (k.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Picks a name from fileName, then originalFileName, then the attachment id, and treats a size
     * of 0 or less as unknown before delegating to the main enqueue.
     */
    public boolean enqueueDownload(String serverUrl, AttachmentSyncDTO dto) {
        if (dto == null || dto.getId() == null) return false;

        String fileName = dto.getFileName();
        if (fileName == null || fileName.isBlank()) {
            fileName = dto.getOriginalFileName();
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = dto.getId().toString();
        }

        // Null size means unknown, which the disk guard admits without reserving.
        Long expected = dto.getFileSize() > 0 ? dto.getFileSize() : null;
        return enqueueDownload(serverUrl, dto.getId(), fileName, expected);
    }

    /**
     * Enqueues with no known size; runJob may later fill it from the attachment record.
     */
    public boolean enqueueDownload(String serverUrl, UUID attachmentId, String fileName) {
        return enqueueDownload(serverUrl, attachmentId, fileName, null);
    }

    /**
     * Enqueues a download into the persistent desktop queue.
     * If the file already exists in the desktop attachment cache, nothing is queued (returns false).
     *
     * @return true if the job was queued (or re-queued), false if no download is needed.
     */
    private boolean enqueueDownload(String serverUrl, UUID attachmentId, String fileName, Long expectedBytesOrNull) {
        // Returns false without queuing outside the desktop profile, for a null id, or when URL
        // validation throws, which is logged. A cache hit on the versioned target or on a current
        // flat file also returns false, after refreshing the flat alias and the cache record.
        if (!profileChecker.isDesktop()) {
            return false;
        }
        if (attachmentId == null) {
            return false;
        }

        String normalizedServerUrl;
        try {
            normalizedServerUrl = validateAndNormalizeServerUrl(serverUrl);
        } catch (Exception e) {
            loggingService.logException(e);
            return false;
        }
        if (normalizedServerUrl == null) {
            return false;
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = attachmentId.toString();
        }

        // Paths depend on the attachment's current version, so after the attachment changes the
        // same id maps to a new target and an older cached copy no longer counts as a hit.
        ResolvedPaths paths = resolvePaths(normalizedServerUrl, attachmentId, fileName);

        // Already cached (best-effort), do not enqueue duplicates.
        if (Files.exists(paths.target)) {
            ensureFlatAlias(attachmentId, paths.target, paths.flat);
            recordCachedSafe(normalizedServerUrl, attachmentId, paths, null, expectedBytesOrNull);
            return false;
        }
        // A flat file counts only when the cache does not list solely other versions for this
        // attachment; otherwise its bytes are treated as an old version and a download is queued.
        if (Files.exists(paths.flat) && !isFlatAliasStale(normalizedServerUrl, attachmentId, paths)) {
            // Legacy flat file exists. Opportunistically migrate into versioned cache path.
            tryMigrateFlatToCache(normalizedServerUrl, attachmentId, paths, null, expectedBytesOrNull);
            ensureFlatAlias(attachmentId, paths.target, paths.flat);
            recordCachedSafe(normalizedServerUrl, attachmentId, paths, null, expectedBytesOrNull);
            return false;
        }

        // One row per normalized server URL and attachment id; an existing row is reused so
        // repeated enqueues never add duplicates.
        PendingAttachmentDownload d = pendingRepo
                .findByServerUrlAndAttachmentId(normalizedServerUrl, attachmentId)
                .orElse(null);

        if (d == null) {
            d = new PendingAttachmentDownload();
            d.setServerUrl(normalizedServerUrl);
            d.setAttachmentId(attachmentId);
            d.setCreatedAt(Instant.now());
        }

        // Keep the stable, sanitized name for UI and inference, and version-aware paths for correctness.
        d.setFileName(paths.safeFileName);
        d.setTargetPath(paths.target.toString());
        d.setVersionKey(paths.versionKey);

        // The cached file is missing here, so a completed job is queued again as well.
        d.setStatus(PendingAttachmentDownload.Status.QUEUED);

        // Any earlier status, including PAUSED or CANCELED, was replaced by QUEUED, but
        // requiresApproval is kept, so runJob parks an approval-gated row again instead of
        // downloading it.
        d.setUpdatedAt(Instant.now());
        // A known positive size is never overwritten by a new hint; only a missing or non-positive
        // size is filled in.
        if (expectedBytesOrNull != null && (d.getExpectedBytes() == null || d.getExpectedBytes() <= 0L)) {
            d.setExpectedBytes(expectedBytesOrNull);
        }
        pendingRepo.save(d);

        try {
            // Metrics failures are swallowed so they never undo or block a queue change; the same
            // pattern recurs throughout.
            metrics.enqueued.increment();
        } catch (Exception ignore) {
        }

        // Starts the job now if a concurrency slot is free instead of waiting for the next poll.
        kick();
        return true;
    }

    /**
     * Download now (user-initiated) and wait until the bytes are present locally.
     * This still uses the persistent queue if possible, but blocks until completion.
     */
    public boolean downloadNow(String serverUrl, UUID attachmentId, String fileName) {
        // Blocks the caller until the bytes exist locally or the attempt ends. Cache hits return
        // true at once after refreshing the alias and the cache record.
        if (!profileChecker.isDesktop()) {
            return false;
        }
        if (attachmentId == null) {
            return false;
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = attachmentId.toString();
        }
        String normalizedServerUrl;
        try {
            normalizedServerUrl = validateAndNormalizeServerUrl(serverUrl);
        } catch (Exception e) {
            loggingService.logException(e);
            return false;
        }
        if (normalizedServerUrl == null) {
            return false;
        }

        // Uses the same path resolution as the queue, so a file fetched earlier by a background
        // job is found here.
        ResolvedPaths paths = resolvePaths(normalizedServerUrl, attachmentId, fileName);
        if (Files.exists(paths.target)) {
            ensureFlatAlias(attachmentId, paths.target, paths.flat);
            recordCachedSafe(normalizedServerUrl, attachmentId, paths, null, null);
            return true;
        }
        if (Files.exists(paths.flat) && !isFlatAliasStale(normalizedServerUrl, attachmentId, paths)) {
            tryMigrateFlatToCache(normalizedServerUrl, attachmentId, paths, null, null);
            ensureFlatAlias(attachmentId, paths.target, paths.flat);
            recordCachedSafe(normalizedServerUrl, attachmentId, paths, null, null);
            return true;
        }

        // Same key format as startAsync, so a background run and a blocking call for the same
        // attachment exclude each other.
        String taskKey = normalizedServerUrl + "|" + attachmentId;
        // If another thread holds the key, this call polls for the flat file for up to 30 seconds,
        // stopping early when that thread releases the key.
        if (!inFlight.add(taskKey)) {
            // Already running.
            return waitForFile(paths.flat, taskKey, 30_000);
        }

        try {
            // Ensure there is a queue record (so the UI can show progress and persist state).
            PendingAttachmentDownload job = pendingRepo
                    .findByServerUrlAndAttachmentId(normalizedServerUrl, attachmentId)
                    .orElse(null);

            // The enqueue also kicks the queue, but the executor cannot start this job because
            // this thread already holds its inFlight key.
            if (job == null) {
                enqueueDownload(normalizedServerUrl, attachmentId, fileName, null);
                job = pendingRepo.findByServerUrlAndAttachmentId(normalizedServerUrl, attachmentId).orElse(null);
            }

            if (job != null) {
                // Honor local decisions.
                try {
                    // A remembered NEVER_DOWNLOAD decision wins even over an explicit request; a
                    // failing lookup is ignored and the download goes ahead.
                    Optional<DesktopAttachmentDownloadDecision.Decision> forced = decisionService.getDecision(normalizedServerUrl, attachmentId);
                    if (forced.orElse(null) == DesktopAttachmentDownloadDecision.Decision.NEVER_DOWNLOAD) {
                        loggingService.logInfo("downloadNow denied by decision NEVER_DOWNLOAD for attachmentId=" + attachmentId);
                        return false;
                    }
                } catch (Exception ignore) {
                }

                // Clear approval-required state if the user explicitly requested the download.
                if (job.isRequiresApproval()) {
                    job.setRequiresApproval(false);
                    job.setApprovalReason(null);
                    job.setLastError(null);
                    job.setReasonCode(null);
                }
                // A COMPLETE row keeps its status; runJob then either finds the file and marks it
                // complete again or downloads it.
                if (job.getStatus() != PendingAttachmentDownload.Status.COMPLETE) {
                    job.setStatus(PendingAttachmentDownload.Status.QUEUED);
                    job.setReasonCode(null);
                }
                // Clearing nextAttemptAt drops any backoff so the row is due at once.
                job.setNextAttemptAt(null);
                job.setUpdatedAt(Instant.now());
                pendingRepo.save(job);

                // Runs the whole job on the calling thread, including the approval, disk guard and
                // status checks.
                runJob(job.getId());
            } else {
                // Fallback: direct blocking download without a queue record.
                try {
                    // Reached only when no row exists even after enqueueing; jobId -1 turns every
                    // row-based step in the download (progress, ETag, stop checks, reservation)
                    // into a no-op.
                    Files.createDirectories(paths.target.getParent());
                    RuntimeStats stats = new RuntimeStats(0L);
                    downloadBlocking(-1L, normalizedServerUrl, attachmentId, paths.target, stats);
                    ensureFlatAlias(attachmentId, paths.target, paths.flat);
                    recordCachedSafe(normalizedServerUrl, attachmentId, paths, null, null);
                } catch (Exception e) {
                    loggingService.logException(e);
                    return false;
                }
            }

            // Success is judged by file presence alone, so a run that paused or failed still
            // returns true if either path already holds a file.
            return Files.exists(paths.flat) || Files.exists(paths.target);
        } finally {
            // Always releases the key, so a failed or denied call never blocks later downloads of
            // the attachment.
            inFlight.remove(taskKey);
        }
    }

    /**
     * Lists rows newest first, optionally filtered by normalized server URL, and hides COMPLETE
     * and CANCELED rows unless includeFinished is true.
     */
    public List<DesktopDownloadStatusDTO> snapshot(String serverUrlOrNull, boolean includeFinished) {
        String normalizedFilter = (serverUrlOrNull != null && !serverUrlOrNull.isBlank())
                ? normalizeServerUrl(serverUrlOrNull)
                : null;

        List<PendingAttachmentDownload> all = normalizedFilter == null
                ? pendingRepo.findAll()
                : pendingRepo.findByServerUrlOrderByCreatedAtDesc(normalizedFilter);

        // Sorting here orders both query branches the same way; reversing the nulls-last
        // comparator puts rows without createdAt first.
        return all.stream()
                .filter(p -> includeFinished || !isFinished(p.getStatus()))
                .sorted(Comparator.comparing(PendingAttachmentDownload::getCreatedAt,
                        Comparator.nullsLast(Comparator.naturalOrder())).reversed())
                .map(this::toDto)
                .toList();
    }

    /**
     * Builds queue counts from repository count queries, plus in-flight count, tuner figures and
     * disk figures, either for all servers or for one normalized server URL.
     */
    public DesktopDownloadsSummaryDTO summary(String serverUrlOrNull) {
        String normalizedFilter = (serverUrlOrNull != null && !serverUrlOrNull.isBlank())
                ? normalizeServerUrl(serverUrlOrNull)
                : null;

        int queued;
        int downloading;
        int paused;
        int error;
        int complete;
        int canceled;
        int approvalsPending;

        if (normalizedFilter == null) {
            queued = clampCount(pendingRepo.countByStatus(PendingAttachmentDownload.Status.QUEUED));
            downloading = clampCount(pendingRepo.countByStatus(PendingAttachmentDownload.Status.DOWNLOADING));
            paused = clampCount(pendingRepo.countByStatus(PendingAttachmentDownload.Status.PAUSED));
            // Subtracts ERROR rows with reason DENIED or NOT_AUTHENTICATED; clampCount turns any
            // negative difference into 0.
            error = clampCount(pendingRepo.countByStatus(PendingAttachmentDownload.Status.ERROR)
                    - pendingRepo.countByStatusAndReasonCodeIn(PendingAttachmentDownload.Status.ERROR, QUIET_ERROR_REASONS));
            complete = clampCount(pendingRepo.countByStatus(PendingAttachmentDownload.Status.COMPLETE));
            canceled = clampCount(pendingRepo.countByStatus(PendingAttachmentDownload.Status.CANCELED));
            approvalsPending = clampCount(pendingRepo.countByRequiresApprovalTrue());
        } else {
            queued = clampCount(pendingRepo.countByServerUrlAndStatus(normalizedFilter, PendingAttachmentDownload.Status.QUEUED));
            downloading = clampCount(pendingRepo.countByServerUrlAndStatus(normalizedFilter, PendingAttachmentDownload.Status.DOWNLOADING));
            paused = clampCount(pendingRepo.countByServerUrlAndStatus(normalizedFilter, PendingAttachmentDownload.Status.PAUSED));
            error = clampCount(pendingRepo.countByServerUrlAndStatus(normalizedFilter, PendingAttachmentDownload.Status.ERROR)
                    - pendingRepo.countByServerUrlAndStatusAndReasonCodeIn(normalizedFilter, PendingAttachmentDownload.Status.ERROR, QUIET_ERROR_REASONS));
            complete = clampCount(pendingRepo.countByServerUrlAndStatus(normalizedFilter, PendingAttachmentDownload.Status.COMPLETE));
            canceled = clampCount(pendingRepo.countByServerUrlAndStatus(normalizedFilter, PendingAttachmentDownload.Status.CANCELED));
            approvalsPending = clampCount(pendingRepo.countByServerUrlAndRequiresApprovalTrue(normalizedFilter));
        }

        // Unfiltered, the whole inFlight set counts; filtered, only keys with this server's
        // prefix.
        int inFlightCount = normalizedFilter == null ? inFlight.size() : countInFlightForServer(normalizedFilter);

        // Values kept when the tuner throws; the limit matches the default used in kick().
        int maxConcurrent = 2;
        long ewmaBps = 0L;
        try {
            maxConcurrent = downloadTuner.clamp(downloadTuner.maxConcurrentDownloads());
            ewmaBps = Math.max(0L, downloadTuner.getEwmaBps());
        } catch (Exception ignore) {
        }

        // Disk values stay null when the file store cannot be read, while the reserved total comes
        // from the in-memory ledger and is always present.
        Long diskUsableBytes = null;
        Long diskReserveBytes = null;
        Long diskReservedBytes = Math.max(0L, diskReservation.totalReservedBytes());
        try {
            Path base = Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize();
            FileStore store = Files.getFileStore(base);
            diskUsableBytes = Long.valueOf(store.getUsableSpace());
            diskReserveBytes = Long.valueOf(computeDiskReserveBytes(store.getTotalSpace()));
        } catch (Exception ignore) {
        }

        return new DesktopDownloadsSummaryDTO(
                normalizedFilter,
                queued,
                downloading,
                paused,
                error,
                complete,
                canceled,
                approvalsPending,
                inFlightCount,
                maxConcurrent,
                ewmaBps,
                diskUsableBytes,
                diskReserveBytes,
                diskReservedBytes
        );
    }

    /**
     * Narrows a repository count to int: negatives become 0 and values at or above
     * Integer.MAX_VALUE become Integer.MAX_VALUE.
     */
    private static int clampCount(long v) {
        if (v <= 0L) {
            return 0;
        }
        if (v >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) v;
    }

    /**
     * Null when no row has this id.
     */
    public DesktopDownloadStatusDTO get(long id) {
        return pendingRepo.findById(id).map(this::toDto).orElse(null);
    }

    /**
     * Only QUEUED or DOWNLOADING rows change. A running download sees PAUSED at its next 1 MiB
     * stop check, saves its progress and keeps the .part file for a later resume.
     */
    public void pause(long id) {
        pendingRepo.findById(id).ifPresent(p -> {
            if (p.getStatus() == PendingAttachmentDownload.Status.QUEUED || p.getStatus() == PendingAttachmentDownload.Status.DOWNLOADING) {
                p.setStatus(PendingAttachmentDownload.Status.PAUSED);
                p.setReasonCode(RC_USER_PAUSED);
                p.setUpdatedAt(Instant.now());
                pendingRepo.save(p);
                try {
                    metrics.paused(RC_USER_PAUSED);
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Requeues PAUSED or ERROR rows and clears backoff and error details; other statuses are left
     * alone. The .part file is kept, so the next run resumes from it.
     */
    public void resume(long id) {
        pendingRepo.findById(id).ifPresent(p -> {
            if (p.getStatus() == PendingAttachmentDownload.Status.PAUSED || p.getStatus() == PendingAttachmentDownload.Status.ERROR) {
                // Resuming an approval-paused download is an approval (user intent).
                // Persist the local decision as ALWAYS_AUTO so the job is not paused again.
                if (p.getStatus() == PendingAttachmentDownload.Status.PAUSED && p.isRequiresApproval()) {
                    try {
                        decisionService.upsert(new DesktopAttachmentDecisionUpdateRequestDTO(
                                p.getServerUrl(),
                                p.getWorkspaceId(),
                                p.getAttachmentId(),
                                DesktopAttachmentDownloadDecision.Decision.ALWAYS_AUTO,
                                "Approved from downloads UI"
                        ));
                    } catch (Exception ignore) {
                    }
                    p.setRequiresApproval(false);
                    p.setApprovalReason(null);
                }
                // Clearing reasonCode also lifts a disk-guard pause; runJob's disk check then
                // decides again.
                p.setStatus(PendingAttachmentDownload.Status.QUEUED);
                p.setNextAttemptAt(null);
                p.setLastError(null);
                p.setReasonCode(null);
                p.setUpdatedAt(Instant.now());
                pendingRepo.save(p);
                kick();
            }
        });
    }

    /**
     * Only ERROR rows are retried; paused or canceled rows need resume or a new enqueue.
     */
    public void retry(long id) {
        pendingRepo.findById(id).ifPresent(p -> {
            if (p.getStatus() == PendingAttachmentDownload.Status.ERROR) {
                p.setStatus(PendingAttachmentDownload.Status.QUEUED);
                p.setNextAttemptAt(null);
                p.setLastError(null);
                p.setReasonCode(null);
                p.setUpdatedAt(Instant.now());
                pendingRepo.save(p);
                kick();
            }
        });
    }

    /**
     * Applies to a row in any status, even COMPLETE. A running download stops at its next stop
     * check, and runJob's success path skips marking a canceled row complete.
     */
    public void cancel(long id, boolean deleteLocal) {
        pendingRepo.findById(id).ifPresent(p -> {
            p.setStatus(PendingAttachmentDownload.Status.CANCELED);
            p.setReasonCode(RC_USER_CANCELED);
            p.setUpdatedAt(Instant.now());
            pendingRepo.save(p);

            try {
                metrics.canceled(RC_USER_CANCELED);
            } catch (Exception ignore) {
            }

            // Removes the versioned target, its .part file and the flat copy named by fileName.
            if (deleteLocal) {
                deleteLocalFiles(p);
            }
        });
    }

    /**
     * Deny a pending job (typically requiresApproval=true), optionally persist a decision and delete local files.
     * Only local state is affected.
     */
    public boolean deny(long id, DesktopAttachmentDownloadDecision.Decision decision, boolean rememberDecision, String note, boolean deleteLocal) {
        // Returns false only for an unknown id; decision-store failures are swallowed so the row
        // is still canceled.
        PendingAttachmentDownload p = pendingRepo.findById(id).orElse(null);
        if (p == null) {
            return false;
        }

        // A missing decision and the two that would allow or prompt downloading become
        // ALWAYS_ON_DEMAND; any other value is kept.
        DesktopAttachmentDownloadDecision.Decision d = (decision == null)
                ? DesktopAttachmentDownloadDecision.Decision.ALWAYS_ON_DEMAND
                : decision;

        // Deny should never permanently enable auto-download.
        if (d == DesktopAttachmentDownloadDecision.Decision.ALWAYS_AUTO
                || d == DesktopAttachmentDownloadDecision.Decision.ALWAYS_ASK) {
            d = DesktopAttachmentDownloadDecision.Decision.ALWAYS_ON_DEMAND;
        }

        if (rememberDecision) {
            try {
                decisionService.upsert(new DesktopAttachmentDecisionUpdateRequestDTO(
                        p.getServerUrl(),
                        p.getWorkspaceId(),
                        p.getAttachmentId(),
                        d,
                        (note != null && !note.isBlank()) ? note : "Denied from downloads UI"
                ));
            } catch (Exception ignore) {
            }
        }

        // The row ends CANCELED with reason DENIED, a status kick() never selects; an existing
        // error message is kept, otherwise "Denied" is stored.
        p.setRequiresApproval(false);
        p.setApprovalReason(null);
        p.setStatus(PendingAttachmentDownload.Status.CANCELED);
        p.setReasonCode(RC_DENIED);
        p.setNextAttemptAt(null);
        if (p.getLastError() == null || p.getLastError().isBlank()) {
            p.setLastError("Denied");
        }
        p.setUpdatedAt(Instant.now());
        pendingRepo.save(p);

        try {
            metrics.denied.increment();
        } catch (Exception ignore) {
        }
        try {
            metrics.canceled(RC_DENIED);
        } catch (Exception ignore) {
        }

        if (deleteLocal) {
            deleteLocalFiles(p);
        }

        return true;
    }

    /**
     * Runs once after injection. Rows left in DOWNLOADING have no live worker at startup, since
     * inFlight is empty, so they are requeued as due now, or parked again for approval if they
     * require it. Terminal content-unavailable errors are first turned into cancellations.
     */
    @PostConstruct
    public void recoverOrphanedDownloadsAfterRestart() {
        if (!profileChecker.isDesktop()) {
            return;
        }
        try {
            normalizeTerminalUnavailableDownloads();
            List<PendingAttachmentDownload> stuck = pendingRepo.findByStatus(PendingAttachmentDownload.Status.DOWNLOADING);
            if (stuck == null || stuck.isEmpty()) {
                return;
            }
            Instant now = Instant.now();
            int requeued = 0;
            int approvals = 0;
            for (PendingAttachmentDownload p : stuck) {
                if (p == null) {
                    continue;
                }
                // Approval-gated rows are paused rather than queued; existing reason and approval
                // text are kept, with defaults filled only when blank.
                if (p.isRequiresApproval()) {
                    p.setStatus(PendingAttachmentDownload.Status.PAUSED);
                    p.setNextAttemptAt(null);
                    if (p.getReasonCode() == null || p.getReasonCode().isBlank()) {
                        p.setReasonCode(RC_APPROVAL_REQUIRED);
                    }
                    if (p.getApprovalReason() == null || p.getApprovalReason().isBlank()) {
                        p.setApprovalReason("Approval required");
                    }
                    p.setPauseReason(PAUSE_APPROVAL_REQUIRED);
                    p.setLastError(null);
                    p.setUpdatedAt(now);
                    pendingRepo.save(p);
                    approvals++;
                    continue;
                }
                p.setStatus(PendingAttachmentDownload.Status.QUEUED);
                // nextAttemptAt is set to now rather than null so the row is due on the next kick;
                // RETRY_LATER records why it was requeued.
                p.setNextAttemptAt(now);
                p.setReasonCode(RC_RETRY_LATER);
                p.setPauseReason(null);
                p.setLastError(null);
                p.setUpdatedAt(now);
                pendingRepo.save(p);
                requeued++;
            }
            if (requeued > 0 || approvals > 0) {
                loggingService.logInfo("[DL] crash recovery: re-queued=" + requeued + " approvals=" + approvals);
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * ERROR rows whose last message carries a server marker for missing content become CANCELED
     * with REMOTE_CONTENT_UNAVAILABLE, the outcome runJob now gives that failure; kick() selects
     * ERROR rows but not CANCELED ones.
     */
    private void normalizeTerminalUnavailableDownloads() {
        List<PendingAttachmentDownload> failed = pendingRepo.findByStatus(PendingAttachmentDownload.Status.ERROR);
        if (failed == null || failed.isEmpty()) {
            return;
        }

        Instant now = Instant.now();
        int normalized = 0;
        for (PendingAttachmentDownload p : failed) {
            if (p == null || !isRemoteContentUnavailable(p.getLastError())) {
                continue;
            }

            p.setStatus(PendingAttachmentDownload.Status.CANCELED);
            p.setReasonCode(RC_REMOTE_CONTENT_UNAVAILABLE);
            p.setRequiresApproval(false);
            p.setApprovalReason(null);
            p.setNextAttemptAt(null);
            p.setUpdatedAt(now);
            pendingRepo.save(p);
            normalized++;
        }

        if (normalized > 0) {
            loggingService.logInfo("[DL] normalized terminal unavailable attachment downloads=" + normalized);
        }
    }

    /**
     * Fixed-delay poll, 2500 ms by default, that starts due jobs. Busy SQLite pool errors are
     * logged at info level and the tick is skipped.
     */
    @Scheduled(fixedDelayString = "${desktop.downloads.poll-ms:2500}")
    public void pollDue() {
        if (!profileChecker.isDesktop()) {
            return;
        }
        try {
            kick();
        } catch (DataAccessResourceFailureException e) {
            if (isSqlitePoolBusy(e)) {
                loggingService.logInfo("[DL] poll skipped: SQLite connection busy during desktop bootstrap");
                return;
            }
            loggingService.logException(e);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Cache GC hook. When desktop.attachments.cache.prune-superseded is enabled,
     * removes on-disk cache files for all versions of attachmentId that are not
     * the current version key. No-op when disabled (default) or when the attachment is unknown.
     * Never throws; failures are logged and the method returns 0.
     */
    public int pruneSupersededCacheVersions(String serverUrl, UUID attachmentId) {
        // Only runs when the property is enabled; returns 0 for null input, an unknown attachment,
        // no superseded entries or any outer failure.
        if (!desktopCachePruneSupersededEnabled) {
            return 0;
        }
        if (serverUrl == null || attachmentId == null) {
            return 0;
        }
        try {
            Attachment attachment = attachmentRepository.findById(attachmentId).orElse(null);
            if (attachment == null) {
                return 0;
            }
            // The current key is built as in resolvePaths and runJob, so each cache entry with a
            // different key counts as superseded.
            String currentVersionKey = attachmentCacheService.versionKey(
                    attachment.getVersion(),
                    attachment.getUpdatedAt() != null ? attachment.getUpdatedAt().getTime() : 0L
            );
            List<DesktopAttachmentCacheEntry> superseded = attachmentCacheService.findSupersededVersions(
                    serverUrl,
                    attachmentId,
                    currentVersionKey
            );
            if (superseded.isEmpty()) {
                return 0;
            }
            Path cacheRoot = attachmentCacheService.cacheRoot();
            int removed = 0;
            for (DesktopAttachmentCacheEntry entry : superseded) {
                try {
                    String rel = entry.getRelativePath();
                    // Entries without a relative path are only forgotten, yet still counted as
                    // removed.
                    if (rel == null || rel.isBlank()) {
                        attachmentCacheService.forgetEntry(entry);
                        removed++;
                        continue;
                    }
                    // A relative path that normalizes outside cacheRoot, for example through "..",
                    // is forgotten without deleting any file.
                    Path file = cacheRoot.resolve(rel).normalize();
                    if (!file.startsWith(cacheRoot)) {
                        attachmentCacheService.forgetEntry(entry);
                        removed++;
                        continue;
                    }
                    // A missing file is not an error; the entry is still forgotten and counted.
                    if (Files.isRegularFile(file)) {
                        Files.deleteIfExists(file);
                        Path versionDir = file.getParent();
                        // The per-version directory is removed only if it is now empty and inside
                        // cacheRoot.
                        if (versionDir != null && versionDir.startsWith(cacheRoot) && isEmptyDirectory(versionDir)) {
                            Files.deleteIfExists(versionDir);
                        }
                    }
                    // A failure earlier in this entry skips its forget and count; it is logged and
                    // the loop goes on.
                    attachmentCacheService.forgetEntry(entry);
                    removed++;
                } catch (Exception e) {
                    loggingService.logException(e);
                }
            }
            if (removed > 0) {
                loggingService.logInfo("[DL] pruned superseded cache versions. attachmentId=" + attachmentId + " removed=" + removed);
            }
            return removed;
        } catch (Exception e) {
            loggingService.logException(e);
            return 0;
        }
    }

    /**
     * True only when the listing has no entries; a missing or unreadable directory returns false
     * and so is never deleted.
     */
    private static boolean isEmptyDirectory(Path dir) {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.findAny().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Periodically retries disk-guard paused jobs.
     * <p>
     * When the machine is at low disk space, jobs are auto-paused with reasonCode=DISK_GUARD_LOW_SPACE.
     * This loop lets them auto-resume once free space recovers.
     */
    @Scheduled(fixedDelayString = "${desktop.downloads.disk-guard.resume-ms:60000}")
    public void resumeDiskGuardPaused() {
        if (!profileChecker.isDesktop()) {
            return;
        }
        try {
            List<PendingAttachmentDownload> paused = pendingRepo.findByStatus(PendingAttachmentDownload.Status.PAUSED);
            if (paused == null || paused.isEmpty()) {
                return;
            }

            int resumed = 0;
            for (PendingAttachmentDownload p : paused) {
                if (p == null) {
                    continue;
                }
                if (p.getId() == null) {
                    continue;
                }
                // Only disk-guard pauses are reconsidered; user, approval and other pauses stay as
                // they are.
                if (!RC_DISK_GUARD_LOW_SPACE.equals(p.getReasonCode())) {
                    continue;
                }

                // Checks whether the full expected size now fits, ignoring .part bytes; rows
                // without a known size pass and are always requeued.
                DiskReservationLedger.DiskReserveDecision decision =
                        diskReservation.tryReserveForJob(p.getId(), p.getExpectedBytes(), 0L);
                if (decision != null && decision.blocked()) {
                    continue;
                }

                // Clear the reservation before requeue. The reservation
                // will be re-acquired on the next download attempt.
                diskReservation.release(p.getId());
                p.setStatus(PendingAttachmentDownload.Status.QUEUED);
                p.setPauseReason(null);
                p.setReasonCode(null);
                p.setLastError(null);
                p.setNextAttemptAt(null);
                p.setUpdatedAt(Instant.now());
                pendingRepo.save(p);
                resumed++;
            }

            if (resumed > 0) {
                loggingService.logInfo("[DL] resumed disk-guard paused downloads. count=" + resumed);
                kick();
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Every 5000 ms by default, copies the current summary into metric gauges; failures are
     * ignored.
     */
    @Scheduled(fixedDelayString = "${desktop.downloads.metrics.refresh-ms:5000}")
    public void refreshMetrics() {
        if (!profileChecker.isDesktop()) {
            return;
        }
        try {
            DesktopDownloadsSummaryDTO s = summary(null);
            if (s == null) {
                return;
            }
            metrics.setQueueCounts(
                    s.queued(),
                    s.downloading(),
                    s.paused(),
                    s.error(),
                    s.complete(),
                    s.canceled(),
                    s.approvalsPending()
            );
            metrics.setInFlight(s.inFlight());
            metrics.setMaxConcurrent(s.maxConcurrentDownloads());
            metrics.setEwmaBps(s.ewmaBps());

            metrics.setDisk(s.diskUsableBytes(), s.diskReserveBytes(), s.diskReservedBytes());
        } catch (Exception ignore) {
        }
    }

    /**
     * Keeps stats only for ids whose row is still DOWNLOADING; ids with no row or any other status
     * are dropped.
     */
    @Scheduled(fixedDelayString = "${desktop.downloads.runtime-stats.cleanup-ms:60000}")
    public void cleanupRuntimeStats() {
        if (!profileChecker.isDesktop()) {
            return;
        }
        if (runtimeStats.isEmpty()) {
            return;
        }
        try {
            // Ids are copied first so the repository call works on a fixed list while jobs add or
            // remove entries.
            List<Long> ids = new ArrayList<>(runtimeStats.keySet());
            if (ids.isEmpty()) {
                return;
            }
            Set<Long> downloading = new HashSet<>();
            for (PendingAttachmentDownload row : pendingRepo.findAllById(ids)) {
                if (row == null || row.getId() == null) {
                    continue;
                }
                if (row.getStatus() == PendingAttachmentDownload.Status.DOWNLOADING) {
                    downloading.add(row.getId());
                }
            }
            runtimeStats.keySet().removeIf(id -> !downloading.contains(id));
        } catch (Exception ignore) {
        }
    }

    /**
     * Hands the current time to the repository's backoff reset for ERROR rows, then kicks, so
     * failed jobs are retried when the network returns; a reset failure is ignored.
     */
    public void onConnectivityRestored() {
        try {
            pendingRepo.resetBackoffForStatus(PendingAttachmentDownload.Status.ERROR, Instant.now());
        } catch (Exception ignore) {
        }
        kick();
    }

    /**
     * Fills free concurrency slots with due rows. Slots are the tuner's limit minus all in-flight
     * keys across servers, including blocking downloadNow calls; with limit 3 and one in flight,
     * up to 2 rows are fetched.
     */
    public void kick() {
        Instant now = Instant.now();
        // Default limit when the tuner throws.
        int max = 2;
        try {
            max = downloadTuner.clamp(downloadTuner.maxConcurrentDownloads());
        } catch (Exception ignore) {
        }
        int slots = Math.max(0, max - inFlight.size());
        if (slots <= 0) {
            return;
        }

        // DOWNLOADING is included so rows left in that status without a live worker are picked up
        // when due; startAsync's inFlight check keeps a row that is really running from starting
        // twice.
        List<PendingAttachmentDownload.Status> statuses = List.of(
                PendingAttachmentDownload.Status.QUEUED,
                PendingAttachmentDownload.Status.ERROR,
                PendingAttachmentDownload.Status.DOWNLOADING
        );
        // At most 20 per call and never more than the free slots.
        int pageSize = Math.min(MAX_DUE_PER_TICK, slots);
        List<PendingAttachmentDownload> due = pendingRepo.findDueAny(statuses, now, PageRequest.of(0, pageSize));
        for (PendingAttachmentDownload job : due) {
            startAsync(job);
        }
    }

    /**
     * Walks the cause chain and matches pool-timeout and SQLite lock messages case-insensitively,
     * since these errors can arrive wrapped in several layers.
     */
    private boolean isSqlitePoolBusy(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message == null) {
                continue;
            }
            String lower = message.toLowerCase(Locale.ROOT);
            if (lower.contains("connection is not available")
                    || lower.contains("request timed out")
                    || lower.contains("database is locked")
                    || lower.contains("sqlite_busy")) {
                return true;
            }
        }
        return false;
    }

    /**
     * After a busy-database failure, puts the job back to QUEUED due in 5 seconds without counting
     * an error or growing backoff. Rows that are CANCELED, PAUSED or COMPLETE keep their status.
     */
    private void rescheduleAfterSqlitePoolBusy(long jobId, Throwable error) {
        loggingService.logInfo("[DL] download retry deferred: SQLite connection busy jobId=" + jobId
                + " reason=" + shortMessage(error));
        try {
            PendingAttachmentDownload cur = pendingRepo.findById(jobId).orElse(null);
            if (cur == null) {
                return;
            }
            if (cur.getStatus() == PendingAttachmentDownload.Status.CANCELED
                    || cur.getStatus() == PendingAttachmentDownload.Status.PAUSED
                    || cur.getStatus() == PendingAttachmentDownload.Status.COMPLETE) {
                return;
            }
            cur.setStatus(PendingAttachmentDownload.Status.QUEUED);
            cur.setReasonCode(null);
            cur.setLastError(null);
            cur.setNextAttemptAt(Instant.now().plusSeconds(5));
            cur.setUpdatedAt(Instant.now());
            pendingRepo.save(cur);
        } catch (Exception updateError) {
            // If the database is still busy the update is skipped and the row keeps its current
            // status; a DOWNLOADING row is still picked up by kick() later.
            if (isSqlitePoolBusy(updateError)) {
                loggingService.logInfo("[DL] retry state update skipped: SQLite connection still busy jobId=" + jobId);
                return;
            }
            loggingService.logException(updateError);
        }
    }

    /**
     * Returns the message, or the class name when it is blank, cut to 240 characters; null gives
     * an empty string.
     */
    private static String shortMessage(Throwable error) {
        if (error == null) {
            return "";
        }
        String message = error.getMessage();
        if (message == null || message.isBlank()) {
            message = error.getClass().getSimpleName();
        }
        if (message.length() > 240) {
            return message.substring(0, 240);
        }
        return message;
    }

    /**
     * Claims the attachment's inFlight key before submitting and releases it when the task ends,
     * so no job runs on two workers at once. If the key is already held, nothing happens.
     */
    private void startAsync(PendingAttachmentDownload job) {
        if (job == null || job.getId() == null) {
            return;
        }
        String taskKey = job.getServerUrl() + "|" + job.getAttachmentId();
        if (!inFlight.add(taskKey)) {
            return;
        }
        try {
            attachmentExecutor.execute(() -> {
                try {
                    runJob(job.getId());
                } catch (Exception ex) {
                    loggingService.logException(ex);
                } finally {
                    inFlight.remove(taskKey);
                }
            });
        } catch (RejectedExecutionException ex) {
            // On rejection the key is released and the row keeps its state, so a later kick() can
            // try again.
            inFlight.remove(taskKey);
            loggingService.logInfo("Attachment queue full. Skipping download for: " + job.getAttachmentId());
        }
    }

    /**
     * Runs one job on the current thread. Order matters: approval gate, path and metadata sync,
     * cache-hit shortcut, fresh read for pause, cancel and approval, disk reservation, another
     * fresh read, then the DOWNLOADING mark and the transfer. Each outcome is written to the row,
     * and the finally block always frees the reservation and runtime stats.
     */
    private void runJob(long jobId) {
        PendingAttachmentDownload job = pendingRepo.findById(jobId).orElse(null);
        if (job == null) {
            return;
        }

        // Clear any prior reservation for this job.
        diskReservation.release(jobId);

        // Honor local approval gating.
        if (job.isRequiresApproval()) {
            // A row needing approval is parked as PAUSED without any download; resume, downloadNow
            // or enqueuePlanned without approval clears the flag.
            job.setStatus(PendingAttachmentDownload.Status.PAUSED);
            job.setReasonCode(RC_APPROVAL_REQUIRED);
            job.setPauseReason(PAUSE_APPROVAL_REQUIRED);
            job.setUpdatedAt(Instant.now());
            pendingRepo.save(job);

            try {
                metrics.approvalRequired();
            } catch (Exception ignore) {
            }
            try {
                metrics.paused(RC_APPROVAL_REQUIRED);
            } catch (Exception ignore) {
            }
            return;
        }

        String serverUrl = job.getServerUrl();
        UUID attachmentId = job.getAttachmentId();

        // Resolve current expected version for this attachment (best-effort).
        Attachment attachment = null;
        // A missing or failing lookup leaves attachment null, which gives version key "v0" and no
        // size or content-type fill-in.
        try {
            attachment = attachmentRepository.findById(attachmentId).orElse(null);
        } catch (Exception ignore) {
        }

        // Resolve deterministic and version-aware paths.
        String baseName = (job.getFileName() != null && !job.getFileName().isBlank()) ? job.getFileName() : attachmentId.toString();
        // Strips directories from the stored name; an empty result falls back to the attachment
        // id.
        String safeName = safeFileName(baseName, attachmentId);
        // Default used when the version lookup fails, matching resolvePaths so both compute the
        // same target.
        String versionKey = "v0";
        try {
            Long ver = (attachment != null) ? attachment.getVersion() : null;
            long updMs = (attachment != null && attachment.getUpdatedAt() != null) ? attachment.getUpdatedAt().getTime() : 0L;
            versionKey = attachmentCacheService.versionKey(ver, updMs);
        } catch (Exception ignore) {
        }

        // Versioned cache file; resolvePaths yields the same path for the same inputs.
        Path target = attachmentCacheService.targetPath(serverUrl, attachmentId, versionKey, safeName);      // versioned
        // Flat copy directly under the configured storage root, named by the safe file name alone.
        Path flat = resolveTargetPath(safeName);                                                             // legacy flat
        Path tmp = tmpPath(target);

        ResolvedPaths paths = new ResolvedPaths(safeName, versionKey, target, tmp, flat);
        // Records whether any stored field changed, so the row is saved only when needed.
        boolean mutated = false;
        if (job.getTargetPath() == null || !job.getTargetPath().equals(target.toString())) {
            job.setTargetPath(target.toString());
            mutated = true;
        }
        if (job.getVersionKey() == null || !job.getVersionKey().equals(versionKey)) {
            job.setVersionKey(versionKey);
            mutated = true;
        }
        if (job.getFileName() == null || !job.getFileName().equals(safeName)) {
            job.setFileName(safeName);
            mutated = true;
        }
        // Size and content type from the attachment record fill only blank fields; values already
        // on the row are kept.
        if (attachment != null) {
            if ((job.getExpectedBytes() == null || job.getExpectedBytes() <= 0L) && attachment.getFileSize() > 0) {
                job.setExpectedBytes(attachment.getFileSize());
                mutated = true;
            }
            if ((job.getContentType() == null || job.getContentType().isBlank()) && attachment.getContentType() != null) {
                job.setContentType(attachment.getContentType());
                mutated = true;
            }
        }
        if (mutated) {
            pendingRepo.save(job);
        }

        /*
         * Cache hit checks using versioned target path first, then legacy flat.
        */
        try {
            // An existing versioned file completes the job without network access; downloadedBytes
            // is set to its real size.
            if (Files.exists(target)) {
                ensureFlatAlias(attachmentId, target, flat);
                recordCachedSafe(serverUrl, attachmentId, paths, job.getContentType(), job.getExpectedBytes());
                job.setStatus(PendingAttachmentDownload.Status.COMPLETE);
                job.setDownloadedBytes(Files.size(target));
                job.setLastError(null);
                job.setReasonCode(null);
                job.setPauseReason(null);
                job.setNextAttemptAt(null);
                job.setUpdatedAt(Instant.now());
                pendingRepo.save(job);
                try {
                    metrics.completed.increment();
                } catch (Exception ignore) {
                }
                return;
            }
            // A current flat file is migrated into the cache and completes the job; a stale one
            // falls through to a download.
            if (Files.exists(flat) && !isFlatAliasStale(serverUrl, attachmentId, paths)) {
                tryMigrateFlatToCache(serverUrl, attachmentId, paths, job.getContentType(), job.getExpectedBytes());
                ensureFlatAlias(attachmentId, target, flat);
                recordCachedSafe(serverUrl, attachmentId, paths, job.getContentType(), job.getExpectedBytes());
                job.setStatus(PendingAttachmentDownload.Status.COMPLETE);
                job.setDownloadedBytes(Files.size(flat));
                job.setLastError(null);
                job.setReasonCode(null);
                job.setPauseReason(null);
                job.setNextAttemptAt(null);
                job.setUpdatedAt(Instant.now());
                pendingRepo.save(job);
                try {
                    metrics.completed.increment();
                } catch (Exception ignore) {
                }
                return;
            }
        } catch (Exception ignore) {
            // Continue to download.
        }

        // Fresh read, because the row may have been paused, canceled or gated while paths were
        // being resolved.
        PendingAttachmentDownload latestBeforeStart = pendingRepo.findById(jobId).orElse(null);
        if (latestBeforeStart == null) {
            return;
        }
        if (latestBeforeStart.getStatus() == PendingAttachmentDownload.Status.CANCELED) {
            return;
        }
        if (latestBeforeStart.getStatus() == PendingAttachmentDownload.Status.PAUSED) {
            return;
        }

        // Re-check approval on the latest row before starting.
        if (latestBeforeStart.isRequiresApproval()) {
            latestBeforeStart.setStatus(PendingAttachmentDownload.Status.PAUSED);
            latestBeforeStart.setReasonCode(RC_APPROVAL_REQUIRED);
            latestBeforeStart.setPauseReason(PAUSE_APPROVAL_REQUIRED);
            latestBeforeStart.setUpdatedAt(Instant.now());
            pendingRepo.save(latestBeforeStart);
            try {
                metrics.approvalRequired();
            } catch (Exception ignore) {
            }
            try {
                metrics.paused(RC_APPROVAL_REQUIRED);
            } catch (Exception ignore) {
            }
            return;
        }
        // Later steps use the fresher row so earlier UI changes are not overwritten by the old
        // copy.
        job = latestBeforeStart;

        // Before we open streams, ensure the job fits within our reserved disk budget.
        long existingBytes = 0L;
        // Bytes already in the .part file count as written, so only the rest is reserved; an
        // unreadable size counts as 0.
        try {
            if (Files.exists(tmp)) {
                existingBytes = Files.size(tmp);
            }
        } catch (Exception ignore) {
        }

        DiskReservationLedger.DiskReserveDecision reserveDecision = diskReservation.tryReserveForJob(jobId, job.getExpectedBytes(), existingBytes);
        // Blocked jobs are paused with the ledger's message; resumeDiskGuardPaused requeues them
        // when space frees up.
        if (reserveDecision != null && reserveDecision.blocked()) {
            job.setStatus(PendingAttachmentDownload.Status.PAUSED);
            job.setPauseReason("disk_guard_low_space");
            job.setReasonCode(RC_DISK_GUARD_LOW_SPACE);
            job.setLastError(reserveDecision.message());
            job.setUpdatedAt(Instant.now());
            pendingRepo.save(job);

            try {
                metrics.diskGuardBlocked();
            } catch (Exception ignore) {
            }
            try {
                metrics.paused(RC_DISK_GUARD_LOW_SPACE);
            } catch (Exception ignore) {
            }
            return;
        }

        // One more fresh read after the disk check; each early return from here releases the
        // reservation just taken.
        PendingAttachmentDownload curBeforeDl = pendingRepo.findById(jobId).orElse(null);
        if (curBeforeDl == null) {
            diskReservation.release(jobId);
            return;
        }
        if (curBeforeDl.getStatus() == PendingAttachmentDownload.Status.CANCELED) {
            diskReservation.release(jobId);
            return;
        }
        if (curBeforeDl.getStatus() == PendingAttachmentDownload.Status.PAUSED) {
            diskReservation.release(jobId);
            return;
        }

        // re-check approval after the disk guard and before DOWNLOADING.
        if (curBeforeDl.isRequiresApproval()) {
            curBeforeDl.setStatus(PendingAttachmentDownload.Status.PAUSED);
            curBeforeDl.setReasonCode(RC_APPROVAL_REQUIRED);
            curBeforeDl.setPauseReason(PAUSE_APPROVAL_REQUIRED);
            curBeforeDl.setUpdatedAt(Instant.now());
            pendingRepo.save(curBeforeDl);

            try {
                metrics.approvalRequired();
            } catch (Exception ignore) {
            }
            try {
                metrics.paused(RC_APPROVAL_REQUIRED);
            } catch (Exception ignore) {
            }
            diskReservation.release(jobId);
            return;
        }

        // Progress and the stats base start from the .part size; downloadBlocking measures it
        // again before sending Range.
        long initialBytes = existingBytes;

        // Reuses a stats object left from an earlier run of the same id, then rebases it to the
        // current .part size so rate and totals start fresh.
        RuntimeStats stats = runtimeStats.computeIfAbsent(jobId, id -> new RuntimeStats(initialBytes));
        stats.resetBase(initialBytes);

        // The DOWNLOADING mark, attempt count and attempt time are saved before any bytes are
        // fetched; attempts drive computeBackoff on a general failure.
        curBeforeDl.setStatus(PendingAttachmentDownload.Status.DOWNLOADING);
        curBeforeDl.setReasonCode(null);
        curBeforeDl.setPauseReason(null);
        curBeforeDl.setDownloadedBytes(initialBytes);
        curBeforeDl.setUpdatedAt(Instant.now());
        curBeforeDl.setLastAttemptAt(Instant.now());
        curBeforeDl.setAttempts(curBeforeDl.getAttempts() + 1);
        curBeforeDl.setNextAttemptAt(null);
        pendingRepo.save(curBeforeDl);

        try {
            metrics.started.increment();
        } catch (Exception ignore) {
        }

        // Start time for the tuner's throughput report and the job-duration metric.
        Instant started = Instant.now();

        try {
            // Download into .part, then atomic move into target.
            downloadBlocking(jobId, serverUrl, attachmentId, target, stats);

            // Only CANCELED stops the completion write; a row paused after the last stop check is
            // still marked COMPLETE, since the bytes are in place.
            PendingAttachmentDownload cur = pendingRepo.findById(jobId).orElse(null);
            if (cur == null) {
                return;
            }
            if (cur.getStatus() == PendingAttachmentDownload.Status.CANCELED) {
                return;
            }

            // Ensure legacy flat path resolves to the newly materialized version.
            ensureFlatAlias(attachmentId, target, flat);
            recordCachedSafe(serverUrl, attachmentId, paths, cur.getContentType(), cur.getExpectedBytes());
            // Completion also clears approval state, so a finished row never shows as waiting for
            // approval.
            cur.setStatus(PendingAttachmentDownload.Status.COMPLETE);
            try {
                cur.setDownloadedBytes(Files.size(target));
            } catch (Exception ignore) {
            }
            cur.setLastError(null);
            cur.setReasonCode(null);
            cur.setPauseReason(null);
            cur.setRequiresApproval(false);
            cur.setApprovalReason(null);
            // The stored ETag only serves resume and is dropped once the file is complete.
            cur.setResumeEtag(null);
            cur.setNextAttemptAt(null);
            cur.setUpdatedAt(Instant.now());
            pendingRepo.save(cur);
            try {
                // Runs after the row is saved and removes anything only when the prune property is
                // enabled.
                pruneSupersededCacheVersions(serverUrl, attachmentId);
            } catch (Exception ignore) {
            }

            try {
                metrics.completed.increment();
            } catch (Exception ignore) {
            }

            try {
                long finalBytes = Files.exists(target) ? Files.size(target) : 0L;
                // Counts only bytes fetched in this attempt. Example: the .part held 4,000 and the
                // final file is 10,000, so 6,000 is reported.
                long delta = Math.max(0L, finalBytes - existingBytes);
                downloadTuner.reportSuccess(delta, Duration.between(started, Instant.now()));
            } catch (Exception ignore) {
            }
        } catch (UserStoppedException e) {
            PendingAttachmentDownload cur = pendingRepo.findById(jobId).orElse(null);
            if (cur == null) {
                return;
            }
            // A cancel seen by the stop check is recorded as USER_CANCELED; the .part file is not
            // deleted here.
            if (e.kind == UserStoppedException.Kind.CANCELED) {
                cur.setStatus(PendingAttachmentDownload.Status.CANCELED);
                cur.setReasonCode(RC_USER_CANCELED);
                cur.setUpdatedAt(Instant.now());
                pendingRepo.save(cur);
                return;
            }

            cur.setStatus(PendingAttachmentDownload.Status.PAUSED);
            // A reason already set before the throw, such as DISK_GUARD_LOW_SPACE from
            // pauseForDiskGuard or RESUME_ETAG_MISMATCH, is kept; only a blank reason becomes
            // USER_PAUSED.
            if (cur.getReasonCode() == null || cur.getReasonCode().isBlank()) {
                cur.setReasonCode(RC_USER_PAUSED);
            }
            cur.setUpdatedAt(Instant.now());
            pendingRepo.save(cur);
        } catch (RemoteContentUnavailableException e) {
            PendingAttachmentDownload cur = pendingRepo.findById(jobId).orElse(null);
            if (cur == null) {
                return;
            }
            if (cur.getStatus() == PendingAttachmentDownload.Status.CANCELED) {
                return;
            }
            // Content the server reports as gone ends the job: the row becomes CANCELED, so kick()
            // stops retrying it.
            cur.setStatus(PendingAttachmentDownload.Status.CANCELED);
            cur.setLastError(e.getMessage());
            cur.setReasonCode(RC_REMOTE_CONTENT_UNAVAILABLE);
            cur.setRequiresApproval(false);
            cur.setApprovalReason(null);
            cur.setNextAttemptAt(null);
            cur.setUpdatedAt(Instant.now());
            pendingRepo.save(cur);
            try {
                metrics.failed(RC_REMOTE_CONTENT_UNAVAILABLE);
            } catch (Exception ignore) {
            }
        } catch (NotAuthenticatedException e) {
            PendingAttachmentDownload cur = pendingRepo.findById(jobId).orElse(null);
            if (cur == null) {
                return;
            }
            if (cur.getStatus() == PendingAttachmentDownload.Status.CANCELED) {
                return;
            }
            cur.setStatus(PendingAttachmentDownload.Status.ERROR);
            cur.setLastError(e.getMessage());
            cur.setReasonCode(RC_NOT_AUTHENTICATED);
            // Missing credentials are retried every 60 seconds; the reason is in
            // QUIET_ERROR_REASONS, so these rows stay out of the summary's error count.
            cur.setNextAttemptAt(Instant.now().plusSeconds(60));
            cur.setUpdatedAt(Instant.now());
            pendingRepo.save(cur);
            try {
                metrics.failed(RC_NOT_AUTHENTICATED);
            } catch (Exception ignore) {
            }
        } catch (RemoteAccessDeniedException e) {
            PendingAttachmentDownload cur = pendingRepo.findById(jobId).orElse(null);
            if (cur == null) {
                return;
            }
            if (cur.getStatus() == PendingAttachmentDownload.Status.CANCELED) {
                return;
            }
            // Access denied by the server clears approval state, schedules the next attempt 6
            // hours out and counts under the DENIED metric reason.
            cur.setStatus(PendingAttachmentDownload.Status.ERROR);
            cur.setLastError(e.getMessage());
            cur.setReasonCode("DENIED");
            cur.setRequiresApproval(false);
            cur.setApprovalReason(null);
            cur.setNextAttemptAt(Instant.now().plus(Duration.ofHours(6)));
            cur.setUpdatedAt(Instant.now());
            pendingRepo.save(cur);
            try {
                metrics.failed(RC_DENIED);
            } catch (Exception ignore) {
            }
        } catch (RetryLaterException e) {
            PendingAttachmentDownload cur = pendingRepo.findById(jobId).orElse(null);
            if (cur == null) {
                return;
            }
            if (cur.getStatus() == PendingAttachmentDownload.Status.CANCELED) {
                return;
            }
            // A disk-full error becomes a disk-guard pause rather than an error, so
            // resumeDiskGuardPaused requeues it once space recovers.
            if (isNoSpaceLeft(e)) {
                cur.setStatus(PendingAttachmentDownload.Status.PAUSED);
                cur.setPauseReason("disk_guard_low_space");
                cur.setReasonCode(RC_DISK_GUARD_LOW_SPACE);
                cur.setLastError("Disk full (ENOSPC): " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                cur.setRequiresApproval(false);
                cur.setApprovalReason(null);
                cur.setNextAttemptAt(null);
                cur.setUpdatedAt(Instant.now());
                pendingRepo.save(cur);

                try {
                    metrics.diskGuardBlocked();
                } catch (Exception ignore) {
                }
                return;
            }
            // Content not ready is retried after 15 seconds and reported to the tuner as a
            // failure.
            cur.setStatus(PendingAttachmentDownload.Status.ERROR);
            cur.setLastError(e.getMessage());
            cur.setReasonCode(RC_RETRY_LATER);
            cur.setNextAttemptAt(Instant.now().plusSeconds(15));
            cur.setUpdatedAt(Instant.now());
            pendingRepo.save(cur);
            try {
                metrics.failed(RC_RETRY_LATER);
            } catch (Exception ignore) {
            }
            try {
                downloadTuner.reportFailure();
            } catch (Exception ignore) {
            }
        } catch (Exception e) {
            // Busy-database failures requeue after 5 seconds without counting as an error.
            if (isSqlitePoolBusy(e)) {
                rescheduleAfterSqlitePoolBusy(jobId, e);
                return;
            }
            PendingAttachmentDownload cur = pendingRepo.findById(jobId).orElse(null);
            if (cur == null) {
                return;
            }
            if (cur.getStatus() == PendingAttachmentDownload.Status.CANCELED) {
                return;
            }
            if (isNoSpaceLeft(e)) {
                cur.setStatus(PendingAttachmentDownload.Status.PAUSED);
                cur.setPauseReason("disk_guard_low_space");
                cur.setReasonCode(RC_DISK_GUARD_LOW_SPACE);
                cur.setLastError("Disk full (ENOSPC): " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                cur.setRequiresApproval(false);
                cur.setApprovalReason(null);
                cur.setNextAttemptAt(null);
                cur.setUpdatedAt(Instant.now());
                pendingRepo.save(cur);

                try {
                    metrics.diskGuardBlocked();
                } catch (Exception ignore) {
                }
                return;
            }
            cur.setStatus(PendingAttachmentDownload.Status.ERROR);
            cur.setLastError(e.getClass().getSimpleName() + ": " + e.getMessage());
            // IOException subtypes not handled above become IO_ERROR; anything else is
            // UNKNOWN_ERROR.
            cur.setReasonCode((e instanceof IOException) ? RC_IO_ERROR : RC_UNKNOWN_ERROR);
            // Delay grows with the attempt count saved before the download; the first failed
            // attempt, attempts 1, waits 5 seconds.
            cur.setNextAttemptAt(computeBackoff(cur.getAttempts()));
            cur.setUpdatedAt(Instant.now());
            pendingRepo.save(cur);
            try {
                metrics.failed(cur.getReasonCode());
            } catch (Exception ignore) {
            }
            try {
                downloadTuner.reportFailure();
            } catch (Exception ignore) {
            }
            loggingService.logException(e);
        } finally {
            try {
                metrics.recordJobDuration(Duration.between(started, Instant.now()));
            } catch (Exception ignore) {
            }
            // Runs on every path, returns included, so the ledger and the stats map never keep
            // entries for finished attempts.
            diskReservation.release(jobId);
            runtimeStats.remove(jobId);
        }
    }

    /**
     * Blocking download implementation that writes to target and supports resume via HTTP Range.
     * Handles ETag validation on resume.
     */
    private void downloadBlocking(long jobId, String serverUrl, UUID attachmentId, Path target, RuntimeStats stats) throws IOException {
        // Throws NotAuthenticatedException when no credentials exist for any form of the URL; a
        // blank token gets the same exception.
        AuthData authData = getAuthenticatedAuthData(serverUrl);
        if (authData.getToken() == null || authData.getToken().isBlank()) {
            throw new NotAuthenticatedException("No auth token to download attachmentId=" + attachmentId);
        }

        // Builds server/v1/attachments/{id}/content; pathSegment encodes each segment.
        URI uri = UriComponentsBuilder.fromUriString(serverUrl)
            .pathSegment(SEGMENT_V1, SEGMENT_ATTACHMENTS, attachmentId.toString(), SEGMENT_CONTENT)
            .build()
            .toUri();

        Files.createDirectories(target.getParent());
        Path tmp = tmpPath(target);

        // The resume offset comes from the real .part size on disk, not from stored progress,
        // which can lag by up to a second.
        long existingBytes = 0L;
        if (Files.exists(tmp)) {
            try {
                existingBytes = Files.size(tmp);
            } catch (Exception ignore) {
                existingBytes = 0L;
            }
        }

        // The stored ETag is used only when resuming; with a missing or empty .part it is cleared
        // so a fresh download sends no If-Range.
        String resumeEtag = (jobId > 0L) ? loadResumeEtag(jobId) : null;
        if (existingBytes <= 0L) {
            resumeEtag = null;
            clearResumeEtag(jobId);
        }

        if (stats != null) {
            try {
                stats.resetBase(existingBytes);
            } catch (Exception ignore) {
            }
        }

        // Sent as the X-Device-Id header of the request.
        UUID deviceId = deviceIdResolver.resolve(null);

        try {
            // First try resumes from the .part offset and allows one restart on 416.
            downloadOnce(
                jobId,
                uri,
                authData.getToken(),
                deviceId,
                tmp,
                existingBytes,
                resumeEtag,
                true,
                stats
            );
        } catch (EtagMismatchException mismatch) {
            // The remote file changed during resume: the partial bytes are discarded and the job
            // is parked for approval rather than restarted, then UserStoppedException(PAUSED) lets
            // runJob keep the ETag-mismatch reason.
            try {
                metrics.resumeReset(RC_RESUME_ETAG_MISMATCH);
            } catch (Exception ignore) {
            }
            try {
                Files.deleteIfExists(tmp);
            } catch (Exception ignore) {
            }
            clearResumeEtag(jobId);

            if (stats != null) {
                try {
                    stats.resetBase(0L);
                } catch (Exception ignore) {
                }
            }
            try {
                persistDownloadedBytes(jobId, 0L);
            } catch (Exception ignore) {
            }

            // PAUSED with requiresApproval true, which mapState shows as APPROVAL.
            pendingRepo.findById(jobId).ifPresent(d -> {
                d.setStatus(PendingAttachmentDownload.Status.PAUSED);
                d.setRequiresApproval(true);
                d.setApprovalReason("Remote file changed during resume (ETag mismatch). Restart from scratch requires approval.");
                d.setPauseReason(PAUSE_APPROVAL_REQUIRED);
                d.setReasonCode(RC_RESUME_ETAG_MISMATCH);
                d.setLastError("Resume failed: ETag mismatch (If-Range precondition failed)");
                d.setNextAttemptAt(null);
                d.setUpdatedAt(Instant.now());
                pendingRepo.save(d);
            });

            throw new UserStoppedException(UserStoppedException.Kind.PAUSED);
        } catch (RangeNotSatisfiableException badRange) {
                // Range rejected: restart with a full download.
                try {
                    // The server refused the requested Range: the .part is discarded and the
                    // download is redone once from byte 0.
                    metrics.resumeReset(RC_HTTP_RANGE_INVALID);
                } catch (Exception ignore) {
                }

                pendingRepo.findById(jobId).ifPresent(d -> {
                    d.setReasonCode(RC_HTTP_RANGE_INVALID);
                    d.setLastError("Resume failed: server does not accept requested Range. Restarting from scratch.");
                    d.setUpdatedAt(Instant.now());
                    pendingRepo.save(d);
                });

                try {
                    Files.deleteIfExists(tmp);
                } catch (Exception ignore) {
                }
                clearResumeEtag(jobId);
                if (stats != null) {
                    try {
                        stats.resetBase(0L);
                    } catch (Exception ignore) {
                    }
                }
                try {
                    persistDownloadedBytes(jobId, 0L);
                } catch (Exception ignore) {
                }

                PendingAttachmentDownload curAfterReset = pendingRepo.findById(jobId).orElse(null);
                if (curAfterReset != null) {
                    // The full size must fit again now that nothing is on disk; if not,
                    // pauseForDiskGuard parks the row and throws, so the restart is skipped.
                    DiskReservationLedger.DiskReserveDecision decisionAfterReset =
                            diskReservation.tryReserveForJob(jobId, curAfterReset.getExpectedBytes(), 0L);
                    if (decisionAfterReset.blocked()) {
                        pauseForDiskGuard(jobId, decisionAfterReset, "Resume restart requires additional disk space");
                    }
                }

                // Second try from zero with allow416Retry false, so another 416 becomes a plain
                // IOException instead of another restart.
                downloadOnce(
                    jobId,
                    uri,
                    authData.getToken(),
                    deviceId,
                    tmp,
                    0L,
                    null,
                    false,
                    stats
                );
            }

        // The finished .part replaces any existing target; with the atomic move, readers see
        // either the old file or the complete new one. Where atomic moves are unsupported, a plain
        // replacing move is used.
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Performs one GET for the content and streams it into the .part file, appending when the
     * server honors the Range and truncating otherwise. Progress, ETag and reservation updates go
     * to the row by jobId, and typed exceptions tell the caller whether to retry, restart, pause
     * or stop.
     */
    private void downloadOnce(
            long jobId,
            URI uri,
            String bearerToken,
            UUID deviceId,
            Path tmp,
            long rangeStart,
            String ifRangeEtag,
            boolean allow416Retry,
            RuntimeStats stats
    ) throws IOException {
        // Sends the bearer token, an Accept of any media type and the device id; Range and
        // If-Range are added only when resuming.
        RequestCallback requestCallback = (ClientHttpRequest request) -> {
            request.getHeaders().setBearerAuth(bearerToken);
            request.getHeaders().setAccept(List.of(MediaType.ALL));
            request.getHeaders().add("X-Device-Id", deviceId.toString());
            if (rangeStart > 0) {
                request.getHeaders().add("Range", "bytes=" + rangeStart + "-");
                // With If-Range the server answers 206 if the file still has this ETag and sends
                // the whole file with 200 otherwise, so changed bytes are never appended to old
                // ones.
                if (ifRangeEtag != null && !ifRangeEtag.isBlank()) {
                    request.getHeaders().add("If-Range", ifRangeEtag);
                }
            }
        };

        // Wraps selected exceptions so they reach the caller unchanged through RestTemplate.
        final class Wrapped extends RuntimeException {
            /**
             * As a RuntimeException it passes through RestTemplate, which turns IOExceptions
             * thrown by an extractor into ResourceAccessException.
             */
            Wrapped(Throwable cause) { super(cause); }
        }

        // Runs only for responses that reach it; with RestTemplate's default error handler, 4xx
        // statuses raise HttpClientErrorException first, handled by the catch blocks below.
        ResponseExtractor<Void> extractor = (ClientHttpResponse response) -> {
            try {
                try {
                    int status = response.getStatusCode().value();
                    // Statuses that reach the extractor: 409 is retryable, 416 may trigger a
                    // restart, and anything but 200 or 206 is an I/O failure.
                    if (status == 409) {
                        throw new RetryLaterException("Attachment content is not ready (409)");
                    }
                    if (status == 416) {
                        if (allow416Retry) {
                            throw new RangeNotSatisfiableException();
                        }
                        throw new IOException("HTTP 416 Requested Range Not Satisfiable");
                    }
                    if (status != 200 && status != 206) {
                        throw new IOException("HTTP " + status + " for " + uri);
                    }

                    // A response ETag that differs from the one sent in If-Range means the file
                    // changed; otherwise the new ETag is stored for the next resume.
                    String responseEtag = extractEtag(response);
                    if (responseEtag != null && !responseEtag.isBlank()) {
                        if (rangeStart > 0 && ifRangeEtag != null && !ifRangeEtag.isBlank() && !etagEquals(ifRangeEtag, responseEtag)) {
                            throw new EtagMismatchException(ifRangeEtag, responseEtag);
                        }
                        persistResumeEtag(jobId, responseEtag);
                    }

                    // A 200 to a ranged request means the server ignored Range and is sending the
                    // whole file. Progress and the disk reservation are reset to zero, and the old
                    // ETag is dropped unless the response carried its own. The
                    // write below then truncates the .part file instead of appending to it.
                    if (status == 200 && rangeStart > 0) {
                        try {
                            metrics.resumeReset(RC_HTTP_RANGE_INVALID);
                        } catch (Exception ignore) {
                        }
                        if (responseEtag == null || responseEtag.isBlank()) {
                            clearResumeEtag(jobId);
                        }
                        try {
                            persistDownloadedBytes(jobId, 0L);
                        } catch (Exception ignore) {
                        }

                        // The whole file will be rewritten, so the full expected size must fit
                        // again; a block pauses the row and throws, which is wrapped and rethrown
                        // below.
                        PendingAttachmentDownload curAfterReset = pendingRepo.findById(jobId).orElse(null);
                        if (curAfterReset != null) {
                            DiskReservationLedger.DiskReserveDecision reserveDecision =
                                    diskReservation.tryReserveForJob(jobId, curAfterReset.getExpectedBytes(), 0L);
                            if (reserveDecision.blocked()) {
                                pauseForDiskGuard(jobId, reserveDecision, "HTTP Range resume unsupported; restart requires additional disk space");
                            }
                        }

                        if (stats != null) {
                            try {
                                stats.resetBase(0L);
                            } catch (Exception ignore) {
                            }
                        }
                        pendingRepo.findById(jobId).ifPresent(d -> {
                            d.setReasonCode(RC_HTTP_RANGE_INVALID);
                            d.setLastError("Server ignored HTTP Range; restarting from scratch");
                            d.setUpdatedAt(Instant.now());
                            pendingRepo.save(d);
                        });
                    }

                    // Only a 206 to a ranged request appends; a 200, or a 206 to a request from
                    // byte 0, truncates the .part. base is the offset already on disk. Example:
                    // resuming at 4,000 with a 206 and 1,000 new bytes records 5,000.
                    boolean append = status == 206 && rangeStart > 0;
                    long base = append ? rangeStart : 0L;

                    OpenOption[] opts = append
                            ? new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND}
                            : new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING};

                    long written = 0L;
                    long lastPersistAt = System.currentTimeMillis();
                    long bytesSinceStopCheck = 0L;

                    try (InputStream in = response.getBody(); OutputStream out = Files.newOutputStream(tmp, opts)) {
                        if (in == null) {
                            throw new IOException("Empty response body for " + uri);
                        }
                        // 64 KiB read buffer.
                        byte[] buf = new byte[1024 * 64];
                        while (true) {
                            int n = in.read(buf);
                            if (n < 0) {
                                break;
                            }
                            out.write(buf, 0, n);
                            if (stats != null) {
                                try {
                                    stats.onBytes(n);
                                } catch (Exception ignore) {
                                }
                            }
                            written += n;
                            bytesSinceStopCheck += n;

                            long downloaded = base + written;
                            long nowMs = System.currentTimeMillis();
                            // Time-based throttle; each write also shrinks the disk reservation
                            // through persistDownloadedBytes.
                            if (nowMs - lastPersistAt >= PROGRESS_PERSIST_EVERY_MS) {
                                persistDownloadedBytes(jobId, downloaded);
                                lastPersistAt = nowMs;
                            }

                            // Byte-based stop check that reads the row; progress is saved before
                            // throwing so a resume starts from the right count. Skipped when there
                            // is no row (jobId 0 or less).
                            if (bytesSinceStopCheck >= STOP_CHECK_EVERY_BYTES) {
                                bytesSinceStopCheck = 0L;
                                PendingAttachmentDownload cur = jobId > 0 ? pendingRepo.findById(jobId).orElse(null) : null;
                                if (cur != null) {
                                    if (cur.getStatus() == PendingAttachmentDownload.Status.PAUSED) {
                                        persistDownloadedBytes(jobId, downloaded);
                                        throw new UserStoppedException(UserStoppedException.Kind.PAUSED);
                                    }
                                    if (cur.getStatus() == PendingAttachmentDownload.Status.CANCELED) {
                                        persistDownloadedBytes(jobId, downloaded);
                                        throw new UserStoppedException(UserStoppedException.Kind.CANCELED);
                                    }
                                }
                            }
                        }
                    }

                    // Final write so the row matches the bytes on disk even if the last throttled
                    // write was skipped.
                    persistDownloadedBytes(jobId, base + written);
                    return null;

                } catch (UserStoppedException | RangeNotSatisfiableException | EtagMismatchException
                         | RemoteContentUnavailableException | RetryLaterException e) {
                    // Passed out inside Wrapped so the outer catch can unwrap each with its exact
                    // type.
                    throw new Wrapped(e);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    // Any other exception becomes an IOException carrying the original as cause.
                    throw new IOException("Download extractor failed: " + e.getMessage(), e);
                }
            } catch (Throwable thrown) {
                // Rethrows the throwable as is, without adding a wrapper.
                throw sneakyThrow(thrown);
            }
        };

        try {
            // Catch order matters: Conflict is a subtype of HttpClientErrorException and must be
            // caught first.
            restTemplate.execute(uri, HttpMethod.GET, requestCallback, extractor);
        } catch (HttpClientErrorException.Conflict e) {
            // Content not ready yet: retry later unless the server reports it as permanently unavailable.
            String msg = "Attachment content is not ready (409)";
            // The response body, when present, replaces the default message so the server's marker
            // can be detected.
            try {
                String body = e.getResponseBodyAsString();
                if (body != null && !body.isBlank()) {
                    msg = body;
                }
            } catch (Exception ignore) {
            }

            // A 409 whose body carries a permanent-unavailability marker ends the job; any other
            // 409 is retried later.
            if (isRemoteContentUnavailable(msg)) {
                throw new RemoteContentUnavailableException(msg);
            }

            throw new RetryLaterException(msg);
        } catch (Wrapped w) {
            // Rethrow the original exception thrown in the extractor.
            Throwable c = w.getCause();
            if (c instanceof UserStoppedException us) {
                throw us;
            }
            if (c instanceof RangeNotSatisfiableException rn) {
                throw rn;
            }
            if (c instanceof EtagMismatchException em) {
                throw em;
            }
            if (c instanceof RemoteContentUnavailableException ru) {
                throw ru;
            }
            if (c instanceof RetryLaterException rl) {
                throw rl;
            }
            if (c instanceof IOException io) {
                throw io;
            }
            // Wrapped causes of other types propagate as the Wrapped runtime exception itself.
            throw w;
        } catch (HttpClientErrorException e) {
            // A 416 on the first try becomes RangeNotSatisfiableException so downloadBlocking
            // restarts from zero; a 412 is treated as the resumed file having changed.
            int code = e.getStatusCode().value();
            if (code == 416 && allow416Retry) {
                throw new RangeNotSatisfiableException();
            }
            if (code == 412) {
                throw new EtagMismatchException(ifRangeEtag, null);
            }
            // 404 and 403 get their own types, and other 4xx codes become a plain IOException
            // whose error text is cut to 1800 characters. 5xx responses raise
            // HttpServerErrorException, which is not caught here and reaches runJob's general
            // handler.
            throw classifyHttpFailure(code, "HTTP " + code + " for " + uri + " : " + safeError(e), e);
        }
    }

    /**
     * Writes progress to the row and shrinks the job's disk reservation to what is still missing.
     * No-op for jobId 0 or less or a missing row. Busy-database errors are logged and skipped so a
     * slow database does not abort a download; other errors propagate.
     */
    private void persistDownloadedBytes(long jobId, long downloadedBytes) {
        if (jobId <= 0) {
            return;
        }
        try {
            pendingRepo.findById(jobId).ifPresent(p -> {
                p.setDownloadedBytes(downloadedBytes);
                p.setUpdatedAt(Instant.now());
                pendingRepo.save(p);

                try {
                    diskReservation.onProgress(jobId, p.getExpectedBytes(), downloadedBytes);
                } catch (Exception ignore) {
                }
            });
        } catch (Exception e) {
            if (isSqlitePoolBusy(e)) {
                loggingService.logInfo("[DL] progress persist skipped: SQLite connection busy jobId=" + jobId);
                return;
            }
            // Checked exceptions are wrapped in IllegalStateException because this method declares
            // none.
            if (e instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes every local copy a row may have: the versioned target, its .part and the flat file.
     * Each deletion failure is ignored on its own so one does not stop the others.
     */
    private void deleteLocalFiles(PendingAttachmentDownload p) {
        if (p == null) {
            return;
        }
        try {
            // 1)targetPath if present, and its .part
            if (p.getTargetPath() != null) {
                Path target = Paths.get(p.getTargetPath());
                try {
                    Files.deleteIfExists(target);
                } catch (Exception ignore) {
                }
                try {
                    Files.deleteIfExists(tmpPath(target));
                } catch (Exception ignore) {
                }
            }

            // 2) Best-effort legacy flat file delete (only if fileName exists)
            if (p.getFileName() != null && !p.getFileName().isBlank()) {
                try {
                    // The flat path is recomputed from the stored name under the storage root, as
                    // resolveTargetPath does for new rows.
                    Path flat = resolveTargetPath(p.getFileName());
                    Files.deleteIfExists(flat);
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Appends ".part" to the target's file name in the same directory, so the final move stays
     * within one directory.
     */
    private Path tmpPath(Path target) {
        return target.resolveSibling(target.getFileName().toString() + DL_TMP_SUFFIX);
    }

    /**
     * Returns the stored ETag trimmed, or null for an id of 0 or less, a missing row, a blank
     * value or any read failure.
     */
    private String loadResumeEtag(long jobId) {
        if (jobId <= 0) {
            return null;
        }
        try {
            PendingAttachmentDownload p = pendingRepo.findById(jobId).orElse(null);
            if (p == null) {
                return null;
            }
            String etag = p.getResumeEtag();
            if (etag == null || etag.isBlank()) {
                return null;
            }
            return etag.trim();
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Stores the trimmed ETag only when it differs from the saved one, so an unchanged ETag causes
     * no write.
     */
    private void persistResumeEtag(long jobId, String etag) {
        if (jobId <= 0) {
            return;
        }
        if (etag == null || etag.isBlank()) {
            return;
        }
        String normalized = etag.trim();
        pendingRepo.findById(jobId).ifPresent(p -> {
            String cur = p.getResumeEtag();
            if (cur != null && etagEquals(cur, normalized)) {
                return;
            }
            p.setResumeEtag(normalized);
            p.setUpdatedAt(Instant.now());
            pendingRepo.save(p);
        });
    }

    /**
     * Writes only when an ETag is actually stored.
     */
    private void clearResumeEtag(long jobId) {
        if (jobId <= 0) {
            return;
        }
        pendingRepo.findById(jobId).ifPresent(p -> {
            if (p.getResumeEtag() == null) {
                return;
            }
            p.setResumeEtag(null);
            p.setUpdatedAt(Instant.now());
            pendingRepo.save(p);
        });
    }

    /**
     * Parks the row as a disk-guard pause with the context put before the ledger's message, then
     * always throws UserStoppedException(PAUSED) so the caller stops; runJob's pause handler keeps
     * the disk-guard reason.
     */
    private void pauseForDiskGuard(long jobId, DiskReservationLedger.DiskReserveDecision decision, String context) throws UserStoppedException {
        String baseMsg = decision == null ? null : decision.message();
        String msg = (context == null || context.isBlank()) ? baseMsg : (context + ": " + baseMsg);

        if (jobId > 0) {
            pendingRepo.findById(jobId).ifPresent(cur -> {
                cur.setStatus(PendingAttachmentDownload.Status.PAUSED);
                cur.setPauseReason("disk_guard_low_space");
                cur.setReasonCode(RC_DISK_GUARD_LOW_SPACE);
                cur.setLastError(msg);
                cur.setRequiresApproval(false);
                cur.setApprovalReason(null);
                cur.setNextAttemptAt(null);
                cur.setUpdatedAt(Instant.now());
                pendingRepo.save(cur);
            });
        }
        try {
            metrics.diskGuardBlocked();
        } catch (Exception ignore) {
        }
        throw new UserStoppedException(UserStoppedException.Kind.PAUSED);
    }

    /**
     * Walks the cause chain checking FileSystemException reasons and all messages for "no space"
     * or "enospc", ignoring case.
     */
    private static boolean isNoSpaceLeft(Throwable t) {
        Throwable cur = t;
        while (cur != null) {
            if (cur instanceof FileSystemException fse) {
                String reason = fse.getReason();
                if (reason != null) {
                    String r = reason.toLowerCase();
                    if (r.contains("no space") || r.contains("enospc")) {
                        return true;
                    }
                }
            }
            String msg = cur.getMessage();
            if (msg != null) {
                String m = msg.toLowerCase();
                if (m.contains("no space")
                        || m.contains("no space left")
                        || m.contains("enospc")) {
                    return true;
                }
            }
            cur = cur.getCause();
        }
        return false;
    }

    /**
     * Prefers the parsed ETag header and falls back to the raw header; both are trimmed, and blank
     * or unreadable values give null.
     */
    private static String extractEtag(ClientHttpResponse response) {
        if (response == null) {
            return null;
        }
        try {
            String etag = response.getHeaders().getETag();
            if (etag != null && !etag.isBlank()) {
                return etag.trim();
            }
        } catch (Exception ignore) {
        }
        try {
            String raw = response.getHeaders().getFirst("ETag");
            if (raw == null || raw.isBlank()) {
                return null;
            }
            return raw.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exact match after trimming; a weak tag such as W/"x" differs from "x".
     */
    private static boolean etagEquals(String a, String b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        String aa = a.trim();
        String bb = b.trim();
        return aa.equals(bb);
    }

    /**
     * The two statuses snapshot hides unless includeFinished is set.
     */
    private boolean isFinished(PendingAttachmentDownload.Status s) {
        return s == PendingAttachmentDownload.Status.COMPLETE || s == PendingAttachmentDownload.Status.CANCELED;
    }

    /**
     * Maps a row to the status DTO, adding live rate and ETA from RuntimeStats while the job runs
     * and inferring reason and pause codes for rows that lack them.
     */
    private DesktopDownloadStatusDTO toDto(PendingAttachmentDownload p) {
        Long expected = p.getExpectedBytes();
        long downloaded = p.getDownloadedBytes();

        RuntimeStats st = (p.getId() == null) ? null : runtimeStats.get(p.getId());

        Integer percent = null;
        if (expected != null && expected > 0) {
            // Percent from stored progress, capped at 100. Example: 250 of 1,000 bytes gives 25.
            long v = (downloaded * 100L) / expected;
            if (v > 100) {
                v = 100;
            }
            percent = (int) v;
        }

        Long bps = null;
        Long etaSeconds = null;
        if (st != null) {
            try {
                // Rate is reported only when positive, so a job that just started has no rate or
                // ETA.
                long v = st.bps();
                if (v > 0) {
                    bps = v;
                }
            } catch (Exception ignore) {
            }
        }
        if (bps != null && expected != null && expected > 0) {
            long curDownloaded = downloaded;
            if (st != null) {
                try {
                    // The live counter may be ahead of the stored value, which is written at most
                    // once per second.
                    curDownloaded = Math.max(curDownloaded, st.downloadedBytes.get());
                } catch (Exception ignore) {
                }
            }
            long remain = expected - curDownloaded;
            if (remain <= 0) {
                etaSeconds = 0L;
            } else {
                if (bps > 0) {
                    // Rounds up so any remaining bytes give at least one second. Example: 1,000
                    // remaining at 300 per second gives (1000 + 299) / 300 = 4.
                    etaSeconds = (remain + bps - 1) / bps;
                }
            }
        }

        String approvalReason = null;
        if (p.isRequiresApproval()) {
            try {
                approvalReason = p.getApprovalReason();
            } catch (Exception ignore) {
            }
            // Falls back to the last error text when no approval reason is stored; enqueuePlanned
            // writes the approval reason there too.
            if (approvalReason == null || approvalReason.isBlank()) {
                String le = p.getLastError();
                if (le != null && !le.isBlank()) {
                    approvalReason = le;
                }
            }
        }

        // Normalize UI-friendly machine codes.
        String reasonCode = null;
        try {
            reasonCode = p.getReasonCode();
        } catch (Exception ignore) {
        }
        // Rows without a reason get one inferred: approval first, then for pauses either the disk
        // guard, by the ledger's message prefix, or a user pause.
        if ((reasonCode == null || reasonCode.isBlank()) && p.isRequiresApproval()) {
            reasonCode = RC_APPROVAL_REQUIRED;
        }
        if ((reasonCode == null || reasonCode.isBlank()) && p.getStatus() == PendingAttachmentDownload.Status.PAUSED) {
            String le = p.getLastError();
            if (le != null && le.startsWith("Paused: low disk space")) {
                reasonCode = RC_DISK_GUARD_LOW_SPACE;
            } else {
                reasonCode = RC_USER_PAUSED;
            }
        }

        // Classify pause so the UI can provide direct recovery actions.
        String pauseReason = null;
        // Pause category for the UI: APPROVAL, DISK_GUARD, USER or OTHER; null when the row is not
        // paused.
        if (p.getStatus() == PendingAttachmentDownload.Status.PAUSED) {
            if (p.isRequiresApproval()) {
                pauseReason = "APPROVAL";
            } else if (RC_DISK_GUARD_LOW_SPACE.equals(reasonCode)) {
                pauseReason = "DISK_GUARD";
            } else if (RC_USER_PAUSED.equals(reasonCode)) {
                pauseReason = "USER";
            } else {
                pauseReason = "OTHER";
            }
        }

        return new DesktopDownloadStatusDTO(
                p.getId() == null ? 0L : p.getId(),
                p.getServerUrl(),
                p.getAttachmentId(),
                p.getFileName(),
                mapState(p),
                expected,
                downloaded,
                percent,
                bps,
                etaSeconds,
                p.getCreatedAt() == null ? null : Date.from(p.getCreatedAt()),
                p.getUpdatedAt() == null ? null : Date.from(p.getUpdatedAt()),
                p.getNextAttemptAt() == null ? null : Date.from(p.getNextAttemptAt()),
                p.getAttempts(),
                p.getLastError(),
                p.getTargetPath(),
                p.getWorkspaceId(),
                p.getPriority(),
                p.getContentType(),
                p.isRequiresApproval(),
                approvalReason,
                pauseReason,
                reasonCode
        );
    }

    /**
     * A paused row that requires approval maps to APPROVAL; a null row or status maps to QUEUED;
     * other statuses map one to one.
     */
    private DesktopDownloadStatusDTO.State mapState(PendingAttachmentDownload p) {
        if (p == null) {
            return DesktopDownloadStatusDTO.State.QUEUED;
        }
        if (p.getStatus() == null) {
            return DesktopDownloadStatusDTO.State.QUEUED;
        }
        if (p.getStatus() == PendingAttachmentDownload.Status.PAUSED && p.isRequiresApproval()) {
            return DesktopDownloadStatusDTO.State.APPROVAL;
        }
        return switch (p.getStatus()) {
            case QUEUED -> DesktopDownloadStatusDTO.State.QUEUED;
            case DOWNLOADING -> DesktopDownloadStatusDTO.State.DOWNLOADING;
            case PAUSED -> DesktopDownloadStatusDTO.State.PAUSED;
            case COMPLETE -> DesktopDownloadStatusDTO.State.COMPLETE;
            case ERROR -> DesktopDownloadStatusDTO.State.ERROR;
            case CANCELED -> DesktopDownloadStatusDTO.State.CANCELED;
        };
    }

    /**
     * Polls every 200 ms until the file appears, the task key is released, time runs out or the
     * thread is interrupted, then reports whether the file exists. The interrupt flag is restored.
     */
    private boolean waitForFile(Path target, String taskKey, long maxWaitMs) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < maxWaitMs) {
            if (Files.exists(target)) {
                return true;
            }
            if (!inFlight.contains(taskKey)) {
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return Files.exists(target);
    }

    /**
     * Tries the URL without trailing slashes, then with one slash, then exactly as given, so
     * credentials stored under any of these forms are found. Throws NotAuthenticatedException when
     * none match.
     */
    private AuthData getAuthenticatedAuthData(String serverUrl) throws NotAuthenticatedException {
        String key = Objects.requireNonNull(serverUrl, "serverUrl");
        key = key.trim();
        while (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }

        Optional<AuthData> a = authDataService.getAuthData(key);
        if (a.isPresent()) {
            return a.get();
        }

        Optional<AuthData> b = authDataService.getAuthData(key + "/");
        if (b.isPresent()) {
            return b.get();
        }

        Optional<AuthData> c = authDataService.getAuthData(serverUrl);
        if (c.isPresent()) {
            return c.get();
        }

        throw new NotAuthenticatedException("No authData for serverUrl=" + key);
    }

    /**
     * Trims whitespace and strips every trailing slash, so a URL with two trailing slashes and the
     * same URL without any give one key; null throws NullPointerException.
     */
    private static String normalizeServerUrl(String serverUrl) {
        String trimmed = Objects.requireNonNull(serverUrl, "serverUrl").trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Paths for one attachment version: sanitized name, version key, versioned target, its .part
     * and the flat copy.
     */
    private static class ResolvedPaths {

        final String safeFileName;
        final String versionKey;
        final Path target;
        final Path part;
        final Path flat;

        ResolvedPaths(String safeFileName, String versionKey, Path target, Path part, Path flat) {
            this.safeFileName = safeFileName;
            this.versionKey = versionKey;
            this.target = target;
            this.part = part;
            this.flat = flat;
        }
    }

    /**
     * Computes the same name, version key and paths as runJob, so the target stored at enqueue
     * time matches the one the job writes while the attachment is unchanged.
     */
    private ResolvedPaths resolvePaths(String serverUrl, UUID attachmentId, String fileName) {
        String safe = safeFileName(fileName, attachmentId);
        // Used when the attachment is unknown or the lookup fails.
        String versionKey = "v0";
        try {
            Attachment a = attachmentRepository.findById(attachmentId).orElse(null);
            if (a != null) {
                Long ver = a.getVersion();
                long updMs = a.getUpdatedAt() != null ? a.getUpdatedAt().getTime() : 0L;
                versionKey = attachmentCacheService.versionKey(ver, updMs);
            }
        } catch (Exception ignore) {
        }

        Path target = attachmentCacheService.targetPath(serverUrl, attachmentId, versionKey, safe);
        Path part = target.resolveSibling(target.getFileName().toString() + DL_TMP_SUFFIX);
        Path flat = resolveTargetPath(safe);
        return new ResolvedPaths(safe, versionKey, target, part, flat);
    }

    /**
     * Makes the flat path show the target's bytes. A flat file that is not the same file is
     * deleted and replaced by a hard link, or by a copy where linking fails. While the editor has
     * this attachment checked out and the flat file exists, it is left alone. Errors are logged,
     * never thrown.
     */
    private void ensureFlatAlias(UUID attachmentId, Path target, Path flat) {
        if (target == null || flat == null) {
            return;
        }
        // While the editor is checked out for this attachment,
        // the flat file is left as it is and not refreshed from the cache.
        DesktopEditorSessionService sessions = this.editorSessionService;
        if (sessions != null && sessions.isCheckedOut(attachmentId) && Files.exists(flat)) {
            return;
        }
        try {
            if (!Files.exists(target)) {
                return;
            }
            if (Files.exists(flat)) {
                try {
                    if (Files.isSameFile(target, flat)) {
                        return;
                    }
                } catch (Exception ignore) {
                }
                // Replace stale legacy file.
                try {
                    Files.deleteIfExists(flat);
                } catch (Exception ignore) {
                }
            }
            Files.createDirectories(flat.getParent());
            try {
                // A hard link shares content with the target, so writes through either path show
                // in both; the copy fallback does not share.
                Files.createLink(flat, target);
            } catch (Exception linkFailed) {
                Files.copy(target, flat, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * True when the cache knows only other versions of this attachment, which marks a flat file as
     * old bytes. Null paths, a null key or a failing lookup return false.
     */
    private boolean isFlatAliasStale(String serverUrl, UUID attachmentId, ResolvedPaths paths) {
        if (paths == null || paths.versionKey == null) {
            return false;
        }
        try {
            return attachmentCacheService.hasOnlyOtherVersions(serverUrl, attachmentId, paths.versionKey);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies a current flat file into the versioned cache path, hard link first and copy as
     * fallback, and records it. Runs only when the flat file exists, the target does not and the
     * flat file is not stale; errors are logged.
     */
    private void tryMigrateFlatToCache(String serverUrl, UUID attachmentId, ResolvedPaths paths, String contentTypeOrNull, Long expectedBytesOrNull) {
        if (paths == null) {
            return;
        }
        try {
            if (!Files.exists(paths.flat) || Files.exists(paths.target)) {
                return;
            }
            if (isFlatAliasStale(serverUrl, attachmentId, paths)) {
                loggingService.logInfo(
                        "Skipped flat->cache migration: stale bytes for new version. attachmentId="
                                + attachmentId
                                + " versionKey="
                                + paths.versionKey
                );
                return;
            }
            Files.createDirectories(paths.target.getParent());
            try {
                Files.createLink(paths.target, paths.flat);
            } catch (Exception linkFailed) {
                Files.copy(paths.flat, paths.target, StandardCopyOption.REPLACE_EXISTING);
            }
            recordCachedSafe(serverUrl, attachmentId, paths, contentTypeOrNull, expectedBytesOrNull);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Records the cached file, preferring target over flat, with its real size and a content type
     * from the caller or probed from the file; all errors are ignored.
     */
    private void recordCachedSafe(String serverUrl, UUID attachmentId, ResolvedPaths paths, String contentTypeOrNull, Long expectedBytesOrNull) {
        if (paths == null) {
            return;
        }
        try {
            Path p = Files.exists(paths.target) ? paths.target : (Files.exists(paths.flat) ? paths.flat : null);
            if (p == null) {
                return;
            }
            long bytes = Files.size(p);
            String ct = contentTypeOrNull;
            if (ct == null || ct.isBlank()) {
                try {
                    ct = Files.probeContentType(p);
                } catch (Exception ignore) {
                }
            }
            attachmentCacheService.recordCached(serverUrl, attachmentId, paths.versionKey, paths.safeFileName, ct, bytes, p.toAbsolutePath());
        } catch (Exception ignore) {
        }
    }

    private String diskGuardViolationMessage(ResolvedPaths paths, Long expectedBytesOrNull, long alreadyBytes) {
        try {
            if (expectedBytesOrNull == null || expectedBytesOrNull <= 0L) {
                // Unknown size: no guard.
                return null;
            }
            long expected = expectedBytesOrNull;
            long remaining = Math.max(0L, expected - Math.max(0L, alreadyBytes));

            Path base = Paths.get(externalConfig.getFileStorageLocation());
            FileStore store = Files.getFileStore(base);
            long usable = store.getUsableSpace();
            long total = store.getTotalSpace();

            long reserve = computeDiskReserveBytes(total);
            long afterWriteUsable = usable - remaining;
            if (afterWriteUsable >= reserve) {
                return null;
            }

            return "Paused: low disk space (usableBytes=" + usable
                    + ", reserveBytes=" + reserve
                    + ", remainingBytes=" + remaining
                    + ", expectedBytes=" + expected + ")";
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Reserve is total × fraction, raised to the minimum and capped at the maximum. With the
     * defaults, a 200,000,000,000-byte volume gives 10,000,000,000, capped to 5,368,709,120; a
     * 4,000,000,000-byte volume gives 200,000,000, raised to 536,870,912. An unknown total (0 or
     * less) returns the minimum.
     */
    private long computeDiskReserveBytes(long totalBytes) {
        long min = Math.max(0L, diskReserveMinBytes);
        long max = Math.max(min, diskReserveMaxBytes);
        if (totalBytes <= 0L) {
            return min;
        }
        double frac = diskReserveFraction;
        if (Double.isNaN(frac) || frac < 0.0) {
            frac = 0.0;
        }
        if (frac > 1.0) {
            frac = 1.0;
        }
        long byFrac = (long) (totalBytes * frac);
        long reserve = Math.max(min, byFrac);
        return Math.min(max, reserve);
    }

    private String validateAndNormalizeServerUrl(String serverUrl) {
        String trimmed = normalizeServerUrl(serverUrl);
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            throw new IllegalArgumentException("Server URL must start with http:// or https://");
        }
        return trimmed;
    }

    /**
     * Flat path directly under the absolute, normalized storage root.
     */
    private Path resolveTargetPath(String safeFileName) {
        Path base = Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize();
        return base.resolve(safeFileName).normalize();
    }

    /**
     * Public access to the flat path for a name, using the same sanitizing as the queue.
     */
    public Path flatPathFor(String fileName, UUID attachmentId) {
        String safe = safeFileName(fileName, attachmentId);
        return resolveTargetPath(safe);
    }

    /**
     * Keeps only the last path element, so "a/b/c.txt" becomes "c.txt"; null, blank, or names the
     * platform cannot parse as a path fall back to the attachment id.
     */
    public static String safeFileName(String fileName, UUID attachmentId) {
        String safe;
        try {
            safe = (fileName == null) ? "" : Paths.get(fileName).getFileName().toString();
        } catch (Exception e) {
            safe = "";
        }
        if (safe.isBlank()) {
            safe = attachmentId.toString();
        }
        return safe;
    }

    /**
     * 10 seconds to connect and 300 seconds per read; the read timeout applies to each read, not
     * to the whole transfer.
     */
    private static SimpleClientHttpRequestFactory createRequestFactory() {
        SimpleClientHttpRequestFactory f = new SimpleClientHttpRequestFactory();
        f.setConnectTimeout(10_000);
        f.setReadTimeout(300_000);
        return f;
    }

    /**
     * Message, or class name when blank, cut to 1800 characters for error text stored on the row.
     */
    private static String safeError(Throwable t) {
        String msg = (t == null) ? "unknown" : t.getMessage();
        if (msg == null || msg.isBlank()) {
            msg = t.getClass().getSimpleName();
        }
        if (msg.length() > 1800) {
            msg = msg.substring(0, 1800);
        }
        return msg;
    }

    /**
     * Case-insensitive match on two server markers; null or blank never matches.
     */
    private static boolean isRemoteContentUnavailable(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        // Case-insensitive match on known server markers.
        String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.contains("err_attachment_state")
                || normalized.contains("attachment content not available");
    }

    private static Instant computeBackoff(int attempts) {
        // Simple bounded exponential backoff: 5s, 10s, 20s, ... up to 5 minutes
        long base = 5L;
        // Attempts 0 and 1 both wait 5 seconds; attempt 7 would give 320 and is capped to 300.
        long seconds = (long) (base * Math.pow(2.0, Math.max(0, attempts - 1)));
        if (seconds > 300L) {
            seconds = 300L;
        }
        return Instant.now().plusSeconds(seconds);
    }

    /**
     * 404 gives RemoteContentUnavailableException, which cancels the row, and 403 gives
     * RemoteAccessDeniedException, retried after 6 hours; any other code is a plain IOException
     * keeping the cause.
     */
    static IOException classifyHttpFailure(int code, String message, Throwable cause) {
        if (code == 404) {
            return new RemoteContentUnavailableException(message);
        }
        if (code == 403) {
            return new RemoteAccessDeniedException(message);
        }
        return new IOException(message, cause);
    }

    /**
     * Every exception type below extends IOException so it passes through IOException-declaring
     * methods; runJob catches each by type before its general handler. This one marks content not
     * ready, retried after 15 seconds, or a disk-guard pause when a full disk caused it.
     */
    private static final class RetryLaterException extends IOException {

        RetryLaterException(String message) {
            super(message);
        }
    }

    /**
     * The server answered 403; runJob records DENIED and retries after 6 hours.
     */
    static final class RemoteAccessDeniedException extends IOException {

        RemoteAccessDeniedException(String message) {
            super(message);
        }
    }

    /**
     * No credentials or a blank token; runJob retries after 60 seconds.
     */
    static final class NotAuthenticatedException extends IOException {

        NotAuthenticatedException(String message) {
            super(message);
        }
    }

    /**
     * Content is gone, by 404 or a server marker; runJob cancels the row.
     */
    static final class RemoteContentUnavailableException extends IOException {

        RemoteContentUnavailableException(String message) {
            super(message);
        }
    }

    /**
     * Signals a 416 on the first try so downloadBlocking restarts from zero; it carries no
     * message.
     */
    private static final class RangeNotSatisfiableException extends IOException {
    }

    /**
     * The message lists whichever of the sent and received ETags are not blank.
     */
    private static final class EtagMismatchException extends IOException {

        EtagMismatchException(String expected, String actual) {
            super("ETag mismatch"
                    + (expected == null || expected.isBlank() ? "" : (" (expected=" + expected + ")"))
                    + (actual == null || actual.isBlank() ? "" : (" (actual=" + actual + ")")));
        }
    }

    /**
     * Thrown when a pause or cancel stops a running download; kind tells runJob which status to
     * write.
     */
    private static final class UserStoppedException extends IOException {

        enum Kind {
            PAUSED,
            CANCELED
        }

        final Kind kind;

        UserStoppedException(Kind kind) {
            this.kind = kind;
        }
    }

    /**
     * The cast to T is unchecked and has no effect at runtime, so t is thrown as is, checked or
     * not.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Enqueue a planned download row with workspace, priority and approval state, then kick the queue.
     */
    public boolean enqueuePlanned(
            String serverUrl,
            UUID attachmentId,
            String fileName,
            String contentType,
            Long expectedBytes,
            UUID workspaceId,
            int priority,
            boolean requiresApproval,
            String approvalReason
    ) {
        // Creates or updates the row with workspace, priority, content type, size and approval
        // state, then kicks the queue. A cached target or a current flat file marks an existing
        // row COMPLETE and returns false without queuing.
        if (!profileChecker.isDesktop()) {
            return false;
        }
        if (attachmentId == null) {
            return false;
        }

        // An invalid URL throws here rather than returning false.
        String normalized = validateAndNormalizeServerUrl(serverUrl);
        if (normalized == null) {
            return false;
        }

        if (fileName == null || fileName.isBlank()) {
            fileName = attachmentId.toString();
        }

        ResolvedPaths paths = resolvePaths(normalized, attachmentId, fileName);

        // If already completed or cached, do not enqueue.
        PendingAttachmentDownload existing = pendingRepo
                .findByServerUrlAndAttachmentId(normalized, attachmentId)
                .orElse(null);

        // A completed row whose file is present needs no change.
        if (existing != null && existing.getStatus() == PendingAttachmentDownload.Status.COMPLETE && Files.exists(paths.target)) {
            return false;
        }

        // The target exists but the row is missing or not complete: an existing row is marked
        // COMPLETE with the file's size.
        if (Files.exists(paths.target)) {
            ensureFlatAlias(attachmentId, paths.target, paths.flat);
            recordCachedSafe(normalized, attachmentId, paths, contentType, expectedBytes);
            if (existing != null) {
                existing.setStatus(PendingAttachmentDownload.Status.COMPLETE);
                try {
                    existing.setDownloadedBytes(Files.size(paths.target));
                } catch (Exception ignore) {
                }
                existing.setUpdatedAt(Instant.now());
                pendingRepo.save(existing);
            }
            return false;
        }

        if (Files.exists(paths.flat) && !isFlatAliasStale(normalized, attachmentId, paths)) {
            tryMigrateFlatToCache(normalized, attachmentId, paths, contentType, expectedBytes);
            ensureFlatAlias(attachmentId, paths.target, paths.flat);
            recordCachedSafe(normalized, attachmentId, paths, contentType, expectedBytes);
            if (existing != null) {
                existing.setStatus(PendingAttachmentDownload.Status.COMPLETE);
                try {
                    existing.setDownloadedBytes(Files.size(paths.flat));
                } catch (Exception ignore) {
                }
                existing.setUpdatedAt(Instant.now());
                pendingRepo.save(existing);
            }
            return false;
        }

        PendingAttachmentDownload d = existing;
        if (d == null) {
            d = new PendingAttachmentDownload();
            d.setServerUrl(normalized);
            d.setAttachmentId(attachmentId);
            d.setCreatedAt(Instant.now());
        }

        d.setFileName(paths.safeFileName);
        d.setTargetPath(paths.target.toString());
        d.setVersionKey(paths.versionKey);
        d.setContentType(contentType);
        // Unlike enqueueDownload, the given content type and size replace stored values, even when
        // null.
        d.setExpectedBytes(expectedBytes);

        d.setWorkspaceId(workspaceId);
        d.setPriority(priority);

        boolean prevRequiresApproval = d.isRequiresApproval();

        // Approval-gated rows go to PAUSED unless already CANCELED; the approval text, defaulting
        // to "Awaiting approval", is also stored as lastError.
        if (requiresApproval) {
            d.setRequiresApproval(true);
            if (d.getStatus() != PendingAttachmentDownload.Status.CANCELED) {
                d.setStatus(PendingAttachmentDownload.Status.PAUSED);
            }
            d.setApprovalReason((approvalReason == null || approvalReason.isBlank()) ? "Awaiting approval" : approvalReason);
            d.setLastError(d.getApprovalReason());
        } else {
            d.setRequiresApproval(false);
            d.setApprovalReason(null);
            // A row paused only for approval is released to QUEUED when planned without approval;
            // a user or disk-guard pause stays.
            if (d.getStatus() == PendingAttachmentDownload.Status.PAUSED && prevRequiresApproval) {
                d.setStatus(PendingAttachmentDownload.Status.QUEUED);
            }
            // Rows that failed, were canceled, have no status or completed without a cached file
            // are requeued when planned again without approval.
            if (d.getStatus() == null || d.getStatus() == PendingAttachmentDownload.Status.ERROR || d.getStatus() == PendingAttachmentDownload.Status.CANCELED
                    || d.getStatus() == PendingAttachmentDownload.Status.COMPLETE) {
                d.setStatus(PendingAttachmentDownload.Status.QUEUED);
            }
            // Error text is cleared except on rows that remain paused.
            if (d.getStatus() != PendingAttachmentDownload.Status.PAUSED) {
                d.setLastError(null);
            }
        }

        d.setUpdatedAt(Instant.now());
        pendingRepo.save(d);

        // Kicks even when the row was just paused; kick() selects only QUEUED, ERROR and
        // DOWNLOADING rows, so a paused row does not start.
        kick();
        return true;
    }
}
