/*
 * Spring Data JPA repository for briefings keyed by UUID, listing a workspace's briefings newest
 * first.
 */
package com.eldanix.cards;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BriefingRepository extends JpaRepository<Briefing, UUID> {
  List<Briefing> findByWorkspaceIdOrderByCreatedAtDesc(UUID workspaceId);
}
