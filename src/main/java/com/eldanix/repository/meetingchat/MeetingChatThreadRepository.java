/*
 * Spring Data repository of meeting chat threads, one lookup per video and user pair.
 */
package com.eldanix.repository.meetingchat;

import com.eldanix.model.meetingchat.MeetingChatThread;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingChatThreadRepository extends JpaRepository<MeetingChatThread, UUID> {
    /**
     * Several matches throw rather than return one.
     */
    Optional<MeetingChatThread> findByVideoIdAndUserId(UUID videoId, UUID userId);
}
