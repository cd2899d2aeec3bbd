/*
 * Builds one paged activity feed for a project task by merging history entries, from the dashboard
 * service and from custom-field activity, with top-level task comments. getActivity uses the
 * filter to pick which sources to load, sorts everything by creation time and then by id, and cuts
 * the requested page out of the merged list in memory. Comment items are enriched in bulk: one
 * walk over all reply trees collects comment and author ids, then reactions, attachments and users
 * are each fetched in a single call and looked up by id while each tree is converted.
 */
package com.eldanix.service;

import com.eldanix.customfield.CustomFieldActivityService;
import com.eldanix.dto.CommentDTO;
import com.eldanix.model.Attachment;
import com.eldanix.model.CommentReaction;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.User;
import com.eldanix.payload.response.ProjectDashboardActivityResponse;
import com.eldanix.payload.response.TaskActivityResponse;
import com.eldanix.repository.UserRepository;
import com.eldanix.util.UserAvatarUrl;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TaskActivityService {

    /**
     * Type string for comment items; history items instead carry the name of their source enum
     * type.
     */
    private static final String TYPE_TASK_COMMENT = "TASK_COMMENT";
    /**
     * Task comments are queried under both of these parent types, so comments stored under either
     * one appear in the feed.
     */
    private static final List<String> TASK_COMMENT_PARENT_TYPES = List.of("TASK", "PROJECTTASK");

    private final ProjectDashboardService projectDashboardService;
    private final CommentService commentService;
    private final CommentReactionService reactionService;
    private final AttachmentService attachmentService;
    private final UserRepository userRepository;
    private final CustomFieldActivityService customFieldActivityService;

    /**
     * Page is clamped to at least 0, and size to 1..50, where a non-positive size means 50. For
     * example, page 2 with size 20 over 45 merged items gives from 40, to 45, five items and
     * totalPages 3. A page past the end gives from equal to the item count and empty content,
     * while the totals stay correct.
     */
    @Transactional(readOnly = true)
    public TaskActivityResponse getActivity(ProjectTask task, int page, int size, String filter, String sort) {
        int safePage = Math.max(0, page);
        int safeSize = size <= 0 ? 50 : Math.min(size, 50);
        TaskActivityFilter activityFilter = TaskActivityFilter.from(filter);
        // Any sort value other than "asc" in any case, including null, gives newest first.
        boolean ascending = "asc".equalsIgnoreCase(sort);

        List<TaskActivityResponse.Item> items = new ArrayList<>();
        if (activityFilter.includesHistory()) {
            items.addAll(historyItems(task));
        }
        if (activityFilter.includesComments()) {
            items.addAll(commentItems(task));
        }

        // The id tie-break gives items with equal timestamps a stable order, so paging stays
        // consistent between requests. Null ids sort last in both directions.
        Comparator<TaskActivityResponse.Item> comparator = Comparator
                .comparing(TaskActivityService::createdAtMillis, ascending ? Comparator.naturalOrder() : Comparator.reverseOrder())
                .thenComparing(TaskActivityResponse.Item::getId, ascending ? Comparator.nullsLast(String::compareTo) : Comparator.nullsLast(Comparator.reverseOrder()));
        items.sort(comparator);

        long total = items.size();
        // The product is computed as a long, so a huge page number cannot overflow. Clamping it to
        // the list size keeps subList in range.
        int from = (int) Math.min((long) safePage * safeSize, items.size());
        int to = Math.min(from + safeSize, items.size());

        TaskActivityResponse response = new TaskActivityResponse();
        response.setContent(items.subList(from, to));
        response.setPage(safePage);
        response.setSize(safeSize);
        response.setTotalElements(total);
        response.setTotalPages(safeSize > 0 ? (int) Math.ceil((double) total / (double) safeSize) : 0);
        return response;
    }

    /**
     * Entries with a null type are dropped because fromHistoryItem calls name() on the type.
     */
    private List<TaskActivityResponse.Item> historyItems(ProjectTask task) {
        return Stream.concat(
                        projectDashboardService.getTaskHistoryItems(task).stream(),
                        customFieldActivityService.historyItems(task).stream()
                )
                .filter(item -> item.getType() != null)
                .map(this::fromHistoryItem)
                .toList();
    }

    /**
     * Copies the history entry field by field; the feed type becomes the enum constant's name, and
     * comment is left unset.
     */
    private TaskActivityResponse.Item fromHistoryItem(ProjectDashboardActivityResponse.ActivityItem source) {
        TaskActivityResponse.Item item = new TaskActivityResponse.Item();
        item.setId(source.getId());
        item.setType(source.getType().name());
        item.setCreatedAt(source.getCreatedAt());
        item.setActor(source.getActor());
        item.setTask(source.getTask());
        item.setChanges(source.getChanges());
        item.setSubtask(source.getSubtask());
        item.setRelatedTask(source.getRelatedTask());
        return item;
    }

    /**
     * Only non-deleted top-level comments become feed items, and their replies are nested inside
     * item.comment. The deleted filter applies to roots only, so deleted replies stay in the tree
     * with their deleted flag. A null task or task id yields an empty list without any lookups.
     */
    private List<TaskActivityResponse.Item> commentItems(ProjectTask task) {
        if (task == null || task.getId() == null) {
            return List.of();
        }

        List<CommentDTO> roots = commentService.getCommentsTree(TASK_COMMENT_PARENT_TYPES, task.getId());
        roots = roots.stream()
                .filter(c -> c != null && !c.isDeleted())
                .toList();

        if (roots.isEmpty()) {
            return List.of();
        }

        // The ordered sets deduplicate ids across all trees, replies included, so each batch query
        // asks for each id once.
        Set<UUID> commentIds = new LinkedHashSet<>();
        Set<UUID> authorIds = new LinkedHashSet<>();
        for (CommentDTO root : roots) {
            collectCommentIds(root, commentIds, authorIds);
        }

        Map<UUID, List<CommentReaction>> reactionsByCommentId = reactionService.getAllReactionsByCommentIds(commentIds);
        Map<UUID, List<Attachment>> attachmentsByCommentId = attachmentService.findByParents(commentIds, "COMMENT");
        // The user query is skipped when no comment has an author. If duplicate ids come back, the
        // first user is kept instead of toMap throwing.
        Map<UUID, User> usersById = authorIds.isEmpty()
                ? Map.of()
                : userRepository.findAllById(authorIds).stream()
                .collect(Collectors.toMap(User::getId, Function.identity(), (a, b) -> a));

        List<TaskActivityResponse.Item> out = new ArrayList<>();
        for (CommentDTO root : roots) {
            TaskActivityResponse.RawComment raw = toRawComment(root, reactionsByCommentId, attachmentsByCommentId);

            TaskActivityResponse.Item item = new TaskActivityResponse.Item();
            // A root without an id gets a null item id, which the feed comparator sorts last.
            item.setId(root.getId() == null ? null : root.getId().toString());
            item.setType(TYPE_TASK_COMMENT);
            item.setCreatedAt(toIso(root.getCreatedAt()));
            item.setActor(buildActor(root.getAuthorId(), usersById));
            item.setComment(raw);
            out.add(item);
        }
        return out;
    }

    /**
     * Recursively mirrors a comment tree. Reactions and attachments come from the prefetched maps,
     * so this makes no calls of its own. A null id or an id missing from a map gives an empty
     * list, and null children give an empty list.
     */
    private TaskActivityResponse.RawComment toRawComment(
            CommentDTO dto,
            Map<UUID, List<CommentReaction>> reactionsByCommentId,
            Map<UUID, List<Attachment>> attachmentsByCommentId
    ) {
        TaskActivityResponse.RawComment node = new TaskActivityResponse.RawComment();
        node.setId(dto.getId());
        node.setText(dto.getText());
        node.setParentType(dto.getParentType());
        node.setParentId(dto.getParentId());
        node.setAuthorId(dto.getAuthorId());
        node.setDeleted(dto.isDeleted());
        node.setVersion(dto.getVersion());
        node.setCreatedAt(dto.getCreatedAt());
        node.setUpdatedAt(dto.getUpdatedAt());
        node.setDeletedAt(dto.getDeletedAt());
        node.setResolution(dto.getResolution());
        node.setResolvedByUserId(dto.getResolvedByUserId());
        node.setCommentType(dto.getCommentType());
        node.setResolvedAt(dto.getResolvedAt());
        node.setEdited(dto.isEdited());

        UUID id = dto.getId();
        node.setReactions(id == null ? List.of() : reactionsByCommentId.getOrDefault(id, List.of()));
        node.setAttachments(id == null ? List.of() : attachmentsByCommentId.getOrDefault(id, List.of()));
        node.setChildren(
                dto.getChildren() == null
                        ? List.of()
                        : dto.getChildren().stream()
                                .map(child -> toRawComment(child, reactionsByCommentId, attachmentsByCommentId))
                                .toList()
        );
        return node;
    }

    /**
     * Depth-first walk over a comment and its replies that fills both sets. Null nodes and null
     * ids are skipped, so they never reach the batch queries.
     */
    private static void collectCommentIds(CommentDTO node, Set<UUID> ids, Set<UUID> authorIds) {
        if (node == null) {
            return;
        }
        if (node.getId() != null) {
            ids.add(node.getId());
        }
        if (node.getAuthorId() != null) {
            authorIds.add(node.getAuthorId());
        }
        if (node.getChildren() == null) {
            return;
        }
        for (CommentDTO child : node.getChildren()) {
            collectCommentIds(child, ids, authorIds);
        }
    }

    /**
     * A null author becomes a "System" actor with no id. A known id whose user was not found, or
     * whose name is blank, still keeps the id but is named "Unknown user". The avatar call
     * receives the user even when it is null.
     */
    private static ProjectDashboardActivityResponse.Actor buildActor(UUID userId, Map<UUID, User> usersById) {
        ProjectDashboardActivityResponse.Actor actor = new ProjectDashboardActivityResponse.Actor();
        if (userId == null) {
            actor.setName("System");
            return actor;
        }

        User user = usersById.get(userId);
        actor.setId(userId.toString());
        actor.setName(user == null ? "Unknown user" : defaultString(user.getName(), "Unknown user"));
        actor.setEmail(user == null ? null : user.getEmail());
        actor.setAvatar(UserAvatarUrl.of(user));
        return actor;
    }

    /**
     * Blank strings count as missing, like null.
     */
    private static String defaultString(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * ISO_INSTANT writes the time in UTC with a Z suffix, which createdAtMillis reads back through
     * Instant.parse.
     */
    private static String toIso(Date value) {
        return value == null ? null : java.time.format.DateTimeFormatter.ISO_INSTANT.format(value.toInstant());
    }

    // Items with missing or unparsable timestamps sort as epoch 0.
    private static long createdAtMillis(TaskActivityResponse.Item item) {
        if (item == null || item.getCreatedAt() == null) {
            return 0L;
        }
        // With the default descending order, these epoch-0 items end up after every item with a
        // positive timestamp.
        try {
            return java.time.Instant.parse(item.getCreatedAt()).toEpochMilli();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Chooses which sources getActivity merges: ALL loads both, COMMENTS only comments, HISTORY
     * only history.
     */
    private enum TaskActivityFilter {
        ALL,
        COMMENTS,
        HISTORY;

        /**
         * Matching ignores case and surrounding spaces, so " comments " gives COMMENTS, while
         * null, blank or unknown values fall back to ALL instead of failing the request.
         */
        static TaskActivityFilter from(String raw) {
            if (raw == null || raw.isBlank()) {
                return ALL;
            }
            try {
                return TaskActivityFilter.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return ALL;
            }
        }

        boolean includesComments() {
            return this == ALL || this == COMMENTS;
        }

        boolean includesHistory() {
            return this == ALL || this == HISTORY;
        }
    }
}
