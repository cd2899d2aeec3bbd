/*
 * Pages through desktop update events newest first by createdAtMs, either across all rows or only
 * for one exactly matched deviceId.
 */
package com.eldanix.repository;

import com.eldanix.model.DesktopUpdateEvent;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface DesktopUpdateEventRepository extends JpaRepository<DesktopUpdateEvent, UUID> {

    Page<DesktopUpdateEvent> findAllByOrderByCreatedAtMsDesc(Pageable pageable);

    Page<DesktopUpdateEvent> findByDeviceIdOrderByCreatedAtMsDesc(String deviceId, Pageable pageable);
}
