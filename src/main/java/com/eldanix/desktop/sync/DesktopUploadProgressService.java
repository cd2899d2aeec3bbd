/*
 * Tracks attachment upload progress in a concurrent map keyed by normalized server URL plus
 * attachment id. Callers start an entry to get its key, then report progress, conflicts,
 * completion or errors with that key; reports for unknown keys are silently ignored. Each entry
 * keeps a smoothed upload rate used for a remaining-time estimate, and finished entries are
 * dropped 30 minutes after finishing, lazily, whenever start, get or snapshot runs. Nothing is
 * persisted.
 */
package com.eldanix.desktop.sync;

/**
 * Desktop-only in-memory accounting for currently running attachment uploads.
 *
 * <p>This is not persisted: entries live only as long as the process.
 */
@org.springframework.context.annotation.Profile("desktop")
@org.springframework.stereotype.Service
public class DesktopUploadProgressService {

    // Keep finished (completed or failed) entries for a while so they can still be reported.
    private static final java.time.Duration KEEP_FINISHED_TTL = java.time.Duration.ofMinutes(30);

    /**
     * Keyed by "<normalized url>|<attachment id>"; a ConcurrentHashMap lets upload threads write
     * while HTTP requests read.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, Entry> entries = new java.util.concurrent.ConcurrentHashMap<>();

    public String start(String serverUrl, java.util.UUID attachmentId, String fileName, long totalBytes) {
        final String normalized = normalizeServerUrl(serverUrl);
        final String key = normalized + "|" + attachmentId;
        final Entry e = new Entry(key, normalized, attachmentId, safeFileName(fileName), totalBytes);
        entries.put(key, e);
        // Expired entries are purged here and on reads; progress, conflict, complete and error do
        // not purge.
        cleanupExpired();
        return key;
    }

    public void progress(String key, long uploadedBytes) {
        progress(key, uploadedBytes, null);
    }

    public void progress(String key, long uploadedBytes, String message) {
        final Entry e = entries.get(key);
        if (e == null) return;
        // Any progress report, even after complete or error, puts the entry back into UPLOADING.
        e.updateUploaded(uploadedBytes, message);
    }

    /**
     * The expected offset can be lower than the last reported count, in which case updateUploaded
     * resets the speed estimate.
     */
    public void conflict(String key, long expectedOffset, String message) {
        final Entry e = entries.get(key);
        if (e == null) return;
        // On a conflict, reflect the offset the server expects next.
        e.updateUploaded(expectedOffset, message);
    }

    public void complete(String key) {
        final Entry e = entries.get(key);
        if (e == null) return;
        e.markComplete();
    }

    public void error(String key, String message) {
        final Entry e = entries.get(key);
        if (e == null) return;
        e.markError(message);
    }

    public DesktopUploadStatusDTO get(String key) {
        // Purging first means an expired entry is never returned; unknown or purged keys give
        // null.
        cleanupExpired();
        final Entry e = entries.get(key);
        return e == null ? null : e.toDto();
    }

    /**
     * Returns a snapshot of currently running uploads, and optionally also finished.
     */
    public java.util.List<DesktopUploadStatusDTO> snapshot(String serverUrlOrNull, boolean includeFinished) {
        cleanupExpired();
        // A null or blank filter lists all servers; otherwise it is normalized like the keys, so
        // trailing slashes do not matter.
        final String normalizedFilter = (serverUrlOrNull == null || serverUrlOrNull.isBlank())
                ? null
                : normalizeServerUrl(serverUrlOrNull);

        // Running uploads sort first (false before true), then newest updatedAt first, with nulls
        // last.
        return entries.values().stream()
                .filter(e -> normalizedFilter == null || e.serverUrl.equals(normalizedFilter))
                .filter(e -> includeFinished || e.state == DesktopUploadStatusDTO.State.UPLOADING)
                .map(Entry::toDto)
                .sorted(
                        java.util.Comparator
                                .comparing((DesktopUploadStatusDTO d) -> d.state() != DesktopUploadStatusDTO.State.UPLOADING)
                                .thenComparing(DesktopUploadStatusDTO::updatedAt, java.util.Comparator.nullsLast(java.util.Comparator.reverseOrder()))
                )
                .collect(java.util.stream.Collectors.toList());
    }

    /**
     * Only entries with finishedAt set can expire; an upload never completed or failed stays for
     * the life of the process.
     */
    private void cleanupExpired() {
        final java.time.Instant now = java.time.Instant.now();
        entries.entrySet().removeIf(e -> {
            final Entry v = e.getValue();
            if (v.finishedAt == null) return false;
            return v.finishedAt.plus(KEEP_FINISHED_TTL).isBefore(now);
        });
    }

    private static String normalizeServerUrl(String serverUrl) {
        String s = java.util.Objects.requireNonNull(serverUrl, "serverUrl").trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Keeps only the last path component, e.g. "dir/report.pdf" becomes "report.pdf"; null, blank,
     * root-only or unparseable paths fall back to "file".
     */
    private static String safeFileName(String fileName) {
        if (fileName == null) return "file";
        try {
            final String safe = java.nio.file.Paths.get(fileName).getFileName().toString();
            return safe.isBlank() ? "file" : safe;
        } catch (Exception e) {
            return "file";
        }
    }

    /**
     * Mutable state of one upload; writers are synchronized and fields volatile, so toDto reads
     * without locking and may mix values from consecutive updates.
     */
    private static final class Entry {
        private final String key;
        private final String serverUrl;
        private final java.util.UUID attachmentId;
        private final String fileName;
        private final long totalBytes;

        private volatile long uploadedBytes;
        private volatile DesktopUploadStatusDTO.State state = DesktopUploadStatusDTO.State.UPLOADING;
        private volatile String message;

        private final java.time.Instant startedAt = java.time.Instant.now();
        private volatile java.time.Instant updatedAt = java.time.Instant.now();
        private volatile java.time.Instant finishedAt;

        // Simple EMA-based speed estimation.
        private volatile double emaBps = 0.0;
        /**
         * Baseline for the next rate sample: uploaded bytes and monotonic time at the last
         * accepted sample.
         */
        private volatile long lastSampleBytes = 0L;
        private volatile long lastSampleNanos = System.nanoTime();

        private Entry(String key, String serverUrl, java.util.UUID attachmentId, String fileName, long totalBytes) {
            this.key = key;
            this.serverUrl = serverUrl;
            this.attachmentId = attachmentId;
            this.fileName = fileName;
            this.totalBytes = totalBytes;
            this.uploadedBytes = 0L;
        }

        private synchronized void updateUploaded(long uploaded, String msgOrNull) {
            final long nowNanos = System.nanoTime();
            final long prevBytes = this.uploadedBytes;

            // Negative offsets clamp to 0.
            this.uploadedBytes = Math.max(0L, uploaded);
            this.updatedAt = java.time.Instant.now();
            this.state = DesktopUploadStatusDTO.State.UPLOADING;
            if (msgOrNull != null && !msgOrNull.isBlank()) {
                this.message = msgOrNull;
            }

            // Update speed EMA at most once every ~250ms to reduce noise.
            final long dtNanos = nowNanos - lastSampleNanos;
            final long db = this.uploadedBytes - lastSampleBytes;
            if (dtNanos > 0) {
                double dtSec = dtNanos / 1_000_000_000.0;
                // Updates under 0.25 s apart leave the baseline unchanged, so bytes accumulate
                // until the gap is long enough; e.g. 500,000 bytes over 0.5 s is 1,000,000 B/s,
                // and with a prior average of 600,000 the result is 0.75*600,000 + 0.25*1,000,000
                // = 700,000.
                if (dtSec >= 0.25 && db >= 0) {
                    double instBps = db / dtSec;
                    double alpha = 0.25;
                    // The first sample seeds the average directly instead of blending with zero.
                    if (emaBps <= 0.0) {
                        emaBps = instBps;
                    } else {
                        emaBps = (1.0 - alpha) * emaBps + alpha * instBps;
                    }
                    lastSampleBytes = this.uploadedBytes;
                    lastSampleNanos = nowNanos;
                }
            }

            // If progress went backwards (e.g. after a conflict), reset estimation baseline.
            if (this.uploadedBytes < prevBytes) {
                this.emaBps = 0.0;
                this.lastSampleBytes = this.uploadedBytes;
                this.lastSampleNanos = nowNanos;
            }
        }

        private synchronized void markComplete() {
            // Completion reports at least totalBytes uploaded, so percent reaches 100 even if the
            // last progress call was lower.
            this.uploadedBytes = Math.max(this.uploadedBytes, this.totalBytes);
            this.updatedAt = java.time.Instant.now();
            this.finishedAt = java.time.Instant.now();
            this.state = DesktopUploadStatusDTO.State.COMPLETE;
            this.message = null;
        }

        /**
         * uploadedBytes stays as last reported so the status shows where the upload stopped.
         */
        private synchronized void markError(String msg) {
            this.updatedAt = java.time.Instant.now();
            this.finishedAt = java.time.Instant.now();
            this.state = DesktopUploadStatusDTO.State.ERROR;
            this.message = msg;
        }

        private DesktopUploadStatusDTO toDto() {
            final long total = this.totalBytes;
            final long up = this.uploadedBytes;

            // Null when the total is unknown or zero; otherwise clamped to 0..100, e.g. 750 of
            // 1,000 bytes gives 75.
            Integer percent = null;
            if (total > 0) {
                long p = (up * 100L) / total;
                if (p < 0) p = 0;
                if (p > 100) p = 100;
                percent = (int) p;
            }

            Long bps = null;
            // Rates of 1 B/s or less are reported as null.
            if (emaBps > 1.0) {
                bps = (long) emaBps;
            }

            Long eta = null;
            // Whole seconds only while uploading with a known rate and bytes left, e.g. 3,000,000
            // bytes remaining at 1,000,000 B/s gives 3; integer division rounds down.
            if (state == DesktopUploadStatusDTO.State.UPLOADING && bps != null && bps > 0 && up < total) {
                eta = (total - up) / bps;
            }

            return new DesktopUploadStatusDTO(
                    key,
                    serverUrl,
                    attachmentId,
                    fileName,
                    state,
                    total,
                    up,
                    percent,
                    bps,
                    eta,
                    java.util.Date.from(startedAt),
                    java.util.Date.from(updatedAt),
                    message
            );
        }
    }
}
