/*
 * Spring Data repository of meeting participant intents, read per frame or per whole video.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.MeetingParticipantIntent;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MeetingParticipantIntentRepository extends JpaRepository<MeetingParticipantIntent, UUID> {

    /**
     * Intents carrying the given frame id.
     */
    List<MeetingParticipantIntent> findByFrameId(UUID frameId);

    /**
     * All intents of a video, across frames.
     */
    List<MeetingParticipantIntent> findByVideoId(UUID videoId);
}
