/*
 * Stores journal rows; the derived query returns events newest first, with the page size set by
 * the Pageable.
 */
package com.eldanix.network.knowledge;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface KnowledgeEventRepository extends JpaRepository<KnowledgeEvent, UUID> {

    List<KnowledgeEvent> findByOrderByCreatedAtDesc(Pageable pageable);
}
