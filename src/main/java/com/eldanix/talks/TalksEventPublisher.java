package com.eldanix.talks;

import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.service.LiveKitService;

import jakarta.annotation.PreDestroy;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Sends {@code talks_*} events into the {@link TalksStreamHub}.
 *
 * <p>{@link #toUser} addresses one user. {@link #toRoom} reaches the people of a room: each member
 * of a group, both sides of a DM, otherwise the room's workspace (the hub then checks room access
 * per connection). {@link #toUserCoalesced} collapses a burst of events under one key into a
 * single event carrying the latest data, sent when the window closes.
 */
@Component
@Profile("!desktop")
public class TalksEventPublisher {

    private static final Logger log = LoggerFactory.getLogger(TalksEventPublisher.class);

    private final TalksStreamHub hub;
    private final LiveKitService liveKitService;

    /** Pending coalesced events by key; the latest data wins. */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "talks-events-coalesce");
        t.setDaemon(true);
        return t;
    });

    private record Pending(String event, UUID userId, UUID roomId, Map<String, Object> data) {}

    public TalksEventPublisher(TalksStreamHub hub, LiveKitService liveKitService) {
        this.hub = hub;
        this.liveKitService = liveKitService;
    }

    @PreDestroy
    void stop() {
        timer.shutdownNow();
    }

    /** A personal event for one user about one room. */
    public void toUser(String event, UUID userId, UUID roomId, Map<String, Object> data) {
        if (userId == null) return;
        try {
            hub.relay(event, userId, null, roomId, data);
        } catch (RuntimeException e) {
            // An event that fails to go out never breaks the request that produced it.
            log.warn("talks event {} to {} failed: {}", event, userId, e.toString());
        }
    }

    /**
     * Like {@link #toUser}, but events with the same name, user and key within {@code windowMs}
     * go out once, with the data of the last one.
     */
    public void toUserCoalesced(String event, UUID userId, UUID roomId, String key,
                                Map<String, Object> data, long windowMs) {
        if (userId == null) return;
        String k = event + '|' + userId + '|' + key;
        // Only the first event of a window schedules the flush; later ones replace its data.
        if (pending.put(k, new Pending(event, userId, roomId, data)) != null) return;
        try {
            timer.schedule(() -> {
                Pending p = pending.remove(k);
                if (p != null) toUser(p.event(), p.userId(), p.roomId(), p.data());
            }, Math.max(0L, windowMs), TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // The timer is gone (shutdown): send right away.
            Pending p = pending.remove(k);
            if (p != null) toUser(p.event(), p.userId(), p.roomId(), p.data());
        }
    }

    /** An event for everyone in a room. */
    public void toRoom(String event, LiveKitRoom room, Map<String, Object> data) {
        if (room == null || room.getId() == null) return;
        LiveKitRoomType type = room.getType() != null ? room.getType() : LiveKitRoomType.GROUP;
        Set<UUID> people = new LinkedHashSet<>();
        switch (type) {
            case GROUP -> people.addAll(liveKitService.listGroupMemberUserIds(room.getId()));
            case DM, NETWORK_DM, SELF -> {
                people.add(room.getDmUserA());
                people.add(room.getDmUserB());
            }
            default -> {
                try {
                    hub.relay(event, null, room.getWorkspaceId(), room.getId(), data);
                } catch (RuntimeException e) {
                    log.warn("talks event {} to room {} failed: {}", event, room.getId(), e.toString());
                }
                return;
            }
        }
        for (UUID userId : people) toUser(event, userId, room.getId(), data);
    }
}
