/*
 * Spring Data repository of links between meetings (by video id) and projects.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.MeetingProjectLink;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MeetingProjectLinkRepository extends JpaRepository<MeetingProjectLink, UUID> {

    List<MeetingProjectLink> findByVideoId(UUID videoId);

    /**
     * Links of one project in the given status; the status string must match exactly.
     */
    List<MeetingProjectLink> findByProjectIdAndLinkStatus(UUID projectId, String linkStatus);
}
