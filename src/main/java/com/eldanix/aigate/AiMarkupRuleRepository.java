package com.eldanix.aigate;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * pick sorts by its own comparator, so this order mainly serves all().
 */
public interface AiMarkupRuleRepository extends JpaRepository<AiMarkupRule, UUID> {

    /** Все правила, sorted by priority ASC. */
    List<AiMarkupRule> findAllByOrderByPriorityAsc();
}
