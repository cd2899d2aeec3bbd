/*
 * Handles a person's decisions on system proposals. It lists meeting-to-project links awaiting
 * review, confirms or rejects a link, applies chosen items of a proposed delta, and rebuilds
 * portfolio hypotheses for a workspace. Three collaborators are optional beans, and the code
 * degrades when one is missing: portfolio rebuild answers 404, and the follow-up work after a
 * delta is skipped. Link decisions and delta application map NoSuchElementException to 404 and
 * IllegalStateException to 409. Applying a delta has two stages: the review service applies the
 * chosen items, then a best-effort tail rewrites the project snapshot and proposes predecessors,
 * swallowing its own failures.
 */
package com.eldanix.controller;

import com.eldanix.model.projectcontinuity.MeetingProjectLink;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.VideoStatusService;
import com.eldanix.service.projectcontinuity.lineage.PredecessorService;
import com.eldanix.service.projectcontinuity.portfolio.PortfolioIntentService;
import com.eldanix.service.projectcontinuity.review.ContinuityReviewService;
import com.eldanix.service.projectcontinuity.state.ProjectStateReplayService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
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
 * Человеческий контур над уже собранным слоем непрерывности.
 *
 * <p>Всё здесь — решения человека по предложениям системы: связь
 * встреча→проект, применение дельты и портфельные гипотезы.
 */
@RestController
@RequestMapping("/v1/continuity")
@RequiredArgsConstructor
@Profile("!desktop")
public class ContinuityReviewController {

    /**
     * The final fields are required and set through the Lombok-generated constructor; the optional
     * ones below are not part of that constructor.
     */
    private final ContinuityReviewService reviewService;
    private final VideoStatusService videoStatusService;
    // Необязательные сервисы: их может не быть в контексте.
    @Autowired(required = false)
    private PortfolioIntentService portfolioIntentService;
    /**
     * Non-final field injection leaves these null when no matching bean exists, which is why each
     * use is null-checked.
     */
    @Autowired(required = false)
    private PredecessorService predecessorService;
    @Autowired(required = false)
    private ProjectStateReplayService replayService;

    @GetMapping("/meetings/{videoId}/proposed-links")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Project links proposed for this meeting, awaiting a person")
    public ResponseEntity<?> proposedLinks(
        @PathVariable UUID videoId, @CurrentUser UserPrincipal currentUser
    ) {
        // Access here is judged per meeting by the video status service, not by a project
        // permission.
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        // Each proposed link becomes an ordered row. The supporting finding ids are taken from the
        // link's JSON field and passed through unchanged under the key supportFindingIds.
        var links = reviewService.proposedLinks(videoId).stream()
            .map(link -> {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", link.getId());
                row.put("projectId", link.getProjectId());
                row.put("primaryRole", link.getPrimaryRole());
                row.put("strength", link.getStrength());
                row.put("relevanceScore", link.getRelevanceScore());
                row.put("reason", link.getReason());
                row.put("supportFindingIds", link.getSupportFindingIdsJson());
                return row;
            })
            .toList();
        // No proposals still produce a body, with "links" holding an empty list.
        return ResponseEntity.ok(Map.of("links", links));
    }

    /**
     * Строит портфельные гипотезы по воркспейсу целиком.
     *
     * <p>Если портфельный сервис не подключён, отвечает 404.
     */
    @PostMapping("/workspaces/{workspaceId}/portfolio/rebuild")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Rebuild portfolio-level intent hypotheses for a workspace")
    public ResponseEntity<?> rebuildPortfolio(
        @PathVariable UUID workspaceId, @CurrentUser UserPrincipal currentUser
    ) {
        // Checked on each request because the portfolio bean may be absent from the context.
        if (portfolioIntentService == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Портфельный уровень выключен", "ERR_NOT_FOUND"));
        }
        // The caller's id is passed to the rebuild. The body reports how many intents were
        // proposed, how many were dropped, and the reason when the rebuild was skipped.
        PortfolioIntentService.Outcome outcome = portfolioIntentService.rebuild(workspaceId, currentUser.getId());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("intentsProposed", outcome.intentsProposed());
        body.put("dropped", outcome.dropped());
        body.put("skippedBecause", outcome.skippedBecause());
        return ResponseEntity.ok(body);
    }

    @PostMapping("/links/{linkId}/decision")
    @PreAuthorize("isAuthenticated()")
    @Operation(
        summary = "Confirm or reject a proposed link between a meeting and a project",
        description = "A decision already made is not replayed: a re-run must not undo it."
    )
    public ResponseEntity<?> decideLink(
        @PathVariable UUID linkId,
        @RequestBody LinkDecision decision,
        @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // The service performs the decision; not-found and already-decided cases surface as
            // the exceptions handled below.
            MeetingProjectLink link = reviewService.decideLink(
                linkId, decision.confirmed(), currentUser.getId());
            return ResponseEntity.ok(Map.of(
                "id", link.getId(),
                "linkStatus", link.getLinkStatus()
            ));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_ALREADY_DECIDED"));
        }
    }

    @PostMapping("/deltas/{deltaId}/apply")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Apply the changes a person picked from a proposed delta")
    public ResponseEntity<?> applyDelta(
        @PathVariable UUID deltaId,
        @RequestBody DeltaApplication application,
        @CurrentUser UserPrincipal currentUser
    ) {
        // A null body, a null list or an empty list is rejected with 400 before the service is
        // called, so applyDelta never receives an empty selection.
        if (application == null || application.deltaItemIds() == null || application.deltaItemIds().isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ApiErrorResponse(false,
                    "Укажите, какие именно изменения применить", "ERR_NOTHING_SELECTED"));
        }
        try {
            // Besides the created, updated and skipped counts, the result carries the project id,
            // the workspace id and the ids of created items, which afterApply uses.
            var applied = reviewService.applyDelta(
                deltaId, application.deltaItemIds(), currentUser.getId());
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("created", applied.created());
            body.put("updated", applied.updated());
            body.put("skipped", applied.skipped());
            // afterApply runs only after the delta is applied and catches its own exceptions, so
            // its failures never reach the 404 and 409 handlers here.
            body.put("predecessorsProposed", afterApply(applied));
            return ResponseEntity.ok(body);
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_ALREADY_DECIDED"));
        }
    }

    /**
     * Хвост применения дельты: пересобрать снимок проекта и предложить
     * предшественников для только что созданных записей. Сбои хвоста не
     * отменяют уже применённую дельту; возвращает число предложенных переходов.
     */
    private int afterApply(ContinuityReviewService.Applied applied) {
        // Without a project id there is no snapshot to write and no project to propose
        // predecessors in.
        if (applied.projectId() == null) {
            return 0;
        }
        // The snapshot is written before predecessors are proposed. It is skipped silently when
        // the replay bean is absent.
        if (replayService != null) {
            try {
                replayService.writeSnapshot(applied.projectId(), applied.workspaceId());
            } catch (Exception ignored) {
                // Сбой записи снимка не отменяет применённую дельту.
            }
        }
        // Runs only when the delta created items. A delta that only updated existing ones reports
        // zero proposals even though the snapshot was rewritten.
        if (predecessorService != null && !applied.createdItemIds().isEmpty()) {
            try {
                var outcome = predecessorService.propose(
                    applied.projectId(), applied.createdItemIds(), PredecessorService.Origin.none());
                // This count is returned to the client as predecessorsProposed.
                return outcome.transitionsProposed();
            } catch (Exception e) {
                // Сбой предложения предшественников не отменяет применение.
            }
        }
        // Zero covers several cases alike: no predecessor bean, no created items, a failed
        // proposal, or nothing proposed.
        return 0;
    }

    /**
     * Request body for a link decision; the primitive confirmed is never null, and false means
     * reject.
     */
    public record LinkDecision(boolean confirmed) {}

    /**
     * Ids of the delta items the person picked; only these are applied, and an empty or missing
     * list is refused above.
     */
    public record DeltaApplication(List<UUID> deltaItemIds) {}
}
