/*
 * Holds the paging, scoping, search, grouping, filter, sorting, subtask and exclusion options of a
 * task list query as a mutable bean. Jakarta Bean Validation checks the constraints once the body
 * is validated. Lombok generates accessors, equals, hashCode and toString over every field. The
 * standard constraints used here all accept null, so an omitted optional field passes validation
 * and its meaning is settled elsewhere.
 */
package com.eldanix.payload.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request body for POST /v1/project/task/list.
 *
 * <pre>
 * {
 *   "page": 0,
 *   "size": 50,
 *   "parentId": "uuid",
 *   "parentType": "WORKSPACE",
 *   "query": "search text",
 *   "groupBy": "priority",
 *   "includeSubTasks": "flat" | "tree",
 *   "subTasksDepth": 3,
 *   "subTasksSize": 10,
 *   "filters": { "status": ["uuid1"], "startDate": ["2026-03-01", "2026-03-06"], "createdAt": ["2026-03-01", ""] },
 *   "emptyFilters": ["performerIds", "priority", "tags"],
 *   "sorting": [{ "field": "dueDate", "dir": "asc" }, { "field": "priority", "dir": "desc" }],
 *   "excludeIds": ["uuid-of-task-to-exclude"]
 * }
 * </pre>
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class TaskListRequest {

  @Min(0)
  private Integer page = 0;

  @Min(0)
  @Schema(description = "0-based start offset for /v1/project/task/list/smart (overrides page when set). "
      + "When groupBy is used, the same offset/size window is applied to each group.",
      example = "20")
  private Integer offset;

  /**
   * Bounded to 1..500 inclusive, so 500 passes while 0 and 501 fail; an omitted size stays 50.
   */
  @Min(1)
  @Max(500)
  private Integer size = 50;

  /**
   * Carries no constraint, so a null parent id passes validation.
   */
  private UUID parentId;

  @Pattern(
      regexp  = "NONE|WORKSPACE|PAGE|PROJECT|SPRINT|PROJECTTASK|FORM|FOLDER|COMMENT|ATTACHMENT|USER|FLOW|CHATMESSAGE|MILESTONE",
      message = "parentType must be one of: NONE|WORKSPACE|PAGE|PROJECT|SPRINT|PROJECTTASK|FORM|FOLDER|COMMENT|ATTACHMENT|USER|FLOW|CHATMESSAGE|MILESTONE")
  private String parentType;

  /**
   * Caps the length at 255 characters; an empty string still passes.
   */
  @Size(max = 255)
  private String query;

  /**
   * Plain string with no constraint, so an unsupported field name is not rejected at validation
   * time.
   */
  @Schema(
      description = "Grouping field for smart list. Supported: title, performerIds (or performerId), status, typeId, priority, estimated, actualResourceHours, startDate, dueDate, tags, milestoneId.",
      example = "priority")
  private String groupBy;

  @Schema(
      description = "Grouping strategy. Supported: value, day, first_letter, month, year. If omitted or invalid, server applies a safe default.",
      example = "value")
  private String groupType;

  /**
   * The constraint sits on the type argument, so each string is checked on its own; a null or
   * empty list has nothing to check and passes.
   */
  @Schema(
      description = "Optional empty-field filters for smart list. Each key means field must be empty: performerId/performerIds, priority, tags, typeId, milestoneId, status, startDate, dueDate, actualResourceHours.",
      example = "[\"performerIds\", \"priority\", \"tags\"]")
  private List<@EmptyFilterKeyConstraint String> emptyFilters;

  @Schema(
      description = "Optional multi-field sorting, honoured by POST /v1/project/task/list/smart only — "
          + "POST /v1/project/task/list ignores this field and always answers in its own fixed order "
          + "(sortOrder, order, createdAt, id). Each entry specifies a field and a direction; "
          + "tasks are compared by the entries in the given order. "
          + "Supported fields: key, title, status, priority, typeId, milestoneId, tags, performerIds, "
          + "authorId, createdAt, updatedAt, startDate, dueDate, estimated, actualResourceHours, "
          + "subTasksCount, commentsCount. See SortEntry for what each field is compared by. "
          + "An unsupported field is a 400. An empty array is not an error: it means the default order. "
          + "Empty values go first for asc and last for desc. Task id is always appended as the last "
          + "comparison key, so the order is total and paging can neither duplicate nor drop a task. "
          + "With groupBy, sorting orders the tasks inside every group, and the groups themselves follow "
          + "the first task that fell into each of them — so grouping and sorting by the same field also "
          + "orders the groups by that field. The one exception is groupBy=milestoneId, whose groups "
          + "always follow the milestone order of the project with the no-milestone group last.",
      example = "[{\"field\":\"dueDate\",\"dir\":\"asc\"},{\"field\":\"priority\",\"dir\":\"desc\"}]")
  private List<@Valid SortEntry> sorting;

  @Schema(
      description = "Field filters map. UUID-based fields (status, priority, typeId, performerId, performerIds, authorId, milestoneId, tags) "
          + "expect UUID strings. Date fields (startDate, dueDate, createdAt, updatedAt) expect [from, to] in yyyy-MM-dd format, both bounds inclusive. "
          + "An ISO-8601 moment (2026-08-27T00:00:00Z) is accepted too and read as its calendar day in UTC. "
          + "An empty bound leaves that side open: [\"2026-03-01\",\"\"] is everything from March 1st onwards, [\"\",\"2026-03-01\"] is everything up to and including March 1st. "
          + "A single value means exactly that day. actualResourceHours expects numeric hour values.",
      example = "{\"status\":[\"2d13636f-5efc-4c69-b2c1-83fe6683c7f9\"],\"startDate\":[\"2026-03-01\",\"2026-03-06\"],\"createdAt\":[\"2026-03-01\",\"\"],\"dueDate\":[\"2026-03-10\",\"2026-03-15\"]}")
  private Map<@FilterKeyConstraint String, @Size(min = 1) List<String>> filters;

  /**
   * Matched whole and case-sensitive: "tree" passes, "Tree" or "flat|tree" fail.
   */
  @Schema(
      description = "Include subtasks mode. 'flat' = expand subtasks into the main list (flatMap). "
          + "'tree' = attach subtasks as nested subTasks[] field on each task. If omitted, subtasks are not included.",
      example = "flat")
  @Pattern(regexp = "flat|tree", message = "includeSubTasks must be 'flat' or 'tree'")
  private String includeSubTasks;

  /**
   * Both limits are inclusive, so 1 and 100 pass while 0 and 101 fail; null skips the check.
   */
  @Schema(description = "Max recursion depth for subtasks in 'flat' mode (default: 10).", example = "3")
  @Min(1)
  @Max(100)
  private Integer subTasksDepth;

  /**
   * Uses the same inclusive 1..100 window and the same null handling as subTasksDepth.
   */
  @Schema(description = "Max subtasks per task in 'tree' mode (default: 10).", example = "10")
  @Min(1)
  @Max(100)
  private Integer subTasksSize;

  /**
   * Carries no constraint, so null, an empty list or duplicate ids all pass validation.
   */
  @Schema(
      description = "Task IDs to exclude from the result. For every provided ID, the task itself and ALL of its "
          + "descendants (children, grandchildren, ...) are removed, including from 'flat' / 'tree' subtask expansion.",
      example = "[\"2d13636f-5efc-4c69-b2c1-83fe6683c7f9\"]")
  private List<UUID> excludeIds;
}
