package com.eldanix.service;

import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.log.LoggingService;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.UserDmHidden;
import com.eldanix.repository.UserDmHiddenRepository;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * CRUD for DM rooms a user has "hidden". Every change publishes a
 * {@code dm_hidden_changed} event with the user's current hidden room ids.
 * <p>
 * Invariants enforced here:
 * <ul>
 *   <li>Only rooms for which {@link LiveKitService#canAccessRoom} returns
 *       {@code true} can be hidden, so a stale or forged id can't sneak
 *       in.</li>
 *   <li>Hiding a room that is already hidden is a no-op.</li>
 *   <li>Unhiding a room that was never hidden is a no-op.</li>
 * </ul>
 *
 * <p>Profile gate: not active on the {@code desktop} profile.</p>
 */
@Service
@Profile("!desktop")
public class DmHiddenService {

    private final UserDmHiddenRepository repository;
    private final LiveKitService liveKitService;
    private final LiveKitEventBus eventBus;
    private final LoggingService loggingService;

    public DmHiddenService(UserDmHiddenRepository repository,
                           LiveKitService liveKitService,
                           LiveKitEventBus eventBus,
                           LoggingService loggingService) {
        this.repository = repository;
        this.liveKitService = liveKitService;
        this.eventBus = eventBus;
        this.loggingService = loggingService;
    }

    /**
     * Returns the user's hidden DM room ids filtered to rooms they can
     * still access. Mirrors {@link DmPinsService#getAccessiblePins} ~
     * if access to a room is lost after a hide, the stale row in
     * the table is harmless; it just never surfaces in the result.
     */
    @Transactional(readOnly = true)
    public List<UUID> getAccessibleHidden(UUID userId) {
        if (userId == null) return List.of();
        // Access is checked row by row at read time, so a lost room drops out without deleting its
        // row.
        return repository.findByUserId(userId).stream()
                .map(UserDmHidden::getRoomId)
                .filter(rid -> liveKitService.canAccessRoom(userId, rid))
                .toList();
    }

    /**
     * Marks the room as hidden for {@code userId}. Throws
     * {@link IllegalArgumentException} when the target room doesn't
     * exist or the user can't access it.
     */
    @Transactional
    public void hide(UUID userId, UUID roomId) {
        if (userId == null || roomId == null) return;
        // Checked before the room lookup, so a repeated hide neither throws for a room that is now
        // inaccessible nor publishes an event.
        if (repository.findByUserIdAndRoomId(userId, roomId).isPresent()) return;
        // Only rooms the user can access may be hidden.
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        // Access is checked against the loaded room rather than the bare id.
        if (room == null || !liveKitService.canAccessRoom(userId, room)) {
            throw new IllegalArgumentException("Room not accessible");
        }
        repository.save(UserDmHidden.builder()
                .id(UUID.randomUUID())
                .userId(userId)
                .roomId(roomId)
                .createdAt(new Date())
                .build());
        // Publishes only after the save, so the event's list includes the new room.
        publishChanged(userId);
    }

    /** Removes the row when present; otherwise a no-op. */
    @Transactional
    public void unhide(UUID userId, UUID roomId) {
        if (userId == null || roomId == null) return;
        int removed = repository.deleteByUserIdAndRoomId(userId, roomId);
        // Nothing is published when no row was removed.
        if (removed > 0) publishChanged(userId);
    }

    /**
     * Room lifecycle hook ~ drops every hidden row pointing at the
     * room. Failures are logged, not thrown.
     */
    @Transactional
    public void unhideForRoom(UUID roomId) {
        if (roomId == null) return;
        try {
            // No event is published here, even though several users may lose a hidden row.
            repository.deleteByRoomId(roomId);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    private void publishChanged(UUID userId) {
        try {
            // The event carries every hidden row, including rooms the user can no longer access,
            // unlike getAccessibleHidden.
            List<UUID> ids = repository.findByUserId(userId).stream()
                    .map(UserDmHidden::getRoomId)
                    .toList();
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("roomIds", ids.stream().map(UUID::toString).toList());
            eventBus.publish(new LiveKitEventBus.Event(
                    "dm_hidden_changed", null, userId, null, payload));
        } catch (Exception e) {
            // Publish failures are caught, so they never fail or roll back the hide or unhide that
            // triggered them.
            loggingService.logException(e);
        }
    }
}
