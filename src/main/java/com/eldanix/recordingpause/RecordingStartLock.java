package com.eldanix.recordingpause;

import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * A small striped lock that serializes recording starts for a given room.
 *
 * <p>Striped at {@value #STRIPES} buckets to keep contention bounded — different rooms
 * usually hash to different stripes; same-room concurrent starts serialize. The stripes
 * live as long as the component, so no per-room cleanup is needed.
 */
@Component
public class RecordingStartLock {

    private static final int STRIPES = 64;
    private final Object[] stripes = new Object[STRIPES];

    public RecordingStartLock() {
        for (int i = 0; i < STRIPES; i++) stripes[i] = new Object();
    }

    /** Run {@code action} under the per-room stripe. */
    public <T> T run(UUID roomId, Supplier<T> action) {
        // floorMod keeps the index in 0..63 even for a negative hashCode. A null room id uses
        // stripe 0.
        Object lock = stripes[Math.floorMod(roomId == null ? 0 : roomId.hashCode(), STRIPES)];
        // This only serializes threads in this JVM. Unrelated rooms that share a stripe also wait
        // for each other.
        synchronized (lock) {
            return action.get();
        }
    }
}
