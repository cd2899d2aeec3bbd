/*
 * Looks up projects by parent, root and deletion flag, and locks a single project row for update.
 * Several finders return a wildcard collection, so callers can read those elements only as
 * WorkspaceItem.
 */
package com.eldanix.repository;

import com.eldanix.model.Project;
import com.eldanix.model.WorkspaceItem;

import jakarta.persistence.LockModeType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectRepository extends JpaRepository<Project, UUID> {

    /**
     * Includes soft-deleted projects.
     */
    List<Project> findByParentId(UUID parentId);
    List<Project> findByParentIdAndParentType(UUID parentId, Integer parentType);
    List<Project> findByRootIdAndDeletedFalse(UUID rootId);
    Collection <? extends WorkspaceItem> findByParentIdAndDeletedTrue(UUID parentId);

    Collection<? extends WorkspaceItem> findByParentIdAndDeletedFalse(UUID parentId);


    /**
     * Spring Data ignores the word All in this name, so this runs the same query as findByParentId
     * and differs only in return type.
     */
    Collection <? extends WorkspaceItem> findAllByParentId(UUID parentId);


    /**
     * Returns the newest first and includes deleted rows.
     */
    Collection<? extends WorkspaceItem> findByParentIdOrderByCreatedAtDesc(UUID parentId);

    /**
     * Needs an active transaction. The write lock on the row lasts until that transaction commits
     * or rolls back, so a second caller locking the same id waits.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select p from Project p where p.id = :id")
    Optional<Project> findByIdForUpdate(@Param("id") UUID id);

    Collection<? extends WorkspaceItem> findByParentIdAndParentTypeAndDeletedFalse(UUID parentId, int parentType);

}
