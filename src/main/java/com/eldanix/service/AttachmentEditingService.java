/*
 * Tracks who has an attachment's editor open and which session holds its edit lock. Storage is
 * delegated to an AttachmentEditingStore, while the service keeps the clock and the TTLs itself.
 * Each call reads the clock and passes derived cutoffs: a heartbeat counts as present for 50
 * seconds, and a lock lives 5 minutes from its latest acquisition. Saving is allowed only after
 * comparing the caller's token with the current live lock.
 */
package com.eldanix.service;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Presence and optimistic edit-lock state for attachment modals.
 *
 * <p>This does not create domain events or history: presence is ephemeral
 * and locks only protect the editor modal from concurrent saves. Entries are
 * TTL-based so a closed tab/browser cannot keep a lock forever.
 */
@Service
public class AttachmentEditingService {

    /**
     * A touch at time t keeps the user listed by active() until t plus 50 seconds, unless the user
     * touches again.
     */
    static final Duration PRESENCE_TTL = Duration.ofSeconds(50);
    static final Duration LOCK_TTL = Duration.ofMinutes(5);

    private final AttachmentEditingStore store;
    private final Clock clock;

    public AttachmentEditingService() {
        this(Clock.systemUTC());
    }

    AttachmentEditingService(Clock clock) {
        this(new InMemoryAttachmentEditingStore(), clock);
    }

    /**
     * getIfAvailable is called once for the check and again for the value; without a JDBC store
     * bean, the service falls back to in-memory state held by this instance.
     */
    @Autowired
    public AttachmentEditingService(ObjectProvider<JdbcAttachmentEditingStore> shared) {
        // Use the shared JDBC store when one is available, otherwise the in-memory store.
        this(shared.getIfAvailable() != null
                ? shared.getIfAvailable()
                : new InMemoryAttachmentEditingStore(), Clock.systemUTC());
    }

    AttachmentEditingService(AttachmentEditingStore store, Clock clock) {
        this.store = store;
        this.clock = clock;
    }

    public Session touch(UUID attachmentId, UUID userId) {
        Instant now = clock.instant();
        return store.touch(attachmentId, userId, now, now.minus(PRESENCE_TTL));
    }

    public void leave(UUID attachmentId, UUID userId) {
        store.leave(attachmentId, userId);
    }

    public List<Session> active(UUID attachmentId) {
        return store.active(attachmentId, clock.instant().minus(PRESENCE_TTL));
    }

    public LockResult lock(UUID attachmentId, UUID userId, String token) {
        // A null or blank token never acquires the lock; the caller gets the current live lock
        // back to see who holds it.
        if (token == null || token.isBlank()) {
            return new LockResult(false, currentLock(attachmentId));
        }
        Instant now = clock.instant();
        LockResult result = store.lock(attachmentId, userId, token, now, now.plus(LOCK_TTL));
        // A successful lock also refreshes presence, so the holder shows as active.
        if (result.acquired()) touch(attachmentId, userId);
        return result;
    }

    public boolean unlock(UUID attachmentId, String token) {
        if (token == null) return false;
        return store.unlock(attachmentId, token, clock.instant());
    }

    public Lock currentLock(UUID attachmentId) {
        return store.currentLock(attachmentId, clock.instant());
    }

    public boolean saveAllowed(UUID attachmentId, String token) {
        Lock current = currentLock(attachmentId);
        // With no live lock any save passes, even with a null token; otherwise the token must
        // exactly equal the lock's token.
        return current == null || (token != null && current.token().equals(token));
    }

    public record Session(UUID userId, Instant openedAt, Instant lastSeenAt) {}
    public record Lock(String token, UUID userId, Instant expiresAt) {}
    public record LockResult(boolean acquired, Lock current) {}
}
