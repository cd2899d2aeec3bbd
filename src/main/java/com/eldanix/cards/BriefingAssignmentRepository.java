/*
 * Spring Data repository for assignments by composite key; the derived queries list a briefing's
 * assignments, and a user's assignments sorted by due date, earliest first.
 */
package com.eldanix.cards;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BriefingAssignmentRepository
        extends JpaRepository<BriefingAssignment, BriefingAssignmentId> {

    List<BriefingAssignment> findByBriefingId(UUID briefingId);

    List<BriefingAssignment> findByUserIdOrderByDueAtAsc(UUID userId);
}
