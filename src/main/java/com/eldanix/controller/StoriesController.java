/*
 * Exposes the mobile stories API under /v1/stories: the feed, publishing normal and live stories,
 * live heartbeat, state, overlays and moderation, item views, reactions, replies and deletion.
 * Every handler follows the same path. It rejects a null principal through notAuthenticated, calls
 * one StoryService method with the caller's id as the first argument, and wraps the result in a
 * response. A StoryException becomes a response carrying its own status and code through
 * storyError. Any other exception is logged and answered with 500 and code ERR03. The controller
 * keeps no per-request state; all story rules are applied by the service it calls.
 */
package com.eldanix.controller;

import com.eldanix.dto.stories.CreateLiveStoryRequest;
import com.eldanix.dto.stories.CreateStoryRequest;
import com.eldanix.dto.stories.StoryLiveModerationRequest;
import com.eldanix.dto.stories.StoryLiveOverlayRequest;
import com.eldanix.dto.stories.StoryReactionRequest;
import com.eldanix.dto.stories.StoryReplyRequest;
import com.eldanix.exception.StoryException;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.StoryService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The bean exists only when the "desktop" profile is not active. Under that profile none of these
 * mappings are registered.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/stories")
@RequiredArgsConstructor
@Tag(name = "Stories", description = "Mobile stories/statuses feed")
public class StoriesController {

    /**
     * Receives every operation of this controller. The caller's id always goes first, followed by
     * the path ids and then the request body, in that order.
     */
    private final StoryService storyService;
    /**
     * Used only in the generic catch branches. StoryException responses go through storyError and
     * are not logged here.
     */
    private final LoggingService loggingService;

    /**
     * Returns the service's feed result as the 200 body with no wrapping or reshaping.
     */
    @GetMapping("/feed")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get stories feed for the current mobile user")
    public ResponseEntity<Object> feed(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        // @PreAuthorize already demands an authenticated caller. This second check covers a
        // resolved principal of null, answering 403 instead of failing on getId().
        if (currentUser == null) return notAuthenticated();
        // Unlike most handlers below, this try has no StoryException branch. If getFeed throws
        // one, it lands in the generic catch and becomes a logged 500 instead of using its own
        // status.
        try {
            return ResponseEntity.ok(storyService.getFeed(currentUser.getId()));
        } catch (Exception e) {
            // The exception is logged before the response is built, so the client only sees the
            // fixed message and ERR03, never the exception text.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error loading stories feed", "ERR03"));
        }
    }

    /**
     * Lists live broadcasts for the caller. It has the same two-branch error handling as feed, so
     * any exception, StoryException included, ends in 500.
     */
    @GetMapping("/live/now")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List live broadcasts visible to the current user right now")
    public ResponseEntity<Object> liveNow(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        // Same defensive null-principal check as in feed, producing 403 with code STORY_FORBIDDEN.
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.getLiveNow(currentUser.getId()));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error loading live broadcasts", "ERR03"));
        }
    }

    /**
     * The body is optional (required = false). A request with no body reaches createStory as null,
     * and the controller does no validation of its own.
     */
    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Publish a mobile story/status")
    public ResponseEntity<Object> create(@RequestBody(required = false) CreateStoryRequest request,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.createStory(currentUser.getId(), request));
        } catch (StoryException e) {
            // Service-side rejections keep the status, message and code chosen by the service, for
            // example a 4xx with its own code instead of ERR03.
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error creating story", "ERR03"));
        }
    }

    /**
     * Publishes a live story card. As with create, a missing body is passed on as null, and any
     * checks on the referenced channel are left to createLiveStory.
     */
    @PostMapping("/live")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Publish a live story/status card backed by an existing LiveKit channel")
    public ResponseEntity<Object> createLive(@RequestBody(required = false) CreateLiveStoryRequest request,
                                             @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.createLiveStory(currentUser.getId(), request));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error creating live story", "ERR03"));
        }
    }

    /**
     * The host calls this periodically during a live story. The service result is not returned
     * as-is but nested under the "live" key.
     */
    @PostMapping("/live/{storyItemId}/heartbeat")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Heartbeat an active live story as the host")
    public ResponseEntity<Object> heartbeatLive(@PathVariable UUID storyItemId,
                                                @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            // The returned map becomes the value of "live" in the response body.
            Map<String, Object> live = storyService.heartbeatLiveStory(currentUser.getId(), storyItemId);
            // Map.of rejects null values with a NullPointerException. If heartbeatLiveStory
            // returns null, the generic catch turns it into a 500 "Error updating live heartbeat".
            return ResponseEntity.ok(Map.of("success", true, "live", live));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error updating live heartbeat", "ERR03"));
        }
    }

    /**
     * Read-only endpoint that returns whatever getLiveState builds for this story item and caller,
     * unwrapped.
     */
    @GetMapping("/live/{storyItemId}/state")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get active live story state, overlays and moderation flags")
    public ResponseEntity<Object> liveState(@PathVariable UUID storyItemId,
                                            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.getLiveState(currentUser.getId(), storyItemId));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error loading live story state", "ERR03"));
        }
    }

    /**
     * Create and update share one POST. The body may be absent and is passed on as null. The
     * overlay id or fields that decide between insert and update are read only by the service.
     */
    @PostMapping("/live/{storyItemId}/overlays")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Create or update a host-controlled overlay over an active live story")
    public ResponseEntity<Object> upsertLiveOverlay(@PathVariable UUID storyItemId,
                                                    @RequestBody(required = false) StoryLiveOverlayRequest request,
                                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            // The story item id comes from the path, while the overlay details come from the body.
            return ResponseEntity.ok(storyService.upsertLiveOverlay(currentUser.getId(), storyItemId, request));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error saving live overlay", "ERR03"));
        }
    }

    /**
     * Both ids come from the path and there is no body. Unlike delete and deleteItem, the
     * service's return value is sent as a 200 body instead of 204.
     */
    @DeleteMapping("/live/{storyItemId}/overlays/{overlayId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete a host-controlled live story overlay")
    public ResponseEntity<Object> deleteLiveOverlay(@PathVariable UUID storyItemId,
                                                    @PathVariable UUID overlayId,
                                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.deleteLiveOverlay(currentUser.getId(), storyItemId, overlayId));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error deleting live overlay", "ERR03"));
        }
    }

    /**
     * Chat moderation toggle. The enabled flag travels in the optional StoryLiveModerationRequest
     * body, which may reach the service as null.
     */
    @PostMapping("/live/{storyItemId}/moderation/chat")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Enable or disable live chat for all viewers")
    public ResponseEntity<Object> setLiveChatEnabled(@PathVariable UUID storyItemId,
                                                     @RequestBody(required = false) StoryLiveModerationRequest request,
                                                     @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            // The same request type is also used by the reactions toggle and the mute, ban and
            // kick endpoints.
            return ResponseEntity.ok(storyService.setLiveChatEnabled(currentUser.getId(), storyItemId, request));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error updating live chat moderation", "ERR03"));
        }
    }

    /**
     * Counterpart of setLiveChatEnabled for reactions. It has an identical shape and a different
     * service method and error message.
     */
    @PostMapping("/live/{storyItemId}/moderation/reactions")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Enable or disable live reactions for all viewers")
    public ResponseEntity<Object> setLiveReactionsEnabled(@PathVariable UUID storyItemId,
                                                          @RequestBody(required = false) StoryLiveModerationRequest request,
                                                          @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.setLiveReactionsEnabled(currentUser.getId(), storyItemId, request));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error updating live reactions moderation", "ERR03"));
        }
    }

    /**
     * The viewer to mute is a path variable. Any duration or reason travels in the optional body,
     * which the service reads.
     */
    @PostMapping("/live/{storyItemId}/moderation/viewers/{viewerId}/mute")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Temporarily mute a viewer in live chat")
    public ResponseEntity<Object> muteLiveViewer(@PathVariable UUID storyItemId,
                                                 @PathVariable UUID viewerId,
                                                 @RequestBody(required = false) StoryLiveModerationRequest request,
                                                 @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.muteLiveViewer(currentUser.getId(), storyItemId, viewerId, request));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error muting live viewer", "ERR03"));
        }
    }

    /**
     * Reverses a mute. There is no body, so only the three ids reach the service.
     */
    @DeleteMapping("/live/{storyItemId}/moderation/viewers/{viewerId}/mute")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Remove a temporary live chat mute")
    public ResponseEntity<Object> unmuteLiveViewer(@PathVariable UUID storyItemId,
                                                   @PathVariable UUID viewerId,
                                                   @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.unmuteLiveViewer(currentUser.getId(), storyItemId, viewerId));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error unmuting live viewer", "ERR03"));
        }
    }

    /**
     * Ban differs from kick only in the service method called. The path shape, optional body and
     * error mapping are the same.
     */
    @PostMapping("/live/{storyItemId}/moderation/viewers/{viewerId}/ban")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Ban and remove a viewer from an active live stream")
    public ResponseEntity<Object> banLiveViewer(@PathVariable UUID storyItemId,
                                                @PathVariable UUID viewerId,
                                                @RequestBody(required = false) StoryLiveModerationRequest request,
                                                @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.banLiveViewer(currentUser.getId(), storyItemId, viewerId, request));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error banning live viewer", "ERR03"));
        }
    }

    /**
     * Reverses a ban using only the path ids. Like unmute, it takes no request body.
     */
    @DeleteMapping("/live/{storyItemId}/moderation/viewers/{viewerId}/ban")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Unban a live stream viewer")
    public ResponseEntity<Object> unbanLiveViewer(@PathVariable UUID storyItemId,
                                                  @PathVariable UUID viewerId,
                                                  @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.unbanLiveViewer(currentUser.getId(), storyItemId, viewerId));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error unbanning live viewer", "ERR03"));
        }
    }

    /**
     * Kick takes the same optional body as ban but calls kickLiveViewer, so the two stay separate
     * server actions.
     */
    @PostMapping("/live/{storyItemId}/moderation/viewers/{viewerId}/kick")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Remove a viewer from the current live stream without banning")
    public ResponseEntity<Object> kickLiveViewer(@PathVariable UUID storyItemId,
                                                 @PathVariable UUID viewerId,
                                                 @RequestBody(required = false) StoryLiveModerationRequest request,
                                                 @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.kickLiveViewer(currentUser.getId(), storyItemId, viewerId, request));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error kicking live viewer", "ERR03"));
        }
    }

    /**
     * Both the story id and the item id are passed through, so the service receives the pair
     * rather than the item alone.
     */
    @PostMapping("/{storyId}/items/{itemId}/view")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Mark a story item as viewed")
    public ResponseEntity<Object> view(@PathVariable UUID storyId,
                                       @PathVariable UUID itemId,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            // The markView result is returned as the 200 body. A repeat view of the same item is
            // handled however markView handles it.
            return ResponseEntity.ok(storyService.markView(currentUser.getId(), storyId, itemId));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error marking story view", "ERR03"));
        }
    }

    /**
     * The reaction targets the story id in the path. Which item is meant, and what reaction it is,
     * come from the optional body.
     */
    @PostMapping("/{storyId}/reactions")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "React to a story item")
    public ResponseEntity<Object> react(@PathVariable UUID storyId,
                                        @RequestBody(required = false) StoryReactionRequest request,
                                        @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.react(currentUser.getId(), storyId, request));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error reacting to story", "ERR03"));
        }
    }

    /**
     * Returns the viewers and reactions payload built by getViewers for the calling user and
     * story.
     */
    @GetMapping("/{storyId}/views")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get story viewers and reactions for the story author")
    public ResponseEntity<Object> views(@PathVariable UUID storyId,
                                        @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.getViewers(currentUser.getId(), storyId));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error loading story viewers", "ERR03"));
        }
    }

    /**
     * Sends the reply through the service. The body carries the reply content and may be null if
     * omitted.
     */
    @PostMapping("/{storyId}/replies")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Reply to a story item in a DM with the story author")
    public ResponseEntity<Object> reply(@PathVariable UUID storyId,
                                        @RequestBody(required = false) StoryReplyRequest request,
                                        @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            return ResponseEntity.ok(storyService.reply(currentUser.getId(), storyId, request));
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error replying to story", "ERR03"));
        }
    }

    /**
     * A successful delete answers 204 with no body. deleteStory's return, if any, is not used.
     */
    @DeleteMapping("/{storyId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Unpublish a story/status created by the current mobile user")
    public ResponseEntity<Object> delete(@PathVariable UUID storyId,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            storyService.deleteStory(currentUser.getId(), storyId);
            // noContent().build() yields an empty body, so clients should not expect a success
            // flag here.
            return ResponseEntity.noContent().build();
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error deleting story", "ERR03"));
        }
    }

    /**
     * Removes a single item from a story. It follows the same 204 pattern as delete and passes
     * both path ids to the service.
     */
    @DeleteMapping("/{storyId}/items/{itemId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete one item from a multi-item story/status")
    public ResponseEntity<Object> deleteItem(@PathVariable UUID storyId,
                                             @PathVariable UUID itemId,
                                             @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return notAuthenticated();
        try {
            storyService.deleteStoryItem(currentUser.getId(), storyId, itemId);
            // Like delete, success is signalled only by the 204 status.
            return ResponseEntity.noContent().build();
        } catch (StoryException e) {
            return storyError(e);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error deleting story item", "ERR03"));
        }
    }

    /**
     * Copies the exception's status, message and code into an ApiErrorResponse with success false.
     * A StoryException carrying status 404 and its own code therefore reaches the client as 404
     * with that code.
     */
    private ResponseEntity<Object> storyError(StoryException e) {
        return ResponseEntity.status(e.getStatus()).body(new ApiErrorResponse(false, e.getMessage(), e.getCode()));
    }

    /**
     * Answers 403 rather than 401, with code STORY_FORBIDDEN. All handlers above use it for a null
     * principal.
     */
    private ResponseEntity<Object> notAuthenticated() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "Not authenticated", "STORY_FORBIDDEN"));
    }
}
