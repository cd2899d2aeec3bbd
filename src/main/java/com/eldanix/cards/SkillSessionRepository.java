/*
 * Spring Data repository for sessions keyed by UUID; SkillService uses only findById and save.
 */
package com.eldanix.cards;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SkillSessionRepository extends JpaRepository<SkillSession, UUID> {}
