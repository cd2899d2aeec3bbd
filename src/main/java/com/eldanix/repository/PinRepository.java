/*
 * Finds the pin of a workspace item; the Optional lookup expects at most one pin per item.
 */
package com.eldanix.repository;

import com.eldanix.model.Pin;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PinRepository extends JpaRepository<Pin, UUID> {
    Optional<Pin> findByWorkspaceItemId(UUID workspaceItemId);
}
