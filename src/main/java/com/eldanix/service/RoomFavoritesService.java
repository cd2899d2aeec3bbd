/*
 * Stores per-user favorite rooms and announces each change on the LiveKit event bus. Access
 * decisions come from LiveKitService, fetched lazily through an ObjectProvider. When no such bean
 * exists, reads return an empty list and access-checked writes fail as if the room were not
 * accessible. toggle and add check access before writing but remove does not, and events are
 * published only after a row was actually saved or deleted.
 */
package com.eldanix.service;

import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.log.LoggingService;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.UserRoomFavorite;
import com.eldanix.repository.UserRoomFavoriteRepository;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Per-(user, room) favorites. Always access-gated: a user can only fav/read
 * favorites for rooms they currently have access to, so no access-revoked
 * rooms ever surface.
 */
@Service
public class RoomFavoritesService {

    public RoomFavoritesService(UserRoomFavoriteRepository repository,
                                ObjectProvider<LiveKitService> liveKitServiceProvider,
                                LiveKitEventBus eventBus,
                                LoggingService loggingService) {
        this.repository = repository;
        this.liveKitServiceProvider = liveKitServiceProvider;
        this.eventBus = eventBus;
        this.loggingService = loggingService;
    }

    private final UserRoomFavoriteRepository repository;
    private final ObjectProvider<LiveKitService> liveKitServiceProvider;
    private final LiveKitEventBus eventBus;
    private final LoggingService loggingService;

    /**
     * Uses the same message as a refused room, so callers cannot tell a missing LiveKit bean from
     * denied access.
     */
    private LiveKitService requireLiveKit() {
        LiveKitService livekit = liveKitServiceProvider.getIfAvailable();
        if (livekit == null) {
            throw new IllegalArgumentException("Room not accessible");
        }
        return livekit;
    }

    /** Favorite room ids the user can still access. */
    @Transactional(readOnly = true)
    public List<UUID> getAccessibleFavorites(UUID userId) {
        // A null user or missing LiveKit yields an empty list rather than an error.
        if (userId == null) return List.of();
        LiveKitService livekit = liveKitServiceProvider.getIfAvailable();
        if (livekit == null) return List.of();
        // Access is checked per favorite at read time, so rows for rooms the user lost stay stored
        // but are hidden; order follows findByUserId.
        return repository.findByUserId(userId).stream()
                .map(UserRoomFavorite::getRoomId)
                .filter(rid -> livekit.canAccessRoom(userId, rid))
                .toList();
    }

    /** Toggle favorite for (user, room). Returns true if now favorited. */
    @Transactional
    public boolean toggle(UUID userId, UUID roomId) {
        if (userId == null || roomId == null) {
            throw new IllegalArgumentException("userId and roomId required");
        }
        LiveKitService livekit = requireLiveKit();
        LiveKitRoom room = livekit.findRoomById(roomId).orElse(null);
        // The check runs before either branch, so a user who lost access to a room cannot untoggle
        // its favorite here, unlike remove, which has no check.
        if (room == null || !livekit.canAccessRoom(userId, room)) {
            throw new IllegalArgumentException("Room not accessible");
        }
        // A present row means unfavorite and an absent one means favorite; the method returns true
        // only after an insert.
        Optional<UserRoomFavorite> existing = repository.findByUserIdAndRoomId(userId, roomId);
        boolean isFavorited;
        if (existing.isPresent()) {
            repository.delete(existing.get());
            isFavorited = false;
        } else {
            UserRoomFavorite row = UserRoomFavorite.builder()
                    .id(UUID.randomUUID())
                    .userId(userId)
                    .roomId(roomId)
                    .createdAt(new Date())
                    .build();
            repository.save(row);
            isFavorited = true;
        }
        publishChanged(userId, roomId, isFavorited);
        return isFavorited;
    }

    @Transactional
    public void add(UUID userId, UUID roomId) {
        if (userId == null || roomId == null) return;
        // Checked before access, so an existing favorite returns quietly with no access check and
        // no event, making repeated adds no-ops.
        if (repository.findByUserIdAndRoomId(userId, roomId).isPresent()) return;
        LiveKitService livekit = requireLiveKit();
        LiveKitRoom room = livekit.findRoomById(roomId).orElse(null);
        if (room == null || !livekit.canAccessRoom(userId, room)) {
            throw new IllegalArgumentException("Room not accessible");
        }
        UserRoomFavorite row = UserRoomFavorite.builder()
                .id(UUID.randomUUID())
                .userId(userId)
                .roomId(roomId)
                .createdAt(new Date())
                .build();
        repository.save(row);
        publishChanged(userId, roomId, true);
    }

    @Transactional
    public void remove(UUID userId, UUID roomId) {
        if (userId == null || roomId == null) return;
        // Publishes only when the delete matched a row, so removing a non-favorite sends no event.
        int removed = repository.deleteByUserIdAndRoomId(userId, roomId);
        if (removed > 0) {
            publishChanged(userId, roomId, false);
        }
    }

    /**
     * Failures while building or publishing are logged and swallowed, so a bus error never reaches
     * the caller or rolls back the favorite change made in the same transaction.
     */
    private void publishChanged(UUID userId, UUID roomId, boolean favorited) {
        try {
            // LinkedHashMap keeps roomId before favorited in the payload.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("roomId", roomId.toString());
            payload.put("favorited", favorited);
            eventBus.publish(new LiveKitEventBus.Event(
                    "favorites_changed", null, userId, roomId, payload));
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }
}
