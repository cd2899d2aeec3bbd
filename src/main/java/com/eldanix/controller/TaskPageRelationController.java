/*
 * Lets a user link a task to a page and list those links. It wraps TaskPageRelationService with
 * AccessManager checks and builds each response from the relation plus task and page titles read
 * through the repositories. Every permission check runs before the service is called. Listing then
 * repeats a VIEW check for each relation and makes two repository lookups per returned item.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.TaskPageRelation;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.TaskRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.TaskPageRelationService;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints for {@link TaskPageRelation}. Gated by the ACL at <b>both</b> ends: you
 * must hold {@code EDIT} on the task and {@code VIEW} on the page to create a
 * link, and listed relations are filtered down to tasks/pages you can view.
 */
@RestController
@RequestMapping("/v1/task-page-relations")
@RequiredArgsConstructor
public class TaskPageRelationController {

    private final TaskPageRelationService service;
    private final AccessManager access;
    private final TaskRepository tasks;
    private final PageRepository pages;

    /**
     * relationType may be null; this controller hands it to the service without checking it.
     */
    public record LinkRequest(UUID taskId, UUID pageId, String relationType) {}

    public record LinkResponse(UUID id, UUID taskId, UUID pageId, String relationType,
                               String taskTitle, String pageTitle) {}

    @PostMapping
    public ResponseEntity<?> link(@RequestBody LinkRequest req, @CurrentUser UserPrincipal me) {
        // Unlike the task-link endpoints, a missing principal here gives 401, with an empty body.
        if (me == null) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        if (req == null || req.taskId() == null || req.pageId() == null)
            return ResponseEntity.badRequest().body("taskId and pageId are required");
        UUID userId = me.getId();
        // The checks short-circuit: the page check runs only if the task check passes, and either
        // failure gives the same bare 403. They sit outside the try, so an exception from
        // AccessManager is not mapped by the handlers below.
        if (!can(userId, req.taskId(), AccessRight.EDIT) || !can(userId, req.pageId(), AccessRight.VIEW))
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        try {
            TaskPageRelation r = service.link(req.taskId(), req.pageId(), userId, req.relationType());
            return ResponseEntity.ok(response(r));
        } catch (NoSuchElementException e) {
            // A missing task or page reported by the service maps to 404. A rejected argument maps
            // to 400 with the message as the body. Any other exception propagates.
            return ResponseEntity.notFound().build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(e.getMessage());
        }
    }

    /**
     * Relations for a task or a page (provide exactly one). The requested item must be
     * viewable; the returned list is filtered to items on the other side the caller can also view.
     */
    @GetMapping
    public ResponseEntity<?> list(@RequestParam(required = false) UUID taskId,
                                  @RequestParam(required = false) UUID pageId,
                                  @CurrentUser UserPrincipal me) {
        if (me == null) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        // Equal null-ness means both or neither id was given. With both null the test is true ==
        // true, and with both set it is false == false; either way the answer is 400.
        if ((taskId == null) == (pageId == null))
            return ResponseEntity.badRequest().body("Specify exactly one of taskId or pageId");
        UUID userId = me.getId();
        UUID subject = taskId != null ? taskId : pageId;
        if (!can(userId, subject, AccessRight.VIEW)) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();

        List<TaskPageRelation> all = taskId != null ? service.forTask(taskId) : service.forPage(pageId);
        // For a task query, each relation's page is checked, and for a page query, its task.
        // Relations whose other side the caller cannot view are dropped without notice, so the
        // list can be shorter than what the service returned.
        List<LinkResponse> visible = all.stream()
                .filter(r -> can(userId, taskId != null ? r.getPageId() : r.getTaskId(), AccessRight.VIEW))
                .map(this::response)
                .toList();
        return ResponseEntity.ok(visible);
    }

    private boolean can(UUID userId, UUID entityId, AccessRight right) {
        return access.hasPermission(userId.toString(), entityId, right);
    }

    private LinkResponse response(TaskPageRelation r) {
        // A title falls back to the name when the title is null, and to null when the task is not
        // found. The page title follows the same rule.
        String taskTitle = tasks.findById(r.getTaskId())
                .map(t -> t.getTitle() != null ? t.getTitle() : t.getName()).orElse(null);
        String pageTitle = pages.findById(r.getPageId())
                .map(p -> p.getTitle() != null ? p.getTitle() : p.getName()).orElse(null);
        return new LinkResponse(r.getId(), r.getTaskId(), r.getPageId(), r.getRelationType(), taskTitle, pageTitle);
    }
}
