/*
 * Stores contacts by UUID and lists every row sorted by position, ties broken by creation time.
 */
package com.eldanix.network.presence;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PrimaryContactRepository extends JpaRepository<PrimaryContact, UUID> {
    List<PrimaryContact> findAllByOrderByPositionAscCreatedAtAsc();
}
