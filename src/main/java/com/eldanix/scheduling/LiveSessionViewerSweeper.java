/*
 * Every viewer-sweep-ms (default 5000 ms) asks LiveSessionService to drop viewers idle past a
 * grace period, taking no cluster lease.
 */
package com.eldanix.scheduling;

import com.eldanix.service.LiveSessionService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Profile("!desktop")
public class LiveSessionViewerSweeper {
    private final LiveSessionService liveSessions;
    @Value("${live-sessions.viewer-grace-seconds:12}")
    private long graceSeconds;

    public LiveSessionViewerSweeper(LiveSessionService liveSessions) {
        this.liveSessions = liveSessions;
    }

    @Scheduled(fixedDelayString = "${live-sessions.viewer-sweep-ms:5000}")
    public void sweep() {
        // The grace is configured in seconds and converted here, so the default 12 becomes 12000
        // ms.
        liveSessions.sweepStaleViewers(graceSeconds * 1000L);
    }
}
