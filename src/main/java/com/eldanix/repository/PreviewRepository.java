/*
 * Lists an attachment's previews in ascending orderNumber.
 */
package com.eldanix.repository;

import com.eldanix.model.Preview;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PreviewRepository extends JpaRepository<Preview, UUID> {
    List<Preview> findByAttachmentIdOrderByOrderNumber(UUID id);
}
