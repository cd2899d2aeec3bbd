/*
 * Spring Data JPA lookups for capability profiles by workspace, subject or public id.
 */
package com.eldanix.repository;

import com.eldanix.model.CapabilityProfile;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CapabilityProfileRepository extends JpaRepository<CapabilityProfile, UUID> {
    /**
     * The Optional form makes Spring Data throw if more than one profile matches one subject.
     */
    Optional<CapabilityProfile> findByWorkspaceIdAndSubjectTypeAndSubjectId(UUID workspaceId, String subjectType, UUID subjectId);
    List<CapabilityProfile> findByWorkspaceId(UUID workspaceId);
    /**
     * Looks up by the public id column, not by the primary key.
     */
    Optional<CapabilityProfile> findByPublicId(UUID publicId);
}
