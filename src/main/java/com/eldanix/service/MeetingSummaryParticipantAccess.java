/*
 * Decides whether a user may open a meeting summary page. The page is traced to its recording, the
 * recording to its room, and the room's own access check decides. Null ids, a missing recording or
 * room, or a deleted room all give false.
 */
package com.eldanix.service;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.repository.LiveKitRecordingRepository;

import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

@Service
public class MeetingSummaryParticipantAccess {
    private final LiveKitRecordingRepository recordings;
    private final ObjectProvider<LiveKitService> liveKitProvider;

    public MeetingSummaryParticipantAccess(
            LiveKitRecordingRepository recordings,
            ObjectProvider<LiveKitService> liveKitProvider) {
        this.recordings = recordings;
        this.liveKitProvider = liveKitProvider;
    }

    public boolean canRecallMeeting(UUID userId, UUID pageId) {
        if (userId == null || pageId == null) {
            return false;
        }
        // getIfAvailable returns null when no LiveKitService bean exists, so this bean can still
        // be created and then denies every call.
        LiveKitService liveKit = liveKitProvider.getIfAvailable();
        if (liveKit == null) {
            return false;
        }
        return recordings.findBySummaryPageId(pageId)
                .map(LiveKitRecording::getRoomId)
                .flatMap(liveKit::findRoomById)
                .filter(room -> !room.isDeleted())
                .map(room -> liveKit.canAccessRoom(userId, room))
                .orElse(false);
    }
}
