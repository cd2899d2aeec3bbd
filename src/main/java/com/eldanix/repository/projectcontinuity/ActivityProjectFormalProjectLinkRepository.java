/*
 * Spring Data repository of links between activity-project threads and formal projects, queried
 * from either side; link status is a plain string matched exactly.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ActivityProjectFormalProjectLink;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ActivityProjectFormalProjectLinkRepository
        extends JpaRepository<ActivityProjectFormalProjectLink, UUID> {

    List<ActivityProjectFormalProjectLink> findByThreadId(UUID threadId);

    List<ActivityProjectFormalProjectLink> findByProjectId(UUID projectId);

    /**
     * Returns a list, so duplicate links for one pair all come back.
     */
    List<ActivityProjectFormalProjectLink> findByThreadIdAndProjectId(UUID threadId, UUID projectId);

    List<ActivityProjectFormalProjectLink> findByThreadIdAndLinkStatus(UUID threadId, String linkStatus);
}
