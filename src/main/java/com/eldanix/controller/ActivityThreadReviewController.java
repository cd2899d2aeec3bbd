/*
 * REST endpoints under /v1/continuity for reviewing activity threads: reading a workspace's
 * threads, one thread with its absorbed threads, relations, findings and support rows, and the
 * threads a finding sits in, plus commands to merge, split, reword, confirm or reject threads and
 * to attach or move findings. Each endpoint first loads the thread through
 * ActivityThreadReconciliationService to learn its workspace. It then asks AccessManager for VIEW
 * (reads) or EDIT (commands) on that workspace, and only then calls the service. Entities are
 * flattened into ordered maps by describe and describeFindingLink. Failures map to HTTP codes:
 * NoSuchElementException becomes 404, IllegalArgumentException 400, IllegalStateException 409, and
 * a failed rights check 403.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.projectcontinuity.ActivityProjectThread;
import com.eldanix.model.projectcontinuity.ActivityProjectThreadRelation;
import com.eldanix.model.projectcontinuity.ActivityProjectThreadSupport;
import com.eldanix.model.projectcontinuity.MeetingFindingActivityProjectLink;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.projectcontinuity.thread.ActivityThreadReconciliationService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * HTTP для проверки путей работ.
 *
 * <p>Контроллер только передаёт команду человека сервису и проверяет права
 * на рабочее пространство пути.
 */
@RestController
@RequestMapping("/v1/continuity")
@RequiredArgsConstructor
@Profile("!desktop")
public class ActivityThreadReviewController {

    /**
     * All reads and state changes go through this service; the controller keeps no state of its
     * own between requests.
     */
    private final ActivityThreadReconciliationService service;
    /**
     * Consulted on every request, so rights are evaluated fresh each time rather than cached here.
     */
    private final AccessManager accessManager;

    // ========== Пути работ ==========

    /** Пути работ рабочего пространства — включая поглощённые слиянием. */
    @GetMapping("/workspaces/{workspaceId}/threads")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Activity threads of a workspace",
            description = "Includes threads absorbed by a merge: without them the path is invisible.")
    public ResponseEntity<?> threads(@PathVariable UUID workspaceId,
                                     @CurrentUser UserPrincipal currentUser) {
        // The rights check runs before the service is touched, so a caller without VIEW gets 403
        // and no data; a null workspace id also fails the check.
        if (!canView(workspaceId, currentUser)) return forbidden();
        List<Map<String, Object>> out = new ArrayList<>();
        // Threads are flattened in the order the service returns them.
        for (ActivityProjectThread thread : service.threadsOf(workspaceId)) out.add(describe(thread));
        return ResponseEntity.ok(Map.of("threads", out));
    }

    /** Один путь — с перечнем, находками и связями. */
    @GetMapping("/threads/{threadId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "One activity thread with its evidence, findings and relations")
    public ResponseEntity<?> thread(@PathVariable UUID threadId,
                                    @CurrentUser UserPrincipal currentUser) {
        // The catch at the end turns a NoSuchElementException from any service call in this block
        // into 404.
        try {
            ActivityProjectThread thread = service.thread(threadId);
            // Rights can only be checked after loading, because the workspace comes from the
            // thread; an unknown id therefore answers 404 even to a caller who would have no
            // rights.
            if (!canView(thread.getWorkspaceId(), currentUser)) return forbidden();

            // The thread's own fields come first, then absorbed, relations, findings and support,
            // in insertion order, because the map is a LinkedHashMap.
            Map<String, Object> body = new LinkedHashMap<>(describe(thread));
            List<Map<String, Object>> absorbed = new ArrayList<>();
            // Absorbed threads use the same describe shape as the main thread, so a client can
            // render both alike.
            for (ActivityProjectThread row : service.absorbedBy(threadId)) absorbed.add(describe(row));
            body.put("absorbed", absorbed);

            List<Map<String, Object>> relations = new ArrayList<>();
            for (ActivityProjectThreadRelation relation : service.relationsOf(threadId)) {
                // Relation rows are built inline because no other endpoint returns relations.
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", relation.getId());
                row.put("fromThreadId", relation.getFromThreadId());
                row.put("toThreadId", relation.getToThreadId());
                row.put("relation", relation.getRelation());
                row.put("reason", relation.getReason());
                row.put("sourceLabel", relation.getSourceLabel());
                row.put("createdBy", relation.getCreatedBy());
                row.put("status", relation.getStatus());
                relations.add(row);
            }
            body.put("relations", relations);

            List<Map<String, Object>> findings = new ArrayList<>();
            // describeFindingLink is shared with findingThreads and the finding commands, so a
            // link has one JSON shape everywhere.
            for (MeetingFindingActivityProjectLink link : service.findingsOf(threadId)) {
                findings.add(describeFindingLink(link));
            }
            body.put("findings", findings);

            List<Map<String, Object>> support = new ArrayList<>();
            // Support rows are the thread's evidence; each carries either a videoId with a quote
            // or a findingId, copied as stored.
            for (ActivityProjectThreadSupport row : service.supportOf(threadId)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", row.getId());
                item.put("supportType", row.getSupportType());
                item.put("videoId", row.getVideoId());
                item.put("findingId", row.getFindingId());
                item.put("quote", row.getQuote());
                item.put("note", row.getNote());
                item.put("sourceLabel", row.getSourceLabel());
                support.add(item);
            }
            body.put("support", support);
            return ResponseEntity.ok(body);
        } catch (NoSuchElementException e) {
            // The exception message is passed to the client unchanged.
            return notFound(e);
        }
    }

    /**
     * Пути, в которые попала находка. Несколько — нормально: одно решение
     * нередко двигает сразу две линии работ.
     */
    @GetMapping("/findings/{findingId}/threads")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Threads a finding belongs to",
            description = "More than one is normal: a single decision can move two lines of work.")
    public ResponseEntity<?> findingThreads(@PathVariable UUID findingId,
                                            @CurrentUser UserPrincipal currentUser) {
        // There is no single workspace to check here, so rights are tested per link, against the
        // workspace of each linked thread.
        List<Map<String, Object>> out = new ArrayList<>();
        for (MeetingFindingActivityProjectLink link : service.threadsOfFinding(findingId)) {
            ActivityProjectThread thread;
            try {
                // A thread that cannot be loaded is skipped instead of failing the whole answer.
                thread = service.thread(link.getThreadId());
            } catch (NoSuchElementException e) {
                continue;
            }
            // Links into workspaces the caller cannot view are dropped without notice. For
            // example, a finding in three threads, two of them viewable, yields two rows and still
            // a 200.
            if (!canView(thread.getWorkspaceId(), currentUser)) continue;
            // Each row is the link's fields with the thread's workingTitle appended last.
            Map<String, Object> row = new LinkedHashMap<>(describeFindingLink(link));
            row.put("workingTitle", thread.getWorkingTitle());
            out.add(row);
        }
        return ResponseEntity.ok(Map.of("threads", out));
    }

    // ========== Команды ==========

    @PostMapping("/threads/{threadId}/merge")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Merge another thread into this one",
            description = "The absorbed thread is kept and marked, never deleted.")
    public ResponseEntity<?> merge(@PathVariable UUID threadId,
                                   @RequestBody MergeRequest request,
                                   @CurrentUser UserPrincipal currentUser) {
        // Checked before any lookup, so a missing absorbed id is a 400 even when threadId is
        // unknown.
        if (request == null || request.absorbedThreadId() == null) {
            return badRequest("Не указано, какое направление сливать");
        }
        try {
            // The caller must be able to edit both the surviving and the absorbed thread's
            // workspace. If either id is unknown, the answer is 404.
            if (!canEdit(service.thread(threadId).getWorkspaceId(), currentUser)
                    || !canEdit(service.thread(request.absorbedThreadId()).getWorkspaceId(), currentUser)) {
                return forbidden();
            }
            // Merge runs only after EDIT has passed on both workspaces; reason may be null and is
            // passed through as is.
            ActivityThreadReconciliationService.MergeOutcome outcome =
                    service.merge(threadId, request.absorbedThreadId(), request.reason(),
                            currentUser.getId());
            // The counts report how many findings and support rows the service moved onto the
            // surviving thread.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("survivingThreadId", outcome.survivingThreadId());
            body.put("absorbedThreadId", outcome.absorbedThreadId());
            body.put("findingsCarried", outcome.findingsCarried());
            body.put("supportCarried", outcome.supportCarried());
            return ResponseEntity.ok(body);
        } catch (NoSuchElementException e) {
            return notFound(e);
        } catch (IllegalArgumentException e) {
            // Validation messages from the service, such as merging a thread into itself if the
            // service rejects it, reach the client as 400.
            return badRequest(e.getMessage());
        } catch (IllegalStateException e) {
            // State conflicts reach the client as 409 with the service's message.
            return conflict(e.getMessage());
        }
    }

    /**
     * Only a null body is rejected here; checks on the title, the finding ids and the rest are
     * left to the service, whose IllegalArgumentException becomes 400.
     */
    @PostMapping("/threads/{threadId}/split")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Split a separate thread out of this one",
            description = "The source thread stays alive and the new one keeps a link back to it.")
    public ResponseEntity<?> split(@PathVariable UUID threadId,
                                   @RequestBody SplitBody body,
                                   @CurrentUser UserPrincipal currentUser) {
        if (body == null) {
            return badRequest("Нужно рабочее название нового направления");
        }
        try {
            if (!canEdit(service.thread(threadId).getWorkspaceId(), currentUser)) return forbidden();
            // The body fields are copied positionally into the service's SplitRequest; a null
            // findingIds list is passed through unchanged.
            ActivityProjectThread created = service.split(threadId,
                    new ActivityThreadReconciliationService.SplitRequest(
                            body.workingTitle(), body.problemStatement(), body.desiredChange(),
                            body.findingIds(), body.reason()),
                    currentUser.getId());
            // The answer describes the newly created thread, not the source thread.
            return ResponseEntity.ok(describe(created));
        } catch (NoSuchElementException e) {
            return notFound(e);
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (IllegalStateException e) {
            return conflict(e.getMessage());
        }
    }

    /**
     * A missing body is not rejected: every field becomes null and the service decides whether
     * that is acceptable.
     */
    @PostMapping("/threads/{threadId}/wording")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Rewrite the wording of a thread",
            description = "Text written by a person is no longer a model hypothesis "
                    + "and a re-run must not undo it.")
    public ResponseEntity<?> wording(@PathVariable UUID threadId,
                                     @RequestBody WordingBody body,
                                     @CurrentUser UserPrincipal currentUser) {
        try {
            if (!canEdit(service.thread(threadId).getWorkspaceId(), currentUser)) return forbidden();
            // The access check above has already loaded the thread once; editWording loads it
            // again inside the service.
            ActivityProjectThread saved = service.editWording(threadId,
                    new ActivityThreadReconciliationService.Wording(
                            body == null ? null : body.workingTitle(),
                            body == null ? null : body.problemStatement(),
                            body == null ? null : body.desiredChange()),
                    currentUser.getId());
            return ResponseEntity.ok(describe(saved));
        } catch (NoSuchElementException e) {
            return notFound(e);
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (IllegalStateException e) {
            return conflict(e.getMessage());
        }
    }

    /**
     * DecisionBody.confirmed is a primitive boolean, so with default Jackson settings a body
     * without that field is read as false, a rejection.
     */
    @PostMapping("/threads/{threadId}/decision")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Confirm or reject a proposed thread",
            description = "Confirming does not rewrite provenance: a confirmed hypothesis stays one.")
    public ResponseEntity<?> decision(@PathVariable UUID threadId,
                                      @RequestBody DecisionBody body,
                                      @CurrentUser UserPrincipal currentUser) {
        // Only a null body is caught here.
        if (body == null) return badRequest("Не сказано, подтверждено направление или отклонено");
        try {
            // Only 404 and 409 are mapped in this method; the service is not expected to signal a
            // 400 for a decision.
            if (!canEdit(service.thread(threadId).getWorkspaceId(), currentUser)) return forbidden();
            ActivityProjectThread saved = service.decide(threadId, body.confirmed(),
                    currentUser.getId());
            return ResponseEntity.ok(describe(saved));
        } catch (NoSuchElementException e) {
            return notFound(e);
        } catch (IllegalStateException e) {
            return conflict(e.getMessage());
        }
    }

    // ========== Находки ==========

    /** Прикрепить находку к пути. */
    @PostMapping("/threads/{threadId}/findings")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Attach a finding to this thread",
            description = "Assignments add up: a finding may belong to several threads at once.")
    public ResponseEntity<?> assignFinding(@PathVariable UUID threadId,
                                           @RequestBody AssignFindingBody body,
                                           @CurrentUser UserPrincipal currentUser) {
        // A finding id is required, but reason may be null.
        if (body == null || body.findingId() == null) {
            return badRequest("Не указана находка");
        }
        try {
            // Only the target thread's workspace is checked, since assigning adds a link without
            // touching any other thread.
            if (!canEdit(service.thread(threadId).getWorkspaceId(), currentUser)) return forbidden();
            // The argument order is finding, then thread, matching the service signature rather
            // than the URL.
            MeetingFindingActivityProjectLink link = service.assignFinding(
                    body.findingId(), threadId, body.reason(), currentUser.getId());
            return ResponseEntity.ok(describeFindingLink(link));
        } catch (NoSuchElementException e) {
            return notFound(e);
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (IllegalStateException e) {
            return conflict(e.getMessage());
        }
    }

    /**
     * Перенести находку между путями.
     *
     * <p>Предыдущая связь сохраняется и помечается заменённой, а не стирается.
     */
    @PostMapping("/findings/{findingId}/move")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Move a finding from one thread to another",
            description = "The previous assignment is kept and marked superseded, never deleted.")
    public ResponseEntity<?> moveFinding(@PathVariable UUID findingId,
                                         @RequestBody MoveFindingBody body,
                                         @CurrentUser UserPrincipal currentUser) {
        // All three ids are required before any lookup, so a malformed request is always a 400,
        // never a 404.
        if (body == null || body.fromThreadId() == null || body.toThreadId() == null) {
            return badRequest("Не указано, что и куда переносить");
        }
        try {
            // Moving a finding needs edit rights on both the source and the target workspace.
            if (!canEdit(service.thread(body.fromThreadId()).getWorkspaceId(), currentUser)
                    || !canEdit(service.thread(body.toThreadId()).getWorkspaceId(), currentUser)) {
                return forbidden();
            }
            // The returned link is the new one on the target thread; per the description the old
            // link is kept as superseded by the service.
            MeetingFindingActivityProjectLink link = service.moveFinding(
                    findingId, body.fromThreadId(), body.toThreadId(), body.reason(),
                    currentUser.getId());
            return ResponseEntity.ok(describeFindingLink(link));
        } catch (NoSuchElementException e) {
            return notFound(e);
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (IllegalStateException e) {
            return conflict(e.getMessage());
        }
    }

    // ========== служебное ==========

    private boolean canView(UUID scopeId, UserPrincipal currentUser) {
        // Reading is gated on the VIEW right of the thread's workspace, the commands on EDIT
        // (canEdit). The user id is passed as a string.
        return scopeId != null && accessManager.hasPermission(
                currentUser.getId().toString(), scopeId, AccessRight.VIEW);
    }

    /**
     * Same as canView but requires EDIT; a null workspace id again yields false, and so 403.
     */
    private boolean canEdit(UUID scopeId, UserPrincipal currentUser) {
        return scopeId != null && accessManager.hasPermission(
                currentUser.getId().toString(), scopeId, AccessRight.EDIT);
    }

    /**
     * A LinkedHashMap is used instead of Map.of because Map.of rejects null values, and fields
     * such as parentThreadId or supersededBy are often null. Null fields are therefore sent as
     * explicit entries.
     */
    private static Map<String, Object> describe(ActivityProjectThread thread) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", thread.getId());
        row.put("workspaceId", thread.getWorkspaceId());
        row.put("parentThreadId", thread.getParentThreadId());
        row.put("workingTitle", thread.getWorkingTitle());
        row.put("problemStatement", thread.getProblemStatement());
        row.put("desiredChange", thread.getDesiredChange());
        row.put("expectedOutcome", thread.getExpectedOutcome());
        row.put("status", thread.getStatus());
        row.put("origin", thread.getOrigin());
        row.put("humanConfirmationStatus", thread.getHumanConfirmationStatus());
        row.put("reviewStatus", thread.getReviewStatus());
        row.put("confidence", thread.getConfidence());
        row.put("editedBy", thread.getEditedBy());
        row.put("editedAt", thread.getEditedAt());
        row.put("supersededBy", thread.getSupersededBy());
        row.put("supersededAt", thread.getSupersededAt());
        row.put("updatedAt", thread.getUpdatedAt());
        return row;
    }

    /**
     * Built the same way as describe, for the same reason: movedFromThreadId, reviewedBy and
     * similar fields may be null.
     */
    private static Map<String, Object> describeFindingLink(MeetingFindingActivityProjectLink link) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", link.getId());
        row.put("findingId", link.getFindingId());
        row.put("threadId", link.getThreadId());
        row.put("contributionRole", link.getContributionRole());
        row.put("relevanceScore", link.getRelevanceScore());
        row.put("reason", link.getReason());
        row.put("linkStatus", link.getLinkStatus());
        row.put("sourceLabel", link.getSourceLabel());
        row.put("movedFromThreadId", link.getMovedFromThreadId());
        row.put("reviewedBy", link.getReviewedBy());
        row.put("reviewedAt", link.getReviewedAt());
        return row;
    }

    /**
     * The message is fixed and does not reveal whether the thread or the workspace exists.
     */
    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Нет доступа к направлению", "ERR_FORBIDDEN"));
    }

    /**
     * The client sees whatever message the service put in the exception.
     */
    private static ResponseEntity<?> notFound(Exception e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
    }

    private static ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ApiErrorResponse(false, message, "ERR_BAD_REQUEST"));
    }

    /**
     * Every 409 carries the code ERR_ALREADY_DECIDED, whichever IllegalStateException caused it.
     */
    private static ResponseEntity<?> conflict(String message) {
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new ApiErrorResponse(false, message, "ERR_ALREADY_DECIDED"));
    }

    /**
     * Only absorbedThreadId is required by the controller; reason is optional.
     */
    public record MergeRequest(UUID absorbedThreadId, String reason) {
    }

    /**
     * All fields are nullable at this level; the service validates them.
     */
    public record SplitBody(String workingTitle, String problemStatement, String desiredChange,
                            List<UUID> findingIds, String reason) {
    }

    /**
     * Any field may be null; the service decides how a null field is treated.
     */
    public record WordingBody(String workingTitle, String problemStatement, String desiredChange) {
    }

    /**
     * Being a primitive boolean, confirmed cannot be null.
     */
    public record DecisionBody(boolean confirmed) {
    }

    /**
     * findingId is required by assignFinding; reason is optional.
     */
    public record AssignFindingBody(UUID findingId, String reason) {
    }

    /**
     * Both thread ids are required by moveFinding; reason is optional.
     */
    public record MoveFindingBody(UUID fromThreadId, UUID toThreadId, String reason) {
    }
}
