package com.eldanix.recordingpause;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.video.WebVttUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Resolves a recording to its meeting and assembles a meeting from its segments.
 */
@Component
public class MeetingSegments {

    private final RecordingSegmentRepository segments;
    private final RecordingPauseRepository pauses;
    private final LiveKitRoomRepository rooms;

    public MeetingSegments(
        RecordingSegmentRepository segments,
        RecordingPauseRepository pauses,
        LiveKitRoomRepository rooms
    ) {
        this.segments = segments;
        this.pauses = pauses;
        this.rooms = rooms;
    }

    /**
     * The recording itself for a standalone recording, its root for a segment.
     */
    public UUID rootOf(UUID recordingId) {
        // A null id gives null. An id not stored as a segment is returned as is.
        if (recordingId == null) return null;
        return segments.findBySegmentRecordingId(recordingId)
            .map(RecordingSegment::getRootRecordingId)
            .orElse(recordingId);
    }

    /**
     * True only for ids stored as segments. A root recording gives false.
     */
    public boolean isLaterSegment(UUID recordingId) {
        return recordingId != null && segments.findBySegmentRecordingId(recordingId).isPresent();
    }

    /** The meeting's recordings in order: the root first, then its segments. */
    public List<UUID> idsOf(UUID rootRecordingId) {
        // The root is always first, so the list is never empty, even when the meeting has no
        // segments.
        List<UUID> ids = new ArrayList<>();
        ids.add(rootRecordingId);
        for (RecordingSegment s : segments.findByRootRecordingIdOrderByOrdinalAsc(rootRecordingId)) {
            ids.add(s.getSegmentRecordingId());
        }
        return ids;
    }

    /**
     * Whether the room holds a pause for this root and the room is still active.
     */
    public boolean awaitingResume(LiveKitRecording root) {
        // Pauses are keyed by room id. The result is false when the room's pause belongs to a
        // different root, or the room is missing or inactive.
        if (root == null || root.getRoomId() == null) return false;
        return pauses.findById(root.getRoomId())
            .filter(p -> root.getId().equals(p.getRootRecordingId()))
            .flatMap(p -> rooms.findById(root.getRoomId()))
            .map(LiveKitRoom::isActive)
            .orElse(false);
    }

    // --- How to assemble a meeting from its segments. ------------------------

    /**
     * One segment's captions plus its duration in seconds, if known.
     */
    public record Part(List<WebVttUtils.Cue> cues, Double durationSec) {}

    /**
     * Lays the parts end to end, shifting each part's cues by the length of the parts
     * before it.
     */
    public static List<WebVttUtils.Cue> stitch(List<Part> parts) {
        List<WebVttUtils.Cue> out = new ArrayList<>();
        // Example: part one lasts 10s but its last cue ends at 12s, so part two's cues shift by
        // 12. A part with no duration and no cues adds nothing.
        double offset = 0;
        for (Part part : parts) {
            List<WebVttUtils.Cue> cues = part.cues() == null ? List.of() : part.cues();

            double lastEnd = 0;
            for (WebVttUtils.Cue c : cues) {
                // Only the times shift. Text and speaker are kept.
                out.add(new WebVttUtils.Cue(c.startSec() + offset, c.endSec() + offset, c.text(), c.speaker()));
                lastEnd = Math.max(lastEnd, c.endSec());
            }

            // The captions can run past the known duration, so the next part never starts
            // before this part's last cue ends.
            Double d = part.durationSec();
            offset += (d != null && d > 0) ? Math.max(d, lastEnd) : lastEnd;
        }
        return out;
    }

    /** Length of one recording in seconds, or null when it has no positive span. */
    public static Double durationSec(LiveKitRecording r) {
        if (r == null || r.getStartedAt() == null || r.getEndedAt() == null) return null;
        // Example: started at 10:00:00.000 and ended at 10:00:01.500 gives 1.5. A zero or negative
        // span gives null.
        long ms = r.getEndedAt().getTime() - r.getStartedAt().getTime();
        return ms > 0 ? ms / 1000.0 : null;
    }
}
