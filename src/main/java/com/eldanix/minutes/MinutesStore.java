package com.eldanix.minutes;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Persistence of the meeting minutes journal. The limits and the rules for the states live in
 * {@link MinutesRecordingService}.
 */
public interface MinutesStore {

    void insert(MinutesStart start);

    /**
     * Called after every step of a run, so a poll sees the phase the run has reached.
     */
    void update(MinutesStart start);

    /** The latest start of the video — its current state. */
    Optional<MinutesStart> latest(UUID videoId);

    /** Charged rows since the given time; a null user counts the whole server. */
    int countCharged(UUID userId /* nullable */, Instant since);

    /** Unfinished starts since the given time. */
    List<MinutesStart> unfinished(Instant since);
}
