/*
 * Serves the newest short rendered for a meeting video and publishes it as a story at most once.
 * Both endpoints take the latest MeetingShort row for the video and require VIEW on the page the
 * row points to. The row's stored contract JSON is parsed on each request into a map. The read
 * endpoint returns that map, and the publish endpoint hands it to MeetingShortStoryPublication to
 * build the story request. Publishing runs in one transaction and re-reads the row through
 * findLockedById before it checks for an existing story id, so a repeat call returns the stored
 * story instead of creating another.
 */
package com.eldanix.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.stories.CreateStoryRequest;
import com.eldanix.dto.stories.StoryBundleResponse;
import com.eldanix.model.AccessRight;
import com.eldanix.model.MeetingShort;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.MeetingShortRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.MeetingShortStoryPublication;
import com.eldanix.service.StoryService;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Read-side and publish endpoints for the meeting short.
 */
@RestController
@RequestMapping("/v1/meetings")
@Profile("!desktop")
public class MeetingShortController {

    /**
     * One shared mapper parses every contract; a configured ObjectMapper can be used from many
     * request threads for reading.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The TypeReference keeps the generic Map<String, Object> type, which a plain Map.class would
     * lose to erasure.
     */
    private static final TypeReference<Map<String, Object>> MAP =
            new TypeReference<Map<String, Object>>() {};

    private final MeetingShortRepository shortRepository;
    private final StoryService storyService;
    private final AccessManager accessManager;

    public MeetingShortController(MeetingShortRepository shortRepository,
                                  StoryService storyService,
                                  AccessManager accessManager) {
        this.shortRepository = shortRepository;
        this.storyService = storyService;
        this.accessManager = accessManager;
    }

    @GetMapping("/{videoId}/short")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> get(@PathVariable UUID videoId, @CurrentUser UserPrincipal currentUser) {
        MeetingShort row = shortRepository.findFirstByVideoIdOrderByCreatedAtDesc(videoId).orElse(null);
        if (row == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "No short for this meeting", "ERR_NOT_FOUND"));
        }
        if (!canRead(row, currentUser)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }

        Map<String, Object> contract = contract(row);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", true);
        body.put("videoId", videoId);
        body.put("attachmentId", row.getAttachmentId());
        body.put("url", "/v1/attachments/" + row.getAttachmentId());
        // The stored duration is narrowed with intValue, and a missing one reads as 0.
        body.put("durationMs", row.getDurationMs() == null ? 0 : row.getDurationMs().intValue());
        // published is derived from whether a story id is present, not from a separate flag.
        body.put("published", row.getPublishedStoryId() != null);
        body.put("renderContract", contract);
        // recap repeats the contract's recap entry at the top level; LinkedHashMap accepts the
        // null it gets when the contract has no such key or failed to parse.
        body.put("recap", contract.get("recap"));
        return ResponseEntity.ok(body);
    }

    /** Publishes the rendered short as a real Story. */
    @PostMapping("/{videoId}/short/publish-story")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public ResponseEntity<?> publish(
            @PathVariable UUID videoId,
            @RequestBody(required = false) Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser
    ) {
        // The newest row is found first and then read again by its id through findLockedById; if
        // either read finds nothing, the answer is the same 404.
        MeetingShort row = shortRepository.findFirstByVideoIdOrderByCreatedAtDesc(videoId)
                .flatMap(found -> shortRepository.findLockedById(found.getId()))
                .orElse(null);
        if (row == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "No short for this meeting", "ERR_NOT_FOUND"));
        }
        if (!canRead(row, currentUser)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        // The published check comes after the access check, so a caller without view rights cannot
        // learn the existing story id.
        if (row.getPublishedStoryId() != null) {
            // Already published: return the existing story instead of creating a second one.
            return ResponseEntity.ok(Map.of("success", Boolean.TRUE, "videoId", videoId,
                    "storyId", row.getPublishedStoryId(), "alreadyPublished", Boolean.TRUE));
        }

        // With no body, privacy is null; with a body that lacks the key it defaults to "contacts",
        // and any other value is turned into text by String.valueOf.
        String privacy = body == null ? null : String.valueOf(body.getOrDefault("privacy", "contacts"));
        // expiresInHours must arrive as a JSON number: a string such as "48" or a missing key
        // falls back to 24, and 1.5 truncates to 1.
        Integer hours = body != null && body.get("expiresInHours") instanceof Number number
                ? number.intValue() : 24;
        com.eldanix.dto.stories.CreateStoryRequest request =
                MeetingShortStoryPublication.from(contract(row), row.getAttachmentId(), videoId, privacy, hours);
        // A null request means the publication helper found nothing to build a story from in this
        // contract, which is answered with 409.
        if (request == null) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "This short has nothing to publish", "ERR_SHORT_NOT_PUBLISHABLE"));
        }
        // The story is created for the caller; getId is reached only after canRead has already
        // rejected a null user.
        StoryBundleResponse story = storyService.createStory(currentUser.getId(), request);
        row.setPublishedStoryId(story.getId());
        row.setPublishedAt(new java.util.Date());
        shortRepository.save(row);
        return ResponseEntity.ok(Map.of("success", Boolean.TRUE, "videoId", videoId,
                "storyId", story.getId()));
    }

    /**
     * A missing, blank or unparseable contract all yield an empty immutable map, so neither
     * endpoint fails on a bad contract; the JSON is parsed again on every call.
     */
    private Map<String, Object> contract(MeetingShort row) {
        if (row.getContractJson() == null || row.getContractJson().isBlank()) {
            return Map.of();
        }
        try {
            return JSON.readValue(row.getContractJson(), MAP);
        } catch (Exception e) {
            return Map.of();
        }
    }

    /**
     * A short with no page id is unreadable for every caller, and a null user is rejected before
     * getId is reached.
     */
    private boolean canRead(MeetingShort row, UserPrincipal currentUser) {
        return currentUser != null && row.getPageId() != null
                && accessManager.hasPermission(currentUser.getId().toString(),
                row.getPageId(), AccessRight.VIEW);
    }
}
