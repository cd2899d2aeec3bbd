/*
 * Spring Data derives a query from the method name: usage rows created at or after a moment,
 * newest first.
 */
package com.eldanix.ai.registry;

import com.eldanix.aigate.AiGateUsage;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AiUsageRowsRepository extends JpaRepository<AiGateUsage, UUID> {

    /** Записи расхода начиная с указанного момента, новые первыми. */
    List<AiGateUsage> findByCreatedAtGreaterThanEqualOrderByCreatedAtDesc(Date since);
}
