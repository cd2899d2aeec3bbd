/*
 * Serves the REST endpoints under /v1/attachments. Attachments are created by a one-shot multipart
 * upload, or by an init call followed by chunked PUTs to /content, and can then be replaced,
 * renamed, moved, copied, duplicated, deleted and restored; the endpoints also fill docx
 * templates, track who is editing, and read content as whole files, byte ranges, thumbnails or
 * video-on-demand status. Read endpoints find the caller in the security context, a bearer header
 * or an accessToken cookie, and otherwise fall back to a public page or to public-share PIN and
 * one-time-code rules. Content reads go through serveFileStreamRange; on the desktop profile a
 * local miss first tries to fill a local cache and then proxies to the signed-in remote server
 * with its stored token. Failures become status codes with ApiErrorResponse bodies, and callers
 * without rights on a by-id read usually get the same 404 as an unknown id.
 */
package com.eldanix.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.config.ChatAttachmentProperties;
import com.eldanix.config.ErrorCodes;
import com.eldanix.config.ProfileChecker;
import com.eldanix.config.RateLimiter;
import com.eldanix.config.VodPathHelper;
import com.eldanix.controller.pub.PublicPageAttachments;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.AuthDataRepository;
import com.eldanix.desktop.sync.DesktopAttachmentDownloadService;
import com.eldanix.desktop.sync.DesktopConnectivityMonitor;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.AttachmentContentStatusDTO;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.exception.TrashObjectNotFoundException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.objectcontext.DocxPlaceholders;
import com.eldanix.payload.request.AttachmentInitRequest;
import com.eldanix.payload.request.MoveRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.AttachmentItemResponse;
import com.eldanix.payload.response.PinThrottleResponse;
import com.eldanix.preview.DocumentPreviewClient;
import com.eldanix.scan.AttachmentScanBlockedException;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentContentSyncService;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.RecentItemsService;
import com.eldanix.service.StreamedContent;
import com.eldanix.service.VoiceNoteTranscoder;
import com.eldanix.service.vod.VodSharedStorage;
import com.eldanix.util.ContentRange;
import com.eldanix.util.IdleTimeoutInputStream;
import com.eldanix.util.WriteConflicts;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Lombok's RequiredArgsConstructor builds the constructor from the final fields only, so the
 * Autowired(required = false) fields further down are filled by field injection and keep their
 * initial value when no matching bean exists.
 */
@RestController
@RequestMapping("/v1/attachments")
@RequiredArgsConstructor
@Tag(name = "Attachments", description = "Endpoints for managing file attachments.")
public class AttachmentController {

	/**
	 * Static, so their state is shared by all requests in the process; listAttachmentsByParent
	 * checks the global limiter first and then this one, keyed by the caller's user id string.
	 */
	private static final RateLimiter ATTACHMENTS_BY_PARENT_USER_LIMITER = new RateLimiter(20, 10);
	private static final RateLimiter ATTACHMENTS_BY_PARENT_GLOBAL_LIMITER = new RateLimiter(100, 10);

	private final AttachmentService attachmentService;
	private final VoiceNoteTranscoder voiceNoteTranscoder;
	private final AccessManager accessManager;
	private final LoggingService loggingService;
	private final JwtTokenProvider tokenProvider;
	private final VodPathHelper vodPathHelper;
	private final VodSharedStorage vodSharedStorage;
	private final DeviceIdResolver deviceIdResolver;
	private final AttachmentContentSyncService attachmentContentSyncService;
	private final RecentItemsService recentItemsService;
	private final DocumentPreviewClient documentPreviewClient;
	private final ProfileChecker profileChecker;
	/**
	 * Desktop-only beans are looked up lazily; getIfAvailable returns null when the bean is
	 * absent, and each caller here treats that as "no desktop fallback" (false or null).
	 */
	private final ObjectProvider<DesktopAttachmentDownloadService> desktopAttachmentDownloadServiceProvider;
	private final ObjectProvider<AuthDataRepository> authDataRepositoryProvider;
	private final ObjectProvider<DesktopConnectivityMonitor> desktopConnectivityMonitorProvider;

	/**
	 * When no ChatAttachmentProperties bean exists, injection is skipped and the default instance
	 * built here stays, so initAttachment can use it without a null check.
	 */
	@org.springframework.beans.factory.annotation.Autowired(required = false)
	private ChatAttachmentProperties chatAttachmentProperties = new ChatAttachmentProperties();

	/**
	 * Turns the optional deviceId request value into the UUID handed to service and access calls;
	 * the resolver decides what a null or unparsable value becomes.
	 */
	private UUID resolveDeviceId(String deviceIdCandidate) {
		return deviceIdResolver.resolve(deviceIdCandidate);
	}

	/** Optional hooks notified when an attachment is acted on. */
	@org.springframework.beans.factory.annotation.Autowired(required = false)
	com.eldanix.objectcontext.ObjectContextHooks objectContextHooks;

	/** Serves attachments opened through a public page. */
	@org.springframework.beans.factory.annotation.Autowired(required = false)
	com.eldanix.controller.pub.PublicPageAttachments publicPageAttachments;

	/** Optional decoration of downloads requested with liveObjects. */
	@org.springframework.beans.factory.annotation.Autowired(required = false)
	com.eldanix.livedocument.LiveDocumentDownloadService liveDocumentDownloads;

	/**
	 * Optional editing-session tracker; when it is absent the editing endpoints report an empty
	 * editor list and touch or leave do nothing.
	 */
	@org.springframework.beans.factory.annotation.Autowired(required = false)
	com.eldanix.service.AttachmentEditingService attachmentEditingService;

	/** Largest docx that is treated as a placeholder template. */
	static final long MAX_PLACEHOLDER_DOCX_BYTES = 20L * 1024 * 1024;

	/**
	 * Returns the item response for one attachment and records it as recently opened; the
	 * recent-item touch runs only after the lookup succeeded, so failed lookups are never tracked.
	 */
	@PreAuthorize("isAuthenticated()")
	@GetMapping("/{attachmentId}/details")
	@Operation(summary = "Get attachment metadata by ID")
	public ResponseEntity<Object> getAttachmentDetailsById(
			@PathVariable UUID attachmentId,
			@CurrentUser UserPrincipal currentUser) {
		try {
			// getAttachmentItemById signals an unknown id with NoSuchElementException and a
			// refused caller with IllegalAccessException; both end in 404 below, with different
			// error codes.
			AttachmentItemResponse response = attachmentService.getAttachmentItemById(attachmentId, currentUser);
			trackRecentAttachmentOpen(currentUser, attachmentId);
			return ResponseEntity.ok(response);
		} catch (NoSuchElementException ex) {
			loggingService.logInfo("Attachment not found: " + attachmentId);
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, ex.getMessage(), "ERR_ATTACHMENT_NOT_FOUND"));
		} catch (IllegalAccessException ex) {
			// no access answers 404 like a missing id
			loggingService.logInfo("No access to attachment: " + attachmentId + " for user " + currentUser.getId());
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ITEM_NOT_FOUND"));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error retrieving attachment", "ERR_ATTACHMENT_GET"));
		}
	}

	/** POST /v1/attachments/{id}/duplicate — server-side clone. */
	@PostMapping("/{attachmentId}/duplicate")
	@PreAuthorize("isAuthenticated()")
	@Transactional(noRollbackFor = StorageLimitExceededException.class)
	@Operation(summary = "Duplicate an attachment, optionally into another folder")
	public ResponseEntity<Object> duplicateAttachment(
			@PathVariable UUID attachmentId,
			@org.springframework.web.bind.annotation.RequestParam(value = "parentId", required = false) String parentIdStr,
			@org.springframework.web.bind.annotation.RequestParam(value = "parentType", required = false) String parentTypeStr,
			@org.springframework.web.bind.annotation.RequestParam(value = "deviceId", required = false) String deviceId,
			@CurrentUser UserPrincipal currentUser) {
		try {
			// Resolved before the lookup so the same device id is recorded on the copy and on its
			// default access rows.
			UUID devId = resolveDeviceId(deviceId);
			// Soft-deleted attachments are filtered out, so duplicating something in the trash
			// gives the same 404 as an unknown id.
			var source = attachmentService.findAttachmentById(attachmentId)
					.filter(a -> !a.isDeleted())
					.orElseThrow(() -> new NoSuchElementException("Attachment not found"));
			// by-ID endpoint: prove the caller may read the source first, so a
			// missing source and one they can't see both answer 404 (no existence
			// oracle over attachment ids)
			if (!attachmentService.canViewAttachment(source, currentUser.getId())) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ITEM_NOT_FOUND"));
			}
			// default: the duplicate lands in the source's own folder
			UUID targetParentId = source.getParentId();
			String targetParentType = source.getParentType();
			// Only a non-blank parentId switches the target; parentType is read only together with
			// it, so a parentType sent alone is ignored and the source folder is used.
			if (parentIdStr != null && !parentIdStr.isBlank()) {
				UUID requested;
				try {
					requested = UUID.fromString(parentIdStr.trim());
				} catch (IllegalArgumentException e) {
					return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Invalid parentId", "ERR_BAD_REQUEST"));
				}
				// a target whose container type can't be resolved answers not-found
				var resolvedOpt = attachmentService.resolveContainerType(requested, parentTypeStr);
				if (resolvedOpt.isEmpty()) {
					return ResponseEntity.status(HttpStatus.NOT_FOUND)
							.body(new ApiErrorResponse(false, "Target parent not found", "ERR_ITEM_NOT_FOUND"));
				}
				var resolved = resolvedOpt.get();
				// EDIT is required on the destination container, while the source only had to be
				// visible, so a caller may copy a file they can only view into a folder they can
				// edit.
				if (!accessManager.hasPermission(currentUser.getId().toString(), requested, AccessRight.EDIT)) {
					return ResponseEntity.status(HttpStatus.FORBIDDEN)
							.body(new ApiErrorResponse(false, "No EDIT on target folder", "ERR403"));
				}
				targetParentId = requested;
				targetParentType = resolved.name();
			}
			// The service makes the copy in the chosen container for the caller, and
			// assignDefaultAccess then gives the caller the mO role and a private EDIT permission
			// on the new id.
			var copy = attachmentService.duplicateAttachmentInto(source, targetParentId, targetParentType,
					currentUser.getId(), devId);
			assignDefaultAccess(copy, currentUser.getId(), devId);
			// 201 with the new Attachment entity as body, unlike copyAttachment, which answers 200
			// with an item response.
			return ResponseEntity.status(HttpStatus.CREATED).body(copy);
		} catch (NoSuchElementException ex) {
			loggingService.logInfo("Attachment not found on duplicate: " + attachmentId);
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ATTACHMENT_NOT_FOUND"));
		} catch (com.eldanix.exception.StorageLimitExceededException e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
					.body(new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e)));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error duplicating attachment", "ERR_ATTACHMENT_DUPLICATE"));
		}
	}

	/**
	 * GET /v1/attachments/{id}/placeholders — the template's placeholder list
	 * (empty for anything that is not a template).
	 */
	@GetMapping("/{attachmentId}/placeholders")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Placeholders like [FULL NAME] in a docx template")
	public ResponseEntity<Object> docxPlaceholders(
			@PathVariable UUID attachmentId,
			@CurrentUser UserPrincipal currentUser) {
		// Deleted attachments count as unknown. Visibility uses canViewAttachmentContent rather
		// than canViewAttachment because the endpoint reads the file's bytes, not only its
		// metadata.
		var found = attachmentService.findAttachmentById(attachmentId).filter(a -> !a.isDeleted());
		// not found and not-readable leave the same way: one 404, no oracle over file ids
		if (found.isEmpty() || !attachmentService.canViewAttachmentContent(found.get(), currentUser.getId())) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ITEM_NOT_FOUND"));
		}
		var file = found.get();
		// only files that pass isPlaceholderTemplate are scanned
		java.util.List<String> placeholders = java.util.List.of();
		// Name and size are checked before any bytes are loaded, so a large or non-docx file never
		// reaches DocxPlaceholders.scan; such files get an empty list with 200.
		if (isPlaceholderTemplate(file)) {
			try {
				var bytes = attachmentService.loadAttachmentContent(file.getId());
				// Content that loadAttachmentContent does not find leaves the list empty instead
				// of answering 404.
				if (bytes.isPresent()) placeholders = DocxPlaceholders.scan(bytes.get());
			} catch (Exception unreadable) {
				// an unreadable file reports no placeholders instead of a 500
				placeholders = java.util.List.of();
			}
		}
		// The 200 body is a JSON object with one key, e.g. {"placeholders": ["[FULL NAME]"]} or
		// {"placeholders": []}.
		return ResponseEntity.ok(java.util.Map.of("placeholders", placeholders));
	}

	/**
	 * Request body for fill-placeholders: answers maps placeholder text to its replacement; how
	 * keys are matched inside the document is up to DocxPlaceholders.fill.
	 */
	public record FillPlaceholdersRequest(java.util.Map<String, String> answers) {}

	/**
	 * POST /v1/attachments/{id}/fill-placeholders — the template stays as it is
	 * and a filled copy is created beside it.
	 */
	@PostMapping("/{attachmentId}/fill-placeholders")
	@PreAuthorize("isAuthenticated()")
	@Transactional(noRollbackFor = com.eldanix.exception.StorageLimitExceededException.class)
	@Operation(summary = "Copy a docx template with its [PLACEHOLDERS] replaced by answers")
	public ResponseEntity<Object> fillDocxPlaceholders(
			@PathVariable UUID attachmentId,
			@RequestBody(required = false) FillPlaceholdersRequest body,
			@org.springframework.web.bind.annotation.RequestParam(value = "deviceId", required = false) String deviceId,
			@CurrentUser UserPrincipal currentUser) {
		try {
			var source = attachmentService.findAttachmentById(attachmentId)
					.filter(a -> !a.isDeleted())
					.orElseThrow(() -> new NoSuchElementException("Attachment not found"));
			if (!attachmentService.canViewAttachmentContent(source, currentUser.getId()))
				// same answer as a missing id: no oracle over foreign file ids
				throw new NoSuchElementException("Attachment not found");
			// Checked after visibility, so a hidden file can't be told apart by a 400
			// ERR_NOT_DOCX_TEMPLATE; the same name and 20 MB rule as the placeholders endpoint
			// applies.
			if (!isPlaceholderTemplate(source))
				return ResponseEntity.badRequest()
						.body(new ApiErrorResponse(false, "Not a docx template", "ERR_NOT_DOCX_TEMPLATE"));
			// A missing body and an empty map both answer 400 ERR_NO_ANSWERS before any content is
			// read.
			var answers = body == null ? null : body.answers();
			if (answers == null || answers.isEmpty())
				return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "No answers", "ERR_NO_ANSWERS"));

			var original = attachmentService.loadAttachmentContent(source.getId())
					.orElseThrow(() -> new NoSuchElementException("Attachment content not found"));
			// The filled bytes are produced before any new attachment exists, so a failure while
			// filling creates no copy and reaches the generic 500 handler.
			byte[] filled = DocxPlaceholders.fill(original, answers);

			// a new file in the template's folder, then its bytes get the filled copy
			UUID devId = resolveDeviceId(deviceId);
			// duplicateAttachmentInto creates the new attachment in the template's own folder with
			// the template's parent type; replaceAttachmentContent then stores the filled bytes
			// under the template's content type.
			var copy = attachmentService.duplicateAttachmentInto(source, source.getParentId(),
					source.getParentType(), currentUser.getId(), devId);
			assignDefaultAccess(copy, currentUser.getId(), devId);
			var saved = attachmentService.replaceAttachmentContent(copy.getId(), filled,
					source.getContentType(), currentUser.getId(), devId);
			// The hook is told about the source template with action "fill", not about the new
			// copy.
			if (objectContextHooks != null)
				objectContextHooks.actedOnAttachment(currentUser.getId(), source, "fill");
			// A LinkedHashMap keeps fileId before name in the JSON output; Map.of does not fix an
			// iteration order.
			java.util.Map<String, Object> res = new java.util.LinkedHashMap<>();
			res.put("fileId", saved.getId());
			res.put("name", saved.getOriginalFileName());
			return ResponseEntity.status(HttpStatus.CREATED).body(res);
		} catch (NoSuchElementException ex) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ITEM_NOT_FOUND"));
		} catch (com.eldanix.exception.StorageLimitExceededException e) {
			return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
					.body(new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e)));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error filling template", "ERR_TEMPLATE_FILL"));
		}
	}

	/** Placeholders can only be scanned among the files that are plausibly templates. */
	static boolean isPlaceholderTemplate(com.eldanix.model.Attachment file) {
		// A null name counts as "" and fails the suffix test. Example: "Offer.DOCX" of 5 MB passes
		// after lowercasing; the same file at 25 MB fails, since the limit is 20 × 1024 × 1024 =
		// 20,971,520 bytes, inclusive. A .dotx file is accepted on the same terms.
		String name = file.getOriginalFileName();
		String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
		long size = file.getFileSize();
		return (lower.endsWith(".docx") || lower.endsWith(".dotx"))
				&& size <= MAX_PLACEHOLDER_DOCX_BYTES;
	}

	/**
	 * Null-tolerant entry for endpoints that hold a principal; it passes the principal's id to the
	 * UUID overload.
	 */
	private void trackRecentAttachmentOpen(UserPrincipal currentUser, UUID attachmentId) {
		if (currentUser == null || attachmentId == null) {
			return;
		}
		trackRecentAttachmentOpen(currentUser.getId(), attachmentId);
	}

	/**
	 * Records the open in the recent-items list under the workspace root of the attachment's
	 * parent, or under null when the attachment, its parent or the root is not found. Any failure
	 * is logged at info level and swallowed, so tracking never changes the response of the
	 * endpoint that called it.
	 */
	private void trackRecentAttachmentOpen(UUID userId, UUID attachmentId) {
		if (userId == null || attachmentId == null) {
			return;
		}
		try {
			// Re-reads the attachment by id without checking its deleted flag, so trashed files
			// opened with trash=1 are tracked too.
			UUID workspaceId = attachmentService.findAttachmentById(attachmentId)
					.map(Attachment::getParentId)
					.flatMap(attachmentService::findWorkspaceRootId)
					.orElse(null);
			recentItemsService.touch(userId, attachmentId, ParentType.ATTACHMENT, workspaceId);
		} catch (Exception e) {
			loggingService.logInfo("Recent tracking skipped for attachment " + attachmentId
					+ ": " + e.getClass().getSimpleName());
		}
	}

	/* ====================  I. INITIALISATION  ==================== */
	@PreAuthorize("isAuthenticated()")
	@PostMapping(value = { "/init" }, consumes = { "application/json" })
	public ResponseEntity<Object> initAttachment(@Valid
		@RequestBody
		AttachmentInitRequest request, @CurrentUser
		UserPrincipal currentUser) {
		// The per-message byte limit applies only to parent types the properties treat as
		// pre-message uploads. It is checked before the device or parent ids are parsed, so an
		// oversized upload of that kind is refused with 400, the limit and the requested total,
		// even when other fields are invalid.
		if (chatAttachmentProperties.isPreMessageUpload(request.getParentType())
				&& chatAttachmentProperties.exceedsByteLimit(request.getBytesTotal())) {
			return ResponseEntity.badRequest().body(new ApiErrorResponse(
					false,
					chatAttachmentProperties.byteLimitMessage(),
					"ERR_STORAGE_LIMIT",
					null,
					null,
					Map.of(
							"limitBytes", chatAttachmentProperties.getMaxBytesPerMessage(),
							"bytesTotal", request.getBytesTotal())));
		}
		UUID devId = resolveDeviceId(request.getDeviceId());
		// Boolean.TRUE.equals makes a missing isPublic count as false.
		boolean isPublic = Boolean.TRUE.equals(request.getIsPublic());
		try {
			// An unparsable parentId throws IllegalArgumentException and answers 400
			// ERR_BAD_REQUEST.
			UUID pid = UUID.fromString(request.getParentId());

			// Creates only the attachment record for a chunked upload of bytesTotal bytes; the
			// bytes arrive later through PUT /{id}/content with Content-Range, and durationMs is
			// passed on as given.
			Attachment savedAttachment = attachmentService.initAttachmentForChunkUpload(
					pid,
					request.getParentType(),
					request.getOriginalFileName(),
					request.getContentType(),
					request.getBytesTotal(),
					currentUser.getId(),
					devId, request.getDurationMs()
			);

			// The caller's default rows are written first; a public upload then also gets a PUBLIC
			// VIEW permission with no user and the NONE access method.
			assignDefaultAccess(savedAttachment, currentUser.getId(), devId);
			if (isPublic) {
				accessManager.createPermission(
						savedAttachment.getId(),
						null,
						null,
						AccessRight.VIEW,
						AccessType.PUBLIC,
						List.of(AccessMethod.NONE),
						devId
				);
			}

			return ResponseEntity.ok(savedAttachment);
		} catch (AttachmentService.FileNameTooLongException e) {
			return ResponseEntity.badRequest().body(
					new ApiErrorResponse(false, e.getMessage(), "ERR_NAME_TOO_LONG")
			);
		} catch (AttachmentService.ParentInTrashException e) {
			return ResponseEntity.status(HttpStatus.CONFLICT).body(
					new ApiErrorResponse(false,
							"Cannot upload into a folder that is in the trash — restore it first",
							"ERR_PARENT_IN_TRASH")
			);
		} catch (IllegalArgumentException e) {
			loggingService.logException(e);
			return ResponseEntity.badRequest().body(
					new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST")
			);
		} catch (StorageLimitExceededException e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE).body(
					new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e))
			);
		} catch (IllegalAccessException e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
					new ApiErrorResponse(false, e.getMessage(), "ERR403")
			);
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
					new ApiErrorResponse(false, "Error initializing attachment upload", "ERR03")
			);
		}
	}

	/* ====================  II. UPLOAD + ATTACH  ==================== */
	@PreAuthorize("isAuthenticated()")
	@PostMapping(consumes = {"multipart/form-data"})
	public ResponseEntity<Object> uploadAttachment(
			@RequestParam("file") MultipartFile file,
			@RequestParam("parentId") String parentId,
			@RequestParam("parentType") String parentType,
			@RequestParam(value = "deviceId", required = false) String deviceId,
			@RequestParam(value = "isPublic", required = false, defaultValue = "false") boolean isPublic,
			@CurrentUser UserPrincipal currentUser) {

		// Resolved before the empty-file check, so it runs even for requests that end in 400.
		UUID devId = resolveDeviceId(deviceId);

		// A null or zero-byte part answers 400 ERR_EMPTY_FILE without parsing parentId or touching
		// storage.
		if (file != null && !file.isEmpty()) {
			try {
				UUID pid = UUID.fromString(parentId);
				// Voice notes are normalized first, so the name lookup and the stored bytes both
				// use the file that normalize returns.
				MultipartFile storedFile = voiceNoteTranscoder.normalize(file);
				// The display name is chosen against the target folder before saving and applied
				// to the saved record afterwards; saveAttachmentIncremental itself receives the
				// file under its own name.
				String displayName = attachmentService.availableUploadName(
						pid, parentType, storedFile.getOriginalFilename());

				Attachment savedAttachment = attachmentService.saveAttachmentIncremental(
						storedFile, pid, parentType, currentUser.getId(), devId);
				savedAttachment = attachmentService.applyUploadDisplayName(savedAttachment, displayName);

				// Same access setup as initAttachment: the caller's default rows first, then an
				// optional PUBLIC VIEW grant.
				assignDefaultAccess(savedAttachment, currentUser.getId(), devId);
				if (isPublic) {
					accessManager.createPermission(
							savedAttachment.getId(),
							null,
							null,
							AccessRight.VIEW,
							AccessType.PUBLIC,
							List.of(AccessMethod.NONE),
							devId
					);
				}

				return ResponseEntity.ok(savedAttachment);
			} catch (AttachmentService.FileNameTooLongException e) {
				return ResponseEntity.badRequest().body(
						new ApiErrorResponse(false, e.getMessage(), "ERR_NAME_TOO_LONG")
				);
			} catch (AttachmentService.ParentInTrashException e) {
				return ResponseEntity.status(HttpStatus.CONFLICT).body(
						new ApiErrorResponse(false,
								"Cannot upload into a folder that is in the trash — restore it first",
								"ERR_PARENT_IN_TRASH")
				);
			} catch (IllegalArgumentException e) {
				loggingService.logException(e);
				return ResponseEntity.badRequest().body(
						new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST")
				);
			} catch (StorageLimitExceededException e) {
				loggingService.logException(e);
				return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE).body(
						new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e))
				);
			} catch (IllegalAccessException e) {
				loggingService.logException(e);
				return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
						new ApiErrorResponse(false, e.getMessage(), "ERR403")
				);
			} catch (org.springframework.web.multipart.MaxUploadSizeExceededException e) {
				loggingService.logException(e);
				return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(
						new ApiErrorResponse(false, "File too large", "ERR_FILE_TOO_LARGE")
				);
			} catch (Exception e) {
				loggingService.logException(e);
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
						new ApiErrorResponse(false, "Error uploading attachment", "ERR03")
				);
			}
		} else {
			return ResponseEntity.badRequest().body(
					new ApiErrorResponse(false, "File is empty. A folder cannot be uploaded as a file — add the files inside it.", "ERR_EMPTY_FILE")
			);
		}
	}

	/**
	 * Lists current editing sessions for users who may read the content; unknown and unreadable
	 * ids both answer 404. Each session becomes a map with userId, openedAt and lastSeenAt, in
	 * that order.
	 */
	@PreAuthorize("isAuthenticated()")
	@GetMapping("/{attachmentId}/editing")
	public ResponseEntity<Object> activeAttachmentEditors(
			@PathVariable UUID attachmentId,
			@CurrentUser UserPrincipal currentUser) {
		var existing = attachmentService.findById(attachmentId).orElse(null);
		if (existing == null || !attachmentService.canViewAttachmentContent(existing, currentUser.getId())) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ITEM_NOT_FOUND"));
		}
		var editors = attachmentEditingService == null ? java.util.List.<Map<String, Object>>of()
				: attachmentEditingService.active(attachmentId).stream()
				.map(session -> {
					Map<String, Object> item = new java.util.LinkedHashMap<>();
					item.put("userId", session.userId());
					item.put("openedAt", session.openedAt());
					item.put("lastSeenAt", session.lastSeenAt());
					return item;
				})
				.toList();
		return ResponseEntity.ok(Map.of("editors", editors));
	}

	/**
	 * Heartbeat for an editor: it needs edit rights (403 otherwise, also for unknown ids),
	 * refreshes the caller's session, then answers by calling the GET handler directly, so the
	 * refreshed session is part of the answer.
	 */
	@PreAuthorize("isAuthenticated()")
	@PostMapping("/{attachmentId}/editing")
	public ResponseEntity<Object> touchAttachmentEditor(
			@PathVariable UUID attachmentId,
			@CurrentUser UserPrincipal currentUser) {
		var existing = attachmentService.findById(attachmentId).orElse(null);
		if (existing == null || !attachmentService.canEditAttachment(existing, currentUser.getId())) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN)
					.body(new ApiErrorResponse(false, "No access", "ERR403"));
		}
		if (attachmentEditingService != null) {
			attachmentEditingService.touch(attachmentId, currentUser.getId());
		}
		return activeAttachmentEditors(attachmentId, currentUser);
	}

	/**
	 * Ends the caller's own session; it looks nothing up and answers 204 whether or not a session
	 * existed or the editing service is present.
	 */
	@PreAuthorize("isAuthenticated()")
	@DeleteMapping("/{attachmentId}/editing")
	public ResponseEntity<Object> leaveAttachmentEditor(
			@PathVariable UUID attachmentId,
			@CurrentUser UserPrincipal currentUser) {
		if (attachmentEditingService != null) {
			attachmentEditingService.leave(attachmentId, currentUser.getId());
		}
		return ResponseEntity.noContent().build();
	}

	/* ====================  II-B. REPLACE CONTENT (CHECK-IN)  ==================== */
	@PreAuthorize("isAuthenticated()")
	@PostMapping(value = { "/{attachmentId}/replace" }, consumes = { "multipart/form-data" })
	public ResponseEntity<Object> replaceAttachment(
			@PathVariable UUID attachmentId,
			@RequestParam("file") MultipartFile file,
			@RequestParam(value = "deviceId", required = false) String deviceId,
			@RequestParam(value = "expectedVersion", required = false) Long expectedVersion,
			@CurrentUser UserPrincipal currentUser) {

		UUID devId = resolveDeviceId(deviceId);

		try {
			Attachment existing = attachmentService.findById(attachmentId).orElse(null);
			if (existing == null) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ATTACHMENT_NOT_FOUND"));
			}
			// Unlike the read endpoints, a caller who can't edit gets 403 here, not 404.
			if (!attachmentService.canEditAttachment(existing, currentUser.getId())) {
				return ResponseEntity.status(HttpStatus.FORBIDDEN)
						.body(new ApiErrorResponse(false, "No access", "ERR403"));
			}

			// Optimistic check when the client sends the version it edited.
			if (expectedVersion != null) {
				// A null stored version counts as 0. Example: the client edited version 5 while
				// the server holds 6, so the request fails with 412 and the message names both
				// numbers; with expectedVersion omitted no check is made.
				long current = existing.getVersion() == null ? 0L : existing.getVersion();
				if (current != expectedVersion) {
					return ResponseEntity.status(HttpStatus.PRECONDITION_FAILED).body(
							new ApiErrorResponse(false,
									"Attachment was modified elsewhere (server version " + current
											+ ", expected " + expectedVersion + ")",
									"ERR_ATTACHMENT_VERSION_CONFLICT")
					);
				}
			}

			// The multipart file goes to the service unchanged; this path does not pass through
			// the voice-note normalizer used by uploadAttachment.
			Attachment updated = attachmentService.replaceAttachmentContent(
					existing, file, currentUser.getId(), devId);
			// The hook receives the entity as loaded before the replace, with action "edit".
			if (objectContextHooks != null) {
				objectContextHooks.actedOnAttachment(currentUser.getId(), existing, "edit");
			}
			return ResponseEntity.ok(updated);
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
					new ApiErrorResponse(false, "Error replacing attachment", "ERR03")
			);
		}
	}
	/* ---------- Download ---------- */
	@GetMapping("/{attachmentId}")
	@Operation(summary = "Download attachment (via JWT in cookie or Authorization)")
	public ResponseEntity<?> downloadAttachment(
			@PathVariable UUID attachmentId,
			@RequestParam(value = "pin", required = false) String pinParam,
			@RequestParam(value = "otp", required = false) String otpParam,
			@RequestParam(value = "page", required = false) UUID publicPageId,
			@RequestParam(value = "trash", required = false, defaultValue = "0") int trash,
			@RequestParam(value = "liveObjects", required = false, defaultValue = "false") boolean liveObjects,
			@RequestHeader(value = "Range", required = false) String rangeHeader,
			@RequestHeader(value = "Authorization", required = false) String authorizationHeader,
			jakarta.servlet.http.HttpServletRequest request) {
		try {
			Optional<Attachment> optAtt = attachmentService.findAttachmentById(attachmentId);
			if (optAtt.isEmpty()) {
				// Unknown ids first try the desktop remote proxy; only when it gives no answer is
				// the 404 sent.
				ResponseEntity<?> desktopFallback = tryProxyDesktopAttachmentFromRemote(request, attachmentId, rangeHeader);
				if (desktopFallback != null) return desktopFallback;
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ATTACHMENT_NOT_FOUND"));
			}
			Attachment att = optAtt.get();
			// The endpoint has no PreAuthorize, so the caller is resolved here and may be
			// anonymous; anonymous requests still reach the page and share-link checks below.
			UUID userId = authenticatedUserId(authorizationHeader, request);
			// Access paths are tried in order: own view rights, then a public page, then a public
			// share link with PIN or one-time code; the first that applies decides the answer.
			if (userId != null && hasViewAccessToAttachment(att, userId)) {
				trackRecentAttachmentOpen(userId, attachmentId);
				// liveObjects decoration applies to whole-file requests only
				if (liveObjects && (rangeHeader == null || rangeHeader.isBlank()) && liveDocumentDownloads != null) {
					var decorated = liveDocumentDownloads.decorate(att, userId);
					if (decorated != null) {
						return decorated;
					}
				}
				// A signed-in viewer can read trashed content with trash=1, and a trashed
				// attachment is read with includeDeleted set whatever trash says; includeDeleted
				// also disables the desktop fallbacks further down.
				return serveFileStreamRangeOrProxyDesktop(request, att, trash == 1 || att.isDeleted(), rangeHeader);
			}
			// Access through a public page.
			if (publicPageId != null && publicPageAttachments != null) {
				// When a page id is given and the page service exists, the page alone decides: the
				// share-link checks below are not tried, even when the page refuses.
				return serveViaPublicPage(request, publicPageId, attachmentId, pinParam, otpParam, rangeHeader);
			}
			// Public share link, possibly guarded by a PIN or one-time code.
			AttachmentService.AttachmentPublicAccess publicAccess = attachmentService.resolvePublicAccess(att);
			// On the share-link path only the attachment's own deleted flag sets includeDeleted;
			// trash=1 is ignored for these callers.
			if (attachmentService.isPublicAccessSatisfied(publicAccess, pinParam, otpParam)) {
				return serveFileStreamRangeOrProxyDesktop(request, att, att.isDeleted(), rangeHeader);
			}
			if (publicAccess.publiclyViewable()) {
				// A public file whose PIN or code was wrong or absent answers 429 while the PIN
				// throttle is active, otherwise 403 ERR_PUBLIC_ACCESS_REQUIRED; retryAfter is in
				// seconds.
				long retryAfter = attachmentService.pinThrottleRetryAfterSeconds(publicAccess, pinParam);
				if (retryAfter > 0) return PinThrottleResponse.tooManyAttempts(retryAfter);
				return ResponseEntity.status(HttpStatus.FORBIDDEN)
						.body(new ApiErrorResponse(false, "PIN or one-time code is required for this public file", "ERR_PUBLIC_ACCESS_REQUIRED"));
			}
			// For files that are not public, a caller with no valid identity gets 403 ERR_JWT,
			// while a known user without rights gets the 404 below.
			if (userId == null) {
				return ResponseEntity.status(HttpStatus.FORBIDDEN)
						.body(new ApiErrorResponse(false, "Missing or invalid token", "ERR_JWT"));
			}
			// Do not reveal attachment existence to callers without view access.
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ITEM_NOT_FOUND"));
		} catch (AttachmentScanBlockedException e) {
			// Quarantined or unscanned content: the global handler answers 423 with the scan code.
			throw e;
		} catch (NoSuchElementException e) {
			loggingService.logInfo("downloadAttachment: attachment not found. id=" + attachmentId + " msg=" + e.getMessage());
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, e.getMessage(), "ERR_ATTACHMENT_NOT_FOUND"));
		} catch (IllegalStateException e) {
			// IllegalStateException marks content that is not available locally; it answers 409,
			// with an offline-specific code when the desktop is offline.
			loggingService.logInfo("downloadAttachment: attachment content not ready. id=" + attachmentId + " msg=" + e.getMessage());
			return attachmentContentUnavailableResponse(e.getMessage());
		} catch (StorageLimitExceededException e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE).body(
					new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e))
			);
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException comes from Range parsing and checking, including
			// NumberFormatException, which is a subclass of it. Only trash=1 is passed on; the
			// helper adds the attachment's own deleted flag itself.
			return rangeNotSatisfiableResponse(attachmentId, trash == 1, e);
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error downloading attachment", "ERR03"));
		}
	}

	@GetMapping("/{attachmentId}/content")
	@Operation(summary = "Download attachment content (supports HTTP Range for resume)")
	public ResponseEntity<?> downloadAttachmentContent(
			@PathVariable UUID attachmentId,
			@RequestParam(value = "pin", required = false) String pinParam,
			@RequestParam(value = "otp", required = false) String otpParam,
			@RequestParam(value = "page", required = false) UUID publicPageId,
			@RequestParam(value = "trash", required = false, defaultValue = "0") int trash,
			@RequestHeader(value = "Range", required = false) String rangeHeader,
			@RequestHeader(value = "Authorization", required = false) String authorizationHeader,
			jakarta.servlet.http.HttpServletRequest request) {
		try {
			Optional<Attachment> optAtt = attachmentService.findAttachmentById(attachmentId);
			if (optAtt.isEmpty()) {
				ResponseEntity<?> desktopFallback = tryProxyDesktopAttachmentFromRemote(request, attachmentId, rangeHeader);
				if (desktopFallback != null) return desktopFallback;
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ATTACHMENT_NOT_FOUND"));
			}
			Attachment att = optAtt.get();
			// Same access flow as downloadAttachment without the liveObjects decoration; here
			// includeDeleted is computed once and also applies to share-link callers, so trash=1
			// reaches the deleted store on that path too.
			boolean includeDeleted = trash == 1 || att.isDeleted();
			UUID userId = authenticatedUserId(authorizationHeader, request);
			if (userId != null && hasViewAccessToAttachment(att, userId)) {
				trackRecentAttachmentOpen(userId, attachmentId);
				return serveFileStreamRangeOrProxyDesktop(request, att, includeDeleted, rangeHeader);
			}
			if (publicPageId != null && publicPageAttachments != null) {
				return serveViaPublicPage(request, publicPageId, attachmentId, pinParam, otpParam, rangeHeader);
			}
			AttachmentService.AttachmentPublicAccess publicAccess = attachmentService.resolvePublicAccess(att);
			if (attachmentService.isPublicAccessSatisfied(publicAccess, pinParam, otpParam)) {
				return serveFileStreamRangeOrProxyDesktop(request, att, includeDeleted, rangeHeader);
			}
			if (publicAccess.publiclyViewable()) {
				long retryAfter = attachmentService.pinThrottleRetryAfterSeconds(publicAccess, pinParam);
				if (retryAfter > 0) return PinThrottleResponse.tooManyAttempts(retryAfter);
				return ResponseEntity.status(HttpStatus.FORBIDDEN)
						.body(new ApiErrorResponse(false, "PIN or one-time code is required for this public file", "ERR_PUBLIC_ACCESS_REQUIRED"));
			}
			if (userId == null) {
				return ResponseEntity.status(HttpStatus.FORBIDDEN)
						.body(new ApiErrorResponse(false, "Missing or invalid token", "ERR_JWT"));
			}
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ITEM_NOT_FOUND"));
		} catch (AttachmentScanBlockedException e) {
			throw e;
		} catch (NoSuchElementException e) {
			loggingService.logInfo("downloadAttachmentContent: attachment not found. id=" + attachmentId + " msg=" + e.getMessage());
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, e.getMessage(), "ERR_ATTACHMENT_NOT_FOUND"));
		} catch (IllegalStateException e) {
			loggingService.logInfo("downloadAttachmentContent: attachment content not ready. id=" + attachmentId + " msg=" + e.getMessage());
			return attachmentContentUnavailableResponse(e.getMessage());
		} catch (IllegalArgumentException e) {
			// invalid Range (non-numeric/suffix/outside total) -> 416
			// with a Content-Range giving the resource length
			return rangeNotSatisfiableResponse(attachmentId, trash == 1, e);
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error downloading attachment", "ERR03"));
		}
	}

	@GetMapping("/{attachmentId}/thumbnail")
	@Operation(summary = "Download lightweight image thumbnail for mobile feeds")
	public ResponseEntity<?> downloadAttachmentThumbnail(
			@PathVariable UUID attachmentId,
			@RequestParam(value = "pin", required = false) String pinParam,
			@RequestParam(value = "otp", required = false) String otpParam,
			@RequestHeader(value = "Authorization", required = false) String authorizationHeader,
			jakarta.servlet.http.HttpServletRequest request) {
		try {
			Optional<Attachment> optAtt = attachmentService.findAttachmentById(attachmentId);
			if (optAtt.isEmpty()) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ATTACHMENT_NOT_FOUND"));
			}

			Attachment att = optAtt.get();
			// Trashed attachments have no thumbnail and answer 404; this endpoint also has no
			// desktop proxy for unknown ids.
			if (att.isDeleted()) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ATTACHMENT_NOT_FOUND"));
			}

			UUID viewerId = authenticatedUserId(authorizationHeader, request);
			// Own rights are checked first; otherwise the share rules must pass, and a failed PIN
			// gives a plain 403 with no throttle answer.
			boolean ownRight = viewerId != null && hasViewAccessToAttachment(att, viewerId);
			if (!ownRight) {
				if (!attachmentService.isPublicAccessSatisfied(
						attachmentService.resolvePublicAccess(att), pinParam, otpParam)) {
					return ResponseEntity.status(HttpStatus.FORBIDDEN)
							.body(new ApiErrorResponse(false, "Access denied", "ERR403"));
				}
			}

			// Viewers with own rights may keep the image in a private cache for a day (86,400 s);
			// share-link viewers get no-store, so a PIN-gated preview isn't kept by the browser.
			String cacheControl = ownRight ? "private, max-age=86400" : "private, no-store";
			String contentType = Optional.ofNullable(att.getContentType()).orElse("");
			// Images are recognised by content type and documents by file name, the latter only
			// when the preview service is enabled; an image content type always takes the image
			// path.
			boolean isImage = contentType.toLowerCase(Locale.ROOT).startsWith("image/");
			boolean isDocument = !isImage
					&& documentPreviewClient.enabled()
					&& DocumentPreviewClient.supports(att.getFileName());
			if (!isImage && !isDocument) {
				return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
						.body(new ApiErrorResponse(false, "Attachment is not an image", "ERR_UNSUPPORTED_MEDIA"));
			}
			// Documents above 50 MB get no preview.
			if (isDocument && att.getFileSize() > 50L * 1024 * 1024) {
				return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
						.body(new ApiErrorResponse(false, "Document too large for a preview",
								"ERR_UNSUPPORTED_MEDIA"));
			}

			// Opens live content only; on a desktop cache miss the file is downloaded into the
			// local cache once and the stream is reopened.
			Optional<StreamedContent> contentOpt = attachmentService.openAttachmentContentStream(att, false);
			if (contentOpt.isEmpty() && tryDownloadAttachmentToDesktopCache(attachmentId, att)) {
				contentOpt = attachmentService.openAttachmentContentStream(att, false);
			}
			StreamedContent content = contentOpt.orElseThrow(() ->
					new IllegalStateException("Attachment content not available for id=" + attachmentId));
			if (isDocument) {
				int maxSide = 512;
				// The key changes whenever the size or update time changes, e.g.
				// "<id>:1048576:<updatedAt>:512", so an edited document does not share a key with
				// its older version.
				String cacheKey = attachmentId + ":" + att.getFileSize()
						+ ":" + att.getUpdatedAt() + ":" + maxSide;
				Optional<byte[]> png;
				try (InputStream input = content.stream()) {
					// The whole document is read into memory because the preview client takes a
					// byte array; try-with-resources closes the stream before the result is
					// checked.
					byte[] source = input.readAllBytes();
					png = documentPreviewClient.thumbnail(cacheKey, att.getFileName(), source, maxSide, null);
				}
				if (png.isEmpty()) {
					return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
							.body(new ApiErrorResponse(false, "Preview is not available for this document",
									"ERR_UNSUPPORTED_MEDIA"));
				}
				return ResponseEntity.ok()
						.contentType(MediaType.IMAGE_PNG)
						.header(HttpHeaders.CACHE_CONTROL, cacheControl)
						.contentLength(png.get().length)
						.body(png.get());
			}
			byte[] bytes;
			try (InputStream input = content.stream()) {
				// Images become a JPEG whose longer side is at most 512 pixels; unreadable images
				// surface as IllegalArgumentException and answer 415.
				bytes = renderThumbnailJpeg(input, 512);
			}

			return ResponseEntity.ok()
					.contentType(MediaType.IMAGE_JPEG)
					.header(HttpHeaders.CACHE_CONTROL, cacheControl)
					.contentLength(bytes.length)
					.body(bytes);
		} catch (NoSuchElementException e) {
			loggingService.logInfo("downloadAttachmentThumbnail: attachment not found. id=" + attachmentId + " msg=" + e.getMessage());
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, e.getMessage(), "ERR_ATTACHMENT_NOT_FOUND"));
		} catch (IllegalStateException e) {
			loggingService.logInfo("downloadAttachmentThumbnail: attachment content not ready. id=" + attachmentId + " msg=" + e.getMessage());
			return attachmentContentUnavailableResponse(e.getMessage());
		} catch (IOException | IllegalArgumentException e) {
			loggingService.logInfo("downloadAttachmentThumbnail: cannot render thumbnail. id=" + attachmentId + " msg=" + e.getMessage());
			return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
					.body(new ApiErrorResponse(false, "Unsupported image content", "ERR_UNSUPPORTED_MEDIA"));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Error generating attachment thumbnail", "ERR03"));
		}
	}

	private static byte[] renderThumbnailJpeg(InputStream input, int maxSide) throws IOException {
		// ImageIO.read returns null when no installed reader recognises the format; that and
		// zero-sized images become IllegalArgumentException.
		BufferedImage source = ImageIO.read(input);
		if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
			throw new IllegalArgumentException("Unsupported image content");
		}

		// The scale is capped at 1, so images are only ever shrunk. Example: 2048×1024 gives
		// 512/2048 = 0.25 and a 512×256 result; 300×200 keeps scale 1 and its own size; a 4000×3
		// strip gives 0.128 and a height of max(1, round(0.384)) = 1.
		double scale = Math.min(1d, (double) maxSide / Math.max(source.getWidth(), source.getHeight()));
		int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
		// TYPE_INT_RGB has no alpha channel, as the JPEG output needs; the white fill below makes
		// transparent areas of the source come out white instead of black.
		BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = target.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, 0, width, height);
			graphics.drawImage(source, 0, 0, width, height, null);
		} finally {
			graphics.dispose();
		}

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer for the format is installed; that becomes an
		// IOException and, at the endpoint, a 415.
		if (!ImageIO.write(target, "jpg", output)) {
			throw new IOException("JPEG writer is not available");
		}
		return output.toByteArray();
	}

	/** 416 with Content-Range: bytes asterisk/total when the size can be looked up (best-effort, silent). */
	private ResponseEntity<ApiErrorResponse> rangeNotSatisfiableResponse(UUID attachmentId, boolean includeDeleted, IllegalArgumentException e) {
		org.springframework.http.HttpHeaders h = new org.springframework.http.HttpHeaders();
		h.set(HttpHeaders.ACCEPT_RANGES, "bytes");
		try {
			attachmentService.findAttachmentById(attachmentId).ifPresent(a -> {
				try {
					attachmentService.getAttachmentContentSize(a, includeDeleted || a.isDeleted())
							.ifPresent(total -> h.set(HttpHeaders.CONTENT_RANGE, "bytes */" + total));
				} catch (Exception ignored) {}
			});
		} catch (Exception ignored) {}
		return ResponseEntity.status(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE)
				.headers(h)
				.body(new ApiErrorResponse(false, e.getMessage(), "ERR_RANGE"));
	}

	/** MediaType from a stored content type that may carry charset/params; falls back, never throws. */
	static MediaType safeMediaType(String contentType) {
		// Null or blank types become application/octet-stream without parsing.
		if (contentType == null || contentType.isBlank()) return MediaType.APPLICATION_OCTET_STREAM;
		try {
			return MediaType.parseMediaType(contentType);
		} catch (org.springframework.http.InvalidMediaTypeException e) {
			// strip params then retry, else octet-stream
			int semi = contentType.indexOf(';');
			// Example: a stored value whose parameters don't parse but whose type part is
			// "text/plain" is retried as "text/plain"; if the type part fails too, octet-stream is
			// used.
			String bare = (semi >= 0 ? contentType.substring(0, semi) : contentType).trim();
			try {
				return MediaType.parseMediaType(bare);
			} catch (org.springframework.http.InvalidMediaTypeException e2) {
				return MediaType.APPLICATION_OCTET_STREAM;
			}
		}
	}

	/** Parsed "bytes=start-end"; both null without a Range header, end null for an open end. */
	private record ByteRange(Long start, Long end) {}

	/**
	 * Parses Range. Absent -> (null,null). Only the first range of a list is used;
	 * suffix bytes=-N throws IllegalArgumentException -> 416.
	 */
	private static ByteRange parseRangeHeader(String rangeHeader) {
		if (rangeHeader == null || rangeHeader.isBlank()) return new ByteRange(null, null);
		// Lowercased, so "Bytes=0-99" is accepted. Examples: "bytes=0-99" gives (0, 99);
		// "bytes=500-" gives (500, null), an open end; "bytes=0-99,200-299" keeps only 0-99;
		// "items=0-5" throws.
		String v = rangeHeader.trim().toLowerCase(Locale.ROOT);
		if (!v.startsWith("bytes=")) throw new IllegalArgumentException("Invalid Range header: " + rangeHeader);
		String spec = v.substring("bytes=".length());
		int comma = spec.indexOf(',');
		if (comma >= 0) spec = spec.substring(0, comma).trim(); // first of a ranges list
		if (spec.startsWith("-")) throw new IllegalArgumentException("Suffix ranges are not supported: " + rangeHeader); // bytes=-N
		int dash = spec.indexOf('-');
		if (dash < 0) throw new IllegalArgumentException("Invalid Range header: " + rangeHeader);
		// The start must be a number, so "bytes=a-5" throws, as does "bytes=5" with no dash;
		// bounds against the file size are checked later in serveFileStreamRange.
		String startStr = spec.substring(0, dash).trim();
		String endStr = spec.substring(dash + 1).trim();
		long start = Long.parseLong(startStr); // NumberFormatException (IAE) -> 416
		// The end text is everything after the first dash, so "bytes=5--3" parses to an end of -3,
		// which serveFileStreamRange then rejects because end < start.
		Long end = endStr.isEmpty() ? null : Long.parseLong(endStr);
		return new ByteRange(start, end);
	}

	/**
	 * Streams the whole file (200) or one byte range (206). A range outside the
	 * content throws IllegalArgumentException (416); missing content throws
	 * IllegalStateException (409).
	 */
	private ResponseEntity<?> serveFileStreamRange(
			Attachment attachment,
			boolean includeDeleted,
			String rangeHeader) throws IOException {

		// The header is parsed first, so a malformed Range fails with 416 before storage is
		// touched.
		ByteRange r = parseRangeHeader(rangeHeader);
		// Blank content types fall back to octet-stream, and the download name falls back from
		// originalFileName to fileName to "file"; the name is written UTF-8 encoded into
		// Content-Disposition.
		String contentType = Optional.ofNullable(attachment.getContentType())
				.filter(s -> !s.isBlank()).orElse(MediaType.APPLICATION_OCTET_STREAM_VALUE);
		String originalFileName = Optional.ofNullable(attachment.getOriginalFileName())
				.filter(s -> !s.isBlank()).orElseGet(() -> Optional.ofNullable(attachment.getFileName()).orElse("file"));
		ContentDisposition cd = ContentDisposition.attachment()
				.filename(originalFileName, StandardCharsets.UTF_8)
				.build();

		org.springframework.http.HttpHeaders h = new org.springframework.http.HttpHeaders();
		h.setContentType(safeMediaType(contentType));
		h.set(HttpHeaders.CONTENT_DISPOSITION, cd.toString());
		h.set(HttpHeaders.ACCEPT_RANGES, "bytes");

		// No Range header: stream the whole file (200)
		boolean isRange = rangeHeader != null && !rangeHeader.isBlank();
		if (!isRange) {
			Optional<StreamedContent> contentOpt = attachmentService.openAttachmentContentStream(attachment, includeDeleted);
			// A desktop cache download is tried only for live content; after it the stream is
			// reopened with includeDeleted false.
			if (!includeDeleted && contentOpt.isEmpty() && tryDownloadAttachmentToDesktopCache(attachment.getId(), attachment)) {
				contentOpt = attachmentService.openAttachmentContentStream(attachment, false);
			}
			StreamedContent content = contentOpt.orElseThrow(() ->
					new IllegalStateException("Attachment content not available for id=" + attachment.getId()));
			// contentLength is overridden to report the stored length; the inherited default would
			// read the stream to count it, and an InputStreamResource stream can be opened only
			// once.
			InputStreamResource resource = new InputStreamResource(content.stream()) {
				@Override
				public long contentLength() {
					return content.contentLength();
				}
			};
			ResponseEntity.BodyBuilder builder = ResponseEntity.ok().headers(h);
			// A negative length means unknown, and then no Content-Length header is set.
			if (content.contentLength() >= 0) {
				builder.contentLength(content.contentLength());
			}
			return builder.body(resource);
		}

		// For ranges the total size is needed before opening the stream, both to default an open
		// end and to fill Content-Range.
		Optional<Long> totalOpt = attachmentService.getAttachmentContentSize(attachment, includeDeleted);
		if (!includeDeleted && totalOpt.isEmpty() && tryDownloadAttachmentToDesktopCache(attachment.getId(), attachment)) {
			totalOpt = attachmentService.getAttachmentContentSize(attachment, false);
		}
		long total = totalOpt.orElseThrow(() ->
				new IllegalStateException("Attachment content not available for id=" + attachment.getId()));

		// Example with total 1000: "bytes=500-" gives 500-999 and "bytes=0-99" gives 0-99;
		// "bytes=1000-" and "bytes=0-1000" fail because start or end reaches total; an empty file
		// (total 0) rejects every range.
		long start = r.start() == null ? 0L : r.start();
		long end = r.end() == null ? (total - 1) : r.end();
		if (total <= 0 || start < 0 || start >= total || end < start || end >= total) {
			throw new IllegalArgumentException("Invalid range start=" + start + " end=" + end + " total=" + total);
		}

		// Only the requested slice is opened; end is inclusive, so 0-99 is 100 bytes.
		StreamedContent content = attachmentService.openAttachmentContentStreamRange(attachment, includeDeleted, start, end)
				.orElseThrow(() -> new IllegalStateException("Attachment content not available for id=" + attachment.getId()));

		// Example: "bytes 500-999/1000" for the open-ended request above.
		h.set(HttpHeaders.CONTENT_RANGE, "bytes " + start + "-" + end + "/" + total);

		InputStreamResource resource = new InputStreamResource(content.stream()) {
			@Override
			public long contentLength() {
				return content.contentLength();
			}
		};

		// 206 with the slice length when it is known; the Content-Type, Content-Disposition and
		// Accept-Ranges headers set above go with it.
		ResponseEntity.BodyBuilder builder = ResponseEntity.status(HttpStatus.PARTIAL_CONTENT).headers(h);
		if (content.contentLength() >= 0) {
			builder.contentLength(content.contentLength());
		}
		return builder.body(resource);
	}

	// Streams an attachment opened through a public page; throttled PIN attempts
	// are rejected and anything not found answers 404.
	private ResponseEntity<?> serveViaPublicPage(HttpServletRequest request,
			UUID pageId, UUID attachmentId,
			String pinParam, String otpParam, String rangeHeader) throws IOException {
		// open reports whether the caller is throttled, whether the attachment was found for this
		// page, and the attachment itself; throttling is checked first, so it answers 429 before
		// found is looked at.
		PublicPageAttachments.Opened opened = publicPageAttachments.open(
				pageId, attachmentId, pinParam, otpParam);
		if (opened.throttled()) {
			return PinThrottleResponse.tooManyAttempts(opened.retryAfterSeconds());
		}
		if (!opened.found()) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Attachment not found", "ERR_ITEM_NOT_FOUND"));
		}
		// Page access never reads from trash: includeDeleted is false, which also keeps the
		// desktop fallbacks enabled.
		return serveFileStreamRangeOrProxyDesktop(request, opened.attachment(), false, rangeHeader);
	}

	private ResponseEntity<?> serveFileStreamRangeOrProxyDesktop(
			HttpServletRequest request,
			Attachment attachment,
			boolean includeDeleted,
			String rangeHeader) throws IOException {
		// A local content miss surfaces as IllegalStateException or UnsupportedOperationException;
		// for live content the remote server is tried before the exception is rethrown.
		try {
			return serveFileStreamRange(attachment, includeDeleted, rangeHeader);
		} catch (IllegalStateException | UnsupportedOperationException e) {
			if (!includeDeleted) {
				ResponseEntity<?> desktopFallback = tryProxyDesktopAttachmentFromRemote(
						request, attachment.getId(), rangeHeader);
				if (desktopFallback != null) {
					loggingService.logInfo("downloadAttachmentContent: desktop proxied local content miss. id="
							+ attachment.getId() + " msg=" + e.getMessage());
					return desktopFallback;
				}
			}
			// With no proxy answer the original exception goes back up, so the endpoint's own
			// catch decides the status (409 for IllegalStateException).
			throw e;
		}
	}

	//deleted-aware helper
	private ResponseEntity<?> serveFileBytesIncludingDeleted(UUID attachmentId) throws IOException {
		Attachment attachment = attachmentService.findAttachmentById(attachmentId)
				.orElseThrow(() -> new java.util.NoSuchElementException("Attachment not found"));

		StreamedContent content = attachmentService.openAttachmentContentStream(attachmentId, true)
				.orElseThrow(() -> new IllegalStateException("Attachment content not available for id=" + attachmentId));

		String contentType = Optional.ofNullable(attachment.getContentType())
				.filter(s -> !s.isBlank()).orElse(MediaType.APPLICATION_OCTET_STREAM_VALUE);

		String originalFileName = Optional.ofNullable(attachment.getOriginalFileName())
				.filter(s -> !s.isBlank()).orElseGet(() -> Optional.ofNullable(attachment.getFileName()).orElse("file"));

		ContentDisposition cd = ContentDisposition.attachment()
				.filename(originalFileName, StandardCharsets.UTF_8)
				.build();

		InputStreamResource resource = new InputStreamResource(content.stream()) {
			@Override
			public long contentLength() {
				return content.contentLength();
			}
		};

		ResponseEntity.BodyBuilder builder = ResponseEntity.ok()
				.contentType(safeMediaType(contentType))
				.header(HttpHeaders.CONTENT_DISPOSITION, cd.toString());
		if (content.contentLength() >= 0) {
			builder.contentLength(content.contentLength());
		}
		return builder.body(resource);
	}

	private ResponseEntity<?> serveFileBytesOrProxyDesktop(
			HttpServletRequest request,
			UUID attachmentId,
			boolean includeDeleted,
			String rangeHeader) throws IOException {
		try {
			return includeDeleted
					? serveFileBytesIncludingDeleted(attachmentId)
					: serveFileBytes(attachmentId);
		} catch (IllegalStateException | UnsupportedOperationException e) {
			if (!includeDeleted) {
				ResponseEntity<?> desktopFallback = tryProxyDesktopAttachmentFromRemote(request, attachmentId, rangeHeader);
				if (desktopFallback != null) {
					loggingService.logInfo("downloadAttachment: desktop proxied local content miss. id=" + attachmentId + " msg=" + e.getMessage());
					return desktopFallback;
				}
			}
			throw e;
		}
	}

	private String extractBearerToken(String authorizationHeader) {
		if (authorizationHeader == null) return null;
		String prefix = "Bearer ";
		// The prefix check is case-sensitive and needs the space: "Bearer abc" gives "abc", while
		// "bearer abc" or "Bearer" alone give null, and the cookie is tried next.
		if (!authorizationHeader.startsWith(prefix)) return null;
		return authorizationHeader.substring(prefix.length()).trim();
	}

	private String getTokenFromCookie(HttpServletRequest request, String cookieName) {
		// getCookies returns null when the request carries no cookies; otherwise the first cookie
		// with the given name wins.
		if (request.getCookies() == null) return null;
		for (var c : request.getCookies()) {
			if (cookieName.equals(c.getName())) return c.getValue();
		}
		return null;
	}

	/**
	 * Desktop-only: requests the attachment's content from the remote server of the signed-in
	 * user, with that account's stored token. Null means "no proxy answer" and lets the caller go
	 * on with its own 404 or exception; a non-null result is the remote answer or a 502 or 504
	 * error.
	 */
	private ResponseEntity<?> tryProxyDesktopAttachmentFromRemote(
			HttpServletRequest request,
			UUID attachmentId,
			String rangeHeader) {
		if (!profileChecker.isDesktop() || attachmentId == null) return null;

		// Uses the AuthData of the user in the current security context, not the first
		// authenticated row that the VOD and cache paths use.
		AuthData authData = resolveDesktopAuthenticatedAuthData(request);
		if (authData == null) return null;

		String serverUrl = authData.getServerUrl();
		String token = authData.getToken();
		if (serverUrl == null || serverUrl.isBlank() || token == null || token.isBlank()) return null;

		try {
			// Always targets the remote /content URL, even when the caller came in through /{id},
			// so the remote answer is a byte stream with Range support.
			URI uri = UriComponentsBuilder.fromUriString(serverUrl)
					.pathSegment("v1", "attachments", attachmentId.toString(), "content")
					.build()
					.toUri();
			HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(uri)
					.timeout(DESKTOP_REMOTE_FIRST_BYTE_TIMEOUT)
					.header(HttpHeaders.AUTHORIZATION, "Bearer " + token)
					.header(HttpHeaders.ACCEPT, "*/*")
					.GET();
			// The client's Range header is forwarded unchanged, so a remote 206 and its
			// Content-Range reach the caller.
			if (rangeHeader != null && !rangeHeader.isBlank()) {
				requestBuilder.header(HttpHeaders.RANGE, rangeHeader);
			}

			// Blocks until response headers arrive or the 15-second request timeout fires; the
			// body stays open as a stream.
			HttpResponse<InputStream> remote = desktopRemoteAttachmentHttpClient.send(
					requestBuilder.build(),
					HttpResponse.BodyHandlers.ofInputStream());
			Optional<String> contentTypeHeader = remote.headers().firstValue(HttpHeaders.CONTENT_TYPE);
			MediaType contentType = contentTypeHeader
					.map(AttachmentController::safeMediaType)
					.orElse(null);
			// The content type is checked before the status: an answer with an absent or unlisted
			// type, such as a JSON error body, is not passed through; its body is closed and the
			// caller falls back to its own handling.
			if (!isAllowedDesktopRemoteAttachmentFallback(contentType)) {
				loggingService.logInfo("downloadAttachment: desktop remote fallback skipped unsupported response. id="
						+ attachmentId + " contentType=" + contentType);
				closeQuietly(remote.body());
				return null;
			}
			// A remote 404 of an allowed type is also treated as no answer, so the local 404 is
			// used.
			if (remote.statusCode() == HttpStatus.NOT_FOUND.value()) {
				closeQuietly(remote.body());
				return null;
			}

			HttpHeaders responseHeaders = new HttpHeaders();
			responseHeaders.setContentType(contentType);
			// Proxied content may be kept in a private cache for an hour.
			responseHeaders.setCacheControl("private, max-age=3600");
			// Only the first value of each copied header is used; Content-Length, Content-Range
			// and Accept-Ranges come from the remote answer unchanged.
			copyResponseHeader(remote, responseHeaders, HttpHeaders.CONTENT_LENGTH);
			copyResponseHeader(remote, responseHeaders, HttpHeaders.CONTENT_RANGE);
			copyResponseHeader(remote, responseHeaders, HttpHeaders.ACCEPT_RANGES);
			String contentDisposition = remote.headers().firstValue(HttpHeaders.CONTENT_DISPOSITION).orElse(null);
			// Without a remote Content-Disposition the file is served inline, named by its
			// attachment id.
			responseHeaders.set(HttpHeaders.CONTENT_DISPOSITION,
					contentDisposition != null && !contentDisposition.isBlank()
							? contentDisposition
							: ContentDisposition.inline().filename(attachmentId.toString()).build().toString());

			loggingService.logInfo("downloadAttachment: desktop proxied missing attachment from remote. id="
					+ attachmentId + " server=" + serverUrl + " status=" + remote.statusCode());
			// The remote stream is wrapped in IdleTimeoutInputStream with the 30-second idle
			// limit, and the resource reports -1, an unknown length.
			InputStreamResource resource = new InputStreamResource(
					new IdleTimeoutInputStream(remote.body(), DESKTOP_REMOTE_IDLE_TIMEOUT)) {
				@Override
				public long contentLength() {
					return -1;
				}
			};
			// The remote status code is passed through, so 200, 206 or another status with an
			// allowed content type reaches the client.
			return ResponseEntity.status(remote.statusCode())
					.headers(responseHeaders)
					.body(resource);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the 502 answer.
			Thread.currentThread().interrupt();
			loggingService.logInfo("downloadAttachment: desktop remote attachment fallback interrupted. id=" + attachmentId);
			return org.springframework.http.ResponseEntity.status(HttpStatus.BAD_GATEWAY)
					.body(new ApiErrorResponse(false, "Remote attachment interrupted", "ERR_REMOTE_ATTACHMENT"));
		} catch (Exception e) {
			loggingService.logInfo("downloadAttachment: desktop remote attachment fallback unavailable. id=" + attachmentId
					+ " cause=" + e.getClass().getSimpleName());
			// The exception's simple class name is logged; which failures become a response is
			// left to desktopRemoteFailureResponse.
			return desktopRemoteFailureResponse(e, attachmentId);
		}
	}

	/**
	 * Maps a timeout or refused connection to the remote server to 504;
	 * any other failure gives null so the caller falls through.
	 */
	static ResponseEntity<?> desktopRemoteFailureResponse(Exception failure, UUID attachmentId) {
		// HttpConnectTimeoutException is a subclass of HttpTimeoutException, so connect timeouts
		// also map to 504.
		if (failure instanceof java.net.http.HttpTimeoutException
				|| failure instanceof java.net.ConnectException) {
			return org.springframework.http.ResponseEntity.status(HttpStatus.GATEWAY_TIMEOUT)
					.body(new ApiErrorResponse(false,
							"Remote server did not answer in time for attachment " + attachmentId,
							"ERR_REMOTE_CONTENT_TIMEOUT"));
		}
		return null;
	}

	private static void copyResponseHeader(HttpResponse<?> remote, HttpHeaders responseHeaders, String headerName) {
		remote.headers().firstValue(headerName).ifPresent(value -> responseHeaders.set(headerName, value));
	}

	private static void closeQuietly(InputStream inputStream) {
		if (inputStream == null) {
			return;
		}
		// Closing the unread remote body lets the client release the connection; close errors are
		// ignored because the answer no longer depends on this stream.
		try {
			inputStream.close();
		} catch (IOException ignored) {
		}
	}

	private static boolean isAllowedDesktopRemoteAttachmentFallback(MediaType contentType) {
		if (contentType == null) {
			return false;
		}
		String type = contentType.getType();
		if ("image".equalsIgnoreCase(type)) {
			return true;
		}
		if ("video".equalsIgnoreCase(type)) {
			return true;
		}
		if ("audio".equalsIgnoreCase(type)) {
			return true;
		}
		// For other types the whole value, parameters included, is compared, so only the listed
		// bare types and any subtype starting with "vnd.openxmlformats-officedocument." pass, e.g.
		// application/vnd.openxmlformats-officedocument.wordprocessingml.document.
		String value = contentType.toString().toLowerCase(Locale.ROOT);
		return value.equals("application/octet-stream")
				|| value.equals("application/pdf")
				|| value.equals("application/msword")
				|| value.equals("application/vnd.ms-excel")
				|| value.equals("application/vnd.ms-powerpoint")
				|| value.startsWith("application/vnd.openxmlformats-officedocument.");
	}

	private UUID resolveDesktopUserId(jakarta.servlet.http.HttpServletRequest request) {
		// Reads only the Spring Security context and ignores the request; any failure, or a
		// principal of another type, gives null.
		try {
			org.springframework.security.core.Authentication auth =
					org.springframework.security.core.context.SecurityContextHolder.getContext().getAuthentication();
			if (auth == null || !(auth.getPrincipal() instanceof com.eldanix.security.UserPrincipal up)) {
				return null;
			}
			return up.getId();
		} catch (Exception e) {
			return null;
		}
	}

	private ResponseEntity<?> serveFileBytes(UUID attachmentId) throws IOException {
		Attachment attachment = attachmentService.findAttachmentById(attachmentId)
				.orElseThrow(() -> new java.util.NoSuchElementException("Attachment not found"));

		Optional<StreamedContent> contentOpt = attachmentService.openAttachmentContentStream(attachmentId, false);
		if (contentOpt.isEmpty()) {
			if (tryDownloadAttachmentToDesktopCache(attachmentId, attachment)) {
				contentOpt = attachmentService.openAttachmentContentStream(attachmentId, false);
			}
		}

		StreamedContent content = contentOpt.orElseThrow(() -> new IllegalStateException("Attachment content not available for id=" + attachmentId));

		String contentType = Optional.ofNullable(attachment.getContentType())
				.filter(s -> !s.isBlank()).orElse(MediaType.APPLICATION_OCTET_STREAM_VALUE);

		String originalFileName = Optional.ofNullable(attachment.getOriginalFileName())
				.filter(s -> !s.isBlank()).orElseGet(() -> Optional.ofNullable(attachment.getFileName()).orElse("file"));

		ContentDisposition contentDisposition = ContentDisposition.attachment()
				.filename(originalFileName, StandardCharsets.UTF_8)
				.build();

		InputStreamResource resource = new InputStreamResource(content.stream()) {
			@Override
			public long contentLength() {
				return content.contentLength();
			}
		};

		ResponseEntity.BodyBuilder builder = ResponseEntity.ok()
				.contentType(safeMediaType(contentType))
				.header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString());

		if (content.contentLength() >= 0) {
			builder.contentLength(content.contentLength());
		}

		return builder.body(resource);
	}

	/* ---------- Delete ---------- */
	@PreAuthorize("isAuthenticated()")
	@DeleteMapping("/{attachmentId}")
	@Operation(
			summary = "Delete an attachment",
			description = "Logically marks the attachment as deleted and removes the physical file from local or S3."
	)
	public ResponseEntity<Object> deleteAttachment(
			@PathVariable UUID attachmentId,
			@RequestParam(value = "deviceId", required = false) String deviceId,
			@RequestParam(value = "ispermanent", required = false, defaultValue = "false") boolean isPermanent,
			@RequestParam(value = "permanent", required = false, defaultValue = "false") boolean permanent,
			@CurrentUser UserPrincipal currentUser
	) {
		// The device id is resolved and logged before the try, together with the user and
		// attachment ids.
		UUID devId = resolveDeviceId(deviceId);
		loggingService.logInfo("Attempting to delete attachment: userId=" + currentUser.getId() + ", attachmentId=" + attachmentId + ", deviceId=" + devId);
		try {
			// Either flag, ispermanent or permanent, selects permanentlyDeleteAttachment;
			// deleteAttachment runs only when both are false.
			if (!isPermanent && !permanent) {
				attachmentService.deleteAttachment(attachmentId, currentUser.getId(), devId);
			} else {
				attachmentService.permanentlyDeleteAttachment(attachmentId, currentUser.getId(), devId);
			}
			loggingService.logInfo("Attachment deleted successfully: attachmentId=" + attachmentId);
			return ResponseEntity.noContent().build(); // 204
		} catch (SecurityException e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
					new ApiErrorResponse(false, "Access denied", "ERR_NO_PERMISSION")
			);
		} catch (IllegalArgumentException e) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
					new ApiErrorResponse(false, "Attachment not found", "ERR_ATTACHMENT_NOT_FOUND")
			);
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
					new ApiErrorResponse(false, "Error delete an attachment ", "ERR03")
			);
		}
	}


	@PostMapping("/{attachmentId}/restore")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Restore a deleted attachment")
	public ResponseEntity<Object> restoreAttachment(
			@PathVariable UUID attachmentId,
			@RequestParam(value = "deviceId", required = false) String deviceId,
			@CurrentUser UserPrincipal currentUser
	) {
		UUID devId = resolveDeviceId(deviceId);
		try {
			// not-visible folds to the same 404 as deleted-and-missing
			if (!attachmentService.canRestoreAttachment(attachmentId, currentUser.getId())) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
						new ApiErrorResponse(false, "Attachment not found", "ERR_ATTACHMENT_NOT_FOUND")
				);
			}
			// restoreAttachment can still fail after the check: a name clash gives 409, missing
			// trash bytes 410 Gone, storage IO errors 500 ERR_STORAGE_IO.
			attachmentService.restoreAttachment(attachmentId, currentUser.getId(), devId);
			return ResponseEntity.noContent().build();
		} catch (AttachmentService.RestoreConflictException e) {
			// a live file occupies the name: 409 with its own code
			loggingService.logInfo("restoreAttachment: live file in the way id=" + attachmentId);
			return ResponseEntity.status(HttpStatus.CONFLICT).body(
					new ApiErrorResponse(false, "A live file already occupies this name", "ERR_RESTORE_CONFLICT")
			);
		} catch (NoSuchElementException e) {
			loggingService.logInfo("restoreAttachment: not found id=" + attachmentId);
			return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
					new ApiErrorResponse(false, "Attachment not found", "ERR_ATTACHMENT_NOT_FOUND")
			);
		} catch (TrashObjectNotFoundException e) {
			// the trash bytes are gone
			loggingService.logInfo("restoreAttachment: trash object missing id=" + attachmentId
					+ " identifier=" + e.getIdentifier());
			return ResponseEntity.status(HttpStatus.GONE).body(
					new ApiErrorResponse(false, "File bytes are no longer available in trash", "ERR_TRASH_OBJECT_MISSING")
			);
		} catch (java.io.IOException e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
					new ApiErrorResponse(false, "Storage error restoring attachment", "ERR_STORAGE_IO")
			);
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
					new ApiErrorResponse(false, "Error restoring attachment", "ERR03")
			);
		}
	}

	/* ---------- ListByParent ---------- */
	@PreAuthorize("isAuthenticated()")
	@GetMapping("/by-parent")
	@Operation(summary = "List attachments by parent", description = "Retrieves all attachments from the DB for a given parent entity.")
	public ResponseEntity<Object> listAttachmentsByParent(
			@RequestParam String parentId,
			@RequestParam String parentType,
			@CurrentUser UserPrincipal currentUser
	) {
		// The global limiter is consulted before the per-user one; either answers 429 ERR888
		// before the parent id is parsed.
		if (ATTACHMENTS_BY_PARENT_GLOBAL_LIMITER.isRateLimited("global")) {
			loggingService.logInfo("attachments/by-parent globally throttled");
			return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
					.body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
		}
		if (ATTACHMENTS_BY_PARENT_USER_LIMITER.isRateLimited(currentUser.getId().toString())) {
			loggingService.logInfo("attachments/by-parent throttled: userId=" + currentUser.getId());
			return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
					.body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
		}
		loggingService.logInfo("Listing attachments by parent: userId=" + currentUser.getId() + ", parentId=" + parentId + ", parentType=" + parentType);
		try {
			// The service filters to what the caller may see; the list is returned as raw
			// Attachment entities.
			List<Attachment> attachments = attachmentService.listByParentVisibleToUser(UUID.fromString(parentId), parentType, currentUser.getId());
			return ResponseEntity.ok(attachments);
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
					new ApiErrorResponse(false, "Error retrieves all attachments ", "ERR03")
			);
		}
	}

	/* ====================  Helpers  ==================== */

	private void assignDefaultAccess(Attachment savedAttachment, UUID userId, UUID devId) {
		loggingService.logInfo("Assigning default access: attachmentId=" + savedAttachment.getId() + ", userId=" + userId + ", deviceId=" + devId);
		// Gives the user the mO role and a private EDIT permission with the NONE access method on
		// the attachment, both tagged with the device id; initAttachment, uploadAttachment,
		// duplicateAttachment and fillDocxPlaceholders call it.
		accessManager.createRole(savedAttachment.getId(), userId, null, RoleType.mO, devId);
		List<AccessMethod> chain = new ArrayList<>();
		chain.add(AccessMethod.NONE);
		accessManager.createPermission(savedAttachment.getId(), userId, null,
				AccessRight.EDIT, AccessType.PRIVATE, chain, devId);
	}

	@PatchMapping("/{attachmentId}/rename")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Rename an attachment",
			description = "Changes the originalFileName while keeping the physical file intact.")
	public ResponseEntity<Object> renameAttachment(
			@PathVariable UUID attachmentId,
			@RequestParam("newName") String newName,
			@RequestParam(value = "deviceId", required = false) String deviceId,
			@CurrentUser UserPrincipal currentUser
	) {
		UUID devId = resolveDeviceId(deviceId);
		loggingService.logInfo("Rename attachment: userId=" + currentUser.getId()
				+ ", attachmentId=" + attachmentId
				+ ", newName=" + newName
				+ ", deviceId=" + devId);
		try {
			// Edit rights are checked here by id before the rename; a SecurityException thrown by
			// the service also answers 403.
			boolean canEdit = attachmentService.canEditAttachment(attachmentId, currentUser.getId());
			if (!canEdit) {
				return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
						new ApiErrorResponse(false, "Access denied", "ERR403")
				);
			}
			Attachment updated = attachmentService.renameAttachment(attachmentId, newName, currentUser.getId(), devId);
			return ResponseEntity.ok(updated);
		} catch (SecurityException e) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
					new ApiErrorResponse(false, "Access denied", "ERR403")
			);
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
					new ApiErrorResponse(false, "Error renaming attachment", "ERR03")
			);
		}
	}

	@PatchMapping("/{attachmentId}/move")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Move an attachment",
			description = "Changes attachment parentId/parentType without moving file bytes.")
	public ResponseEntity<Object> moveAttachment(
			@PathVariable UUID attachmentId,
			@Valid @RequestBody MoveRequest request,
			@RequestParam(value = "deviceId", required = false) String deviceId,
			@CurrentUser UserPrincipal currentUser
	) {
		try {
			UUID devId = resolveDeviceId(deviceId);
			loggingService.logInfo("Move attachment: userId=" + currentUser.getId()
					+ ", attachmentId=" + attachmentId
					+ ", parentId=" + request.getParentId()
					+ ", parentType=" + request.getParentType()
					+ ", deviceId=" + devId);

			// An unparsable target parent id throws IllegalArgumentException and answers 400; the
			// service's not-found, security and state exceptions map to 404 ERR42, 403 and 409.
			Attachment updated = attachmentService.moveAttachment(
					attachmentId,
					UUID.fromString(request.getParentId()),
					request.getParentType(),
					currentUser.getId(),
					devId
			);
			// The answer is the item response as the caller sees it, not the raw entity.
			AttachmentItemResponse response = attachmentService.mapToAttachmentItemResponse(updated, currentUser.getId());
			return ResponseEntity.ok(response);
		} catch (NoSuchElementException e) {
			loggingService.logInfo("Attachment move target not found: " + e.getMessage());
			return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
					new ApiErrorResponse(false, e.getMessage(), "ERR42")
			);
		} catch (SecurityException e) {
			loggingService.logInfo("Attachment move access denied: " + e.getMessage());
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
					new ApiErrorResponse(false, e.getMessage(), "ERR403")
			);
		} catch (IllegalArgumentException e) {
			loggingService.logInfo("Invalid attachment move request: " + e.getMessage());
			return ResponseEntity.badRequest().body(
					new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST")
			);
		} catch (IllegalStateException e) {
			loggingService.logInfo("Attachment move conflict: " + e.getMessage());
			return ResponseEntity.status(HttpStatus.CONFLICT).body(
					new ApiErrorResponse(false, e.getMessage(), "ERR_CONFLICT")
			);
		} catch (Exception e) {
			// a write conflict with a concurrent change answers 409, not 500
			if (WriteConflicts.isWriteConflict(e)) {
				loggingService.logInfo("Attachment move raced with another change: id="
						+ attachmentId + " — " + e.getMessage());
				return ResponseEntity.status(HttpStatus.CONFLICT).body(
						new ApiErrorResponse(false, "The file changed while it was being moved — refresh and try again", "ERR_CONFLICT")
				);
			}
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
					new ApiErrorResponse(false, "Error moving attachment", "ERR03")
			);
		}
	}

	@PostMapping("/{attachmentId}/copy")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Copy an attachment onto a page",
			description = "Clones the attachment (new id, own file bytes, own permissions) parented to the "
					+ "given page. The editor calls this when page content is pasted, so two pages never share "
					+ "one attachment id (deleting the image on one page then can't break another). If the "
					+ "attachment already belongs to the page it is returned unchanged.")
	public ResponseEntity<Object> copyAttachment(
			@PathVariable UUID attachmentId,
			@RequestParam("pageId") UUID pageId,
			@RequestParam(value = "deviceId", required = false) String deviceId,
			@CurrentUser UserPrincipal currentUser
	) {
		try {
			UUID devId = resolveDeviceId(deviceId);
			loggingService.logInfo("Copy attachment: userId=" + currentUser.getId()
					+ ", attachmentId=" + attachmentId
					+ ", pageId=" + pageId
					+ ", deviceId=" + devId);
			// Both a new copy and an attachment that already belongs to the page come back as the
			// caller's item view with 200.
			Attachment copy = attachmentService.copyAttachmentToPage(
					attachmentId, pageId, currentUser.getId(), devId);
			AttachmentItemResponse response = attachmentService.mapToAttachmentItemResponse(copy, currentUser.getId());
			return ResponseEntity.ok(response);
		} catch (NoSuchElementException e) {
			loggingService.logInfo("Attachment copy source not found: " + e.getMessage());
			return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
					new ApiErrorResponse(false, e.getMessage(), "ERR42")
			);
		} catch (SecurityException e) {
			loggingService.logInfo("Attachment copy access denied: " + e.getMessage());
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
					new ApiErrorResponse(false, e.getMessage(), "ERR403")
			);
		} catch (IllegalArgumentException e) {
			loggingService.logInfo("Invalid attachment copy request: " + e.getMessage());
			return ResponseEntity.badRequest().body(
					new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST")
			);
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
					new ApiErrorResponse(false, "Error copying attachment", "ERR03")
			);
		}
	}

	/* ---------- VOD ---------- */
	@GetMapping("/{attachmentId}/vod")
	public ResponseEntity<?> getVod(
			@PathVariable UUID attachmentId,
			@RequestParam(value = "pin", required = false) String pinParam,
			@RequestParam(value = "otp", required = false) String otpParam,
			@RequestHeader(value = "Authorization", required = false) String authorizationHeader,
			jakarta.servlet.http.HttpServletRequest request) {
		Optional<Attachment> attOpt = attachmentService.findAttachmentById(attachmentId);
		// Trashed attachments are treated like unknown ones; on desktop the remote server may
		// still answer, otherwise a bare 404 with no body.
		if (attOpt.isEmpty() || attOpt.get().isDeleted()) {
			ResponseEntity<?> desktopFallback = tryProxyDesktopVod(attachmentId);
			if (desktopFallback != null) return desktopFallback;
			return ResponseEntity.notFound().build();
		}
		Attachment att = attOpt.get();
		// Access is own view rights or satisfied share rules; failure answers 403, and a throttled
		// PIN gets no 429 here.
		if (!canViewAttachment(att, authorizationHeader, request, pinParam, otpParam)) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN)
					.body(new ApiErrorResponse(false, "Access denied", "ERR403"));
		}
		// A local not-ready result asks the remote server on desktop; without an answer the 200
		// response says ready false with a null url.
		boolean ready = isVodReady(attachmentId);
		if (!ready) {
			ResponseEntity<?> desktopFallback = tryProxyDesktopVod(attachmentId);
			if (desktopFallback != null) return desktopFallback;
		}
		// A HashMap is used because the url can be null, which Map.of would reject with
		// NullPointerException.
		Map<String, Object> resp = new HashMap<>();
		resp.put("ready", ready);
		// Example: a ready video gives {"ready": true, "url": "/v1/vod/<id>/master.m3u8"}.
		resp.put("url", ready ? ("/v1/vod/" + attachmentId + "/master.m3u8") : null);
		return ResponseEntity.ok(resp);
	}

	private ResponseEntity<?> tryProxyDesktopVod(UUID attachmentId) {
		if (!profileChecker.isDesktop() || attachmentId == null) return null;

		// Takes no request, so it uses the first authenticated account in the repository rather
		// than the caller's own.
		AuthData authData = resolveFirstAuthenticatedAuthData();
		if (authData == null) return null;

		String serverUrl = authData.getServerUrl();
		String token = authData.getToken();
		if (serverUrl == null || serverUrl.isBlank() || token == null || token.isBlank()) return null;

		try {
			// Every trailing slash is trimmed first, so a server URL ending in "//" loses both
			// before the path segments are added.
			String normalizedServerUrl = normalizeUrl(serverUrl);
			URI uri = UriComponentsBuilder.fromUriString(normalizedServerUrl)
					.pathSegment("v1", "attachments", attachmentId.toString(), "vod")
					.build()
					.toUri();
			HttpRequest remoteRequest = HttpRequest.newBuilder(uri)
					.timeout(Duration.ofSeconds(15))
					.header(HttpHeaders.AUTHORIZATION, "Bearer " + token)
					.header(HttpHeaders.ACCEPT, "application/json")
					.GET()
					.build();
			HttpResponse<String> remote = desktopRemoteAttachmentHttpClient.send(remoteRequest,
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// A remote 404 means no answer; other non-2xx statuses come back with ERR_REMOTE_VOD
			// and the remote status; a 2xx body is parsed as a JSON object and returned as is,
			// remote url included.
			if (remote.statusCode() == HttpStatus.NOT_FOUND.value()) return null;
			if (remote.statusCode() < 200 || remote.statusCode() >= 300) {
				return org.springframework.http.ResponseEntity.status(remote.statusCode())
						.body(new ApiErrorResponse(false, "Remote VOD is unavailable", "ERR_REMOTE_VOD"));
			}
			Map<String, Object> payload = new ObjectMapper().readValue(remote.body(), Map.class);
			loggingService.logInfo("getVod: desktop proxied VOD metadata from remote. id="
					+ attachmentId + " server=" + normalizedServerUrl);
			return ResponseEntity.ok(payload);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return org.springframework.http.ResponseEntity.status(HttpStatus.BAD_GATEWAY)
					.body(new ApiErrorResponse(false, "Remote VOD interrupted", "ERR_REMOTE_VOD"));
		} catch (Exception e) {
			// Unlike the content proxy, timeouts and parse errors here give null, so the local 404
			// or ready=false answer is used.
			loggingService.logInfo("getVod: desktop remote VOD fallback unavailable. id=" + attachmentId);
			return null;
		}
	}

	private boolean isVodReady(UUID attachmentId) {
		// The local output directory is checked first; only when master.m3u8 is absent is shared
		// storage probed, and a probe failure is logged and counted as not ready.
		java.nio.file.Path master = vodPathHelper.outDir(attachmentId).resolve("master.m3u8");
		if (Files.exists(master)) return true;
		try {
			return vodSharedStorage.probeReady(attachmentId).ready();
		} catch (Exception e) {
			loggingService.logException(e);
			return false;
		}
	}

	private boolean canViewAttachment(Attachment att, String authorizationHeader,
			HttpServletRequest request, String pinParam, String otpParam) {
		// Same order as the download endpoints, own rights first and then share-link rules; public
		// pages are not considered.
		UUID userId = authenticatedUserId(authorizationHeader, request);
		if (userId != null && hasViewAccessToAttachment(att, userId)) return true;
		return attachmentService.isPublicAccessSatisfied(
				attachmentService.resolvePublicAccess(att), pinParam, otpParam);
	}

	private UUID authenticatedUserId(String authorizationHeader, HttpServletRequest request) {
		// Order: an authenticated, enabled UserPrincipal in the security context; else a valid JWT
		// from the Authorization header, or from the accessToken cookie when the header carries no
		// bearer token; else, on desktop, the security-context principal again without the enabled
		// check.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null
				&& authentication.isAuthenticated()
				&& authentication.getPrincipal() instanceof UserPrincipal principal
				&& principal.isEnabled()) {
			return principal.getId();
		}

		String token = extractBearerToken(authorizationHeader);
		if (token == null) token = getTokenFromCookie(request, "accessToken");
		// An invalid header token does not lead to a cookie lookup; a failed validation goes
		// straight to the desktop step or to null.
		if (token != null && tokenProvider.validateToken(token)) {
			return tokenProvider.getUserIdFromJWT(token);
		}
		if (profileChecker.isDesktop()) {
			return resolveDesktopUserId(request);
		}
		return null;
	}

	private boolean hasViewAccessToAttachment(
			Attachment att,
			UUID userId
	) {
		// All download, thumbnail and VOD paths use this content-level check, not
		// canViewAttachment.
		return attachmentService.canViewAttachmentContent(att, userId);
	}

	@PreAuthorize("isAuthenticated()")
	@GetMapping("/{attachmentId}/content/status")
	public ResponseEntity<Object> getAttachmentContentStatus(
			@PathVariable UUID attachmentId,
			@CurrentUser UserPrincipal currentUser
	) {

		UUID userId = currentUser.getId();

		// ACL: user must be allowed to edit content
		if (!canEditAttachmentContent(attachmentId, userId)) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN)
					.body(new ApiErrorResponse(false, "No permission to view upload status", "ERR403"));
		}

		try {
			AttachmentContentStatusDTO status = attachmentContentSyncService.getStatus(attachmentId);
			// The header mirrors status.nextOffset, the same value the chunk PUT returns after an
			// accepted chunk; no-store stops caches from keeping it.
			return ResponseEntity.ok()
					.cacheControl(CacheControl.noStore())
					.header("Upload-Offset", Long.toString(status.getNextOffset()))
					.body(status);
		} catch (NoSuchElementException e) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Attachment not found", "Attachment not found"));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Failed to get attachment content status", "Failed to get attachment content status"));
		}
	}

	/**
	 * PUT /v1/attachments/{id}/content
	 * Supports:
	 *  - Chunked upload with Content-Range: bytes start-end/total
	 *  - Simple full-body replace when no Content-Range is present
	 *
	 * Accepts a binary stream.
	 */
	@PreAuthorize("isAuthenticated()")
	@PutMapping(value = "/{attachmentId}/content", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
	public ResponseEntity<Object> uploadAttachmentContentChunk(
			@PathVariable UUID attachmentId,
			@RequestHeader(value = HttpHeaders.CONTENT_RANGE, required = false) String contentRangeHeader,
			@RequestHeader(value = HttpHeaders.CONTENT_TYPE, required = false) String contentTypeHeader,
			@RequestParam(value = "deviceId", required = false) String deviceId,
			HttpServletRequest request,
			@CurrentUser UserPrincipal currentUser
	) {

		UUID userId = currentUser.getId();

		UUID devId = resolveDeviceId(deviceId);

		// Permission is checked before the body is read, so a refused caller gets 403 and no bytes
		// are consumed.
		if (!canEditAttachmentContent(attachmentId, userId)) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN)
					.body(new ApiErrorResponse(false, "No permission to upload attachment content", "No permission to upload attachment content"));
		}

		// With a Content-Range the body is appended as a chunk.
		boolean hasRange = contentRangeHeader != null && !contentRangeHeader.isBlank();
		if (hasRange) {
			ContentRange range;
			try {
				// A malformed header answers 400 before the body stream is opened. The header has
				// the form "bytes start-end/total", e.g. "bytes 0-1048575/5242880" for the first
				// MiB of a 5 MiB file.
				range = ContentRange.parse(contentRangeHeader);
			} catch (IllegalArgumentException e) {
				return ResponseEntity.badRequest()
						.body(new ApiErrorResponse(false, "Invalid Content-Range: " + e.getMessage(), "Invalid Content-Range"));
			}

			try (InputStream in = request.getInputStream()) {
				// The service reads the chunk from the request stream; try-with-resources closes
				// it whatever the outcome.
				AttachmentContentStatusDTO status = attachmentContentSyncService.appendChunk(attachmentId, range, in, userId, devId);
				// A non-null expectedOffset answers 409 and puts that offset, instead of
				// nextOffset, into Upload-Offset.
				if (status.getExpectedOffset() != null) {
					return ResponseEntity.status(HttpStatus.CONFLICT)
							.header("Upload-Offset", Long.toString(status.getExpectedOffset()))
							.body(status);
				}
				// A DELETED state also answers 409, with the status body and no Upload-Offset.
				if (status.getState() == AttachmentContentStatusDTO.State.DELETED) {
					return ResponseEntity.status(HttpStatus.CONFLICT).body(status);
				}
				return ResponseEntity.ok()
						.header("Upload-Offset", Long.toString(status.getNextOffset()))
						.body(status);
			} catch (NoSuchElementException e) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ApiErrorResponse(false, "Attachment not found", "Attachment not found"));
			} catch (IOException e) {
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
						.body(new ApiErrorResponse(false, "I/O error while uploading chunk", "I/O error while uploading chunk"));
			} catch (com.eldanix.exception.StorageLimitExceededException e) {
				loggingService.logException(e);
				return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
						.body(new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e)));
			} catch (Exception e) {
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
						.body(new ApiErrorResponse(false, "Failed to upload attachment content", "Failed to upload attachment content"));
			}
		}

		// Simple replace (non-chunked).
		try (InputStream in = request.getInputStream()) {
			// Without Content-Range the whole body is buffered in memory and replaces the content
			// in one step; the request's Content-Type header becomes the stored type.
			byte[] bytes = in.readAllBytes(); // For very large files, prefer extending the service to accept streams.
			Attachment updated = attachmentService.replaceAttachmentContent(
					attachmentId, bytes, contentTypeHeader, userId, devId);
			if (objectContextHooks != null) {
				// Here the hook gets the updated entity, unlike replaceAttachment, which passes
				// the one loaded before the replace.
				objectContextHooks.actedOnAttachment(userId, updated, "edit");
			}
			return ResponseEntity.ok(updated);
		} catch (NoSuchElementException e) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Attachment not found", "Attachment not found"));
		} catch (IllegalStateException e) {
			return ResponseEntity.status(HttpStatus.CONFLICT)
					.body(new ApiErrorResponse(false, e.getMessage(), "Attachment deleted"));
		} catch (IllegalArgumentException e) {
			return ResponseEntity.badRequest()
					.body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
		} catch (com.eldanix.exception.StorageLimitExceededException e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
					.body(new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e)));
		} catch (IOException e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "I/O error while replacing content", "I/O error while replacing content"));
		} catch (Exception e) {
			loggingService.logException(e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Failed to replace attachment content", "Failed to replace attachment content"));
		}
	}

	/**
	 * DELETE /v1/attachments/{id}/content
	 * Discards an unfinished chunked upload and returns the resulting status.
	 */
	@PreAuthorize("isAuthenticated()")
	@DeleteMapping("/{attachmentId}/content")
	public ResponseEntity<Object> discardAttachmentContentUpload(
			@PathVariable UUID attachmentId,
			@CurrentUser UserPrincipal currentUser
	) {
		UUID userId = currentUser.getId();
		if (!canEditAttachmentContent(attachmentId, userId)) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN)
					.body(new ApiErrorResponse(false, "No permission to discard upload", "No permission to discard upload"));
		}
		try {
			// Discard, then re-read, so the response shows the state after the partial upload was
			// dropped; an unknown id in either call answers 404.
			attachmentContentSyncService.discardUpload(attachmentId);
			AttachmentContentStatusDTO status = attachmentContentSyncService.getStatus(attachmentId);
			return ResponseEntity.ok(status);
		} catch (NoSuchElementException e) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ApiErrorResponse(false, "Attachment not found", "Attachment not found"));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "Failed to discard upload", "Failed to discard upload"));
		}
	}

	/**
	 * Checks if user can edit attachment content.
	 */
	private boolean canEditAttachmentContent(UUID attachmentId, UUID userId) {
		// Null ids are refused at once.
		if (attachmentId == null || userId == null) return false;

		String uid = userId.toString();

		try {
			// Direct EDIT permission on the attachment itself?
			if (accessManager.hasPermission(uid, attachmentId, AccessRight.EDIT)) {
				return true;
			}
		} catch (Exception e) {
			// A failing permission lookup is logged and treated as no direct right, so the parent
			// check still runs.
			loggingService.logException(e);
		}

		// Otherwise fall back to EDIT permission on its real parent (page/db/etc).
		Optional<Attachment> attOpt = attachmentService.findAttachmentById(attachmentId);
		// The direct EDIT check does not look at the deleted flag, but the parent fallback refuses
		// unknown and trashed attachments.
		if (attOpt.isEmpty() || attOpt.get().isDeleted()) return false;

		// An empty result from resolveRealParentForAttachment gives false; otherwise EDIT on that
		// parent's id decides.
		return attachmentService.resolveRealParentForAttachment(attOpt.get())
				.map(parent -> accessManager.hasPermission(uid, parent.getId(), AccessRight.EDIT))
				.orElse(false);
	}


	private boolean tryDownloadAttachmentToDesktopCache(UUID attachmentId, Attachment attachment) {
		// Returns true only when downloadNow reports success; callers then reopen the stream, so
		// false keeps their original miss. Trashed attachments and non-desktop profiles are never
		// fetched.
		if (!profileChecker.isDesktop()) return false;
		if (attachmentId == null || attachment == null) return false;
		if (attachment.isDeleted()) return false;

		DesktopAttachmentDownloadService downloadService = desktopAttachmentDownloadServiceProvider.getIfAvailable();
		if (downloadService == null) return false;

		String serverUrl = resolveFirstAuthenticatedServerUrl();
		if (serverUrl == null) {
			loggingService.logInfo("downloadAttachment: desktop cache-miss, but no authenticated server found. id=" + attachmentId);
			return false;
		}

		// A null or blank fileName falls back to the attachment id as the local file name.
		String fileName = (attachment.getFileName() != null && !attachment.getFileName().isBlank())
				? attachment.getFileName()
				: attachmentId.toString();

		loggingService.logInfo("downloadAttachment: desktop cache-miss; downloading from remote. id="
				+ attachmentId + " server=" + serverUrl + " file=" + fileName);
		return downloadService.downloadNow(serverUrl, attachmentId, fileName);
	}

	private String resolveFirstAuthenticatedServerUrl() {
		AuthData authData = resolveFirstAuthenticatedAuthData();
		return authData == null ? null : authData.getServerUrl();
	}

	private static String normalizeUrl(String url) {
		// Null becomes "", and every trailing slash is removed, not just one.
		if (url == null) return "";
		String out = url.trim();
		while (out.endsWith("/")) {
			out = out.substring(0, out.length() - 1);
		}
		return out;
	}

	private AuthData resolveFirstAuthenticatedAuthData() {
		// Picks the first row, in findAll order, that is authenticated and has a non-blank token
		// and server URL; with no repository bean or no such row the result is null.
		com.eldanix.desktop.model.AuthDataRepository authRepo = authDataRepositoryProvider.getIfAvailable();
		if (authRepo == null) return null;

		// First authenticated row that has a token and a server URL.
		return authRepo.findAll().stream()
				.filter(java.util.Objects::nonNull)
				.filter(a -> a.isAuthenticated() && a.getToken() != null && !a.getToken().isBlank())
				.filter(a -> a.getServerUrl() != null && !a.getServerUrl().isBlank())
				.findFirst()
				.orElse(null);
	}

	/**
	 * Soft connectivity signal for the desktop "error + offline" state: true when
	 * the local network is down OR the authenticated server is unreachable. On
	 * non-desktop profiles, or when offline state cannot be determined, it
	 * returns false so callers keep returning an accurate error/status.
	 */
	private boolean isDesktopOffline() {
		if (!profileChecker.isDesktop()) return false;
		try {
			com.eldanix.desktop.sync.DesktopConnectivityMonitor monitor =
					desktopConnectivityMonitorProvider.getIfAvailable();
			if (monitor == null) return false;
			// A local network that is down is enough; the server is checked only when the network
			// is up and an account exists.
			if (!monitor.isLocalNetworkUp()) return true;
			AuthData auth = resolveFirstAuthenticatedAuthData();
			if (auth == null) return false;
			// A null reachability result counts as online; only an explicit false means offline.
			Boolean reachable = monitor.isServerReachable(auth.getServerUrl());
			return Boolean.FALSE.equals(reachable);
		} catch (Exception ignored) {
			return false;
		}
	}

	private ResponseEntity<Object> attachmentContentUnavailableResponse(String message) {
		// Both branches answer 409; only the message and code differ, so clients can tell "not
		// cached while offline" from a plain content-state error.
		if (isDesktopOffline()) {
			return ResponseEntity.status(HttpStatus.CONFLICT)
					.body(new ApiErrorResponse(false, "This file has not been downloaded for offline use yet", "ERR_ATTACHMENT_OFFLINE"));
		}
		return ResponseEntity.status(HttpStatus.CONFLICT)
				.body(new ApiErrorResponse(false, message, "ERR_ATTACHMENT_STATE"));
	}

	private AuthData resolveDesktopAuthenticatedAuthData(jakarta.servlet.http.HttpServletRequest request) {
		// Same filters as the first-row lookup, but only among rows stored for the current
		// security-context user; no user gives null.
		UUID userId = resolveDesktopUserId(request);
		if (userId == null) return null;
		com.eldanix.desktop.model.AuthDataRepository authRepo = authDataRepositoryProvider.getIfAvailable();
		if (authRepo == null) return null;
		return authRepo.findByUserId(userId.toString()).stream()
				.filter(java.util.Objects::nonNull)
				.filter(a -> a.isAuthenticated() && a.getToken() != null && !a.getToken().isBlank())
				.filter(a -> a.getServerUrl() != null && !a.getServerUrl().isBlank())
				.findFirst()
				.orElse(null);
	}

	/**
	 * Applies from sending the request until response headers arrive; once the body streams, the
	 * 30-second idle limit below takes over.
	 */
	private static final Duration DESKTOP_REMOTE_FIRST_BYTE_TIMEOUT = Duration.ofSeconds(15);
	private static final Duration DESKTOP_REMOTE_IDLE_TIMEOUT = Duration.ofSeconds(30);

	/**
	 * One client shared by every proxy call of this controller instance: an 8-second connect
	 * timeout, and redirects followed under the NORMAL policy, which refuses https-to-http
	 * redirects.
	 */
	private final HttpClient desktopRemoteAttachmentHttpClient = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(8))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

}
