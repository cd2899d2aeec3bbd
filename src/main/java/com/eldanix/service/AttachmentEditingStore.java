package com.eldanix.service;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Storage port of {@link AttachmentEditingService}'s presence and optimistic edit-lock
 * state.
 *
 * <p>Methods take the caller's "now" rather than reading a clock themselves − the
 * service owns the {@link java.time.Clock}, which keeps TTL semantics identical across
 * implementations.
 */
interface AttachmentEditingStore {

    /** Records a heartbeat and returns the freshly seen session. */
    AttachmentEditingService.Session touch(UUID attachmentId,
                                           UUID userId,
                                           Instant now,
                                           Instant activeSince);

    /** Removes the session. */
    void leave(UUID attachmentId, UUID userId);

    /** Sessions seen after {@code activeSince}. */
    List<AttachmentEditingService.Session> active(UUID attachmentId, Instant activeSince);

    /**
     * Acquires or renews the lock for the same user/token. A live lock held by another
     * token is returned in the result.
     */
    AttachmentEditingService.LockResult lock(UUID attachmentId,
                                             UUID userId,
                                             String token,
                                             Instant now,
                                             Instant expiresAt);

    /** Releases the lock if the caller holds {@code token}. */
    boolean unlock(UUID attachmentId, String token, Instant now);

    /** The live lock, or {@code null}. */
    AttachmentEditingService.Lock currentLock(UUID attachmentId, Instant now);
}
