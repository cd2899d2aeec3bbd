package com.eldanix.recordingpolicy;

import com.eldanix.model.LiveKitRoom;
import com.eldanix.service.LiveKitService;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Stores explicit per-room recording policies; rooms without one use the default.
 */
@Profile("!desktop")
@Service
@RequiredArgsConstructor
public class RoomRecordingPolicyService {

    private final RoomRecordingPolicyRepository repository;
    private final LiveKitService liveKitService;

    /** Empty when the room has no explicit policy. */
    public Optional<RecordingPolicy> policyOf(UUID roomId) {
        return Optional.ofNullable(liveKitService.recordingPolicyOf(roomId));
    }

    /**
     * A null policy clears an explicit choice back to the default; anything else replaces it.
     */
    public void set(UUID roomId, RecordingPolicy policy, UUID actor) {
        if (policy == null) {
            // The existence check makes clearing a room without a row a no-op.
            if (repository.existsById(roomId)) repository.deleteById(roomId);
            return;
        }
        // Saving under an existing room id replaces the row, with the new actor and time.
        repository.save(new RoomRecordingPolicy(roomId, policy, actor, new Date()));
    }

    /** Only users who may moderate the room may change its policy. */
    public boolean canChange(UUID userId, LiveKitRoom room) {
        return liveKitService.canModerateRoom(userId, room);
    }

    /**
     * Participant or moderator: such a user may see the policy even if it would not let them
     * record. Anyone else is treated as an outsider.
     */
    public boolean isParticipant(UUID userId, LiveKitRoom room) {
        // Moderators count even if they never joined the call, so an organizer can always read and
        // change the policy.
        return liveKitService.canModerateRoom(userId, room)
                || liveKitService.isCallParticipant(userId, room);
    }

    /**
     * Decided in LiveKitService, not here, so there is a single rule for who may record.
     */
    public boolean canStart(UUID userId, LiveKitRoom room) {
        return liveKitService.canStartRecording(userId, room);
    }
}
