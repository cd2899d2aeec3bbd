/*
 * Spring Data repository for SkillState by composite key; findByUserId returns every skill row for
 * one user and is used by list.
 */
package com.eldanix.cards;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SkillStateRepository extends JpaRepository<SkillState, SkillStateId> {
  List<SkillState> findByUserId(UUID userId);
}
