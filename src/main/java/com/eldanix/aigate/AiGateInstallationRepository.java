/*
 * Spring Data repository for gateway installations, with a derived lookup by stored token hash.
 */
package com.eldanix.aigate;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AiGateInstallationRepository extends JpaRepository<AiGateInstallation, UUID> {

    /** Установка по хэшу её токена. */
    Optional<AiGateInstallation> findByTokenHash(String tokenHash);
}
