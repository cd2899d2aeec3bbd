/*
 * Spring Data JPA repository for workspace quota overrides by UUID, with only the inherited CRUD
 * methods.
 */
package com.eldanix.repository;

import com.eldanix.model.WorkspaceQuotaOverride;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface WorkspaceQuotaOverrideRepository extends JpaRepository<WorkspaceQuotaOverride, UUID> {
}
