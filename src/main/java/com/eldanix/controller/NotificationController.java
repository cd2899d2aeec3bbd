package com.eldanix.controller;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.NotificationDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.mapper.NotificationMapper;
import com.eldanix.model.Notification;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.NotificationService;
import com.eldanix.service.NotificationSseService;
import com.eldanix.service.NotificationTab;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Notification API.
 *
 * <h3>Endpoints</h3>
 * <ul>
 *     <li>GET  /v1/notifications					– paginated inbox with tabs, filters</li>
 *     <li>GET  /v1/notifications/counts			– unread counts per tab</li>
 *     <li>PATCH /v1/notifications/readAll			– mark all as read</li>
 *     <li>PATCH /v1/notifications/read				– mark specific as read</li>
 *     <li>PATCH /v1/notifications/unread			– mark specific as unread</li>
 *     <li>PATCH /v1/notifications/archive			– archive specific</li>
 *     <li>PATCH /v1/notifications/unarchive		– unarchive specific</li>
 *     <li>PATCH /v1/notifications/archiveAll		– archive all non-archived</li>
 *     <li>PATCH /v1/notifications/archiveRead		– archive read only</li>
 *     <li>GET  /v1/notifications/stream			– SSE endpoint</li>
 *     <li>POST /v1/notifications/test				– create a test notification</li>
 *     <li>GET  /v1/notifications/category/{cat}	– legacy category-based listing</li>
 * </ul>
 *
 * <h3>Security</h3>
 * All endpoints are scoped to the authenticated user via
 * {@link CurrentUser} {@link UserPrincipal}.
 *
 * <h3>HTTP Semantics</h3>
 * <ul>
 *     <li>PATCH for partial state mutations (read/unread/archive/unarchive)</li>
 *     <li>No DELETE endpoint</li>
 * </ul>
 */
@RestController
@RequestMapping("/v1/notifications")
@RequiredArgsConstructor
@Validated
@Tag(name = "Notifications", description = "Endpoints for managing user notifications.")
public class NotificationController {

	private final NotificationService notificationService;
	private final NotificationMapper notificationMapper;
	private final NotificationSseService notificationSseService;
	private final LoggingService loggingService;
	private final DeviceIdResolver deviceIdResolver;
	private final UserRepository userRepository;

	/** The dev / staging test endpoint answers 404 unless this is set. */
	@Value("${notifications.test-utils.enabled:false}")
	private boolean testUtilsEnabled;

	private UUID resolveDeviceId(String deviceIdCandidate) {
		return deviceIdResolver.resolve(deviceIdCandidate);
	}

	// ── Inbox ────────────────────────────────────────────────────────────────────

	@GetMapping
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Get notifications (inbox)",
			description = "Returns paginated notifications for the current user. "
					+ "Supports tab filtering (ALL, MENTIONS, ARCHIVE), unreadOnly toggle, "
					+ "and source category filtering.")
	public ResponseEntity<Object> getNotifications(
			@RequestParam(defaultValue = "ALL") NotificationTab tab,
			@RequestParam(defaultValue = "false") boolean unreadOnly,
			@RequestParam(required = false) @Size(max = 20) List<Integer> sources,
			@RequestParam(required = false) UUID workspaceId,
			@RequestParam(defaultValue = "0") @Min(0) int page,
			@RequestParam(defaultValue = "20") @Min(1) @Max(100) int size,
			@RequestParam(value = "deviceId", required = false) String deviceId,
			@CurrentUser UserPrincipal currentUser) {

		resolveDeviceId(deviceId);
		UUID userId = currentUser.getId();

		try {
			Page<Notification> notifPage = notificationService.getNotifications(
					userId, tab, unreadOnly, sources, workspaceId, page, size);

			List<NotificationDTO> dtos = notificationMapper.toDto(notifPage);

			// Include unread counts alongside the list
			var counts = notificationService.getUnreadCounts(userId, workspaceId, sources);

			return ResponseEntity.ok(Map.of(
					"pagination", Map.of(
							"page", page,
							"size", size,
							"totalElements", notifPage.getTotalElements()
					),
					"data", Map.of(
							"notifications", dtos,
							"unreadCount", counts.all(),
							"unreadMentions", counts.mentions()
					)
			));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error retrieving notifications", "ERR03"));
		}
	}

	// ── Counts ───────────────────────────────────────────────────────────────────

	@GetMapping("/counts")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Get unread counts for badge rendering")
	public ResponseEntity<Object> getUnreadCounts(
			@RequestParam(required = false) UUID workspaceId,
			@RequestParam(required = false) @Size(max = 20) List<Integer> sources,
			@CurrentUser UserPrincipal currentUser) {
		try {
			var counts = notificationService.getUnreadCounts(currentUser.getId(), workspaceId, sources);
			return ResponseEntity.ok(counts);
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error retrieving counts", "ERR03"));
		}
	}

	// ── Mark as read ─────────────────────────────────────────────────────────────

	/**
	 * PATCH /readAll — mark all non-archived notifications as read.
	 */
	@PatchMapping("/readAll")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Mark all non-archived notifications as read")
	public ResponseEntity<Object> markAllAsRead(@CurrentUser UserPrincipal currentUser) {
		try {
			notificationService.markAllAsRead(currentUser.getId());
			return ResponseEntity.ok(Map.of("status", "all_read"));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error marking all as read", "ERR03"));
		}
	}

	@PatchMapping("/read")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Mark specific notifications as read")
	public ResponseEntity<Object> markSpecificAsRead(
			@Valid @RequestBody NotificationIdsRequest body,
			@CurrentUser UserPrincipal currentUser) {
		try {
			notificationService.markSpecificAsRead(currentUser.getId(), body.getNotificationIds());
			return ResponseEntity.ok(Map.of("status", "selected_read"));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error marking as read", "ERR03"));
		}
	}

	@PatchMapping("/unread")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Mark specific notifications as unread")
	public ResponseEntity<Object> markSpecificAsUnread(
			@Valid @RequestBody NotificationIdsRequest body,
			@CurrentUser UserPrincipal currentUser) {
		try {
			notificationService.markAsUnread(currentUser.getId(), body.getNotificationIds());
			return ResponseEntity.ok(Map.of("status", "selected_unread"));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error marking as unread", "ERR03"));
		}
	}

	// ── Archive ──────────────────────────────────────────────────────────────────

	@PatchMapping("/archive")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Archive specific notifications")
	public ResponseEntity<Object> archive(
			@Valid @RequestBody NotificationIdsRequest body,
			@CurrentUser UserPrincipal currentUser) {
		try {
			int count = notificationService.archiveNotifications(currentUser.getId(), body.getNotificationIds());
			return ResponseEntity.ok(Map.of("status", "archived", "count", count));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error archiving notifications", "ERR03"));
		}
	}

	@PatchMapping("/unarchive")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Unarchive specific notifications")
	public ResponseEntity<Object> unarchive(
			@Valid @RequestBody NotificationIdsRequest body,
			@CurrentUser UserPrincipal currentUser) {
		try {
			int count = notificationService.unarchiveNotifications(currentUser.getId(), body.getNotificationIds());
			return ResponseEntity.ok(Map.of("status", "unarchived", "count", count));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error unarchiving notifications", "ERR03"));
		}
	}

	@PatchMapping("/archiveAll")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Archive all non-archived notifications")
	public ResponseEntity<Object> archiveAll(@CurrentUser UserPrincipal currentUser) {
		try {
			int count = notificationService.archiveAll(currentUser.getId());
			return ResponseEntity.ok(Map.of("status", "archived_all", "count", count));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error archiving all", "ERR03"));
		}
	}

	@PatchMapping("/archiveRead")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Archive only read notifications")
	public ResponseEntity<Object> archiveRead(@CurrentUser UserPrincipal currentUser) {
		try {
			int count = notificationService.archiveRead(currentUser.getId());
			return ResponseEntity.ok(Map.of("status", "archived_read", "count", count));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error archiving read", "ERR03"));
		}
	}

	// ── SSE Stream ───────────────────────────────────────────────────────────────

	/**
	 * GET /stream — Server-Sent Events endpoint.
	 *
	 * <p>The client opens a persistent HTTP connection and receives events:
	 * <ul>
	 *     <li>{@code connected}           – initial handshake</li>
	 *     <li>{@code notification_created} – new notification arrived</li>
	 *     <li>{@code badge_update}         – unread counts changed</li>
	 * </ul>
	 */
	@GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "SSE stream for real-time notification events",
			description = "Opens a Server-Sent Events stream. "
					+ "Events: connected, notification_created, badge_update.")
	public SseEmitter stream(@CurrentUser UserPrincipal currentUser, HttpServletResponse response) {
		// Disable caching and proxy buffering for SSE
		response.setHeader(HttpHeaders.CACHE_CONTROL, "no-cache, no-transform");
		response.setHeader(HttpHeaders.CONNECTION, "keep-alive");
		response.setHeader("X-Accel-Buffering", "no");

		return notificationSseService.subscribe(currentUser.getId());
	}

	// ── Dev / staging test endpoint ──────────────────────────────────────────────

	/**
	 * POST /test — create a realistic test notification (DEV / staging only, when
	 * {@code notifications.test-utils.enabled} is set; otherwise 404).
	 *
	 * <p>Body (all fields optional):
	 * <pre>{
	 *   "type":         "MENTION",        // NotificationType name
	 *   "objectName":   "Invoices v2",    // shown as bold subject in card
	 *   "actorUserId":  "&lt;uuid&gt;",   // explicit sender
	 *   "targetUserId": "&lt;uuid&gt;",   // recipient: the current user only (the default), else 403
	 *   "params":       {"projectName":"Sample Project","actorName":"Sample User","mentionCount":"3"}
	 * }</pre>
	 *
	 * <p>Unless {@code actorUserId} is given, the actor (who "sent" it) is resolved from the
	 * current user's active workspace member list — the first member who is NOT the current
	 * user acts as the sender.
	 *
	 * <p>The notification is added through the service buffer and flushed immediately,
	 * then pushed over SSE so the bell dot lights up in real time.</p>
	 */
	@PostMapping("/test")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Create a realistic test notification (dev/staging only)")
	public ResponseEntity<Object> createTestNotification(
			@RequestBody java.util.Map<String, Object> body,
			@CurrentUser UserPrincipal currentUser) {
		if (!testUtilsEnabled) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Test notifications are disabled", "ERR_DISABLED"));
		}
		try {
			// ── Resolve body fields ──────────────────────────────────────────────
			String type       = body.getOrDefault("type",       "PAGE_CREATED").toString();
			String objectName = body.getOrDefault("objectName", "Test Item").toString();
			// Optional params map, keys and values converted to strings
			java.util.Map<String, String> testParams = null;
			Object rawParams = body.get("params");
			if (rawParams instanceof java.util.Map<?,?> pm) {
				testParams = new java.util.HashMap<>();
				for (var entry : pm.entrySet()) {
					testParams.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}

			com.eldanix.model.NotificationType notifType;
			try {
				notifType = com.eldanix.model.NotificationType.valueOf(type);
			} catch (IllegalArgumentException ignored) {
				notifType = null;
			}

			// ── Resolve actor ─────────────────────────────────────────────────────
			// Priority:
			//   1. Explicit "actorUserId" in body → use that exact user
			//   2. Auto-detect: first workspace member who is NOT the current user
			//   3. If none found → null (the current user is used as actor in the request)
			UUID actorId = null;
			Object rawActorId = body.get("actorUserId");
			String explicitActorId = rawActorId != null ? rawActorId.toString() : null;

			if (explicitActorId != null) {
				actorId = UUID.fromString(explicitActorId);
			} else {
				// Auto-resolve: find first workspace member who is NOT the current user
				var currentUserEntity = userRepository.findById(currentUser.getId()).orElse(null);
				String wsId = currentUserEntity != null ? currentUserEntity.getActiveWorkspaceId() : null;
				var wsMembers = wsId != null
						? userRepository.findAllByActiveWorkspaceIdAndDeletedIsFalseAndAccessDisabledIsFalse(wsId)
						: java.util.List.<com.eldanix.model.User>of();
				for (var member : wsMembers) {
					if (!member.getId().equals(currentUser.getId())) {
						actorId = member.getId();
						break;
					}
				}
				// If single-user workspace → actorId stays null
			}

			// ── Resolve target (recipient) ────────────────────────────────────────
			Object rawTargetId = body.get("targetUserId");
			String explicitTargetId = rawTargetId != null ? rawTargetId.toString() : null;
			UUID targetUserId = explicitTargetId != null
					? UUID.fromString(explicitTargetId)
					: currentUser.getId();
			if (!targetUserId.equals(currentUser.getId())) {
				return ResponseEntity.status(HttpStatus.FORBIDDEN)
						.body(new ApiErrorResponse(false, "Access denied", "ERR_NO_PERMISSION"));
			}

			// Resolve workspaceId from the sender's user entity
			UUID wsId = null;
			try {
				var senderEntity = userRepository.findById(currentUser.getId()).orElse(null);
				if (senderEntity != null && senderEntity.getActiveWorkspaceId() != null) {
					wsId = UUID.fromString(senderEntity.getActiveWorkspaceId().toString());
				}
			} catch (Exception ignored) {}

			// ── Write to DB via buffer ────────────────────────────────────────────
			notificationService.addNotification(
					new com.eldanix.dto.NotificationCreateRequest(targetUserId, actorId != null ? actorId : currentUser.getId(), wsId, notifType, type,
							type + "_DESC", null, null, objectName,
							type.contains("MENTION"), testParams)
			);

			// ── Force immediate flush so the POST returns persisted data ──────────
			notificationService.flushNow();

			// ── Push SSE so the bell dot appears instantly ───────────────────────
			// Use a random ID since the real DB ID is not returned by addNotification
			notificationSseService.sendNotificationCreated(targetUserId, type, UUID.randomUUID());
			var counts = notificationService.getUnreadCounts(targetUserId, null);
			notificationSseService.sendBadgeUpdate(targetUserId, counts.all(), counts.mentions());

			return ResponseEntity.ok(Map.of(
					"status", "created",
					"type", type,
					"actorUserId", actorId != null ? actorId.toString() : "none (single-user workspace)"
			));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, e.getMessage(), "ERR03"));
		}
	}

	// ── Legacy: category listing ─────────────────────────────────────────────────

	@GetMapping("/category/{cat}")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Get notifications by category (legacy)")
	public ResponseEntity<Object> getNotificationsByCategory(
			@PathVariable("cat") int categoryValue,
			@RequestParam UUID userId,
			@RequestParam(defaultValue = "0") @Min(0) int page,
			@RequestParam(defaultValue = "10") @Min(1) int size,
			@RequestParam(value = "deviceId", required = false) String deviceId,
			@CurrentUser UserPrincipal currentUser) {

		resolveDeviceId(deviceId);

		// Ensure user can only access their own notifications
		if (!userId.equals(currentUser.getId())) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN)
					.body(new ApiErrorResponse(false, "Access denied", "ERR_NO_PERMISSION"));
		}

		try {
			Page<Notification> notifPage = notificationService.getUserNotificationsByCategory(
					userId, categoryValue, page, size);
			long unreadCount = notificationService.getUnreadCountByCategory(userId, categoryValue);

			return ResponseEntity.ok(Map.of(
					"pagination", Map.of("page", page, "size", size,
							"totalElements", notifPage.getTotalElements()),
					"data", Map.of("notifications", notifPage.getContent(),
							"unreadCount", unreadCount)
			));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error retrieving category notifications", "ERR03"));
		}
	}

	// ── Request DTOs ─────────────────────────────────────────────────────────────

	/**
	 * Request body for ID-based operations (read, unread, archive, unarchive).
	 *
	 * <p>The body only supplies the IDs; the userId comes from the authenticated user.</p>
	 */
	public static class NotificationIdsRequest {
		@NotEmpty
		@Size(max = 1000)
		private List<Long> notificationIds;

		public List<Long> getNotificationIds() {
			return notificationIds;
		}

		public void setNotificationIds(List<Long> notificationIds) {
			this.notificationIds = notificationIds;
		}
	}

	/**
	 * @deprecated Use {@link NotificationIdsRequest} instead.
	 */
	@Deprecated
	public static class MarkReadRequest {
		private UUID userId;
		private List<Long> notificationIds;

		public UUID getUserId() {
			return userId;
		}

		public void setUserId(UUID userId) {
			this.userId = userId;
		}

		public List<Long> getNotificationIds() {
			return notificationIds;
		}

		public void setNotificationIds(List<Long> notificationIds) {
			this.notificationIds = notificationIds;
		}
	}
}
