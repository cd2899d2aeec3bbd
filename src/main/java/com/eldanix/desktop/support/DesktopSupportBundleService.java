/*
 * Builds an in-memory zip holding recent desktop log files and a `manifest.json`. The manifest
 * describes which files were captured or skipped, the runtime environment, server accounts (with
 * masked logins and token-presence flags), local database file metadata and sync health. Log
 * capture is capped at 8 files and 5 MiB in total. Plain files contribute at most their last 512
 * KiB. Gzip files are taken whole or skipped. Sync sources are optional beans looked up through
 * `ObjectProvider`s, and a failure reading any of them drops only that part of the summary. The
 * public constructor resolves the logs directory from configuration, while the package-private one
 * accepts a `Path` directly.
 */
package com.eldanix.desktop.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.DesktopPoisonedSyncChangeRepository;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.desktop.model.LocalSyncStateRepository;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.service.ChangeLogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class DesktopSupportBundleService {

    static final int DEFAULT_MAX_FILES = 8;
    /**
     * Budget of 5,242,880 bytes shared by all log entries; the manifest does not count against it.
     */
    static final long DEFAULT_MAX_TOTAL_BYTES = 5L * 1024 * 1024;
    /**
     * 524,288 bytes, the most taken from the end of any one uncompressed log.
     */
    static final long DEFAULT_PLAIN_TAIL_BYTES = 512L * 1024;

    private final ObjectMapper objectMapper;
    private final AuthDataService authDataService;
    /**
     * Fixed at construction; every listing and the manifest's `logsDir` use this path.
     */
    private final Path logsDir;

    // Optional diagnostics sources.
    @Autowired(required = false)
    private ObjectProvider<LocalSyncStateRepository> syncStateRepoProvider;
    @Autowired(required = false)
    private ObjectProvider<DesktopPoisonedSyncChangeRepository> poisonedRepoProvider;
    @Autowired(required = false)
    private ObjectProvider<ChangeLogService> changeLogServiceProvider;
    @Autowired(required = false)
    private ObjectProvider<DeviceIdResolver> deviceIdResolverProvider;

    @Autowired
    public DesktopSupportBundleService(
            ObjectMapper objectMapper,
            AuthDataService authDataService,
            @Value("${layers.desktop.support.logs-dir:}") String configuredLogsDir
    ) {
        // A blank property falls back to the default logs directory through `resolveLogsDir`.
        this(objectMapper, authDataService, resolveLogsDir(configuredLogsDir));
    }

    DesktopSupportBundleService(ObjectMapper objectMapper, AuthDataService authDataService, Path logsDir) {
        this.objectMapper = objectMapper;
        this.authDataService = authDataService;
        this.logsDir = logsDir;
    }

    /**
     * Any failure while reading files, zipping or serialising is rethrown as
     * `IllegalStateException`, so callers get either a complete zip or an exception.
     */
    public byte[] buildBundleZip() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            List<Map<String, Object>> capturedFiles = new ArrayList<>();
            List<Map<String, Object>> skippedFiles = new ArrayList<>();
            long remainingBytes = DEFAULT_MAX_TOTAL_BYTES;

            try (ZipOutputStream zos = new ZipOutputStream(bos)) {
                for (Path file : listCandidateLogFiles()) {
                    // Once either limit is hit, the remaining candidates are still listed in the
                    // manifest, as skipped with `bundle_limit_reached`.
                    if (capturedFiles.size() >= DEFAULT_MAX_FILES || remainingBytes <= 0) {
                        skippedFiles.add(fileMeta(file, false, 0, "bundle_limit_reached", safeLastModified(file)));
                        continue;
                    }
                    long size = safeSize(file);
                    String filename = file.getFileName().toString();
                    boolean gzip = filename.endsWith(".gz");
                    if (gzip) {
                        // A compressed file cannot be cut to a usable tail, so it is added whole
                        // only if it is non-empty and fits the remaining budget. For example, with
                        // 1 MiB left, a 2 MiB `.gz` file is skipped.
                        if (size <= 0 || size > remainingBytes) {
                            skippedFiles.add(fileMeta(file, false, 0, "gzip_file_too_large", safeLastModified(file)));
                            continue;
                        }
                        byte[] content = Files.readAllBytes(file);
                        addZipEntry(zos, "logs/" + filename, content);
                        capturedFiles.add(fileMeta(file, false, content.length, null, safeLastModified(file)));
                        remainingBytes -= content.length;
                        continue;
                    }

                    // Takes the smallest of the file size, 512 KiB and the remaining budget. A 2
                    // MiB file with 5 MiB left gives 512 KiB (truncated). A 100 KiB file gives 100
                    // KiB. With only 300 KiB left, a large file gives 300 KiB.
                    long captureBytes = Math.min(size, Math.min(DEFAULT_PLAIN_TAIL_BYTES, remainingBytes));
                    // Zero when the file is empty or its size could not be read.
                    if (captureBytes <= 0) {
                        skippedFiles.add(fileMeta(file, false, 0, "plain_file_too_large", safeLastModified(file)));
                        continue;
                    }
                    byte[] content = readTailBytes(file, captureBytes);
                    addZipEntry(zos, "logs/" + filename, content);
                    // Marked truncated when the file is larger than the captured tail.
                    capturedFiles.add(fileMeta(file, size > captureBytes, content.length, null, safeLastModified(file)));
                    remainingBytes -= content.length;
                }

                Map<String, Object> manifest = new LinkedHashMap<>();
                manifest.put("generatedAtMs", System.currentTimeMillis());
                manifest.put("profile", "desktop");
                manifest.put("appVersion", resolveAppVersion());
                manifest.put("javaVersion", System.getProperty("java.version"));
                manifest.put("osName", System.getProperty("os.name"));
                manifest.put("osVersion", System.getProperty("os.version"));
                manifest.put("osArch", System.getProperty("os.arch"));
                manifest.put("userHome", System.getProperty("user.home"));
                manifest.put("logsDir", logsDir.toString());
                manifest.put("capturedLogFiles", capturedFiles);
                manifest.put("skippedLogFiles", skippedFiles);
                manifest.put("servers", buildServerSummary());
                manifest.put("localDb", buildLocalDbSummary());
                manifest.put("syncHealth", buildSyncHealthSummary());

                // Written after the loop so the manifest lists every captured and skipped file.
                addZipEntry(zos, "manifest.json", objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(manifest));
            }
            // Read only after the try block has closed the zip stream, because closing writes the
            // zip's central directory.
            return bos.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to build desktop support bundle", e);
        }
    }

    private List<Path> listCandidateLogFiles() throws IOException {
        // A missing directory yields no log entries, but the bundle still contains the manifest.
        if (!Files.isDirectory(logsDir)) return List.of();
        try (Stream<Path> stream = Files.list(logsDir)) {
            // Keeps at most 32 matching files, newest first. Files whose modification time cannot
            // be read sort as the epoch, which puts them last.
            return stream
                    .filter(Files::isRegularFile)
                    .filter(this::isDesktopLogFile)
                    .sorted(Comparator.comparing(this::safeLastModified).reversed())
                    .limit(32)
                    .toList();
        }
    }

    private boolean isDesktopLogFile(Path file) {
        String name = file.getFileName().toString();
        return name.startsWith("layers-runtime") || name.startsWith("layers.log");
    }

    private List<Map<String, Object>> buildServerSummary() {
        if (authDataService == null) return List.of();
        try {
            // Reports only the active authenticated account if there is one, otherwise every
            // account with a non-blank server URL. Any error gives an empty list.
            return authDataService.getActiveAuthenticatedAuthData()
                    .map(List::of)
                    .orElseGet(() -> authDataService.getAllAuthData().stream()
                            .filter(auth -> auth != null && auth.getServerUrl() != null && !auth.getServerUrl().isBlank())
                            .toList())
                    .stream()
                    .map(this::serverMeta)
                    .toList();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Tokens are reported only as presence flags, and the login passes through `maskLogin`.
     */
    private Map<String, Object> serverMeta(AuthData auth) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("serverUrl", auth.getServerUrl());
        out.put("authenticated", auth.isAuthenticated());
        out.put("loginHint", maskLogin(auth.getLogin()));
        out.put("hasToken", auth.getToken() != null && !auth.getToken().isBlank());
        out.put("hasRefreshToken", auth.getRefreshToken() != null && !auth.getRefreshToken().isBlank());
        out.put("userId", auth.getUserId());
        return out;
    }

    /**
     * Each source sits in its own try block, so a failure removes only its key and leaves the
     * other keys in place. An absent key means the source was unavailable or failed.
     */
    private Map<String, Object> buildSyncHealthSummary() {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            ChangeLogService changeLog = (changeLogServiceProvider != null) ? changeLogServiceProvider.getIfAvailable() : null;
            DeviceIdResolver resolver = (deviceIdResolverProvider != null) ? deviceIdResolverProvider.getIfAvailable() : null;
            if (changeLog != null && resolver != null) {
                // The pending-change count is added only when both beans exist and a device id
                // resolves.
                UUID deviceId = resolver.resolve(null);
                if (deviceId != null) {
                    out.put("pendingLocalChanges", changeLog.countUnsyncedChanges(deviceId));
                }
            }
        } catch (Exception ignored) {
            // optional
        }

        try {
            DesktopPoisonedSyncChangeRepository poisoned = (poisonedRepoProvider != null) ? poisonedRepoProvider.getIfAvailable() : null;
            if (poisoned != null) {
                out.put("poisonedRemoteChanges", poisoned.count());
            }
        } catch (Exception ignored) {
            // optional
        }

        try {
            LocalSyncStateRepository states = (syncStateRepoProvider != null) ? syncStateRepoProvider.getIfAvailable() : null;
            if (states != null) {
                List<Map<String, Object>> list = new ArrayList<>();
                // Null rows are skipped; the timestamps are written as strings, or null when
                // unset.
                for (LocalSyncState st : states.findAll()) {
                    if (st == null) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("serverUrl", st.getServerUrl());
                    m.put("phase", st.getLastSyncPhase());
                    m.put("lastErrorCode", st.getLastErrorCode());
                    m.put("lastErrorMessage", st.getLastErrorMessage());
                    m.put("consecutiveFailures", st.getConsecutiveFailures());
                    m.put("lastAttemptAt", st.getLastAttemptAt() != null ? st.getLastAttemptAt().toString() : null);
                    m.put("nextRetryAt", st.getNextRetryAt() != null ? st.getNextRetryAt().toString() : null);
                    list.add(m);
                }
                out.put("syncStates", list);
            }
        } catch (Exception ignored) {
            // optional
        }

        return out;
    }

    private Map<String, Object> buildLocalDbSummary() {
        // Only metadata is reported; the file itself is not read. When it is missing, size is 0
        // and `modifiedAt` is the epoch.
        Path dbPath = Path.of(System.getProperty("user.home"), ".layers", "local.sqlite");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("path", dbPath.toString());
        out.put("exists", Files.exists(dbPath));
        out.put("sizeBytes", safeSize(dbPath));
        out.put("modifiedAt", safeLastModified(dbPath).toString());
        return out;
    }

    private String resolveAppVersion() {
        // The system property wins, then the jar manifest's Implementation-Version, and otherwise
        // "unknown".
        String fromProperty = System.getProperty("layers.app.version");
        if (fromProperty != null && !fromProperty.isBlank()) {
            return fromProperty.trim();
        }
        Package pkg = DesktopSupportBundleService.class.getPackage();
        String version = pkg != null ? pkg.getImplementationVersion() : null;
        if (version != null && !version.isBlank()) {
            return version;
        }
        return "unknown";
    }

    /**
     * `sizeBytes` is read again here. The `skipReason` key appears only for skipped files.
     */
    private Map<String, Object> fileMeta(Path file, boolean truncated, long capturedBytes, String skipReason, Instant modifiedAt) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", file.getFileName().toString());
        out.put("sizeBytes", safeSize(file));
        out.put("capturedBytes", capturedBytes);
        out.put("truncated", truncated);
        out.put("modifiedAt", modifiedAt.toString());
        if (skipReason != null) {
            out.put("skipReason", skipReason);
        }
        return out;
    }

    /**
     * Returning the epoch on error keeps sorting and manifest output working for files that vanish
     * or cannot be read.
     */
    private Instant safeLastModified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toInstant();
        } catch (IOException e) {
            return Instant.EPOCH;
        }
    }

    private long safeSize(Path file) {
        try {
            // Both a missing file and an I/O error report size 0.
            return Files.exists(file) ? Files.size(file) : 0L;
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Reads the last `captureBytes` bytes. For a 1000-byte file and `maxBytes` 300, the read
     * starts at position 700 and covers bytes 700..999. The int cast fits because the caller caps
     * requests at 512 KiB.
     */
    private byte[] readTailBytes(Path file, long maxBytes) throws IOException {
        long size = Files.size(file);
        long captureBytes = Math.min(size, Math.max(0L, maxBytes));
        byte[] out = new byte[(int) captureBytes];
        try (SeekableByteChannel channel = Files.newByteChannel(file, StandardOpenOption.READ)) {
            channel.position(Math.max(0L, size - captureBytes));
            ByteBuffer buffer = ByteBuffer.wrap(out);
            // Loops because a single read may fill the buffer only partly; it stops when the
            // buffer is full or a read returns 0 or -1.
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
            }
        }
        return out;
    }

    private void addZipEntry(ZipOutputStream zos, String name, byte[] content) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(content);
        zos.closeEntry();
    }

    private static String maskLogin(String login) {
        if (login == null || login.isBlank()) return null;
        String trimmed = login.trim();
        int at = trimmed.indexOf('@');
        if (at <= 1) {
            if (trimmed.length() <= 2) return "***";
            return trimmed.substring(0, 2) + "***";
        }
        return trimmed.substring(0, 2) + "***" + trimmed.substring(at);
    }

    /**
     * A non-blank configured value is trimmed and used; otherwise the default is a `logs` folder
     * beneath `.layers` in the user's home directory.
     */
    private static Path resolveLogsDir(String configuredLogsDir) {
        if (configuredLogsDir != null && !configuredLogsDir.isBlank()) {
            return Path.of(configuredLogsDir.trim());
        }
        return Path.of(System.getProperty("user.home"), ".layers", "logs");
    }
}
