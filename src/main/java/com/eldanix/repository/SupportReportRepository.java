/*
 * Pages support reports newest first by createdAtMs, for all users or for one, and loads a single
 * report only for its owner.
 */
package com.eldanix.repository;

import com.eldanix.model.SupportReport;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface SupportReportRepository extends JpaRepository<SupportReport, UUID> {

    Page<SupportReport> findAllByOrderByCreatedAtMsDesc(Pageable pageable);

    Page<SupportReport> findByUserIdOrderByCreatedAtMsDesc(UUID userId, Pageable pageable);

    /**
     * Returns empty when the report exists but has a different userId.
     */
    Optional<SupportReport> findByIdAndUserId(UUID id, UUID userId);
}
