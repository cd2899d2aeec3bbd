/*
 * Spring Data repository of links between meeting findings and activity-project threads, read by
 * thread or by finding.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.MeetingFindingActivityProjectLink;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MeetingFindingActivityProjectLinkRepository
        extends JpaRepository<MeetingFindingActivityProjectLink, UUID> {

    List<MeetingFindingActivityProjectLink> findByThreadId(UUID threadId);

    /**
     * All links of one finding, across threads.
     */
    List<MeetingFindingActivityProjectLink> findByFindingId(UUID findingId);
}
