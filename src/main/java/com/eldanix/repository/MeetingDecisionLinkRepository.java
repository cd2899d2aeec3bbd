/*
 * Repository for the decision links of a meeting video, listed all together or filtered by an
 * exact status.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingDecisionLink;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingDecisionLinkRepository extends JpaRepository<MeetingDecisionLink, UUID> {
    List<MeetingDecisionLink> findByVideoId(UUID videoId);
    List<MeetingDecisionLink> findByVideoIdAndStatus(UUID videoId, String status);
}
