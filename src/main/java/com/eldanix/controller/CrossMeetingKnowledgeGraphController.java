/*
 * Serves two read-only JSON endpoints that turn cross-meeting knowledge from
 * CrossMeetingKnowledgeGraphService into plain maps. The channel endpoint first checks that the
 * caller can view the video. It then takes the newest recording for that video and asks the
 * service for channel knowledge. The person endpoint loads the person, checks VIEW on that
 * person's workspace and asks the service for a profile. Both results are flattened through the
 * shared threads and occurrences helpers into insertion-ordered maps. Refusals and misses come
 * back as ApiErrorResponse bodies with 403 or 404, and the bean is registered whenever the desktop
 * profile is not active.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingPerson;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.CrossMeetingKnowledgeGraphService;
import com.eldanix.service.VideoStatusService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * A channel's accumulated meeting history, and a person's working pattern across it.
 */
@RestController
@RequiredArgsConstructor
@Profile("!desktop")
public class CrossMeetingKnowledgeGraphController {

    /**
     * Both service calls return Optional, and the handlers map an empty result either to a
     * no-history answer or to a 404.
     */
    private final CrossMeetingKnowledgeGraphService knowledgeGraphService;
    private final LiveKitRecordingRepository recordingRepository;
    private final MeetingPersonRepository personRepository;
    /**
     * Used only for the channel endpoint's view check, while accessManager serves only the person
     * endpoint.
     */
    private final VideoStatusService videoStatusService;
    private final AccessManager accessManager;

    @GetMapping("/v1/videos/{videoId}/knowledge-graph")
    @PreAuthorize("isAuthenticated()")
    @Operation(
            summary = "What this channel has decided, asked and promised across all its meetings",
            description = "Decisions, open questions, risks and commitments threaded across the whole "
                    + "channel history, each thread carrying how many meetings it spanned, how it evolved "
                    + "and a link back to every moment it was said."
    )
    public ResponseEntity<?> channelKnowledge(
            @PathVariable UUID videoId,
            @CurrentUser UserPrincipal currentUser) {
        // The view check runs before the recording lookup, so a caller without access gets 403
        // even for a video with no recording and learns nothing about whether one exists.
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return forbidden();
        }
        // A video may have several recordings; ordering by createdAt descending picks the newest,
        // and that single recording is all the service receives.
        LiveKitRecording recording = recordingRepository
                .findFirstByVideoIdOrderByCreatedAtDesc(videoId)
                .orElse(null);
        if (recording == null) {
            return notFound("Meeting not found");
        }
        // Both branches answer 200, so clients must read hasHistory, which the full payload can
        // also set to false when the knowledge it returns is empty.
        return knowledgeGraphService.channelKnowledge(recording)
                .<ResponseEntity<?>>map(knowledge -> ResponseEntity.ok(toPayload(knowledge)))
                // No history yet is answered with an empty result rather than a 404.
                .orElseGet(() -> ResponseEntity.ok(Map.of("hasHistory", false)));
    }

    @GetMapping("/v1/persons/{personId}/knowledge-profile")
    @PreAuthorize("isAuthenticated()")
    @Operation(
            summary = "What a person usually decides and proposes, across every meeting",
            description = "The decisions they carried, the statements they made, the questions they raised "
                    + "and the commitments assigned to them, threaded across meetings."
    )
    public ResponseEntity<?> personProfile(
            @PathVariable UUID personId,
            @CurrentUser UserPrincipal currentUser) {
        // The person is loaded before the access check because permission is judged on the
        // person's workspace, so an unknown id answers 404 before any permission is consulted.
        MeetingPerson person = personRepository.findById(personId).orElse(null);
        if (person == null) {
            return notFound("Person not found");
        }
        // A person whose workspace id is null fails canSee and is forbidden to every caller.
        if (!canSee(person.getWorkspaceId(), currentUser)) {
            return forbidden();
        }
        // If the service finds nothing for a person whose row does exist, the caller gets the same
        // 404 as for an unknown id.
        return knowledgeGraphService.personProfile(personId)
                .<ResponseEntity<?>>map(profile -> ResponseEntity.ok(toPayload(profile)))
                .orElseGet(() -> notFound("Person not found"));
    }

    // ------------------------------------------------------------------------
    // serialisation
    // ------------------------------------------------------------------------

    private static Map<String, Object> toPayload(
            CrossMeetingKnowledgeGraphService.ChannelKnowledge knowledge) {
        // LinkedHashMap keeps insertion order, so the JSON keys always appear in the order they
        // are put here.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("hasHistory", !knowledge.isEmpty());
        payload.put("roomId", knowledge.roomId());
        payload.put("workspaceId", knowledge.workspaceId());
        payload.put("meetingCount", knowledge.meetingCount());
        payload.put("decisions", threads(knowledge.decisions()));
        payload.put("questions", threads(knowledge.questions()));
        payload.put("statements", threads(knowledge.statements()));
        payload.put("commitments", threads(knowledge.commitments()));
        return payload;
    }

    private static Map<String, Object> toPayload(
            CrossMeetingKnowledgeGraphService.PersonProfile profile) {
        // Same shape as the channel payload minus hasHistory and roomId, but statements come
        // before questions here rather than after.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("personId", profile.personId());
        payload.put("workspaceId", profile.workspaceId());
        payload.put("meetingCount", profile.meetingCount());
        payload.put("decisions", threads(profile.decisions()));
        payload.put("statements", threads(profile.statements()));
        payload.put("questions", threads(profile.questions()));
        payload.put("commitments", threads(profile.commitments()));
        return payload;
    }

    private static List<Map<String, Object>> threads(
            List<CrossMeetingKnowledgeGraphService.KnowledgeThread> threads) {
        // Threads keep the service's order, and each one carries its meeting and occurrence
        // counts, first and last sighting, evolution and nested occurrences; toList yields an
        // unmodifiable list.
        return threads.stream().map(thread -> {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("threadKey", thread.threadKey());
            value.put("kind", thread.kind());
            value.put("label", thread.label());
            value.put("meetingCount", thread.meetingCount());
            value.put("occurrenceCount", thread.occurrenceCount());
            value.put("firstSeenAt", thread.firstSeenAt());
            value.put("lastSeenAt", thread.lastSeenAt());
            value.put("evolution", thread.evolution());
            value.put("occurrences", occurrences(thread.occurrences()));
            return value;
        }).toList();
    }

    private static List<Map<String, Object>> occurrences(
            List<CrossMeetingKnowledgeGraphService.Occurrence> occurrences) {
        // The recording, video and page ids, together with meetingAt and startMs, locate the
        // moment an occurrence was said.
        return occurrences.stream().map(occurrence -> {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("recordingId", occurrence.recordingId());
            value.put("videoId", occurrence.videoId());
            value.put("pageId", occurrence.pageId());
            value.put("meetingAt", occurrence.meetingAt());
            value.put("startMs", occurrence.startMs());
            value.put("kind", occurrence.kind());
            value.put("text", occurrence.text());
            value.put("reviewStatus", occurrence.reviewStatus());
            return value;
        }).toList();
    }

    /**
     * Yields false rather than throwing when the user or the workspace id is null, so the caller
     * answers 403; otherwise VIEW on the workspace decides.
     */
    private boolean canSee(UUID workspaceId, UserPrincipal currentUser) {
        return currentUser != null && workspaceId != null
                && accessManager.hasPermission(currentUser.getId().toString(), workspaceId, AccessRight.VIEW);
    }

    /**
     * Every miss in this controller uses the code ERR_NOT_FOUND with a caller-chosen message.
     */
    private static ResponseEntity<?> notFound(String message) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, message, "ERR_NOT_FOUND"));
    }

    /**
     * The body is fixed, so a refusal never reveals which check failed.
     */
    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
    }
}
