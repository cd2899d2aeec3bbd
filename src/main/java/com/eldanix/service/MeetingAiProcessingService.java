/*
 * Keeps a per-room flag that says whether long AI analysis should run for a meeting, and carries
 * that choice through to the heavy analysis of the recording. Moderators read it through state and
 * change it through setEnabled. setEnabled refuses the change once the room's latest recording is
 * already being analysed, saves the room, and notifies the room's group members and both
 * direct-call users. rememberOnRecording copies an enabled flag onto a new recording. Later,
 * startIfRequested starts the analysis for that recording's video at most once.
 */
package com.eldanix.service;

import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.heavyanalysis.MeetingHeavyAnalysisStateRepository;
import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisService;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Per-meeting toggle for long AI analysis. */
@Service
@RequiredArgsConstructor
@Slf4j
public class MeetingAiProcessingService {

    private final LiveKitRoomRepository roomRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final MeetingHeavyAnalysisStateRepository heavyStateRepository;
    /**
     * Both services are looked up lazily and may be absent: without LiveKitService no one can
     * moderate and no announcement is sent, and without the heavy analysis service
     * startIfRequested does nothing.
     */
    private final ObjectProvider<LiveKitService> liveKitServiceProvider;
    private final ObjectProvider<MeetingHeavyAnalysisService> heavyAnalysisServiceProvider;

    /**
     * Optional bus; when it is null, setEnabled still saves the change but publishes no event.
     */
    @Autowired(required = false)
    private LiveKitEventBus eventBus;

    /**
     * Applies only to rooms nobody has toggled yet, as decided in isEnabled.
     */
    @Value("${layers.meeting.ai-processing-default:false}")
    private boolean aiProcessingDefault;

    /**
     * A room counts as never toggled when the flag is false and no timestamp is set. After any
     * setEnabled call the timestamp exists, so the stored value wins even when it is false: with
     * the default true, a moderator who disables gets false from then on.
     */
    public boolean isEnabled(LiveKitRoom room) {
        if (room == null) return false;
        if (!room.isAiProcessingRequested() && room.getAiProcessingRequestedAt() == null) {
            return aiProcessingDefault;
        }
        return room.isAiProcessingRequested();
    }

    @Transactional(readOnly = true)
    public View state(LiveKitRoom room, UUID userId) {
        boolean moderator = canModerate(room, userId);
        String locked = lockedReason(room);
        return new View(
                isEnabled(room),
                moderator && locked == null,
                room.getAiProcessingRequestedBy(),
                room.getAiProcessingRequestedAt(),
                locked
        );
    }

    @Transactional
    public View setEnabled(LiveKitRoom room, UUID userId, boolean enabled) {
        // Returns null rather than throwing when the user cannot moderate or the room is locked,
        // so callers must treat null as a refusal.
        if (!canModerate(room, userId)) return null;
        if (lockedReason(room) != null) return null;
        room.setAiProcessingRequested(enabled);
        // The requester is cleared on disable, so a later enable records only the user who enabled
        // it.
        room.setAiProcessingRequestedBy(enabled ? userId : null);
        // Stamped on disable too, because isEnabled uses this timestamp to tell an explicit choice
        // from the configured default.
        room.setAiProcessingRequestedAt(new Date());
        LiveKitRoom saved = roomRepository.save(room);
        // The announcement uses the saved entity and runs inside this transaction, before the new
        // state is read back for the caller.
        announce(saved, userId, enabled);
        return state(saved, userId);
    }

    @Transactional
    public void rememberOnRecording(LiveKitRecording recording, LiveKitRoom room) {
        // Only sets the flag and never clears it, so a recording marked earlier stays marked even
        // if the room is disabled afterwards.
        if (recording == null || room == null || !isEnabled(room)) return;
        recording.setAiProcessingRequested(true);
        recording.setAiProcessingRequestedBy(room.getAiProcessingRequestedBy());
        recordingRepository.save(recording);
    }

    public void startIfRequested(LiveKitRecording recording) {
        if (recording == null || !recording.isAiProcessingRequested()) return;
        if (recording.getVideoId() == null) return;
        MeetingHeavyAnalysisService svc = heavyAnalysisServiceProvider.getIfAvailable();
        if (svc == null) return;
        // An existing heavy-analysis state row for this video means analysis was already started
        // or attempted, so a repeat call does not start it twice.
        if (heavyStateRepository.findById(recording.getVideoId()).isPresent()) return;
        // The user who enabled the flag is the actor; when none was recorded, the user who started
        // the recording is used instead.
        UUID actor = recording.getAiProcessingRequestedBy() != null
                ? recording.getAiProcessingRequestedBy() : recording.getStartedBy();
        MeetingHeavyAnalysisService.StartOutcome outcome =
                svc.startRequestedInCall(recording.getVideoId(), actor);
        // A refused start is only logged with its refusal code; nothing is retried and the caller
        // is not told.
        if (!outcome.started()) {
            log.info("Разбор по решению из звонка не пошёл. videoId={} причина={}",
                    recording.getVideoId(), outcome.refusalCode());
        }
    }

    /**
     * The only locked reason produced here; View.lockedReason is null when the flag may still be
     * changed.
     */
    public static final String LOCKED_PROCESSING_STARTED = "PROCESSING_STARTED";

    /**
     * Only the most recent recording of the room is checked, and the lock holds only while its
     * analysis status is RUNNING, so any other status unlocks the toggle again.
     */
    private String lockedReason(LiveKitRoom room) {
        LiveKitRecording latest = recordingRepository
                .findByRoomIdOrderByCreatedAtDesc(room.getId())
                .stream().findFirst().orElse(null);
        if (latest == null || latest.getVideoId() == null) return null;
        return heavyStateRepository.findById(latest.getVideoId())
                .filter(s -> "RUNNING".equals(s.getStatus()))
                .map(s -> LOCKED_PROCESSING_STARTED)
                .orElse(null);
    }

    private boolean canModerate(LiveKitRoom room, UUID userId) {
        LiveKitService svc = liveKitServiceProvider.getIfAvailable();
        return svc != null && svc.canModerateRoom(userId, room);
    }

    /**
     * One payload map is shared by every event. A user who is both a group member and one of the
     * direct-call pair receives two events.
     */
    private void announce(LiveKitRoom room, UUID actorId, boolean enabled) {
        if (eventBus == null) return;
        LiveKitService svc = liveKitServiceProvider.getIfAvailable();
        if (svc == null) return;
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("roomId", room.getId().toString());
        payload.put("enabled", enabled);
        payload.put("changedBy", actorId == null ? null : actorId.toString());
        for (UUID memberId : svc.listGroupMemberUserIds(room.getId())) {
            if (memberId == null) continue;
            eventBus.publish(new LiveKitEventBus.Event(
                    "ai_processing_changed", null, memberId, room.getId(), payload));
        }
        // Rooms for a direct call carry their two users here; null slots are skipped, so rooms
        // without them publish only to group members.
        for (UUID pairMember : new UUID[]{room.getDmUserA(), room.getDmUserB()}) {
            if (pairMember == null) continue;
            eventBus.publish(new LiveKitEventBus.Event(
                    "ai_processing_changed", null, pairMember, room.getId(), payload));
        }
    }

    public record View(
            boolean enabled,
            boolean canChange,
            UUID changedBy,
            Date changedAt,
            String lockedReason
    ) {}
}
