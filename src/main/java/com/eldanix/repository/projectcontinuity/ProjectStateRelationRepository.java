/*
 * Spring Data repository for project state relations, with one derived query that lists all
 * relations of a project in no stated order.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectStateRelation;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectStateRelationRepository extends JpaRepository<ProjectStateRelation, UUID> {
    List<ProjectStateRelation> findByProjectId(UUID projectId);
}
