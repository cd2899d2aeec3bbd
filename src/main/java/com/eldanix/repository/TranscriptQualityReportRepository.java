/*
 * Finds the quality report of one transcript revision; the Optional is empty when none is stored
 * for it.
 */
package com.eldanix.repository;

import com.eldanix.model.TranscriptQualityReport;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TranscriptQualityReportRepository extends JpaRepository<TranscriptQualityReport, UUID> {
    Optional<TranscriptQualityReport> findByRevisionId(UUID revisionId);
}
