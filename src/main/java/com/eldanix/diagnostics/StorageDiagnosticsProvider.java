/*
 * Runs six storage health checks for the "storage" module, reading file.storage.* settings from
 * the Spring Environment each time checks() is called. checks() reads the settings once and
 * resolves the storage and trash locations into PathState snapshots. It passes those same
 * snapshots to the checks, so they all agree on existence and permissions. Each check returns a
 * DiagnosticCheck with a status, a matching severity, a message and an insertion-ordered details
 * map. Only the write probe writes to disk: it creates and then deletes a temporary file.
 */
package com.eldanix.diagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, so the Environment arrives through the constructor and no other
 * state is kept between calls.
 */
@Component
public class StorageDiagnosticsProvider implements DiagnosticProvider {

    /**
     * Fixed container locations that pathMigration compares with the configured location; their
     * existence is checked on every run, not at startup.
     */
    private static final Path ROOT_LEGACY_PATH = Path.of("/root/layers_data");
    private static final Path NONROOT_PATH = Path.of("/home/nonroot/layers_data");

    private final Environment environment;

    public StorageDiagnosticsProvider(Environment environment) {
        this.environment = environment;
    }

    @Override
    public String module() {
        return "storage";
    }

    @Override
    public List<DiagnosticCheck> checks() {
        // Settings and path states are computed fresh on each call, so changed properties or
        // directories show up on the next run.
        StorageConfig config = readConfig();
        PathState storagePath = pathState(config.location());
        PathState trashPath = pathState(config.trashLocation());

        // List.of fixes the order in which the checks are reported; it never sees a null, because
        // every check method returns a DiagnosticCheck on every branch.
        return List.of(
                storagePath(config, storagePath),
                trashPath(config, trashPath),
                freeSpace(config, storagePath),
                containerUser(storagePath),
                safeWriteProbe(storagePath),
                pathMigration(config, storagePath)
        );
    }

    private DiagnosticCheck storagePath(StorageConfig config, PathState path) {
        // A blank location is reported before the validity test, because pathState marks blank
        // values invalid with error "blank", which would give a less useful message.
        if (isBlank(config.location())) {
            return DiagnosticCheck.of(
                    "storage.path",
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "file.storage.location is not configured",
                    details("type", config.type())
            );
        }
        if (!path.valid()) {
            return DiagnosticCheck.of(
                    "storage.path",
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "file.storage.location is not a valid path",
                    details("type", config.type(), "location", config.location(), "error", path.error())
            );
        }

        // OK needs both exists and directory; a missing path, or one that is a regular file, only
        // warns.
        DiagnosticStatus status = path.exists() && path.directory() ? DiagnosticStatus.OK : DiagnosticStatus.WARN;
        return DiagnosticCheck.of(
                "storage.path",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                status == DiagnosticStatus.OK
                        ? "Storage path exists"
                        : "Storage path does not exist or is not a directory",
                details(
                        "type", config.type(),
                        "location", path.normalized(),
                        "exists", path.exists(),
                        "directory", path.directory(),
                        "readable", path.readable(),
                        "writable", path.writable()
                )
        );
    }

    private DiagnosticCheck trashPath(StorageConfig config, PathState path) {
        // A missing trash setting is only a warning; expectedDefault is plain string
        // concatenation, so an empty storage location yields "/.trash" and nothing is normalized.
        if (isBlank(config.trashLocation())) {
            return DiagnosticCheck.of(
                    "storage.trash_path",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "file.storage.trash-location is not configured",
                    details("expectedDefault", config.location() + "/.trash")
            );
        }
        if (!path.valid()) {
            return DiagnosticCheck.of(
                    "storage.trash_path",
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "file.storage.trash-location is not a valid path",
                    details("location", config.trashLocation(), "error", path.error())
            );
        }

        // Unlike the storage path, a missing trash path counts as OK because it can be created;
        // only an existing non-directory warns.
        DiagnosticStatus status = path.exists() && !path.directory() ? DiagnosticStatus.WARN : DiagnosticStatus.OK;
        return DiagnosticCheck.of(
                "storage.trash_path",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                status == DiagnosticStatus.OK
                        ? "Trash path is usable or can be created"
                        : "Trash path exists but is not a directory",
                details(
                        "location", path.normalized(),
                        "exists", path.exists(),
                        "directory", path.directory(),
                        "writable", path.writable()
                )
        );
    }

    private DiagnosticCheck freeSpace(StorageConfig config, PathState path) {
        // Measuring is skipped for invalid or missing paths, since Files.getFileStore needs an
        // existing file to find its store.
        if (!path.valid() || !path.exists()) {
            return DiagnosticCheck.of(
                    "storage.free_space",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "Storage free-space cannot be measured until the path exists",
                    details("diskGuardEnabled", config.diskGuardEnabled())
            );
        }
        try {
            FileStore store = Files.getFileStore(path.path());
            long total = store.getTotalSpace();
            long usable = store.getUsableSpace();
            // The reserve is compared with usable space, the space this JVM may write, not raw
            // free space; e.g. usable 4 GiB against a 5 GiB reserve gives FAILED.
            long reserve = reserveBytes(config, total);
            // Equality counts as OK; with the disk guard off the reserve is 0, so any non-negative
            // usable figure passes.
            DiagnosticStatus status = usable >= reserve ? DiagnosticStatus.OK : DiagnosticStatus.FAILED;
            return DiagnosticCheck.of(
                    "storage.free_space",
                    status,
                    status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                    status == DiagnosticStatus.OK
                            ? "Storage free space is above configured reserve"
                            : "Storage free space is below configured reserve",
                    details(
                            "diskGuardEnabled", config.diskGuardEnabled(),
                            "usableBytes", usable,
                            "totalBytes", total,
                            "reserveBytes", reserve,
                            "reserveMinBytes", config.reserveMinBytes(),
                            "reserveMaxBytes", config.reserveMaxBytes(),
                            "reserveFraction", config.reserveFraction(),
                            "fallbackToS3", config.fallbackToS3()
                    )
            );
        } catch (IOException | RuntimeException e) {
            // Only the exception's simple class name is reported, not its message, and a probe
            // error is a warning rather than a failure.
            return DiagnosticCheck.of(
                    "storage.free_space",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "Storage free-space probe failed",
                    details("errorClass", e.getClass().getSimpleName())
            );
        }
    }

    private DiagnosticCheck containerUser(PathState storagePath) {
        // Root is detected by either the Java user name or the kernel uid; without
        // /proc/self/status the uid is empty and only the name decides.
        String user = System.getProperty("user.name", "");
        RuntimeIds ids = runtimeIds();
        boolean root = "root".equals(user) || "0".equals(ids.uid());
        DiagnosticStatus status = root ? DiagnosticStatus.WARN : DiagnosticStatus.OK;
        return DiagnosticCheck.of(
                "storage.container_user",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                status == DiagnosticStatus.OK ? "Runtime user is non-root" : "Runtime appears to run as root",
                details("user", user, "uid", ids.uid(), "gid", ids.gid(), "storagePath", storagePath.normalized())
        );
    }

    private DiagnosticCheck safeWriteProbe(PathState storagePath) {
        if (!storagePath.valid() || !storagePath.exists() || !storagePath.directory()) {
            return DiagnosticCheck.of(
                    "storage.write_probe",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "Storage write probe skipped because storage path is not an existing directory",
                    details("path", storagePath.normalized(), "exists", storagePath.exists())
            );
        }

        // The process id and current millisecond make the name unlikely to clash between
        // concurrent runs, and the leading dot hides it from plain listings.
        Path probe = storagePath.path().resolve(
                ".layers-storage-doctor-" + ProcessHandle.current().pid() + "-" + Instant.now().toEpochMilli() + ".tmp"
        );
        try {
            // writeString creates or truncates the file; the size read back is reported as
            // bytesWritten, 22 bytes for this UTF-8 text.
            Files.writeString(probe, "layers-storage-doctor\n", StandardCharsets.UTF_8);
            long size = Files.size(probe);
            // The "deleted" detail re-checks existence afterwards instead of relying on what
            // deleteIfExists returned.
            Files.deleteIfExists(probe);
            return DiagnosticCheck.of(
                    "storage.write_probe",
                    DiagnosticStatus.OK,
                    DiagnosticSeverity.INFO,
                    "Storage safe write/delete probe succeeded",
                    details("probeFileName", probe.getFileName().toString(), "bytesWritten", size, "deleted", !Files.exists(probe))
            );
        } catch (IOException | RuntimeException e) {
            // Cleanup after a failure is best effort; a failed delete is swallowed so the report
            // shows the class of the original error.
            try {
                Files.deleteIfExists(probe);
            } catch (IOException ignored) {
            }
            return DiagnosticCheck.of(
                    "storage.write_probe",
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "Storage safe write/delete probe failed",
                    details("probeFileName", probe.getFileName().toString(), "errorClass", e.getClass().getSimpleName())
            );
        }
    }

    private DiagnosticCheck pathMigration(StorageConfig config, PathState storagePath) {
        boolean rootExists = Files.exists(ROOT_LEGACY_PATH);
        boolean nonrootExists = Files.exists(NONROOT_PATH);
        String normalized = storagePath.normalized();
        // This is a plain string prefix test on the normalized location, so a sibling such as
        // /root/layers_data2 also matches; a blank location gives "" and matches neither path.
        boolean configuredRoot = normalized.startsWith(ROOT_LEGACY_PATH.toString());
        boolean configuredNonroot = normalized.startsWith(NONROOT_PATH.toString());
        RuntimeIds ids = runtimeIds();
        // An unknown uid (empty string) counts as non-root unless the Java user name is "root".
        boolean nonRootRuntime = !"0".equals(ids.uid()) && !"root".equals(System.getProperty("user.name", ""));

        DiagnosticStatus status = DiagnosticStatus.OK;
        String message = "No root/non-root storage path mismatch detected";
        // Branches are tried in order and the first match wins. A non-root process aimed at the
        // legacy path fails. Failing that, a leftover legacy directory beside a non-root setting
        // warns. Failing that, both directories existing with a setting under neither also warns.
        if (configuredRoot && nonRootRuntime) {
            status = DiagnosticStatus.FAILED;
            message = "Non-root runtime is configured to use /root/layers_data";
        } else if (rootExists && configuredNonroot) {
            status = DiagnosticStatus.WARN;
            message = "Legacy /root/layers_data still exists while configured storage is non-root";
        } else if (rootExists && nonrootExists && !configuredRoot && !configuredNonroot) {
            status = DiagnosticStatus.WARN;
            message = "Both legacy and non-root storage paths exist; verify active volume mapping";
        }

        return DiagnosticCheck.of(
                "storage.path_migration",
                status,
                status == DiagnosticStatus.FAILED ? DiagnosticSeverity.ERROR
                        : status == DiagnosticStatus.WARN ? DiagnosticSeverity.WARN : DiagnosticSeverity.INFO,
                message,
                details(
                        "configuredLocation", config.location(),
                        "normalizedLocation", normalized,
                        "rootLegacyPath", ROOT_LEGACY_PATH.toString(),
                        "rootLegacyExists", rootExists,
                        "nonrootPath", NONROOT_PATH.toString(),
                        "nonrootExists", nonrootExists,
                        "uid", ids.uid()
                )
        );
    }

    /**
     * Absent keys fall back to defaults: storage type LOCAL, empty locations, a 512 MiB minimum, a
     * 5 GiB maximum, a 5% fraction, and both the guard and the S3 fallback on.
     */
    private StorageConfig readConfig() {
        return new StorageConfig(
                prop("file.storage.type", "LOCAL"),
                prop("file.storage.location", ""),
                prop("file.storage.trash-location", ""),
                bool("file.storage.disk-guard.enabled", true),
                longProp("file.storage.disk-guard.reserve-min-bytes", 512L * 1024L * 1024L),
                longProp("file.storage.disk-guard.reserve-max-bytes", 5L * 1024L * 1024L * 1024L),
                doubleProp("file.storage.disk-guard.reserve-fraction", 0.05d),
                bool("file.storage.disk-guard.fallback-to-s3", true)
        );
    }

    private PathState pathState(String value) {
        if (isBlank(value)) {
            // A blank value gives a null path and an empty normalized string, so callers can still
            // read normalized without a null check.
            return new PathState(null, "", false, false, false, false, false, "blank");
        }
        try {
            // Relative values resolve against the JVM working directory; normalize removes "." and
            // ".." segments without touching the filesystem, so symbolic links stay unresolved.
            Path path = Path.of(value).toAbsolutePath().normalize();
            boolean exists = Files.exists(path);
            return new PathState(
                    path,
                    path.toString(),
                    true,
                    exists,
                    exists && Files.isDirectory(path),
                    exists && Files.isReadable(path),
                    exists && Files.isWritable(path),
                    ""
            );
        } catch (InvalidPathException e) {
            // An invalid value is kept as the normalized text, so reports still show what was set,
            // and the exception class becomes the error.
            return new PathState(null, value, false, false, false, false, false, e.getClass().getSimpleName());
        }
    }

    private RuntimeIds runtimeIds() {
        // This file exists only on Linux-style /proc filesystems; elsewhere both ids come back
        // empty.
        Path status = Path.of("/proc/self/status");
        if (!Files.isRegularFile(status)) {
            return new RuntimeIds("", "");
        }
        try {
            String uid = "";
            String gid = "";
            for (String line : Files.readAllLines(status)) {
                if (line.startsWith("Uid:")) {
                    // The Uid and Gid lines list the real, effective, saved and filesystem ids;
                    // firstNumber keeps the first, the real id.
                    uid = firstNumber(line);
                } else if (line.startsWith("Gid:")) {
                    gid = firstNumber(line);
                }
            }
            return new RuntimeIds(uid, gid);
        } catch (IOException e) {
            return new RuntimeIds("", "");
        }
    }

    private String firstNumber(String line) {
        // For example, "Uid:\t1000\t1000\t1000\t1000" splits into "Uid:" and four "1000" tokens,
        // giving "1000"; a line with no value gives "".
        String[] parts = line.split("\\s+");
        return parts.length > 1 ? parts[1] : "";
    }

    private long reserveBytes(StorageConfig config, long totalBytes) {
        if (!config.diskGuardEnabled()) {
            return 0L;
        }
        // Negative fractions and totals are clamped to zero, and the product is rounded up; e.g. a
        // 4 GiB total at 0.05 gives about 205 MiB, which the next step raises to the 512 MiB
        // minimum.
        long fractional = (long) Math.ceil(Math.max(0d, config.reserveFraction()) * Math.max(0L, totalBytes));
        // The minimum is applied before the maximum, so if the minimum is set above the maximum,
        // the maximum wins; a 100 GiB total at 0.05 gives exactly the 5 GiB cap.
        long capped = Math.min(
                Math.max(fractional, Math.max(0L, config.reserveMinBytes())),
                Math.max(0L, config.reserveMaxBytes())
        );
        return Math.max(0L, capped);
    }

    private String prop(String key, String fallback) {
        return environment.getProperty(key, fallback);
    }

    private boolean bool(String key, boolean fallback) {
        // Spring's conversion service parses the text into a Boolean, so it accepts Spring's
        // spellings rather than only "true" and "false".
        return environment.getProperty(key, Boolean.class, fallback);
    }

    private long longProp(String key, long fallback) {
        try {
            // The fallback is passed as text so absent keys parse back to it; spaces are trimmed,
            // and an unparsable value such as "5GB" yields the fallback.
            return Long.parseLong(prop(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private double doubleProp(String key, double fallback) {
        try {
            // The same pattern is used for the fraction; a value such as "5%" fails to parse and
            // falls back to 0.05.
            return Double.parseDouble(prop(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Arguments are read as key/value pairs: a trailing key with no value is ignored, and null
     * values are dropped so no entry ever holds null.
     */
    private Map<String, Object> details(Object... values) {
        Map<String, Object> details = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            Object value = values[i + 1];
            if (value != null) {
                details.put(String.valueOf(values[i]), value);
            }
        }
        return details;
    }

    /**
     * Snapshot of the file.storage.* settings, read once per checks() call and shared by all the
     * checks.
     */
    private record StorageConfig(
            String type,
            String location,
            String trashLocation,
            boolean diskGuardEnabled,
            long reserveMinBytes,
            long reserveMaxBytes,
            double reserveFraction,
            boolean fallbackToS3
    ) {
    }

    /**
     * path is null whenever valid is false, and directory, readable and writable are false unless
     * exists is true.
     */
    private record PathState(
            Path path,
            String normalized,
            boolean valid,
            boolean exists,
            boolean directory,
            boolean readable,
            boolean writable,
            String error
    ) {
    }

    /**
     * An empty string means the id could not be read.
     */
    private record RuntimeIds(String uid, String gid) {
    }
}
