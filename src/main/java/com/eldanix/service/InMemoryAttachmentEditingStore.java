/*
 * Keeps attachment-editing presence and edit locks in process memory, in two concurrent maps keyed
 * by attachment id. Presence is a per-attachment map from user to Session: touch refreshes it,
 * leave removes it and active prunes it, and an emptied inner map is dropped. Locks hold one
 * token-identified Lock per attachment, and expired ones are removed lazily by currentLock.
 */
package com.eldanix.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class InMemoryAttachmentEditingStore implements AttachmentEditingStore {
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<UUID, AttachmentEditingService.Session>> sessions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, AttachmentEditingService.Lock> locks = new ConcurrentHashMap<>();

    @Override
    public AttachmentEditingService.Session touch(UUID attachmentId, UUID userId, Instant now, Instant staleBefore) {
        // The one-slot array lets the lambda hand back the Session it built, since a captured
        // local must be effectively final.
        AttachmentEditingService.Session[] touched = new AttachmentEditingService.Session[1];
        sessions.compute(attachmentId, (ignored, existing) -> {
            var file = existing != null ? existing : new ConcurrentHashMap<UUID, AttachmentEditingService.Session>();
            // openedAt survives only if the previous session is fresh; with staleBefore at 10:00,
            // one last seen at 9:59 restarts at now, and one seen at 10:01 keeps its openedAt.
            touched[0] = file.compute(userId, (ignore, previous) -> new AttachmentEditingService.Session(
                    userId,
                    previous == null || previous.lastSeenAt().isBefore(staleBefore) ? now : previous.openedAt(),
                    now
            ));
            return file;
        });
        return touched[0];
    }

    @Override
    public void leave(UUID attachmentId, UUID userId) {
        var file = sessions.get(attachmentId);
        if (file == null) return;
        file.remove(userId);
        // The entry is dropped only while it still maps to this same inner map and that map is still empty.
        if (file.isEmpty()) sessions.computeIfPresent(attachmentId, (ignored, current) -> current == file && current.isEmpty() ? null : current);
    }

    @Override
    public List<AttachmentEditingService.Session> active(UUID attachmentId, Instant staleBefore) {
        var file = sessions.get(attachmentId);
        if (file == null) return List.of();
        // Stale sessions are removed here, not just filtered, so active also cleans up.
        file.entrySet().removeIf(e -> e.getValue().lastSeenAt().isBefore(staleBefore));
        if (file.isEmpty()) {
            sessions.computeIfPresent(attachmentId, (ignored, current) -> current == file && current.isEmpty() ? null : current);
            return List.of();
        }
        var out = new ArrayList<>(file.values());
        // Sorted by openedAt, with ties broken by userId, and returned as an immutable copy.
        out.sort(Comparator.comparing(AttachmentEditingService.Session::openedAt).thenComparing(AttachmentEditingService.Session::userId));
        return List.copyOf(out);
    }

    @Override
    public AttachmentEditingService.LockResult lock(UUID attachmentId, UUID userId, String token, Instant now, Instant expiresAt) {
        AttachmentEditingService.Lock[] conflict = new AttachmentEditingService.Lock[1];
        locks.compute(attachmentId, (ignored, current) -> {
            // A live lock with another token blocks; the same token refreshes its expiry and user,
            // and an expired lock is overwritten.
            if (current != null && current.expiresAt().isAfter(now) && !current.token().equals(token)) {
                conflict[0] = current;
                return current;
            }
            return new AttachmentEditingService.Lock(token, userId, expiresAt);
        });
        // On success the lock is reread through currentLock, which returns null if expiresAt is
        // not after now.
        return conflict[0] != null ? new AttachmentEditingService.LockResult(false, conflict[0]) : new AttachmentEditingService.LockResult(true, currentLock(attachmentId, now));
    }

    @Override
    public boolean unlock(UUID attachmentId, String token, Instant now) {
        var current = currentLock(attachmentId, now);
        if (current == null || !current.token().equals(token)) return false;
        // The conditional remove returns false if the lock was replaced after it was read.
        return locks.remove(attachmentId, current);
    }

    @Override
    public AttachmentEditingService.Lock currentLock(UUID attachmentId, Instant now) {
        var current = locks.get(attachmentId);
        // An expiry equal to now already counts as expired.
        if (current != null && !current.expiresAt().isAfter(now)) {
            locks.remove(attachmentId, current);
            return null;
        }
        return current;
    }
}
