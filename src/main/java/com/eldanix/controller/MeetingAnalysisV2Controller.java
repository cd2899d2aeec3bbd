/*
 * Serves read-only views of the V2 meeting analysis for one video and offers two actions: starting
 * a background run and rewriting the meeting page from saved results. Every handler runs the same
 * gate first: a null principal gets 401 and a user who fails VideoStatusService.canViewVideoAsset
 * gets 403, both with an ApiErrorResponse body. Reads go to a separate service each (query,
 * decision list, progress, processing status). Both actions go through MeetingAnalysisTrigger, and
 * a refusal from it becomes 409. Only getAnalysis also checks the node-level enabled flag from
 * MeetingAnalysisProperties.
 */
package com.eldanix.controller;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.VideoStatusService;
import com.eldanix.service.meetinganalysis.MeetingAnalysisProgressService;
import com.eldanix.service.meetinganalysis.MeetingAnalysisProperties;
import com.eldanix.service.meetinganalysis.MeetingAnalysisTrigger;
import com.eldanix.service.meetinganalysis.MeetingProcessingStatusService;
import com.eldanix.service.meetinganalysis.api.MeetingAnalysisV2QueryService;
import com.eldanix.service.meetinganalysis.api.MeetingAnalysisV2Response;
import com.eldanix.service.meetinganalysis.decision.MeetingDecisionListService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints of the V2 meeting analysis pipeline: saved results, progress, processing status and
 * decision list, plus a manual run and a page compose. Every endpoint requires a user who can view
 * the video.
 */
@RestController
@RequestMapping("/v1/videos")
@RequiredArgsConstructor
public class MeetingAnalysisV2Controller {

    /**
     * Builds the saved analysis response; getAnalysis returns it to the client unchanged.
     */
    private final MeetingAnalysisV2QueryService queryService;
    /**
     * Its canViewVideoAsset check is the only access rule applied by every endpoint here.
     */
    private final VideoStatusService videoStatusService;
    /**
     * Read only for isEnabled, and only by getAnalysis.
     */
    private final MeetingAnalysisProperties properties;

    /**
     * Starts a background run or a compose-only pass, and reports whether it did.
     */
    private final MeetingAnalysisTrigger trigger;

    /**
     * Backs the progress endpoint, which is the progressUrl that rebuild hands back.
     */
    private final MeetingAnalysisProgressService progressService;

    /**
     * Supplies the per-step status list that processingStatus wraps under "steps".
     */
    private final MeetingProcessingStatusService processingStatusService;

    /**
     * Builds the decision list from saved analysis.
     */
    private final MeetingDecisionListService decisionListService;

    @GetMapping("/{videoId}/meeting-analysis-v2")
    @Operation(
            summary = "Meeting analysis V2",
            description = "Findings with their agreement and verification status, plus the run's own "
                    + "account of how much of the meeting it actually read. Never starts processing.")
    public ResponseEntity<?> getAnalysis(@PathVariable UUID videoId,
                                         @CurrentUser UserPrincipal currentUser) {
        // Authentication is checked before access so that a missing user gets 401 rather than a
        // 403 from a null id.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        // The enabled check comes after the access check, so a caller without view rights gets 403
        // even on a node where the feature is off. Other endpoints in this controller do not
        // consult this flag.
        if (!properties.isEnabled()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Meeting analysis V2 is not enabled on this node",
                            "ERR_NOT_ENABLED"));
        }
        // Returned as is, whatever state the saved results are in.
        MeetingAnalysisV2Response response = queryService.forVideo(videoId);
        return ResponseEntity.ok(response);
    }

    @GetMapping("/{videoId}/decision-list")
    @Operation(summary = "What this meeting is waiting on a person for",
            description = "Task candidates nobody created, questions left unanswered, "
                    + "risks left standing, promises people made, and claims the recording "
                    + "does not back up. Reads saved analysis only: calls no model and creates "
                    + "no task.")
    public ResponseEntity<?> decisionList(@PathVariable UUID videoId,
                                          @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        // The list is whatever the service builds from saved data; no run or model call happens
        // here.
        return ResponseEntity.ok(decisionListService.forVideo(videoId));
    }

    @GetMapping("/{videoId}/meeting-analysis-v2/progress")
    @Operation(summary = "Progress of meeting analysis V2",
            description = "Which stage is running, how many windows are done and whether it is stalled.")
    public ResponseEntity<?> progress(@PathVariable UUID videoId,
                                      @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        // The progress object is the body itself, with no wrapper.
        return ResponseEntity.ok(progressService.progressOf(videoId));
    }

    @GetMapping("/{videoId}/processing-status")
    @Operation(summary = "What is happening with this meeting",
            description = "Recording, transcript, analysis and continuity: done, running or failed "
                    + "and why.")
    public ResponseEntity<?> processingStatus(@PathVariable UUID videoId,
                                              @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        // Wraps the steps in an object under "steps" rather than returning a bare JSON array.
        return ResponseEntity.ok(Map.of("steps", processingStatusService.stepsFor(videoId, null)));
    }

    @PostMapping("/{videoId}/meeting-analysis-v2/rebuild")
    @Operation(summary = "Run meeting analysis V2",
            description = "Runs the V2 pipeline over the meeting's active transcript and returns how "
                    + "far it got. Creates no tasks: every action candidate still waits for a person.")
    public ResponseEntity<?> rebuild(@PathVariable UUID videoId,
                                     @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        // The call returns at once with a result: started() says whether a run began, and
        // refusal() says why not.
        var result = trigger.runInBackground(videoId, currentUser.getId());
        if (!result.started()) {
            // A refused start becomes 409, passing on the refusal's own message and code so the
            // client can tell the reasons apart.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, result.refusal().message(),
                            result.refusal().code()));
        }
        // 202 rather than 200 because the run continues after the response; progressUrl points the
        // client at the progress endpoint to poll, built from the same videoId.
        return ResponseEntity.accepted().body(Map.of(
                "accepted", true,
                "progressUrl", "/v1/videos/" + videoId + "/meeting-analysis-v2/progress"));
    }

    @PostMapping("/{videoId}/meeting-analysis-v2/compose-page")
    @Operation(summary = "Write the saved analysis onto the meeting page",
            description = "Rewrites the analysis block on the meeting's summary page from results "
                    + "already saved. Calls no model, and leaves everything outside that block "
                    + "untouched.")
    public ResponseEntity<?> composePage(@PathVariable UUID videoId,
                                         @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        // Rewrites the page only from results already saved; outcome.written() reports whether it
        // did.
        var outcome = trigger.composeOnly(videoId, currentUser.getId());
        if (!outcome.written()) {
            // Every unwritten outcome shares the single code ERR_NOT_COMPOSED, and only the reason
            // text tells the cases apart.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, outcome.reason(), "ERR_NOT_COMPOSED"));
        }
        // On success the outcome object itself is the response body.
        return ResponseEntity.ok(outcome);
    }
}
