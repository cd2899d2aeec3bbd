/*
 * Query surface for ProjectTask: lookups by parent, milestone, project and key, per-user listings,
 * calendar and deadline feeds, light projections for recent items and teacher cabinet rows, and
 * per-parent counts. Specification support allows dynamic filters. Most queries skip soft-deleted
 * rows, but some parent lookups return deleted rows too, so each variant must be picked with care.
 */
package com.eldanix.repository;

import com.eldanix.model.ProjectTask;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.teachercabinet.TeacherCabinetTaskRow;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskRepository
        extends JpaRepository<ProjectTask, UUID>, JpaSpecificationExecutor<ProjectTask> {

    List<ProjectTask> findByParentId(UUID parentId);

    /**
     * Matches when authorId equals the first argument or performerId equals the second; given one
     * user id twice it lists the tasks that user wrote or performs.
     */
    Page<ProjectTask> findByAuthorIdOrPerformerId(UUID authorId, UUID performerId, Pageable pageable);

    /**
     * The parentheses make the OR apply before the parent filters; a derived query splits on Or
     * first, so the same method name left to derivation would bind differently.
     */
    @Query("""
            SELECT t
              FROM ProjectTask t
             WHERE (t.authorId = ?1 OR t.performerId = ?2)
               AND t.parentType = ?3
               AND t.parentId   = ?4
            """)
    Page<ProjectTask> findByAuthorIdOrPerformerIdAndParentTypeAndParentId(
            UUID authorId, UUID performerId, Integer parentType, UUID parentId, Pageable pageable);

    Collection<? extends WorkspaceItem> findByParentIdAndDeletedTrue(UUID parentId);

    Collection<? extends WorkspaceItem> findByParentIdAndDeletedFalse(UUID parentId);

    Collection<? extends WorkspaceItem> findAllByParentId(UUID parentId);

    Collection<? extends WorkspaceItem> findByParentIdOrderByCreatedAtDesc(UUID parentId);

    List<ProjectTask> findByParentIdAndParentType(UUID parentId, int parentType);

    List<ProjectTask> findByParentIdInAndDeletedFalse(List<UUID> parentIds);

    /** Все задачи, привязанные к вехе через milestone_id (без фильтра по parentId задачи). */
    List<ProjectTask> findByMilestoneIdAndDeletedFalse(UUID milestoneId);

    /** Активные задачи по набору вех проекта. */
    List<ProjectTask> findByMilestoneIdInAndDeletedFalse(Collection<UUID> milestoneIds);

    /** Все задачи (включая удалённые), привязанные к вехе. */
    List<ProjectTask> findByMilestoneId(UUID milestoneId);

    /** Активные (не удалённые) задачи, привязанные к проекту. */
    List<ProjectTask> findByProjectIdAndDeletedFalse(UUID projectId);

    /** Case-insensitive поиск ключа задачи в любом из переданных проектов. */
    @Query("""
              SELECT t
                FROM ProjectTask t
               WHERE t.deleted = false
                 AND t.projectId IN :projectIds
                 AND upper(t.key) = upper(:key)
               ORDER BY t.createdAt ASC, t.id ASC
            """)
    List<ProjectTask> findLiveByProjectIdsAndKeyIgnoreCase(
            @Param("projectIds") Collection<UUID> projectIds,
            @Param("key") String key);

    @Query("""
            SELECT t
              FROM ProjectTask t
             WHERE t.parentType = :parentType
               AND t.parentId   = :parentId
               AND (t.authorId  = :uid OR t.performerId = :uid)
            """)
    Page<ProjectTask> findTasksForUserAndParent(
            Integer parentType, UUID parentId, UUID uid, Pageable pageable);

    Collection<? extends WorkspaceItem> findByParentIdAndParentTypeAndDeletedFalse(UUID parentId, int parentType);

    /**
     * Loads one task with the attributes of the ProjectTask.withPayload graph fetched eagerly;
     * under LOAD semantics, attributes outside the graph keep their mapped fetch type.
     */
    @EntityGraph(value = "ProjectTask.withPayload", type = EntityGraph.EntityGraphType.LOAD)
    Optional<ProjectTask> findOneWithPayloadById(UUID id);

    /**
     * Matches live tasks with a due date that the user wrote, performs, or is listed in
     * performerIds, which holds ids as strings, hence the same id passed again as text. The left
     * join keeps tasks with no performerIds entries, and distinct drops the duplicates that
     * several entries produce.
     */
    @EntityGraph(value = "ProjectTask.withPayload", type = EntityGraph.EntityGraphType.LOAD)
    @Query("""
            select distinct t
              from ProjectTask t
              left join t.performerIds performerId
             where t.deleted = false
               and t.dueDate is not null
               and (
                    t.authorId = :userId
                    or t.performerId = :userId
                    or performerId = :userIdString
               )
             order by t.dueDate asc, t.updatedAt asc, t.id asc
            """)
    List<ProjectTask> findCalendarFeedTasksForUser(
            @Param("userId") UUID userId,
            @Param("userIdString") String userIdString
    );

    /**
     * The window is half-open: with now 10:00 and cutoff 11:00, a task due at 11:00 is taken and
     * one due at 10:00 is not. Sorting by id after due date keeps pages stable when due times tie.
     */
    @Query("""
            select t
              from ProjectTask t
             where t.deleted = false
               and t.dueDate is not null
               and t.dueDate > :now
               and t.dueDate <= :cutoff
             order by t.dueDate asc, t.id asc
            """)
    List<ProjectTask> findMobileDeadlineReminderCandidates(
            @Param("now") Date now,
            @Param("cutoff") Date cutoff,
            Pageable pageable
    );

    // ─── recent ────────────────────────────────────────────────────────────────

    /** Метаданные не удалённых задач по набору id — projection без @EntityGraph. */
    @Query("""
            select t.id as id,
                   t.rootId as rootId,
                   t.updatedAt as updatedAt,
                   t.title as name,
                   null as icon,
                   t.isPublic as isPublic
              from ProjectTask t
             where t.id in :ids
               and t.deleted = false
            """)
    List<WorkspaceItemRecentProjection> findRecentMetaByIdIn(
            @Param("ids") Collection<UUID> ids);


    /**
     * Each alias maps to a getter of TeacherCabinetTaskRow; lists live tasks under one root, most
     * recently updated first, capped by the Pageable.
     */
    @Query("select t.id as id, t.rootId as rootId, t.projectId as projectId, t.title as title,\n" +
            "       t.updatedAt as updatedAt, t.dueDate as dueDate, t.authorId as authorId,\n" +
            "       t.performerId as performerId, t.updatedBy as updatedBy\n" +
            "  from ProjectTask t\n" +
            " where t.rootId = :rootId\n" +
            "   and t.deleted = false\n" +
            " order by t.updatedAt desc")
    List<TeacherCabinetTaskRow> findTeacherCabinetTasks(@Param("rootId") UUID rootId, Pageable pageable);

    /**
     * Returns one row per parent that has at least one live task of the given type; a parent with
     * none is absent rather than counted as zero.
     */
    @Query("""
                select t.parentId as parentId, count(t) as cnt
                  from ProjectTask t
                 where t.parentType = :parentType
                   and t.parentId in :parentIds
                   and t.deleted = false
                 group by t.parentId
            """)
    List<ParentCount> countByParentTypeAndParentIdIn(
            @Param("parentType") Integer parentType,
            @Param("parentIds") java.util.Collection<UUID> parentIds);


    /**
     * Projection row for the grouped count, read through the aliases parentId and cnt.
     */
    interface ParentCount { UUID getParentId(); Long getCnt(); }
}
