/*
 * Queries attribute values attached to tasks, keyed by parent id and custom field id, mostly
 * limited to rows that are not soft-deleted. One query tells whether any live value of a field is
 * filled.
 */
package com.eldanix.repository;

import com.eldanix.model.TaskAttributeValue;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskAttributeValueRepository extends JpaRepository<TaskAttributeValue, UUID> {
    List<TaskAttributeValue> findByParentIdAndDeletedFalse(UUID parentId);

    /** Все значения атрибутов задачи, включая удалённые значения. */
    List<TaskAttributeValue> findByParentId(UUID parentId);

    List<TaskAttributeValue> findByParentIdAndCustomFieldIdAndDeletedFalse(UUID parentId, String customFieldId);

    List<TaskAttributeValue> findByCustomFieldIdAndDeletedFalse(String customFieldId);

    List<TaskAttributeValue> findByParentIdInAndDeletedFalse(java.util.Collection<UUID> parentIds);

    /**
     * A value counts as filled only when it is non-null and not the empty string, so a value
     * holding only spaces still counts; with no live rows for the field the count is 0 and the
     * result is false.
     */
    @Query("SELECT COUNT(v) > 0 FROM TaskAttributeValue v WHERE v.customFieldId = :customFieldId AND v.deleted = false AND v.value IS NOT NULL AND v.value <> ''")
    boolean existsFilledValue(@Param("customFieldId") String customFieldId);
}
