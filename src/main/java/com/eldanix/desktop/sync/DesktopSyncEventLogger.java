/*
 * Appends sync events as one JSON object per line to sync-timeline.jsonl in a configurable logs
 * directory, falling back to .layers/logs under the user home. record builds an ordered payload of
 * time, event, normalized URL and optional details, creates the directory, rotates the file first
 * if needed, then appends. All IO failures are dropped.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class DesktopSyncEventLogger {

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes. The size is checked before each write, so the file can
     * pass this by one line.
     */
    private static final long MAX_TIMELINE_BYTES = 10L * 1024L * 1024L;

    private final ObjectMapper objectMapper;
    private final Path timelinePath;

    public DesktopSyncEventLogger(ObjectMapper objectMapper,
                                  @Value("${layers.desktop.support.logs-dir:}") String logsDir) {
        this.objectMapper = objectMapper;
        Path root = (logsDir == null || logsDir.isBlank())
                ? Path.of(System.getProperty("user.home"), ".layers", "logs")
                : Path.of(logsDir.trim());
        this.timelinePath = root.resolve("sync-timeline.jsonl");
    }

    /**
     * Blank events are dropped. Details are copied into a new LinkedHashMap (shallow) and omitted
     * when empty.
     */
    public void record(String event, String serverUrl, Map<String, ?> details) {
        if (event == null || event.isBlank()) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("at", Instant.now().toString());
        payload.put("event", event);
        payload.put("serverUrl", normalize(serverUrl));
        if (details != null && !details.isEmpty()) {
            payload.put("details", new LinkedHashMap<>(details));
        }
        try {
            Files.createDirectories(timelinePath.getParent());
            rotateIfNeeded();
            String line = objectMapper.writeValueAsString(payload) + System.lineSeparator();
            Files.writeString(
                    timelinePath,
                    line,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException ignored) {
            // Timeline is best-effort; write failures are ignored.
        }
    }

    /**
     * Keeps a single backup: an existing sync-timeline.1.jsonl is deleted and the live file takes
     * its name.
     */
    private void rotateIfNeeded() {
        try {
            if (!Files.exists(timelinePath) || Files.size(timelinePath) < MAX_TIMELINE_BYTES) {
                return;
            }
            Path rotated = timelinePath.resolveSibling("sync-timeline.1.jsonl");
            Files.deleteIfExists(rotated);
            Files.move(timelinePath, rotated);
        } catch (IOException ignored) {
            // keep writing to the live file
        }
    }

    public Path timelinePath() {
        return timelinePath;
    }

    /**
     * Null becomes an empty string, and every trailing slash is stripped, so "x//" becomes "x".
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String out = value.trim();
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }
}
