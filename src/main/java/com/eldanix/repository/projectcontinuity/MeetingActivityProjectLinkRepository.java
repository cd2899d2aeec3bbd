/*
 * Spring Data repository of links between meetings (by video id) and activity-project threads,
 * read from either side.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.MeetingActivityProjectLink;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MeetingActivityProjectLinkRepository extends JpaRepository<MeetingActivityProjectLink, UUID> {

    List<MeetingActivityProjectLink> findByVideoId(UUID videoId);

    /**
     * Link status is a plain string compared exactly.
     */
    List<MeetingActivityProjectLink> findByThreadIdAndLinkStatus(UUID threadId, String linkStatus);

    List<MeetingActivityProjectLink> findByThreadId(UUID threadId);
}
