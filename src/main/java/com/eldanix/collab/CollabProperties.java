package com.eldanix.collab;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Collab WebSocket/Yjs configuration properties.
 * All values have defaults; override in application properties.
 */
@Component
@Profile("server")
public class CollabProperties {

    /** Poll interval for Yjs update channel (ms). */
    @Value("${layers.collab.poll-interval-ms:200}")
    private long pollIntervalMs;

    /** Poll batch size. */
    @Value("${layers.collab.poll-batch-size:500}")
    private int pollBatchSize;

    /** Awareness TTL in ms. */
    @Value("${layers.collab.awareness-ttl-ms:30000}")
    private long awarenessTtlMs;

    /**
     * Injected once when the bean is created, so changing a property needs a restart. The defaults
     * are 200 ms, 500 per batch and 30,000 ms TTL.
     */
    public long getPollIntervalMs() {
        return pollIntervalMs;
    }

    public int getPollBatchSize() {
        return pollBatchSize;
    }

    public long getAwarenessTtlMs() {
        return awarenessTtlMs;
    }
}
