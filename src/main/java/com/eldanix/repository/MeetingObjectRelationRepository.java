/*
 * Spring Data JPA repository for MeetingObjectRelation rows, each lookup returning results oldest
 * first.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingObjectRelation;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingObjectRelationRepository extends JpaRepository<MeetingObjectRelation, UUID> {
    List<MeetingObjectRelation> findByWorkspaceIdAndStatusOrderByCreatedAtAsc(UUID workspaceId, String status);
    /**
     * Matches the relation's subject end; the next query matches its object end.
     */
    List<MeetingObjectRelation> findBySubjectTypeAndSubjectIdOrderByCreatedAtAsc(String subjectType, UUID subjectId);
    List<MeetingObjectRelation> findByObjectTypeAndObjectIdOrderByCreatedAtAsc(String objectType, UUID objectId);
}
