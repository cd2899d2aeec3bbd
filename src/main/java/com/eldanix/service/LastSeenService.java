/*
 * Records when users were last active and decides who may see it. touch writes at most once a
 * minute per user, using an in-memory map, while markOffline always writes. Readers are filtered
 * by the target's policy, NOBODY or CONTACTS with mutual acceptance. Viewers who hide their own
 * time see no one else's. audienceFor builds one allowed set for broadcasting, and
 * visibleLastSeenOf handles batch reads. hidesDevice caches the NOBODY check for 30 seconds, and
 * visibilityChanged drops that cache entry and publishes an event. Database write failures are
 * logged at debug and swallowed.
 */
package com.eldanix.service;

import com.eldanix.device.PresenceDevices;
import com.eldanix.model.Contact;
import com.eldanix.model.ContactStatus;
import com.eldanix.model.LastSeenVisibility;
import com.eldanix.model.User;
import com.eldanix.repository.ContactRepository;
import com.eldanix.repository.UserRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class LastSeenService {

    private static final Logger log = LoggerFactory.getLogger(LastSeenService.class);

    private static final Duration WRITE_THROTTLE = Duration.ofMinutes(1);

    private final UserRepository users;

    private final ContactRepository contacts;

    /**
     * Per-user time of the last write attempt, used only for throttling touch.
     */
    private final Map<UUID, Long> lastWriteMillis = new ConcurrentHashMap<>();

    private static final Duration DEVICE_HIDDEN_TTL = Duration.ofSeconds(30);

    /**
     * Value is {expiry millis, 1 if hidden else 0}.
     */
    private final Map<UUID, long[]> deviceHiddenCache = new ConcurrentHashMap<>();

    /**
     * Optional: when no publisher is injected, visibilityChanged only clears the cache.
     */
    @Autowired(required = false)
    private ApplicationEventPublisher events;

    public LastSeenService(UserRepository users, ContactRepository contacts) {
        this.users = users;
        this.contacts = contacts;
    }

    public void touch(UUID userId) {
        if (userId == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long previous = lastWriteMillis.get(userId);
        // Example: a write at 10:00:00 and a touch at 10:00:45 give 45000 < 60000 ms, so the touch
        // is skipped.
        if (previous != null && now - previous < WRITE_THROTTLE.toMillis()) {
            return;
        }
        // The timestamp is stored before the write, so a failed write still suppresses retries for
        // a minute.
        lastWriteMillis.put(userId, now);
        write(userId, new Date(now));
    }

    public void markOffline(UUID userId) {
        if (userId == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Resetting the throttle here keeps a touch in the following minute from overwriting the
        // offline time.
        lastWriteMillis.put(userId, now);
        write(userId, new Date(now));
    }

    private void write(UUID userId, Date at) {
        try {
            users.updateLastSeenAt(userId, at);
        } catch (RuntimeException e) {
            log.debug("[presence] не удалось записать last_seen_at для {}: {}", userId, e.toString());
        }
    }

    public Instant visibleLastSeen(UUID viewerId, User target) {
        if (target == null) {
            return null;
        }
        Date seen = target.getLastSeenAt();
        if (seen == null) {
            return null;
        }
        // Owners always see their own time, even under NOBODY.
        if (viewerId != null && viewerId.equals(target.getId())) {
            return seen.toInstant();
        }
        LastSeenVisibility targetPolicy = target.getLastSeenVisibility() == null
                ? LastSeenVisibility.DEFAULT : target.getLastSeenVisibility();
        if (targetPolicy == LastSeenVisibility.NOBODY) {
            return null;
        }
        if (viewerId == null) {
            return null;
        }
        // Reciprocity rule: a viewer who hides their own last-seen sees nobody else's.
        if (visibilityOf(viewerId) == LastSeenVisibility.NOBODY) {
            return null;
        }
        // CONTACTS needs an ACCEPTED row in both directions. Any other non-NOBODY policy shows the
        // time to every known viewer.
        if (targetPolicy == LastSeenVisibility.CONTACTS && !isMutualContact(viewerId, target.getId())) {
            return null;
        }
        return seen.toInstant();
    }

    /**
     * A null id counts as hidden. Otherwise the NOBODY lookup is cached for DEVICE_HIDDEN_TTL, so
     * a policy change shows up within 30 seconds or at once through visibilityChanged.
     */
    public boolean hidesDevice(UUID userId) {
        if (userId == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        long[] cached = deviceHiddenCache.get(userId);
        if (cached != null && cached[0] > now) {
            return cached[1] == 1L;
        }
        boolean hidden = visibilityOf(userId) == LastSeenVisibility.NOBODY;
        // Rough size bound: the whole cache is dropped rather than evicting single entries.
        if (deviceHiddenCache.size() > 50_000) {
            deviceHiddenCache.clear();
        }
        deviceHiddenCache.put(userId, new long[]{now + DEVICE_HIDDEN_TTL.toMillis(), hidden ? 1L : 0L});
        return hidden;
    }

    public void visibilityChanged(UUID userId) {
        if (userId == null) {
            return;
        }
        deviceHiddenCache.remove(userId);
        if (events != null) {
            try {
                events.publishEvent(new PresenceDevices.VisibilityChanged(userId));
            } catch (RuntimeException e) {
                log.debug("[presence] не удалось разослать смену видимости {}: {}", userId, e.toString());
            }
        }
    }

    /**
     * Uncached, static variant for callers that already hold the User; a null user counts as
     * hidden and a null policy does not.
     */
    public static boolean hidesDeviceOf(User user) {
        return user == null || user.getLastSeenVisibility() == LastSeenVisibility.NOBODY;
    }

    /**
     * Example: viewers {owner, A, B, C} under CONTACTS with mutual contacts {A, B}, where B hides
     * its own time, give allowed {A}; the owner is handled by visibleTo, not the set.
     */
    public Audience audienceFor(UUID targetId, Collection<UUID> viewerIds) {
        if (targetId == null) {
            return Audience.NOTHING;
        }
        User target = users.findById(targetId).orElse(null);
        if (target == null) {
            return Audience.NOTHING;
        }
        Date seen = target.getLastSeenAt();
        if (seen == null) {
            return Audience.NOTHING;
        }
        Instant at = seen.toInstant();
        LastSeenVisibility policy = target.getLastSeenVisibility() == null
                ? LastSeenVisibility.DEFAULT : target.getLastSeenVisibility();

        if (policy == LastSeenVisibility.NOBODY) {
            return new Audience(at, targetId, Set.of());
        }

        Set<UUID> others = new HashSet<>();
        if (viewerIds != null) {
            for (UUID id : viewerIds) {
                if (id != null && !id.equals(targetId)) {
                    others.add(id);
                }
            }
        }
        if (others.isEmpty()) {
            return new Audience(at, targetId, Set.of());
        }

        if (policy == LastSeenVisibility.CONTACTS) {
            others.retainAll(mutualContactIds(targetId));
            if (others.isEmpty()) {
                return new Audience(at, targetId, Set.of());
            }
        }

        // One batch query applies the reciprocity rule to all remaining viewers.
        others.removeAll(new HashSet<>(users.findIdsHidingLastSeen(others)));
        return new Audience(at, targetId, others);
    }

    /**
     * Targets that are missing, lack a timestamp or are hidden are absent from the returned
     * mutable map, not mapped to null.
     */
    public Map<UUID, Instant> visibleLastSeenOf(UUID viewerId, Collection<UUID> targetIds) {
        if (targetIds == null || targetIds.isEmpty()) {
            return Map.of();
        }
        Set<UUID> wanted = new HashSet<>();
        for (UUID id : targetIds) {
            if (id != null) {
                wanted.add(id);
            }
        }
        if (wanted.isEmpty()) {
            return Map.of();
        }

        Map<UUID, Instant> visible = new HashMap<>();
        // Looked up once for the whole batch instead of per target.
        boolean viewerHidesOwn = viewerId != null
                && visibilityOf(viewerId) == LastSeenVisibility.NOBODY;
        Set<UUID> mutual = null;

        for (User target : users.findAllById(wanted)) {
            if (target == null || target.getLastSeenAt() == null) {
                continue;
            }
            Instant at = target.getLastSeenAt().toInstant();
            if (viewerId != null && viewerId.equals(target.getId())) {
                visible.put(target.getId(), at);
                continue;
            }
            if (viewerId == null || viewerHidesOwn) {
                continue;
            }
            LastSeenVisibility policy = target.getLastSeenVisibility() == null
                    ? LastSeenVisibility.DEFAULT : target.getLastSeenVisibility();
            if (policy == LastSeenVisibility.NOBODY) {
                continue;
            }
            if (policy == LastSeenVisibility.CONTACTS) {
                // Loaded lazily, once, and only if some target uses CONTACTS; mutual acceptance is
                // symmetric, so the viewer's mutual set answers the question for every target.
                if (mutual == null) {
                    mutual = mutualContactIds(viewerId);
                }
                if (!mutual.contains(target.getId())) {
                    continue;
                }
            }
            visible.put(target.getId(), at);
        }
        return visible;
    }

    public record Audience(Instant lastSeenAt, UUID ownerId, Set<UUID> allowed) {

        public static final Audience NOTHING = new Audience(null, null, Set.of());

        /**
         * Returns the time only to the owner or to ids in allowed; a null viewer or missing time
         * gives null.
         */
        public Instant visibleTo(UUID viewerId) {
            if (lastSeenAt == null || viewerId == null) {
                return null;
            }
            if (viewerId.equals(ownerId)) {
                return lastSeenAt;
            }
            return allowed.contains(viewerId) ? lastSeenAt : null;
        }
    }

    /**
     * Intersection of users this user accepted and owners who accepted this user; the early return
     * skips the second query when the first is empty.
     */
    private Set<UUID> mutualContactIds(UUID userId) {
        Set<UUID> mine = new HashSet<>(contacts.findAcceptedLinkedUserIds(userId));
        if (mine.isEmpty()) {
            return Set.of();
        }
        mine.retainAll(new HashSet<>(contacts.findAcceptedOwnerIdsLinkedToMe(userId)));
        return mine;
    }

    /**
     * A missing user or a null policy both give DEFAULT, since map yields an empty Optional for a
     * null result.
     */
    private LastSeenVisibility visibilityOf(UUID userId) {
        return users.findById(userId)
                .map(User::getLastSeenVisibility)
                .orElse(LastSeenVisibility.DEFAULT);
    }

    private boolean isMutualContact(UUID viewerId, UUID targetId) {
        return statusOf(viewerId, targetId) == ContactStatus.ACCEPTED
                && statusOf(targetId, viewerId) == ContactStatus.ACCEPTED;
    }

    /**
     * Deleted rows are ignored; no row gives null, which never equals ACCEPTED.
     */
    private ContactStatus statusOf(UUID ownerId, UUID otherId) {
        Optional<Contact> row = contacts.findByOwnerIdAndLinkedUserIdAndDeletedFalse(ownerId, otherId);
        return row.map(Contact::getStatus).orElse(null);
    }
}
