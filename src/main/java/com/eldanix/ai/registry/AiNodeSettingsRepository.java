/*
 * Spring Data repository of node settings rows keyed by short id.
 */
package com.eldanix.ai.registry;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AiNodeSettingsRepository extends JpaRepository<AiNodeSettingsRow, Short> {
}
