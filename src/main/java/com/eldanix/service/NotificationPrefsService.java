package com.eldanix.service;

import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.log.LoggingService;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.RoomNotificationPref;
import com.eldanix.repository.RoomNotificationPrefRepository;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Server-side per-user per-room notification preferences.
 */
@Service
public class NotificationPrefsService {

    private final RoomNotificationPrefRepository repository;
    private final ObjectProvider<LiveKitService> liveKitServiceProvider;
    private final LiveKitEventBus eventBus;
    private final LoggingService loggingService;

    public NotificationPrefsService(RoomNotificationPrefRepository repository,
                                    ObjectProvider<LiveKitService> liveKitServiceProvider,
                                    LiveKitEventBus eventBus,
                                    LoggingService loggingService) {
        this.repository = repository;
        this.liveKitServiceProvider = liveKitServiceProvider;
        this.eventBus = eventBus;
        this.loggingService = loggingService;
    }

    /**
     * Returns all prefs the user has on rooms belonging to {@code workspaceId}; if
     * {@code workspaceId} is null, returns all. The workspace is looked up via the room
     * and the filter is applied in memory.
     */
    @Transactional(readOnly = true)
    public List<RoomNotificationPref> getAllForUser(UUID userId, UUID workspaceId) {
        if (userId == null) return List.of();
        List<RoomNotificationPref> all = repository.findByUserId(userId);
        if (workspaceId == null) return all;
        LiveKitService liveKitService = liveKitServiceProvider.getIfAvailable();
        // Without the service, rows from every workspace are returned unfiltered.
        if (liveKitService == null) return all; // skip workspace filter when service is absent
        // Rows whose room is not found, or whose room has no workspace, are dropped.
        return all.stream()
            .filter(p -> liveKitService.findRoomById(p.getRoomId())
                .map(LiveKitRoom::getWorkspaceId)
                .map(workspaceId::equals)
                .orElse(false))
            .toList();
    }

    /**
     * Returns the user's effective notification level for the given room. If no row
     * exists or the level string is unrecognised, defaults to {@link RoomNotificationPref.NotificationLevel#ALL}.
     */
    @Transactional(readOnly = true)
    public RoomNotificationPref.NotificationLevel getEffectiveLevel(UUID userId, UUID roomId) {
        if (userId == null || roomId == null) return RoomNotificationPref.NotificationLevel.ALL;
        // mutedUntil is not consulted here. A muted row reads as NONE until unmuteExpired rewrites
        // it, even after its expiry has passed.
        return repository.findByUserIdAndRoomId(userId, roomId)
            .map(p -> parseLevel(p.getLevel()))
            .orElse(RoomNotificationPref.NotificationLevel.ALL);
    }

    /**
     * Upsert a preference. Semantics:
     * <ul>
     *   <li>{@code muteForMinutes > 0} → level = NONE, mutedUntil = now + N minutes.</li>
     *   <li>{@code muteForMinutes <= 0} → level = NONE, mutedUntil cleared.</li>
     *   <li>{@code muteForMinutes == null} and {@code level} set → level = {@code level},
     *       mutedUntil cleared.</li>
     * </ul>
     *
     * <p>Publishes a {@code room_prefs_changed} event on the bus.
     */
    @Transactional
    public RoomNotificationPref upsert(UUID userId, UUID roomId,
                                       RoomNotificationPref.NotificationLevel level,
                                       Integer muteForMinutes) {
        if (userId == null || roomId == null) {
            throw new IllegalArgumentException("userId and roomId are required");
        }
        Optional<RoomNotificationPref> existing = repository.findByUserIdAndRoomId(userId, roomId);
        // A new row starts at ALL, so a call with both level and muteForMinutes null still creates
        // an ALL row.
        RoomNotificationPref row = existing.orElseGet(() -> RoomNotificationPref.builder()
            .id(UUID.randomUUID())
            .userId(userId)
            .roomId(roomId)
            .level(RoomNotificationPref.NotificationLevel.ALL.name())
            .build());

        Date now = new Date();
        // When muteForMinutes is given, it takes precedence and the level argument is ignored. A
        // value of zero or less leaves the room at NONE with no expiry, so unmuteExpired never
        // restores it.
        if (muteForMinutes != null) {
            // Mute-for-N-minutes path: level is forced to NONE; mutedUntil carries the expiry.
            row.setLevel(RoomNotificationPref.NotificationLevel.NONE.name());
            if (muteForMinutes > 0) {
                // The cast to long comes before the multiply so large values do not overflow int.
                // For example, 60 minutes gives 3,600,000 ms, while Integer.MAX_VALUE minutes
                // would overflow an int product.
                row.setMutedUntil(new Date(now.getTime() + ((long) muteForMinutes) * 60_000L));
            } else {
                row.setMutedUntil(null);
            }
        } else if (level != null) {
            row.setLevel(level.name());
            row.setMutedUntil(null);
        }
        // If both level and muteForMinutes are null, only updatedAt changes.
        row.setUpdatedAt(now);
        RoomNotificationPref saved = repository.save(row);

        // The event is published inside the transaction, so it goes out before the row is
        // committed.
        publishChanged(userId, roomId, saved);
        return saved;
    }

    /** Delete the user's pref on the given room and broadcast a reset event. */
    @Transactional
    public void reset(UUID userId, UUID roomId) {
        // Null ids are ignored silently here, whereas upsert throws.
        if (userId == null || roomId == null) return;
        // No event is sent when the user had no row.
        repository.findByUserIdAndRoomId(userId, roomId).ifPresent(row -> {
            repository.delete(row);
            // Synthesize a default-state event so listeners see the reset state.
            RoomNotificationPref synthetic = RoomNotificationPref.builder()
                .userId(userId).roomId(roomId)
                .level(RoomNotificationPref.NotificationLevel.ALL.name()).build();
            // The synthetic row has no id and a null mutedUntil. It only carries the default state
            // to listeners.
            publishChanged(userId, roomId, synthetic);
        });
    }

    /**
     * Finds rows whose {@code mutedUntil} has elapsed, resets them to ALL and returns
     * how many were reset.
     */
    @Transactional
    public int unmuteExpired() {
        Date now = new Date();
        List<RoomNotificationPref> expired = repository
            .findByMutedUntilNotNullAndMutedUntilBefore(now);
        if (expired.isEmpty()) return 0;
        // Events are published per row before a single saveAll persists the whole batch.
        for (RoomNotificationPref row : expired) {
            row.setLevel(RoomNotificationPref.NotificationLevel.ALL.name());
            row.setMutedUntil(null);
            row.setUpdatedAt(now);
            try {
                publishChanged(row.getUserId(), row.getRoomId(), row);
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
        repository.saveAll(expired);
        return expired.size();
    }

    /**
     * Bus failures are logged and never rethrown, so a publish error cannot roll back the caller's
     * transaction. The payload may carry a null mutedUntil.
     */
    private void publishChanged(UUID userId, UUID roomId, RoomNotificationPref row) {
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("roomId", roomId.toString());
            payload.put("level", row.getLevel());
            payload.put("mutedUntil", row.getMutedUntil());
            eventBus.publish(new LiveKitEventBus.Event("room_prefs_changed", null, userId, roomId, payload));
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /** Tolerant level parser — null, blank and unknown values map to ALL. */
    public static RoomNotificationPref.NotificationLevel parseLevel(String s) {
        if (s == null || s.isBlank()) return RoomNotificationPref.NotificationLevel.ALL;
        try {
            // Input is trimmed and upper-cased with Locale.ROOT, so " none " parses as NONE
            // regardless of the default locale's case rules.
            return RoomNotificationPref.NotificationLevel.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return RoomNotificationPref.NotificationLevel.ALL;
        }
    }

}
