package com.eldanix.repository;

import com.eldanix.model.Milestone;
import com.eldanix.model.WorkspaceItem;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MilestoneRepository extends JpaRepository<Milestone, UUID> {
    /**
     * Live milestones of a project; soft-deleted ones are skipped.
     */
    List<Milestone> findByProjectIdAndDeletedFalse(UUID projectId);
    /**
     * Every child milestone regardless of the deleted flag, typed as Milestone; findAllByParentId
     * selects the same rows.
     */
    List<Milestone> findByParentId(UUID parentId);

    /** Soft-deleted milestones under the parent. */
    Collection<? extends WorkspaceItem> findByParentIdAndDeletedTrue(UUID parentId);

    /** Live (not deleted) milestones under the parent. */
    Collection<? extends WorkspaceItem> findByParentIdAndDeletedFalse(UUID parentId);

    /** Every milestone under the parent, regardless of state. */
    Collection<? extends WorkspaceItem> findAllByParentId(UUID parentId);
}
