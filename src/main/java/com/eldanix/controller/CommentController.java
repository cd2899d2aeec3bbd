/*
 * Serves the comment REST endpoints under /v1/comments: reading comment trees for a parent object,
 * and creating, editing, soft-deleting, restoring, accepting and rejecting comments. Reads and
 * creation first climb a reply's chain of parent comments to the object the thread belongs to, and
 * answer 403 unless the caller has VIEW on it. After a comment is created, the author is given a
 * role and EDIT permission. Mention, reply, task and page notifications then go out through
 * NotificationService, each with a live push through NotificationSseService, and each block
 * catches its own failures so the created comment is still returned. The paged tree endpoint pages
 * over root comments only, cuts replies at a depth, and batch-loads reactions and attachments for
 * the ids on the page.
 */
package com.eldanix.controller;

import com.eldanix.attention.service.AttentionFactUpsertService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.CommentDTO;
import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.CommentReaction;
import com.eldanix.model.NotificationType;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.RoleType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.objectcontext.ObjectContextHooks;
import com.eldanix.payload.request.CreateCommentRequest;
import com.eldanix.payload.request.MentionRef;
import com.eldanix.payload.request.UpdateCommentRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.RoleRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.CommentReactionService;
import com.eldanix.service.CommentService;
import com.eldanix.service.MentionProcessorService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.NotificationSseService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for managing comments:
 * - create, update, delete/restore comment
 * - fetch comments by parent or tree
 */
@RestController
@RequestMapping("/v1/comments")
@Tag(name = "Comments", description = "Endpoints for managing comments")
@RequiredArgsConstructor
public class CommentController {

    /**
     * Optional dependency: with required=false, Spring leaves this null when no ObjectContextHooks
     * bean exists. That is why createComment checks it for null before recording the author's
     * action on the commented object.
     */
    @Autowired(required = false)
    ObjectContextHooks objectContextHooks;

    @Autowired
    private NotificationService notificationService;
    @Autowired
    private NotificationSseService notificationSseService;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private MentionProcessorService mentionProcessorService;

    @Autowired
    private CommentRepository commentRepository;

    @Autowired private RoleRepository roleRepositoryForPageComment;

    /**
     * Строит deep-link на комментарий по типу/id родителя.
     * Поднимается по цепочке COMMENT → ... → PAGE / TASK, затем собирает URL вида
     * /pages/{pageId}?comment={commentId} или /projects/{projectId}/issues/{taskId}?comment={commentId}.
     * При проблемах возвращает null.
     */
    private String buildCommentDeepLink(UUID commentId, String parentType, String parentIdStr) {
        if (parentType == null || parentIdStr == null) return null;
        // Upper-casing lets values such as "page" or "Task" match the upper-case literals below. A
        // parentIdStr that is not a UUID ends the method with null, so callers get no link rather
        // than an error.
        String pt = parentType.toUpperCase();
        UUID parentId;
        try {
            parentId = UUID.fromString(parentIdStr);
        } catch (Exception e) {
            return null;
        }

        // Поднимаемся до корневого объекта (PAGE / TASK). Ограничиваем глубину, чтобы не зависнуть.
        int safety = 5;
        // Each pass replaces pt and parentId with the parent comment's own parent, while commentId
        // stays the comment the link points at. Example: a reply to a reply on a page resolves in
        // two passes to PAGE and the page id. If the type is still COMMENT after five passes,
        // neither branch below matches and the method returns null. A missing comment or missing
        // parent fields also give null.
        while ("COMMENT".equals(pt) && safety-- > 0) {
            Optional<Comment> parentOpt = commentRepository.findById(parentId);
            if (parentOpt.isEmpty()) return null;
            Comment parent = parentOpt.get();
            if (parent.getParentType() == null || parent.getParentId() == null) return null;
            pt = parent.getParentType().toUpperCase();
            parentId = parent.getParentId();
        }

        if ("PAGE".equals(pt)) {
            return "/pages/" + parentId + "?comment=" + commentId;
        }
        if ("PROJECTTASK".equals(pt) || "TASK".equals(pt)) {
            try {
                // The lookup and the cast to ProjectTask sit inside the try, so a failed lookup or
                // an item of another class gives null instead of an exception. Example: a task in
                // project P yields /projects/P/issues/{taskId}?comment={commentId}; a task without
                // a projectId yields null.
                Optional<WorkspaceItem> taskOpt = entityManager.findWorkspaceItemById(parentId, ParentType.PROJECTTASK);
                if (taskOpt.isEmpty()) return null;
                ProjectTask task = (ProjectTask) taskOpt.get();
                if (task.getProjectId() == null) return null;
                return "/projects/" + task.getProjectId() + "/issues/" + parentId + "?comment=" + commentId;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    /**
     * Constructor-injected collaborators. They are final, so every instance of the controller is
     * created with all of them set.
     */
    private final CommentService commentService;
    private final AccessManager accessManager;
    private final LoggingService loggingService;
    private final AttachmentService attachmentService;
    private final CommentReactionService reactionService;
    private final AttentionFactUpsertService attentionFactUpsertService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Резолвит deviceId из raw-строки через DeviceIdResolver.
     */
    private UUID resolveDeviceId(String deviceIdCandidate) {
        // Every handler passes its raw deviceId through this one method, so the resolver alone
        // decides what a missing or malformed value turns into.
        return deviceIdResolver.resolve(deviceIdCandidate);
    }

    @GetMapping("/tree2")
    @Operation(
        summary = "Получить дерево комментариев (v2)",
        description = "Постраничное дерево комментариев с опциональными реакциями и вложениями"
    )
    public ResponseEntity<Object> getCommentsTreeV2(
            @RequestParam String parentType,
            @RequestParam String parentId,
            @RequestParam(name = "page", required = false, defaultValue = "1") Integer page,
            @RequestParam(name = "limit", required = false, defaultValue = "20") Integer limit,
            @RequestParam(name = "include", required = false) String include,
            @RequestParam(name = "maxDepth", required = false) Integer maxDepth,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        resolveDeviceId(deviceId);

        // Дерево отдаём только тем, кто может просматривать объект обсуждения.
        UUID userId = currentUser != null ? currentUser.getId() : null;
        // The visibility check runs before the try block, so its 403 is returned unchanged. A
        // parentId that is not a UUID is not refused by the check. It then fails at
        // UUID.fromString inside the try and produces the generic ERR03 500 response.
        ResponseEntity<Object> refusal = refuseIfParentIsNotVisible(parentType, parentId, userId);
        if (refusal != null) return refusal;

        try {
            // Out-of-range inputs fall back instead of failing: a page below 1 becomes 1, a limit
            // below 1 becomes 20, and a missing or non-positive maxDepth becomes 3.
            int p = (page == null || page < 1) ? 1 : page;
            int lim = (limit == null || limit < 1) ? 20 : limit;
            int md = (maxDepth == null || maxDepth < 1) ? 3 : maxDepth;

            boolean includeReactions = false;
            boolean includeAttachments = false;
            // include is a comma-separated, case-insensitive list. Only the tokens "reactions" and
            // "attachments" turn anything on, and unknown tokens are ignored. Example: " Reactions
            // ,foo" enables reactions only.
            if (include != null && !include.isBlank()) {
                for (String s : include.split(",")) {
                    String token = s.trim().toLowerCase();
                    if ("reactions".equals(token)) includeReactions = true;
                    if ("attachments".equals(token)) includeAttachments = true;
                }
            }

            // The whole tree is loaded, and paging is applied in memory to the root-level list
            // only, so replies always travel with their root. Example: 45 roots with limit 20 give
            // totalPages 3. Page 3 takes indexes 40 to 45. Page 4 has fromIndex 60, which is past
            // total, so items is empty while total and totalPages still report 45 and 3.
            List<CommentDTO> root = commentService.getCommentsTree(parentType, UUID.fromString(parentId));
            int total = root.size();
            // lim is at least 1 at this point, so the ceiling branch is always the one taken. With
            // no root comments, total and totalPages are both 0.
            int totalPages = lim > 0 ? (int) Math.ceil((double) total / lim) : 1;
            int fromIndex = (p - 1) * lim;
            int toIndex = Math.min(fromIndex + lim, total);
            List<CommentDTO> pageRoots = (fromIndex < 0 || fromIndex >= total)
                    ? List.of()
                    : root.subList(fromIndex, toIndex);

            // Collect ids on the current page up to maxDepth for optional batch-loading
            Set<UUID> pageIds = collectCommentIds(pageRoots, md);
            // Batch-fetch reactions and attachments for the whole page
            Map<UUID, List<CommentReaction>> reactionsMap =
                    includeReactions ? reactionService.getAllReactionsByCommentIds(pageIds) : Map.of();
            // The id set uses the same depth cut as toCommentNode, so the maps only need entries
            // for nodes that will be rendered. When a flag is off, an empty immutable map is
            // passed and toCommentNode does not read it.
            Map<UUID, List<Attachment>> attachmentsMap =
                    includeAttachments ? attachmentService.findByParents(pageIds, "COMMENT") : Map.of();

            List<CommentNode> items = new ArrayList<>();
            for (CommentDTO r : pageRoots) {
                // Roots are built at depth 1. With the default md of 3, the response holds roots,
                // their replies and replies to those, and depth-3 nodes are sent with empty
                // children.
                items.add(toCommentNode(r, 1, md, includeReactions, includeAttachments, reactionsMap, attachmentsMap));
            }

            CommentsTreeResponse resp = new CommentsTreeResponse();
            resp.setItems(items);
            resp.setPage(p);
            resp.setLimit(lim);
            resp.setTotal(total);
            resp.setTotalPages(totalPages);
            return ResponseEntity.ok(resp);
        } catch (Exception e) {
            // Any failure, including a malformed parentId or a service exception, is logged and
            // reported as a 500 with code ERR03.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error fetching comment tree (v2)", "ERR03"));
        }
    }

    private ResponseEntity<Object> refuseIfParentIsNotVisible(CreateCommentRequest request, UUID userId) {
        // Overload for the create path. It reads the type and the id from the request body and
        // applies the same rules as the string version.
        return refuseIfParentIsNotVisible(request.getParentType(), request.getParentId(), userId);
    }

    /**
     * Проверка «нельзя оставлять комментарий там, где у пользователя нет доступа на просмотр»:
     * права спрашиваются у объекта, к которому в итоге относится дискуссия (для ответов на
     * комментарии — у объекта в конце цепочки). Возвращает ответ 403, если права VIEW нет; иначе null.
     */
    private ResponseEntity<Object> refuseIfParentIsNotVisible(
            String parentType, String parentId, UUID userId
    ) {
        // A missing type or id is not checked and not refused; the caller proceeds as if visible.
        if (parentType == null || parentId == null) return null;
        UUID parentRef;
        try {
            parentRef = UUID.fromString(parentId);
        } catch (IllegalArgumentException notAnId) {
            // Некорректный id здесь не отклоняем.
            return null;
        }

        UUID subject = subjectOfDiscussion(parentType, parentRef);
        // Объект обсуждения не найден — отклоняем.

        String who = userId == null ? null : userId.toString();
        // subject is null when a reply chain cannot be followed to an object (missing comment,
        // missing parent fields or a loop). The condition then fails and the request gets 403, so
        // such threads are closed to every user. An anonymous caller reaches hasPermission as a
        // null user string. For a non-COMMENT type, VIEW is asked directly on parentId, whatever
        // the type string says.
        if (subject != null && accessManager.hasPermission(who, subject, AccessRight.VIEW)) return null;
        loggingService.logInfo("Refused comment on " + subject + " for user " + userId + ": no VIEW");
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "No permission", "ERR_NO_PERMISSION"));
    }

    /**
     * Находит объект, к которому в конечном итоге относится тред, подняв цепочку родителей.
     *
     * Если ответ прицепился к комменту — ищем, к чему тот привязан, пока не встретится объект,
     * а не очередной коммент, или пока цепочка не оборвётся.
     */
    private UUID subjectOfDiscussion(String parentType, UUID parentId) {
        // Any parentType other than COMMENT, compared ignoring case, is taken as already naming
        // the object under discussion.
        if (!"COMMENT".equalsIgnoreCase(parentType)) {
            return parentId; // Уже сам объект.
        }
        UUID current = parentId;
        Set<UUID> seen = new HashSet<>(); // Защита от цикла в цепочке.
        // seen.add returns false for an id already visited, which ends the loop. Example: for
        // comments A→B→A, the walk adds A, moves to B, adds B, moves back to A and stops,
        // returning null. There is no other depth limit, so the number of lookups grows with the
        // chain length.
        while (seen.add(current)) {
            Optional<Comment> parentComment = commentRepository.findById(current);
            if (parentComment.isEmpty()) return null; // Родительский комментарий не найден.
            Comment c = parentComment.get();
            if (c.getParentType() == null || c.getParentId() == null) return null;
            if (!"COMMENT".equalsIgnoreCase(c.getParentType())) {
                return c.getParentId(); // Нашли объект, к которому приложен тред.
            }
            current = c.getParentId();
        }
        return null; // Цепочка замкнулась в цикл.
    }

    @PostMapping
    public ResponseEntity<Object> createComment(
            @RequestBody CreateCommentRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        UUID devId = resolveDeviceId(request.getDeviceId());
        // A missing user or user id is answered with the same 500 ERR03 body as other failures,
        // not with a 401 or 403.
        if (currentUser == null || currentUser.getId() == null) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error create comment ", "ERR03"));
        }
        UUID userId = currentUser.getId();
        loggingService.logInfo("Attempting to create comment. userId=" + userId + ", parentId=" + request.getParentId() + ", parentType=" + request.getParentType() + ", deviceId=" + devId);
        // Комментировать можно только то, что пользователь может просматривать.
        ResponseEntity<Object> refusal = refuseIfParentIsNotVisible(request, userId);
        if (refusal != null) return refusal;
        // The visibility check happens before createComment, so a refused request writes nothing.
        // Everything from here on runs only for a caller allowed to view the thread's object.
        try {
            Comment createdComment = commentService.createComment(
                    request.getText(),
                    request.getParentType(),
                    request.getParentId(),
                    userId,
                    devId,
                    request.getCommentType()
            );
            // Access is granted right after the service returns. If granting throws, control
            // reaches the outer catch, and the caller gets a 500 even though createComment has
            // already returned a comment.
            assignDefaultAccess(createdComment, userId, devId);

            // Отмечаем действие автора над объектом, к которому прикреплён комментарий (page/form/attachment).
            if (objectContextHooks != null) {
                // Only PAGE, FORM and ATTACHMENT parents produce a target (see commentTarget), so
                // replies and task comments record no action here. The entry key is the ParentType
                // and the value the UUID; they are passed to actedOnItem as id first, then type.
                commentTarget(request.getParentType(), request.getParentId())
                        .ifPresent(t -> objectContextHooks.actedOnItem(
                                userId, t.getValue(), t.getKey(), "comment"));
            }

            if (request.getMentions() != null) {
                // компактный preview комментария
                String raw = createdComment.getText();
                // Tags are stripped with a simple regex, then the text is trimmed and cut to 140
                // characters. Example: "<p>Hi <b>Ann</b></p>" becomes "Hi Ann". The same preview
                // rule is repeated in each notification block below.
                String plain = raw == null ? "" : raw.replaceAll("<[^>]*>", "").trim();
                String snippet = plain.length() > 140 ? plain.substring(0, 140) : plain;
                // For a reply, the link climbs to the page or task but keeps this comment's id in
                // the comment parameter. It can be null, and the mentions are then sent without a
                // link.
                String deepLink = buildCommentDeepLink(createdComment.getId(), request.getParentType(), request.getParentId());
                // taskKey для PROJECTTASK
                Map<String, String> mentionParams = null;
                try {
                    String parentTypeStr = request.getParentType();
                    String parentIdStr = request.getParentId();
                    // taskKey is the project key joined to the task sequence by a hyphen. Example:
                    // key "ABC" and sequence 42 give "ABC-42". Any missing value leaves
                    // mentionParams null. Any exception (bad id, item of another class) is
                    // swallowed so that mentions still go out.
                    if (parentTypeStr != null && parentIdStr != null &&
                            ("PROJECTTASK".equalsIgnoreCase(parentTypeStr) || "TASK".equalsIgnoreCase(parentTypeStr))) {
                        UUID parentTaskId = UUID.fromString(parentIdStr);
                        Optional<WorkspaceItem> taskOpt =
                                entityManager.findWorkspaceItemById(parentTaskId, ParentType.PROJECTTASK);
                        if (taskOpt.isPresent()) {
                            ProjectTask taskItem = (ProjectTask) taskOpt.get();
                            if (taskItem.getProjectId() != null && taskItem.getSequence() != null) {
                                Optional<WorkspaceItem> projOpt =
                                        entityManager.findWorkspaceItemById(taskItem.getProjectId(), ParentType.PROJECT);
                                if (projOpt.isPresent()) {
                                    Project proj = (Project) projOpt.get();
                                    if (proj.getKey() != null) {
                                        mentionParams = Map.of("taskKey", proj.getKey() + "-" + taskItem.getSequence());
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignore) {}
                // rootId воркспейса для mention
                UUID mentionWsId = null;
                try {
                    String pt = request.getParentType();
                    String pid = request.getParentId();
                    // The workspace id is the rootId of the page or task. For other parent types,
                    // including replies to comments, it stays null.
                    if (pt != null && pid != null) {
                        ParentType pType = null;
                        if ("PAGE".equalsIgnoreCase(pt)) pType = ParentType.PAGE;
                        else if ("PROJECTTASK".equalsIgnoreCase(pt) || "TASK".equalsIgnoreCase(pt)) pType = ParentType.PROJECTTASK;
                        if (pType != null) {
                            Optional<WorkspaceItem> parentOpt = entityManager.findWorkspaceItemById(UUID.fromString(pid), pType);
                            if (parentOpt.isPresent()) mentionWsId = parentOpt.get().getRootId();
                        }
                    }
                } catch (Exception ignore) {}
                // Entries that are null, have no user id, or name the author are skipped. Each
                // notifyMention call has its own try, so one failing recipient does not stop the
                // rest. The list is not de-duplicated here.
                for (MentionRef m : request.getMentions()) {
                    if (m == null || m.getUserId() == null) continue;
                    if (m.getUserId().equals(userId)) continue; // не уведомляем самого себя
                    try {
                        notificationService.notifyMention(
                                m.getUserId(),
                                userId,
                                mentionWsId,
                                NotificationType.MENTION_IN_COMMENT,
                                createdComment.getId(),
                                snippet,
                                deepLink,
                                notificationSseService,
                                mentionParams
                        );
                    } catch (Exception ignore) {}
                }
            }

            // Уведомление автору родительского комментария (COMMENT_REPLIED) —
            // когда комментарий это ответ на чужой коммент (parentType=COMMENT).
            // Не уведомляем если: автор ответа == автор родителя, или автор уже упомянут в ответе.
            try {
                String pt = request.getParentType();
                // Only direct replies (parentType COMMENT) lead to this notice. The parent
                // comment's author is skipped when they are the replier, or when they appear in
                // the mentions list and so already received MENTION_IN_COMMENT. A parentId that is
                // not a UUID throws here and is only logged below.
                if (pt != null && "COMMENT".equalsIgnoreCase(pt) && request.getParentId() != null) {
                    UUID parentCommentId = UUID.fromString(request.getParentId());
                    Optional<Comment> parentOpt = commentRepository.findById(parentCommentId);
                    if (parentOpt.isPresent()) {
                        Comment parent = parentOpt.get();
                        UUID parentAuthor = parent.getAuthorId();
                        if (parentAuthor != null && !parentAuthor.equals(userId)) {
                            boolean alreadyMentioned = request.getMentions() != null && request.getMentions().stream()
                                    .anyMatch(m -> m != null && parentAuthor.equals(m.getUserId()));
                            if (!alreadyMentioned) {
                                // Preview текущего ответа
                                String raw = createdComment.getText();
                                String plain = raw == null ? "" : raw.replaceAll("<[^>]*>", "").trim();
                                String snippet = plain.length() > 140 ? plain.substring(0, 140) : plain;

                                // Ссылка строится на корневой комментарий треда.
                                Comment threadRoot = parent;
                                // The walk from the parent up to the first comment whose parent is
                                // not a comment stops after ten hops or at a missing comment,
                                // keeping the last comment found. The link then points at that
                                // root comment, not at the new reply.
                                int safety = 10;
                                while (safety-- > 0 && threadRoot.getParentType() != null
                                        && "COMMENT".equalsIgnoreCase(threadRoot.getParentType())
                                        && threadRoot.getParentId() != null) {
                                    Optional<Comment> next = commentRepository.findById(threadRoot.getParentId());
                                    if (next.isEmpty()) break;
                                    threadRoot = next.get();
                                }
                                String replyLink = buildCommentDeepLink(
                                        threadRoot.getId(),
                                        threadRoot.getParentType(),
                                        threadRoot.getParentId() != null ? threadRoot.getParentId().toString() : null
                                );

                                // Имя родительского объекта (страница/задача) — чтобы в списке не
                                // показывался голый preview комментария.
                                String parentObjectName = null;
                                String parentTaskKey = null;
                                UUID replyWorkspaceId = null;
                                try {
                                    String rootParentType = threadRoot.getParentType();
                                    UUID rootParentId = threadRoot.getParentId();
                                    if (rootParentType != null && rootParentId != null) {
                                        // valueOf on the root's upper-cased type throws for names
                                        // that are not ParentType constants. The catch then leaves
                                        // the name, task key and workspace null. The display name
                                        // prefers the item's name and falls back to a task title.
                                        ParentType ptEnum = ParentType.valueOf(rootParentType.toUpperCase());
                                        Optional<WorkspaceItem> rootOpt = entityManager.findWorkspaceItemById(rootParentId, ptEnum);
                                        if (rootOpt.isPresent()) {
                                            WorkspaceItem item = rootOpt.get();
                                            parentObjectName = item.getName() != null ? item.getName()
                                                    : (item instanceof ProjectTask t && t.getTitle() != null ? t.getTitle() : null);
                                            replyWorkspaceId = item.getRootId();
                                            if (item instanceof ProjectTask taskRoot
                                                    && taskRoot.getProjectId() != null
                                                    && taskRoot.getSequence() != null) {
                                                Optional<WorkspaceItem> projOpt = entityManager.findWorkspaceItemById(taskRoot.getProjectId(), ParentType.PROJECT);
                                                if (projOpt.isPresent()) {
                                                    Project proj = (Project) projOpt.get();
                                                    if (proj.getKey() != null) {
                                                        parentTaskKey = proj.getKey() + "-" + taskRoot.getSequence();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ignore) {}

                                // Empty parameters are sent as null rather than as an empty map.
                                // The notification shows the object name, or the reply preview
                                // when no name was found.
                                Map<String, String> replyParams = new HashMap<>();
                                if (!snippet.isEmpty()) replyParams.put("commentPreview", snippet);
                                if (parentTaskKey != null) replyParams.put("taskKey", parentTaskKey);
                                if (replyParams.isEmpty()) replyParams = null;

                                // addNotification stores the entry. sendNotificationCreated then
                                // pushes its type and the new comment's id to the parent author.
                                // An exception anywhere in this block is only logged and does not
                                // affect the response.
                                notificationService.addNotification(
                                        new NotificationCreateRequest(
                                                parentAuthor,
                                                userId,
                                                replyWorkspaceId,
                                                NotificationType.COMMENT_REPLIED,
                                                "COMMENT_REPLIED",
                                                "COMMENT_REPLIED_DESC",
                                                replyLink,
                                                createdComment.getId(),
                                                parentObjectName != null ? parentObjectName : snippet,
                                                false,
                                                replyParams
                                        )
                                );
                                notificationSseService.sendNotificationCreated(
                                        parentAuthor, "COMMENT_REPLIED", createdComment.getId());
                            }
                        }
                    }
                }
            } catch (Exception replyEx) {
                loggingService.logInfo("Comment reply notification failed: " + replyEx.getMessage());
            }

            // Уведомления участникам задачи о новом комментарии
            try {
                String pt = request.getParentType();
                // The contains test accepts any type whose upper-cased form includes TASK, such as
                // TASK and PROJECTTASK. Parents of any other type skip this whole block.
                if (pt != null && pt.toUpperCase().contains("TASK") && request.getParentId() != null) {
                    UUID taskId = UUID.fromString(request.getParentId());
                    // The LinkedHashSet drops repeats, so a user who is performer, creator and
                    // also listed in performerIds gets one notification. Insertion order is kept:
                    // performer, creator, then additional performers.
                    Set<UUID> taskParticipants = new LinkedHashSet<>();
                    String projectIdStr = null;
                    try {
                        Optional<WorkspaceItem> taskOpt = entityManager.findWorkspaceItemById(taskId, ParentType.PROJECTTASK);
                        if (taskOpt.isPresent()) {
                            ProjectTask t = (ProjectTask) taskOpt.get();
                            if (t.getPerformerId() != null) taskParticipants.add(t.getPerformerId());
                            if (t.getCreatedBy() != null) taskParticipants.add(t.getCreatedBy());
                            if (t.getProjectId() != null) projectIdStr = t.getProjectId().toString();
                        }
                    } catch (Exception e2) {
                        loggingService.logInfo("Comment notification: task lookup failed - " + e2.getMessage());
                    }

                    // Дополнительные исполнители задачи
                    try {
                        // Additional performers are stored as strings. Blank or non-UUID entries
                        // are skipped one at a time, so one bad value does not drop the others.
                        Optional<WorkspaceItem> taskOptPerf = entityManager.findWorkspaceItemById(taskId, ParentType.PROJECTTASK);
                        if (taskOptPerf.isPresent()) {
                            ProjectTask tPerf = (ProjectTask) taskOptPerf.get();
                            if (tPerf.getPerformerIds() != null) {
                                for (String pid : tPerf.getPerformerIds()) {
                                    if (pid != null && !pid.isBlank()) {
                                        try { taskParticipants.add(UUID.fromString(pid)); } catch (IllegalArgumentException ignored) {}
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}

                    List<UUID> authorizedUsers = new ArrayList<>(taskParticipants);

                    String rawSnippet = createdComment.getText();
                    String plainText = rawSnippet == null ? "" : rawSnippet.replaceAll("<[^>]*>", "").trim();
                    if (plainText.length() > 140) plainText = plainText.substring(0, 140);

                    // Holds the preview and, when the task's project has a key, the taskKey built
                    // as in the mention block. The map is replaced by null when nothing was added.
                    Map<String, String> commentParams = new HashMap<>();
                    if (!plainText.isEmpty()) commentParams.put("commentPreview", plainText);
                    try {
                        Optional<WorkspaceItem> taskOpt2 = entityManager.findWorkspaceItemById(taskId, ParentType.PROJECTTASK);
                        if (taskOpt2.isPresent()) {
                            ProjectTask t2 = (ProjectTask) taskOpt2.get();
                            if (t2.getProjectId() != null && t2.getSequence() != null) {
                                Optional<WorkspaceItem> projOpt = entityManager.findWorkspaceItemById(t2.getProjectId(), ParentType.PROJECT);
                                if (projOpt.isPresent()) {
                                    Project proj = (Project) projOpt.get();
                                    if (proj.getKey() != null) {
                                        commentParams.put("taskKey", proj.getKey() + "-" + t2.getSequence());
                                    }
                                }
                            }
                        }
                    } catch (Exception ignore2) {}
                    if (commentParams.isEmpty()) commentParams = null;

                    // Участники, упомянутые в этом комментарии — пропускаем, они уже получили
                    // mention-уведомление. Иначе у них будет две нотификации про одно событие
                    // (TASK_COMMENT_ADDED + MENTION_IN_COMMENT).
                    Set<UUID> mentionedUsers = new HashSet<>();
                    if (request.getMentions() != null) {
                        for (MentionRef m : request.getMentions()) {
                            if (m != null && m.getUserId() != null) {
                                mentionedUsers.add(m.getUserId());
                            }
                        }
                    }

                    // The link is only built when the task has a projectId; otherwise the
                    // notification carries a null link.
                    String taskCommentLink = projectIdStr != null
                        ? "/projects/" + projectIdStr + "/issues/" + taskId + "?comment=" + createdComment.getId()
                        : null;

                    String taskTitle = null;
                    try {
                        Optional<WorkspaceItem> taskOptTitle = entityManager.findWorkspaceItemById(taskId, ParentType.PROJECTTASK);
                        if (taskOptTitle.isPresent()) { ProjectTask t3 = (ProjectTask) taskOptTitle.get(); taskTitle = t3.getTitle() != null ? t3.getTitle() : t3.getName(); }
                    } catch (Exception ignore3) {}
                    // Display name order: task title, then item name, then the comment preview.
                    String taskObjectName = (taskTitle != null && !taskTitle.isEmpty()) ? taskTitle : plainText;

                    // rootId воркспейса для уведомления
                    UUID taskWorkspaceId = null;
                    try {
                        Optional<WorkspaceItem> taskOpt4 = entityManager.findWorkspaceItemById(taskId, ParentType.PROJECTTASK);
                        if (taskOpt4.isPresent()) taskWorkspaceId = taskOpt4.get().getRootId();
                    } catch (Exception ignore4) {}

                    // The author and mentioned users are skipped, and the entity id sent is the
                    // task, not the comment. addNotification and the push are not wrapped per
                    // user, so an exception for one recipient ends the loop for the remaining
                    // users, and the outer catch only logs it.
                    for (UUID uid : authorizedUsers) {
                        if (uid.equals(userId)) continue;
                        if (mentionedUsers.contains(uid)) continue; // уже получил MENTION_IN_COMMENT
                        notificationService.addNotification(
                            new NotificationCreateRequest(
                                uid, userId,
                                taskWorkspaceId,
                                NotificationType.TASK_COMMENT_ADDED,
                                "TASK_COMMENT_ADDED", "TASK_COMMENT_ADDED_DESC",
                                taskCommentLink, taskId, taskObjectName, false, commentParams
                            )
                        );
                        notificationSseService.sendNotificationCreated(uid, "TASK_COMMENT_ADDED", taskId);
                    }
                }
            } catch (Exception notifEx) {
                loggingService.logInfo("Comment notification failed: " + notifEx.getMessage());
            }

            // Уведомления участникам страницы о новом комментарии (PAGE_COMMENT_ADDED).
            // Аналогично TASK_COMMENT_ADDED, но для PAGE: автор страницы + все с явным доступом.
            try {
                String pt = request.getParentType();
                if (pt != null && "PAGE".equalsIgnoreCase(pt) && request.getParentId() != null) {
                    UUID pageId = UUID.fromString(request.getParentId());

                    Set<UUID> pageRecipients = new LinkedHashSet<>();
                    // Recipients are everyone accessManager reports as authorized on the page,
                    // plus the page creator. Each source has its own catch, so a failure in one
                    // still leaves the other.
                    try { pageRecipients.addAll(accessManager.getAuthorizedUserIds(pageId)); } catch (Exception ignore) {}
                    try {
                        Optional<WorkspaceItem> pageOpt = entityManager.findWorkspaceItemById(pageId, ParentType.PAGE);
                        if (pageOpt.isPresent() && pageOpt.get().getCreatedBy() != null) {
                            pageRecipients.add(pageOpt.get().getCreatedBy());
                        }
                    } catch (Exception ignore) {}

                    String rawPage = createdComment.getText();
                    String plainPage = rawPage == null ? "" : rawPage.replaceAll("<[^>]*>", "").trim();
                    if (plainPage.length() > 140) plainPage = plainPage.substring(0, 140);
                    // Map.of builds an immutable map. The map is null when the stripped preview is
                    // empty.
                    Map<String, String> pageParams = plainPage.isEmpty() ? null : Map.of("commentPreview", plainPage);

                    String pageLink = "/pages/" + pageId + "?comment=" + createdComment.getId();

                    // Имя страницы и rootId воркспейса для уведомления
                    String pageName = null;
                    UUID pageWorkspaceId = null;
                    try {
                        Optional<WorkspaceItem> pageOpt2 = entityManager.findWorkspaceItemById(pageId, ParentType.PAGE);
                        if (pageOpt2.isPresent()) { pageName = pageOpt2.get().getName(); pageWorkspaceId = pageOpt2.get().getRootId(); }
                    } catch (Exception ignore) {}

                    // Упомянутых пропускаем — они уже получили mention-уведомление.
                    Set<UUID> mentionedSetPage = new HashSet<>();
                    if (request.getMentions() != null) {
                        for (MentionRef m : request.getMentions()) {
                            if (m != null && m.getUserId() != null) mentionedSetPage.add(m.getUserId());
                        }
                    }

                    // Same skip rules as the task loop: the author and mentioned users get
                    // nothing. The entity id sent is the page id.
                    for (UUID uid : pageRecipients) {
                        if (uid.equals(userId)) continue;
                        if (mentionedSetPage.contains(uid)) continue;
                        notificationService.addNotification(
                                new NotificationCreateRequest(
                                        uid, userId,
                                        pageWorkspaceId,
                                        NotificationType.PAGE_COMMENT_ADDED,
                                        "PAGE_COMMENT_ADDED", "PAGE_COMMENT_ADDED_DESC",
                                        pageLink, pageId, pageName != null ? pageName : plainPage, false, pageParams
                                )
                        );
                        notificationSseService.sendNotificationCreated(uid, "PAGE_COMMENT_ADDED", pageId);
                    }
                }
            } catch (Exception notifEx) {
                loggingService.logInfo("Page comment notification failed: " + notifEx.getMessage());
            }

            loggingService.logInfo("Comment created successfully. commentId=" + createdComment.getId());
            // The body is the created Comment with status 200, whether or not any notification
            // block failed.
            return ResponseEntity.ok(createdComment);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error create comment ", "ERR03"));
        }
    }

    @PutMapping("/{commentId}")
    @Operation(
            summary = "Update an existing comment",
            description = "Обновляет текст комментария по его ID, передавая текст в теле запроса."
    )
    public ResponseEntity<Object> updateComment(
            @PathVariable UUID commentId,
            @RequestBody UpdateCommentRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        UUID devId = resolveDeviceId(request.getDeviceId());
        UUID userId = currentUser != null ? currentUser.getId() : null;
        loggingService.logInfo("Attempting to update comment. userId=" + userId + ", commentId=" + commentId + ", deviceId=" + devId);

        try {
            // The service gets the caller's id and device for the edit. This handler runs no
            // visibility check of its own.
            Comment updated = commentService.updateComment(commentId, request.getNewText(), request.getCommentType(), userId, devId);

            // On edit, every mention in the request is notified again, not only newly added ones.
            // The link and workspace come from the stored comment's parent, and no taskKey
            // parameters are sent.
            if (request.getMentions() != null) {
                String raw = updated.getText();
                String plain = raw == null ? "" : raw.replaceAll("<[^>]*>", "").trim();
                String snippet = plain.length() > 140 ? plain.substring(0, 140) : plain;
                String deepLink = buildCommentDeepLink(updated.getId(), updated.getParentType(),
                        updated.getParentId() != null ? updated.getParentId().toString() : null);
                // rootId для mention (edit-path)
                UUID updateMentionWsId = null;
                try {
                    String pt = updated.getParentType();
                    UUID pid = updated.getParentId();
                    if (pt != null && pid != null) {
                        ParentType pType = null;
                        if ("PAGE".equalsIgnoreCase(pt)) pType = ParentType.PAGE;
                        else if ("PROJECTTASK".equalsIgnoreCase(pt) || "TASK".equalsIgnoreCase(pt)) pType = ParentType.PROJECTTASK;
                        if (pType != null) {
                            Optional<WorkspaceItem> parentOpt = entityManager.findWorkspaceItemById(pid, pType);
                            if (parentOpt.isPresent()) updateMentionWsId = parentOpt.get().getRootId();
                        }
                    }
                } catch (Exception ignore) {}
                for (MentionRef m : request.getMentions()) {
                    if (m == null || m.getUserId() == null) continue;
                    if (m.getUserId().equals(userId)) continue;
                    try {
                        notificationService.notifyMention(
                                m.getUserId(),
                                userId,
                                updateMentionWsId,
                                NotificationType.MENTION_IN_COMMENT,
                                updated.getId(),
                                snippet,
                                deepLink,
                                notificationSseService,
                                null
                        );
                    } catch (Exception ignore) {}
                }
            }

            loggingService.logInfo("Comment updated successfully. commentId=" + updated.getId());
            return ResponseEntity.ok(updated);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error update comment ", "ERR03"));
        }
    }

    @DeleteMapping("/{commentId}")
    @Operation(
            summary = "Delete a comment",
            description = "Logically deletes the comment by setting isDeleted=true."
    )
    public ResponseEntity<Object> deleteComment(
            @PathVariable UUID commentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        UUID devId = resolveDeviceId(deviceId);
        UUID userId = currentUser != null ? currentUser.getId() : null;
        loggingService.logInfo("Attempting to delete comment. userId=" + userId + ", commentId=" + commentId + ", deviceId=" + devId);
        try {
            // Deletion is delegated entirely to the service. Success returns 204 with no body, and
            // any exception returns 500 ERR03.
            commentService.deleteComment(commentId, userId, devId);
            loggingService.logInfo("Comment deleted successfully. commentId=" + commentId);
            return ResponseEntity.noContent().build(); // HTTP 204
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error delete comment ", "ERR03"));
        }
    }

    @PutMapping("/restore/{commentId}")
    @Operation(
            summary = "Restore a comment",
            description = "Logically restore the comment by setting isDeleted=false."
    )
    public ResponseEntity<Object> restoreComment(
            @PathVariable UUID commentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        UUID devId = resolveDeviceId(deviceId);
        UUID userId = currentUser != null ? currentUser.getId() : null;
        loggingService.logInfo("Attempting to restore comment. userId=" + userId + ", commentId=" + commentId + ", deviceId=" + devId);
        try {
            // Mirrors deleteComment: the service does the work, success is 204 with no body, and
            // any exception is logged and answered with 500.
            commentService.restoreComment(commentId, userId, devId);
            loggingService.logInfo("Comment deleted successfully. commentId=" + commentId);
            return ResponseEntity.noContent().build(); // HTTP 204
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error delete comment ", "ERR03"));
        }
    }

    @GetMapping("/by-parent")
    @Operation(
            summary = "List comments by parent entity",
            description = "Retrieves comments that belong to the specified parent."
    )
    public ResponseEntity<Object> getCommentsByParent(
            @RequestParam String parentType,
            @RequestParam String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        UUID devId = resolveDeviceId(deviceId);
        UUID userId = currentUser != null ? currentUser.getId() : null;
        loggingService.logInfo("Fetching comments by parent. userId=" + userId + ", parentId=" + parentId + ", parentType=" + parentType + ", deviceId=" + devId);

        // Listing uses the same VIEW check as the tree endpoints, applied to the object at the end
        // of the reply chain.
        ResponseEntity<Object> refusal = refuseIfParentIsNotVisible(parentType, parentId, userId);
        if (refusal != null) return refusal;

        try {
            // The parentId is passed on as the raw string, so its parsing is left to the service.
            List<Comment> comments = commentService.getComments(parentType, parentId);
            loggingService.logInfo("Successfully fetched " + comments.size()
                    + " comments for parentId=" + parentId);
            return ResponseEntity.ok(comments);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error list comment ", "ERR03"));
        }
    }

    /**
     * Grants the default role and EDIT permission to the author after creating a comment.
     */
    private void assignDefaultAccess(Comment savedComment, UUID userId, UUID devId) {
        loggingService.logInfo("Assigning default access. commentId=" + savedComment.getId()
                + ", userId=" + userId + ", deviceId=" + devId);

        // The role is created first and the EDIT permission second, both on the new comment's id
        // with the third argument null. The permission is PRIVATE with a one-element method chain
        // holding NONE. An exception from either call propagates to createComment's outer catch.
        accessManager.createRole(savedComment.getId(), userId, null, RoleType.mO, devId);
        List<AccessMethod> chain = new ArrayList<>();
        chain.add(AccessMethod.NONE);
        AccessType accessType = AccessType.PRIVATE;

        accessManager.createPermission(
                savedComment.getId(), userId, null,
                AccessRight.EDIT, accessType,
                chain, devId
        );
    }

    /**
     * Возвращает дерево комментариев для заданного parentType и parentId
     */
    @GetMapping("/tree")
    @Operation(summary = "Получить дерево комментариев для конкретного parentType и parentId")
    public ResponseEntity<Object> getCommentsTree(
            @RequestParam String parentType,
            @RequestParam String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        resolveDeviceId(deviceId);
        UUID userId = currentUser != null ? currentUser.getId() : null;
        ResponseEntity<Object> refusal = refuseIfParentIsNotVisible(parentType, parentId, userId);
        if (refusal != null) return refusal;
        try {
            // The v1 tree is returned whole: no paging, no depth cut, and no reactions or
            // attachments. A malformed parentId reaches the catch and gives 500.
            List<CommentDTO> tree = commentService.getCommentsTree(parentType, UUID.fromString(parentId));
            return ResponseEntity.ok(tree);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error fetching comment tree", "ERR03"));
        }
    }

    // ----------------- Resolve/Reject комментариев -----------------

    @PutMapping("/{commentId}/accept")
    @Operation(summary = "Принять комментарий (ACCEPTED)")
    public ResponseEntity<Object> acceptComment(
            @PathVariable UUID commentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        UUID devId = resolveDeviceId(deviceId);
        UUID userId = currentUser != null ? currentUser.getId() : null;
        loggingService.logInfo("Attempting to accept comment. userId=" + userId + ", commentId=" + commentId + ", deviceId=" + devId);
        try {
            // The service performs the acceptance. The author is notified only afterwards, and a
            // notification failure is logged without changing the 200 response.
            Comment accepted = commentService.acceptComment(commentId, userId, devId);
            // Уведомляем автора комментария что его замечание отработано
            try {
                UUID commentAuthor = accepted.getAuthorId();
                // No notification is sent when there is no author or when the acceptor is the
                // author.
                if (commentAuthor != null && !commentAuthor.equals(userId)) {
                    String snippet = accepted.getText();
                    String plainText = snippet == null ? "" : snippet.replaceAll("<[^>]*>", "").trim();
                    if (plainText.length() > 140) plainText = plainText.substring(0, 140);

                    // Поднимаемся до корня discussion-треда (тот же подход, что для COMMENT_REPLIED).
                    Comment threadRoot = accepted;
                    // Unlike the reply case, the walk starts at the accepted comment itself, so a
                    // top-level comment on a page is its own root. The root's parent decides the
                    // name, task key and workspace used below.
                    int safety = 10;
                    while (safety-- > 0 && threadRoot.getParentType() != null
                            && "COMMENT".equalsIgnoreCase(threadRoot.getParentType())
                            && threadRoot.getParentId() != null) {
                        Optional<Comment> next = commentRepository.findById(threadRoot.getParentId());
                        if (next.isEmpty()) break;
                        threadRoot = next.get();
                    }

                    // Имя родительского объекта, taskKey и rootId воркспейса для уведомления.
                    String parentObjectName = null;
                    String parentTaskKey = null;
                    UUID resolveWorkspaceId = null;
                    try {
                        String rootParentType = threadRoot.getParentType();
                        UUID rootParentId = threadRoot.getParentId();
                        if (rootParentType != null && rootParentId != null) {
                            ParentType ptEnum = ParentType.valueOf(rootParentType.toUpperCase());
                            Optional<WorkspaceItem> rootOpt = entityManager.findWorkspaceItemById(rootParentId, ptEnum);
                            if (rootOpt.isPresent()) {
                                WorkspaceItem item = rootOpt.get();
                                resolveWorkspaceId = item.getRootId();
                                parentObjectName = item.getName() != null ? item.getName()
                                        : (item instanceof ProjectTask tItem && tItem.getTitle() != null ? tItem.getTitle() : null);
                                if (item instanceof ProjectTask taskRoot
                                        && taskRoot.getProjectId() != null
                                        && taskRoot.getSequence() != null) {
                                    Optional<WorkspaceItem> projOpt = entityManager.findWorkspaceItemById(taskRoot.getProjectId(), ParentType.PROJECT);
                                    if (projOpt.isPresent()) {
                                        Project proj = (Project) projOpt.get();
                                        if (proj.getKey() != null) {
                                            parentTaskKey = proj.getKey() + "-" + taskRoot.getSequence();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignore) {}

                    Map<String, String> params = new HashMap<>();
                    if (!plainText.isEmpty()) params.put("commentPreview", plainText);
                    if (parentTaskKey != null) params.put("taskKey", parentTaskKey);
                    if (params.isEmpty()) params = null;

                    // The link targets the accepted comment itself, climbing its own parent chain
                    // to a page or task. It is null when that chain ends elsewhere.
                    String resolveLink = buildCommentDeepLink(
                            accepted.getId(),
                            accepted.getParentType(),
                            accepted.getParentId() != null ? accepted.getParentId().toString() : null
                    );

                    // The entity id is the accepted comment's id. The display name falls back to
                    // the comment's preview when no object name was found.
                    notificationService.addNotification(
                            new NotificationCreateRequest(
                                    commentAuthor,
                                    userId,
                                    resolveWorkspaceId,
                                    NotificationType.COMMENT_RESOLVED,
                                    "COMMENT_RESOLVED",
                                    "COMMENT_RESOLVED_DESC",
                                    resolveLink,
                                    commentId,
                                    parentObjectName != null ? parentObjectName : plainText,
                                    false,
                                    params
                            )
                    );
                    notificationSseService.sendNotificationCreated(commentAuthor, "COMMENT_RESOLVED", commentId);
                }
            } catch (Exception notifEx) {
                loggingService.logInfo("Comment resolve notification failed: " + notifEx.getMessage());
            }
            loggingService.logInfo("Comment accepted successfully. commentId=" + accepted.getId());
            return ResponseEntity.ok(accepted);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error accepting comment", "ERR03"));
        }
    }

    @PutMapping("/{commentId}/reject")
    @Operation(summary = "Отклонить комментарий (REJECTED)")
    public ResponseEntity<Object> rejectComment(
            @PathVariable UUID commentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        UUID devId = resolveDeviceId(deviceId);
        UUID userId = currentUser != null ? currentUser.getId() : null;
        loggingService.logInfo("Attempting to reject comment. userId=" + userId + ", commentId=" + commentId + ", deviceId=" + devId);
        try {
            // Rejection is delegated to the service and sends no notification; the updated comment
            // is returned with 200.
            Comment rejected = commentService.rejectComment(commentId, userId, devId);
            loggingService.logInfo("Comment rejected successfully. commentId=" + rejected.getId());
            return ResponseEntity.ok(rejected);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error rejecting comment", "ERR03"));
        }
    }

    /* ---------- Helpers & DTOs for v2 tree ---------- */

    private CommentNode toCommentNode(
            CommentDTO dto,
            int currentDepth,
            int maxDepth,
            boolean includeReactions,
            boolean includeAttachments,
            Map<UUID, List<CommentReaction>> reactionsMap,
            Map<UUID, List<Attachment>> attachmentsMap
    ) {
        // Copies the DTO field by field into a response node. Only the reactions, attachments and
        // children below depend on the flags and the depth.
        CommentNode node = new CommentNode();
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

        // Пробрасываем флаг редактирования в ответ
        node.setEdited(dto.isEdited());

        UUID commentId = dto.getId();
        // Reactions and attachments come only from the batch maps. getOrDefault covers ids absent
        // from a map, and the null check covers keys mapped to null. With a flag off, the node
        // gets an empty immutable list.
        if (includeReactions && commentId != null) {
            List<CommentReaction> reactions = reactionsMap.getOrDefault(commentId, List.of());
            node.setReactions(reactions != null ? reactions : List.of());
        } else {
            node.setReactions(List.of());
        }

        if (includeAttachments && commentId != null) {
            List<Attachment> atts = attachmentsMap.getOrDefault(commentId, List.of());
            node.setAttachments(atts != null ? atts : List.of());
        } else {
            node.setAttachments(List.of());
        }
        // Children are expanded only while currentDepth < maxDepth. Example: with maxDepth 2,
        // roots keep their replies, but those replies are sent with empty children even if deeper
        // replies exist.
        if (currentDepth < maxDepth && dto.getChildren() != null && !dto.getChildren().isEmpty()) {
            List<CommentNode> childNodes = new ArrayList<>();
            for (CommentDTO c : dto.getChildren()) {
                childNodes.add(toCommentNode(c, currentDepth + 1, maxDepth, includeReactions, includeAttachments, reactionsMap, attachmentsMap));
            }
            node.setChildren(childNodes);
        } else {
            node.setChildren(List.of());
        }
        return node;
    }

    private Set<UUID> collectCommentIds(List<CommentDTO> roots, int maxDepth) {
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        // With no roots, an empty LinkedHashSet is returned. Otherwise ids are gathered
        // depth-first from each root, starting at depth 1.
        if (roots == null || roots.isEmpty()) return ids;
        for (CommentDTO r : roots) collectCommentIds(r, 1, maxDepth, ids);
        return ids;
    }

    private void collectCommentIds(CommentDTO node, int currDepth, int maxDepth, Set<UUID> out) {
        // A node without an id is skipped together with all its children. The depth test matches
        // toCommentNode, so the set covers exactly the nodes that are rendered.
        if (node == null || node.getId() == null) return;
        out.add(node.getId());
        if (currDepth < maxDepth && node.getChildren() != null && !node.getChildren().isEmpty()) {
            for (CommentDTO c : node.getChildren()) collectCommentIds(c, currDepth + 1, maxDepth, out);
        }
    }

    @Data
    public static class CommentsTreeResponse {
        /**
         * page and limit echo the normalized request values; total and totalPages count root
         * comments only.
         */
        private List<CommentNode> items;
        private int page;
        private int total;
        private int totalPages;
        private int limit;
    }

    @Data
    public static class CommentNode {
        private UUID id;
        private String text;
        private String parentType;
        private String parentId;
        private UUID authorId;
        private boolean deleted;
        private Long version;
        private Date createdAt;
        private Date updatedAt;
        private Date deletedAt;
        private String resolution;
        private UUID resolvedByUserId;
        private String commentType;
        private Date resolvedAt;
        private boolean edited;
        /**
         * The initializers give new ArrayLists, but toCommentNode always replaces all three lists,
         * sometimes with immutable List.of() values.
         */
        private List<CommentReaction> reactions = new ArrayList<>();
        private List<Attachment> attachments = new ArrayList<>();
        private List<CommentNode> children = new ArrayList<>();
    }

    // ----------------- Helpers -----------------

    /**
     * Нормализует anchorType:
     *   block / blockId / BLOCKID / block_id → blockId
     *   field / fieldId / FIELDID → fieldId
     *   comment / commentid → commentId
     * Прочие значения возвращаются как есть (после trim).
     */
    private static String normalizeAnchorType(Object raw) {
        if (raw == null) return null;
        String s = String.valueOf(raw).trim();
        if (s.isBlank()) return null;
        // Underscores and hyphens are removed and the result lower-cased before matching. Example:
        // "Block_ID" becomes "blockid" and returns "blockId", while "anchor" matches no case and
        // comes back trimmed as "anchor". Null or blank input returns null.
        String k = s.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
        return switch (k) {
            case "block", "blockid" -> "blockId";
            case "field", "fieldid" -> "fieldId";
            case "comment", "commentid" -> "commentId";
            default -> s;
        };
    }

    private static UUID safeUuid(Object raw) {
        if (raw == null) return null;
        // A UUID instance is returned as is. Anything else is stringified, trimmed and parsed, and
        // blank or unparsable input gives null.
        if (raw instanceof UUID u) return u;
        String s = String.valueOf(raw).trim();
        if (s.isBlank()) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String clip(String raw, int maxLen) {
        // Null or blank input returns a fixed default label. Longer text is cut so that the result
        // with "..." fits maxLen. Example: maxLen 10 and a 14-character string give 7 characters
        // plus "...". For a maxLen below 3, safe is 0 and the result is "..." alone.
        if (raw == null) return "Упоминание в комментарии";
        String s = raw.trim();
        if (s.isEmpty()) return "Упоминание в комментарии";
        if (s.length() <= maxLen) return s;
        int safe = Math.max(0, maxLen - 3);
        return s.substring(0, safe) + "...";
    }

    /**
     * Объект, к которому прикреплён комментарий, по (parentType, parentId), как их кладёт
     * {@code commentService.createComment}. Только PAGE/FORM/ATTACHMENT; для прочих типов
     * и некорректных значений — пусто.
     */
    static Optional<Map.Entry<ParentType, UUID>> commentTarget(String parentType, String parentId) {
        try {
            // Null or blank input becomes "", which makes both valueOf and UUID.fromString throw
            // IllegalArgumentException, caught below as an empty result. Type names are matched
            // after trimming and upper-casing with Locale.ROOT, and any type other than the three
            // listed yields empty.
            ParentType type = ParentType.valueOf(parentType == null ? "" : parentType.trim().toUpperCase(Locale.ROOT));
            UUID id = UUID.fromString(parentId == null ? "" : parentId.trim());
            return switch (type) {
                case PAGE, FORM, ATTACHMENT -> Optional.of(Map.entry(type, id));
                default -> Optional.empty();
            };
        } catch (IllegalArgumentException notAnObject) {
            return Optional.empty();
        }
    }

}
