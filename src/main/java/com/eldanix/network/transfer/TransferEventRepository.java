/*
 * Stores transfer audit entries by UUID and lists the newest first.
 */
package com.eldanix.network.transfer;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TransferEventRepository extends JpaRepository<TransferEvent, UUID> {

    /**
     * Uses a Pageable to limit the rows, for example the latest fifty.
     */
    List<TransferEvent> findByOrderByCreatedAtDesc(Pageable page);
}
