/*
 * Serves the REST endpoints under /v1/pages that create, read, update, delete, restore, move,
 * duplicate and PDF-export pages and link UNO collections to them. Most handlers normalise the
 * deviceId, load the page through PageService, check a right with the can helper and write through
 * the project's EntityManager, which also broadcasts change notifications. The single-page read
 * turns the caller's VIEW permissions into exposed and required access methods to gate content
 * behind PIN or OTP. Duplication copies a page subtree with its attachments and owner access, then
 * rewrites attachment ids inside the copied text. Failures become ApiErrorResponse bodies carrying
 * a status and an error code.
 */
package com.eldanix.controller;

import com.eldanix.attention.service.AttentionFactUpsertService;
import com.eldanix.audit.AuditService;
import com.eldanix.channels.ChannelService;
import com.eldanix.desktop.sync.DesktopRemoteFirstPageReadService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.PageDTO;
import com.eldanix.exception.NoAccessException;
import com.eldanix.log.LoggingService;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.metrics.db.DbQueryBudgetExceededException;
import com.eldanix.model.AccessData;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Change;
import com.eldanix.model.NotificationType;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.objectcontext.ObjectContextHooks;
import com.eldanix.payload.request.CreatePageRequest;
import com.eldanix.payload.request.MentionRef;
import com.eldanix.payload.request.UpdatePageRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.PageResponse;
import com.eldanix.payload.response.PageTreeResponse;
import com.eldanix.payload.response.PinThrottleResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.PageRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.MentionProcessorService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.NotificationSseService;
import com.eldanix.service.PagePdfExportService;
import com.eldanix.service.PageService;
import com.eldanix.util.HtmlMarkCleaner;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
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

/**
 * API operations for page creation, editing, deletion, restoration, and duplication.
 */
@RestController
@RequestMapping("/v1/pages")
@Tag(name = "Pages", description = "Endpoints for page management")
public class PageController {

    /**
     * Optional bean: with no ObjectContextHooks in the context this stays null, which is why
     * updatePage checks it for null before reporting the "edit" action.
     */
    @Autowired(required = false)
    ObjectContextHooks objectContextHooks;
    /**
     * Sends mention notifications for createPage and updatePage; the SSE service below is handed
     * to each notifyMention call rather than used directly here.
     */
    @Autowired
    private NotificationService notificationService_notif;
    /**
     * Passed as an argument to notifyMention so the notification service can push the mention over
     * server-sent events.
     */
    @Autowired
    private NotificationSseService notificationSseService_notif;
    @Autowired
    private MentionProcessorService mentionProcessorService;

    /**
     * Shared message for every 404 page body; the error codes that go with it differ per endpoint
     * (ERR59, ERR75, ERR_PAGE_NOT_FOUND).
     */
    private static final String PAGE_NOT_FOUND_MSG = "Page not found";

    /**
     * Source of every permission decision here: single-right checks, full permission lists for the
     * PIN/OTP gate, batch VIEW checks for the tree, and creation of roles and permissions.
     */
    private final AccessManager accessManager;
    /**
     * The project's own repository-layer EntityManager, not the JPA one: it looks up workspace
     * items by id and parent type, creates, updates, deletes and restores them, and emits change
     * notifications.
     */
    private final EntityManager entityManager;
    private final LoggingService loggingService;
    /**
     * Supplies page loading (with or without payload), request-to-entity mapping, response
     * building, PIN/OTP checks and UNO collection operations.
     */
    private final PageService pageService;
    /**
     * Used only by the tree builder, for its per-level query of non-deleted child pages.
     */
    private final PageRepository pageRepository;
    private final DtoMapper dtoMapper;
    private final AttachmentService attachmentService;
    private final AuditService auditService;
    private final DeviceIdResolver deviceIdResolver;
    private final AttentionFactUpsertService attentionFactUpsertService;
    /**
     * Renders a loaded page into PDF bytes for getPageAsPdf.
     */
    private final PagePdfExportService pagePdfExportService;
    /**
     * Looked up lazily with getIfAvailable on each getPageById call, so when no desktop read
     * service bean exists the read simply continues against the local store.
     */
    private final ObjectProvider<DesktopRemoteFirstPageReadService> desktopPageReadProvider;
    /** Флаги «быстрого пути» проверки прав по типам сущностей. */
    @Value("${features.fast-permissions.projects:false}")
    private boolean fastProjectsEnabled;

    /**
     * Default false; when true, can() routes checks on SPRINT items through the fast permission
     * path.
     */
    @Value("${features.fast-permissions.sprints:false}")
    private boolean fastSprintsEnabled;

    /**
     * Default false; when true, can() routes checks on PAGE items through the fast permission
     * path.
     */
    @Value("${features.fast-permissions.pages:false}")
    private boolean fastPagesEnabled;

    /**
     * Optional injection: the provider field itself may be null, and the provided bean may be
     * absent too, so both are checked before use.
     */
    @Autowired(required = false)
    ObjectProvider<ChannelService> channelServiceProvider;

    /**
     * Constructor injection fills the final collaborators; the notification, mention, hooks and
     * channel beans above are field-injected instead.
     */
    public PageController(AccessManager accessManager,
                          EntityManager entityManager,
                          LoggingService loggingService,
                          PageService pageService,
                          PageRepository pageRepository,
                          DtoMapper dtoMapper,
                          AttachmentService attachmentService,
                          AuditService auditService,
                          DeviceIdResolver deviceIdResolver,
                          AttentionFactUpsertService attentionFactUpsertService,
                          PagePdfExportService pagePdfExportService,
                          ObjectProvider<DesktopRemoteFirstPageReadService> desktopPageReadProvider) {
        this.accessManager = accessManager;
        this.entityManager = entityManager;
        this.loggingService = loggingService;
        this.pageService = pageService;
        this.pageRepository = pageRepository;
        this.dtoMapper = dtoMapper;
        this.attachmentService = attachmentService;
        this.auditService = auditService;
        this.deviceIdResolver = deviceIdResolver;
        this.attentionFactUpsertService = attentionFactUpsertService;
        this.pagePdfExportService = pagePdfExportService;
        this.desktopPageReadProvider = desktopPageReadProvider;
    }

    /**
     * Проверка права с учётом type-aware фича-флагов.
     * Если для данного типа сущности включён флаг — используем fast-путь
     * ({@link AccessManager#hasPermissionFast}), иначе — базовый.
     */
    private boolean can(String userId, UUID itemId, AccessRight right) {
        // Resolving the item's parent type costs one lookup per check; the result only selects
        // which AccessManager method answers, never the outcome itself.
        ParentType pt = entityManager.detectParentType(itemId);
        // Example: with only fastPagesEnabled on, a PAGE item uses hasPermissionFast while a
        // PROJECT or SPRINT item, or any other type, uses hasPermission.
        boolean useFast =
                (fastProjectsEnabled && pt == ParentType.PROJECT) ||
                        (fastSprintsEnabled  && pt == ParentType.SPRINT)  ||
                        (fastPagesEnabled    && pt == ParentType.PAGE);

        // Both paths receive the same user id string, item id and right, so callers get a plain
        // yes/no regardless of the path chosen.
        return useFast
                ? accessManager.hasPermissionFast(userId, itemId, right)
                : accessManager.hasPermission(userId, itemId, right);
    }
    /**
     * Builds the union of all access methods across the given permissions; this is what the client
     * is told it may be asked for, not what is actually required.
     */
    private Set<AccessMethod> collectExposedAccessMethods(List<Permission> permissions) {
        // A HashSet, so the order of names later sent to the client is not fixed.
        Set<AccessMethod> methods = new HashSet<>();
        for (Permission permission : permissions) {
            // Permissions without a method chain contribute nothing to the union.
            if (permission.getMethodChain() == null) {
                continue;
            }
            // Null entries inside a chain are skipped so the set never holds null.
            for (AccessMethod method : permission.getMethodChain()) {
                if (method != null) {
                    methods.add(method);
                }
            }
        }
        // NONE is dropped only when some real method exists. Example: chains [NONE] and [PIN, OTP]
        // give {PIN, OTP}; chains [NONE] alone give {NONE}.
        if (methods.contains(AccessMethod.NONE) && methods.size() > 1) {
            methods.remove(AccessMethod.NONE);
        }
        // An empty permission list yields an empty set.
        return methods;
    }

    /**
     * Finds the smallest set of access methods the user must pass, on the basis that satisfying
     * any one permission is enough.
     */
    private Set<AccessMethod> leastRestrictiveRequiredMethods(List<Permission> permissions) {
        // Null means no permission has been examined yet, distinguishing "none seen" from "an
        // empty requirement".
        Set<AccessMethod> required = null;
        for (Permission permission : permissions) {
            List<AccessMethod> chain = permission.getMethodChain();
            // A permission with no chain, an empty chain or a chain of only NONE needs nothing
            // extra, so the whole result short-circuits to empty and no PIN/OTP gate applies.
            if (chain == null || chain.isEmpty() || (chain.size() == 1 && chain.contains(AccessMethod.NONE))) {
                return Collections.emptySet();
            }
            // NONE and null are excluded so only real challenges count toward the size comparison.
            Set<AccessMethod> candidate = new HashSet<>();
            for (AccessMethod method : chain) {
                if (method != null && method != AccessMethod.NONE) {
                    candidate.add(method);
                }
            }
            // Strictly smaller wins, so on a tie the earlier permission's set is kept. Example:
            // [PIN, OTP] then [PIN] gives {PIN}; [PIN] then [OTP] gives {PIN}.
            if (required == null || candidate.size() < required.size()) {
                required = candidate;
            }
        }
        // An empty permission list leaves required null and returns an empty set.
        return required == null ? Collections.emptySet() : required;
    }

    /**
     * Converts enum constants to their names for the response's methodChain field, in the set's
     * iteration order.
     */
    private List<String> toMethodChainStrings(Set<AccessMethod> methods) {
        return methods.stream()
                .map(Enum::name)
                .toList();
    }

    /**
     * Нормализует deviceId через DeviceIdResolver и возвращает его строкой,
     * пригодной для UUID.fromString(deviceId).
     */
    private String ensureDeviceId(String deviceIdCandidate) {
        // Callers pass the returned string straight to UUID.fromString, so a value that is not a
        // UUID surfaces as an IllegalArgumentException in their try blocks.
        return deviceIdResolver.resolveToString(deviceIdCandidate);
    }

    // ---------------------------------------------------------------------
    // 1. Create new page
    // ---------------------------------------------------------------------
    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Create a new page")
    public ResponseEntity<Object> createPage(@RequestBody @Valid CreatePageRequest req,
                                             @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                             @RequestParam(value = "deviceId", required = false) String deviceId) {
        // Everything below runs inside one try so malformed ids become 400 responses and anything
        // else a logged 500.
        try {
            // The deviceId query parameter is optional; the resolver normalises whatever arrives,
            // including null, into the string form used below.
            deviceId = ensureDeviceId(deviceId);
            // An unparseable device id throws IllegalArgumentException and is answered with 400
            // ERR_BAD_REQUEST by the first catch.
            UUID deviceUUID = UUID.fromString(deviceId);

            // Stays null when neither parentId nor workspaceId is supplied, in which case no
            // parent permission is checked here.
            WorkspaceItem parent = null;
            // parentId takes precedence: when it is present, workspaceId is ignored entirely.
            if (req.getParentId() != null && !req.getParentId().isEmpty()) {
                // A malformed parentId also ends in the 400 ERR_BAD_REQUEST handler.
                UUID parentUuid = UUID.fromString(req.getParentId());
                // The parent type must accompany a parent id, since lookups are keyed by both.
                if (req.getParentType() == null) {
                    return ResponseEntity.badRequest().body(
                            new ApiErrorResponse(false, "ParentType is required if parentId is set", "ERR_PARENT_TYPE_MISSING")
                    );
                }
                ParentType pt;
                try {
                    // fromValue is used here; movePage and duplicatePage parse types with valueOf
                    // on the upper-cased string instead, so accepted spellings may differ.
                    pt = ParentType.fromValue(req.getParentType());
                } catch (IllegalArgumentException ex) {
                    return ResponseEntity.badRequest().body(
                            new ApiErrorResponse(false, "Invalid parentType: " + req.getParentType(), "ERR_INVALID_PARENT_TYPE")
                    );
                }

                // The parent must exist under exactly the given type; a right id with the wrong
                // type is reported as not found.
                var parentOpt = entityManager.findWorkspaceItemById(parentUuid, pt);
                if (parentOpt.isEmpty()) {
                    return ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ApiErrorResponse(false, "Parent entity not found", "ERR_PARENT_NOT_FOUND"));
                }
                parent = parentOpt.get();

                // Creating a child requires EDIT on the parent, checked after existence so a
                // missing parent yields 404 rather than 403.
                boolean canEdit = can(currentUser.getId().toString(), parentUuid, AccessRight.EDIT);
                if (!canEdit) {
                    return ResponseEntity.status(HttpStatus.FORBIDDEN)
                            .body(new ApiErrorResponse(false, "No EDIT permission on parent item", "ERR_NO_PERMISSION"));
                }
            } else if (req.getWorkspaceId() != null && !req.getWorkspaceId().isEmpty()) {
                // Fallback placement directly under a workspace when no parent id is given.
                UUID wsId = UUID.fromString(req.getWorkspaceId());
                // The workspace is looked up as a workspace item of type WORKSPACE; absence yields
                // 404 with the id in the message.
                var wsOpt = entityManager.findWorkspaceItemById(wsId, ParentType.WORKSPACE);
                if (wsOpt.isEmpty()) {
                    return ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ApiErrorResponse(false, "Workspace not found: " + wsId, "ERR_WORKSPACE_NOT_FOUND"));
                }
                parent = wsOpt.get();
                // Creating at workspace level requires EDIT on the workspace itself.
                if (!can(currentUser.getId().toString(), wsId, AccessRight.EDIT)) {
                    return ResponseEntity.status(HttpStatus.FORBIDDEN)
                            .body(new ApiErrorResponse(false, "No EDIT permission on workspace", "ERR_NO_PERMISSION"));
                }
            }

            // PageService maps the request fields onto a new, unsaved Page.
            Page newPage = pageService.buildNewPageFromRequest(req);
            // New pages always start private with no public root, whatever the request says.
            newPage.setPublic(false);
            newPage.setPublicRootId(null);
            // Under a public parent the page joins that parent's public tree. Example: parent P
            // with rootId R gives the page rootId R; a parent with no rootId gives the page rootId
            // P's id.
            if (parent != null && parent.isPublic()) {
                newPage.setRootId(parent.getRootId() != null ? parent.getRootId() : parent.getId());
            }
            // PageService sets parent id and type on the entity from the request.
            pageService.setParentForNewPage(req, newPage);

            // One request flag drives both inheritance switches, so roles and access are always
            // inherited together or not at all.
            if (req.isInherit()) {
                newPage.setInheritRoles(true);
                newPage.setInheritAccess(true);
            } else {
                newPage.setInheritRoles(false);
                newPage.setInheritAccess(false);
            }

            // Persists the page under this user and device; later steps must use the returned
            // instance because its id is needed.
            Page savedPage = entityManager.createWorkspaceItem(newPage, currentUser.getId(), deviceUUID);
            // Owner role and EDIT permission can only be created after the save, since they
            // reference the new page id.
            assignDefaultAccess(savedPage, currentUser.getId(), deviceId);

            // Broadcasts a "create" change with the entity's simple class name, display name and
            // root id so listeners can update their views.
            entityManager.notifyAboutWorkspaceItemChange(
                    savedPage.getId(),
                    savedPage.getClass().getSimpleName(),
                    "create",
                    savedPage.getName(),
                    savedPage.getRootId(),
                    currentUser.getId()
            );
            // Logged only after persistence and notification have succeeded.
            loggingService.logInfo("Page created with ID " + savedPage.getId());

            // Mention notifications run after the page exists so the link can carry its id.
            if (req.getMentions() != null && !req.getMentions().isEmpty()) {
                for (MentionRef m : req.getMentions()) {
                    // Null entries and entries without a user id are ignored.
                    if (m == null || m.getUserId() == null) continue;
                    // A user mentioning themselves gets no notification.
                    if (m.getUserId().equals(currentUser.getId())) continue;
                    // Each mention is isolated: any exception is swallowed so one failed
                    // notification neither stops the others nor changes the 201 response.
                    try {
                        // Link is /pages/{id}, plus a fragment made from the anchor UUID with
                        // hyphens removed; a 36-character anchor becomes a 32-character fragment.
                        String link = "/pages/" + savedPage.getId().toString() +
                                (m.getAnchorId() != null ? ("#" + m.getAnchorId().toString().replace("-", "")) : "");
                        java.util.Map<String, String> mParams = null;
                        // The preview is attached as commentPreview only when it has non-blank
                        // text; otherwise null parameters are passed.
                        if (m.getPreview() != null && !m.getPreview().isBlank()) {
                            mParams = java.util.Map.of("commentPreview", m.getPreview());
                        }
                        notificationService_notif.notifyMention(
                                m.getUserId(),
                                currentUser.getId(),
                                NotificationType.MENTION_IN_PAGE,
                                savedPage.getId(),
                                savedPage.getName(),
                                link,
                                notificationSseService_notif,
                                mParams
                        );
                    } catch (Exception ignore) { }
                }
            }

            // The body carries only the new id as a string, under the key id.
            return ResponseEntity.status(HttpStatus.CREATED)
                    .body(Map.of("id", savedPage.getId().toString()));

        } catch (IllegalArgumentException e) {
            // Covers malformed UUIDs and invalid arguments from any step above, echoing the
            // exception message to the client.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                    new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST")
            );
        } catch (Exception e) {
            // Anything else is logged and reported as a generic 500 with code ERR58.
            loggingService.logException(e);
            return internalServerError("An error occurred while creating the page.", "ERR58");
        }
    }

    // ---------------------------------------------------------------------
    // 2. Get page by ID
    // ---------------------------------------------------------------------
    @GetMapping("/{pageId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> getPageById(
            @PathVariable String pageId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "pin", required = false) String pinParam,
            @RequestParam(value = "otp", required = false) String otpParam,
            HttpServletRequest request
    ) {
        try {
            // A malformed pageId throws IllegalArgumentException and is reported as 404 ERR59, the
            // same as a page that does not exist.
            UUID id = UUID.fromString(pageId);

            // When a desktop remote-first read service is present it is asked first, and a
            // response it returns is sent as is; the local checks, audit and channel tracking
            // below then do not run.
            DesktopRemoteFirstPageReadService desktopPageRead = desktopPageReadProvider.getIfAvailable();
            if (desktopPageRead != null) {
                Optional<ResponseEntity<Object>> remoteFirst = desktopPageRead.getPage(id, pinParam, otpParam);
                if (remoteFirst.isPresent()) {
                    return remoteFirst.get();
                }
            }

            // fetch page (with payload)
            Page page = pageService.findPageWithPayloadOrThrow(id);

            // VIEW permissions of the user define the exposed and the required access methods.
            List<Permission> allViewPerms = accessManager.findAllPermissionsForUserExtended(currentUser.getId(), page.getId(), AccessRight.VIEW);
            // No VIEW permission of any kind means 403; the PIN/OTP logic below only applies when
            // at least one exists.
            if (allViewPerms.isEmpty()) {
                return ResponseEntity
                        .status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No access", "ERR403"));
            }

            // The union tells the client every method it might be asked for.
            Set<AccessMethod> unionMethods = collectExposedAccessMethods(allViewPerms);
            // The requirement is the least demanding single permission, because passing any one of
            // them grants VIEW.
            Set<AccessMethod> requiredMethods = leastRestrictiveRequiredMethods(allViewPerms);
            // Computed once and attached to both restricted and full responses.
            List<String> methodChainStrings = toMethodChainStrings(unionMethods);
            // PIN is checked before OTP. Example: required {PIN, OTP} with a correct pin but no
            // otp still ends in the OTP restricted response below.
            if (requiredMethods.contains(AccessMethod.PIN)
                    && !pageService.checkInheritedPin(page, pinParam)) {
                // A wrong or missing PIN first consults the throttle; a positive wait in seconds
                // returns the throttled response instead of the restricted page.
                long retryAfter = pageService.pinThrottleRetryAfterSeconds(page, pinParam);
                if (retryAfter > 0) {
                    return PinThrottleResponse.tooManyAttempts(retryAfter);
                }
                // A failed challenge is still answered with 200 and a restricted response marked
                // "PIN Error", so the client can prompt rather than treat it as an HTTP failure.
                PageResponse restrictedResp = pageService.buildRestrictedPageResponse(page, "PIN Error");
                // The method chain tells the client which challenges to present.
                restrictedResp.setMethodChain(methodChainStrings);
                return ResponseEntity.ok(restrictedResp);
            }

            // OTP check (inherited).
            if (requiredMethods.contains(AccessMethod.OTP)
                    && !pageService.checkInheritedOtp(page, otpParam)) {
                // OTP failures have no throttle step and go straight to a 200 restricted response
                // marked "OTP Error".
                PageResponse restrictedResp =
                        pageService.buildRestrictedPageResponse(page, "OTP Error");
                restrictedResp.setMethodChain(methodChainStrings);
                return ResponseEntity.ok(restrictedResp);
            }

            // populate PageResponse
            pageService.loadExternalContentIfNeeded(page);
            // Content stored outside the row is loaded before the response is built, so the full
            // response carries it.
            PageResponse fullResp = pageService.buildPageResponse(page);
            // The full response also reports the exposed methods so the client knows what protects
            // the page.
            fullResp.setMethodChain(methodChainStrings);

            // --- LAYERS: вычисляем "shared" по AccessData (локальные права item'а) ---
            AccessData data = accessManager.getAccessDataForItem(page.getId(), currentUser.getId());

            // Copied into mutable sets because entries are removed or cleared below; a null set
            // from AccessData becomes empty.
            Set<java.util.UUID> viewUsers = new HashSet<>(Optional.ofNullable(data.getViewUsers()).orElse(Collections.emptySet()));
            // Group viewers are handled the same way as user viewers.
            Set<java.util.UUID> viewGroups = new HashSet<>(Optional.ofNullable(data.getViewGroups()).orElse(Collections.emptySet()));

            // игнорируем запись владельца
            viewUsers.remove(currentUser.getId());

            // Looked up separately from the later channel lookup, with the same double null check
            // on provider and bean.
            ChannelService channelsForShare = channelServiceProvider != null
                    ? channelServiceProvider.getIfAvailable() : null;
            // The conditions short-circuit, so the extra EDIT check only runs for channel post
            // pages.
            if (channelsForShare != null
                    && channelsForShare.isChannelPostPage(page.getId())
                    && !can(currentUser.getId().toString(), page.getId(), AccessRight.EDIT)) {
                // Для поста канала без права EDIT список «Доступ» не раскрываем.
                viewUsers.clear();
                // Clearing both lists also makes isShared false below for these viewers.
                viewGroups.clear();
            }

            // Shared means at least one other user or any group has local view rights on this
            // page.
            boolean isShared = !viewGroups.isEmpty() || !viewUsers.isEmpty();

            // прокидываем массивы UUID в PageResponse как строки
            fullResp.setShared(isShared);
            // UUIDs are sent as strings, in HashSet iteration order.
            fullResp.setSharedWithUser(viewUsers.stream().map(java.util.UUID::toString).toList());
            fullResp.setSharedWithGroup(viewGroups.stream().map(java.util.UUID::toString).toList());

            // --- END LAYERS ---

            // audit
            auditService.logView(currentUser.getId(), id, ParentType.PAGE, null, request);
            // Каналы: фиксируем факт открытия страницы; ошибки игнорируются.
            ChannelService channels = channelServiceProvider != null
                    ? channelServiceProvider.getIfAvailable() : null;
            // Page-open tracking for channels is best effort: any exception is ignored so the read
            // still succeeds.
            if (channels != null) {
                try { channels.pageOpened(id, currentUser.getId()); } catch (Exception ignore) {}
            }

            // Reached only after both challenges pass or are not required.
            return ResponseEntity.ok(fullResp);
        }
        catch (IllegalArgumentException invalidUuid) {
            // pageId is not a valid UUID => treat as "not found"
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, PAGE_NOT_FOUND_MSG, "ERR59"));
        }
        catch (PageService.PageNotFoundException pnfe) {
            // A page missing in PageService gets the same 404 body as a malformed id.
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, PAGE_NOT_FOUND_MSG, "ERR59"));
        }
        catch (Exception e) {
            // Other failures are logged and hidden behind a generic 500 ERR60.
            loggingService.logException(e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred.", "ERR60"));
        }
    }

    // ---------------------------------------------------------------------
    // 3. Get page by ID (No PIN/OTP)
    // ---------------------------------------------------------------------
    @GetMapping("/raw/{pageId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get page by ID")
    public ResponseEntity<Object> getRawPageById(
            @PathVariable String pageId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // Malformed ids are reported as 404 by the first catch.
            UUID id = UUID.fromString(pageId);
            // The page is loaded before the permission check, so a missing page yields 404 even
            // for users without access.
            Page page = pageService.findPageWithPayloadOrThrow(id);

            // Only the plain VIEW right is checked; unlike getPageById there is no PIN or OTP gate
            // on this endpoint.
            if (!can(currentUser.getId().toString(), page.getId(), AccessRight.VIEW)) {
                return forbiddenResponse("No access", "ERR403");
            }
            // если контент вынесен в файл — подгрузить
            pageService.loadExternalContentIfNeeded(page);
            // Returns the mapped DTO instead of the PageResponse used by the gated read.
            PageDTO pageDTO = dtoMapper.createPageDTO(page);
            return ResponseEntity.ok(pageDTO);

        } catch (IllegalArgumentException invalidUuid) {
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, PAGE_NOT_FOUND_MSG, "ERR59"));
        } catch (PageService.PageNotFoundException pnfe) {
            // Not-found is logged at info level, unlike unexpected errors which are logged as
            // exceptions.
            loggingService.logInfo("Page not found: " + pageId);
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, PAGE_NOT_FOUND_MSG, "ERR59"));
        } catch (Exception e) {
            // Generic 500 with code ERR60.
            loggingService.logException(e);
            return internalServerError("An error occurred.", "ERR60");
        }
    }


    // ---------------------------------------------------------------------
    // 4. Update page by ID
    // ---------------------------------------------------------------------
    @PatchMapping("/{pageId}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Update a page by ID")
    public ResponseEntity<Object> updatePage(
            @PathVariable UUID pageId,
            @RequestBody @Valid UpdatePageRequest req,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestHeader(value = "X-Workspace-ID", required = false) String workspaceIdHeader
    ) {
        try {
            // pageId is bound as a UUID before this method runs, so only the device id needs
            // parsing here.
            deviceId = ensureDeviceId(deviceId);
            // A malformed device id is not caught specifically here and falls through to the
            // generic handler as 500 ERR76.
            UUID deviceUUID = UUID.fromString(deviceId);

            // Loads the page without payload; the update request is applied to this entity.
            Page page = pageService.findPageOrThrow(pageId);

            // EDIT on the page itself is required to update it.
            boolean canEdit = can(currentUser.getId().toString(), page.getId(), AccessRight.EDIT);
            if (!canEdit) {
                // Denials are logged with page and user before returning 403.
                loggingService.logInfo("Access denied to update page: " + pageId + " for userId: " + currentUser.getId());
                return forbiddenResponse("Access Denied", "ERR403");
            }

            // Apply the request to the page and collect the resulting changes.
            List<Change> changes = pageService.applyPageUpdatesForUpdateRequest(page, req);
            // PageService returns one Change per modified field; only when there is at least one
            // is the item written with that change list.
            if (!changes.isEmpty()) {
                try {
                    // The change list is handed to the EntityManager together with user and
                    // device.
                    entityManager.updateWorkspaceItem(page, currentUser.getId(), deviceUUID, changes);
                } catch (Exception e) {
                    loggingService.logException(e);
                    // A failed write returns 500 ERR76 directly, the same code as the outer
                    // handler.
                    return internalServerError("An error occurred while processing the request.", "ERR76");
                }
            } else {
                // An empty change list skips the write but still processes mentions and hooks
                // below.
                loggingService.logInfo("No changes detected");
            }

            // Mentions are notified even when no field changed, following the same skip rules as
            // createPage.
            if (req.getMentions() != null && !req.getMentions().isEmpty()) {
                for (MentionRef m : req.getMentions()) {
                    if (m == null || m.getUserId() == null) continue;
                    if (m.getUserId().equals(currentUser.getId())) continue;
                    try {
                        // Link uses the path id and the same hyphen-free anchor fragment as on
                        // creation.
                        String link = "/pages/" + pageId.toString() +
                                (m.getAnchorId() != null ? ("#" + m.getAnchorId().toString().replace("-", "")) : "");
                        java.util.Map<String, String> mParams = null;
                        if (m.getPreview() != null && !m.getPreview().isBlank()) {
                            mParams = java.util.Map.of("commentPreview", m.getPreview());
                        }
                        // The page's current name, after any update, is used as the notification
                        // title.
                        notificationService_notif.notifyMention(
                                m.getUserId(),
                                currentUser.getId(),
                                NotificationType.MENTION_IN_PAGE,
                                pageId,
                                page.getName(),
                                link,
                                notificationSseService_notif,
                                mParams
                        );
                    } catch (Exception ignore) { }
                }
            }

            // Records an "edit" action for the user whenever the update succeeds, whether or not
            // anything changed.
            if (objectContextHooks != null) {
                objectContextHooks.actedOnItem(
                        currentUser.getId(),
                        pageId,
                        ParentType.PAGE,
                        "edit"
                );
            }

            // Success returns 204 with no body.
            return ResponseEntity.noContent().build();

        } catch (PageService.PageNotFoundException pnfe) {
            // The 404 code for updates is ERR75.
            loggingService.logInfo("Page not found: " + pageId);
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, PAGE_NOT_FOUND_MSG, "ERR75"));
        } catch (Exception e) {
            // Generic 500 with code ERR76.
            loggingService.logException(e);
            return internalServerError("An error occurred while processing the request.", "ERR76");
        }
    }


    private static String safeAnchorType(String raw) {
        if (raw == null || raw.isBlank()) return "block";
        return raw.trim();
    }

    private static String mentionSnippet(String objectTitle) {
        if (objectTitle == null || objectTitle.isBlank()) return "Упоминание";
        return "Упоминание в «" + objectTitle.trim() + "»";
    }


    // ---------------------------------------------------------------------
    // 5. Delete page by ID
    // ---------------------------------------------------------------------
    /**
     * 5. Deletes a page by ID.
     *    Requires EDIT permission to delete the page.
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Delete a page by ID")
    public ResponseEntity<Object> deletePage(
            @PathVariable UUID id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            // Check device ID
            deviceId = ensureDeviceId(deviceId);
            // A malformed device id falls into the generic handler as 500 ERR_PAGE_DELETE.
            UUID deviceUUID = UUID.fromString(deviceId);

            // Fetch page
            Page page = pageService.findPageOrThrow(id);

            // Verify EDIT permission
            boolean canEdit = can(currentUser.getId().toString(), page.getId(), AccessRight.EDIT);
            // Deletion uses the EDIT right; there is no separate delete right here.
            if (!canEdit) {
                loggingService.logInfo("Access denied to delete page: " + id + " for userId: " + currentUser.getId());
                // Returns ERR_NO_PERMISSION rather than the ERR403 used by update.
                return forbiddenResponse("Access Denied", "ERR_NO_PERMISSION");
            }

            // Delete page via EntityManager
            entityManager.deleteWorkspaceItem(page, currentUser.getId(), deviceUUID);

            // Logged only after the EntityManager call returns without an exception.
            loggingService.logInfo("Page deleted successfully: " + id);
            // Success is reported through ApiErrorResponse with its flag set to true and code
            // SUCCESS7.
            return ResponseEntity.ok().body(new ApiErrorResponse(true, "Page data deleted successfully", "SUCCESS7"));

        } catch (PageService.PageNotFoundException pnfe) {
            loggingService.logInfo("Page not found: " + id);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, PAGE_NOT_FOUND_MSG, "ERR_PAGE_NOT_FOUND"));
        } catch (Exception e) {
            // Any failure, including notification errors inside the delete, becomes 500
            // ERR_PAGE_DELETE.
            loggingService.logException(e);
            return internalServerError("Error deleting page", "ERR_PAGE_DELETE");
        }
    }

    // ---------------------------------------------------------------------
    // 5.1 Restore page по ID
    // ---------------------------------------------------------------------
    /**
     * 5.1 Restores a deleted page.
     * Requires EDIT permission for the page.
     */
    @PutMapping("/{id}/restore")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Restore a page by ID")
    public ResponseEntity<Object> restorePage(
            @PathVariable UUID id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            // Check device ID
            deviceId = ensureDeviceId(deviceId);
            // Same device id handling as delete; a malformed value ends in the generic 500.
            UUID deviceUUID = UUID.fromString(deviceId);

            // Fetch page
            Page page = pageService.findPageOrThrow(id);

            // Verify EDIT permission
            boolean canEdit = can(currentUser.getId().toString(), page.getId(), AccessRight.EDIT);
            // Restoring also requires EDIT on the page.
            if (!canEdit) {
                loggingService.logInfo("Access denied to restore page: " + id + " for userId: " + currentUser.getId());
                return forbiddenResponse("Access Denied", "ERR_NO_PERMISSION");
            }

            // Restore page via EntityManager
            entityManager.restoreWorkspaceItem(page, currentUser.getId(), deviceUUID);

            // The page is loaded through the same lookup as delete before restoring it.
            loggingService.logInfo("Page restored successfully: " + id);
            // Success carries code SUCCESS-RESTORE in the ApiErrorResponse body.
            return ResponseEntity.ok().body(new ApiErrorResponse(true, "Page restored successfully", "SUCCESS-RESTORE"));

        } catch (PageService.PageNotFoundException pnfe) {
            loggingService.logInfo("Page not found: " + id);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, PAGE_NOT_FOUND_MSG, "ERR_PAGE_NOT_FOUND"));
        } catch (Exception e) {
            loggingService.logException(e);
            // The error code here is the literal text "Page restore error".
            return internalServerError("Error restoring page", "Page restore error");
        }
    }

    // ---------------------------------------------------------------------
    // Helper methods for ownership
    // ---------------------------------------------------------------------

    /**
     * Assign default ownership (mO + full access) for new page
     */
    private void assignDefaultAccess(Page savedPage, UUID userId, String deviceId) {
        // 1) mO role
        accessManager.createRole(
                savedPage.getId(),
                userId,
                null,
                RoleType.mO,
                UUID.fromString(deviceId)
        );
        // 2) full access (EDIT + NONE)
        List<AccessMethod> chain = new ArrayList<>();
        // A chain containing only NONE means the owner's EDIT permission needs no PIN or OTP
        // challenge.
        chain.add(AccessMethod.NONE);
        // The owner permission is created as PRIVATE access.
        AccessType accessType = AccessType.PRIVATE;
        // Together with the mO role this grants the creator full EDIT on the new page, recorded
        // under the given device.
        accessManager.createPermission(
                savedPage.getId(),
                userId,
                null,
                AccessRight.EDIT,
                accessType,
                chain,
                UUID.fromString(deviceId)
        );
    }

    /**
     * Same owner grant keyed by a bare item id; used for attachment copies, which are not Page
     * instances.
     */
    private void assignDefaultAccess(UUID uuid, UUID userId, String deviceId) {
        accessManager.createRole(
                uuid,
                userId,
                null,
                RoleType.mO,
                UUID.fromString(deviceId)
        );
        // The chain is a fresh mutable list with just NONE, as in the Page overload.
        List<AccessMethod> chain = new ArrayList<>();
        chain.add(AccessMethod.NONE);
        AccessType accessType = AccessType.PRIVATE;
        // The permission is created for the user only; the group argument is null.
        accessManager.createPermission(
                uuid,
                userId,
                null,
                AccessRight.EDIT,
                accessType,
                chain,
                UUID.fromString(deviceId)
        );
    }

    // ---------------------------------------------------------------------
    // Common response methods
    // ---------------------------------------------------------------------
    private ResponseEntity<Object> forbiddenResponse(String message, String errorCode) {
        // Builds a 403 with an ApiErrorResponse carrying the given message and code.
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, message, errorCode));
    }

    /**
     * Builds a 500 with an ApiErrorResponse carrying the given message and code.
     */
    private ResponseEntity<Object> internalServerError(String message, String errorCode) {
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, message, errorCode));
    }

    // ---------------------------------------------------------------------
    // New: get all pages of a workspace in tree format
    // ---------------------------------------------------------------------
    @GetMapping("/workspace/{ws_id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get all pages of a workspace in a hierarchical tree format")
    public ResponseEntity<Object> getWorkspacePages(
            @PathVariable("ws_id") UUID workspaceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // The found item is cast to Workspace; a missing workspace throws
            // NoSuchElementException and is answered with 404.
            Workspace workspace =
                    (Workspace) entityManager.findWorkspaceItemById(workspaceId, ParentType.WORKSPACE)
                            .orElseThrow(() -> new NoSuchElementException("Workspace not found"));

            // Workspace access uses the check that ignores public access and PIN, so public or
            // PIN-only access does not reveal the tree.
            if (!accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), workspace.getId())) {
                return forbiddenResponse("No access to this workspace", "ERR403");
            }

            // direct children корня workspace — фильтруем по реальным permissions батчем.
            List<Page> rootPages = pageService.findPagesByParent(workspaceId, ParentType.WORKSPACE);
            // Only direct children of the workspace are loaded here; deeper levels are fetched by
            // the batch builder.
            List<UUID> rootIds = rootPages.stream().map(Page::getId).toList();
            // One batch call returns a verdict per root id.
            java.util.Map<UUID, Boolean> rootPermMap =
                    accessManager.hasViewNoPublicNoPinBatch(currentUser.getId(), rootIds);
            // Only an explicit TRUE passes, so ids missing from the map are treated as denied.
            List<Page> permittedRoots = rootPages.stream()
                    .filter(page -> Boolean.TRUE.equals(rootPermMap.get(page.getId())))
                    .toList();

            // Shared flags for the roots are computed here in one call, skipped when no root is
            // permitted.
            java.util.Map<UUID, Boolean> rootSharedMap = permittedRoots.isEmpty()
                    ? java.util.Collections.emptyMap()
                    : entityManager.computeSharedFlags(permittedRoots.stream()
                            .map(Page::getId)
                            .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new)));

            // The tree builder reuses the root shared flags instead of recomputing them.
            List<PageTreeResponse> response = buildPageTreeBatch(permittedRoots, currentUser.getId(), rootSharedMap);
            return ResponseEntity.ok(response);

        } catch (NoSuchElementException ex) {
            // Workspace-not-found uses the same text as message and code.
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Workspace not found", "Workspace not found"));
        } catch (NoAccessException ex) {
            // An access exception from the services is logged at info level and turned into 403
            // ERR403.
            loggingService.logInfo("No access to workspace: " + workspaceId + " for userId: " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No access", "ERR403"));
        } catch (DbQueryBudgetExceededException ex) {
            loggingService.logException(ex);
            // A query-budget overrun is reported as 429 with code ERR888 so the client can back
            // off.
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(new ApiErrorResponse(false, "Request was limited to protect database stability", "ERR888"));
        } catch (Exception e) {
            // Any other failure becomes 500 ERR91.
            loggingService.logException(e);
            return internalServerError("Internal error", "ERR91");
        }
    }

    /**
     * Батч-обход дерева по уровням: на каждый уровень — один запрос детей, одна
     * batch-проверка прав; shared-флаги считаются разом для всех вершин.
     * Глубина ограничена 10 уровнями.
     */
    private List<PageTreeResponse> buildPageTreeBatch(List<Page> roots,
                                                      UUID userId,
                                                      java.util.Map<UUID, Boolean> rootSharedMap) {
        // No permitted roots means no queries at all.
        if (roots.isEmpty()) return List.of();

        // Maps each parent id to its permitted child pages, in the order the repository returned
        // them.
        java.util.Map<UUID, List<Page>> childrenByParent = new LinkedHashMap<>();
        // The walk starts from the permitted root ids only.
        List<UUID> currentLevelIds = roots.stream().map(Page::getId).toList();
        // Roots are level zero, so at most ten levels of descendants are fetched; anything deeper
        // never appears in the tree.
        final int maxDepth = 10;
        int depth = 0;
        while (depth < maxDepth && !currentLevelIds.isEmpty()) {
            // One query per level fetches non-deleted pages whose parent is any id of the current
            // level and whose parent type is PAGE.
            List<Page> nextLevel = pageRepository.findAllByParentIdInAndParentTypeAndDeletedFalse(
                    currentLevelIds, ParentType.PAGE.getValue());
            // An empty level ends the walk early.
            if (nextLevel.isEmpty()) break;

            // Ids of the whole level go into one batch permission call.
            List<UUID> childIds = nextLevel.stream().map(Page::getId).toList();
            // Per-node VIEW permission check: hide children whose effective view permission
            // is denied to this user.
            java.util.Map<UUID, Boolean> permMap = accessManager.hasViewNoPublicNoPinBatch(userId, childIds);
            // Only permitted ids feed the next level.
            List<UUID> permittedIds = new ArrayList<>();
            for (Page child : nextLevel) {
                // A denied child is skipped together with its subtree. Example: root R has child A
                // denied and A has child B allowed; B is never fetched because A's id is not in
                // the next level.
                if (!Boolean.TRUE.equals(permMap.get(child.getId()))) continue;
                // Children are grouped under their own parent id so buildNode can find them.
                childrenByParent.computeIfAbsent(child.getParentId(), k -> new ArrayList<>()).add(child);
                permittedIds.add(child.getId());
            }
            // The next iteration queries children of this level's permitted pages.
            currentLevelIds = permittedIds;
            depth++;
        }

        // shared flags считаем для всех вершин дерева разом
        java.util.Set<UUID> allPageIds = roots.stream().map(Page::getId)
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        // Adds every permitted descendant to the set of ids needing a shared flag.
        childrenByParent.values().stream().flatMap(Collection::stream).map(Page::getId).forEach(allPageIds::add);
        // Starts from the roots' flags so those are not requested again.
        java.util.Map<UUID, Boolean> sharedMap = new LinkedHashMap<>(rootSharedMap);
        // Null ids and ids already known are excluded from the second lookup.
        java.util.Set<UUID> missingSharedIds = allPageIds.stream()
                .filter(java.util.Objects::nonNull)
                .filter(id -> !sharedMap.containsKey(id))
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        if (!missingSharedIds.isEmpty()) {
            // One call covers all remaining pages in the tree.
            sharedMap.putAll(entityManager.computeSharedFlags(missingSharedIds));
        }

        // Roots start with inheritedShared false; sharing then flows down from each node.
        return roots.stream()
                .map(r -> buildNode(r, childrenByParent, sharedMap, false))
                .toList();
    }

    /**
     * Converts one page and, recursively, its permitted children into the response tree; recursion
     * depth is bounded by the levels fetched above.
     */
    private PageTreeResponse buildNode(Page page,
                                       java.util.Map<UUID, List<Page>> childrenByParent,
                                       java.util.Map<UUID, Boolean> sharedMap,
                                       boolean inheritedShared) {
        PageTreeResponse resp = new PageTreeResponse();
        resp.setId(page.getId());
        resp.setTitle(page.getTitle());
        resp.setIcon(page.getIcon());
        resp.setOrder(page.getOrder());
        // Dates are formatted through PageService so the tree uses the same format as other
        // responses.
        resp.setCreatedAt(pageService.formatDate(page.getCreatedAt()));
        resp.setUpdatedAt(pageService.formatDate(page.getUpdatedAt()));
        resp.setPublic(page.isPublic());
        // A node is shared if its parent is shared, if its own flag is TRUE, or if it inherits
        // access or roles. Example: an unshared root with a child whose inheritAccess is true
        // makes that child and all its descendants shared.
        boolean shared = inheritedShared || Boolean.TRUE.equals(sharedMap.get(page.getId()))
                || page.isInheritAccess() || page.isInheritRoles();
        resp.setShared(shared);
        // Pages without an entry in the map get an empty child list.
        List<Page> children = childrenByParent.getOrDefault(page.getId(), List.of());
        // The computed shared value is passed down as the children's inherited flag.
        resp.setChildren(
                children.stream()
                        .map(c -> buildNode(c, childrenByParent, sharedMap, shared))
                        .toList()
        );
        return resp;
    }

    // ---------------------------------------------------------------------
    // New: move page endpoint (change parent and order with re-balancing)
    // ---------------------------------------------------------------------
    @PatchMapping("/{pageId}/move")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public ResponseEntity<Object> movePage(
            @PathVariable UUID pageId,
            @RequestBody Map<String, Object> moveData,
            @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            // Device id handling is the same as the other write endpoints; a malformed value ends
            // in the generic 500.
            deviceId = ensureDeviceId(deviceId);
            UUID deviceUUID = UUID.fromString(deviceId);
            // The page is loaded before the permission check, so a missing page yields 404 ERR41.
            Page page = pageService.findPageOrThrow(pageId);
            // EDIT on the page being moved is required, in addition to EDIT on the target checked
            // below.
            if (!can(currentUser.getId().toString(), page.getId(), AccessRight.EDIT)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No access to edit this page", "ERR403"));
            }
            // Values are cast to String; a non-string JSON value causes a ClassCastException and a
            // 500 ERR44.
            String parentIdStr = (String) moveData.get("parentId");
            String parentTypeStr = (String) moveData.get("parentType");
            // Both keys must be present; an empty parentId is allowed and means the workspace
            // root.
            if (parentIdStr == null || parentTypeStr == null) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "parentId and parentType are required", "ERR43"));
            }
            // An empty string becomes null, meaning no explicit parent.
            UUID newParentId = parentIdStr.isEmpty() ? null : UUID.fromString(parentIdStr);
            ParentType newParentType;
            try {
                // Parsing is case-insensitive here through upper-casing, so "page" and "PAGE" both
                // give PAGE.
                newParentType = ParentType.valueOf(parentTypeStr.toUpperCase());
            } catch (IllegalArgumentException ex) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Invalid parentType", "ERR43"));
            }
            if (newParentId != null) {
                // An explicit parent must exist under the given type.
                var parentOpt = entityManager.findWorkspaceItemById(newParentId, newParentType);
                if (parentOpt.isEmpty()) {
                    return ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ApiErrorResponse(false, "Parent entity not found", "ERR42"));
                }
                // Moving into a parent requires EDIT on that parent.
                if (!can(currentUser.getId().toString(), newParentId, AccessRight.EDIT)) {
                    return ResponseEntity.status(HttpStatus.FORBIDDEN)
                            .body(new ApiErrorResponse(false, "No EDIT permission on target parent", "ERR403"));
                }
                // Only a PAGE target can form a cycle, so the ancestry check runs just for that
                // type.
                if (newParentType == ParentType.PAGE && isSelfOrDescendantPage(page.getId(), newParentId)) {
                    return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Page cannot be moved under itself or its descendant", "ERR43"));
                }
            } else {
                // A null parent is accepted only for a WORKSPACE move.
                if (newParentType != ParentType.WORKSPACE) {
                    return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "ParentId is null but parentType is not WORKSPACE", "ERR43"));
                }
                // The parent id is then resolved to the top workspace that contains the page.
                newParentId = entityManager.findTopWorkspaceIdForItem(page);
            }
            // Parent fields are set on the entity before the order is read; the sibling lookup
            // below uses these new values.
            page.setParentId(newParentId);
            page.setParentType(newParentType);
            // Order is mandatory; without it the request is answered with 400 ERR45.
            if (!moveData.containsKey("order")) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Order is required", "ERR45"));
            }
            // The value must arrive as a JSON integer; a string or decimal causes a
            // ClassCastException and a 500 ERR44.
            int newOrder = (Integer) moveData.get("order");
            page.setOrder(newOrder);

            // Siblings are taken from the new parent, not the old one.
            List<Page> siblingPages = entityManager.findPagesByParent(page.getParentId(), page.getParentType());
            // The moved page is excluded and the rest sorted by their current order before
            // renumbering.
            siblingPages = siblingPages.stream()
                    .filter(p -> !p.getId().equals(page.getId()))
                    .sorted(Comparator.comparingInt(Page::getOrder))
                    .toList();
            // Siblings get consecutive positions with a gap at newOrder for the moved page.
            // Example: siblings A0, B1, C2 with newOrder 1 become A0, B2, C3, and the page takes
            // 1.
            for (int i = 0; i < siblingPages.size(); i++) {
                Page sibling = siblingPages.get(i);
                // If newOrder is at or past the sibling count, nobody shifts. Example: three
                // siblings and newOrder 5 give 0, 1, 2, and the page takes 5.
                if (i >= newOrder) {
                    sibling.setOrder(i + 1);
                } else {
                    sibling.setOrder(i);
                }
                // Every sibling is written, even those whose order did not change.
                entityManager.updateWorkspaceItem(sibling, currentUser.getId(), deviceUUID);
            }
            // The moved page itself is written last, after all sibling positions are saved.
            entityManager.updateWorkspaceItem(page, currentUser.getId(), deviceUUID);

            // Success is reported with code SUCCESS.
            return ResponseEntity.ok().body(new ApiErrorResponse(true, "Page moved successfully", "SUCCESS"));
        } catch (PageService.PageNotFoundException pnfe) {
            // The message here is the text ERR_PAGE_NOT_FOUND, with code ERR41.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "ERR_PAGE_NOT_FOUND", "ERR41"));
        } catch (Exception e) {
            // Any other failure, including the cast errors above, becomes 500 ERR44.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error occurred", "ERR44"));
        }
    }

    /**
     * True when candidateId is the page itself or one of its descendant pages.
     */
    private boolean isSelfOrDescendantPage(UUID pageId, UUID candidateId) {
        // Remembers visited ids so a loop in the stored parent chain stops the walk instead of
        // running forever.
        Set<UUID> seen = new HashSet<>();
        // Walks upward from the proposed new parent, not downward from the page.
        UUID cursor = candidateId;
        // Stops at the top of the PAGE chain or at an id already seen.
        while (cursor != null && seen.add(cursor)) {
            // Reaching the moved page means the candidate is the page itself or lies below it.
            // Example: moving P under C where C's parent is B and B's parent is P visits C, B,
            // then P and returns true.
            if (cursor.equals(pageId)) return true;
            // Each step loads the current id as a PAGE item.
            var opt = entityManager.findWorkspaceItemById(cursor, ParentType.PAGE);
            // A missing page ends the chain without finding the moved page.
            if (opt.isEmpty()) return false;
            Page current = (Page) opt.get();
            // The walk continues only through PAGE parents; a workspace or other parent type ends
            // it.
            cursor = current.getParentType() == ParentType.PAGE ? current.getParentId() : null;
        }
        // Also reached when the chain revisits an id without meeting the moved page.
        return false;
    }

    // ---------------------------------------------------------------------
    // DUPLICATING PAGE
    // ---------------------------------------------------------------------

    /**
     * Duplicates a page and optionally replicates all child pages.
     * If replicateChildren=false, only the page `pageId` is duplicated.
     * If replicateChildren=true, all child pages (including multi-level) are also duplicated recursively.
     */
    @PostMapping("/{pageId}/duplicate")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(
            summary = "Duplicate a page by ID",
            description = "Duplicates an existing page. If replicateChildren is true, all child pages are also duplicated recursively."
    )
    @Parameters({
            @Parameter(name = "pageId", description = "The UUID of the page to duplicate", required = true),
            @Parameter(name = "replicateChildren", description = "Flag indicating whether to duplicate child pages recursively"),
            @Parameter(name = "deviceId", description = "Optional device ID for this operation"),
            @Parameter(name = "parentId", description = "Parent UUID"),
            @Parameter(name = "parentType", description = "Parent Type (WORKSPACE, PAGE, FOLDER…)")
    })
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "Page duplicated successfully"),
            @ApiResponse(responseCode = "403", description = "No access to duplicate the page"),
            @ApiResponse(responseCode = "404", description = "Page not found"),
            @ApiResponse(responseCode = "500", description = "Internal server error")
    })
    public ResponseEntity<Object> duplicatePage(
            @PathVariable UUID pageId,
            @RequestParam(value = "replicateChildren", defaultValue = "false") boolean replicateChildren,
            @RequestParam(value = "parentId", required = false) String parentIdStr,
            @RequestParam(value = "parentType", required = false) String parentTypeStr,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            // The normalised string is passed on and parsed inside duplicatePageRecursive.
            deviceId = ensureDeviceId(deviceId);

            // 1) Found and check
            Page original = pageService.findPageWithPayloadOrThrow(pageId);
            // Duplicating needs only VIEW on the source; write rights are checked on the target
            // below.
            if (!can(currentUser.getId().toString(), original.getId(), AccessRight.VIEW)) {
                return forbiddenResponse("Access error", "ERR403");
            }

            // 2) Definition of target parent
            ParentType targetParentType;
            UUID targetParentId;

            // With neither parameter given, the copy goes beside the original under the same
            // parent.
            if (parentIdStr == null && parentTypeStr == null) {
                // USe default (current) parent
                targetParentId = original.getParentId();
                targetParentType = original.getParentType();
            } else {
                // Supplying only one of the two parameters is rejected with 400 ERR43.
                if (parentIdStr == null || parentTypeStr == null) {
                    return ResponseEntity.badRequest().body(
                            new ApiErrorResponse(false, "Нужно передать оба параметра: parentId и parentType", "ERR43")
                    );
                }
                try {
                    // Type parsing is case-insensitive through upper-casing.
                    targetParentType = ParentType.valueOf(parentTypeStr.toUpperCase());
                } catch (IllegalArgumentException ex) {
                    return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Некорректный parentType", "ERR43"));
                }
                // A blank parentId yields a null target parent.
                targetParentId = parentIdStr.isBlank() ? null : UUID.fromString(parentIdStr);
                // Optional: check that parent exists
                if (targetParentId != null &&
                        entityManager.findWorkspaceItemById(targetParentId, targetParentType).isEmpty()) {
                    // An explicit target must exist under the given type.
                    return ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ApiErrorResponse(false, "Родитель не найден", "ERR42"));
                }
            }

            // На целевого родителя нужен EDIT; для публичной страницы возможен
            // fallback в активное пространство пользователя.
            if (targetParentId != null && !can(currentUser.getId().toString(), targetParentId, AccessRight.EDIT)) {
                // Without EDIT on the target, a public page may still be copied into the user's
                // active workspace.
                Optional<UUID> activeWorkspaceFallback =
                        resolvePublicDuplicateActiveWorkspaceFallback(original, targetParentId, targetParentType, currentUser.getId());
                // With no usable fallback the request is refused with 403.
                if (activeWorkspaceFallback.isEmpty()) {
                    return forbiddenResponse("No access to duplicate the page", "ERR403");
                }
                // The redirect is logged with source page, requested parent, chosen workspace and
                // user.
                loggingService.logInfo("Page duplicate target fallback: sourcePage=" + original.getId()
                        + ", requestedParent=" + targetParentId
                        + ", activeWorkspace=" + activeWorkspaceFallback.get()
                        + ", user=" + currentUser.getId());
                // The copy is placed directly under the user's active workspace.
                targetParentId = activeWorkspaceFallback.get();
                targetParentType = ParentType.WORKSPACE;
            }

            // 3) Run recursive duplication
            Page duplicated = duplicatePageRecursive(
                    original,
                    targetParentId,
                    targetParentType,
                    replicateChildren,
                    currentUser.getId(),
                    deviceId
            );
            // Returns 201 with the id of the top-level copy.
            return ResponseEntity.status(HttpStatus.CREATED).body(Map.of("id", duplicated.getId().toString()));
        } catch (PageService.PageNotFoundException ex) {
            // A missing source page yields 404 ERR59.
            loggingService.logInfo("Page not found: " + pageId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, PAGE_NOT_FOUND_MSG, "ERR59"));
        } catch (Exception ex) {
            loggingService.logException(ex);
            // The exception is caught rather than rethrown, so the transaction is marked
            // rollback-only to discard copies, attachments and permissions already written before
            // the failure.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return internalServerError("Ошибка при дублировании страницы", "ERR58");
        }
    }

    /**
     * Для публичной страницы, которую можно дублировать и которую дублируют в её же
     * родительское пространство, возвращает активное пространство пользователя,
     * если оно отличается от запрошенного и у пользователя есть на него EDIT.
     */
    private Optional<UUID> resolvePublicDuplicateActiveWorkspaceFallback(Page original,
                                                                         UUID requestedParentId,
                                                                         ParentType requestedParentType,
                                                                         UUID userId) {
        // The fallback applies only when the requested target is the original's own parent
        // workspace and the page is public and allows duplication.
        if (requestedParentType != ParentType.WORKSPACE
                || requestedParentId == null
                || original == null
                || !original.isPublic()
                || !original.isCanDuplicate()
                || !requestedParentId.equals(original.getParentId())) {
            // Any other case gets no fallback, and the caller returns 403.
            return Optional.empty();
        }
        // Each step can end the chain with empty: unknown user, blank active workspace,
        // unparseable id, the same workspace as requested, or no EDIT on it.
        return entityManager.findUserById(userId)
                .map(User::getActiveWorkspaceId)
                .filter(activeWorkspaceId -> activeWorkspaceId != null && !activeWorkspaceId.isBlank())
                .flatMap(this::parseUuidOptional)
                .filter(activeWorkspaceId -> !activeWorkspaceId.equals(requestedParentId))
                .filter(activeWorkspaceId -> can(userId.toString(), activeWorkspaceId, AccessRight.EDIT));
    }

    /**
     * Turns a string into a UUID, or an empty Optional when it cannot be parsed.
     */
    private Optional<UUID> parseUuidOptional(String raw) {
        try {
            // UUID.fromString throws IllegalArgumentException on bad input; catching
            // RuntimeException covers that.
            return Optional.of(UUID.fromString(raw));
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
    }


    // ---------------------------------------------------------
    // Recursive logic for duplicating a page and optionally its children
    // ---------------------------------------------------------
    private Page duplicatePageRecursive(
            Page originalPage,
            UUID targetParentId,
            ParentType targetParentType,
            boolean replicateChildren,
            UUID userId,
            String deviceId
    ) {
        try {
            // A malformed device id surfaces here and is wrapped like any other failure.
            UUID deviceUUID = UUID.fromString(deviceId);
            // 1) create new page, but pass user and deviceId for workspaceVersion
            Page newPage = copyPageAttributes(originalPage, targetParentId, targetParentType, true);
            // Persisted before access and attachments, since both need the new id.
            Page savedPage = entityManager.createWorkspaceItem(newPage, userId, deviceUUID);

            // 1.a) set default access (mO + permission) — как и при обычном создании страницы.
            assignDefaultAccess(savedPage, userId, deviceId);

            // 2) copy attachments and relink their ids in the text fields
            Map<UUID, UUID> idMap = duplicateAttachmentsAndBuildMap(originalPage.getId(), savedPage.getId(), userId, deviceUUID);
            // Tracks whether any text field changed so the page is written at most once for the
            // relinking.
            boolean changed = false;
            // Attachment ids in all four text fields are replaced with the ids of their copies.
            String c = relinkAttachmentIdsInText(savedPage.getContentText(), idMap);
            if (!Objects.equals(c, savedPage.getContentText())) { savedPage.setContentText(c); changed = true; }
            String p = relinkAttachmentIdsInText(savedPage.getPlainText(), idMap);
            if (!Objects.equals(p, savedPage.getPlainText())) { savedPage.setPlainText(p); changed = true; }
            String d = relinkAttachmentIdsInText(savedPage.getDraftContent(), idMap);
            if (!Objects.equals(d, savedPage.getDraftContent())) { savedPage.setDraftContent(d); changed = true; }
            String dp = relinkAttachmentIdsInText(savedPage.getDraftPlain(), idMap);
            if (!Objects.equals(dp, savedPage.getDraftPlain())) { savedPage.setDraftPlain(dp); changed = true; }
            // Skipped when the source had no attachments or none of their ids appear in the text.
            if (changed) entityManager.updateWorkspaceItem(savedPage, userId, deviceUUID);

            // 3) Notify about page creation
            entityManager.notifyAboutWorkspaceItemChange(
                    savedPage.getId(),
                    savedPage.getClass().getSimpleName(),
                    "create", savedPage.getName(),
                    savedPage.getRootId(),
                    userId
            );

            // 4) If children are included, recurse
            if (replicateChildren) {
                // Children are read from the original page and attached to the new copy.
                List<Page> children = entityManager.findPagesByParent(originalPage.getId(), ParentType.PAGE);
                for (Page child : children) {
                    // Passing true makes the recursion copy the whole subtree below each child.
                    duplicateChildPageRecursive(child, savedPage, userId, deviceId, true);
                }
                // hasChildren was reset to false by the copy and is set from whether the original
                // had children.
                savedPage.setHasChildren(!children.isEmpty());
                // Written whenever children were replicated, even if there were none.
                entityManager.updateWorkspaceItem(savedPage, userId, deviceUUID);
            }
            // Returns the saved copy so the controller can report its id.
            return savedPage;
        } catch (Exception e) {
            loggingService.logException(e);
            // Wrapped so the caller's generic handler marks the transaction for rollback.
            throw new RuntimeException("Error while duplicating page.", e);
        }
    }

    /**
     * Copies one child under the given new parent page, keeping the source title.
     */
    private void duplicateChildPageRecursive(
            Page childPage,
            Page newParentPage,
            UUID userId,
            String deviceId,
            boolean replicateChildren
    ) {
        // The copy's parent type is always PAGE since it sits under a copied page.
        Page newChild = copyPageAttributes(childPage, newParentPage.getId(), ParentType.PAGE, false);
        // Saving, relinking, access, notification and further recursion all happen in the helper.
        createAndNotifyChildPage(newChild, userId, deviceId, childPage, replicateChildren);
    }

    /**
     * Saves one copied child, remaps its attachment ids, grants owner access, notifies, and
     * recurses into its own children.
     */
    private void createAndNotifyChildPage(
            Page newChild,
            UUID userId,
            String deviceId,
            Page sourceChild,
            boolean replicateChildren
    ) {
        // The whole body is wrapped so any failure becomes a RuntimeException that ends the entire
        // duplication.
        try {
            UUID deviceUUID = UUID.fromString(deviceId);
            // Persisted first so attachments and access can reference the new id.
            Page savedChildPage = entityManager.createWorkspaceItem(newChild, userId, deviceUUID);
            // Attachments are copied from the source child to the new child and mapped old to new.
            Map<UUID, UUID> idMap = duplicateAttachmentsAndBuildMap(sourceChild.getId(), savedChildPage.getId(), userId, deviceUUID);
            boolean changed = false;
            String c = relinkAttachmentIdsInText(savedChildPage.getContentText(), idMap);
            if (!Objects.equals(c, savedChildPage.getContentText())) { savedChildPage.setContentText(c); changed = true; }
            String p = relinkAttachmentIdsInText(savedChildPage.getPlainText(), idMap);
            if (!Objects.equals(p, savedChildPage.getPlainText())) { savedChildPage.setPlainText(p); changed = true; }
            String d = relinkAttachmentIdsInText(savedChildPage.getDraftContent(), idMap);
            if (!Objects.equals(d, savedChildPage.getDraftContent())) { savedChildPage.setDraftContent(d); changed = true; }
            String dp = relinkAttachmentIdsInText(savedChildPage.getDraftPlain(), idMap);
            if (!Objects.equals(dp, savedChildPage.getDraftPlain())) { savedChildPage.setDraftPlain(dp); changed = true; }
            // Written only when relinking changed at least one text field.
            if (changed) entityManager.updateWorkspaceItem(savedChildPage, userId, deviceUUID);
            // Owner access for child copies is granted after relinking, whereas the top-level copy
            // gets it before.
            assignDefaultAccess(savedChildPage, userId, deviceId);
            entityManager.notifyAboutWorkspaceItemChange(
                    savedChildPage.getId(),
                    savedChildPage.getClass().getSimpleName(),
                    "create", savedChildPage.getName(),
                    savedChildPage.getRootId(),
                    userId
            );
            // The flag is always true from duplicateChildPageRecursive, so the whole source
            // subtree is copied, as deep as it goes.
            if (replicateChildren) {
                List<Page> grandchildren = entityManager.findPagesByParent(sourceChild.getId(), ParentType.PAGE);
                for (Page grandchild : grandchildren) {
                    // Each grandchild is copied under the newly saved child.
                    duplicateChildPageRecursive(grandchild, savedChildPage, userId, deviceId, true);
                }
                // Reflects whether the source child had children.
                savedChildPage.setHasChildren(!grandchildren.isEmpty());
                entityManager.updateWorkspaceItem(savedChildPage, userId, deviceUUID);
            }
        } catch (Exception e) {
            loggingService.logException(e);
            // The child failure is logged and rethrown with its cause, propagating up to
            // duplicatePage.
            throw new RuntimeException("Error while duplicating child page.", e);
        }
    }

    // ---------------------------------------------------------
    // 7. Helper methods for copying
    // ---------------------------------------------------------


    /**
     * Строит уникальное имя для дубликата страницы.
     * Базовое имя = исходное без хвоста " (Copy)"/" (Copy N)".
     * Кандидаты: "X (Copy)", "X (Copy 2)", "X (Copy 3)", ...
     * Опирается на уже существующие сиблинги у родителя.
     */
    private static final Pattern COPY_SUFFIX_RE =
            Pattern.compile("^(.*) \\(Copy(?: (\\d+))?\\)$");

    /**
     * Strips any number of trailing copy markers. Example: "Plan (Copy 2) (Copy)" becomes "Plan
     * (Copy 2)" and then "Plan".
     */
    private static String stripCopySuffix(String value) {
        // Null becomes an empty string, which the caller replaces with a default name.
        if (value == null) return "";
        String out = value.trim();
        // Each match removes a suffix and shortens the string, so the loop ends.
        while (true) {
            Matcher m = COPY_SUFFIX_RE.matcher(out);
            if (!m.matches()) return out;
            // The captured prefix is trimmed before the next match attempt.
            out = m.group(1).trim();
        }
    }

    /**
     * Picks the first copy title not already used by a page under the target parent.
     */
    private String buildUniqueCopyTitle(String sourceTitle, UUID parentId, ParentType parentType) {
        String base = stripCopySuffix(sourceTitle);
        // A title that is empty after stripping is replaced by "New page".
        if (base.isBlank()) base = "New page";

        // Without a known parent there are no siblings to compare, so the plain "(Copy)" form is
        // used.
        if (parentId == null || parentType == null) {
            return base + " (Copy)";
        }

        // All page titles under the target parent are collected, trimmed, with null titles
        // dropped.
        java.util.Set<String> usedTitles = entityManager.findPagesByParent(parentId, parentType).stream()
                .map(Page::getTitle)
                .filter(Objects::nonNull)
                .map(String::trim)
                .collect(Collectors.toSet());

        // Example: siblings "Plan", "Plan (Copy)" and "Plan (Copy 2)" make this return "Plan (Copy
        // 3)".
        String candidate = base + " (Copy)";
        if (!usedTitles.contains(candidate)) return candidate;

        // Numbering starts at 2 because the unnumbered form counts as the first copy.
        int i = 2;
        while (true) {
            candidate = base + " (Copy " + i + ")";
            if (!usedTitles.contains(candidate)) return candidate;
            i++;
        }
    }

    private Page copyPageAttributes(
            Page source,
            UUID parentId,
            ParentType parentType
    ) {
        return copyPageAttributes(source, parentId, parentType, false);
    }

    /**
     * Builds an unsaved Page carrying the source's content and display settings, with public
     * state, child flag and short URL reset.
     */
    private Page copyPageAttributes(
            Page source,
            UUID parentId,
            ParentType parentType,
            boolean addDuplicateSuffix
    ) {
        Page page = new Page();
        String title = source.getTitle();
        // The name falls back to the title when the source has no name.
        String name = source.getName() != null ? source.getName() : title;

        // With the suffix flag, title and name both become the unique copy title.
        if (addDuplicateSuffix) {
            String unique = buildUniqueCopyTitle(title, parentId, parentType);
            title = unique;
            name = unique;
        }

        // Without the suffix flag the copy keeps the source title and name.
        page.setTitle(title);
        page.setName(name);
        page.setIcon(source.getIcon());
        page.setCoverPictureUrl(source.getCoverPictureUrl());
        // Parent comes from the caller, not the source.
        page.setParentId(parentId);
        page.setParentType(parentType);

        // Content and drafts pass through HtmlMarkCleaner.removeMarkTags; these are the four
        // fields later scanned for attachment ids.
        page.setContentText(HtmlMarkCleaner.removeMarkTags(source.getContentText()));
        page.setPlainText(HtmlMarkCleaner.removeMarkTags(source.getPlainText()));
        page.setDraftContent(HtmlMarkCleaner.removeMarkTags(source.getDraftContent()));
        page.setDraftPlain(HtmlMarkCleaner.removeMarkTags(source.getDraftPlain()));

        page.setFont(source.getFont());
        page.setSmallText(source.isSmallText());
        page.setFullWidth(source.isFullWidth());
        page.setLock(source.isLock());
        // canDuplicate is carried over, which the public-duplicate fallback reads on the copy
        // later.
        page.setCanDuplicate(source.isCanDuplicate());
        page.setCanCopySelection(source.isCanCopySelection());
        page.setShowSidebar(source.isShowSidebar());
        page.setShowHeader(source.isShowHeader());

        // Path, encryption flag and order are copied as is; order is not recalculated for the new
        // parent.
        page.setPath(source.getPath());
        page.setIscrypted(source.isIscrypted());
        page.setOrder(source.getOrder());
        // The copy is live: deleted is false and deletedAt is set to the epoch start.
        page.setDeleted(false);
        page.setDeletedAt(new Date(0L));
        // Copies are never public and get no short URL or public root.
        page.setPublic(false);
        page.setHasChildren(false);
        page.setShortUrl(null);
        page.setPublicRootId(null);
        // Inheritance flags are copied, which also affects the tree's shared marker.
        page.setInheritAccess(source.isInheritAccess());
        page.setInheritRoles(source.isInheritRoles());
        page.setVerticalPosition(source.getVerticalPosition());
        page.setReference(source.getReference());
        page.setStorageType(source.getStorageType());
        page.setFilePath(source.getFilePath());
        // The favourites list is copied into a new ArrayList, or started empty when the source has
        // none.
        page.setFavorite(source.getFavorite() != null ? new ArrayList<>(source.getFavorite()) : new ArrayList<>());
        // Version starts at 0 for the new entity.
        page.setVersion(0L);
        // Both timestamps are set to the time of copying, not taken from the source.
        page.setCreatedAt(new Date());
        page.setUpdatedAt(new Date());
        return page;
    }

    // ---------------------------------------------------------------------
// Export Page a to PDF
// ---------------------------------------------------------------------

    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get PDF a page by ID")
    @GetMapping("/{pageId}/pdf")
    @Transactional(readOnly = true)
    public ResponseEntity<Object> getPageAsPdf(
            @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID pageId,
            @RequestParam(value = "format", required = false) String format,
            @RequestParam(value = "includeCover", required = false) Boolean includeCover,
            @RequestParam(value = "includeIcon", required = false) Boolean includeIcon,
            HttpServletRequest request
    ) {
        try {
            // No specific not-found handler exists here, so a missing page ends in the generic
            // 500.
            Page page = pageService.findPageWithPayloadOrThrow(pageId);

            // Export needs only VIEW; no PIN or OTP check is applied.
            if (!can(currentUser.getId().toString(), page.getId(), AccessRight.VIEW)) {
                return forbiddenResponse("No access", "ERR403");
            }

            // External content must be loaded before rendering so the PDF includes it.
            pageService.loadExternalContentIfNeeded(page);

            // Encrypted pages are not rendered; the response is 204 with a short text body.
            if (page.isIscrypted()) {
                return ResponseEntity.status(HttpStatus.NO_CONTENT)
                        .body("No content available to convert to PDF");
            }

            // Options are built from the three optional query parameters.
            byte[] pdfBytes = pagePdfExportService.renderPage(
                    page,
                    request,
                    PagePdfExportService.PagePdfOptions.fromParams(format, includeCover, includeIcon)
            );

            // Sent as a download with the sanitised title as file name.
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_PDF)
                    .header("Content-Disposition", "attachment; filename=\"" + safeFilename(page.getTitle()) + "\"")
                    .body(pdfBytes);

        } catch (Exception e) {
            loggingService.logException(e);
            // Errors return a plain text body instead of ApiErrorResponse.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("An error occurred while processing the request.");
        }
    }

    // ---------------------------------------------------------------------
// Enable UNO collection for a Page
// ---------------------------------------------------------------------
    @PostMapping("/{pageId}/enableUno")
    @Operation(
            summary = "Enable UNO collection for a page",
            description = "Activates the UNO collection for the specified page.\n" +
                    "If <code>deviceId</code> is omitted, the server will generate one automatically.\n",
            parameters = {
                    @Parameter(name = "pageId", in = ParameterIn.PATH, required = true, description = "UUID of the target page"),
                    @Parameter(name = "deviceId", in = ParameterIn.QUERY, required = false, description = "Optional device identifier"),
                    @Parameter(name = "currentUser", hidden = true)
            }
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "UNO collection successfully enabled", content = @Content(schema = @Schema(implementation = SuccessResponse.class))),
            @ApiResponse(responseCode = "404", description = "Page or user not found", content = @Content(schema = @Schema(implementation = ErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(implementation = ErrorResponse.class)))
    })
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> enableUnoCollectionForPage(
            @PathVariable UUID pageId,
            @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        // Device id is normalised before the permission check and passed to PageService as a
        // string.
        try {
            // Ensure device id present
            deviceId = ensureDeviceId(deviceId);

            // EDIT is checked by id without loading the page first.
            if (!can(currentUser.getId().toString(), pageId, AccessRight.EDIT)) {
                return forbiddenResponse("No EDIT permission on page", "ERR_NO_PERMISSION");
            }

            // Activate UNO collection
            pageService.enableUnoCollectionForPage(pageId, currentUser.getId(), deviceId);

            // Success returns a map with success true and a message, matching the SuccessResponse
            // schema.
            return ResponseEntity.ok(
                    Map.of(
                            "success", true,
                            "message", "UNO collection enabled"
                    )
            );
        } catch (NoSuchElementException e) {
            // PageService signals a missing page or user with NoSuchElementException, whose
            // message is returned under error.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", e.getMessage()));
        } catch (Exception e) {
            // Other failures return the exception message, or a default text when it has none.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of("error",
                    e.getMessage() != null ? e.getMessage() : "Error enabling UNO collection"));
        }
    }

    /**
     * Used only as the OpenAPI schema in the annotations; the handlers build equivalent Maps.
     */
    @Schema(description = "Successful response")
    public record SuccessResponse(
            boolean success,
            String message
    ) {}

    /**
     * Used only as the OpenAPI error schema; handlers return Maps with an error key.
     */
    @Schema(description = "Error response")
    public record ErrorResponse(
            String error
    ) {}


    // ---------------------------------------------------------------------
// Link a UNO collection to an existing page
// ---------------------------------------------------------------------
    @PostMapping("/{pageId}/linkUno")
    @PreAuthorize("isAuthenticated()")
    @Operation(
            summary = "Link an existing UNO collection to a page",
            description = "Associates an already-created UNO collection with the specified page.",
            parameters = {
                    @Parameter(name = "pageId", in = ParameterIn.PATH, required = true, description = "UUID of the target page"),
                    @Parameter(name = "existingCollectionId", in = ParameterIn.QUERY, required = true, description = "UUID of the existing UNO collection"),
                    @Parameter(name = "currentUser", hidden = true)
            }
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "UNO collection linked successfully", content = @Content(schema = @Schema(implementation = SuccessResponse.class))),
            @ApiResponse(responseCode = "400", description = "Page already has a collection or request is invalid", content = @Content(schema = @Schema(implementation = ErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Page or collection not found", content = @Content(schema = @Schema(implementation = ErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(implementation = ErrorResponse.class)))
    })
    public ResponseEntity<?> linkUnoCollection(
            @PathVariable UUID pageId,
            @RequestParam UUID existingCollectionId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // EDIT on the page is required to link a collection.
            if (!can(currentUser.getId().toString(), pageId, AccessRight.EDIT)) {
                return forbiddenResponse("No EDIT permission on page", "ERR_NO_PERMISSION");
            }
            // PageService performs the link for the given existing collection.
            pageService.linkUnoCollection(pageId, existingCollectionId, currentUser.getId());
            return ResponseEntity.ok(Map.of("message", "UNO collection linked successfully!"));
        } catch (NoSuchElementException ex) {
            // A missing page or collection yields 404 with the exception message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", ex.getMessage()));
        } catch (IllegalStateException ex) {
            // An IllegalStateException, described in the API docs as the page already having a
            // collection, becomes 400.
            return ResponseEntity.badRequest().body(Map.of("error", ex.getMessage()));
        } catch (Exception e) {
            // Other failures return the exception message or a default text.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of("error",
                    e.getMessage() != null ? e.getMessage() : "Error linking UNO collection"));
        }
    }

    // helpers
    private String safeFilename(String title) {
        // Null or blank titles fall back to "page".
        String base = (title == null || title.isBlank()) ? "page" : title;
        // Each run of path separators, control whitespace, quotes and other characters not allowed
        // in file names becomes one underscore. Example: "Q1/Q2: plan?" becomes "Q1_Q2_ plan_".
        base = base.replaceAll("[\\\\/\\r\\n\\t\"<>:|?*]+", "_").trim();
        // A title that trims down to nothing also falls back to "page".
        if (base.isEmpty()) base = "page";
        // Capped at 100 characters before the extension, so the name is at most 104 characters.
        if (base.length() > 100) base = base.substring(0, 100);
        // The .pdf extension is always appended.
        return base + ".pdf";
    }


    /**
     * Дублирует метаданные/файлы вложений страницы и возвращает карту старый→новый id.
     */
    private Map<UUID, UUID> duplicateAttachmentsAndBuildMap(UUID srcPageId, UUID dstPageId, UUID userId, UUID deviceId) throws IOException {
        // Attachments are found by the source page id with the parent type "PAGE".
        List<Attachment> src = attachmentService.findByParent(srcPageId, "PAGE");
        // Maps each source attachment id to its copy's id, used by the text relinking.
        Map<UUID, UUID> idMap = new HashMap<>();
        // The source page's permissions are read once and reused for every attachment copy.
        List<Permission> mirrorablePagePerms = mirrorablePagePermissions(srcPageId);

        // An empty attachment list returns an empty map, which makes relinking a no-op.
        for (Attachment a : src) {
            // AttachmentService copies both the stored file and the metadata under the new page.
            Attachment copy = attachmentService.duplicateAttachmentFileAndMeta(a, dstPageId, "PAGE", userId, deviceId);
            // Recorded before access is granted so the map is complete even if a later grant fails
            // and the whole duplication is aborted.
            idMap.put(a.getId(), copy.getId());
            // Owner access for the copy, plus the source page's VIEW/EDIT permissions mirrored onto it.
            assignDefaultAccess(copy.getId(), userId, deviceId.toString());
            // The source page's VIEW and EDIT grants are repeated on each attachment copy.
            mirrorPagePermsToAttachment(mirrorablePagePerms, copy.getId(), deviceId);
        }
        return idMap;
    }

    /** Не удалённые права страницы VIEW/EDIT — по ним зеркалим каждое вложение дубликата. */
    private List<Permission> mirrorablePagePermissions(UUID sourcePageId) {
        // Keeps only non-deleted VIEW and EDIT permissions of the source page, including the
        // source owner's own grants.
        return accessManager.getPermissionsForItem(sourcePageId).stream()
                .filter(p -> !p.isDeleted())
                .filter(p -> p.getAccessRight() == AccessRight.VIEW
                        || p.getAccessRight() == AccessRight.EDIT)
                .toList();
    }

    private void mirrorPagePermsToAttachment(List<Permission> perms, UUID newAttachmentId, UUID deviceId) {
        // Each permission becomes a new one on the attachment copy, recorded under the current
        // device.
        for (Permission p : perms) {
            // User or group, right, type and method chain are copied; the chain is copied into a
            // new list, or empty when the source has none.
            accessManager.createPermission(newAttachmentId, p.getUserId(), p.getGroupId(),
                    p.getAccessRight(), p.getAccessType(),
                    p.getMethodChain() != null ? new ArrayList<>(p.getMethodChain()) : new ArrayList<>(), deviceId);
        }
    }

    /**
     * Ремапит id вложений в текстовых полях страницы (content/plain/draft).
     */
    private String relinkAttachmentIdsInText(String text, Map<UUID, UUID> idMap) {
        // Null, blank text or an empty map return the input unchanged.
        if (text == null || text.isBlank() || idMap == null || idMap.isEmpty()) return text;
        String out = text;
        // Every mapping is applied to the whole text in turn.
        for (var e : idMap.entrySet()) {
            // Plain string replacement matches only the lowercase hyphenated form that
            // UUID.toString produces.
            out = out.replace(e.getKey().toString(), e.getValue().toString());
        }
        // Returns the text with every known old id replaced.
        return out;
    }
    // ---------------------------------------------------------------------
// Ui v2
// ---------------------------------------------------------------------
    /**
     * UI v2 variant of createPage: creates the page as the LAST child.
     */
    @PostMapping("/ui")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Create a new page (UI v2: append to end)")
    public ResponseEntity<Object> createPageUi(@RequestBody @Valid CreatePageRequest req,
                                               @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                               @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            // Device id handling matches createPage; a malformed value ends in the 400 handler.
            deviceId = ensureDeviceId(deviceId);
            UUID deviceUUID = UUID.fromString(deviceId);

            // Reuse #1 logic FOR parent resolve + validation
            WorkspaceItem parent = null;
            // Parent resolution and checks repeat createPage step by step, with the same error
            // codes.
            if (req.getParentId() != null && !req.getParentId().isEmpty()) {
                UUID parentUuid = UUID.fromString(req.getParentId());
                if (req.getParentType() == null) {
                    return ResponseEntity.badRequest().body(
                            new ApiErrorResponse(false, "ParentType is required if parentId is set", "ERR_PARENT_TYPE_MISSING")
                    );
                }
                ParentType pt;
                try {
                    pt = ParentType.fromValue(req.getParentType());
                } catch (IllegalArgumentException ex) {
                    return ResponseEntity.badRequest().body(
                            new ApiErrorResponse(false, "Invalid parentType: " + req.getParentType(), "ERR_INVALID_PARENT_TYPE")
                    );
                }

                // The parent must exist under the given type.
                var parentOpt = entityManager.findWorkspaceItemById(parentUuid, pt);
                if (parentOpt.isEmpty()) {
                    return ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ApiErrorResponse(false, "Parent entity not found", "ERR_PARENT_NOT_FOUND"));
                }
                parent = parentOpt.get();

                // EDIT on the parent is required.
                boolean canEdit = can(currentUser.getId().toString(), parentUuid, AccessRight.EDIT);
                if (!canEdit) {
                    return ResponseEntity.status(HttpStatus.FORBIDDEN)
                            .body(new ApiErrorResponse(false, "No EDIT permission on parent", "ERR_NO_PERMISSION"));
                }
            } else if (req.getWorkspaceId() != null && !req.getWorkspaceId().isEmpty()) {
                UUID wsId = UUID.fromString(req.getWorkspaceId());
                var wsOpt = entityManager.findWorkspaceItemById(wsId, ParentType.WORKSPACE);
                if (wsOpt.isEmpty()) {
                    return ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ApiErrorResponse(false, "Workspace not found: " + wsId, "ERR_WORKSPACE_NOT_FOUND"));
                }
                parent = wsOpt.get();
                // Workspace-level creation requires EDIT on the workspace.
                if (!can(currentUser.getId().toString(), wsId, AccessRight.EDIT)) {
                    return ResponseEntity.status(HttpStatus.FORBIDDEN)
                            .body(new ApiErrorResponse(false, "No EDIT permission on workspace", "ERR_NO_PERMISSION"));
                }
            }

            // Build page — IDENTICAL to createPage
            Page newPage = pageService.buildNewPageFromRequest(req);
            // New pages start private with no public root.
            newPage.setPublic(false);
            newPage.setPublicRootId(null);
            // Under a public parent the page joins that parent's public tree, as in createPage.
            if (parent != null && parent.isPublic()) {
                newPage.setRootId(parent.getRootId() != null ? parent.getRootId() : parent.getId());
            }
            // Parent fields come from the request.
            pageService.setParentForNewPage(req, newPage);

            // Both inheritance switches follow the single request flag.
            if (req.isInherit()) {
                newPage.setInheritRoles(true);
                newPage.setInheritAccess(true);
            } else {
                newPage.setInheritRoles(false);
                newPage.setInheritAccess(false);
            }

            // === KEY DIFFERENCE: place page at END of sibling list ===
            Page savedPage = entityManager.createWorkspaceItemAtEnd(newPage, currentUser.getId(), deviceUUID);

            // Owner role and EDIT permission are created after the save.
            assignDefaultAccess(savedPage, currentUser.getId(), deviceId);

            // Broadcasts the "create" change as createPage does; this variant sends no mention
            // notifications.
            entityManager.notifyAboutWorkspaceItemChange(
                    savedPage.getId(),
                    savedPage.getClass().getSimpleName(),
                    "create", savedPage.getName(), savedPage.getRootId(), currentUser.getId()
            );
            loggingService.logInfo("Page created (UI v2) with ID " + savedPage.getId());

            // Returns 201 with the new id.
            return ResponseEntity.status(HttpStatus.CREATED)
                    .body(Map.of("id", savedPage.getId().toString()));
        } catch (IllegalArgumentException e) {
            // Malformed ids and invalid arguments become 400 with the exception message.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                    new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST")
            );
        } catch (DbQueryBudgetExceededException e) {
            // A query-budget overrun is reported as 429 ERR888.
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(
                    new ApiErrorResponse(false, "Request was limited to protect database stability", "ERR888")
            );
        } catch (UnexpectedRollbackException e) {
            // A rollback exception whose cause chain contains a budget overrun is also reported as
            // 429; any other rollback becomes 500 ERR58.
            if (hasCause(e, DbQueryBudgetExceededException.class)) {
                return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(
                        new ApiErrorResponse(false, "Request was limited to protect database stability", "ERR888")
                );
            }
            // Non-budget rollbacks are logged before the 500.
            loggingService.logException(e);
            return internalServerError("An error occurred while creating the page.", "ERR58");
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("An error occurred while creating the page.", "ERR58");
        }
    }

    /**
     * Reports whether the throwable or any exception in its cause chain is an instance of the
     * given type.
     */
    private boolean hasCause(Throwable throwable, Class<? extends Throwable> type) {
        Throwable cursor = throwable;
        // Ends at the root cause, where getCause returns null; Throwable also returns null for a
        // cause that points to itself.
        while (cursor != null) {
            if (type.isInstance(cursor)) {
                return true;
            }
            // Moves one level down the cause chain.
            cursor = cursor.getCause();
        }
        return false;
    }

}
