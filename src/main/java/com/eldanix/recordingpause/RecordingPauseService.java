package com.eldanix.recordingpause;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.service.LiveKitService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Pause/resume orchestration for LiveKit recordings.
 *
 * Stop → persist {@link RecordingPause}; resume → start a NEW recording row, map its
 * id to the pause's ROOT via {@link RecordingSegment}, and drop the pause row.
 * The root recording id is the stable handle callers keep.
 *
 * The actual stop call is delegated to {@link LiveKitService#stopRecording}; this
 * service only owns the pause state machine + segment bookkeeping layered on top of it.
 */
@Profile("!desktop")
@Service
@RequiredArgsConstructor
public class RecordingPauseService {

    private final RecordingPauseRepository pauses;
    private final RecordingSegmentRepository segments;
    private final LiveKitService liveKitService;

    /**
     * Current pause state. Empty when nothing is paused.
     *
     * <p>A pause row is only live while its session is live AND has no running primary
     * recording. Otherwise the row is stale and is deleted here.</p>
     */
    @Transactional
    public Optional<RecordingPause> state(LiveKitRoom room) {
        Optional<RecordingPause> pause = pauses.findById(room.getId());
        if (pause.isEmpty()) return pause;

        // The pause counts only while the room is active and no primary recording runs. If a
        // recording is running again or the room has ended, the row is stale and is deleted below,
        // so this read can write.
        if (room.isActive() && !liveKitService.findRunningPrimaryRecording(room.getId()).isPresent()) {
            return pause;
        }

        pauses.deleteById(room.getId());
        return Optional.empty();
    }

    /**
     * The root recording id for a given id — the segment's root for a segment, or the id
     * unchanged otherwise (a root, or not a known recording).
     */
    public UUID rootOf(UUID recordingId) {
        // A root has no segment row, so it maps to itself. An unknown id also comes back
        // unchanged.
        return segments.findBySegmentRecordingId(recordingId)
                .map(RecordingSegment::getRootRecordingId)
                .orElse(recordingId);
    }

    /** Root id first, then its segments in capture order — the merged timeline order. */
    public List<UUID> segmentIdsOf(UUID rootRecordingId) {
        List<UUID> ids = new ArrayList<>();
        // The root always comes first, so the list is never empty, even before any resume.
        ids.add(rootRecordingId);
        for (RecordingSegment s : segments.findByRootRecordingIdOrderByOrdinalAsc(rootRecordingId)) {
            ids.add(s.getSegmentRecordingId());
        }
        return ids;
    }

    /**
     * Stop the running egress and record the pause. {@code current} is the live recording
     * (root or a segment). If the stop fails, no pause row is left.
     */
    public RecordingPause pause(LiveKitRoom room, LiveKitRecording current, UUID userId) {
        // Resolving through the segment map means pausing a segment still parks the original root
        // as the handle.
        UUID root = rootOf(current.getId());
        try {
            liveKitService.stopRecording(current.getEgressId());
        } catch (RuntimeException stopFailed) {
            // A failed stop leaves no pause behind. The original exception is rethrown.
            pauses.deleteById(room.getId());
            throw stopFailed;
        }
        // The pause is keyed by room id, so a room holds at most one pause. It is saved after the
        // stop call, so a state read during the stop cannot take it as stale beside the recording
        // that still runs and delete it.
        return pauses.save(new RecordingPause(
                room.getId(), root, current.getId(), userId, new Date()));
    }

    /**
     * Start a fresh egress, append it as a segment of the paused root, and clear the pause.
     * Returns the new (segment) recording.
     */
    @Transactional
    public LiveKitRecording resume(LiveKitRoom room, RecordingPause pause, UUID userId) {
        // Inherit the root's calendar-event link for the resumed segment.
        LiveKitRecording root = liveKitService.listRecordings(room.getId()).stream()
                .filter(r -> pause.getRootRecordingId().equals(r.getId())).findFirst().orElse(null);
        // If the root is not among the room's recordings, the new segment gets no event link.
        UUID eventId = root == null ? null : root.getCalendarEventId();
        // Moderators resume as a manual start, other participants as a participant start.
        String reason = liveKitService.canModerateRoom(userId, room)
                ? "manual"
                : "manual_participant";
        LiveKitRecording next = liveKitService.startRecording(
                room.getId(), room.getWorkspaceId(), userId, userId.toString(), reason, eventId);

        // Ordinals continue from the count of existing segments. With two earlier resumes, this
        // segment gets 3.
        int ordinal = segments.findByRootRecordingIdOrderByOrdinalAsc(pause.getRootRecordingId()).size() + 1;
        segments.save(new RecordingSegment(next.getId(), pause.getRootRecordingId(), ordinal, new Date()));
        // The pause is cleared only after the new segment is mapped to its root.
        pauses.deleteById(room.getId());

        // A participant may have joined while we were paused; enable their audio on the new
        // segment so they're recorded like any other mid-recording join.
        liveKitService.catchUpParticipantAudioAfterStart(room, next, "resume_after_pause");
        return next;
    }

    /** Clear any dangling pause (room end / end-session). Pause rows are ephemeral. */
    @Transactional
    public void end(LiveKitRoom room) {
        // Nothing is deleted when the room has no pause.
        if (pauses.existsById(room.getId())) pauses.deleteById(room.getId());
    }
}
