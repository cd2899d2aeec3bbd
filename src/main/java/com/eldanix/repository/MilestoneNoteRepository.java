package com.eldanix.repository;

import com.eldanix.model.MilestoneNote;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * findRecentForProject returns a List, so no count query runs; PageRequest.of(0, 10) yields the 10
 * newest notes. Notes with a null milestoneId never pass the EXISTS check.
 */
@Repository
public interface MilestoneNoteRepository extends JpaRepository<MilestoneNote, UUID> {

    /** Non-deleted notes on a single milestone, newest first. */
    List<MilestoneNote> findByMilestoneIdAndDeletedFalseOrderByCreatedAtDesc(UUID milestoneId);

    /**
     * Most-recent non-deleted notes in a project, newest first, limited by the
     * page. The correlated EXISTS keeps only notes whose milestone still exists
     * and is not deleted.
     */
    @Query("SELECT n FROM MilestoneNote n "
         + "WHERE n.projectId = :projectId "
         + "AND n.deleted = false "
         + "AND EXISTS (  SELECT 1 FROM Milestone m "
         + "WHERE m.id = n.milestoneId "
         + "AND m.deleted = false) "
         + "ORDER BY n.createdAt DESC")
    List<MilestoneNote> findRecentForProject(@Param("projectId") UUID projectId, Pageable pageable);
}
