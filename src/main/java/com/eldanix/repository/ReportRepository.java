/*
 * Provides the standard CRUD operations for reports keyed by UUID, with no custom queries.
 */
package com.eldanix.repository;

import com.eldanix.model.Report;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReportRepository extends JpaRepository<Report, UUID> {
}
