package com.eldanix.ai.assistant;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Skills with equal positions are ordered by name. findMaxPosition is empty when the user has no
 * skills.
 */
@Repository
public interface AssistantSkillRepository extends JpaRepository<AssistantSkill, UUID> {

    /** A user's skills in their manual order. */
    List<AssistantSkill> findByUserIdOrderByPositionAscNameAsc(UUID userId);

    /** Ownership guard: the skill must belong to the caller. */
    Optional<AssistantSkill> findByIdAndUserId(UUID id, UUID userId);

    /** The highest position of the user's skills — a new skill takes the next one. */
    @Query("select max(s.position) from AssistantSkill s where s.userId = :userId")
    Optional<Integer> findMaxPosition(@Param("userId") UUID userId);
}
