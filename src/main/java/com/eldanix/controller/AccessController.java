/*
 * Exposes the REST endpoints under /v1/access that grant, change and revoke item permissions,
 * roles, group membership, inheritance flags and PIN or TOTP protection, delegating storage and
 * access decisions to AccessManager and EntityManager. Most mutating endpoints first run a rate
 * limit and an authorization check (checkRateLimitAndPermissions, canModifyAccess or
 * canManageGroup), then call AccessManager, then emit best-effort side effects: in-app
 * notifications, real-time pushes, attention facts, context hooks and optional share mails whose
 * manual link is folded into the response. File (attachment) grants share the permission endpoints
 * but follow their own authorization path. Reads of roles, inheritance flags and detailed groups
 * may first be answered by an optional desktop read service.
 */
package com.eldanix.controller;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.accountmail.AccountMailer;
import com.eldanix.attention.service.AttentionFactUpsertService;
import com.eldanix.config.RateLimiter;
import com.eldanix.desktop.sync.DesktopRemoteFirstAccessReadService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentPermission;
import com.eldanix.model.Folder;
import com.eldanix.model.Group;
import com.eldanix.model.NotificationType;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.SystemDiskFolders;
import com.eldanix.model.TotpAuth;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.objectcontext.ObjectContextHooks;
import com.eldanix.payload.request.CreateGroupRequest;
import com.eldanix.payload.request.CreatePermissionRequest;
import com.eldanix.payload.request.CreateRoleRequest;
import com.eldanix.payload.request.InheritanceFlagsRequest;
import com.eldanix.payload.request.TransferGroupOwnershipRequest;
import com.eldanix.payload.request.UpdateGroupRequest;
import com.eldanix.payload.request.UpdatePermissionByItemRequest;
import com.eldanix.payload.request.UpdatePermissionRequest;
import com.eldanix.payload.request.UpdateRoleRequest;
import com.eldanix.payload.request.UpsertGroupRoleRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.PermissionRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.ContactLinkService;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.NotificationSseService;
import com.eldanix.service.PinService;
import com.eldanix.service.TotpService;
import com.eldanix.share.SharedWithYouMailer;
import com.eldanix.socket.NotificationSocketService;
import com.eldanix.util.UserAvatarUrl;

import io.swagger.v3.oas.annotations.Parameter;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Most mutating endpoints take an optional deviceId request parameter that DeviceIdResolver turns
 * into the device UUID handed to AccessManager. Failures are mostly caught and turned into status
 * codes, but the bodies vary: some are ApiErrorResponse objects, some plain strings and some maps
 * with an "error" key, so clients must accept all three shapes.
 */
@RestController
@RequestMapping("/v1/access")
public class AccessController {

    // Optional; null when no hooks bean is configured.
    @Autowired(required = false)
    ObjectContextHooks objectContextHooks;

    /**
     * Turns the optional deviceId request parameter into the UUID passed to AccessManager write
     * calls.
     */
    private final DeviceIdResolver deviceIdResolver;
    /**
     * Holds the access model: permissions, roles, groups, VIEW checks and their caches; most
     * authorization decisions here end in one of its calls.
     */
    private final AccessManager accessManager;
    /**
     * Resolves workspace items; detectParentType gives an id's type, which findWorkspaceItemById
     * needs, so throughout this controller the two are called as a pair.
     */
    private final EntityManager entityManager;
    private final LoggingService loggingService;
    private final RateLimiter rateLimiter;
    private final PinService pinService;
    private final TotpService totpService;
    private final NotificationService notificationService;
    private final NotificationSocketService notificationSocketService;
    private final EmailNotificationService emailNotificationService;
    private final AttentionFactUpsertService attentionFactUpsertService;
    private final AttachmentRepository attachmentRepository;

    // Optional; contact linking runs only where the service exists.
    @Autowired(required = false)
    ContactLinkService contactLinkService;
    private final AttachmentService attachmentService;
    /**
     * Resolved with getIfAvailable on each read rather than at construction, so a missing bean
     * simply sends those reads to the local store.
     */
    private final ObjectProvider<DesktopRemoteFirstAccessReadService> desktopAccessReadProvider;

    /**
     * Pushes a real-time "notification created" event after addNotification has stored the in-app
     * notification; the grant and revoke paths call it inside the same best-effort try block as
     * the notification.
     */
    @Autowired
    private NotificationSseService notificationSseService2;
    @Autowired
    private LiveKitRoomRepository liveKitRoomRepository;
    @Autowired
    private UserWorkspaceMembershipRepository userWorkspaceMembershipRepository;
    @Autowired
    private PermissionRepository permissionRepository;
    /**
     * Window in seconds, 3 unless configured, during which revoking inheritance on a just-created
     * item sends no per-member revoke notifications; updateInheritanceFlags compares it with the
     * item's age in milliseconds.
     */
    @Value("${notifications.create-fanout-delay-seconds:3}")
    private long createFanoutDelaySeconds;
    /**
     * Optional; when absent, mailShared returns null before touching its Supplier, so the lambdas
     * that dereference this field are never run.
     */
    @Autowired(required = false)
    private SharedWithYouMailer sharedMail;
    /**
     * Optional; when present, updateRole mails role changes through it, otherwise through
     * EmailNotificationService.
     */
    @Autowired(required = false)
    AccountMailer accountMailer;

    /**
     * Required collaborators arrive through this constructor; the remaining ones are
     * field-injected, several of them optional and therefore null-checked at each use.
     */
    public AccessController(DeviceIdResolver deviceIdResolver,
                            AccessManager accessManager,
                            EntityManager entityManager,
                            LoggingService loggingService,
                            RateLimiter rateLimiter, PinService pinService, TotpService totpService, NotificationService notificationService, NotificationSocketService notificationSocketService, EmailNotificationService emailNotificationService, AttentionFactUpsertService attentionFactUpsertService, AttachmentRepository attachmentRepository, AttachmentService attachmentService, ObjectProvider<DesktopRemoteFirstAccessReadService> desktopAccessReadProvider) {
        this.deviceIdResolver = deviceIdResolver;
        this.accessManager = accessManager;
        this.entityManager = entityManager;
        this.loggingService = loggingService;
        this.rateLimiter = rateLimiter;
        this.pinService = pinService;
        this.totpService = totpService;
        this.notificationService = notificationService;
        this.notificationSocketService = notificationSocketService;
        this.emailNotificationService = emailNotificationService;
        this.attentionFactUpsertService = attentionFactUpsertService;
        this.attachmentRepository = attachmentRepository;
        this.attachmentService = attachmentService;
        this.desktopAccessReadProvider = desktopAccessReadProvider;
    }

    /** Sends a "shared with you" mail to someone other than the caller; returns the
     *  link to hand over manually when the mail was not sent, otherwise null. */
    private String mailShared(UUID callerId, UUID recipientId,
             java.util.function.Supplier<java.util.Optional<SharedWithYouMailer.Target>> target) {
        // Skips mail when the mailer is absent, the recipient unknown or the caller is sharing
        // with themselves. The target is a Supplier so that building it, which dereferences
        // sharedMail inside the caller's lambda, only happens after this check.
        if (sharedMail == null || recipientId == null || recipientId.equals(callerId)) return null;
        try {
            // An empty target means nothing is mailed. Only an outcome flagged manual yields its
            // link; a mail that was actually sent ends as null, so the response then carries no
            // shareLink.
            return target.get()
                    .map(t -> sharedMail.toUser(callerId, recipientId, t))
                    .filter(SharedWithYouMailer.Outcome::manual)
                    .map(SharedWithYouMailer.Outcome::link)
                    .orElse(null);
        } catch (RuntimeException e) {
            // Mail problems are logged and swallowed so that a grant that already succeeded is
            // never reported as failed.
            loggingService.logInfo("SHARE_MAIL failed: " + e.getMessage());
            return null;
        }
    }

    /** Response envelope that serializes as the wrapped body plus the
     *  shareMail / shareLink keys for a manual handover. */
    public record ShareMailBody(@JsonUnwrapped Object body, String shareMail, String shareLink) {
        @JsonUnwrapped public Object body() { return body; }
    }

    /**
     * Wraps only when there is a manual link to report; with a null link the body is returned
     * unchanged, so ordinary responses keep their usual shape.
     */
    private static Object withShareMail(Object body, String manualLink) {
        return (manualLink == null || body == null) ? body : new ShareMailBody(body, "manual", manualLink);
    }

    /** File grants via the access panel. */
    private ResponseEntity<Object> createAttachmentPermission(UserPrincipal currentUser,
            CreatePermissionRequest req, AccessRight ar, AccessType at,
            List<AccessMethod> chain, String deviceId) {
        UUID callerId = currentUser.getId();
        // Attachment grants do not pass through checkRateLimitAndPermissions, since the request
        // may carry no workspace item id, so the rate limit is applied here directly.
        if (rateLimiter.isRateLimited(callerId.toString()))
            return ResponseEntity.status(429)
                    .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        var attOpt = attachmentRepository.findById(req.getAttachmentId());
        // A soft-deleted attachment is answered exactly like a missing one.
        if (attOpt.isEmpty() || attOpt.get().isDeleted())
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Attachment not found", "ERR_ATTACHMENT_NOT_FOUND"));
        Attachment att = attOpt.get();
        // Sharing is allowed, in this order, to the attachment owner, to anyone attachmentService
        // lets manage it, or to anyone who may modify access on the attachment's resolved parent
        // item; each later check runs only when the earlier ones failed, and an attachment without
        // a resolvable parent fails the last one.
        boolean canShare = callerId.equals(att.getOwnerId());
        if (!canShare) canShare = attachmentService.canManageAttachment(att, callerId);
        if (!canShare) canShare = attachmentService.resolveRealParentForAttachment(att)
                .map(parent -> canModifyAccess(callerId, parent.getId()))
                .orElse(false);
        if (!canShare)
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No permission to share attachment", "ERR403"));
        try {
            String shareManual = null;
            UUID devId = deviceIdResolver.resolve(deviceId);
            // Both userId and groupId from the request are forwarded; whichever is set decides
            // whether the grant targets a person or a group.
            AttachmentPermission p = accessManager.createAttachmentPermission(
                    att.getId(), req.getUserId(), req.getGroupId(), ar, at, chain, devId);
            // Hooks fire only when a hooks bean exists and the grant reaches a group or a user
            // other than the caller.
            if (objectContextHooks != null && sharesWithSomeoneElse(p.getUserId(), p.getGroupId(), callerId))
                objectContextHooks.sharedAttachment(callerId, att, "access");
            // Notify the recipient; best-effort, never fails the grant.
            if (p.getUserId() != null && !p.getUserId().equals(callerId)) {
                try {
                    // The notification names the attachment by id and original file name and
                    // carries no workspace id or link.
                    notificationService.addNotification(new NotificationCreateRequest(
                            p.getUserId(), callerId, null,
                            NotificationType.ACCESS_GRANTED, "ACCESS_GRANTED", "ACCESS_GRANTED_DESC",
                            null, att.getId(), att.getOriginalFileName(), false, null));
                    notificationSseService2.sendNotificationCreated(p.getUserId(), "ACCESS_GRANTED", att.getId());
                } catch (Exception notifEx) {
                    loggingService.logInfo("ACCESS_GRANTED attachment notification failed: " + notifEx.getMessage());
                }
                // Mail is attempted only for a direct grant to another user; group grants get
                // neither a notification nor a mail here.
                shareManual = mailShared(callerId, p.getUserId(), () -> sharedMail.file(att, ar));
            }
            // A manual share link, if any, is merged into the returned permission through
            // ShareMailBody.
            return ResponseEntity.ok(withShareMail(p, shareManual));
        } catch (Exception e) {
            // Any failure in the grant itself becomes a 500 whose plain-string body includes the
            // exception message.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error creating attachment permission: " + e.getMessage());
        }
    }

    @PostMapping("/permissions")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> createPermission(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody CreatePermissionRequest req,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();

        AccessRight ar;
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for a missing one; catching Exception turns both into a 400 with a plain-string
            // body.
            ar = AccessRight.valueOf(req.getAccessRight());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body("Invalid AccessRight: " + req.getAccessRight());
        }

        AccessType at;
        try {
            at = AccessType.valueOf(req.getAccessType());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body("Invalid AccessType: " + req.getAccessType());
        }

        // A missing methodChain yields an empty list; one bad entry rejects the whole request,
        // e.g. ["NONE","FOO"] returns 400 naming FOO.
        List<AccessMethod> chain = new ArrayList<>();
        if (req.getMethodChain() != null) {
            for (String m : req.getMethodChain()) {
                try {
                    chain.add(AccessMethod.valueOf(m));
                } catch (Exception e) {
                    return ResponseEntity.badRequest().body("Invalid AccessMethod: " + m);
                }
            }
        }

        // File grants go to the attachment variant.
        if (req.getAttachmentId() != null)
            return createAttachmentPermission(currentUser, req, ar, at, chain, deviceId);

        // Runs after all parsing, so malformed input gets 400 before the rate limit or the
        // authorization check is consulted; file grants left above and never reach it.
        ResponseEntity<Object> preCheckResponse = checkRateLimitAndPermissions(callerId, req.getWorkspaceItemId());
        if (preCheckResponse != null) {
            return preCheckResponse;
        }

        try {
            String shareManual = null;
            UUID devId = deviceIdResolver.resolve(deviceId);
            // Everything needed for the grant comes from the parsed request; the resolved device
            // id is recorded alongside.
            Permission p = accessManager.createPermission(
                    req.getWorkspaceItemId(),
                    req.getUserId(),
                    req.getGroupId(),
                    ar,
                    at,
                    chain,
                    devId
            );
            // Same hook rule as for file grants, with the item's detected type passed along.
            if (objectContextHooks != null && sharesWithSomeoneElse(p.getUserId(), p.getGroupId(), callerId))
                objectContextHooks.sharedItem(callerId, p.getWorkspaceItemId(),
                        entityManager.detectParentType(p.getWorkspaceItemId()), "access");
            // Notify the user the permission was granted to.
            if (p.getUserId() != null && !p.getUserId().equals(callerId)) {
                try {
                    String objectName = null;
                    // The type is detected first because findWorkspaceItemById needs it; the name
                    // stays null when the item cannot be found.
                    ParentType objType = entityManager.detectParentType(p.getWorkspaceItemId());
                    Optional<WorkspaceItem> itemOpt = entityManager.findWorkspaceItemById(p.getWorkspaceItemId(), objType);
                    if (itemOpt.isPresent()) {
                        WorkspaceItem item = itemOpt.get();
                        objectName = item.getName();
                    }
                    // Link to the granted section; grantedWorkspaceId is the item's root.
                    String grantedLink;
                    // Only page, project, form and flow items get a section link. A null type
                    // makes the switch throw inside this try, which drops just the notification
                    // and logs it.
                    switch (objType) {
                        case PAGE: grantedLink = "/pages/" + p.getWorkspaceItemId(); break;
                        case PROJECT: grantedLink = "/projects/" + p.getWorkspaceItemId(); break;
                        case FORM: grantedLink = "/forms/" + p.getWorkspaceItemId(); break;
                        case FLOW: grantedLink = "/flow/" + p.getWorkspaceItemId(); break;
                        default: grantedLink = null;
                    }
                    // The role parameter is the permission's AccessRight name, e.g. EDIT.
                    java.util.Map<String, String> grantedParams =
                            p.getAccessRight() != null ? java.util.Map.of("role", p.getAccessRight().name()) : null;
                    // The notification is scoped to the item's root id, or to none when the item
                    // was not found.
                    java.util.UUID grantedWorkspaceId = itemOpt.isPresent() ? itemOpt.get().getRootId() : null;
                    notificationService.addNotification(new com.eldanix.dto.NotificationCreateRequest(
                            p.getUserId(), callerId, grantedWorkspaceId,
                            NotificationType.ACCESS_GRANTED, "ACCESS_GRANTED", "ACCESS_GRANTED_DESC",
                            grantedLink, p.getWorkspaceItemId(), objectName, false, grantedParams));
                    // Real-time push to the recipient.
                    notificationSseService2.sendNotificationCreated(
                            p.getUserId(), "ACCESS_GRANTED", p.getWorkspaceItemId());
                } catch (Exception notifEx) {
                    loggingService.logInfo("ACCESS_GRANTED notification failed: " + notifEx.getMessage());
                }
                // The mail target describes the item and the access level derived from the
                // permission's right.
                shareManual = mailShared(callerId, p.getUserId(),
                        () -> sharedMail.item(p.getWorkspaceItemId(),
                                SharedWithYouMailer.access(p.getAccessRight())));
            }
            // Attention fact for the ACL change.
            try {
                // Detected again rather than reused because the earlier detection only runs for
                // grants to another user; this block runs for every grant, including group grants
                // whose userId is null.
                ParentType objType = entityManager.detectParentType(p.getWorkspaceItemId());
                attentionFactUpsertService.upsertAclChanged(
                        p.getUserId(), objType, p.getWorkspaceItemId(), callerId,
                        "Права доступа изменились");
            } catch (Exception e) { loggingService.logException(e); }
            // The attention fact is attempted after notifications and mail, and its failure is
            // only logged, so the permission is returned either way.
            return ResponseEntity.ok(withShareMail(p, shareManual));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error creating permission: " + e.getMessage());
        }
    }

    @PatchMapping("/permissions/{permissionId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> updatePermission(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID permissionId,
            @RequestBody UpdatePermissionRequest req,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();

        // Workspace permissions are looked up first and the attachment store is queried only on a
        // miss, so an id present in both is handled as a workspace permission.
        Optional<Permission> permOpt = accessManager.findPermissionById(permissionId);
        Optional<AttachmentPermission> attPermOpt = permOpt.isPresent()
                ? java.util.Optional.empty()
                : accessManager.findAttachmentPermissionById(permissionId);

        // Neither store knows the id: 404 before any body field is parsed.
        if (permOpt.isEmpty() && attPermOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body("Permission not found: " + permissionId);
        }

        // Each of the three update fields is optional and stays null when absent; only a present
        // but unknown value is rejected.
        AccessRight newAr = null;
        if (req.getAccessRight() != null) {
            try {
                newAr = AccessRight.valueOf(req.getAccessRight());
            } catch (Exception e) {
                return ResponseEntity.badRequest().body("Invalid AccessRight: " + req.getAccessRight());
            }
        }

        AccessType newAt = null;
        if (req.getAccessType() != null) {
            try {
                newAt = AccessType.valueOf(req.getAccessType());
            } catch (Exception e) {
                return ResponseEntity.badRequest().body("Invalid AccessType: " + req.getAccessType());
            }
        }

        // A missing chain stays null while an empty array builds an empty list, so the two reach
        // AccessManager differently.
        List<AccessMethod> newChain = null;
        if (req.getMethodChain() != null) {
            newChain = new ArrayList<>();
            for (String m : req.getMethodChain()) {
                try {
                    newChain.add(AccessMethod.valueOf(m));
                } catch (Exception e) {
                    return ResponseEntity.badRequest().body("Invalid AccessMethod: " + m);
                }
            }
        }

        // Attachment (file) grants: route to the dedicated flow, skipping workspace checks.
        if (attPermOpt.isPresent()) {
            AttachmentPermission existingAtt = attPermOpt.get();
            // Same rate limit as the workspace path, applied here because the workspace pre-check
            // is not used for file grants.
            if (rateLimiter.isRateLimited(callerId.toString()))
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            Optional<Attachment> att = attachmentRepository.findById(existingAtt.getAttachmentId());
            // Updating needs the attachment to exist plus one of owner, manage rights or
            // access-modify rights on its parent, the same rule as creating a file grant.
            boolean canModify = att.isPresent() && (
                    callerId.equals(att.get().getOwnerId())
                    || attachmentService.canManageAttachment(att.get(), callerId)
                    || attachmentService.resolveRealParentForAttachment(att.get())
                            .map(parent -> canModifyAccess(callerId, parent.getId()))
                            .orElse(false));
            if (!canModify)
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No permission to modify attachment access", "ERR403"));
            try {
                UUID devId = deviceIdResolver.resolve(deviceId);
                // The caller id is passed so AccessManager can attribute the change.
                AttachmentPermission updated = accessManager.updateAttachmentPermission(
                        permissionId, newAr, newAt, newChain, callerId, devId);
                return ResponseEntity.ok(updated);
            } catch (Exception e) {
                loggingService.logException(e);
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body("Error updating attachment permission: " + e.getMessage());
            }
        }

        Permission existingPerm = permOpt.get();
        // Authorization is judged on the item the stored permission belongs to, never on an item
        // named in the body.
        ResponseEntity<Object> preCheckResponse = checkRateLimitAndPermissions(callerId, existingPerm.getWorkspaceItemId());
        if (preCheckResponse != null) {
            return preCheckResponse;
        }

        try {
            UUID devId = deviceIdResolver.resolve(deviceId);
            // Null right, type or chain are forwarded as null for the fields the caller did not
            // send.
            Permission updated = accessManager.updatePermission(
                    permissionId, newAr, newAt, newChain, callerId, devId
            );
            // Notify the initiator.
            notificationService.addNotification(
                    callerId,
                    7,
                    "PERMISSION_UPDATED",
                    "PERMISSION_UPDATED_DESC",
                    "/v1/access/permissions/" + updated.getId(),
                    updated.getId(),
                    "permission"
            );
            // The grantee gets a second notification only when it is a user other than the caller;
            // group grants notify only the caller.
            if (updated.getUserId() != null && !updated.getUserId().equals(callerId)) {
                notificationService.addNotification(
                        updated.getUserId(),
                        7,
                        "PERMISSION_UPDATED_FOR_YOU",
                        "PERMISSION_UPDATED_FOR_YOU_DESC",
                        "/v1/access/permissions/" + updated.getId(),
                        updated.getId(),
                        "permission"
                );
            }
            // Attention fact for the ACL change.
            try {
                // ACL-change attention facts are best-effort here; errors are discarded without
                // logging.
                ParentType objectType = entityManager.detectParentType(updated.getWorkspaceItemId());
                attentionFactUpsertService.upsertAclChanged(
                        updated.getUserId(), objectType, updated.getWorkspaceItemId(),
                        callerId, "Права доступа изменились");
            } catch (Exception ignored) {}
            return ResponseEntity.ok(updated);
        } catch (NoSuchElementException e) {
            // Raised when the permission vanished between the lookup above and the update;
            // answered as 404.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Permission not found");
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error updating permission: " + e.getMessage());
        }
    }

    @DeleteMapping("/permissions/{permissionId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> deletePermission(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID permissionId,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();

        // Same two-step lookup as updatePermission: workspace permissions first, the attachment
        // store only on a miss.
        Optional<Permission> pOpt = accessManager.findPermissionById(permissionId);
        Optional<AttachmentPermission> attPOpt = pOpt.isPresent()
                ? java.util.Optional.empty()
                : accessManager.findAttachmentPermissionById(permissionId);

        if (pOpt.isEmpty() && attPOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body("Permission not found: " + permissionId);
        }

        // Attachment (file) grants: route to the dedicated flow, skipping workspace checks.
        if (attPOpt.isPresent()) {
            AttachmentPermission attPerm = attPOpt.get();
            if (rateLimiter.isRateLimited(callerId.toString()))
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            Optional<Attachment> att = attachmentRepository.findById(attPerm.getAttachmentId());
            // Revoking a file grant is allowed to the attachment owner, to a caller who may modify
            // access on the attachment's parent, or to the grantee themselves, so a user can drop
            // a file share they received.
            boolean canModify = att.isPresent() && (
                    callerId.equals(att.get().getOwnerId())
                    || attachmentService.resolveRealParentForAttachment(att.get())
                            .map(parent -> canModifyAccess(callerId, parent.getId()))
                            .orElse(false)
                    || callerId.equals(attPerm.getUserId()));
            if (!canModify)
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No permission to revoke attachment access", "ERR403"));
            try {
                UUID devId = deviceIdResolver.resolve(deviceId);
                accessManager.deleteAttachmentPermission(permissionId, callerId, devId);
                // attPerm was loaded before deletion, so its user and attachment ids are still at
                // hand for the notification.
                if (attPerm.getUserId() != null && !attPerm.getUserId().equals(callerId)) {
                    try {
                        notificationService.addNotification(new NotificationCreateRequest(
                                attPerm.getUserId(), callerId, null,
                                NotificationType.ACCESS_REVOKED, "ACCESS_REVOKED", "ACCESS_REVOKED_DESC",
                                null, attPerm.getAttachmentId(), null, false, null));
                        notificationSseService2.sendNotificationCreated(attPerm.getUserId(), "ACCESS_REVOKED", attPerm.getAttachmentId());
                    } catch (Exception notifEx) {
                        loggingService.logInfo("ACCESS_REVOKED attachment notification failed: " + notifEx.getMessage());
                    }
                }
                // Attachment revocation answers 200 with a success ApiErrorResponse, while the
                // workspace branch below answers 204 with no body.
                return ResponseEntity.ok(new ApiErrorResponse(true, "Permission deleted", "SUCCESS"));
            } catch (Exception e) {
                loggingService.logException(e);
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body("Error deleting attachment permission: " + e.getMessage());
            }
        }

        Permission perm = pOpt.get();
        ResponseEntity<Object> preCheckResponse = checkRateLimitAndPermissions(callerId, perm.getWorkspaceItemId());
        if (preCheckResponse != null) {
            return preCheckResponse;
        }

        try {
            UUID devId = deviceIdResolver.resolve(deviceId);
            // perm was read before this call, so the revoked grantee and right remain known for
            // the notification.
            accessManager.deletePermission(permissionId, callerId, devId);

            // Notify the affected user that their access was revoked.
            if (perm.getUserId() != null && !perm.getUserId().equals(callerId)) {
                try {
                    String objectName = null;
                    ParentType objType = entityManager.detectParentType(perm.getWorkspaceItemId());
                    Optional<WorkspaceItem> itemOpt = entityManager.findWorkspaceItemById(perm.getWorkspaceItemId(), objType);
                    if (itemOpt.isPresent()) {
                        objectName = itemOpt.get().getName();
                    }
                    // Same section link as for ACCESS_GRANTED.
                    String revokedLink;
                    // Same type-to-section mapping as the grant notification; other types get no
                    // link.
                    switch (objType) {
                        case PAGE: revokedLink = "/pages/" + perm.getWorkspaceItemId(); break;
                        case PROJECT: revokedLink = "/projects/" + perm.getWorkspaceItemId(); break;
                        case FORM: revokedLink = "/forms/" + perm.getWorkspaceItemId(); break;
                        case FLOW: revokedLink = "/flow/" + perm.getWorkspaceItemId(); break;
                        default: revokedLink = null;
                    }
                    java.util.Map<String, String> revokedParams =
                            perm.getAccessRight() != null ? java.util.Map.of("role", perm.getAccessRight().name()) : null;
                    // Unlike the grant notification, the revoke notification carries no workspace
                    // id.
                    notificationService.addNotification(new NotificationCreateRequest(
                            perm.getUserId(), callerId, null,
                            NotificationType.ACCESS_REVOKED, "ACCESS_REVOKED", "ACCESS_REVOKED_DESC",
                            revokedLink, perm.getWorkspaceItemId(), objectName, false, revokedParams));
                    // Real-time push to the affected user.
                    notificationSseService2.sendNotificationCreated(perm.getUserId(), "ACCESS_REVOKED", perm.getWorkspaceItemId());
                } catch (Exception notifEx) {
                    loggingService.logInfo("ACCESS_REVOKED notification failed: " + notifEx.getMessage());
                }
            }

            // Workspace revocation answers 204 with no body.
            return ResponseEntity.noContent().build(); // 204
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error deleting permission: " + e.getMessage());
        }
    }

    @PostMapping("/add-user")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> addUserToWorkspaceItem(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam UUID workspaceItemId,
            @RequestParam UUID userId,
            @RequestParam String role,
            @RequestParam String accessRight,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();
        // The pre-check runs before the existence check, so for an unknown item the authorization
        // answer comes before the 404.
        ResponseEntity<Object> preCheckResponse = checkRateLimitAndPermissions(callerId, workspaceItemId);
        if (preCheckResponse != null) {
            return preCheckResponse;
        }
        // Check item existence
        Optional<WorkspaceItem> itemOpt = findWorkspaceItem(workspaceItemId);
        if (itemOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Item not found", "ERR_ITEM_NOT_FOUND"));
        }

        // Role and right are parsed only after authorization and the item lookup; an unknown name
        // gives 400.
        RoleType roleType = parseRoleType(role);
        if (roleType == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Invalid role", "ERR_ROLE"));
        }

        AccessRight ar = parseAccessRight(accessRight);
        if (ar == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Invalid accessRight", "ERR_AR"));
        }

        try {
            UUID devId = deviceIdResolver.resolve(deviceId);

            // Create the role
            accessManager.createRole(
                    workspaceItemId,
                    userId,
                    null,
                    roleType,
                    devId
            );

            // Create a permission for the user
            List<AccessMethod> chain = new ArrayList<>();
            // The new permission gets a single NONE method, the same placeholder that setPin and
            // setTotp replace when they add PIN or OTP.
            chain.add(AccessMethod.NONE);
            AccessType accessType = AccessType.PRIVATE;

            // Role first, then permission; both are made for the same user and item with the same
            // device id.
            accessManager.createPermission(
                    workspaceItemId,
                    userId,
                    null,
                    ar,
                    accessType,
                    chain,
                    devId
            );
            // Hooks fire only when the added user is not the caller.
            if (objectContextHooks != null && sharesWithSomeoneElse(userId, null, callerId))
                objectContextHooks.sharedItem(callerId, workspaceItemId,
                        entityManager.detectParentType(workspaceItemId), "access");

            // Contact linking is best-effort: the grant above must not fail because of it.
            if (contactLinkService != null) {
                // Only RuntimeException is caught and logged here, so the grant above stands even
                // when linking fails.
                try { contactLinkService.ensureMutualAccepted(callerId, userId); }
                catch (RuntimeException ex) { loggingService.logException(ex); }
            }

            // The response echoes role and accessRight as the caller sent them.
            Map<String, String> response = Map.of(
                    "status", "user added",
                    "userId", userId.toString(),
                    "role", role,
                    "accessRight", accessRight
            );

            // 1) Notify the initiator (callerId)
            notificationService.addNotification(
                    callerId,
                    7,
                    "USER_ADDED_TO_ITEM",
                    "USER_ADDED_TO_ITEM_DESC",
                    "/v1/access/items/" + workspaceItemId,
                    workspaceItemId,
                    "WorkspaceItem"
            );

            // 2) Notify the affected user (userId)
            notificationService.addNotification(
                    userId,
                    7,
                    "YOU_WERE_ADDED_TO_ITEM",
                    "YOU_WERE_ADDED_TO_ITEM_DESC",
                    "/v1/access/items/" + workspaceItemId,
                    workspaceItemId,
                    "WorkspaceItem"
            );

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // A failure in either notification also lands here, so a 500 does not prove that the
            // role and permission were not created.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error adding user to item", "ERR500"));
        }
    }

    @DeleteMapping("/remove-user")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> removeUserFromWorkspaceItem(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam UUID workspaceItemId,
            @RequestParam UUID userId,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();
        ResponseEntity<Object> preCheckResponse = checkRateLimitAndPermissions(callerId, workspaceItemId);
        if (preCheckResponse != null) {
            return preCheckResponse;
        }
        // Resolved before the try, so it sits outside the 500 handling below.
        UUID devId = deviceIdResolver.resolve(deviceId);

        try {
            // Remove Permissions
            List<Permission> perms = accessManager.getPermissionsForItem(workspaceItemId);
            // Every permission of this user on the item is deleted; access held through groups is
            // untouched because only getUserId is compared.
            for (Permission p : perms) {
                if (userId.equals(p.getUserId())) {
                    accessManager.deletePermission(p.getId(), callerId, devId);
                }
            }

            // Remove Roles
            List<Role> roles = entityManager.getRolesForItem(workspaceItemId);
            // The user's roles on the item are removed the same way, after the permissions.
            for (Role r : roles) {
                if (userId.equals(r.getUserId())) {
                    accessManager.deleteRole(r.getId(), callerId, devId);
                }
            }

            Map<String, String> response = Map.of(
                    "status", "user removed",
                    "userId", userId.toString()
            );

            // 1) Notify the initiator (callerId)
            notificationService.addNotification(
                    callerId,
                    7,
                    "USER_REMOVED_FROM_ITEM",
                    "USER_REMOVED_FROM_ITEM_DESC",
                    "/v1/access/items/" + workspaceItemId,
                    workspaceItemId,
                    "WorkspaceItem"
            );

            // 2) Notify the affected user (userId)
            notificationService.addNotification(
                    userId,
                    7,
                    "YOU_WERE_REMOVED_FROM_ITEM",
                    "YOU_WERE_REMOVED_FROM_ITEM_DESC",
                    "/v1/access/items/" + workspaceItemId,
                    workspaceItemId,
                    "WorkspaceItem"
            );

            // Both notifications are sent before this response; the affected user is notified even
            // when it is the caller.
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error removing user from item", "ERR500"));
        }
    }

    @GetMapping("/check")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> checkAccess(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam UUID workspaceItemId,
            @RequestParam UUID userId,
            @RequestParam String requiredRight,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        // The required right is parsed before any authorization, so a bad name gives 400 even to
        // callers without access.
        AccessRight ar = parseAccessRight(requiredRight);
        if (ar == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Invalid requiredRight", "ERR_AR"));
        }

        UUID callerId = currentUser.getId();
        // Callers may always check their own access; checking another user's access needs VIEW on
        // the item. Example: caller A asking about B on item X needs VIEW on X, while A asking
        // about A does not.
        if (!callerId.equals(userId)
                && !accessManager.hasPermission(callerId.toString(), workspaceItemId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No permission to view accesses", "ERR403"));
        }

        try {
            // The answer is a single boolean for the parsed right, without naming how the access
            // was obtained.
            boolean hasAccess = accessManager.hasPermission(userId.toString(), workspaceItemId, ar);
            Map<String, Boolean> response = Map.of("hasAccess", hasAccess);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error checking access", "ERR500"));
        }
    }

    @GetMapping("/list")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> listAccess(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam UUID workspaceItemId,
            @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            // Security: only users with VIEW rights may list accesses
            if (!accessManager.hasPermission(currentUser.getId().toString(), workspaceItemId, AccessRight.VIEW)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No permission to view accesses", "ERR403"));
            }

            // Permissions and roles go back as stored entities in one map keyed permissions and
            // roles.
            List<Permission> perms = accessManager.getPermissionsForItem(workspaceItemId);
            List<Role> roles = entityManager.getRolesForItem(workspaceItemId);

            Map<String, Object> result = new HashMap<>();
            result.put("permissions", perms);
            result.put("roles", roles);

            return ResponseEntity.ok(result);

        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error listing access", "ERR500"));
        }
    }

    @PatchMapping("/update-by-item")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> updatePermissionByItem(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody UpdatePermissionByItemRequest req,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();
        UUID workspaceItemId = req.getWorkspaceItemId();
        // The item id comes from the body and is required; it is passed to AccessManager together
        // with the body's userId and groupId.
        if (workspaceItemId == null) {
            return ResponseEntity.badRequest().body("workspaceItemId is required");
        }

        // Authorization runs before the optional fields are parsed, the reverse of the order used
        // by updatePermission.
        ResponseEntity<Object> preCheckResponse = checkRateLimitAndPermissions(callerId, workspaceItemId);
        if (preCheckResponse != null) {
            return preCheckResponse;
        }

        // Parse optional fields only if provided
        AccessRight newAr = null;
        if (req.getAccessRight() != null) {
            try {
                newAr = AccessRight.valueOf(req.getAccessRight());
            } catch (Exception e) {
                return ResponseEntity.badRequest().body("Invalid AccessRight: " + req.getAccessRight());
            }
        }

        AccessType newAt = null;
        if (req.getAccessType() != null) {
            try {
                newAt = AccessType.valueOf(req.getAccessType());
            } catch (Exception e) {
                return ResponseEntity.badRequest().body("Invalid AccessType: " + req.getAccessType());
            }
        }

        // Method names are only validated here; the raw strings, not AccessMethod values, are
        // passed on.
        List<String> newChain = req.getMethodChain();
        if (newChain != null) {
            for (String m : newChain) {
                try {
                    AccessMethod.valueOf(m);
                } catch (Exception e) {
                    return ResponseEntity.badRequest().body("Invalid AccessMethod: " + m);
                }
            }
        }

        try {
            UUID devId = deviceIdResolver.resolve(deviceId);
            // The updated permission returned by AccessManager supplies the ids used in both
            // notifications.
            Permission updatedPerm = accessManager.updatePermissionByItemId(
                    workspaceItemId,
                    req.getUserId(),
                    req.getGroupId(),
                    newAr,
                    newAt,
                    newChain,
                    callerId,
                    devId
            );

            notificationService.addNotification(
                    callerId,
                    7,
                    "PERMISSION_UPDATED_BY_ITEM",
                    "PERMISSION_UPDATED_BY_ITEM_DESC",
                    "/v1/access/permissions/" + updatedPerm.getId(),
                    updatedPerm.getId(),
                    "permission"
            );
            // As in updatePermission, the grantee is notified only when it is a user other than
            // the caller.
            if (updatedPerm.getUserId() != null && !updatedPerm.getUserId().equals(callerId)) {
                notificationService.addNotification(
                        updatedPerm.getUserId(),
                        7,
                        "PERMISSION_UPDATED_FOR_YOU",
                        "PERMISSION_UPDATED_FOR_YOU_DESC",
                        "/v1/access/permissions/" + updatedPerm.getId(),
                        updatedPerm.getId(),
                        "permission"
                );
            }
            // Attention fact for the ACL change.
            try {
                // Same silent attention-fact step as in updatePermission.
                ParentType objectType = entityManager.detectParentType(updatedPerm.getWorkspaceItemId());
                attentionFactUpsertService.upsertAclChanged(
                        updatedPerm.getUserId(), objectType, updatedPerm.getWorkspaceItemId(),
                        callerId, "Права доступа изменились");
            } catch (Exception ignored) {}
            return ResponseEntity.ok(updatedPerm);

        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error updating permission by item: " + e.getMessage());
        }
    }

    // --- Groups ---
    @PostMapping("/groups")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> createGroup(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody CreateGroupRequest request,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();
        // Group endpoints use only the rate limit as a shared pre-check; the owner checks happen
        // per endpoint through canManageGroup.
        ResponseEntity<Object> rateCheck = checkRateLimitOnly(callerId);
        if (rateCheck != null) return rateCheck;

        // Only null or empty names are rejected; a name made of spaces passes.
        if (request.getGroupName() == null || request.getGroupName().isEmpty()) {
            return ResponseEntity.badRequest().body("Group name is required");
        }

        try {
            UUID devId = deviceIdResolver.resolve(deviceId);
            // A missing userIds list becomes an empty list, so a group may start with no members;
            // the caller id is passed as the acting user.
            Group group = accessManager.createGroup(
                    request.getGroupName(),
                    request.getUserIds() != null ? request.getUserIds() : Collections.emptyList(),
                    callerId,
                    devId,
                    request.getIcon()
            );

            notificationService.addNotification(
                    callerId,
                    7,
                    "GROUP_CREATED",
                    "GROUP_CREATED_DESC",
                    "/v1/access/groups/" + group.getId(),
                    group.getId(),
                    "group"
            );

            return ResponseEntity.ok(group);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error creating group: " + e.getMessage());
        }
    }

    @GetMapping("/groups/{groupId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> getGroupInfo(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID groupId) {
        UUID callerId = currentUser.getId();
        ResponseEntity<Object> rateCheck = checkRateLimitOnly(callerId);
        if (rateCheck != null) return rateCheck;
        try {
            com.eldanix.model.Group group = accessManager.getGroupById(groupId);
            String callerIdStr = callerId.toString();
            // Membership is tested on the string form of the caller's UUID because group user ids
            // are held as strings.
            boolean isOwner = group.getCreatedBy() != null && group.getCreatedBy().equals(callerId);
            boolean isMember = group.getUserIds() != null && group.getUserIds().contains(callerIdStr);
            if (!isOwner && !isMember) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No permission to view this group", "ERR403"));
            }
            return ResponseEntity.ok(group);
        } catch (Exception e) {
            // Every failure, including an unknown group, is reported as 404 with the raw exception
            // message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        }
    }

    @PatchMapping("/groups/{groupId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> updateGroup(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID groupId,
            @RequestBody UpdateGroupRequest request,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();
        ResponseEntity<Object> rateCheck = checkRateLimitOnly(callerId);
        if (rateCheck != null) return rateCheck;
        try {
            // The group is loaded first so canManageGroup can look at its creator; an unknown
            // group throws and ends in the 404 handler below.
            Group existing = accessManager.getGroupById(groupId);
            if (!canManageGroup(callerId, existing)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Only group owner or workspace owner can update the group", "ERR403"));
            }

            UUID devId = deviceIdResolver.resolve(deviceId);
            // Name, member list and icon are forwarded as sent, including nulls.
            Group updated = accessManager.updateGroup(
                    groupId,
                    request.getGroupName(),
                    request.getUserIds(),
                    callerId,
                    devId,
                    request.getIcon()
            );

            notificationService.addNotification(
                    callerId,
                    7,
                    "GROUP_UPDATED",
                    "GROUP_UPDATED_DESC",
                    "/v1/access/groups/" + updated.getId(),
                    updated.getId(),
                    "group"
            );
            return ResponseEntity.ok(updated);
        } catch (Exception e) {
            loggingService.logException(e);
            // Every failure, including one from the notification after the update, is answered as
            // 404.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Error updating group: " + e.getMessage());
        }
    }

    @DeleteMapping("/groups/{groupId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> deleteGroup(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID groupId,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();
        ResponseEntity<Object> rateCheck = checkRateLimitOnly(callerId);
        if (rateCheck != null) return rateCheck;
        try {
            Group existing = accessManager.getGroupById(groupId);
            if (!canManageGroup(callerId, existing)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Only group owner or workspace owner can delete the group", "ERR403"));
            }

            UUID devId = deviceIdResolver.resolve(deviceId);
            // The group is deleted only after the manage check has passed.
            accessManager.deleteGroup(groupId, callerId, devId);

            notificationService.addNotification(
                    callerId,
                    7,
                    "GROUP_DELETED",
                    "GROUP_DELETED_DESC",
                    "/v1/access/groups/" + groupId,
                    groupId,
                    "group"
            );
            return ResponseEntity.noContent().build();
        } catch (NoSuchElementException | IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Group not found or deleted with ID: " + groupId);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error deleting group: " + e.getMessage());
        }
    }

    @PostMapping("/groups/{groupId}/add-user")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> addUserToGroup(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID groupId,
            @RequestParam String userId,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();
        ResponseEntity<Object> rateCheck = checkRateLimitOnly(callerId);
        if (rateCheck != null) return rateCheck;
        // userId stays a string and is not checked to be a UUID before the add; it is parsed only
        // for the notification further down.
        if (userId == null || userId.isBlank()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "userId is required", "ERR_BAD_REQUEST"));
        }

        try {
            Group existing = accessManager.getGroupById(groupId);
            if (!canManageGroup(callerId, existing)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Only group owner or workspace owner can add members", "ERR403"));
            }
            UUID devId = deviceIdResolver.resolve(deviceId);
            // AccessManager returns the group as it stands after the add; its id is reused in both
            // notifications.
            Group group = accessManager.addUserToGroup(groupId, userId, callerId, devId);

            // 1) Notify initiator
            notificationService.addNotification(
                    callerId,
                    7,
                    "USER_ADDED_TO_GROUP",
                    "USER_ADDED_TO_GROUP_DESC",
                    "/v1/access/groups/" + group.getId(),
                    group.getId(),
                    "group"
            );

            // 2) Notify added user
            try {
                // If userId does not parse as a UUID, the personal notification is skipped
                // silently while the response still reports success.
                UUID userUuid = java.util.UUID.fromString(userId);
                notificationService.addNotification(
                        userUuid,
                        7,
                        "YOU_WERE_ADDED_TO_GROUP",
                        "YOU_WERE_ADDED_TO_GROUP_DESC",
                        "/v1/access/groups/" + group.getId(),
                        group.getId(),
                        "group"
                );
            } catch (Exception ignored) { }

            return ResponseEntity.ok(group);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Error adding user to group: " + e.getMessage());
        }
    }

    @DeleteMapping("/groups/{groupId}/remove-user")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> removeUserFromGroup(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID groupId,
            @RequestParam String userId,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();
        ResponseEntity<Object> rateCheck = checkRateLimitOnly(callerId);
        if (rateCheck != null) return rateCheck;
        if (userId == null || userId.isBlank()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "userId is required", "ERR_BAD_REQUEST"));
        }

        UUID devId = deviceIdResolver.resolve(deviceId);

        // Allow self-leave semantics via admin API path as well: if caller targets themselves, treat as /leave
        if (callerId.toString().equals(userId)) {
            // Self-removal takes the leave path with its own owner rules, so canManageGroup is not
            // consulted for it.
            return handleSelfLeaveGroup(groupId, callerId, devId);
        }

        try {
            Group existing = accessManager.getGroupById(groupId);
            if (!canManageGroup(callerId, existing)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Only group owner or workspace owner can remove other users", "ERR403"));
            }
            // Forbid removing the current group owner
            try {
                // The UUID check comes after the manage check, so a non-UUID userId from a manager
                // gets 400 while the same input from anyone else gets 403.
                UUID target = UUID.fromString(userId);
                if (existing.getCreatedBy() != null && existing.getCreatedBy().equals(target)) {
                    return ResponseEntity.status(HttpStatus.CONFLICT)
                            .body(new ApiErrorResponse(false, "Cannot remove group owner. Transfer ownership first.", "OWNER_MUST_TRANSFER_OWNERSHIP"));
                }
            } catch (IllegalArgumentException ignore) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "userId must be a UUID", "ERR_BAD_REQUEST"));
            }
            // If target user not member, return a helpful error
            if (existing.getUserIds() == null || !existing.getUserIds().contains(userId)) {
                // The membership test compares raw strings, so the text must match the stored id
                // exactly, including letter case.
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "User is not a member of this group", "GROUP_MEMBERSHIP_NOT_FOUND"));
            }
            // Reached only for a non-owner who is a listed member, by a caller allowed to manage
            // the group.
            Group group = accessManager.removeUserFromGroup(groupId, userId, callerId, devId);

            // 1) Notify initiator
            notificationService.addNotification(
                    callerId,
                    7,
                    "USER_REMOVED_FROM_GROUP",
                    "USER_REMOVED_FROM_GROUP_DESC",
                    "/v1/access/groups/" + group.getId(),
                    group.getId(),
                    "group"
            );

            // 2) Notify removed user
            try {
                // Here a parse or notification failure is logged, unlike the silent skip in
                // addUserToGroup.
                UUID userUuid = java.util.UUID.fromString(userId);
                notificationService.addNotification(
                        userUuid,
                        7,
                        "YOU_WERE_REMOVED_FROM_GROUP",
                        "YOU_WERE_REMOVED_FROM_GROUP_DESC",
                        "/v1/access/groups/" + group.getId(),
                        group.getId(),
                        "group"
                );
            } catch (Exception ex) { loggingService.logException(ex); }

            return ResponseEntity.ok(group);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Error removing user from group: " + e.getMessage());
        }
    }

    @PostMapping("/groups/{groupId}/leave")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> leaveGroup(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID groupId,
            @RequestParam(value = "deviceId", required = false) String deviceId) {
        UUID callerId = currentUser.getId();
        ResponseEntity<Object> rateCheck = checkRateLimitOnly(callerId);
        if (rateCheck != null) return rateCheck;
        // Leaving has no manage check; handleSelfLeaveGroup decides from the caller's own standing
        // in the group.
        UUID devId = deviceIdResolver.resolve(deviceId);
        return handleSelfLeaveGroup(groupId, callerId, devId);
    }

    @PostMapping("/groups/{groupId}/transfer-ownership")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> transferGroupOwnership(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID groupId,
            @RequestBody TransferGroupOwnershipRequest request,
            @RequestParam(value = "deviceId", required = false) String deviceId) {
        UUID callerId = currentUser.getId();
        ResponseEntity<Object> rateCheck = checkRateLimitOnly(callerId);
        if (rateCheck != null) return rateCheck;

        // A missing body or a blank id gives 400 before any lookup.
        if (request == null || request.getNewOwnerId() == null || request.getNewOwnerId().isBlank()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "newOwnerId is required", "ERR_BAD_REQUEST"));
        }

        final UUID newOwnerId;
        try {
            newOwnerId = UUID.fromString(request.getNewOwnerId());
        } catch (IllegalArgumentException ex) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "newOwnerId must be a UUID", "ERR_BAD_REQUEST"));
        }

        try {
            UUID devId = deviceIdResolver.resolve(deviceId);
            // AccessManager signals the outcome through exception types, mapped below: missing
            // group 404, IllegalAccessException 403, IllegalStateException 400, anything else 500.
            Group updated = accessManager.transferGroupOwnership(groupId, newOwnerId, callerId, devId);
            return ResponseEntity.ok(updated);
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "GROUP_NOT_FOUND"));
        } catch (IllegalAccessException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR403"));
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "BAD_REQUEST"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error transferring ownership", "ERR500"));
        }
    }

    // --- Roles ---
    @PostMapping("/roles")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> createRole(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody CreateRoleRequest req,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();

        // Authorization uses the item named in the request body.
        ResponseEntity<Object> preCheck = checkRateLimitAndPermissions(callerId, req.getWorkspaceItemId());
        if (preCheck != null) {
            return preCheck;
        }

        try {
            String shareManual = null;
            UUID devId = deviceIdResolver.resolve(deviceId);
            // The role is created for a user or a group, whichever the request names.
            Role newRole = accessManager.createRole(
                    req.getWorkspaceItemId(),
                    req.getUserId(),
                    req.getGroupId(),
                    req.getRoleType(),
                    devId
            );

            // Personal ACCESS_GRANTED notification for a role grant, linked to the item's section.
            if (newRole.getUserId() != null && !newRole.getUserId().equals(callerId)) {
                try {
                    java.util.UUID itemId = req.getWorkspaceItemId();
                    // findWorkspaceItemsByIds yields the item's concrete type, which the
                    // instanceof chain below uses to choose the section link.
                    java.util.Map<java.util.UUID, com.eldanix.model.WorkspaceItem> items =
                            entityManager.findWorkspaceItemsByIds(java.util.Set.of(itemId));
                    com.eldanix.model.WorkspaceItem item = items.get(itemId);
                    // A missing item or name gives an empty display name rather than null.
                    String itemName = item != null && item.getName() != null ? item.getName() : "";
                    String link = null;
                    // Tasks link to their project's issue page and get no link without a project
                    // id; folders open under the pages section.
                    if (item instanceof com.eldanix.model.Page) {
                        link = "/pages/" + itemId;
                    } else if (item instanceof com.eldanix.model.ProjectTask pt) {
                        if (pt.getProjectId() != null) {
                            link = "/projects/" + pt.getProjectId() + "/issues/" + itemId;
                        }
                    } else if (item instanceof com.eldanix.model.Project) {
                        link = "/projects/" + itemId;
                    } else if (item instanceof com.eldanix.model.Form) {
                        link = "/forms/" + itemId;
                    } else if (item instanceof com.eldanix.model.Flow) {
                        link = "/flow/" + itemId;
                    } else if (item instanceof com.eldanix.model.Folder) {
                        link = "/pages/" + itemId;
                    }
                    // The granted role is passed as the "role" parameter (enum name).
                    java.util.Map<String, String> grantedParams =
                            newRole.getRoleType() != null ? java.util.Map.of("role", newRole.getRoleType().name()) : null;
                    // The notification is scoped to the item's root id, or none when the item was
                    // not found.
                    java.util.UUID grantedWorkspaceId = item != null ? item.getRootId() : null;
                    notificationService.addNotification(new com.eldanix.dto.NotificationCreateRequest(
                            newRole.getUserId(), callerId, grantedWorkspaceId,
                            NotificationType.ACCESS_GRANTED, "ACCESS_GRANTED", "ACCESS_GRANTED_DESC",
                            link, itemId, itemName, false, grantedParams));
                } catch (Exception ignored) {}
                // The mail target uses the access level derived from the new role type.
                shareManual = mailShared(callerId, newRole.getUserId(),
                        () -> sharedMail.item(req.getWorkspaceItemId(),
                                SharedWithYouMailer.access(newRole.getRoleType())));
            }

            // The manual share link, if any, is merged into the returned role through
            // ShareMailBody.
            return ResponseEntity.ok(withShareMail(newRole, shareManual));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error creating role: " + e.getMessage());
        }
    }

    @PostMapping("/roles/bulk")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> createRolesBulk(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody JsonNode body,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();
        List<CreateRoleRequest> requests;
        try {
            // Parsing errors become a 400 with the message and ERR_BAD_REQUEST in a map body.
            requests = parseBulkRoleRequests(body);
        } catch (IllegalArgumentException ex) {
            return ResponseEntity.badRequest().body(Map.of(
                    "error", ex.getMessage(),
                    "code", "ERR_BAD_REQUEST"
            ));
        }

        // An empty array body is valid and answers 200 with zero counts; the object form cannot
        // arrive here empty because parsing rejects it.
        if (requests.isEmpty()) {
            Map<String, Object> empty = new LinkedHashMap<>();
            empty.put("status", "ok");
            empty.put("requested", 0);
            empty.put("granted", 0);
            empty.put("failed", 0);
            empty.put("createdRoles", List.of());
            empty.put("results", List.of());
            return ResponseEntity.ok(empty);
        }

        List<Role> createdRoles = new ArrayList<>();
        List<Map<String, Object>> results = new ArrayList<>();
        // One device id serves every row of the batch.
        UUID devId = deviceIdResolver.resolve(deviceId);

        // Pre-check once per item.
        Map<UUID, Optional<ResponseEntity<Object>>> preCheckByItemId = new HashMap<>();
        for (CreateRoleRequest req : requests) {
            String bulkManual = null;
            // HashMap.computeIfAbsent records nothing when its function returns null, so the
            // passing result null is wrapped as Optional.empty to make it cacheable. Each distinct
            // item is checked once: three rows for item X cost one rate-limit hit and one
            // canModifyAccess call, and a rejection is reused for every row of that item.
            ResponseEntity<Object> preCheck = preCheckByItemId.computeIfAbsent(
                    req.getWorkspaceItemId(),
                    itemId -> Optional.ofNullable(
                            checkRateLimitAndPermissions(callerId, itemId)
                    )
            ).orElse(null);

            // A rejected row records the pre-check's error body and the batch moves on without
            // throwing.
            if (preCheck != null) {
                Map<String, Object> errorResp = new HashMap<>();
                errorResp.put("request", req);
                errorResp.put("error", preCheck.getBody());
                errorResp.put("status", "failed");
                results.add(errorResp);
                continue;
            }

            try {
                // Rows are created one by one; a failure in one row does not undo rows already
                // created.
                Role newRole = accessManager.createRole(
                        req.getWorkspaceItemId(),
                        req.getUserId(),
                        req.getGroupId(),
                        req.getRoleType(),
                        devId
                );
                // Personal ACCESS_GRANTED notification, as in createRole.
                if (newRole.getUserId() != null && !newRole.getUserId().equals(callerId)) {
                    try {
                        java.util.UUID itemId = req.getWorkspaceItemId();
                        java.util.Map<java.util.UUID, com.eldanix.model.WorkspaceItem> items =
                                entityManager.findWorkspaceItemsByIds(java.util.Set.of(itemId));
                        com.eldanix.model.WorkspaceItem item = items.get(itemId);
                        String itemName = item != null && item.getName() != null ? item.getName() : "";
                        String link = null;
                        if (item instanceof com.eldanix.model.Page) {
                            link = "/pages/" + itemId;
                        } else if (item instanceof com.eldanix.model.ProjectTask pt) {
                            if (pt.getProjectId() != null) {
                                link = "/projects/" + pt.getProjectId() + "/issues/" + itemId;
                            }
                        } else if (item instanceof com.eldanix.model.Project) {
                            link = "/projects/" + itemId;
                        } else if (item instanceof com.eldanix.model.Form) {
                            link = "/forms/" + itemId;
                        } else if (item instanceof com.eldanix.model.Flow) {
                            link = "/flow/" + itemId;
                        } else if (item instanceof com.eldanix.model.Folder) {
                            link = "/pages/" + itemId;
                        }
                        java.util.Map<String, String> grantedParams =
                                newRole.getRoleType() != null ? java.util.Map.of("role", newRole.getRoleType().name()) : null;
                        java.util.UUID grantedWorkspaceId = item != null ? item.getRootId() : null;
                        notificationService.addNotification(new com.eldanix.dto.NotificationCreateRequest(
                                newRole.getUserId(), callerId, grantedWorkspaceId,
                                NotificationType.ACCESS_GRANTED, "ACCESS_GRANTED", "ACCESS_GRANTED_DESC",
                                link, itemId, itemName, false, grantedParams));
                        // Unlike the single createRole endpoint, each bulk grant also gets a
                        // real-time push.
                        notificationSseService2.sendNotificationCreated(newRole.getUserId(), "ACCESS_GRANTED", itemId);
                    } catch (Exception notifEx) {
                        // best-effort: one failed notification must not break the batch
                    }
                    // Mail only when this user is addressed by exactly one row of the batch.
                    long rowsForUser = requests.stream()
                            .filter(r -> newRole.getUserId().equals(r.getUserId())).count();
                    // The count covers the whole batch, not just rows handled so far. Example:
                    // userIds [U] with workspaceItemIds [X, Y] give two rows for U, so U gets no
                    // mail at all, while U addressed on one item only is mailed once.
                    if (rowsForUser == 1) {
                        bulkManual = mailShared(callerId, newRole.getUserId(),
                                () -> sharedMail.item(req.getWorkspaceItemId(),
                                        SharedWithYouMailer.access(newRole.getRoleType())));
                    }
                }
                // Only rows whose role was created count toward granted.
                createdRoles.add(newRole);

                Map<String, Object> okResp = new HashMap<>();
                okResp.put("request", req);
                okResp.put("createdRole", newRole);
                okResp.put("status", "ok");
                // The manual-link keys go on this row's result entry, since the batch answer has
                // no ShareMailBody envelope.
                if (bulkManual != null) {
                    okResp.put("shareMail", "manual");
                    okResp.put("shareLink", bulkManual);
                }
                results.add(okResp);
            } catch (Exception e) {
                loggingService.logException(e);
                Map<String, Object> errorResp = new HashMap<>();
                errorResp.put("request", req);
                errorResp.put("error", e.getMessage());
                errorResp.put("status", "failed");
                results.add(errorResp);
            }
        }

        // failed counts both pre-check rejections and exceptions. Example: 5 requested and 3
        // granted give failed 2 and status partial; 0 granted gives failed; 5 granted gives ok.
        int failed = requests.size() - createdRoles.size();
        String status = failed == 0 ? "ok" : (createdRoles.isEmpty() ? "failed" : "partial");

        // LinkedHashMap keeps the summary keys in the order they are put.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", status);
        response.put("requested", requests.size());
        response.put("granted", createdRoles.size());
        response.put("failed", failed);
        response.put("createdRoles", createdRoles);
        response.put("results", results);
        // The batch always answers 200; per-row outcomes sit in results.
        return ResponseEntity.ok(response);
    }

    /**
     * Accepts two body shapes and expands both into one CreateRoleRequest per grant. An array
     * gives one request per element, each needing workspaceItemId and roleType plus an optional
     * userId and groupId. An object gives the cross product of workspaceItemIds with userIds and
     * with groupIds, all sharing one roleType. Every problem is raised as
     * IllegalArgumentException, which createRolesBulk turns into a 400.
     */
    private List<CreateRoleRequest> parseBulkRoleRequests(JsonNode body) {
        if (body == null || body.isNull()) {
            throw new IllegalArgumentException("Missing request body");
        }

        List<CreateRoleRequest> requests = new ArrayList<>();
        if (body.isArray()) {
            for (JsonNode node : body) {
                CreateRoleRequest req = new CreateRoleRequest();
                req.setWorkspaceItemId(requiredUuid(node, "workspaceItemId"));
                req.setUserId(optionalUuid(node, "userId"));
                req.setGroupId(optionalUuid(node, "groupId"));
                // node.path never returns null, so a missing roleType reaches requiredRoleType as
                // a missing node and is rejected there.
                req.setRoleType(requiredRoleType(node.path("roleType")));
                requests.add(req);
            }
            return requests;
        }

        if (!body.isObject()) {
            throw new IllegalArgumentException("Expected an array or an object");
        }

        // In the object form the item list must be non-empty.
        List<UUID> itemIds = uuidList(body.path("workspaceItemIds"), "workspaceItemIds");
        if (itemIds.isEmpty()) {
            throw new IllegalArgumentException("workspaceItemIds must not be empty");
        }

        List<UUID> userIds = uuidList(body.path("userIds"), "userIds");
        List<UUID> groupIds = uuidList(body.path("groupIds"), "groupIds");
        // At least one target list must be non-empty; either may be missing.
        if (userIds.isEmpty() && groupIds.isEmpty()) {
            throw new IllegalArgumentException("userIds or groupIds must not be empty");
        }

        RoleType roleType = requiredRoleType(body.path("roleType"));
        // Example: items [I1, I2], users [U1, U2] and groups [G1] give 2 × (2 + 1) = 6 requests,
        // each item's user rows before its group rows.
        for (UUID itemId : itemIds) {
            for (UUID userId : userIds) {
                CreateRoleRequest req = new CreateRoleRequest();
                req.setWorkspaceItemId(itemId);
                req.setUserId(userId);
                req.setRoleType(roleType);
                requests.add(req);
            }
            for (UUID groupId : groupIds) {
                CreateRoleRequest req = new CreateRoleRequest();
                req.setWorkspaceItemId(itemId);
                req.setGroupId(groupId);
                req.setRoleType(roleType);
                requests.add(req);
            }
        }
        return requests;
    }

    /**
     * Missing or JSON null gives an empty list; any other non-array is an error. Blank entries are
     * skipped and repeats dropped while keeping first-seen order, so the same id listed twice with
     * a blank between yields one id.
     */
    private static List<UUID> uuidList(JsonNode node, String field) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return List.of();
        }
        if (!node.isArray()) {
            throw new IllegalArgumentException(field + " must be an array");
        }
        List<UUID> out = new ArrayList<>();
        for (JsonNode item : node) {
            UUID parsed = parseUuidOrThrow(item.asText(null), field);
            if (parsed != null && !out.contains(parsed)) {
                out.add(parsed);
            }
        }
        return out;
    }

    /**
     * Blank strings count as missing, so they also fail here.
     */
    private static UUID requiredUuid(JsonNode node, String field) {
        UUID value = optionalUuid(node, field);
        if (value == null) {
            throw new IllegalArgumentException(field + " is required");
        }
        return value;
    }

    /**
     * Absent, JSON null and blank values all give null; blank reaches parseUuidOrThrow and comes
     * back null.
     */
    private static UUID optionalUuid(JsonNode node, String field) {
        JsonNode value = node.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        return parseUuidOrThrow(value.asText(null), field);
    }

    /**
     * Surrounding whitespace is trimmed before parsing; an unparseable value is reported with its
     * field name, so the 400 body names the bad field.
     */
    private static UUID parseUuidOrThrow(String raw, String field) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(field + " contains an invalid UUID: " + raw);
        }
    }

    /**
     * Missing, null and blank all count as absent; the trimmed text must match an enum name
     * exactly, case included.
     */
    private static RoleType requiredRoleType(JsonNode node) {
        String raw = (node.isMissingNode() || node.isNull()) ? null : node.asText(null);
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("roleType is required");
        }
        try {
            return RoleType.valueOf(raw.trim());
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Unknown roleType: " + raw);
        }
    }

    @GetMapping("/roles/{roleId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> getRole(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID roleId) {

        UUID callerId = currentUser.getId();
        // The 429 body here is a plain string, unlike the ApiErrorResponse of the shared
        // pre-checks.
        if (rateLimiter.isRateLimited(callerId.toString())) {
            return ResponseEntity.status(429).body("Rate limit exceeded");
        }

        try {
            // A missing role gives 404; only unexpected errors reach the 500 handler.
            Optional<Role> roleOpt = accessManager.findRoleById(roleId);
            if (roleOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body("Role not found: " + roleId);
            }
            return ResponseEntity.ok(roleOpt.get());
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error fetching role: " + e.getMessage());
        }
    }

    /**
     * Display labels for the five listed role types; a type not listed falls back to its enum name
     * in toLabelSafe.
     */
    private final Map<RoleType, String> ROLE_LABELS = Map.of(
            RoleType.mO, "Owner",
            RoleType.mSO, "SubOwner",
            RoleType.mA, "Admin",
            RoleType.mP, "Participant",
            RoleType.mG, "Guest"
    );

    /** Label for a role type; falls back to the enum name when no label is defined. */
    private String toLabelSafe(RoleType roleType) {
        // Checked before the lookup because a Map.of map throws NullPointerException on a null
        // key.
        if (roleType == null) return "Unknown";
        String label = ROLE_LABELS.get(roleType);
        return label != null ? label : roleType.name();
    }

    @PatchMapping("/roles/{roleId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> updateRole(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID roleId,
            @RequestBody UpdateRoleRequest req,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();
        // The role is loaded before the pre-check so authorization uses the role's own item.
        Optional<Role> existingOpt = accessManager.findRoleById(roleId);
        if (existingOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Role not found: " + roleId);
        }
        Role existingRole = existingOpt.get();

        ResponseEntity<Object> preCheck = checkRateLimitAndPermissions(callerId, existingRole.getWorkspaceItemId());
        if (preCheck != null) {
            return preCheck;
        }

        try {
            UUID devId = deviceIdResolver.resolve(deviceId);
            // The requested role type, not the stored result, feeds both the mail and the
            // notification label.
            Role updatedRole = accessManager.updateRole(roleId, req.getRoleType(), callerId, devId);
            // Mail the user whose role changed: via the account mailer when present,
            // otherwise via the legacy rights-change email.
            if (accountMailer != null) {
                // Receives the previous role's user and item with the requested type.
                accountMailer.roleChanged(callerId, existingRole.getUserId(),
                        req.getRoleType(), existingRole.getWorkspaceItemId());
            } else {
                // Fallback mail carries the role label rather than the enum name.
                emailNotificationService.enqueueRightsChangeEmail(
                        existingRole.getUserId(),
                        toLabelSafe(req.getRoleType()),
                        existingRole.getWorkspaceItemId());
            }

            // In-app notification to the affected user: new role + who changed it.
            if (updatedRole.getUserId() != null && !updatedRole.getUserId().equals(callerId)) {
                UUID affectedUserId = updatedRole.getUserId();
                String roleName = toLabelSafe(req.getRoleType());
                // Workspace root id, plus a section link unless the item is the root itself.
                UUID workspaceUuid = null;
                String roleLink = null;
                try {
                    UUID itemId = existingRole.getWorkspaceItemId();
                    ParentType itemType = entityManager.detectParentType(itemId);
                    Optional<WorkspaceItem> itemOpt = entityManager.findWorkspaceItemById(itemId, itemType);
                    if (itemOpt.isPresent()) {
                        WorkspaceItem item = itemOpt.get();
                        // A missing rootId is resolved through EntityManager's top-workspace
                        // lookup.
                        workspaceUuid = item.getRootId() != null ? item.getRootId() : entityManager.findTopWorkspaceIdForItem(item);
                        // No link when the item is the workspace root itself. Example: a role on
                        // workspace W has itemId equal to workspaceUuid, so the notification only
                        // names W; a role on page P inside W links to /pages/P.
                        if (itemType != null && !itemId.equals(workspaceUuid)) {
                            roleLink = switch (itemType) {
                                case PAGE -> "/pages/" + itemId;
                                case PROJECT -> "/projects/" + itemId;
                                case FORM -> "/forms/" + itemId;
                                case FLOW -> "/flow/" + itemId;
                                default -> null;
                            };
                        }
                    }
                } catch (Exception ignored) {}
                // The notification's object id is the role id, not the item id.
                notificationService.addNotification(new com.eldanix.dto.NotificationCreateRequest(
                        affectedUserId,
                        callerId,
                        workspaceUuid,
                        NotificationType.INVITATION_ROLE_CHANGED_BY_OWNER,
                        "INVITATION_ROLE_CHANGED_BY_OWNER",
                        "INVITATION_ROLE_CHANGED_BY_OWNER_DESC",
                        roleLink,
                        updatedRole.getId(),
                        roleName,
                        false,
                        null
                ));
                // The push sits outside any inner try, so its failure ends in the 500 handler
                // after the role was already updated.
                notificationSseService2.sendNotificationCreated(affectedUserId, "INVITATION_ROLE_CHANGED_BY_OWNER", updatedRole.getId());
            }

            return ResponseEntity.ok(updatedRole);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error updating role: " + e.getMessage());
        }
    }

    @DeleteMapping("/roles/{roleId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> deleteRole(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID roleId,
            @RequestParam(value = "deviceId", required = false) String deviceId) {

        UUID callerId = currentUser.getId();
        // The role is read before the pre-check so authorization uses its own item, and kept for
        // the notification after deletion.
        Optional<Role> roleOpt = accessManager.findRoleById(roleId);
        if (roleOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body("Role not found: " + roleId);
        }
        Role role = roleOpt.get();

        ResponseEntity<Object> preCheck = checkRateLimitAndPermissions(callerId, role.getWorkspaceItemId());
        if (preCheck != null) {
            return preCheck;
        }

        try {
            UUID devId = deviceIdResolver.resolve(deviceId);
            UUID workspaceItemId = role.getWorkspaceItemId();
            // Deletion happens after the item id was captured; the notification below reads only
            // values taken before this call.
            accessManager.deleteRole(roleId, callerId, devId);

            // Notify the affected user that their role was revoked.
            if (role.getUserId() != null && !role.getUserId().equals(callerId)) {
                try {
                    String objectName = null;
                    String link = null;
                    ParentType objType = entityManager.detectParentType(workspaceItemId);
                    Optional<WorkspaceItem> itemOpt = entityManager.findWorkspaceItemById(workspaceItemId, objType);
                    if (itemOpt.isPresent()) {
                        WorkspaceItem item = itemOpt.get();
                        objectName = item.getName();
                        // section link, as for grants
                        if (item instanceof com.eldanix.model.Page) {
                            link = "/pages/" + workspaceItemId;
                        } else if (item instanceof com.eldanix.model.ProjectTask pt && pt.getProjectId() != null) {
                            link = "/projects/" + pt.getProjectId() + "/issues/" + workspaceItemId;
                        } else if (item instanceof com.eldanix.model.Project) {
                            link = "/projects/" + workspaceItemId;
                        } else if (item instanceof com.eldanix.model.Form) {
                            link = "/forms/" + workspaceItemId;
                        } else if (item instanceof com.eldanix.model.Flow) {
                            link = "/flow/" + workspaceItemId;
                        } else if (item instanceof com.eldanix.model.Folder) {
                            link = "/pages/" + workspaceItemId;
                        }
                    }
                    java.util.Map<String, String> revokedParams =
                            role.getRoleType() != null ? java.util.Map.of("role", role.getRoleType().name()) : null;
                    // Like permission revocation, the revoke notification carries no workspace id.
                    notificationService.addNotification(new NotificationCreateRequest(
                            role.getUserId(), callerId, null,
                            NotificationType.ACCESS_REVOKED, "ACCESS_REVOKED", "ACCESS_REVOKED_DESC",
                            link, workspaceItemId, objectName, false, revokedParams));
                    // Real-time push to the affected user.
                    notificationSseService2.sendNotificationCreated(role.getUserId(), "ACCESS_REVOKED", workspaceItemId);
                } catch (Exception notifEx) {
                    loggingService.logInfo("ACCESS_REVOKED notification failed: " + notifEx.getMessage());
                }
            }

            // Answers 204 with no body.
            return ResponseEntity.noContent().build();
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error deleting role: " + e.getMessage());
        }
    }

    @GetMapping("/roles")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> listRolesByWorkspaceItem(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam UUID workspaceItemId) {

        UUID callerId = currentUser.getId();

        // The desktop read service, when present and returning a value, answers before any local
        // permission check or lookup.
        DesktopRemoteFirstAccessReadService desktopAccessRead = desktopAccessReadProvider.getIfAvailable();
        if (desktopAccessRead != null) {
            Optional<ResponseEntity<Object>> remoteFirst = desktopAccessRead.getRoles(workspaceItemId);
            if (remoteFirst.isPresent()) {
                return remoteFirst.get();
            }
        }
        var attachmentOpt = attachmentRepository.findById(workspaceItemId);
        // A soft-deleted attachment is treated as not an attachment, so the id is then checked as
        // a workspace item.
        boolean isAttachment = attachmentOpt.filter(att -> !att.isDeleted()).isPresent();
        // Attachments use the attachment service's view rule; everything else needs VIEW through
        // AccessManager.
        boolean canView = isAttachment
                ? attachmentService.canViewAttachment(attachmentOpt.get(), callerId)
                : accessManager.hasPermission(callerId.toString(), workspaceItemId, AccessRight.VIEW);
        if (!canView) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body("No permission to view roles for item " + workspaceItemId);
        }

        try {
            List<Role> roles = accessManager.findByWorkspaceItemId(workspaceItemId);
            boolean isDiskFolder = !isAttachment && isDiskContentFolder(workspaceItemId);
            boolean isDiskAttachment = isAttachment && isDiskAttachment(attachmentOpt.get());
            // Non-disk workspace items return plain Role entities; attachments and disk folders
            // return a mixed list of Role entities and map rows tagged with sourceType.
            if (!isAttachment && !isDiskFolder) {
                return ResponseEntity.ok(roles);
            }
            List<Object> attachmentRoles = new ArrayList<>(roles);
            // Direct share-panel permissions of a disk folder are listed as non-inherited rows.
            if (isDiskFolder) {
                accessManager.getPermissionsForItem(workspaceItemId).stream()
                        .filter(this::isSharePanelPermission)
                        .map(permission -> mapWorkspaceItemPermissionRole(workspaceItemId, permission, false, null))
                        .forEach(attachmentRoles::add);
            }
            if (isAttachment) {
                // Every file grant of the attachment is listed, with no share-panel filter.
                accessManager.getAttachmentPermissions(workspaceItemId).stream()
                        .map(permission -> mapAttachmentPermissionRole(workspaceItemId, permission))
                        .forEach(attachmentRoles::add);
            }
            // Inherited rows are added only inside the disk tree; an attachment elsewhere gets
            // just its own roles and file grants.
            if (isDiskFolder || isDiskAttachment) {
                appendInheritedDiskAccess(workspaceItemId, isAttachment, attachmentOpt.orElse(null), attachmentRoles);
            }
            return ResponseEntity.ok(attachmentRoles);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error listing roles: " + e.getMessage());
        }
    }

    /**
     * Appends rows for access granted on ancestors, each tagged inherited and pointing at the
     * ancestor it came from. For a folder the walk starts at its parent; for an attachment it
     * starts at the attachment's real parent item, which is included. Disk system folders are
     * skipped as sources, and inherited roles exclude deleted rows and role type mO.
     */
    private void appendInheritedDiskAccess(UUID itemId,
                                           boolean isAttachment,
                                           Attachment attachment,
                                           List<Object> rows) {
        List<WorkspaceItem> parentChain = isAttachment
                ? resolveDiskParentChain(attachment)
                : resolveDiskParentChain(itemId);
        for (WorkspaceItem parent : parentChain) {
            if (parent == null || parent.getId() == null || isDiskSystemFolder(parent)) {
                continue;
            }
            accessManager.getPermissionsForItem(parent.getId()).stream()
                    .filter(this::isSharePanelPermission)
                    .map(permission -> mapWorkspaceItemPermissionRole(itemId, permission, true, parent))
                    .forEach(rows::add);
            accessManager.findByWorkspaceItemId(parent.getId()).stream()
                    .filter(role -> role != null && !role.isDeleted() && role.getRoleType() != RoleType.mO)
                    .map(role -> mapInheritedWorkspaceItemRole(itemId, role, parent))
                    .forEach(rows::add);
        }
    }

    /**
     * Ancestors of a workspace item, excluding the item itself; any lookup failure yields an empty
     * chain.
     */
    private List<WorkspaceItem> resolveDiskParentChain(UUID itemId) {
        try {
            ParentType itemType = entityManager.detectParentType(itemId);
            Optional<WorkspaceItem> itemOpt = entityManager.findWorkspaceItemById(itemId, itemType);
            if (itemOpt.isEmpty()) {
                return List.of();
            }
            return resolveParentChain(itemOpt.get());
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * For an attachment the real parent item itself heads the chain; no resolvable parent gives an
     * empty chain.
     */
    private List<WorkspaceItem> resolveDiskParentChain(Attachment attachment) {
        return attachmentService.resolveRealParentForAttachment(attachment)
                .map(this::resolveParentChainIncludingSelf)
                .orElse(List.of());
    }

    /**
     * A null item or one without parent yields an empty chain; an unresolvable parent does too.
     */
    private List<WorkspaceItem> resolveParentChain(WorkspaceItem item) {
        if (item == null || item.getParentId() == null) {
            return List.of();
        }
        Optional<WorkspaceItem> parent = entityManager.findWorkspaceItemById(
                item.getParentId(),
                entityManager.detectParentType(item.getParentId())
        );
        return parent.map(this::resolveParentChainIncludingSelf).orElse(List.of());
    }

    /** Walks up from start (inclusive) until a Workspace, a missing parent or a cycle. */
    private List<WorkspaceItem> resolveParentChainIncludingSelf(WorkspaceItem start) {
        List<WorkspaceItem> chain = new ArrayList<>();
        Set<UUID> visited = new HashSet<>();
        WorkspaceItem cursor = start;
        // Stops before a Workspace, so the root workspace never joins the chain.
        while (cursor != null && cursor.getId() != null && !(cursor instanceof Workspace)) {
            // The visited set ends the walk on a loop. Example: folder A with parent B whose
            // parent is A gives [A, B].
            if (!visited.add(cursor.getId())) {
                break;
            }
            chain.add(cursor);
            UUID parentId = cursor.getParentId();
            if (parentId == null) {
                break;
            }
            // An unresolvable parent becomes null and ends the loop on the next test.
            cursor = entityManager.findWorkspaceItemById(parentId, entityManager.detectParentType(parentId)).orElse(null);
        }
        return chain;
    }

    /**
     * Keeps live, non-public permissions with one of four rights; COMMENT-only and public grants
     * stay out of the share panel.
     */
    private boolean isSharePanelPermission(Permission permission) {
        return permission != null
                && !permission.isDeleted()
                && permission.getAccessType() != AccessType.PUBLIC
                && (permission.getAccessRight() == AccessRight.VIEW
                || permission.getAccessRight() == AccessRight.EDIT
                || permission.getAccessRight() == AccessRight.DELETE
                || permission.getAccessRight() == AccessRight.PUBLISH);
    }

    /**
     * True for a non-system folder inside the disk root, meaning some folder in its chain, itself
     * included, bears the ROOT_DISK name. Any failure counts as false.
     */
    private boolean isDiskContentFolder(UUID itemId) {
        try {
            ParentType itemType = entityManager.detectParentType(itemId);
            // Only items detected as folders qualify; the instanceof test below confirms the
            // loaded type.
            if (itemType != ParentType.FOLDER) {
                return false;
            }
            Optional<WorkspaceItem> itemOpt = entityManager.findWorkspaceItemById(itemId, itemType);
            if (itemOpt.isEmpty() || !(itemOpt.get() instanceof Folder folder)) {
                return false;
            }
            if (SystemDiskFolders.isSystemName(folder.getName())) {
                return false;
            }
            return resolveParentChainIncludingSelf(folder).stream()
                    .filter(Folder.class::isInstance)
                    .map(Folder.class::cast)
                    .anyMatch(parent -> SystemDiskFolders.ROOT_DISK.equals(parent.getName()));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True when some folder in the attachment's parent chain, the parent itself included, bears
     * the ROOT_DISK name; no resolvable parent gives false.
     */
    private boolean isDiskAttachment(Attachment attachment) {
        return attachmentService.resolveRealParentForAttachment(attachment)
                .map(this::resolveParentChainIncludingSelf)
                .stream()
                .flatMap(List::stream)
                .filter(Folder.class::isInstance)
                .map(Folder.class::cast)
                .anyMatch(folder -> SystemDiskFolders.ROOT_DISK.equals(folder.getName()));
    }

    /**
     * Only folders can be system folders; other items give false.
     */
    private boolean isDiskSystemFolder(WorkspaceItem item) {
        return item instanceof Folder folder && SystemDiskFolders.isSystemName(folder.getName());
    }

    /**
     * Shapes a Permission like a role row so the client can list it beside Role entities.
     * workspaceItemId is the item being viewed even when the permission sits on an ancestor, id is
     * the permission's own id, and roleType is derived from the right.
     */
    private Map<String, Object> mapWorkspaceItemPermissionRole(UUID itemId,
                                                              Permission permission,
                                                              boolean inherited,
                                                              WorkspaceItem source) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", permission.getId());
        row.put("workspaceItemId", itemId);
        row.put("userId", permission.getUserId());
        row.put("groupId", permission.getGroupId());
        row.put("roleType", roleTypeFromAttachmentAccess(permission.getAccessRight()));
        row.put("sourceType", "workspaceItemPermission");
        row.put("accessRight", permission.getAccessRight());
        row.put("accessType", permission.getAccessType());
        row.put("version", permission.getVersion());
        row.put("deleted", permission.isDeleted());
        row.put("deletedAt", permission.getDeletedAt());
        row.put("createdAt", permission.getCreatedAt());
        row.put("updatedAt", permission.getUpdatedAt());
        row.put("inherited", inherited);
        // Source fields appear only for inherited rows built from an ancestor.
        if (source != null) {
            row.put("inheritedFromId", source.getId());
            row.put("inheritedFromTitle", source.getName());
        }
        return row;
    }

    /**
     * Role counterpart of the permission row; always inherited, so the source is required and must
     * be non-null.
     */
    private Map<String, Object> mapInheritedWorkspaceItemRole(UUID itemId,
                                                             Role role,
                                                             WorkspaceItem source) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", role.getId());
        row.put("workspaceItemId", itemId);
        row.put("userId", role.getUserId());
        row.put("groupId", role.getGroupId());
        row.put("roleType", role.getRoleType());
        row.put("sourceType", "role");
        row.put("version", role.getVersion());
        row.put("deleted", role.isDeleted());
        row.put("deletedAt", role.getDeletedAt());
        row.put("createdAt", role.getCreatedAt());
        row.put("updatedAt", role.getUpdatedAt());
        row.put("inherited", true);
        row.put("inheritedFromId", source.getId());
        row.put("inheritedFromTitle", source.getName());
        return row;
    }

    /**
     * Same row shape for a file grant, without inheritance fields because file grants are listed
     * as the attachment's own.
     */
    private Map<String, Object> mapAttachmentPermissionRole(UUID attachmentId, AttachmentPermission permission) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", permission.getId());
        row.put("workspaceItemId", attachmentId);
        row.put("userId", permission.getUserId());
        row.put("groupId", permission.getGroupId());
        row.put("roleType", roleTypeFromAttachmentAccess(permission.getAccessRight()));
        row.put("sourceType", "attachmentPermission");
        row.put("accessRight", permission.getAccessRight());
        row.put("accessType", permission.getAccessType());
        row.put("version", permission.getVersion());
        row.put("deleted", permission.isDeleted());
        row.put("deletedAt", permission.getDeletedAt());
        row.put("createdAt", permission.getCreatedAt());
        row.put("updatedAt", permission.getUpdatedAt());
        return row;
    }

    /**
     * Maps a right onto a displayable role: VIEW to mG, DELETE or PUBLISH to mA, and every other
     * value, including EDIT, COMMENT and null, to mP.
     */
    private RoleType roleTypeFromAttachmentAccess(AccessRight accessRight) {
        if (accessRight == AccessRight.VIEW) {
            return RoleType.mG;
        }
        if (accessRight == AccessRight.DELETE || accessRight == AccessRight.PUBLISH) {
            return RoleType.mA;
        }
        return RoleType.mP;
    }

    @PostMapping("/roles/upsert-group")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> upsertRoleForGroup(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody UpsertGroupRoleRequest req,
            @RequestParam(value = "deviceId", required = false) String deviceId) {
        java.util.UUID callerId = currentUser.getId();
        // Authorization uses the item from the body, like the other role writes.
        ResponseEntity<Object> preCheck = checkRateLimitAndPermissions(callerId, req.getWorkspaceItemId());
        if (preCheck != null) return preCheck;
        try {
            // The group's role on the item is set in a single AccessManager call with the caller
            // and device recorded.
            Role result = accessManager.upsertRoleForGroup(req.getWorkspaceItemId(), req.getGroupId(),
                    req.getRoleType(), callerId, deviceIdResolver.resolve(deviceId));
            return ResponseEntity.ok(result);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error upserting role: " + e.getMessage());
        }
    }

    /**
     * Runs within one transaction, so the item update, the inheritance hook, cache invalidation
     * and any owner re-grant below share it; notifications are sent inside it as well.
     */
    @PatchMapping("/items/{itemId}/inherit")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public ResponseEntity<?> updateInheritanceFlags(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID itemId,
            @RequestBody InheritanceFlagsRequest request) {

        ResponseEntity<Object> rateCheck = checkRateLimitOnly(currentUser.getId());
        if (rateCheck != null) return rateCheck;

        // The item must exist before any state is captured or authorization is tried.
        Optional<WorkspaceItem> itemOpt = findWorkspaceItem(itemId);
        if (itemOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Item not found: " + itemId);
        }
        WorkspaceItem item = itemOpt.get();

        // Old inherit state and the set of VIEW holders are captured before anything changes; the
        // diff against them drives every notification below.
        boolean oldInherits = !item.isAccessIsolated();
        java.util.Set<UUID> watchersBefore = accessManager.computeUsersWithViewAccess(itemId);

        // Only callers allowed to modify access may change inheritance.
        if (!canModifyAccess(currentUser.getId(), itemId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No access", "ERR403"));
        }

        boolean changed = false;
        // Both flags map onto a single accessIsolated state.
        Boolean requestedAccess = request.getInheritAccess();
        Boolean requestedRoles = request.getInheritRoles();
        // Only a body with at least one flag can change anything; an empty body falls through to
        // the no-change answer.
        if (requestedAccess != null || requestedRoles != null) {
            // isolated unless one of the provided flags is true
            boolean isolate = !Boolean.TRUE.equals(requestedAccess != null ? requestedAccess : requestedRoles)
                    && !Boolean.TRUE.equals(requestedRoles != null ? requestedRoles : requestedAccess);
            // isolate is true only when no provided flag is true. Examples: inheritAccess false
            // alone gives true; inheritAccess true with inheritRoles false gives false;
            // inheritRoles true alone gives false.
            if (item.isAccessIsolated() != isolate) {
                item.setAccessIsolated(isolate);
                changed = true;
            }
            // Inside Disk the per-flag inherit_* values are left untouched.
            if (!accessManager.isInsideDisk(item)) {
                // Outside Disk the individual flags are stored as sent and also count as a change.
                if (requestedAccess != null && item.isInheritAccess() != requestedAccess) { item.setInheritAccess(requestedAccess); changed = true; }
                if (requestedRoles != null && item.isInheritRoles() != requestedRoles) { item.setInheritRoles(requestedRoles); changed = true; }
            }
        }

        // Nothing changed: answer with the current state and send nothing. Both keys report the
        // single isolation state.
        if (!changed) {
            return ResponseEntity.ok(java.util.Map.of(
                    "inheritAccess", !item.isAccessIsolated(),
                    "inheritRoles", !item.isAccessIsolated()));
        }

        try {
            java.util.Set<UUID> before = watchersBefore;

            // Persisted first; the hook and both cache invalidations follow so that the recomputed
            // VIEW set below reflects the new flags.
            entityManager.updateWorkspaceItem(item, currentUser.getId(), null);
            accessManager.onInheritFlagsChanged(item.getId());
            accessManager.invalidateViewCacheForItem(item.getId());
            accessManager.invalidateItemAccessDataCacheFor(item.getId());

            java.util.Set<UUID> after = accessManager.computeUsersWithViewAccess(itemId);
            // If the initiator lost VIEW through the flip, keep them on the item as owner.
            if (!accessManager.hasPermission(currentUser.getId().toString(), itemId, AccessRight.VIEW)) {
                // keepOwnerOnItem grants the initiator role mO and EDIT, and the VIEW set is
                // recomputed so they count among the users after the change.
                keepOwnerOnItem(item, currentUser.getId());
                after = accessManager.computeUsersWithViewAccess(itemId);
            }

            // Example: before {A, B, C}, after {A, D}, initiator A gives recipients {A, B, C, D},
            // lost {B, C} and gained {D}.
            java.util.Set<UUID> recipients = new java.util.HashSet<>(before);
            recipients.addAll(after);
            recipients.add(currentUser.getId());
            java.util.Set<UUID> lost = new java.util.HashSet<>(before);
            lost.removeAll(after);
            java.util.Set<UUID> gained = new java.util.HashSet<>(after);
            gained.removeAll(before);
            List<UUID> recipientsList = new ArrayList<>(recipients);
            List<UUID> lostList = new ArrayList<>(lost);
            List<UUID> gainedList = new ArrayList<>(gained);
            LoggerFactory.getLogger(AccessController.class).info(
                    "[notif-debug] inherit flip: itemId={} field={}\u2192{} before.size={} after.size={} gained.size={} lost.size={}",
                    itemId,
                    request.getInheritAccess() != null ? oldInherits : "(noop)",
                    request.getInheritAccess() != null ? !item.isAccessIsolated() : "(noop)",
                    before.size(), after.size(), gainedList.size(), lostList.size());

            // Items without a root id use their own id as root for the socket events and the
            // member lookup.
            UUID rootId = item.getRootId() != null ? item.getRootId() : item.getId();
            String entityType = item.getClass().getSimpleName();
            boolean newInherits = !item.isAccessIsolated();
            // One INHERITANCE_FLAGS event per flag sent; both carry the same old and new values
            // because both flags share the isolation state.
            if (request.getInheritAccess() != null) {
                notificationSocketService.notifyUsers(recipientsList, entityType, itemId, "INHERITANCE_FLAGS", "inheritAccess", oldInherits, newInherits,
                        rootId, null);
            }
            if (request.getInheritRoles() != null) {
                notificationSocketService.notifyUsers(recipientsList, entityType, itemId, "INHERITANCE_FLAGS", "inheritRoles", oldInherits, newInherits,
                        rootId, null);
            }
            // View access changes for users who lost or gained it.
            if (!lostList.isEmpty()) {
                // Users who lost or gained VIEW get an extra ACCESS_VIEW event with the before and
                // after values.
                notificationSocketService.notifyUsers(lostList, entityType, itemId,
                        "ACCESS_VIEW", "hasView", Boolean.TRUE, Boolean.FALSE, rootId, null);
            }
            if (!gainedList.isEmpty()) {
                notificationSocketService.notifyUsers(gainedList, entityType, itemId,
                        "ACCESS_VIEW", "hasView", Boolean.FALSE, Boolean.TRUE, rootId, null);
            }

            // No revoke fan-out for items younger than the create fan-out delay.
            boolean freshlyCreatedRevoke = false;
            // Only a revoke counts: inheritAccess sent, previously inheriting and now isolated.
            // Example: with the default 3 s the window is 3000 ms, so an item created 1200 ms ago
            // is fresh and gets no revoke fan-out; a negative age does not count as fresh.
            if (request.getInheritAccess() != null && oldInherits && item.isAccessIsolated()
                    && item.getCreatedAt() != null) {
                long ageMs = System.currentTimeMillis() - item.getCreatedAt().getTime();
                freshlyCreatedRevoke = ageMs >= 0L && ageMs < createFanoutDelaySeconds * 1000L;
            }
            // On an actual flip, notify workspace members without a direct permission (and not the initiator).
            if (!freshlyCreatedRevoke && request.getInheritAccess() != null && oldInherits == item.isAccessIsolated()) {
                // The enclosing test passes only on a real flip: oldInherits is the negated old
                // isolated flag, so it equals the new isolated flag exactly when the state
                // changed. Example: inheriting with isolated false that becomes isolated true
                // passes. grant is true when the item now inherits.
                boolean grant = !item.isAccessIsolated();
                try {
                    // Recipients are the root workspace's non-deleted members; users holding their
                    // own live permission on the item are skipped, as is the initiator.
                    List<UUID> members = userWorkspaceMembershipRepository.findByWorkspaceIdAndDeletedFalse(rootId)
                            .stream().map(m -> m.getUserId()).filter(Objects::nonNull).distinct().toList();
                    Set<UUID> direct = permissionRepository.findByWorkspaceItemId(itemId).stream()
                            .filter(p -> !p.isDeleted() && p.getUserId() != null).map(p -> p.getUserId())
                            .collect(Collectors.toSet());
                    String link;
                    // The link is chosen from the entity's simple class name; other types get
                    // none.
                    switch (entityType) {
                        case "Page": link = "/pages/" + itemId; break;
                        case "Project": link = "/projects/" + itemId; break;
                        case "Form": link = "/forms/" + itemId; break;
                        case "Flow": link = "/flow/" + itemId; break;
                        default: link = null;
                    }
                    NotificationType nt = grant ? NotificationType.ACCESS_GRANTED : NotificationType.ACCESS_REVOKED;
                    Map<String, String> params = Map.of("role", "VIEW");
                    int sent = 0;
                    for (UUID uid : members) {
                        // Each remaining member gets a stored notification and a push with the
                        // VIEW role parameter.
                        if (uid.equals(currentUser.getId()) || direct.contains(uid)) {
                            continue;
                        }
                        notificationService.addNotification(new NotificationCreateRequest(uid, currentUser.getId(),
                                rootId, nt, nt.name(), nt.name() + "_DESC", link, itemId, item.getName(), false, params));
                        notificationSseService2.sendNotificationCreated(uid, nt.name(), itemId);
                        sent++;
                    }
                    LoggerFactory.getLogger(AccessController.class).info(
                            "[notif-debug] inherit fanout: {} sent {} to {} members (excl {} direct, excl initiator)",
                            nt.name(), sent, members.size(), direct.size());
                } catch (Exception fanoutEx) {
                    // Fan-out errors are logged only, so the flag change still answers 200.
                    loggingService.logInfo("inherit fanout failed: " + fanoutEx.getMessage());
                }
            }

            return ResponseEntity.ok(java.util.Map.of(
                    "inheritAccess", !item.isAccessIsolated(),
                    "inheritRoles", !item.isAccessIsolated()));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error updating inheritance flags: " + e.getMessage());
        }
    }

    @GetMapping("/items/{itemId}/inherit")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> getInheritanceFlags(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID itemId) {

        ResponseEntity<Object> rateCheck = checkRateLimitOnly(currentUser.getId());
        if (rateCheck != null) return rateCheck;

        // Rate limit first, then the desktop read service, which can answer before the item lookup
        // and the VIEW check.
        DesktopRemoteFirstAccessReadService desktopAccessRead = desktopAccessReadProvider.getIfAvailable();
        if (desktopAccessRead != null) {
            Optional<ResponseEntity<Object>> remoteFirst = desktopAccessRead.getInheritance(itemId);
            if (remoteFirst.isPresent()) {
                return remoteFirst.get();
            }
        }

        Optional<WorkspaceItem> itemOpt = findWorkspaceItem(itemId);
        if (itemOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Item not found: " + itemId);
        }
        WorkspaceItem item = itemOpt.get();
        // Any VIEW-er may read the flags.
        if (!accessManager.hasPermission(currentUser.getId().toString(), itemId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No access", "ERR403"));
        }
        // Both flags reflect the single accessIsolated state.
        return ResponseEntity.ok(java.util.Map.of(
                "inheritAccess", !item.isAccessIsolated(),
                "inheritRoles", !item.isAccessIsolated()));
    }

    // --- helpers ---

    /** Rate-limit + permission pre-check; returns null if all is well. */
    private ResponseEntity<Object> checkRateLimitAndPermissions(UUID callerId, UUID workspaceItemId) {
        // The rate limit is checked first, so a throttled caller gets 429 before any permission
        // lookup; null means the caller may proceed.
        if (rateLimiter.isRateLimited(callerId.toString())) {
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        }
        if (!canModifyAccess(callerId, workspaceItemId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No permission to modify access", "ERR403"));
        }
        return null;
    }

    private boolean canModifyAccess(UUID callerId, UUID workspaceItemId) {
        // EDIT is a precondition: without it the answer is false even for the creator or a holder
        // of role mO.
        boolean hasEditAccess = accessManager.hasPermission(callerId.toString(), workspaceItemId, AccessRight.EDIT);
        if (!hasEditAccess) return false;
        // A system disk folder cannot be shared, even with EDIT.
        Optional<WorkspaceItem> itemOpt = findWorkspaceItem(workspaceItemId);
        // System disk folders refuse access changes for everyone.
        if (itemOpt.filter(com.eldanix.model.SystemDiskFolders::isSystemFolder).isPresent()) return false;
        // The creator may always modify access.
        if (itemOpt.isPresent() && callerId.equals(itemOpt.get().getCreatedBy())) return true;
        // Otherwise the effective role must be mO, mA or mSO. A cached role outside those three is
        // rechecked fresh; a null fresh result keeps the cached one, and lookup errors are
        // ignored.
        RoleType role = accessManager.getEffectiveRoleType(callerId, workspaceItemId);
        // Recheck with a fresh lookup when the cached role is not an authoritative one.
        if (role != RoleType.mO && role != RoleType.mA && role != RoleType.mSO) {
            try {
                RoleType freshRole = accessManager.getEffectiveRoleTypeFresh(callerId, workspaceItemId);
                if (freshRole != null) role = freshRole;
            } catch (Exception ignored) {}
        }
        return role == RoleType.mO || role == RoleType.mA || role == RoleType.mSO;
    }

    /** Rate-limit only; used where we only require authentication (e.g., group CRUD). */
    private ResponseEntity<Object> checkRateLimitOnly(UUID callerId) {
        // Same 429 body as checkRateLimitAndPermissions; null means proceed.
        if (rateLimiter.isRateLimited(callerId.toString())) {
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        }
        return null;
    }

    /** Permission to modify the group: group creator or workspace OWNER that group affects. */
    private boolean canManageGroup(UUID callerId, Group group) {
        // Null inputs or a group without id deny. Otherwise the creator may manage; failing that,
        // the caller needs role mO on any workspace the group affects, checked workspace by
        // workspace and stopping at the first match.
        if (callerId == null || group == null || group.getId() == null) return false;
        if (group.getCreatedBy() != null && group.getCreatedBy().equals(callerId)) return true;

        java.util.Set<UUID> workspaceIds = accessManager.findWorkspaceIdsAffectedByGroup(group.getId());
        for (UUID workspaceId : workspaceIds) {
            // Same cached-then-fresh lookup as canModifyAccess, but only mO is accepted here.
            RoleType role = accessManager.getEffectiveRoleType(callerId, workspaceId);
            // Recheck with a fresh lookup when the cached role is not owner.
            if (role != RoleType.mO) {
                try {
                    RoleType freshRole = accessManager.getEffectiveRoleTypeFresh(callerId, workspaceId);
                    if (freshRole != null) role = freshRole;
                } catch (Exception ignored) {}
            }
            if (role == RoleType.mO) {
                return true;
            }
        }
        return false;
    }

    /** Single place to find a workspace item (takes care of detecting the exact type). */
    private Optional<WorkspaceItem> findWorkspaceItem(UUID workspaceItemId) {
        // Two steps: the type is detected first, then the item is fetched from the store for that
        // type.
        ParentType parentType = entityManager.detectParentType(workspaceItemId);
        return entityManager.findWorkspaceItemById(workspaceItemId, parentType);
    }

    /** Self-leave, used by remove-user on oneself and by /leave. */
    private ResponseEntity<Object> handleSelfLeaveGroup(UUID groupId, UUID callerId, UUID deviceId) {
        try {
            Group group = accessManager.getGroupById(groupId);
            String callerIdStr = callerId.toString();
            // Ownership comes from the creator id and membership from the caller's UUID string in
            // userIds; an owner need not be listed as a member.
            boolean isOwner = group.getCreatedBy() != null && group.getCreatedBy().equals(callerId);
            boolean isMember = group.getUserIds() != null && group.getUserIds().contains(callerIdStr);

            // Caller must be a member or the owner
            if (!isMember && !isOwner) {
                // Neither member nor owner gives 404 rather than 403.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "You are not a member of this group", "GROUP_MEMBERSHIP_NOT_FOUND"));
            }

            if (isOwner) {
                // If owner has other members, they must transfer ownership
                int membersCount = group.getUserIds() != null ? group.getUserIds().size() : 0;
                // The owner is subtracted only when listed. Example: owner among 3 listed ids
                // gives 2 others and 409; owner as the only listed id gives 0 and the group is
                // deleted; owner not listed with 1 id gives 1 and 409.
                int otherMembers = membersCount - (isMember ? 1 : 0);
                if (otherMembers > 0) {
                    return ResponseEntity.status(HttpStatus.CONFLICT)
                            .body(new ApiErrorResponse(false, "Owner must transfer ownership before leaving", "OWNER_MUST_TRANSFER_OWNERSHIP"));
                } else {
                    // Sole member → delete group fully
                    accessManager.deleteGroup(groupId, callerId, deviceId);
                    return ResponseEntity.noContent().build();
                }
            } else {
                // Regular member, just leave
                Group updated = accessManager.removeUserFromGroup(groupId, callerIdStr, callerId, deviceId);
                // A plain member is removed by their own string id and gets the updated group
                // back.
                return ResponseEntity.ok(updated);
            }
        } catch (Exception e) {
            loggingService.logException(e);
            // Every error, including an unknown group, gives 404 with the exception message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Error leaving group: " + e.getMessage(), "GROUP_LEAVE_ERROR"));
        }
    }

    /**
     * An unknown name gives null, which the caller turns into a 400.
     */
    private RoleType parseRoleType(String role) {
        try { return RoleType.valueOf(role); }
        catch (IllegalArgumentException e) { return null; }
    }

    /**
     * An unknown name gives null, which callers turn into a 400.
     */
    private AccessRight parseAccessRight(String accessRight) {
        try { return AccessRight.valueOf(accessRight); }
        catch (IllegalArgumentException e) { return null; }
    }

    // SHOWS ONLY THOSE WHERE CALLER IS A MEMBER
    @GetMapping("/workspaces/{workspaceId}/groups/detailed")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> getGroupsForWorkspaceDetailed(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID workspaceId
    ) {

        UUID callerId = currentUser.getId();
        String callerIdStr = callerId.toString();

        // The desktop read service, when it returns a value, answers before the VIEW check.
        DesktopRemoteFirstAccessReadService desktopAccessRead = desktopAccessReadProvider.getIfAvailable();
        if (desktopAccessRead != null) {
            Optional<ResponseEntity<Object>> remoteFirst = desktopAccessRead.getGroupsDetailed(workspaceId);
            if (remoteFirst.isPresent()) {
                return remoteFirst.get();
            }
        }

        // VIEW on the workspace is required for the local path.
        if (!accessManager.hasPermission(callerIdStr, workspaceId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(Map.of("error", "No permission to view groups for workspace " + workspaceId));
        }

        List<Group> allGroups = accessManager.getGroupsForWorkspace(workspaceId);

        //Filter by membership of the caller inside group
        List<Group> groups = allGroups.stream()
                .filter(Objects::nonNull)
                .filter(g -> {
                    // Only groups listing the caller's UUID string are shown; groups the caller
                    // merely created are left out unless the caller is also listed.
                    Set<String> ids = g.getUserIds();
                    return ids != null && ids.contains(callerIdStr);
                })
                .toList();

        // Active roles on the workspace
        List<Role> allRolesForItem = accessManager.findActiveRolesByWorkspaceItemIdFresh(workspaceId);

        List<Map<String, Object>> groupDetails = new ArrayList<>();
        ZoneId utc = ZoneId.of("UTC");
        // Timestamps are rendered in UTC with milliseconds and an offset, which the XXX pattern
        // prints as Z for UTC.
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

        Function<String, Integer> rolePriority = rt -> {
            if (rt == null) return 0;
            return switch (rt) {
                case "mO" -> 5;
                case "mA" -> 4;
                case "mSO" -> 3;
                case "mP" -> 2;
                case "mG" -> 1;
                default -> 0;
            };
        };

        for (Group grp : groups) {

            // All distinct live role types the group holds on the workspace, in the order the
            // roles were returned.
            List<String> groupRoleTypes = allRolesForItem.stream()
                    .filter(Objects::nonNull)
                    .filter(r -> !r.isDeleted())
                    .filter(r -> grp.getId() != null && grp.getId().equals(r.getGroupId()))
                    .map(r -> r.getRoleType() != null ? r.getRoleType().name() : null)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();

            // The effective role is the most recently assigned one (by updatedAt, else createdAt).
            String effectiveRole = allRolesForItem.stream()
                    .filter(Objects::nonNull)
                    .filter(r -> !r.isDeleted())
                    .filter(r -> grp.getId() != null && grp.getId().equals(r.getGroupId()))
                    .max(Comparator.comparing(r -> r.getUpdatedAt() != null ? r.getUpdatedAt() : r.getCreatedAt(),
                            Comparator.nullsLast(Comparator.naturalOrder())))
                    .map(r -> r.getRoleType() != null ? r.getRoleType().name() : null)
                    .orElse(null);

            // Group ids come from a Set, so which members land in the preview depends on that
            // set's iteration order.
            List<String> userIdsInGroup = grp.getUserIds() != null ? new ArrayList<>(grp.getUserIds()) : new ArrayList<>();
            int totalCount = userIdsInGroup.size();

            List<Map<String, Object>> previewList = new ArrayList<>();
            List<String> otherUserIds = new ArrayList<>();

            // Positions 0 to 3 feed the preview and the rest go to others. Null, non-UUID and
            // unknown ids at those positions are dropped without moving to others, so the preview
            // can be shorter than four while count keeps the full size. Example: 6 ids with one
            // unknown user among the first four give a preview of 3, others of 2, count 6.
            for (int i = 0; i < totalCount; i++) {
                String uidStr = userIdsInGroup.get(i);
                if (uidStr == null) continue;

                if (i < 4) {
                    UUID uid;
                    try {
                        uid = UUID.fromString(uidStr);
                    } catch (IllegalArgumentException ex) {
                        continue;
                    }

                    Optional<User> userOpt = accessManager.findUserById(uid);
                    if (userOpt.isPresent()) {
                        User user = userOpt.get();
                        Map<String, Object> userMap = new HashMap<>();
                        userMap.put("id", user.getId() != null ? user.getId().toString() : null);
                        userMap.put("name", user.getName());
                        userMap.put("avatar", UserAvatarUrl.of(user));
                        userMap.put("isDeleted", user.isDeletedOrAccessDisabled());
                        previewList.add(userMap);
                    }
                } else {
                    otherUserIds.add(uidStr);
                }
            }

            String createdBy = grp.getCreatedBy() != null ? grp.getCreatedBy().toString() : null;

            String createdAt = null;
            if (grp.getCreatedAt() != null) {
                // Converted through the Instant, so the stored timestamp's own zone does not
                // matter.
                createdAt = ZonedDateTime.ofInstant(grp.getCreatedAt().toInstant(), utc).format(iso);
            }

            // A HashMap is used because values such as createdAt or role may be null, which Map.of
            // would reject.
            Map<String, Object> groupMap = new HashMap<>();
            groupMap.put("groupId", grp.getId() != null ? grp.getId().toString() : null);
            groupMap.put("groupName", grp.getName());
            groupMap.put("groupIcon", grp.getIcon());
            groupMap.put("createdBy", createdBy);
            groupMap.put("createdAt", createdAt);
            groupMap.put("role", effectiveRole);
            groupMap.put("roles", groupRoleTypes);

            // Map.of rejects null values, but all three values here are an int and two non-null
            // lists.
            groupMap.put("users", Map.of(
                    "count", totalCount,
                    "preview", previewList,
                    "others", otherUserIds
            ));

            groupDetails.add(groupMap);
        }

        Map<String, Object> response = new HashMap<>();
        response.put("workspaceId", workspaceId.toString());
        response.put("groups", groupDetails);

        return ResponseEntity.ok(response);
    }

    // SHOWS WORKSPACE USERS WITH VIEW ACCESS + THEIR PERMISSIONS AND ROLES
    @GetMapping("/workspaces/{workspaceId}/users/detailed")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> getUsersForWorkspaceDetailed(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID workspaceId
    ) {
        UUID callerId = currentUser.getId();

        // VIEW on the workspace is required; there is no desktop read path for this endpoint.
        if (!accessManager.hasPermission(callerId.toString(), workspaceId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(Map.of("error", "No permission to view users for workspace " + workspaceId));
        }

        // Users with VIEW access to the workspace
        Set<UUID> userIds = accessManager.getAllUsersWithViewAccess(workspaceId);

        // All roles of the workspace are loaded once and filtered per user below.
        List<Role> allRolesForWorkspace = accessManager.findByWorkspaceItemId(workspaceId);

        List<Map<String, Object>> usersList = new ArrayList<>();

        // COMMENT is tested here even though the share-panel filter leaves COMMENT-only
        // permissions out.
        List<AccessRight> allRights = List.of(
                AccessRight.VIEW, AccessRight.EDIT,
                AccessRight.DELETE, AccessRight.COMMENT, AccessRight.PUBLISH
        );

        // Each user costs one hasPermission call per right, five in all.
        for (UUID uid : userIds) {
            Optional<User> userOpt = accessManager.findUserById(uid);
            // Users that cannot be loaded are left out of the list.
            if (userOpt.isEmpty()) continue;
            User user = userOpt.get();

            List<String> userRights = new ArrayList<>();
            for (AccessRight right : allRights) {
                if (accessManager.hasPermission(uid.toString(), workspaceId, right)) {
                    userRights.add(right.name());
                }
            }

            // personal roles: exactly this user
            List<Role> personalRoles = allRolesForWorkspace.stream()
                    .filter(r -> !r.isDeleted())
                    .filter(r -> r.getUserId() != null)
                    .filter(r -> r.getUserId().equals(uid))
                    .toList();

            // Personal role types, duplicates removed.
            List<String> roleTypes = personalRoles.stream()
                    .map(r -> r.getRoleType().name())
                    .distinct()
                    .toList();

            // active group roles where user is a group member
            List<Role> groupRoles = allRolesForWorkspace.stream()
                    .filter(r -> !r.isDeleted())
                    .filter(r -> r.getGroupId() != null)
                    .toList();

            // Every live group role is checked for every user, loading the group each time; a user
            // listed in that group gets its role type added.
            for (Role gr : groupRoles) {
                UUID groupId = gr.getGroupId();
                Optional<Group> groupOpt = accessManager.findGroupById(groupId);
                if (groupOpt.isPresent()) {
                    Group group = groupOpt.get();
                    if (group.getUserIds() != null && group.getUserIds().contains(uid.toString())) {
                        roleTypes = new ArrayList<>(roleTypes);
                        roleTypes.add(gr.getRoleType().name());
                    }
                }
            }

            // uniqueness
            Set<String> roleTypesSet = new HashSet<>(roleTypes);
            // Duplicates from personal and group roles collapse, so the roles list has no stable
            // order.
            roleTypes = new ArrayList<>(roleTypesSet);

            Map<String, Object> userMap = new LinkedHashMap<>();
            userMap.put("id", user.getId().toString());
            userMap.put("name", user.getName());
            userMap.put("avatar", UserAvatarUrl.of(user));
            userMap.put("isDeleted", user.isDeletedOrAccessDisabled());
            userMap.put("rights", userRights);
            userMap.put("roles", roleTypes);

            usersList.add(userMap);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("workspaceId", workspaceId.toString());
        result.put("users", usersList);

        return ResponseEntity.ok(result);
    }

    // ---------- PIN for workspaceItemId ----------

    @PostMapping("/items/public/{itemId}/pin")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> setPin(@PathVariable UUID itemId,
                                    @jakarta.validation.Valid @RequestBody(required = false) com.eldanix.payload.request.SetPinRequest request,
                                    @RequestParam(value = "pin", required = false) String legacyPin,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                    @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            // The body's pin takes precedence; the legacy pin query parameter is used only when
            // there is no body.
            String pin = request != null ? request.pin() : legacyPin;
            // Exactly five digits, e.g. 01234 passes while 1234 or 12a45 fail; this runs before
            // the rate limit and authorization.
            if (pin == null || !pin.matches("\\d{5}")) {
                return ResponseEntity.badRequest()
                        .body(new com.eldanix.payload.response.ApiErrorResponse(false, "PIN must contain exactly 5 digits", "ERR_PIN_INVALID"));
            }
            ResponseEntity<Object> preCheck = checkRateLimitAndPermissions(currentUser.getId(), itemId);
            if (preCheck != null) return preCheck;

            // The PIN is stored before any permission changes, so a failure in the loop below
            // leaves it set while answering 500.
            pinService.setPin(itemId, pin);

            // Add PIN to the method chain of active VIEW permissions, replacing NONE.
            List<Permission> perms = accessManager.getPermissionsForItem(itemId);
            UUID devId = deviceIdResolver.resolve(deviceId);
            boolean updatedAny = false;
            // Only live VIEW permissions change. Example chains: [NONE] becomes [PIN]; [OTP]
            // becomes [OTP, PIN]; [PIN] is written back unchanged.
            for (Permission p : perms) {
                if (p.isDeleted()) continue;
                if (p.getAccessRight() == AccessRight.VIEW) {
                    List<AccessMethod> oldChain = p.getMethodChain() != null ? new ArrayList<>(p.getMethodChain()) : new ArrayList<>();
                    oldChain.remove(AccessMethod.NONE);
                    if (!oldChain.contains(AccessMethod.PIN)) oldChain.add(AccessMethod.PIN);
                    accessManager.updatePermission(p.getId(), null, null, oldChain, currentUser.getId(), devId);
                    updatedAny = true;
                }
            }
            return ResponseEntity.ok(java.util.Map.of("status", "PIN set", "workspaceItemId", itemId.toString()));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new com.eldanix.payload.response.ApiErrorResponse(false, "Unable to set PIN", "ERR500"));
        }
    }

    @GetMapping("/items/public/{itemId}/pin")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> getPin(@PathVariable UUID itemId,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            // Reading the PIN needs the same rights as changing access on the item.
            ResponseEntity<Object> preCheck = checkRateLimitAndPermissions(currentUser.getId(), itemId); // admins only
            if (preCheck != null) return preCheck;
            Optional<String> pin = pinService.getPin(itemId);
            if (pin.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new com.eldanix.payload.response.ApiErrorResponse(false, "PIN is not configured", "ERR_PIN_NOT_FOUND"));
            }
            // Each reveal is logged with the item and the caller.
            loggingService.logInfo("PIN revealed for item " + itemId + " by user " + currentUser.getId());
            // The PIN must not be stored by browser or intermediary caches.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CACHE_CONTROL, "private, no-store, max-age=0")
                    .header(HttpHeaders.PRAGMA, "no-cache")
                    .header(HttpHeaders.VARY, "Authorization", "Cookie")
                    .body(new com.eldanix.payload.response.PinResponse(pin.get()));
        } catch (Exception e) {
            loggingService.logException(e);
            // Even the error answer forbids storing.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .header(HttpHeaders.CACHE_CONTROL, "no-store")
                    .body(new com.eldanix.payload.response.ApiErrorResponse(false, "Unable to read PIN", "ERR500"));
        }
    }

    @DeleteMapping("/items/public/{itemId}/pin")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> removePin(@PathVariable UUID itemId,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                       @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            ResponseEntity<Object> preCheck = checkRateLimitAndPermissions(currentUser.getId(), itemId);
            if (preCheck != null) return preCheck;
            // The PIN is removed before the chains are cleaned.
            pinService.removePin(itemId);

            // Remove PIN from the method chain of active VIEW permissions.
            List<Permission> perms = accessManager.getPermissionsForItem(itemId);
            UUID devId = deviceIdResolver.resolve(deviceId);
            // Only chains containing PIN are rewritten, and NONE is not put back, so [PIN] becomes
            // an empty chain and [OTP, PIN] becomes [OTP].
            for (Permission p : perms) {
                if (p.isDeleted()) continue;
                if (p.getAccessRight() == AccessRight.VIEW) {
                    List<AccessMethod> oldChain = p.getMethodChain() != null ? new ArrayList<>(p.getMethodChain()) : new ArrayList<>();
                    if (oldChain.contains(AccessMethod.PIN)) {
                        oldChain.remove(AccessMethod.PIN);
                        accessManager.updatePermission(p.getId(), null, null, oldChain, currentUser.getId(), devId);
                    }
                }
            }
            return ResponseEntity.ok(java.util.Map.of("status", "PIN removed", "workspaceItemId", itemId.toString()));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new com.eldanix.payload.response.ApiErrorResponse(false, "Unable to remove PIN", "ERR500"));
        }
    }

    // ---------- TOTP for workspaceItemID ----------

    @PostMapping("/items/{itemId}/totp")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> setTotp(@PathVariable UUID itemId,
                                     @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                     @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            // EDIT required; system disk folders are excluded.
            if (!accessManager.hasPermission(currentUser.getId().toString(), itemId, com.eldanix.model.AccessRight.EDIT)
                    || findWorkspaceItem(itemId).filter(com.eldanix.model.SystemDiskFolders::isSystemFolder).isPresent()) {
                // TOTP endpoints check EDIT and the system-folder rule directly instead of
                // canModifyAccess, so no rate limit or role check applies.
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(java.util.Map.of("error", "No permission to edit item " + itemId));
            }
            // A new secret is generated on every call and stored for the item.
            String secret = generateRandomBase32Secret();

            totpService.setTotpSecret(itemId, secret);

            // Add OTP to the method chain of active VIEW permissions, replacing NONE.
            List<Permission> perms = accessManager.getPermissionsForItem(itemId);
            UUID devId = deviceIdResolver.resolve(deviceId);
            boolean updatedAny = false;
            // Same chain rewrite as setPin with OTP in place of PIN: [NONE] becomes [OTP], [PIN]
            // becomes [PIN, OTP].
            for (Permission p : perms) {
                if (p.isDeleted()) continue;
                if (p.getAccessRight() == AccessRight.VIEW) {
                    List<AccessMethod> oldChain = p.getMethodChain() != null ? new ArrayList<>(p.getMethodChain()) : new ArrayList<>();
                    oldChain.remove(AccessMethod.NONE);
                    if (!oldChain.contains(AccessMethod.OTP)) oldChain.add(AccessMethod.OTP);
                    accessManager.updatePermission(p.getId(), null, null, oldChain, currentUser.getId(), devId);
                    updatedAny = true;
                }
            }

            // The plain secret is returned in the response; getTotpQrAsBase64 later serves it as
            // an otpauth URL and a QR image.
            return ResponseEntity.ok(java.util.Map.of(
                    "status", "TOTP set",
                    "workspaceItemId", itemId.toString(),
                    "secret", secret
            ));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error setting TOTP: " + e.getMessage());
        }
    }

    /**
     * Base32 encodes each 5-byte group as 8 characters, so the 10 random bytes form two full
     * groups and the output needs no '=' padding. A new SecureRandom is created on each call.
     */
    public String generateRandomBase32Secret() {
        byte[] randomBytes = new byte[10]; // 10 bytes = 80 bits → 16 Base32 symbols
        new java.security.SecureRandom().nextBytes(randomBytes);
        return new org.apache.commons.codec.binary.Base32().encodeToString(randomBytes);
    }

    @DeleteMapping("/items/{itemId}/totp")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> removeTotp(@PathVariable UUID itemId,
                                        @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                        @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            // EDIT required; system disk folders are excluded.
            if (!accessManager.hasPermission(currentUser.getId().toString(), itemId, com.eldanix.model.AccessRight.EDIT)
                    || findWorkspaceItem(itemId).filter(com.eldanix.model.SystemDiskFolders::isSystemFolder).isPresent()) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(java.util.Map.of("error", "No permission to edit item " + itemId));
            }
            // The stored secret is removed before the chains are cleaned.
            totpService.removeTotp(itemId);

            // Remove OTP from the method chain of active VIEW permissions.
            List<Permission> perms = accessManager.getPermissionsForItem(itemId);
            UUID devId = deviceIdResolver.resolve(deviceId);
            // Only chains containing OTP are rewritten; NONE is not put back, so [OTP] becomes an
            // empty chain.
            for (Permission p : perms) {
                if (p.isDeleted()) continue;
                if (p.getAccessRight() == AccessRight.VIEW) {
                    List<AccessMethod> oldChain = p.getMethodChain() != null ? new ArrayList<>(p.getMethodChain()) : new ArrayList<>();
                    if (oldChain.contains(AccessMethod.OTP)) {
                        oldChain.remove(AccessMethod.OTP);
                        accessManager.updatePermission(p.getId(), null, null, oldChain, currentUser.getId(), devId);
                    }
                }
            }

            // Success is reported in the ApiErrorResponse type with a true flag and code 1.
            return ResponseEntity.ok(new com.eldanix.payload.response.ApiErrorResponse(true, "TOTP removed", "1"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new com.eldanix.payload.response.ApiErrorResponse(false, "Error removing TOTP", "ERR60"));
        }
    }

    @GetMapping("/items/{itemId}/totp/qr")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> getTotpQrAsBase64(
            @PathVariable UUID itemId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // Same EDIT and system-folder rule as setting and removing TOTP.
            if (!accessManager.hasPermission(currentUser.getId().toString(), itemId, AccessRight.EDIT)
                    || findWorkspaceItem(itemId).filter(com.eldanix.model.SystemDiskFolders::isSystemFolder).isPresent()) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(Map.of("error", "No permission to configure TOTP for item " + itemId));
            }

            // 1) Load TotpAuth
            Optional<TotpAuth> opt = totpService.findByWorkspaceItemId(itemId);
            if (opt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(Map.of("error", "No TOTP secret found for item " + itemId));
            }
            TotpAuth entity = opt.get();
            // The stored Base32 secret is used as-is in the otpauth URL.
            String base32Secret = entity.getSecret();

            // 2) Build OTP-Auth-URL
            String label = "Item ";
            // Label and issuer are fixed strings, so every item's QR code carries the same label
            // and issuer.
            String issuer = "Layers";
            String otpAuthUrl = totpService.buildOtpAuthUrl(base32Secret, label, issuer);
            // 3) Generate the QR PNG
            byte[] pngBytes = totpService.generateQrPng(otpAuthUrl);

            // 4) Base64-encode for the frontend
            String base64 = Base64.getEncoder().encodeToString(pngBytes);
            // Both the Base64-encoded PNG and the raw otpauth URL are returned.
            Map<String, String> response = new HashMap<>();
            response.put("qrBase64", base64);
            response.put("otpauthUrl", otpAuthUrl);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Error generating QR code: " + e.getMessage()));
        }
    }

    /** Gives the user the owner role and a private EDIT permission on the item. */
    private void keepOwnerOnItem(WorkspaceItem item, UUID userId) {
        // Null item or user does nothing.
        if (item == null || userId == null) return;
        java.util.List<AccessMethod> chain = new java.util.ArrayList<>();
        chain.add(AccessMethod.NONE);
        // Role and permission are created with a null device id, and the permission's chain is the
        // single NONE placeholder.
        accessManager.createRole(item.getId(), userId, null, RoleType.mO, null);
        accessManager.createPermission(item.getId(), userId, null, AccessRight.EDIT,
                AccessType.PRIVATE, chain, null);
        // Both caches are invalidated so the recompute that follows in updateInheritanceFlags sees
        // the new grant.
        accessManager.invalidateViewCacheForItem(item.getId());
        accessManager.invalidateItemAccessDataCacheFor(item.getId());
    }

    /** True when the grant targets a group or a user other than the caller. */
    static boolean sharesWithSomeoneElse(UUID userId, UUID groupId, UUID callerId) {
        // Examples: any group id gives true even when userId is the caller; userId equal to the
        // caller with no group gives false; both null give false.
        return groupId != null || (userId != null && !userId.equals(callerId));
    }
}
