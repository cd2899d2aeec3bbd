/*
 * Spring Data JPA repository giving CRUD access to MeetingTriage entities keyed by UUID.
 */
package com.eldanix.repository.triage;

import com.eldanix.model.triage.MeetingTriage;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingTriageRepository extends JpaRepository<MeetingTriage, UUID> {
}
