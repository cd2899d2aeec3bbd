/*
 * Repository for the evidence rows of meeting findings, fetched for many findings at once and
 * sorted by evidenceOrder across all of them.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingFindingEvidence;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingFindingEvidenceRepository extends JpaRepository<MeetingFindingEvidence, UUID> {
    List<MeetingFindingEvidence> findByFindingIdInOrderByEvidenceOrderAsc(Collection<UUID> findingIds);
}
