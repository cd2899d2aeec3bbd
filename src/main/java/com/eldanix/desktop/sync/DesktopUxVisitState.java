package com.eldanix.desktop.sync;

import java.time.Instant;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class DesktopUxVisitState {

    private volatile Instant lastVisitAt;

    /**
     * Read and write happen under one lock. Each call returns the time passed to the previous
     * call, or null on the first call.
     */
    public synchronized Instant consumePreviousAndUpdateNow(Instant now) {
        Instant prev = lastVisitAt;
        lastVisitAt = now;
        return prev;
    }
}
