/*
 * Spring Data repository that loads and saves project accounts, keyed by workspace UUID.
 */
package com.eldanix.aigate;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AiProjectAccountRepository extends JpaRepository<AiProjectAccount, UUID> {}
