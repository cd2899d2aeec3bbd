/*
 * Answers a semantic search over meeting transcripts. It checks the caller and the request body,
 * then passes the query, workspace ids, caller id, optional key header and result count to
 * SemanticMeetingMemoryService. Every hit whose video the caller cannot view is then dropped. The
 * service does the ranking; this controller only gates the input and filters the output, so
 * permission checks run after ranking, one per hit.
 */
package com.eldanix.controller;

import com.eldanix.dto.meeting.SemanticMemoryHitDto;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.semantic.SemanticMeetingMemoryService;
import com.eldanix.service.VideoStatusService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Semantic search over meeting transcripts.
 *
 * <p>Ranks transcript chunks by meaning and hands back each hit's {@code startMs};
 * the client uses that to start the recording player at the exact second.
 *
 * <p>The {@code X-OpenAI-Key} header is optional and is passed on to the service
 * as the caller's own key. Registered in every profile.
 */
@RestController
@RequestMapping("/v1/meetings/semantic-search")
public class SemanticMemoryController {

    private final SemanticMeetingMemoryService semanticMemoryService;
    private final VideoStatusService videoStatusService;

    public SemanticMemoryController(SemanticMeetingMemoryService semanticMemoryService,
                                    VideoStatusService videoStatusService) {
        this.semanticMemoryService = semanticMemoryService;
        this.videoStatusService = videoStatusService;
    }

    /**
     * Request body. topK may be omitted, and query and workspaceIds are checked by hand in search
     * rather than by validation annotations.
     */
    public record SemanticSearchRequest(String query, List<UUID> workspaceIds, Integer topK) {}

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Semantic meeting search",
            description = "Ranks transcript lines by meaning and returns each with startMs "
                    + "so the client can jump the player to the exact second. Scoped to the "
                    + "given workspaces and filtered by view permission.")
    public ResponseEntity<?> search(@RequestBody SemanticSearchRequest request,
                                    @RequestHeader(value = "X-OpenAI-Key", required = false) String openAiApiKeyOverride,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        // This runs before the body is checked, so a missing session yields 401 even when the body
        // is also invalid.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        // A query made only of whitespace is rejected like a missing one, and an empty workspace
        // list counts as missing.
        if (request == null || request.query() == null || request.query().isBlank()
                || request.workspaceIds() == null || request.workspaceIds().isEmpty()) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "query and workspaceIds are required", "ERR_BAD_REQUEST"));
        }
        UUID callerId = currentUser.getId();
        // A null topK reaches the service as 0; what 0 means is up to the service.
        int topK = request.topK() == null ? 0 : request.topK();
        List<SemanticMemoryHitDto> hits = semanticMemoryService.search(
                request.query(), request.workspaceIds(), callerId, openAiApiKeyOverride, topK);
        // Keep only hits whose video the caller can view; hits without a video are dropped.
        List<SemanticMemoryHitDto> visible = new ArrayList<>();
        // Each hit with a video costs its own canViewVideoAsset call, so the cost grows with the
        // number of hits; the order the service returned is kept.
        for (SemanticMemoryHitDto hit : hits) {
            if (hit.videoId() != null
                    && videoStatusService.canViewVideoAsset(hit.videoId(), callerId)) {
                visible.add(hit);
            }
        }
        // The list can be empty even when the service found hits, if none of them were viewable.
        return ResponseEntity.ok(visible);
    }
}
