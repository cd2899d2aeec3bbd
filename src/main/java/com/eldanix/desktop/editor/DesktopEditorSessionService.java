package com.eldanix.desktop.editor;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * In-memory open-editor sessions for the local-file editor checkout. Marks an attachment as checked out
 * and tracks which local flat file an open session reads/writes. Sessions do not survive a restart.
 */
@Profile("desktop")
@Service
public class DesktopEditorSessionService {

    /** Sessions not touched for longer than this are lazily purged (no scheduler). */
    static final Duration SESSION_TTL = Duration.ofHours(24);

    /** Immutable session snapshot. */
    public record Session(UUID attachmentId, String serverUrl, Path path, Instant openedAt, Instant lastTouchedAt) {
    }

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    private final Clock clock;

    @Autowired
    public DesktopEditorSessionService() {
        this(Clock.systemUTC());
    }

    /** Package-private test seam (controllable clock). */
    DesktopEditorSessionService(Clock clock) {
        this.clock = clock;
    }

    /** Opens (or refreshes) a session, binding the attachment to its local flat file. */
    public Session open(UUID attachmentId, String serverUrl, Path path) {
        Instant now = clock.instant();
        Session existing = sessions.get(attachmentId);
        // Re-opening a live session keeps its original openedAt. An expired one starts over at
        // now.
        Instant openedAt = (existing != null && !isExpired(existing, now)) ? existing.openedAt() : now;
        Session session = new Session(attachmentId, serverUrl, path, openedAt, now);
        sessions.put(attachmentId, session);
        return session;
    }

    public boolean isCheckedOut(UUID attachmentId) {
        return get(attachmentId).isPresent();
    }

    public Optional<Session> get(UUID attachmentId) {
        if (attachmentId == null) {
            return Optional.empty();
        }
        Session session = sessions.get(attachmentId);
        if (session == null) {
            return Optional.empty();
        }
        if (isExpired(session, clock.instant())) {
            // Two-argument remove only drops the entry if it is still this snapshot, so a
            // concurrent open is not lost.
            sessions.remove(attachmentId, session);
            return Optional.empty();
        }
        return Optional.of(session);
    }

    /** Updates the session's last-touched time. Returns false when there is no live session. */
    public boolean touch(UUID attachmentId) {
        Session session = get(attachmentId).orElse(null);
        if (session == null) {
            return false;
        }
        // Records are immutable, so touching replaces the snapshot and carries openedAt over
        // unchanged.
        Instant now = clock.instant();
        Session touched = sessions.computeIfPresent(attachmentId, (id, current) -> isExpired(current, now) ? null
                : new Session(current.attachmentId(), current.serverUrl(), current.path(), current.openedAt(), now));
        return touched != null;
    }

    /** Releases a checkout. Returns whether a session existed. */
    public boolean release(UUID attachmentId) {
        if (attachmentId == null) {
            return false;
        }
        // Ignores expiry: an expired but not yet purged session still counts as existing and
        // returns true.
        return sessions.remove(attachmentId) != null;
    }

    /** Currently-open (non-expired) sessions. */
    public List<Session> active() {
        Instant now = clock.instant();
        // Purges expired entries first, then returns an immutable copy of what remains.
        sessions.entrySet().removeIf(entry -> isExpired(entry.getValue(), now));
        return List.copyOf(sessions.values());
    }

    private static boolean isExpired(Session session, Instant now) {
        // Strictly after 24h: a session touched at t is still live at exactly t+24h.
        return session.lastTouchedAt().plus(SESSION_TTL).isBefore(now);
    }
}
