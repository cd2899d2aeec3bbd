package com.eldanix.service;

import com.eldanix.model.LiveKitParticipantEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Who was actually <b>on a call</b>, as opposed to who is on the room's
 * <em>member list</em>, worked out from participant join and leave events.
 */
public final class MeetingCallAttendees {

    /**
     * The class holds static helpers only and cannot be instantiated.
     */
    private MeetingCallAttendees() {
    }

    /**
     * Users who were present <b>at some point while the recording ran</b>:
     * joined before it ended and had not left before it began.
     *
     * <p>A join with no matching leave counts as present from the join on.</p>
     */
    public static Set<UUID> during(List<LiveKitParticipantEvent> events, Date from, Date to,
                                   Function<LiveKitParticipantEvent, UUID> userOf) {
        Set<UUID> attended = new LinkedHashSet<>();
        if (events == null || events.isEmpty()) {
            return attended;
        }
        // A null bound leaves that side of the recording window open.
        long start = from == null ? Long.MIN_VALUE : from.getTime();
        long end   = to == null ? Long.MAX_VALUE : to.getTime();
        List<LiveKitParticipantEvent> ordered = new ArrayList<>(events);
        // Events without a timestamp cannot be ordered and are dropped. Sorting a copy leaves the
        // caller's list unchanged.
        ordered.removeIf(e -> e == null || e.getCreatedAt() == null);
        ordered.sort(Comparator.comparing(LiveKitParticipantEvent::getCreatedAt));
        Map<UUID, Long> joinedAt = new HashMap<>();
        for (LiveKitParticipantEvent event : ordered) {
            UUID user = userOf.apply(event);
            if (user == null) {
                continue;
            }
            long at = event.getCreatedAt().getTime();
            // A null or unknown event type matches no branch and is ignored.
            String type = Objects.toString(event.getEventType(), "");
            if ("JOINED".equals(type) || "RECONNECTED".equals(type)) {
                // The first arrival since the last leave counts as the start.
                joinedAt.putIfAbsent(user, at);
            } else if ("LEFT".equals(type)) {
                Long since = joinedAt.remove(user);
                // This is an overlap test: the stay from since to at must touch the window from
                // start to end. A LEFT with no earlier join adds nobody.
                if (since != null && since <= end && at >= start) {
                    attended.add(user);
                }
            }
        }
        // Joined and never left.
        joinedAt.forEach((user, since) -> {
            // Stays still open at the last event count if they began by the end, so a join after
            // the recording ended does not.
            if (since <= end) {
                attended.add(user);
            }
        });
        return attended;
    }
}
