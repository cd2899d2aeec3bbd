package com.eldanix.controller;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.MeetingArtifactsService;
import com.eldanix.service.VideoStatusService;
import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisService;
import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisStateView;
import com.eldanix.service.meetinganalysis.heavy.MeetingSpendAccessGuard;
import com.eldanix.service.meetinganalysis.triage.MeetingTriageService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Expensive meeting analysis endpoints (absent under the {@code desktop}
 * profile): start the detailed run, cheap triage peek, and read-side run
 * state.
 */
@RestController
@RequiredArgsConstructor
@RequestMapping("/v1/videos")
@Profile("!desktop")
public class MeetingHeavyAnalysisController {

    private final MeetingHeavyAnalysisService heavyAnalysisService;
    private final VideoStatusService videoStatusService;
    private final MeetingArtifactsService meetingArtifactsService;
    private final MeetingTriageService meetingTriageService;
    private final MeetingSpendAccessGuard spendAccessGuard;

    /**
     * The run state: which mode the node is in, whether a run is going,
     * whether one can be started, and who started it. Starts nothing, costs
     * nothing. Needs view rights on the video, otherwise 403.
     */
    @GetMapping("/{videoId}/meeting-analysis/state")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Состояние дорогого разбора встречи",
               description = "Режим узла, идёт ли разбор, можно ли его начать и кто начал. "
                   + "Ничего не запускает и не стоит ни копейки.")
    public ResponseEntity<?> state(@PathVariable UUID videoId,
                                   @CurrentUser UserPrincipal currentUser) {
        // The resolver can still hand over no principal even with isAuthenticated() in force, so
        // this answers 401 rather than failing later on getId().
        if (currentUser == null) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // mayStart reflects only the summary-page rebuild right and is passed into the view as is.
        // Spend rights are checked only by start, and this read charges nothing.
        boolean mayStart = meetingArtifactsService.mayRebuildMeetingSummaryPage(videoId, currentUser.getId());
        return ResponseEntity.ok(heavyAnalysisService.state(videoId, currentUser.getId(), mayStart));
    }

    /**
     * The cheap triage of the meeting, computed when the page was built.
     * 204 when there is none; starts nothing.
     */
    @GetMapping("/{videoId}/meeting-analysis/triage")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Дешёвый просмотр встречи",
               description = "О чём говорили, что обещали сделать и стоит ли платить "
                   + "за полный разбор — с причинами. Готовый результат, посчитанный "
                   + "при сборке страницы: ничего не запускает.")
    public ResponseEntity<?> triage(@PathVariable UUID videoId,
                                    @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // An empty Optional means no triage was stored when the page was built, which maps to 204.
        // Nothing is computed here.
        return meetingTriageService.triageOf(videoId)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    /**
     * Start the run: open the gates, enqueue. 202 Accepted — the analysis runs
     * for minutes. 403 without view, rebuild or spend rights, 409 with the
     * refusal code when the run can't start.
     */
    @PostMapping("/{videoId}/meeting-analysis/start")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Начать дорогой разбор встречи",
               description = "Открывает ворота дорогих этапов по этой встрече и ставит "
                   + "работу в очередь. Отвечает сразу: разбор идёт десятки минут, "
                   + "за ходом смотрят ручкой состояния.")
    public ResponseEntity<?> start(@PathVariable UUID videoId,
                                   @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        // View rights: the analysis page may be open at all.
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // The checks run in the order view, rebuild, spend, and each failure returns the same bare
        // 403. The caller cannot tell which right was missing.
        if (!meetingArtifactsService.mayRebuildMeetingSummaryPage(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // The run costs money, so it also needs spend rights on this video.
        if (!spendAccessGuard.maySpendOn(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // The service is reached only after all three rights pass, so gates open and work is
        // queued only for a user holding every right.
        MeetingHeavyAnalysisService.StartOutcome outcome =
                heavyAnalysisService.start(videoId, currentUser.getId());
        // Map.of rejects null values, so a refused outcome must carry a non-null refusalCode or
        // this line throws instead of answering 409.
        if (!outcome.started()) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(Map.of("code", outcome.refusalCode()));
        }
        MeetingHeavyAnalysisStateView state = outcome.state();
        // The body is the run state at enqueue time, the same view the state endpoint returns.
        // Clients keep polling that endpoint while the run goes on.
        return ResponseEntity.accepted().body(state);
    }
}
