/*
 * Persists one privacy settings row per user, keyed by the user's UUID, through inherited
 * JpaRepository methods.
 */
package com.eldanix.privacy;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserPrivacySettingsRepository extends JpaRepository<UserPrivacySettings, UUID> {
}
