package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectFederationIdentity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * findByProjectNetworkId expects one row, so a network id held by several identities makes it
 * throw. The status-filtered list variant tolerates duplicates. The findFirst lookups have no
 * ordering, so which match wins is unspecified.
 */
@Repository
public interface ProjectFederationIdentityRepository extends JpaRepository<ProjectFederationIdentity, UUID> {

    /** Lookup by network id. */
    Optional<ProjectFederationIdentity> findByProjectNetworkId(String projectNetworkId);

    /** First identity with the given local thread id and status. */
    Optional<ProjectFederationIdentity> findFirstByLocalThreadIdAndStatus(UUID localThreadId, String status);

    /** First identity with the given local formal project id and status. */
    Optional<ProjectFederationIdentity> findFirstByLocalProjectIdAndStatus(UUID localProjectId, String status);

    /** All identities with the given network id and status. */
    List<ProjectFederationIdentity> findByProjectNetworkIdAndStatus(String projectNetworkId, String status);
}
