/*
 * Spring Data JPA repository that returns a custom field's options whose deleted flag is false,
 * plus inherited CRUD by UUID.
 */
package com.eldanix.repository;

import com.eldanix.model.FieldOption;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FieldOptionRepository extends JpaRepository<FieldOption, UUID> {
    List<FieldOption> findByCustomFieldIdAndDeletedFalse(UUID customFieldId);
}
