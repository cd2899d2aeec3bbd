/*
 * Builds JPA Criteria queries that compute a project dashboard's task counts and its paged
 * recent-activity feed. Every task query starts from buildTaskPredicates, which limits rows to
 * undeleted tasks of the criteria's project whose sprint parent, if any, is undeleted, then adds
 * each optional filter. Each public method ANDs its own conditions on top and counts distinct task
 * ids, either as one number or grouped into IdCount or StringCount rows. The activity feed reads
 * ChangeLogEntry rows and ties each one to a task, comment or milestone through correlated EXISTS
 * subqueries that reuse the task filters. The only state is the injected EntityManager, so the
 * methods can be called in any order.
 */
package com.eldanix.repository.dashboard;

import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.Comment;
import com.eldanix.model.Milestone;
import com.eldanix.model.ParentType;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Sprint;
import com.eldanix.payload.request.ProjectDashboardStatisticsRequest;
import com.eldanix.service.ProjectDashboardFilterCriteria;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Tuple;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CommonAbstractCriteria;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * Read-only query helper. Each public method builds a fresh criteria query from the shared
 * EntityManager and runs it at once, so no query objects are kept between calls.
 */
@Repository
@RequiredArgsConstructor
public class ProjectDashboardQueryRepository {

    /**
     * Milestone operations shown in the activity feed. Plain CRUD operations
     * on a Milestone are not included.
     */
    private static final List<String> MILESTONE_ACTIVITY_OPERATIONS =
        List.of("MILESTONE_CONFIRMED", "MILESTONE_REOPENED");

    /**
     * Supplied through the Lombok-generated constructor, which takes every final field. Every
     * method takes its CriteriaBuilder from here.
     */
    private final EntityManager em;

    /**
     * Counts tasks that pass every filter in the criteria and nothing more. The later count
     * methods are this query plus extra conditions.
     */
    public long countTasks(ProjectDashboardFilterCriteria criteria) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<ProjectTask> root = cq.from(ProjectTask.class);
        List<Predicate> predicates = buildTaskPredicates(criteria, cb, cq, root);
        // countDistinct on the id keeps the figure per task even if a join or the filter set ever
        // yields one task on more than one row.
        cq.select(cb.countDistinct(root.get("id")));
        cq.where(predicates.toArray(Predicate[]::new));
        return em.createQuery(cq).getSingleResult();
    }

    /**
     * A null sinceInclusive adds no condition, so the result then equals countTasks. A non-null
     * value is ANDed with any createdFrom/createdTo range already in the criteria, so the
     * effective window is the overlap of the two.
     */
    public long countTasksCreatedSince(ProjectDashboardFilterCriteria criteria, Date sinceInclusive) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<ProjectTask> root = cq.from(ProjectTask.class);
        List<Predicate> predicates = buildTaskPredicates(criteria, cb, cq, root);
        if (sinceInclusive != null) {
            predicates.add(cb.greaterThanOrEqualTo(root.<Date>get("createdAt"), sinceInclusive));
        }
        cq.select(cb.countDistinct(root.get("id")));
        cq.where(predicates.toArray(Predicate[]::new));
        return em.createQuery(cq).getSingleResult();
    }

    /**
     * Mirrors countTasksCreatedSince but tests updatedAt. A null bound falls back to the plain
     * filtered count.
     */
    public long countTasksUpdatedSince(ProjectDashboardFilterCriteria criteria, Date sinceInclusive) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<ProjectTask> root = cq.from(ProjectTask.class);
        List<Predicate> predicates = buildTaskPredicates(criteria, cb, cq, root);
        if (sinceInclusive != null) {
            predicates.add(cb.greaterThanOrEqualTo(root.<Date>get("updatedAt"), sinceInclusive));
        }
        cq.select(cb.countDistinct(root.get("id")));
        cq.where(predicates.toArray(Predicate[]::new));
        return em.createQuery(cq).getSingleResult();
    }

    /**
     * Counts tasks in one of the given statuses with
     * {@code updatedAt >= since}. Honours every other filter from the
     * shared {@link ProjectDashboardFilterCriteria}; no statuses yields 0.
     */
    public long countTasksByStatusesUpdatedSince(ProjectDashboardFilterCriteria criteria,
                                                 Date sinceInclusive,
                                                 List<UUID> statuses) {
        if (statuses == null || statuses.isEmpty()) return 0L;
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<ProjectTask> root = cq.from(ProjectTask.class);
        List<Predicate> predicates = buildTaskPredicates(criteria, cb, cq, root);
        // This IN list is ANDed with any status filter in the criteria, so only the overlap is
        // counted. For example, criteria statuses {A, B} and statuses {B, C} count only tasks in
        // B.
        predicates.add(root.get("status").in(statuses));
        if (sinceInclusive != null) {
            predicates.add(cb.greaterThanOrEqualTo(root.<Date>get("updatedAt"), sinceInclusive));
        }
        cq.select(cb.countDistinct(root.get("id")));
        cq.where(predicates.toArray(Predicate[]::new));
        return em.createQuery(cq).getSingleResult();
    }

    /**
     * Counts tasks whose due date lies in a closed range. Either bound may be null, which leaves
     * that side open. Tasks with no due date are always left out, even when both bounds are null.
     */
    public long countDueSoon(ProjectDashboardFilterCriteria criteria, Date dueFromInclusive, Date dueToInclusive, List<UUID> excludedStatuses) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<ProjectTask> root = cq.from(ProjectTask.class);
        List<Predicate> predicates = buildTaskPredicates(criteria, cb, cq, root);
        predicates.add(cb.isNotNull(root.get("dueDate")));
        if (dueFromInclusive != null) {
            predicates.add(cb.greaterThanOrEqualTo(root.<Date>get("dueDate"), dueFromInclusive));
        }
        if (dueToInclusive != null) {
            predicates.add(cb.lessThanOrEqualTo(root.<Date>get("dueDate"), dueToInclusive));
        }
        // Applied after the criteria's own status exclusion, so a task is dropped if its status is
        // in either list. Tasks with a null status are kept.
        addExcludedStatusesPredicate(cb, root, predicates, excludedStatuses);
        cq.select(cb.countDistinct(root.get("id")));
        cq.where(predicates.toArray(Predicate[]::new));
        return em.createQuery(cq).getSingleResult();
    }

    /**
     * dueBeforeExclusive is a strict bound: a task due exactly at that instant is not overdue. A
     * null bound counts every filtered task that has a due date, minus the excluded statuses.
     */
    public long countOverdue(ProjectDashboardFilterCriteria criteria, Date dueBeforeExclusive, List<UUID> excludedStatuses) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<ProjectTask> root = cq.from(ProjectTask.class);
        List<Predicate> predicates = buildTaskPredicates(criteria, cb, cq, root);
        predicates.add(cb.isNotNull(root.get("dueDate")));
        if (dueBeforeExclusive != null) {
            predicates.add(cb.lessThan(root.<Date>get("dueDate"), dueBeforeExclusive));
        }
        addExcludedStatusesPredicate(cb, root, predicates, excludedStatuses);
        cq.select(cb.countDistinct(root.get("id")));
        cq.where(predicates.toArray(Predicate[]::new));
        return em.createQuery(cq).getSingleResult();
    }

    /**
     * Returns one row per distinct status among the filtered tasks. Tasks with a null status form
     * their own group, which comes back with a null id.
     */
    public List<IdCount> countByStatus(ProjectDashboardFilterCriteria criteria) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Tuple> cq = cb.createTupleQuery();
        Root<ProjectTask> root = cq.from(ProjectTask.class);
        List<Predicate> predicates = buildTaskPredicates(criteria, cb, cq, root);
        cq.multiselect(root.get("status").alias("id"), cb.countDistinct(root.get("id")).alias("cnt"));
        cq.where(predicates.toArray(Predicate[]::new));
        // Grouping by the same path as the selected id keeps one row per status value, and
        // countDistinct counts the tasks inside each group.
        cq.groupBy(root.get("status"));
        List<Tuple> rows = em.createQuery(cq).getResultList();
        List<IdCount> out = new ArrayList<>(rows.size());
        for (Tuple row : rows) {
            out.add(new IdCount(row.get("id", UUID.class), row.get("cnt", Long.class)));
        }
        return out;
    }

    /**
     * Same pattern as countByStatus, grouped by typeId. A null type becomes a row with a null id.
     */
    public List<IdCount> countByTaskType(ProjectDashboardFilterCriteria criteria) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Tuple> cq = cb.createTupleQuery();
        Root<ProjectTask> root = cq.from(ProjectTask.class);
        List<Predicate> predicates = buildTaskPredicates(criteria, cb, cq, root);
        cq.multiselect(root.get("typeId").alias("id"), cb.countDistinct(root.get("id")).alias("cnt"));
        cq.where(predicates.toArray(Predicate[]::new));
        cq.groupBy(root.get("typeId"));
        List<Tuple> rows = em.createQuery(cq).getResultList();
        List<IdCount> out = new ArrayList<>(rows.size());
        for (Tuple row : rows) {
            out.add(new IdCount(row.get("id", UUID.class), row.get("cnt", Long.class)));
        }
        return out;
    }

    /**
     * Same pattern, grouped by priority. The priority value is read back as a UUID, so the mapped
     * priority attribute has to be UUID-typed or the tuple read fails.
     */
    public List<IdCount> countByPriority(ProjectDashboardFilterCriteria criteria) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Tuple> cq = cb.createTupleQuery();
        Root<ProjectTask> root = cq.from(ProjectTask.class);
        List<Predicate> predicates = buildTaskPredicates(criteria, cb, cq, root);
        cq.multiselect(root.get("priority").alias("id"), cb.countDistinct(root.get("id")).alias("cnt"));
        cq.where(predicates.toArray(Predicate[]::new));
        cq.groupBy(root.get("priority"));
        List<Tuple> rows = em.createQuery(cq).getResultList();
        List<IdCount> out = new ArrayList<>(rows.size());
        for (Tuple row : rows) {
            out.add(new IdCount(row.get("id", UUID.class), row.get("cnt", Long.class)));
        }
        return out;
    }

    /**
     * Performer rows are grouped by the element-collection value (String
     * id of the assignee). Names are not resolved here.
     */
    public List<StringCount> countByPerformerCollection(ProjectDashboardFilterCriteria criteria) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Tuple> cq = cb.createTupleQuery();
        Root<ProjectTask> root = cq.from(ProjectTask.class);
        // The inner join drops tasks with an empty performerIds collection. A task with several
        // performers appears once in each of their groups, so the counts across rows can add up to
        // more than the number of tasks.
        Join<ProjectTask, String> performerJoin = root.join("performerIds", JoinType.INNER);
        List<Predicate> predicates = buildTaskPredicates(criteria, cb, cq, root);
        cq.multiselect(performerJoin.alias("id"), cb.countDistinct(root.get("id")).alias("cnt"));
        cq.where(predicates.toArray(Predicate[]::new));
        // Grouping on the joined element itself gives one row per distinct performer string. The
        // assignee filter in buildTaskPredicates uses an EXISTS subquery rather than another join,
        // so it does not multiply these rows.
        cq.groupBy(performerJoin);
        List<Tuple> rows = em.createQuery(cq).getResultList();
        List<StringCount> out = new ArrayList<>(rows.size());
        for (Tuple row : rows) {
            out.add(new StringCount(row.get("id", String.class), row.get("cnt", Long.class)));
        }
        return out;
    }

    /**
     * Counts tasks by their single performerId, but only for tasks whose performerIds collection
     * is empty. Tasks with a non-empty collection are already counted by
     * countByPerformerCollection, so no task is counted in both.
     */
    public List<IdCount> countByPrimaryPerformerWhenCollectionEmpty(ProjectDashboardFilterCriteria criteria) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Tuple> cq = cb.createTupleQuery();
        Root<ProjectTask> root = cq.from(ProjectTask.class);
        List<Predicate> predicates = buildTaskPredicates(criteria, cb, cq, root);
        predicates.add(cb.isNotNull(root.get("performerId")));
        // Together with countByPerformerCollection and countUnassigned this splits tasks three
        // ways: non-empty collection, primary performer only, or neither. The three conditions
        // cannot overlap.
        predicates.add(cb.isEmpty(root.<List<String>>get("performerIds")));
        cq.multiselect(root.get("performerId").alias("id"), cb.countDistinct(root.get("id")).alias("cnt"));
        cq.where(predicates.toArray(Predicate[]::new));
        cq.groupBy(root.get("performerId"));
        List<Tuple> rows = em.createQuery(cq).getResultList();
        List<IdCount> out = new ArrayList<>(rows.size());
        for (Tuple row : rows) {
            out.add(new IdCount(row.get("id", UUID.class), row.get("cnt", Long.class)));
        }
        return out;
    }

    /**
     * Counts tasks with neither a primary performer nor any entry in the performer collection, the
     * case left out by the two performer breakdowns.
     */
    public long countUnassigned(ProjectDashboardFilterCriteria criteria) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<ProjectTask> root = cq.from(ProjectTask.class);
        List<Predicate> predicates = buildTaskPredicates(criteria, cb, cq, root);
        predicates.add(cb.isNull(root.get("performerId")));
        predicates.add(cb.isEmpty(root.<List<String>>get("performerIds")));
        cq.select(cb.countDistinct(root.get("id")));
        cq.where(predicates.toArray(Predicate[]::new));
        return em.createQuery(cq).getSingleResult();
    }

    /**
     * Returns one page of matching change-log entries plus the total match count. Two queries run:
     * a paged list and a separate count over the same predicates.
     */
    public ChangeLogPage findRecentActivity(ProjectDashboardFilterCriteria criteria, int page, int size) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<ChangeLogEntry> listQuery = cb.createQuery(ChangeLogEntry.class);
        Root<ChangeLogEntry> cl = listQuery.from(ChangeLogEntry.class);
        List<Predicate> listPredicates = buildActivityPredicates(criteria, cb, listQuery, cl);
        listQuery.select(cl);
        listQuery.where(listPredicates.toArray(Predicate[]::new));
        // Newest first. The id is a tie-breaker so entries that share a timestamp keep a fixed
        // order and do not move between pages.
        listQuery.orderBy(cb.desc(cl.get("timestamp")), cb.desc(cl.get("id")));
        TypedQuery<ChangeLogEntry> tq = em.createQuery(listQuery);
        // page is clamped to at least 0 and size to at least 1. For example, page 2 and size 20
        // skip 40 rows and return up to 20, while page -1 and size 0 return the first single row.
        tq.setFirstResult(Math.max(0, page) * Math.max(1, size));
        tq.setMaxResults(Math.max(1, size));
        List<ChangeLogEntry> entries = tq.getResultList();

        // The count query needs its own root and its own predicates, because criteria predicates
        // are tied to the root and query they were built from and cannot be moved to another
        // query.
        CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
        Root<ChangeLogEntry> countRoot = countQuery.from(ChangeLogEntry.class);
        List<Predicate> countPredicates = buildActivityPredicates(criteria, cb, countQuery, countRoot);
        // A plain count of entries, not of tasks, so totalElements matches the number of rows the
        // list query could page through.
        countQuery.select(cb.count(countRoot));
        countQuery.where(countPredicates.toArray(Predicate[]::new));
        long total = em.createQuery(countQuery).getSingleResult();

        return new ChangeLogPage(entries, total);
    }

    /**
     * Does nothing for a null or empty list. Otherwise it keeps tasks whose status is null or not
     * in the list. The isNull branch is needed because in SQL, NOT IN on a null status is unknown,
     * which would silently drop tasks with no status.
     */
    private void addExcludedStatusesPredicate(CriteriaBuilder cb, Root<ProjectTask> root, List<Predicate> predicates, List<UUID> excluded) {
        if (excluded == null || excluded.isEmpty()) return;
        predicates.add(cb.or(
                root.get("status").isNull(),
                cb.not(root.get("status").in(excluded))));
    }

    /**
     * Base filter for every top-level task query. The deleted flag, the project id and the
     * sprint-parent check are always applied, and each optional filter is added only when the
     * criteria reports it set. All entries are ANDed by the caller.
     */
    private List<Predicate> buildTaskPredicates(ProjectDashboardFilterCriteria criteria,
                                                CriteriaBuilder cb,
                                                CriteriaQuery<?> query,
                                                Root<ProjectTask> root) {
        List<Predicate> predicates = new ArrayList<>();
        predicates.add(cb.isFalse(root.<Boolean>get("deleted")));
        predicates.add(cb.equal(root.get("projectId"), criteria.getProjectId()));

        // Hides tasks whose parent is a sprint that is missing or deleted. See
        // addActiveSprintParentPredicate.
        addActiveSprintParentPredicate(cb, query, root, predicates);

        // Inclusion and exclusion are checked on their own, so both can apply at once. A status
        // must then be in the included set and outside the excluded set.
        if (criteria.hasStatusFilter()) {
            predicates.add(root.get("status").in(criteria.safeStatuses()));
        }
        if (criteria.hasStatusExclusion()) {
            addExcludedStatusesPredicate(cb, root, predicates, criteria.safeExcludedStatuses());
        }
        if (criteria.hasTaskTypeFilter()) {
            predicates.add(root.get("typeId").in(criteria.safeTaskTypes()));
        }
        if (criteria.hasPriorityFilter()) {
            predicates.add(root.get("priority").in(criteria.safePriorities()));
        }
        // Each date bound is inclusive and optional. Created, updated and due ranges are ANDed,
        // and a task with a null date fails any bound set on that field.
        if (criteria.getCreatedFrom() != null) {
            predicates.add(cb.greaterThanOrEqualTo(root.<Date>get("createdAt"), criteria.getCreatedFrom()));
        }
        if (criteria.getCreatedTo() != null) {
            predicates.add(cb.lessThanOrEqualTo(root.<Date>get("createdAt"), criteria.getCreatedTo()));
        }
        if (criteria.getUpdatedFrom() != null) {
            predicates.add(cb.greaterThanOrEqualTo(root.<Date>get("updatedAt"), criteria.getUpdatedFrom()));
        }
        if (criteria.getUpdatedTo() != null) {
            predicates.add(cb.lessThanOrEqualTo(root.<Date>get("updatedAt"), criteria.getUpdatedTo()));
        }
        if (criteria.getDueDateFrom() != null) {
            predicates.add(cb.greaterThanOrEqualTo(root.<Date>get("dueDate"), criteria.getDueDateFrom()));
        }
        if (criteria.getDueDateTo() != null) {
            predicates.add(cb.lessThanOrEqualTo(root.<Date>get("dueDate"), criteria.getDueDateTo()));
        }
        // The due-date preset is ANDed with any explicit dueDateFrom/dueDateTo range, so both
        // limits apply when both are given.
        addDueDatePresetPredicate(criteria.getDueDatePreset(), cb, root, predicates);
        if (criteria.hasAssigneeFilter()) {
            // The assignee filter is one OR predicate so that a match on either the primary
            // performer or the collection is enough.
            predicates.add(buildAssigneePredicateWithExists(criteria, cb, query, root));
        }
        return predicates;
    }

    /**
     * Filter set used inside the activity subqueries. It applies the deleted, project,
     * sprint-parent, status, type, priority and assignee filters. Unlike buildTaskPredicates, it
     * adds no created, updated or due-date bounds and no due-date preset.
     */
    private List<Predicate> buildTaskPredicatesForSubquery(ProjectDashboardFilterCriteria criteria,
                                                           CriteriaBuilder cb,
                                                           Subquery<?> query,
                                                           Root<ProjectTask> root) {
        List<Predicate> predicates = new ArrayList<>();
        predicates.add(cb.isFalse(root.<Boolean>get("deleted")));
        predicates.add(cb.equal(root.get("projectId"), criteria.getProjectId()));

        addActiveSprintParentPredicate(cb, query, root, predicates);

        if (criteria.hasStatusFilter()) {
            predicates.add(root.get("status").in(criteria.safeStatuses()));
        }
        if (criteria.hasStatusExclusion()) {
            addExcludedStatusesPredicate(cb, root, predicates, criteria.safeExcludedStatuses());
        }
        if (criteria.hasTaskTypeFilter()) {
            predicates.add(root.get("typeId").in(criteria.safeTaskTypes()));
        }
        if (criteria.hasPriorityFilter()) {
            predicates.add(root.get("priority").in(criteria.safePriorities()));
        }
        if (criteria.hasAssigneeFilter()) {
            // A LEFT join so that tasks with an empty collection can still match through
            // performerId. Because the result is only used inside EXISTS, the extra rows the join
            // can produce do not change the outcome.
            Join<ProjectTask, String> perfJoin = root.join("performerIds", JoinType.LEFT);
            predicates.add(cb.or(
                    root.get("performerId").in(criteria.safeAssignees()),
                    perfJoin.in(criteria.safeAssigneeStrings())));
        }
        return predicates;
    }

    /**
     * Takes CommonAbstractCriteria so the same check works for a top-level query and for a
     * subquery, since both can open a nested subquery.
     */
    private void addActiveSprintParentPredicate(CriteriaBuilder cb,
                                                CommonAbstractCriteria query,
                                                Root<ProjectTask> root,
                                                List<Predicate> predicates) {
        // The explicit isNull branch is needed because notEqual on a null parentType is unknown in
        // SQL and would exclude tasks that have no parent.
        Predicate notUnderSprint = cb.or(
                cb.isNull(root.get("parentType")),
                cb.notEqual(root.get("parentType"), ParentType.SPRINT.getValue()));

        // Correlated EXISTS: true only when a Sprint row with the task's parentId exists and is
        // not deleted. A task under a deleted or missing sprint fails both branches of the final
        // OR.
        Subquery<Integer> activeSprintSubquery = query.subquery(Integer.class);
        Root<Sprint> sprintRoot = activeSprintSubquery.from(Sprint.class);
        activeSprintSubquery.select(cb.literal(1));
        activeSprintSubquery.where(
                cb.equal(sprintRoot.get("id"), root.get("parentId")),
                cb.isFalse(sprintRoot.<Boolean>get("deleted")));
        predicates.add(cb.or(notUnderSprint, cb.exists(activeSprintSubquery)));
    }

    /**
     * Builds an OR of a match on the primary performerId against safeAssignees and a correlated
     * EXISTS over the task's performerIds elements against safeAssigneeStrings. The EXISTS keeps
     * the outer query at one row per task.
     */
    private Predicate buildAssigneePredicateWithExists(ProjectDashboardFilterCriteria criteria,
                                                       CriteriaBuilder cb,
                                                       CriteriaQuery<?> query,
                                                       Root<ProjectTask> root) {
        Predicate performerIdMatch = root.get("performerId").in(criteria.safeAssignees());

        Subquery<Integer> sq = query.subquery(Integer.class);
        Root<ProjectTask> sqRoot = sq.from(ProjectTask.class);
        // This subquery opens a second ProjectTask root tied to the outer task by id, so the join
        // runs on its own rows and adds none to the outer query.
        Join<ProjectTask, String> sqPerformer = sqRoot.join("performerIds", JoinType.INNER);
        sq.select(cb.literal(1));
        sq.where(
                cb.equal(sqRoot.get("id"), root.get("id")),
                sqPerformer.in(criteria.safeAssigneeStrings())
        );

        return cb.or(performerIdMatch, cb.exists(sq));
    }

    /**
     * Adds nothing when the preset is null. All day boundaries use the current date in UTC, not
     * the server's zone.
     */
    private void addDueDatePresetPredicate(ProjectDashboardStatisticsRequest.DueDatePreset preset,
                                           CriteriaBuilder cb,
                                           Root<ProjectTask> root,
                                           List<Predicate> predicates) {
        if (preset == null) return;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Date startOfToday = toDate(today.atStartOfDay(ZoneOffset.UTC));
        // LocalTime.MAX is the last nanosecond of the day, and Date keeps only milliseconds, so
        // the bound becomes 23:59:59.999 UTC.
        Date endOfToday = toDate(today.atTime(LocalTime.MAX).atZone(ZoneOffset.UTC));
        switch (preset) {
            // Strictly before the start of today, so a task due earlier today counts as due_today,
            // not overdue.
            case overdue -> {
                predicates.add(cb.isNotNull(root.get("dueDate")));
                predicates.add(cb.lessThan(root.<Date>get("dueDate"), startOfToday));
            }
            case due_today -> {
                predicates.add(cb.isNotNull(root.get("dueDate")));
                predicates.add(cb.greaterThanOrEqualTo(root.<Date>get("dueDate"), startOfToday));
                predicates.add(cb.lessThanOrEqualTo(root.<Date>get("dueDate"), endOfToday));
            }
            case due_this_week -> {
                // nextOrSame(SUNDAY) returns today when today is Sunday. On a Wednesday the range
                // runs from Wednesday 00:00 to Sunday 23:59:59.999 UTC, so the week here ends on
                // Sunday.
                LocalDate endOfWeek = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
                Date endOfWeekDate = toDate(endOfWeek.atTime(LocalTime.MAX).atZone(ZoneOffset.UTC));
                predicates.add(cb.isNotNull(root.get("dueDate")));
                predicates.add(cb.greaterThanOrEqualTo(root.<Date>get("dueDate"), startOfToday));
                predicates.add(cb.lessThanOrEqualTo(root.<Date>get("dueDate"), endOfWeekDate));
            }
        }
    }

    /**
     * Returns a one-element list holding a single OR of the per-entity branches. An entry is shown
     * only if it matches one branch and its task, comment or milestone passes the checks in the
     * matching subquery.
     */
    private List<Predicate> buildActivityPredicates(ProjectDashboardFilterCriteria criteria,
                                                    CriteriaBuilder cb,
                                                    CriteriaQuery<?> query,
                                                    Root<ChangeLogEntry> cl) {
        List<Predicate> predicates = new ArrayList<>();

        // Task and comment entries must not be local-only and must be one of the three CRUD
        // operations. The milestone branch below checks neither condition.
        Predicate syncedCrud = cb.and(
                cb.isFalse(cl.<Boolean>get("localOnly")),
                cl.get("operation").in("CREATE", "UPDATE", "DELETE"));

        // Keeps task entries only while the task itself still passes the subquery filters. Entries
        // for tasks that are now deleted or filtered out drop from the feed.
        Predicate taskBranch = cb.and(
                syncedCrud,
                cb.equal(cl.get("entityType"), "ProjectTask"),
                cb.exists(buildTaskActivitySubquery(criteria, cb, query, cl)));

        // Comment entries appear only when the comment's parent task passes the same task filters.
        Predicate commentBranch = cb.and(
                syncedCrud,
                cb.equal(cl.get("entityType"), "Comment"),
                cb.exists(buildCommentActivitySubquery(criteria, cb, query, cl)));

        List<Predicate> branches = new ArrayList<>(List.of(taskBranch, commentBranch));

        // Milestone entries are only shown when no task-level filter narrows the feed.
        if (!hasTaskLevelFilter(criteria)) {
            // Milestone entries need an allowed operation and a milestone in the project that is
            // not deleted. They are not tied to any task, so task filters cannot be applied to
            // them.
            branches.add(cb.and(
                    cb.equal(cl.get("entityType"), "Milestone"),
                    cl.get("operation").in(MILESTONE_ACTIVITY_OPERATIONS),
                    cb.exists(buildMilestoneActivitySubquery(criteria, cb, query, cl))));
        }

        predicates.add(cb.or(branches.toArray(Predicate[]::new)));
        return predicates;
    }

    /**
     * Only assignee, status, type and priority count here. A status exclusion or a date range does
     * not hide milestone entries.
     */
    private boolean hasTaskLevelFilter(ProjectDashboardFilterCriteria criteria) {
        return criteria.hasAssigneeFilter() || criteria.hasStatusFilter()
            || criteria.hasTaskTypeFilter() || criteria.hasPriorityFilter();
    }

    /**
     * Correlated on the entry's entityId. Only the project id and the deleted flag from the
     * criteria are used.
     */
    private Subquery<Integer> buildMilestoneActivitySubquery(ProjectDashboardFilterCriteria criteria,
                                                             CriteriaBuilder cb,
                                                             CriteriaQuery<?> query,
                                                             Root<ChangeLogEntry> cl) {
        Subquery<Integer> sq = query.subquery(Integer.class);
        Root<Milestone> milestone = sq.from(Milestone.class);
        sq.select(cb.literal(1));
        sq.where(
                cb.equal(milestone.get("id"), cl.get("entityId")),
                cb.equal(milestone.get("projectId"), criteria.getProjectId()),
                cb.isFalse(milestone.<Boolean>get("deleted")));
        return sq;
    }

    /**
     * Correlated EXISTS over ProjectTask whose id equals the entry's entityId, with the subquery
     * form of the task filters.
     */
    private Subquery<Integer> buildTaskActivitySubquery(ProjectDashboardFilterCriteria criteria,
                                                        CriteriaBuilder cb,
                                                        CriteriaQuery<?> query,
                                                        Root<ChangeLogEntry> cl) {
        Subquery<Integer> sq = query.subquery(Integer.class);
        Root<ProjectTask> task = sq.from(ProjectTask.class);
        List<Predicate> taskPredicates = buildTaskPredicatesForSubquery(criteria, cb, sq, task);
        taskPredicates.add(cb.equal(task.get("id"), cl.get("entityId")));
        sq.select(cb.literal(1));
        sq.where(taskPredicates.toArray(Predicate[]::new));
        return sq;
    }

    private Subquery<Integer> buildCommentActivitySubquery(ProjectDashboardFilterCriteria criteria,
                                                           CriteriaBuilder cb,
                                                           CriteriaQuery<?> query,
                                                           Root<ChangeLogEntry> cl) {
        Subquery<Integer> sq = query.subquery(Integer.class);
        Root<Comment> comment = sq.from(Comment.class);
        // Two roots form a cross join, which the parentId = task id condition narrows to the
        // comment's own parent task.
        Root<ProjectTask> task = sq.from(ProjectTask.class);
        List<Predicate> taskPredicates = buildTaskPredicatesForSubquery(criteria, cb, sq, task);
        List<Predicate> predicates = new ArrayList<>(taskPredicates);
        predicates.add(cb.equal(comment.get("id"), cl.get("entityId")));
        predicates.add(cb.equal(comment.get("parentId"), task.get("id")));
        // The parent type is compared in upper case against two spellings, so any letter case of
        // either spelling matches.
        predicates.add(cb.upper(comment.<String>get("parentType")).in("PROJECTTASK", "TASK"));
        sq.select(cb.literal(1));
        sq.where(predicates.toArray(Predicate[]::new));
        return sq;
    }

    /**
     * Converts through the Instant, so the zone in the ZonedDateTime fixes the moment and the
     * result has millisecond precision.
     */
    private static Date toDate(ZonedDateTime dt) {
        return Date.from(dt.toInstant());
    }

    /**
     * One grouped count. id is null for the group of tasks whose grouped attribute is null.
     */
    public record IdCount(UUID id, long count) {}

    /**
     * One grouped count keyed by a performer string taken from the performerIds collection.
     */
    public record StringCount(String id, long count) {}

    /**
     * entries holds at most one page, while totalElements counts every matching entry regardless
     * of paging.
     */
    public record ChangeLogPage(List<ChangeLogEntry> entries, long totalElements) {}
}
