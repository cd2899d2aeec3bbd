package com.eldanix.repository;

import com.eldanix.model.CustomField;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * deleted marks a field as soft-deleted, and every query here except findByWorkspaceIdIsNull skips
 * those rows. findLiveAtLocations matches a field if its parentId is one of the listed locations
 * or it has a CustomFieldLocation row at one. Because this is a single SELECT with OR, a field
 * that matches both ways appears once.
 */
@Repository
public interface CustomFieldRepository extends JpaRepository<CustomField, UUID> {
    
    // Get all live fields for a specific parent
    // Only returns the active (non-deleted) version of each custom field
    List<CustomField> findByParentIdAndDeletedFalse(UUID parentId);
    
    // Get all live fields for a specific workspace
    // Only returns the active (non-deleted) version of each custom field
    List<CustomField> findByWorkspaceIdAndDeletedFalse(UUID workspaceId);
    
    // Get all workspace-less custom fields, deleted ones included
    List<CustomField> findByWorkspaceIdIsNull();
    
    // Get all live fields with allProjects=true for a specific workspace
    List<CustomField> findByWorkspaceIdAndAllProjectsTrueAndDeletedFalse(UUID workspaceId);
    
    // Get all live fields present on any of the given locations.
    // Two-part match: parent location via parent_id, plus per-field entries in custom_field_locations.
    @Query("SELECT f FROM CustomField f " +
           "WHERE f.deleted = false " +
           "AND (" +
           "  f.parentId IN :locationIds " +
           "  OR f.id IN (SELECT l.fieldId FROM CustomFieldLocation l WHERE l.locationId IN :locationIds)" +
           ")")
    List<CustomField> findLiveAtLocations(@Param("locationIds") Collection<UUID> locationIds);
}
