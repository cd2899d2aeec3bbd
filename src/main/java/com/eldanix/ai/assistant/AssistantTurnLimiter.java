package com.eldanix.ai.assistant;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Bounds concurrent assistant turns. A global semaphore caps the number of
 * turns running at once on this instance, and each key may have only one
 * turn in flight. State is kept in memory only.
 */
@Component
public class AssistantTurnLimiter {

    public static final String BUSY_CODE = "ASSISTANT_ROOM_BUSY";
    public static final String OVERLOADED_CODE = "ASSISTANT_OVERLOADED";

    /** Default number of turns that may run concurrently. */
    static final int MAX_CONCURRENT_TURNS = 32;

    public enum Outcome {
        STARTED,
        /** The same key already has a turn in flight. */
        BUSY,
        /** The instance-wide cap is reached. */
        OVERLOADED
    }

    private final ConcurrentHashMap<UUID, Boolean> active = new ConcurrentHashMap<>();
    private final Semaphore slots;

    @Autowired
    public AssistantTurnLimiter() {
        this(MAX_CONCURRENT_TURNS);
    }

    /** Package-scoped constructor with a custom cap. */
    AssistantTurnLimiter(int maxConcurrentTurns) {
        this.slots = new Semaphore(maxConcurrentTurns);
    }

    public Outcome begin(UUID seatKey) {
        // The key is claimed before a slot is taken, so a second turn for the same key is BUSY
        // without using up a slot.
        if (active.putIfAbsent(seatKey, Boolean.TRUE) != null) {
            return Outcome.BUSY;
        }
        if (!slots.tryAcquire()) {
            // The claim is undone so that a later retry for this key is not reported BUSY.
            active.remove(seatKey);
            return Outcome.OVERLOADED;
        }
        return Outcome.STARTED;
    }

    /**
     * Call only after STARTED. After BUSY, this would remove the running turn's key and release
     * its slot.
     */
    public void end(UUID seatKey) {
        // Only a claimed key releases a slot, so a repeated end does not raise the cap.
        if (active.remove(seatKey) != null) {
            slots.release();
        }
    }
}
