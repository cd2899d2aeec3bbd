/*
 * Finds an existing acknowledgment of a recording by signed-in user or by guest key, and lists a
 * recording's acknowledgments oldest first.
 */
package com.eldanix.recordingconsent;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingRecordingAckRepository extends JpaRepository<MeetingRecordingAck, UUID> {

    Optional<MeetingRecordingAck> findFirstByRecordingIdAndUserId(UUID recordingId, UUID userId);

    Optional<MeetingRecordingAck> findFirstByRecordingIdAndGuestKey(UUID recordingId, String guestKey);

    List<MeetingRecordingAck> findByRecordingIdOrderByAcknowledgedAtAsc(UUID recordingId);
}
