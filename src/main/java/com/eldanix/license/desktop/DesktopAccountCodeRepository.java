package com.eldanix.license.desktop;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The e-mail arguments are matched exactly, so callers pass addresses already normalized by
 * DesktopAccountService.normalizeEmail.
 */
@Profile("server")
public interface DesktopAccountCodeRepository extends JpaRepository<DesktopAccountCodeEntity, UUID> {

    /** The newest unconsumed code for this e-mail. */
    Optional<DesktopAccountCodeEntity> findFirstByEmailAndConsumedAtIsNullOrderByCreatedAtDesc(String email);

    /** How many codes were requested for the e-mail after {@code after}. */
    long countByEmailAndCreatedAtAfter(String email, Instant after);
}
