/*
 * Fetches the highest-versioned value profile of a project that has the given status, or an empty
 * Optional when none matches, through a derived query.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectValueProfile;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectValueProfileRepository extends JpaRepository<ProjectValueProfile, UUID> {
    Optional<ProjectValueProfile> findFirstByProjectIdAndStatusOrderByVersionNoDesc(UUID projectId, String status);
}
