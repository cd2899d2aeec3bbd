/*
 * Persists attachment scan events and lists those in one scan state, newest createdAt first.
 */
package com.eldanix.repository;

import com.eldanix.model.AttachmentScanEvent;
import com.eldanix.scan.AttachmentScanState;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AttachmentScanEventRepository extends JpaRepository<AttachmentScanEvent, UUID> {
    /**
     * Unpaged, so every matching row is loaded.
     */
    List<AttachmentScanEvent> findByScanStateOrderByCreatedAtDesc(AttachmentScanState scanState);
}
