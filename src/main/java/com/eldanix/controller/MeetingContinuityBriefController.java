/*
 * Builds a brief for one meeting at GET /v1/meetings/{videoId}/continuity/brief. The brief
 * combines the latest communication frame for the video, up to three linked project threads, and
 * the participant intents recorded against that frame. Access is checked first through
 * canViewVideoAsset. After that, each part is read in its own method that catches exceptions, so a
 * repository failure yields missing or partial data instead of an error response. The intents
 * depend on the frame: their lookup takes the frame's id, so with no frame they are always empty.
 */
package com.eldanix.controller;

import com.eldanix.model.projectcontinuity.ActivityProjectThread;
import com.eldanix.model.projectcontinuity.MeetingActivityProjectLink;
import com.eldanix.model.projectcontinuity.MeetingCommunicationFrame;
import com.eldanix.model.projectcontinuity.MeetingParticipantIntent;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.projectcontinuity.ActivityProjectThreadRepository;
import com.eldanix.repository.projectcontinuity.MeetingActivityProjectLinkRepository;
import com.eldanix.repository.projectcontinuity.MeetingCommunicationFrameRepository;
import com.eldanix.repository.projectcontinuity.MeetingParticipantIntentRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.VideoStatusService;
import com.eldanix.service.projectcontinuity.thread.ActivityThreadRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Бриф коммуникационной функции встречи: что встреча была по сути и чего не хватает.
 *
 * Доступ проверяется по видео через VideoStatusService.canViewVideoAsset.
 */
@RestController
@RequestMapping("/v1/meetings/{videoId}/continuity")
@lombok.RequiredArgsConstructor
public class MeetingContinuityBriefController {

    /**
     * Caps the number of thread rows in the brief. Links skipped because their thread is missing
     * or not worth showing do not use up a slot.
     */
    private static final int MAX_THREADS = 3;

    private final MeetingCommunicationFrameRepository frameRepository;
    private final MeetingActivityProjectLinkRepository linkRepository;
    private final ActivityProjectThreadRepository threadRepository;
    private final AccessManager accessManager;
    private final VideoStatusService videoStatusService;

    /**
     * Optional injection: when no such repository bean exists, this field stays null, and
     * intentsOf returns an empty list.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private MeetingParticipantIntentRepository intentRepository;

    @GetMapping("/brief")
    public ResponseEntity<?> brief(@CurrentUser UserPrincipal user, @PathVariable UUID videoId) {
        if (!videoStatusService.canViewVideoAsset(videoId, user.getId())) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(
                    false, "Нет доступа к записи", "ERR_NO_VIDEO_ACCESS"));
        }

        Map<String, Object> out = new LinkedHashMap<>();

        // latestFrame turns a lookup failure into an empty Optional, so a failure reads as
        // hasFrame false.
        Optional<MeetingCommunicationFrame> frame = latestFrame(videoId);
        out.put("hasFrame", frame.isPresent());
        // The frame keys are added only when a frame exists. Without one they are absent from the
        // response, not present with null values.
        frame.ifPresent(f -> {
            out.put("oneSentence", f.getOneSentence());
            out.put("immediateOccasion", f.getImmediateOccasion());
            out.put("practicalNeed", f.getPracticalNeed());

            // The gap object groups the current state, the desired state and what is missing, the
            // last taken from the frame's deeper gap.
            Map<String, Object> gap = new LinkedHashMap<>();
            gap.put("currentState", f.getCurrentState());
            gap.put("desiredState", f.getDesiredState());
            gap.put("missing", f.getDeeperGap());
            out.put("gap", gap);

            // Response keys and frame getters pair up as written here: provenanceByField takes the
            // inferred-purposes JSON and openQuestions the declared-purposes JSON.
            out.put("provenance", f.getSourceLabel());
            out.put("provenanceByField", f.getInferredPurposesJson());
            out.put("openQuestions", f.getDeclaredPurposesJson());
        });

        // The threads key is always present and holds a list that may be empty.
        out.put("threads", threadsOf(videoId));

        // Репозиторий желаний участников необязателен: без него список пуст.
        out.put("intents", intentsOf(frame.map(MeetingCommunicationFrame::getId).orElse(null)));

        return ResponseEntity.ok(out);
    }

    /**
     * Picks the frame with the newest createdAt for the video. Any exception is swallowed and
     * reported as no frame.
     */
    private Optional<MeetingCommunicationFrame> latestFrame(UUID videoId) {
        try {
            return frameRepository.findFirstByVideoIdOrderByCreatedAtDesc(videoId);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Walks the video's links in the order the repository returns them and resolves each thread by
     * id. For example, with five links where the second thread is missing, the rows come from
     * links one, three and four. If an exception stops the loop, the rows collected so far are
     * still returned.
     */
    private List<Map<String, Object>> threadsOf(UUID videoId) {
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            for (MeetingActivityProjectLink link : linkRepository.findByVideoId(videoId)) {
                // The cap is tested before the thread lookup, so once three rows exist no further
                // threads are fetched.
                if (out.size() >= MAX_THREADS) break;
                Optional<ActivityProjectThread> t = threadRepository.findById(link.getThreadId());
                // A link is skipped when its thread is not found or when
                // ActivityThreadRules.worthShowing rejects it.
                if (t.isEmpty() || !ActivityThreadRules.worthShowing(t.get())) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("threadId", t.get().getId());
                row.put("title", t.get().getWorkingTitle());
                row.put("problem", t.get().getProblemStatement());
                row.put("status", t.get().getStatus());
                // Relation, reason and link status come from the link itself; title, problem,
                // status and confirmation come from the thread.
                row.put("relation", link.getRelation());
                row.put("reason", link.getReason());
                row.put("linkStatus", link.getLinkStatus());
                row.put("confirmedByHuman", t.get().getHumanConfirmationStatus());
                out.add(row);
            }
        } catch (Exception ignored) { /* при ошибке отдаётся то, что успели собрать */ }
        return out;
    }

    /**
     * Подписи участников рядом с тем, из-за чего они пришли.
     */
    private List<Map<String, Object>> intentsOf(UUID frameId) {
        List<Map<String, Object>> out = new ArrayList<>();
        // A null frame id (no frame was found) or an absent repository returns the empty list
        // without touching storage.
        if (frameId == null || intentRepository == null) return out;
        try {
            for (MeetingParticipantIntent p : intentRepository.findByFrameId(frameId)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("displayName", p.getDisplayName());
                row.put("speakerKey", p.getSpeakerKey());
                row.put("desiredChange", p.getDesiredChange());
                row.put("expectedOutcome", p.getExpectedOutcome());
                row.put("provenance", p.getSourceLabel());
                out.add(row);
            }
        } catch (Exception ignored) { /* при ошибке отдаётся то, что успели собрать */ }
        return out;
    }
}
