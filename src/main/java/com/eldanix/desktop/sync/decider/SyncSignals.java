/*
 * Immutable snapshot of the inputs SyncPulseDecider reads. The three pending-work flags feed
 * isAnyActivity, which drives both triggering and the short delay. The running and backoff flags
 * make the decider return early. The retry-after and last-activity time tune the delay. The
 * shorter constructor defaults both gating flags to false. serverUrl is carried along but not read
 * by the decider.
 */
package com.eldanix.desktop.sync.decider;

import java.time.Instant;

public class SyncSignals {
    private final String serverUrl;
    private final boolean hasLocalUnsynced;
    private final boolean hasPendingAttachmentUploads;
    private final boolean remoteHasNew;
    private final boolean syncRunning;
    private final boolean syncBackoffActive;
    /**
     * Boxed so null can mean no server hint; the decider treats null, zero and negative values
     * alike and ignores them.
     */
    private final Long serverRetryAfterMs;
    /**
     * A null value makes the decider treat the snapshot as deep idle, giving the 5 minute delay.
     */
    private final Instant lastActivityAt;

    public SyncSignals(String serverUrl,
                       boolean hasLocalUnsynced,
                       boolean hasPendingAttachmentUploads,
                       boolean remoteHasNew,
                       Long serverRetryAfterMs,
                       Instant lastActivityAt) {
        // With this form the decider's running and backoff early returns can never fire, because
        // both flags are fixed to false.
        this(serverUrl, hasLocalUnsynced, hasPendingAttachmentUploads, remoteHasNew, false, false, serverRetryAfterMs, lastActivityAt);
    }

    public SyncSignals(String serverUrl,
                       boolean hasLocalUnsynced,
                       boolean hasPendingAttachmentUploads,
                       boolean remoteHasNew,
                       boolean syncRunning,
                       boolean syncBackoffActive,
                       Long serverRetryAfterMs,
                       Instant lastActivityAt) {
        this.serverUrl = serverUrl;
        this.hasLocalUnsynced = hasLocalUnsynced;
        this.hasPendingAttachmentUploads = hasPendingAttachmentUploads;
        this.remoteHasNew = remoteHasNew;
        this.syncRunning = syncRunning;
        this.syncBackoffActive = syncBackoffActive;
        this.serverRetryAfterMs = serverRetryAfterMs;
        this.lastActivityAt = lastActivityAt;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public boolean hasLocalUnsynced() {
        return hasLocalUnsynced;
    }

    public boolean hasPendingAttachmentUploads() {
        return hasPendingAttachmentUploads;
    }

    public boolean remoteHasNew() {
        return remoteHasNew;
    }

    public boolean isSyncRunning() {
        return syncRunning;
    }

    public boolean isSyncBackoffActive() {
        return syncBackoffActive;
    }

    public Long getServerRetryAfterMs() {
        return serverRetryAfterMs;
    }

    public Instant getLastActivityAt() {
        return lastActivityAt;
    }

    public boolean isAnyActivity() {
        // These are the same three flags the decider checks for triggering, so for a non-null
        // snapshot that passes the running and backoff checks, the trigger and activity outputs
        // always match.
        return hasLocalUnsynced || hasPendingAttachmentUploads || remoteHasNew;
    }
}
