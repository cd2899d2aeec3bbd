package com.eldanix.recordingpause;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.service.LiveKitService;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Resolves "is this room recording?" and fans out recording transitions.
 *
 * Each state change is:
 *
 *   1. resolved to a {@link #state(LiveKitRoom) state} (queryable any time), and
 *   2. fanned out as a {@code recording_state} LiveKit data packet on the room's session.
 *
 * <p>This class does NOT start or stop recordings — it only observes the resulting state.
 * Callers that mutate state call {@link #broadcast} with the matching
 * {@link #ACTION_STARTED}/{@link #ACTION_PAUSED}/{@link #ACTION_RESUMED}/
 * {@link #ACTION_STOPPED}.
 */
@Profile("!desktop")
@Slf4j
@Service
@RequiredArgsConstructor
public class RecordingStateService {

    /** Type of the {@code recording_state} control message sent as a session data packet. */
    public static final String MESSAGE_TYPE = "recording_state";

    /** Recording is actively being captured for the room. */
    public static final String STATE_RECORDING = "recording";
    /** No primary recording is running and no pause is parked. */
    public static final String STATE_IDLE = "idle";
    /** A pause is parked (explicit resume expected). */
    public static final String STATE_PAUSED = "paused";

    // ── Transition actions (param to broadcast) ────────────────────────────────
    public static final String ACTION_STARTED = "started";
    /**
     * Equal in text to STATE_PAUSED, but actions and states go into separate payload fields
     * ("action" and "state").
     */
    public static final String ACTION_PAUSED = "paused";
    public static final String ACTION_RESUMED = "resumed";
    public static final String ACTION_STOPPED = "stopped";

    /**
     * One shared mapper is used for serialization only.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final LiveKitService liveKitService;
    private final RecordingPauseService pauses;

    /**
     * Current recording state of the room's live session.
     *
     * <ul>
     *   <li>{@code STATE_RECORDING}: a primary recording is in-flight.</li>
     *   <li>{@code STATE_PAUSED}: a pause is parked, awaiting resume.</li>
     *   <li>{@code STATE_IDLE}: no running primary recording and no unresolved pause.</li>
     * </ul>
     */
    public Map<String, Object> state(LiveKitRoom r) {
        Map<String, Object> dto = new LinkedHashMap<>();
        Optional<LiveKitRecording> running = liveKitService.findRunningPrimaryRecording(r.getId());
        // A running primary recording wins over any pause row. pauses.state is not consulted in
        // that case.
        if (running.isPresent()) {
            LiveKitRecording activePrimary = running.get();
            dto.put("state", STATE_RECORDING);
            dto.put("recordingId", str(activePrimary.getId()));
            dto.put("egressId", activePrimary.getEgressId());
            // Falls back to the creation time when the recording has no start time yet.
            dto.put("startedAt", iso(activePrimary.getStartedAt() != null
                    ? activePrimary.getStartedAt() : activePrimary.getCreatedAt()));
            dto.put("startedBy", str(activePrimary.getStartedBy()));
            dto.put("startedManually",
                    LiveKitService.isManualRecordingReason(activePrimary.getStartedReason()));
            return dto;
        }
        // This may delete a stale pause row as a side effect.
        Optional<RecordingPause> pause = pauses.state(r);
        if (pause.isPresent()) {
            RecordingPause p = pause.get();
            dto.put("state", STATE_PAUSED);
            // Reports the root id, the stable handle, rather than the id of the segment that was
            // stopped.
            dto.put("recordingId", str(p.getRootRecordingId()));
            dto.put("pausedAt", iso(p.getPausedAt()));
            dto.put("pausedBy", str(p.getPausedBy()));
            return dto;
        }
        dto.put("state", STATE_IDLE);
        return dto;
    }

    /**
     * Broadcast a recording transition to the room's LiveKit session participants,
     * together with the resulting state.
     */
    public void broadcast(LiveKitRoom r, String action, UUID actorId) {
        // Rooms without a LiveKit room name have no session to send to and are skipped silently.
        if (r == null || r.getLivekitRoomName() == null) return;
        // Any failure, including serialization, is swallowed, and the caller's transition is not
        // undone.
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("type", MESSAGE_TYPE);
            payload.put("roomId", str(r.getId()));
            payload.put("action", action);
            payload.put("actorId", str(actorId));
            payload.put("at", iso(new Date()));
            // State fields follow the envelope. Their keys do not collide with it, and
            // LinkedHashMap keeps this order in the JSON.
            payload.putAll(state(r));
            liveKitService.sendData(r.getLivekitRoomName(),
                    JSON.writeValueAsString(payload).getBytes(StandardCharsets.UTF_8),
                    null);
        } catch (Exception e) {
            // Best-effort; a failed broadcast is only logged.
            log.warn("recording state broadcast failed roomId={} action={}", r.getId(), action, e);
        }
    }

    /**
     * A null UUID becomes a null field rather than the string "null".
     */
    private static String str(UUID id) { return id == null ? null : id.toString(); }

    /**
     * Renders as ISO-8601 in UTC with a trailing "Z". A null date stays null.
     */
    private static String iso(Date d) { return d == null ? null : d.toInstant().toString(); }

}
