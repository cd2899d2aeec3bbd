/*
 * Keeps Attention actions that could not be delivered in a JSON file and retries them against the
 * server client until a call succeeds. enqueue appends a command under the lock, skipping an
 * identical pending one, then tries flushOnce at once; flushTick calls flushOnce on a fixed delay.
 * Every read and write of the file goes through load and save while the fair lock is held, so
 * enqueue and the scheduled flush never interleave a read-modify-write. Failed commands get a
 * higher attempt count and a later next-attempt time from backoff. A command leaves the file after
 * a successful call or when its fact id or action is unusable.
 */
package com.eldanix.desktop.sync.attention;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Desktop-only durable outbox for Attention actions (ACK/RESOLVE/DISMISS/SNOOZE).
 *
 * <p>This file-based outbox stores pending actions and flushes them on a schedule.</p>
 *
 * <p>Design:
 * - Simple JSON array stored on disk.
 * - Exponential backoff with a max cap.
 */
@Slf4j
@Service
@Profile("desktop")
public class DesktopUxAttentionActionsOutbox {

    /**
     * Ceiling for the retry delay: backoff(9) computes 512 s but returns these 300 s.
     */
    private static final Duration MAX_BACKOFF = Duration.ofMinutes(5);
    /**
     * Once a command has failed this many times, flushOnce stops calling the server for it but
     * still writes it back, with lastError set to MAX_ATTEMPTS.
     */
    private static final int MAX_ATTEMPTS = 50;

    /**
     * Resolved on each flush rather than at construction, so a missing client bean makes flushOnce
     * return without touching the file.
     */
    private final ObjectProvider<DesktopServerAttentionSnapshotClient> clientProvider;
    private final ObjectMapper objectMapper;
    private final Path filePath;

    /**
     * Fair lock guarding the file; waiting threads acquire it in arrival order.
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    public DesktopUxAttentionActionsOutbox(
            ObjectProvider<DesktopServerAttentionSnapshotClient> clientProvider,
            ObjectMapper objectMapper,
            @Value("${desktop.ux.attentionActions.outbox.path:}") String configuredPath
    ) {
        this.clientProvider = clientProvider;
        this.objectMapper = objectMapper;
        // A null or blank configured path falls back to the default file under user.home.
        this.filePath = resolvePath(configuredPath);

        try {
            // The parent directory must exist before save can write; a failure here is only
            // logged, and each later save then logs its own write failure.
            Files.createDirectories(this.filePath.getParent());
        } catch (Exception e) {
            log.warn("Failed to create attention outbox directory. path={}", this.filePath, e);
        }
    }

    public int pendingCount() {
        lock.lock();
        try {
            // Reads the whole file under the lock just to count; a corrupt file is moved aside by
            // load and counts as zero.
            return load().size();
        } finally {
            lock.unlock();
        }
    }

    public void enqueue(String serverUrl, UUID factId, String actionRaw, String reason) {
        // Invalid input is dropped silently and nothing is written.
        if (serverUrl == null || serverUrl.isBlank()) return;
        if (factId == null) return;

        // The action is trimmed and lowercased, so " ACK " becomes "ack"; anything outside the
        // four known actions returns without queuing.
        String action = normAction(actionRaw);
        if (action == null) return;

        lock.lock();
        try {
            List<Cmd> cmds = load();

            // deduplicate: if same action already pending for the same server + factId, keep the first.
            for (Cmd c : cmds) {
                if (c == null) continue;
                // Matching uses exact strings, so a different action for the same fact is queued
                // as a separate command.
                if (serverUrl.equals(c.serverUrl) && factId.toString().equals(c.factId) && action.equals(c.action)) {
                    return;
                }
            }

            // New commands start at attempt 0 with nextAttemptAt set to now, so they are due on
            // the very next flush; the caller's reason is stored as lastError.
            Cmd cmd = new Cmd(
                    UUID.randomUUID().toString(),
                    serverUrl,
                    factId.toString(),
                    action,
                    Instant.now(),
                    0,
                    Instant.now(),
                    reason
            );

            cmds.add(cmd);
            // Saved before the lock is released, so the flush below already sees the new command.
            save(cmds);
        } finally {
            lock.unlock();
        }

        // best-effort immediate flush attempt (does not throw)
        try {
            // Runs after unlock because flushOnce takes the same lock itself; if it fails, the
            // command stays on disk for flushTick.
            flushOnce();
        } catch (Exception ignore) {
            // ignore
        }
    }

    /**
     * The delay counts from the end of the previous run, so a slow flush never overlaps the next
     * tick.
     */
    @Scheduled(fixedDelayString = "${desktop.ux.attentionActions.outbox.flush-ms:5000}")
    public void flushTick() {
        try {
            flushOnce();
        } catch (Exception e) {
            log.debug("Attention outbox flush failed (tick).", e);
        }
    }

    /**
     * Sends every due command once, oldest first, then rewrites the file with only those still
     * pending. Successful calls are left out of keep; failures return with attempt plus one and a
     * later nextAttemptAt; commands not yet due, or at the attempt limit, are kept.
     */
    public void flushOnce() {
        DesktopServerAttentionSnapshotClient client = clientProvider.getIfAvailable();
        if (client == null) return;

        lock.lock();
        try {
            List<Cmd> cmds = load();
            if (cmds.isEmpty()) return;

            Instant now = Instant.now();

            // Sort by createdAt (oldest first)
            cmds.sort(Comparator.comparing(c -> c == null || c.createdAt == null ? Instant.EPOCH : c.createdAt));

            List<Cmd> keep = new ArrayList<>(cmds.size());
            int ok = 0;

            for (Cmd c : cmds) {
                if (c == null) continue;

                // Not yet due: kept unchanged and the server is not called.
                if (c.nextAttemptAt != null && c.nextAttemptAt.isAfter(now)) {
                    keep.add(c);
                    continue;
                }

                if (c.attempt >= MAX_ATTEMPTS) {
                    // give up (but keep data to avoid losing it silently)
                    keep.add(c.withLastError("MAX_ATTEMPTS"));
                    continue;
                }

                UUID factId;
                try {
                    // A factId that is not a UUID can never succeed, so it is left out of keep and
                    // disappears from the file on save.
                    factId = UUID.fromString(c.factId);
                } catch (Exception ignore) {
                    // drop invalid
                    continue;
                }

                try {
                    switch (c.action) {
                        case "ack" -> client.ack(c.serverUrl, factId);
                        case "resolve" -> client.resolve(c.serverUrl, factId);
                        case "dismiss" -> client.dismiss(c.serverUrl, factId);
                        case "snooze" -> client.snooze(c.serverUrl, factId);
                        // An unknown action moves to the next command without counting it or
                        // adding it to keep, so it is dropped as well.
                        default -> { continue; }
                    }

                    ok++;
                } catch (Exception e) {
                    // Example: a command at attempt 2 fails, becomes attempt 3 and waits 8 s; one
                    // failing at attempt 8 becomes 9 and its 512 s delay is capped to 300 s.
                    int nextAttempt = c.attempt + 1;
                    Duration backoff = backoff(nextAttempt);
                    keep.add(c.withFailure(nextAttempt, now.plus(backoff), safeMsg(e)));
                }
            }

            // pendingBefore counts every loaded command, including ones that were not yet due.
            if (ok > 0) {
                log.info("Attention outbox flushed. ok={} pendingBefore={} pendingAfter={}",
                        ok,
                        cmds.size(),
                        keep.size());
            }

            // The file is rewritten even when nothing succeeded, so new attempt counts, retry
            // times and errors persist.
            save(keep);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The shift is clamped to 0..10, so negative input gives 1 s and the largest raw delay is 1024
     * s before the cap; attempt 1 gives 2 s.
     */
    private static Duration backoff(int attempt) {
        // 2^attempt seconds, capped
        long sec = 1L << Math.min(10, Math.max(0, attempt));
        Duration d = Duration.ofSeconds(sec);
        return d.compareTo(MAX_BACKOFF) > 0 ? MAX_BACKOFF : d;
    }

    /**
     * Returns a mutable list of the non-null commands; a missing or empty file yields an empty
     * list.
     */
    private List<Cmd> load() {
        if (!Files.exists(filePath)) return new ArrayList<>();
        try {
            byte[] bytes = Files.readAllBytes(filePath);
            if (bytes.length == 0) return new ArrayList<>();
            Cmd[] arr = objectMapper.readValue(bytes, Cmd[].class);
            List<Cmd> out = new ArrayList<>();
            if (arr != null) {
                for (Cmd c : arr) {
                    if (c != null) out.add(c);
                }
            }
            return out;
        } catch (Exception e) {
            // Unparseable content is renamed with a millisecond timestamp suffix, keeping it for
            // inspection while the outbox starts empty; if the rename fails, the caller gets an
            // IllegalStateException instead.
            Path aside = filePath.resolveSibling(filePath.getFileName() + ".corrupt-" + System.currentTimeMillis());
            try {
                Files.move(filePath, aside);
            } catch (IOException moveError) {
                throw new IllegalStateException("Attention outbox unreadable and could not be moved aside: " + filePath, e);
            }
            log.warn("Failed to read attention outbox; moved aside and resetting. path={} savedAs={}", filePath, aside, e);
            return new ArrayList<>();
        }
    }

    private void save(List<Cmd> cmds) {
        try {
            // Overwrites the whole file, writing an empty array for a null list. Only IOException
            // is caught and logged, so callers get no signal that a write failed.
            byte[] bytes = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(cmds == null ? List.of() : cmds);
            Files.write(filePath, bytes);
        } catch (IOException e) {
            log.warn("Failed to write attention outbox. path={}", filePath, e);
        }
    }

    private static Path resolvePath(String configuredPath) {
        if (configuredPath != null && !configuredPath.isBlank()) {
            try {
                // An unparseable configured path also falls through to the default below.
                return Paths.get(configuredPath).toAbsolutePath().normalize();
            } catch (Exception ignore) {
                // fallback below
            }
        }

        String home = System.getProperty("user.home", ".");
        // Default location is a .layers directory under user.home, or under the working directory
        // when user.home is unset.
        return Paths.get(home, ".layers", "desktop-attention-outbox.json").toAbsolutePath().normalize();
    }

    private static String normAction(String raw) {
        if (raw == null) return null;
        String a = raw.trim().toLowerCase(Locale.ROOT);
        return switch (a) {
            case "ack", "resolve", "dismiss", "snooze" -> a;
            default -> null;
        };
    }

    /**
     * Produces "SimpleName: message", cut to 497 characters plus "..." when longer than 500, for
     * storing as lastError.
     */
    private static String safeMsg(Exception e) {
        if (e == null) return "";
        String cls = e.getClass().getSimpleName();
        String msg = e.getMessage() == null ? "" : e.getMessage();
        String s = cls + ": " + msg;
        return s.length() > 500 ? s.substring(0, 497) + "..." : s;
    }

    /**
     * One queued action as stored in the JSON file; properties the class does not know are ignored
     * on read, and the no-arg constructor with public fields lets Jackson bind it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Cmd {
        public String id;
        public String serverUrl;
        public String factId;
        public String action;
        public Instant createdAt;

        public int attempt;
        public Instant nextAttemptAt;
        public String lastError;

        public Cmd() {
        }

        public Cmd(String id, String serverUrl, String factId, String action, Instant createdAt, int attempt, Instant nextAttemptAt, String lastError) {
            this.id = id;
            this.serverUrl = serverUrl;
            this.factId = factId;
            this.action = action;
            this.createdAt = createdAt;
            this.attempt = attempt;
            this.nextAttemptAt = nextAttemptAt;
            this.lastError = lastError;
        }

        /**
         * Returns a copy rather than changing this instance; id, target and createdAt stay the
         * same, so the command keeps its place in the flush order.
         */
        public Cmd withFailure(int nextAttempt, Instant nextAttemptAt, String error) {
            return new Cmd(
                    this.id,
                    this.serverUrl,
                    this.factId,
                    this.action,
                    this.createdAt,
                    nextAttempt,
                    nextAttemptAt,
                    error
            );
        }

        /**
         * Copy with only the error replaced; attempt and nextAttemptAt stay as they were.
         */
        public Cmd withLastError(String error) {
            return new Cmd(
                    this.id,
                    this.serverUrl,
                    this.factId,
                    this.action,
                    this.createdAt,
                    this.attempt,
                    this.nextAttemptAt,
                    error
            );
        }
    }
}
