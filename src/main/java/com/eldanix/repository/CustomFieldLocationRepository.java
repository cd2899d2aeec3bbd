package com.eldanix.repository;

import com.eldanix.model.CustomFieldLocation;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * A field can sit at several locations, and existsByFieldIdAndLocationId lets callers avoid adding
 * a duplicate. findByFieldIdIn returns rows unordered.
 */
@Repository
public interface CustomFieldLocationRepository extends JpaRepository<CustomFieldLocation, UUID> {
    
    // Get all locations for a custom field, ordered by order_index
    List<CustomFieldLocation> findByFieldIdOrderByOrderIndexAsc(UUID fieldId);
    
    // Get all locations for multiple custom fields
    List<CustomFieldLocation> findByFieldIdIn(Collection<UUID> fieldIds);
    
    // Check if location already exists for this field
    boolean existsByFieldIdAndLocationId(UUID fieldId, UUID locationId);
}
