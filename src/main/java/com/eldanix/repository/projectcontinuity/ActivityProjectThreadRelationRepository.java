/*
 * Spring Data repository of relations between activity-project threads, each with a from and a to
 * thread, so both directions of a thread can be read.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ActivityProjectThreadRelation;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ActivityProjectThreadRelationRepository
        extends JpaRepository<ActivityProjectThreadRelation, UUID> {

    /**
     * Status is a plain string, matched exactly.
     */
    List<ActivityProjectThreadRelation> findByFromThreadIdAndStatus(UUID fromThreadId, String status);

    List<ActivityProjectThreadRelation> findByFromThreadId(UUID fromThreadId);

    List<ActivityProjectThreadRelation> findByToThreadId(UUID toThreadId);
}
