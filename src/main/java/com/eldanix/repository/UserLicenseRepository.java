/*
 * Finds a user's license with a given status that expires after a given instant, optionally
 * narrowed by kind, and checks whether a user ever held a kind.
 */
package com.eldanix.repository;

import com.eldanix.model.UserLicenseEntity;
import com.eldanix.model.UserLicenseKind;
import com.eldanix.model.UserLicenseStatus;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaRepository;

@Profile("server")
public interface UserLicenseRepository extends JpaRepository<UserLicenseEntity, UUID> {

    /**
     * When several licenses match, the one expiring latest is returned; an expiry equal to the
     * instant does not count as after it.
     */
    Optional<UserLicenseEntity> findFirstByUserIdAndKindAndStatusAndExpiresAtAfterOrderByExpiresAtDesc(
            UUID userId, UserLicenseKind kind, UserLicenseStatus status, Instant afterInstant);

    Optional<UserLicenseEntity> findFirstByUserIdAndStatusAndExpiresAtAfterOrderByExpiresAtDesc(
            UUID userId, UserLicenseStatus status, Instant afterInstant);

    /**
     * Ignores status and expiry altogether.
     */
    boolean existsByUserIdAndKind(UUID userId, UserLicenseKind kind);
}
