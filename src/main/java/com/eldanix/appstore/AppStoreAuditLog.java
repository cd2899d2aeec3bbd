package com.eldanix.appstore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.util.ClientIpResolver;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Append-only JSON-lines audit log of admin actions on the App Store endpoints.
 *
 * <p>Daily files named {@code yyyy-MM-dd.jsonl} in the {@code audit} directory
 * under the configured logs dir. Retention is 90 days.
 */
@Component
public class AppStoreAuditLog {

    private static final Logger log = LoggerFactory.getLogger(AppStoreAuditLog.class);
    private static final DateTimeFormatter DAY_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private static final int RETENTION_DAYS = 90;

    private final Path auditDir;
    private final ObjectMapper json;

    /** Optional webhook delivery; {@code null} when constructed without one. */
    private final ObjectProvider<AppStoreAuditWebhook> webhookProvider;

    @Autowired
    public AppStoreAuditLog(AppStoreProperties props,
                            ObjectMapper springJson,
                            ObjectProvider<AppStoreAuditWebhook> webhookProvider) {
        // Audit files live in an "audit" directory under the resolved logs dir.
        this(props.resolvedLogsDir() + "/audit", springJson, webhookProvider);
    }

    /** No webhook delivery wired. */
    AppStoreAuditLog(String directory, ObjectMapper springJson) {
        this(directory, springJson, null);
    }

    AppStoreAuditLog(String directory, ObjectMapper springJson,
                     ObjectProvider<AppStoreAuditWebhook> webhookProvider) {
        this.auditDir = Paths.get(directory);
        this.json = springJson;
        this.webhookProvider = webhookProvider;
        // A failure here is only logged. writeLine creates the directory again on every write.
        try {
            Files.createDirectories(auditDir);
        } catch (IOException e) {
            log.warn("Could not create audit dir {}: {}", auditDir, e.getMessage());
        }
    }

    /** Record one admin action. {@code appId} may be null when the action
     *  doesn't scope to a specific app (e.g. cleanup-images). After writing
     *  the local JSONL line, forwards the same entry to the optional audit
     *  webhook. Webhook failures never bubble up. */
    public void record(HttpServletRequest req,
                       String action,
                       String appId,
                       String result,
                       long durationMs,
                       String details) {
        // LinkedHashMap keeps the JSON keys in insertion order: ts, action, appId, result, and so
        // on.
        Map<String, Object> entry = new LinkedHashMap<>();
        // The timestamp is an ISO-8601 instant in UTC. The file name below uses the local date, so
        // entries near midnight can carry a UTC date that differs from their file's name.
        entry.put("ts", Instant.now().toString());
        entry.put("action", action);
        // appId and details keys are left out when absent; adminSub and remoteAddr are always put.
        if (appId != null) entry.put("appId", appId);
        entry.put("result", result);
        entry.put("durationMs", durationMs);
        entry.put("adminSub", adminSubject(req));
        entry.put("remoteAddr", req == null ? null : ClientIpResolver.resolve(req));
        if (details != null && !details.isBlank()) entry.put("details", details);
        // The local line is written first, then the same map is passed to the webhook. The map is
        // not changed after this call.
        writeLine(entry);
        forwardToWebhook(entry);
    }

    private void forwardToWebhook(Map<String, Object> entry) {
        // Null only through the package-private constructor that wires no webhook.
        if (webhookProvider == null) return;
        try {
            AppStoreAuditWebhook webhook = webhookProvider.getIfAvailable();
            if (webhook != null) webhook.sendAsync(entry);
        } catch (Exception e) {
            // Never let delivery wiring failures surface to the admin request.
            log.debug("audit webhook lookup failed: {}", e.getMessage());
        }
    }

    /** Append one entry as a JSON line to today's jsonl file. Never throws —
     *  an audit-log failure must not fail the admin action it's recording. */
    private void writeLine(Map<String, Object> entry) {
        // One file per local day, named yyyy-MM-dd.jsonl.
        Path file = auditDir.resolve(LocalDate.now().format(DAY_FMT) + ".jsonl");
        try {
            String line = json.writeValueAsString(entry);
            // Recreates the directory if it was removed while running.
            Files.createDirectories(file.getParent());
            // CREATE plus APPEND starts a new day's file or extends the current one. Each entry
            // ends with the platform line separator.
            Files.writeString(file, line + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (JsonProcessingException e) {
            log.warn("audit serialize failed: {}", e.getMessage());
        } catch (IOException e) {
            log.warn("audit append failed: {}", e.getMessage());
        }
    }

    /** Subject of the JWT claims stashed on the request under {@code claims};
     *  {@code "unknown"} if none can be resolved. */
    private static String adminSubject(HttpServletRequest req) {
        if (req == null) return "unknown";
        Object attr = req.getAttribute("claims");
        if (attr instanceof Claims claims && claims.getSubject() != null) {
            return claims.getSubject();
        }
        return "unknown";
    }

    /** Delete audit files older than the retention window. Runs daily. */
    @Scheduled(cron = "0 15 4 * * *")
    public void pruneOldFiles() {
        // Files dated exactly on the threshold are kept; only earlier days are deleted. A file 90
        // days old stays, and one 91 days old goes.
        LocalDate threshold = LocalDate.now(ZoneId.systemDefault()).minusDays(RETENTION_DAYS);
        if (!Files.isDirectory(auditDir)) return;
        try (Stream<Path> stream = Files.list(auditDir)) {
            stream.filter(Files::isRegularFile)
                  .filter(p -> p.getFileName().toString().endsWith(".jsonl"))
                  .forEach(p -> deleteIfOlder(p, threshold));
        } catch (IOException e) {
            log.debug("audit prune walk failed: {}", e.getMessage());
        }
    }

    private static void deleteIfOlder(Path file, LocalDate threshold) {
        String name = file.getFileName().toString();
        // Only the first 10 characters are parsed. "notes.jsonl" gives "notes.json", which fails
        // to parse, so the file is kept.
        String datePart = name.substring(0, Math.min(10, name.length()));
        try {
            LocalDate fileDay = LocalDate.parse(datePart, DAY_FMT);
            if (fileDay.isBefore(threshold)) {
                Files.deleteIfExists(file);
            }
        } catch (Exception ignored) {
            // Unrecognised filename pattern — leave it alone.
        }
    }

    /** Today's file as raw JSON lines; empty if missing or unreadable. */
    List<String> todayLines() {
        Path file = auditDir.resolve(LocalDate.now().format(DAY_FMT) + ".jsonl");
        if (!Files.exists(file)) return List.of();
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return List.of();
        }
    }

    /** The directory we write to. */
    public Path directory() {
        return auditDir;
    }

    /** Retention window. */
    public static Duration retention() {
        return Duration.ofDays(RETENTION_DAYS);
    }
}
