/*
 * Spring Data repository for cached remote profiles, with finders derived from method names that
 * look up by node id plus user reference or by case-insensitive canonical username.
 */
package com.eldanix.profile;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RemoteProfileProjectionRepository extends JpaRepository<RemoteProfileProjection, UUID> {

    Optional<RemoteProfileProjection> findFirstByRemoteNodeIdAndRemoteUserRef(String remoteNodeId, String remoteUserRef);

    Optional<RemoteProfileProjection> findFirstByUsernameCanonicalIgnoreCase(String usernameCanonical);
}
