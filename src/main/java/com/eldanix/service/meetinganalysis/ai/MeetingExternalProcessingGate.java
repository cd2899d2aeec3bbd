package com.eldanix.service.meetinganalysis.ai;

import com.eldanix.confidentiality.ConfidentialityService;
import com.eldanix.model.ParentType;
import com.eldanix.repository.LiveKitRecordingRepository;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Whether a meeting's room opted out of external AI processing.
 *
 * <p>The choice is made at the room: every meeting of the room follows it, and
 * a video whose recording has no room is allowed.
 */
@Component
public class MeetingExternalProcessingGate {

    private static final Logger log = LoggerFactory.getLogger(MeetingExternalProcessingGate.class);

    private final ConfidentialityService confidentiality;
    private final LiveKitRecordingRepository recordings;

    public MeetingExternalProcessingGate(
            @Autowired(required = false) ConfidentialityService confidentiality,
            @Autowired(required = false) LiveKitRecordingRepository recordings) {
        this.confidentiality = confidentiality;
        this.recordings = recordings;
    }

    /**
     * @return {@code true} unless the video sits on a recording whose room has
     *         opted out, or the check itself fails. Also {@code true} when
     *         there is no video, no confidentiality service, no recording
     *         repository, or no room.
     */
    public boolean allows(UUID videoId) {
        if (videoId == null || confidentiality == null || recordings == null) {
            return true;
        }
        try {
            UUID roomId = recordings.findFirstByVideoIdOrderByCreatedAtDesc(videoId)
                    .map(r -> r.getRoomId())
                    .orElse(null);
            if (roomId == null) {
                return true;
            }
            if (confidentiality.allowsExternalProcessing(ParentType.ROOM, roomId)) {
                return true;
            }
            log.info("Встреча не отдана внешней модели: уровень конфиденциальности разговора. "
                    + "videoId={} roomId={}", videoId, roomId);
            return false;
        } catch (Exception unreadable) {
            // A failed check does not fail the stage: it is logged and the
            // meeting is not given to the external model.
            log.warn("Не удалось проверить уровень конфиденциальности встречи. "
                    + "videoId={} причина={}", videoId, unreadable.getClass().getSimpleName());
            return false;
        }
    }
}
