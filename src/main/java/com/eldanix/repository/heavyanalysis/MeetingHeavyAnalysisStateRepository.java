/*
 * Spring Data JPA repository for meeting heavy-analysis state by UUID, exposing only inherited
 * CRUD operations.
 */
package com.eldanix.repository.heavyanalysis;

import com.eldanix.model.heavyanalysis.MeetingHeavyAnalysisState;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingHeavyAnalysisStateRepository extends JpaRepository<MeetingHeavyAnalysisState, UUID> {
}
