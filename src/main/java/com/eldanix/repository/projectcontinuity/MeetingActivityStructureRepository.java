/*
 * Spring Data repository of meeting activity structures, read by video, finding or continuity run.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.MeetingActivityStructure;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MeetingActivityStructureRepository extends JpaRepository<MeetingActivityStructure, UUID> {

    /**
     * All structures of one video, in no set order.
     */
    List<MeetingActivityStructure> findByVideoId(UUID videoId);

    List<MeetingActivityStructure> findByFindingId(UUID findingId);

    /**
     * Rows tagged with the given continuity run id.
     */
    List<MeetingActivityStructure> findByContinuityRunId(UUID continuityRunId);
}
