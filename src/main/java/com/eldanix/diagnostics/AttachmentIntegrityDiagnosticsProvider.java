/*
 * Produces the attachments module's diagnostic checks: a route check against the live Spring MVC
 * handler mappings, database counters for attachment metadata, quotas and orphan candidates, two
 * self-contained hashing checks on a fixed byte sample, and a trash configuration check. checks()
 * builds one route inventory, then calls the seven check builders in a fixed order. Each builder
 * returns a status, a severity, a message and a details map made by details(). Database checks
 * fetch the JdbcTemplate lazily and return WARN when none exists. Every SQL count goes through
 * count(), which turns null results and exceptions into -1, so a failing query never aborts the
 * report.
 */
package com.eldanix.diagnostics;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Component
public class AttachmentIntegrityDiagnosticsProvider implements DiagnosticProvider {
    /**
     * Lowercase substrings searched for in each registered route's text. Every marker begins with
     * /v1/attachments, so any route whose text contains that prefix matches, and the longer
     * markers only list the expected endpoints in the details output.
     */
    private static final List<String> ATTACHMENT_ROUTE_MARKERS = List.of(
            "/v1/attachments",
            "/v1/attachments/{attachmentid}",
            "/v1/attachments/{attachmentid}/content",
            "/v1/attachments/{attachmentid}/content/status",
            "/v1/attachments/by-parent"
    );

    /**
     * Fixed 25-byte sample used by the hash and chunk checks. No stored attachment is read, so
     * those two checks only exercise in-process SHA-256 and array handling.
     */
    private static final byte[] SYNTHETIC_BYTES =
            "layers-attachment-doctor\n".getBytes(StandardCharsets.UTF_8);

    private final Environment environment;
    /**
     * Looked up by the bean name requestMappingHandlerMapping and resolved lazily;
     * routeInventory() handles its absence by reporting an unavailable inventory.
     */
    private final ObjectProvider<RequestMappingHandlerMapping> mappingProvider;
    private final ObjectProvider<JdbcTemplate> jdbcTemplateProvider;

    public AttachmentIntegrityDiagnosticsProvider(
            Environment environment,
            @Qualifier("requestMappingHandlerMapping") ObjectProvider<RequestMappingHandlerMapping> mappingProvider,
            ObjectProvider<JdbcTemplate> jdbcTemplateProvider
    ) {
        this.environment = environment;
        this.mappingProvider = mappingProvider;
        this.jdbcTemplateProvider = jdbcTemplateProvider;
    }

    @Override
    public String module() {
        return "attachments";
    }

    @Override
    public List<DiagnosticCheck> checks() {
        // The inventory is taken once per call, so the route check reflects the handler mappings
        // at the moment checks() runs.
        RouteInventory routes = routeInventory();
        return List.of(
                routes(routes),
                metadata(),
                integrityContract(),
                chunkHashContract(),
                trashContract(),
                quota(),
                orphanScan()
        );
    }

    private DiagnosticCheck routes(RouteInventory routes) {
        // Status depends only on whether any route matched. When the mapping is unavailable the
        // list is empty, so that case is also reported as DISABLED, and routeInventoryAvailable
        // tells the two cases apart.
        List<String> matches = routes.matches(ATTACHMENT_ROUTE_MARKERS);
        if (matches.isEmpty()) {
            return DiagnosticCheck.of(
                    "attachments.routes",
                    DiagnosticStatus.DISABLED,
                    DiagnosticSeverity.WARN,
                    "Attachment routes are not registered in this runtime",
                    details(
                            "routeInventoryAvailable", routes.available(),
                            "expectedRouteMarkers", ATTACHMENT_ROUTE_MARKERS,
                            "matchedRoutes", matches
                    )
            );
        }
        return DiagnosticCheck.of(
                "attachments.routes",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "Attachment route markers are registered",
                details(
                        "routeInventoryAvailable", routes.available(),
                        "expectedRouteMarkers", ATTACHMENT_ROUTE_MARKERS,
                        "matchedRoutes", matches
                )
        );
    }

    private DiagnosticCheck metadata() {
        JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfAvailable();
        if (jdbcTemplate == null) {
            return DiagnosticCheck.of(
                    "attachments.metadata",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "Attachment metadata diagnostics need database access",
                    details("dbAvailable", false, "expectedTable", "attachments")
            );
        }

        // Each counter comes from its own query and is -1 when that query fails or returns null,
        // so one bad column only affects its own entry. totalBytes sums file_size over all rows,
        // deleted ones included.
        Map<String, Object> counters = details(
                "total", count(jdbcTemplate, "select count(*) from attachments"),
                "active", count(jdbcTemplate, "select count(*) from attachments where is_deleted = false"),
                "deleted", count(jdbcTemplate, "select count(*) from attachments where is_deleted = true"),
                "local", count(jdbcTemplate, "select count(*) from attachments where upper(storage_type) = 'LOCAL'"),
                "s3", count(jdbcTemplate, "select count(*) from attachments where upper(storage_type) = 'S3'"),
                "contentNotReady", count(
                        jdbcTemplate,
                        "select count(*) from attachments where is_deleted = false and (storage_type is null or file_name is null or file_name = '')"
                ),
                "totalBytes", count(jdbcTemplate, "select coalesce(sum(file_size), 0) from attachments")
        );

        // The check is OK when at least one query returned a non-negative number. For example, if
        // only the total count succeeds and the rest yield -1, the result is still OK and the
        // failures show as -1 values.
        boolean available = counters.values().stream()
                .anyMatch(value -> value instanceof Long count && count >= 0L);
        return DiagnosticCheck.of(
                "attachments.metadata",
                available ? DiagnosticStatus.OK : DiagnosticStatus.WARN,
                available ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                available ? "Attachment metadata counters captured" : "Attachment metadata counters unavailable",
                details("dbAvailable", true, "counters", counters)
        );
    }

    private DiagnosticCheck integrityContract() {
        // The first range covers bytes 0 through 7 of the 25-byte sample, so rangeEndInclusive is
        // 7. Math.min keeps copyOfRange within bounds for a sample shorter than 8 bytes.
        byte[] firstRange = Arrays.copyOfRange(SYNTHETIC_BYTES, 0, Math.min(8, SYNTHETIC_BYTES.length));
        String fullHash = sha256Hex(SYNTHETIC_BYTES);
        // Re-encodes the same literal and compares lengths, requires a full 8-byte range, and
        // requires a 64-character hex digest. sha256Hex returns an empty string on failure, which
        // makes this false and the check FAILED.
        boolean valid = SYNTHETIC_BYTES.length == "layers-attachment-doctor\n".getBytes(StandardCharsets.UTF_8).length
                && firstRange.length == 8
                && fullHash.length() == 64;
        return DiagnosticCheck.of(
                "attachments.integrity_contract",
                valid ? DiagnosticStatus.OK : DiagnosticStatus.FAILED,
                valid ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                valid ? "Synthetic attachment hash/range contract is valid" : "Synthetic attachment hash/range contract failed",
                details(
                        "bytes", SYNTHETIC_BYTES.length,
                        "sha256", fullHash,
                        "rangeStart", 0,
                        "rangeEndInclusive", firstRange.length - 1,
                        "rangeSha256", sha256Hex(firstRange)
                )
        );
    }

    private DiagnosticCheck chunkHashContract() {
        // Splits the 25-byte sample at byte 9, giving chunks of 9 and 16 bytes. It then
        // reassembles them and confirms that both the joined bytes and their digest equal the
        // original.
        int split = Math.min(9, SYNTHETIC_BYTES.length);
        byte[] first = Arrays.copyOfRange(SYNTHETIC_BYTES, 0, split);
        byte[] second = Arrays.copyOfRange(SYNTHETIC_BYTES, split, SYNTHETIC_BYTES.length);
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        boolean valid = Arrays.equals(SYNTHETIC_BYTES, joined)
                && sha256Hex(SYNTHETIC_BYTES).equals(sha256Hex(joined));
        // maxChunkBytes is only reported and takes no part in the validity test. When the property
        // is absent or not a valid long it defaults to 8 * 1024 * 1024 = 8388608 bytes.
        return DiagnosticCheck.of(
                "attachments.chunk_hash_contract",
                valid ? DiagnosticStatus.OK : DiagnosticStatus.FAILED,
                valid ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                valid ? "Synthetic attachment chunk hash contract is valid" : "Synthetic attachment chunk hash contract failed",
                details(
                        "chunks", List.of(first.length, second.length),
                        "totalBytes", joined.length,
                        "sha256", sha256Hex(joined),
                        "maxChunkBytes", longProp("attachments.content.max-chunk-bytes", 8 * 1024 * 1024L)
                )
        );
    }

    private DiagnosticCheck trashContract() {
        // The storage type is trimmed and uppercased, so a value such as ' s3 ' selects the S3
        // branch. Absent properties fall back to LOCAL, to empty locations, and to the trash/
        // prefix.
        String storageType = environment.getProperty("file.storage.type", "LOCAL").trim().toUpperCase(Locale.ROOT);
        String storageLocation = environment.getProperty("file.storage.location", "");
        String trashLocation = environment.getProperty("file.storage.trash-location", "");
        String s3TrashPrefix = environment.getProperty("s3.trash-prefix", "trash/");

        boolean s3 = "S3".equals(storageType);
        // For S3 only a non-blank trash prefix is needed. For local storage the trash location
        // must be set and must also lie strictly inside the storage location.
        boolean configured = s3 ? !isBlank(s3TrashPrefix) : !isBlank(trashLocation);
        boolean localTrashInsideStorage = localTrashInsideStorage(storageLocation, trashLocation);
        boolean valid = configured && (s3 || localTrashInsideStorage);
        // For S3 the localTrashInsideStorage value is null, and details() drops null values, so
        // that key is absent from S3 results.
        return DiagnosticCheck.of(
                "attachments.trash_contract",
                valid ? DiagnosticStatus.OK : DiagnosticStatus.WARN,
                valid ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                valid ? "Attachment trash contract is configured" : "Attachment trash contract needs attention",
                details(
                        "storageType", storageType,
                        "storageLocationConfigured", !isBlank(storageLocation),
                        "trashLocationConfigured", !isBlank(trashLocation),
                        "localTrashInsideStorage", s3 ? null : localTrashInsideStorage,
                        "s3TrashPrefixConfigured", !isBlank(s3TrashPrefix),
                        "deleteBehavior", "soft-delete metadata plus storage trash/copy where storage supports it"
                )
        );
    }

    private DiagnosticCheck quota() {
        JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfAvailable();
        if (jdbcTemplate == null) {
            return DiagnosticCheck.of(
                    "attachments.quota",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "Attachment quota diagnostics need database access",
                    details("dbAvailable", false, "expectedTables", List.of("workspaces", "workspace_quota_override"))
            );
        }

        // Sums used bytes and configured limits across all workspaces through count().
        // storageLimitGb is a sum in gigabytes, not bytes, and each value is -1 if its query
        // fails.
        Map<String, Object> counters = details(
                "workspaces", count(jdbcTemplate, "select count(*) from workspaces"),
                "storageUsedBytes", count(jdbcTemplate, "select coalesce(sum(storage_used_bytes), 0) from workspaces"),
                "storageLimitGb", count(jdbcTemplate, "select coalesce(sum(storage_limit_gb), 0) from workspaces"),
                "quotaOverrides", count(jdbcTemplate, "select count(*) from workspace_quota_override")
        );
        boolean available = counters.values().stream()
                .anyMatch(value -> value instanceof Long count && count >= 0L);
        return DiagnosticCheck.of(
                "attachments.quota",
                available ? DiagnosticStatus.OK : DiagnosticStatus.WARN,
                available ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                available ? "Workspace quota counters captured" : "Workspace quota counters unavailable",
                details("dbAvailable", true, "counters", counters)
        );
    }

    private DiagnosticCheck orphanScan() {
        JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfAvailable();
        if (jdbcTemplate == null) {
            return DiagnosticCheck.of(
                    "attachments.orphan_scan",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "Attachment orphan scan needs database access",
                    details("dbAvailable", false)
            );
        }

        // Three independent counts over non-deleted rows: a missing parent reference, a storage
        // type with no file name, and a negative size. A row matching several conditions is
        // counted once in each.
        long missingParent = count(jdbcTemplate,
                "select count(*) from attachments where is_deleted = false and (parent_id is null or parent_type is null or parent_type = '')");
        long missingPointer = count(jdbcTemplate,
                "select count(*) from attachments where is_deleted = false and storage_type is not null and (file_name is null or file_name = '')");
        long impossibleSize = count(jdbcTemplate,
                "select count(*) from attachments where is_deleted = false and file_size < 0");
        // Failed queries return -1, which safeCount clamps to 0 so they do not lower the total.
        // For example, counts of 3, -1 and 0 give 3 candidates and a WARN result.
        long candidates = safeCount(missingParent) + safeCount(missingPointer) + safeCount(impossibleSize);
        // The scan is reported as unavailable only when all three queries fail. A partial failure
        // is folded into the candidate total as zero.
        boolean unavailable = missingParent < 0L && missingPointer < 0L && impossibleSize < 0L;
        return DiagnosticCheck.of(
                "attachments.orphan_scan",
                unavailable ? DiagnosticStatus.WARN : (candidates == 0L ? DiagnosticStatus.OK : DiagnosticStatus.WARN),
                unavailable ? DiagnosticSeverity.WARN : (candidates == 0L ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN),
                unavailable ? "Attachment orphan counters unavailable" : (candidates == 0L ? "No attachment orphan candidates found" : "Attachment orphan candidates found"),
                details(
                        "dbAvailable", true,
                        "missingParent", missingParent,
                        "missingStoragePointer", missingPointer,
                        "negativeFileSize", impossibleSize,
                        "candidateCount", candidates,
                        "scanMode", "metadata-only"
                )
        );
    }

    private RouteInventory routeInventory() {
        RequestMappingHandlerMapping mapping = mappingProvider.getIfAvailable();
        if (mapping == null) {
            return new RouteInventory(false, List.of());
        }
        try {
            // Handler mapping keys are stringified and lowercased, so matching against the
            // lowercase markers ignores case. Sorting makes the order deterministic, and with it
            // which routes survive the 20-item limit in matches().
            List<String> routes = mapping.getHandlerMethods().keySet().stream()
                    .map(Object::toString)
                    .map(value -> value.toLowerCase(Locale.ROOT))
                    .sorted()
                    .toList();
            return new RouteInventory(true, routes);
        } catch (RuntimeException ignored) {
            return new RouteInventory(false, List.of());
        }
    }

    /**
     * Returns the single Long from a scalar query. It returns -1 for a null result or any
     * exception, and callers test for this with >= 0 or clamp it with safeCount.
     */
    private long count(JdbcTemplate jdbcTemplate, String sql) {
        try {
            Long value = jdbcTemplate.queryForObject(sql, Long.class);
            return value == null ? -1L : value;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    private long safeCount(long value) {
        return Math.max(0L, value);
    }

    /**
     * Reads the property as text, using the fallback's string form as the default, and trims it.
     * Any text that does not parse as a long, such as 16MB, returns the fallback.
     */
    private long longProp(String key, long fallback) {
        try {
            return Long.parseLong(environment.getProperty(key, Long.toString(fallback)).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Both paths are made absolute against the working directory and normalized, so '..' segments
     * are resolved before the comparison. startsWith compares whole path elements, so /data/files2
     * is not inside /data/files. Example: storage /data/files with trash /data/files/.trash gives
     * true, while a trash path equal to storage gives false. Blank input or a path the file system
     * rejects gives false.
     */
    private boolean localTrashInsideStorage(String storageLocation, String trashLocation) {
        if (isBlank(storageLocation) || isBlank(trashLocation)) {
            return false;
        }
        try {
            Path storage = Path.of(storageLocation).toAbsolutePath().normalize();
            Path trash = Path.of(trashLocation).toAbsolutePath().normalize();
            return trash.startsWith(storage) && !trash.equals(storage);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns the lowercase hex SHA-256 digest, which is 64 characters long, or an empty string if
     * the digest cannot be computed.
     */
    private String sha256Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception ignored) {
            return "";
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    // Builds an ordered map from key/value pairs, skipping pairs whose value is null.
    private Map<String, Object> details(Object... values) {
        // Values are read as key/value pairs; a trailing key with no value is ignored, and keys
        // are converted with String.valueOf. Insertion order is kept, so fields appear in the
        // order they are written.
        Map<String, Object> details = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            Object value = values[i + 1];
            if (value != null) {
                details.put(String.valueOf(values[i]), value);
            }
        }
        return details;
    }

    private record RouteInventory(boolean available, List<String> routes) {
        /**
         * A route is kept when its lowercased text contains any lowercased marker. At most the
         * first 20 matching routes, in sorted order, are returned.
         */
        List<String> matches(List<String> markers) {
            return routes.stream()
                    .filter(route -> markers.stream()
                            .map(marker -> marker.toLowerCase(Locale.ROOT))
                            .anyMatch(route::contains))
                    .limit(20)
                    .toList();
        }
    }
}
