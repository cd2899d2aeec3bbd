/*
 * Stores tool rules and serves them per connection, either listing a connection's rules sorted by
 * tool name or deleting all of them at once.
 */
package com.eldanix.ai.assistant;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface AssistantToolRuleRepository extends JpaRepository<AssistantToolRule, UUID> {

    List<AssistantToolRule> findByConnectionIdOrderByToolNameAsc(UUID connectionId);

    /**
     * The derived delete removes each rule matching the connection and needs a transaction, which
     * this annotation opens when the caller has none.
     */
    @Transactional
    void deleteByConnectionId(UUID connectionId);
}
