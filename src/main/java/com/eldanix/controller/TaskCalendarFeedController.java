/*
 * Serves the signed-in user's own task calendar subscription: reading it, enabling it, rotating
 * its token, patching its settings and disabling it. Each handler takes the user id from the
 * principal and calls one feedService method. Except for deletion, each then passes the resulting
 * feed and the user's email to presentationService to build the response body. No feed id is taken
 * from the request, so a caller can only reach the feed tied to their own user id.
 */
package com.eldanix.controller;

import com.eldanix.dto.calendar.TaskCalendarFeedPatchRequest;
import com.eldanix.dto.calendar.TaskCalendarFeedResponse;
import com.eldanix.model.TaskCalendarFeed;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.TaskCalendarFeedPresentationService;
import com.eldanix.service.TaskCalendarFeedService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/v1/me/task-calendar-feed")
@Tag(name = "Task Calendar Feed", description = "Per-user calendar subscription endpoints")
@RequiredArgsConstructor
public class TaskCalendarFeedController {

	private final TaskCalendarFeedService feedService;
	private final TaskCalendarFeedPresentationService presentationService;

	/**
	 * PreAuthorize rejects anonymous requests before the method runs. The handlers rely on this
	 * and read currentUser without a null check.
	 */
	@GetMapping
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Get the current user's task calendar feed")
	public ResponseEntity<TaskCalendarFeedResponse> getMyFeed(@CurrentUser UserPrincipal currentUser) {
		// Because this is a get-or-create call, the first read also creates the feed, so this GET
		// can write.
		TaskCalendarFeed feed = feedService.getOrCreatePersonalFeed(currentUser.getId());
		return ResponseEntity.ok(presentationService.toResponse(feed, currentUser.getEmail()));
	}

	@PostMapping("/enable")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Enable the current user's task calendar feed")
	public ResponseEntity<TaskCalendarFeedResponse> enableMyFeed(@CurrentUser UserPrincipal currentUser) {
		TaskCalendarFeed feed = feedService.enablePersonalFeed(currentUser.getId());
		return ResponseEntity.ok(presentationService.toResponse(feed, currentUser.getEmail()));
	}

	@PostMapping("/rotate")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Rotate the current user's task calendar feed token")
	public ResponseEntity<TaskCalendarFeedResponse> rotateMyFeed(@CurrentUser UserPrincipal currentUser) {
		// Rotation returns the updated feed, so the response carries the state after the token
		// change.
		TaskCalendarFeed feed = feedService.rotatePersonalFeed(currentUser.getId());
		return ResponseEntity.ok(presentationService.toResponse(feed, currentUser.getEmail()));
	}

	@PatchMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Patch the current user's task calendar feed settings")
	public ResponseEntity<TaskCalendarFeedResponse> patchMyFeed(
			@CurrentUser UserPrincipal currentUser,
			@RequestBody(required = false) TaskCalendarFeedPatchRequest request
	) {
		try {
			TaskCalendarFeed feed = feedService.patchPersonalFeed(currentUser.getId(), request);
			return ResponseEntity.ok(presentationService.toResponse(feed, currentUser.getEmail()));
		} catch (IllegalArgumentException ex) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ex.getMessage(), ex);
		}
	}

	@DeleteMapping
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Disable the current user's task calendar feed")
	public ResponseEntity<Void> revokeMyFeed(@CurrentUser UserPrincipal currentUser) {
		// Returns 204 with no body, and unlike the other handlers it does no presentation mapping.
		feedService.revokePersonalFeed(currentUser.getId());
		return ResponseEntity.noContent().build();
	}
}
