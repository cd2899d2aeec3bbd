package com.eldanix.service;

import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Recent telemetry kept in memory for debugging and problem reports: a bounded buffer per user
 * and per video, newest first on read. Nothing is persisted; idle buffers expire.
 */
@Service
public class TelemetryService {

    static final int MAX_EVENTS_PER_KEY = 500;

    private final Cache<UUID, Deque<TelemetryEventDTO>> byUser = buffers();
    private final Cache<UUID, Deque<TelemetryEventDTO>> byVideo = buffers();
    /** Last emit time (epoch ms) of throttled server events, by type, video and attachment. */
    private final Cache<String, Long> lastServerEmit = Caffeine.newBuilder()
            .maximumSize(10_000).expireAfterWrite(Duration.ofHours(6)).build();

    private static Cache<UUID, Deque<TelemetryEventDTO>> buffers() {
        return Caffeine.newBuilder().maximumSize(10_000).expireAfterAccess(Duration.ofHours(24)).build();
    }

    /**
     * Stable id tying the client's and the server's events on one video within one session:
     * the same video, user, device and session always give the same id.
     */
    public String computeCorrelationId(UUID videoId, UUID userId, String deviceId, String sessionId) {
        String key = videoId + "|" + userId + "|" + (deviceId == null ? "" : deviceId)
                + "|" + (sessionId == null ? "" : sessionId);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 12);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** Stores client events. Events without a type are dropped; the server flag is never taken from a client. */
    public void recordMany(UUID userId, String deviceId, String sessionId, List<TelemetryEventDTO> events) {
        if (events == null) return;
        long now = System.currentTimeMillis();
        for (TelemetryEventDTO e : events) {
            if (e == null || e.getType() == null || e.getType().isBlank()) continue;
            e.setReceivedAtMs(now);
            e.setServer(false);
            if (e.getTsMs() == null) e.setTsMs(now);
            if (e.getSessionId() == null) e.setSessionId(sessionId);
            if (e.getCorrelationId() == null && e.getVideoId() != null && userId != null) {
                e.setCorrelationId(computeCorrelationId(e.getVideoId(), userId, deviceId, e.getSessionId()));
            }
            store(userId, e);
        }
    }

    /**
     * Records an event raised by the backend, at most once per {@code minInterval} for the same
     * type, video and attachment.
     */
    public void recordServerEventThrottled(String type, UUID userId, UUID videoId, UUID attachmentId,
                                           String deviceId, String sessionId, Map<String, Object> data,
                                           Duration minInterval) {
        long now = System.currentTimeMillis();
        String key = type + "|" + videoId + "|" + attachmentId;
        boolean[] due = {false};
        lastServerEmit.asMap().compute(key, (k, last) -> {
            if (last != null && now - last < minInterval.toMillis()) return last;
            due[0] = true;
            return now;
        });
        if (!due[0]) return;

        TelemetryEventDTO e = new TelemetryEventDTO();
        e.setType(type);
        e.setTsMs(now);
        e.setReceivedAtMs(now);
        e.setServer(true);
        e.setSessionId(sessionId);
        e.setVideoId(videoId);
        e.setAttachmentId(attachmentId);
        e.setData(data);
        if (videoId != null && userId != null) {
            e.setCorrelationId(computeCorrelationId(videoId, userId, deviceId, sessionId));
        }
        store(userId, e);
    }

    /** The user's last {@code limit} events, newest first. */
    public List<TelemetryEventDTO> recentForUser(UUID userId, int limit) {
        return userId == null ? List.of() : recent(byUser, userId, limit);
    }

    /** The video's last {@code limit} events, newest first. */
    public List<TelemetryEventDTO> recentForVideo(UUID videoId, int limit) {
        return videoId == null ? List.of() : recent(byVideo, videoId, limit);
    }

    private void store(UUID userId, TelemetryEventDTO e) {
        if (userId != null) append(byUser, userId, e);
        if (e.getVideoId() != null) append(byVideo, e.getVideoId(), e);
    }

    private static void append(Cache<UUID, Deque<TelemetryEventDTO>> cache, UUID key, TelemetryEventDTO e) {
        Deque<TelemetryEventDTO> buf = cache.get(key, k -> new ArrayDeque<>());
        synchronized (buf) {
            buf.addFirst(e);
            while (buf.size() > MAX_EVENTS_PER_KEY) buf.removeLast();
        }
    }

    private static List<TelemetryEventDTO> recent(Cache<UUID, Deque<TelemetryEventDTO>> cache, UUID key, int limit) {
        Deque<TelemetryEventDTO> buf = cache.getIfPresent(key);
        if (buf == null || limit <= 0) return List.of();
        List<TelemetryEventDTO> out = new ArrayList<>(Math.min(limit, MAX_EVENTS_PER_KEY));
        synchronized (buf) {
            for (TelemetryEventDTO e : buf) {
                if (out.size() >= limit) break;
                out.add(e);
            }
        }
        return out;
    }
}
