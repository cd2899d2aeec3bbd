/*
 * Spring Data JPA lookups for a user's chat folders.
 */
package com.eldanix.repository;

import com.eldanix.model.ChatFolder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ChatFolderRepository extends JpaRepository<ChatFolder, UUID> {
    /**
     * Returns folders in their stored position order.
     */
    List<ChatFolder> findByUserIdOrderByPositionAsc(UUID userId);
    /**
     * Scoped to the owner, so another user's folder id gives empty.
     */
    Optional<ChatFolder> findByIdAndUserId(UUID id, UUID userId);
    long countByUserId(UUID userId);
}
