package com.eldanix.service;

import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.log.LoggingService;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.UserDmPin;
import com.eldanix.repository.UserDmPinRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * CRUD for DM rooms the user has pinned. The server returns only pinned
 * rooms the user can still access. Every change publishes a
 * {@code dm_pins_changed} event with the user's pinned room ids in order.
 *
 * <p>Invariants enforced here:</p>
 * <ul>
 *   <li>Pinning is only valid for rooms the user can access.</li>
 *   <li>Re-pinning an already-pinned room is a no-op.</li>
 * </ul>
 *
 * <p>Profile gate: not active on the {@code desktop} profile.</p>
 */
@Service
@Profile("!desktop")
public class DmPinsService {

    private final UserDmPinRepository repository;
    private final LiveKitService liveKitService;
    private final LiveKitEventBus eventBus;
    private final LoggingService loggingService;

    public DmPinsService(UserDmPinRepository repository,
                         LiveKitService liveKitService,
                         LiveKitEventBus eventBus,
                         LoggingService loggingService) {
        this.repository = repository;
        this.liveKitService = liveKitService;
        this.eventBus = eventBus;
        this.loggingService = loggingService;
    }

    /**
     * Returns the user's pinned DM room ids (positions ascending)
     * filtered to rooms they can still access. A pinned room the user
     * can no longer access is silently skipped ~ a stale row is harmless.
     */
    @Transactional(readOnly = true)
    public List<UUID> getAccessiblePins(UUID userId) {
        if (userId == null) return List.of();
        return repository.findByUserIdOrderByPositionAsc(userId).stream()
                .map(UserDmPin::getRoomId)
                .filter(rid -> liveKitService.canAccessRoom(userId, rid))
                .toList();
    }

    /**
     * Pins a DM room for the user. Throws {@link IllegalArgumentException}
     * when the target room doesn't exist, or the user can't access it.
     */
    @Transactional
    public void pin(UUID userId, UUID roomId) {
        if (userId == null || roomId == null) return;
        // Checked before the room lookup, so re-pinning neither throws nor changes position nor
        // publishes.
        if (repository.findByUserIdAndRoomId(userId, roomId).isPresent()) return;
        // Only rooms the user can access may be pinned.
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || !liveKitService.canAccessRoom(userId, room)) {
            throw new IllegalArgumentException("Room not accessible");
        }
        // New pin goes to the top of the pinned list.
        int topPosition = repository.findByUserIdOrderByPositionAsc(userId).stream()
                .mapToInt(UserDmPin::getPosition)
                .min()
                .orElse(0) - 1;
        UserDmPin row = UserDmPin.builder()
                .id(UUID.randomUUID())
                .userId(userId)
                .roomId(roomId)
                .position(topPosition)
                .createdAt(new Date())
                .build();
        repository.save(row);
        publishChanged(userId);
    }

    /** Removes the pin, if any. No-op when the row doesn't exist. */
    @Transactional
    public void unpin(UUID userId, UUID roomId) {
        if (userId == null || roomId == null) return;
        int removed = repository.deleteByUserIdAndRoomId(userId, roomId);
        if (removed > 0) publishChanged(userId);
    }

    /**
     * Reorders the pinned set to match the order of
     * {@code orderedRoomIds}. Ids that are not currently pinned by this
     * user are silently ignored; pinned rows whose ids are missing from
     * the payload are appended at the end (keeps the positions dense).
     */
    @Transactional
    public void reorder(UUID userId, List<UUID> orderedRoomIds) {
        if (userId == null || orderedRoomIds == null) return;
        List<UserDmPin> pins = repository.findByUserIdOrderByPositionAsc(userId);
        if (pins.isEmpty()) return;
        Map<UUID, UserDmPin> byRoom = new LinkedHashMap<>();
        // Pins arrive in ascending position order, and the LinkedHashMap keeps that order for the
        // leftovers.
        for (UserDmPin p : pins) byRoom.put(p.getRoomId(), p);
        List<UserDmPin> ordered = new ArrayList<>();
        for (UUID rid : orderedRoomIds) {
            // Removing from the map makes a repeated or unknown id in the payload find nothing and
            // be ignored.
            UserDmPin p = byRoom.remove(rid);
            if (p != null) ordered.add(p);
        }
        // Append leftovers so we keep dense positions even when
        // the client's reorder payload is partial.
        ordered.addAll(byRoom.values());
        boolean changed = false;
        for (int i = 0; i < ordered.size(); i++) {
            UserDmPin p = ordered.get(i);
            // Only a real position change marks the set as changed, so a reorder that moves
            // nothing saves nothing and publishes nothing.
            if (p.getPosition() != i) {
                p.setPosition(i);
                changed = true;
            }
        }
        if (changed) {
            // All pins are saved, including those whose position did not change.
            repository.saveAll(ordered);
            publishChanged(userId);
        }
    }

    private void publishChanged(UUID userId) {
        try {
            // Room ids are sent in position order and include rooms the user can no longer access.
            List<UUID> ids = repository.findByUserIdOrderByPositionAsc(userId).stream()
                    .map(UserDmPin::getRoomId)
                    .toList();
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("roomIds", ids.stream().map(UUID::toString).toList());
            eventBus.publish(new LiveKitEventBus.Event(
                    "dm_pins_changed", null, userId, null, payload));
        } catch (Exception e) {
            // Publish failures are caught, so they never fail or roll back the pin change that
            // triggered them.
            loggingService.logException(e);
        }
    }

}
