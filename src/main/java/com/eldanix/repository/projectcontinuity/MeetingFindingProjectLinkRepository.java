/*
 * Spring Data repository of links from meeting findings to projects, read per finding.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.MeetingFindingProjectLink;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MeetingFindingProjectLinkRepository extends JpaRepository<MeetingFindingProjectLink, UUID> {
    /**
     * Empty list when the finding has no links.
     */
    List<MeetingFindingProjectLink> findByFindingId(UUID findingId);
}
