package com.eldanix.repository;

import com.eldanix.model.CustomFieldHidden;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * A row means the owner has hidden that field, and no row means it is visible. Keep at most one
 * row per field and owner, or the Optional lookup throws.
 */
@Repository
public interface CustomFieldHiddenRepository extends JpaRepository<CustomFieldHidden, UUID> {

    // Returns all hide-rows for a user's fields
    List<CustomFieldHidden> findByOwnerId(UUID ownerId);

    // Returns hide-rows for a list of owner IDs
    List<CustomFieldHidden> findByOwnerIdIn(Collection<UUID> ownerIds);

    // Returns the hide-row for a specific field + owner (empty = visible)
    Optional<CustomFieldHidden> findByFieldIdAndOwnerId(UUID fieldId, UUID ownerId);
}
