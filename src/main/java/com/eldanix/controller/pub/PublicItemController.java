/*
 * Serves anonymous reads of workspace items under /v1/public-items by turning a path value into an
 * item, asking PublicItemGate for a verdict and mapping that verdict to an HTTP reply. A missing
 * or deleted item gives 404, and a denied verdict gives 403, 410, a throttle reply or a 200
 * restricted envelope. Only a verdict that falls through the switch is audited, counted and
 * rendered in full. Both response builders ask the same gate for the publication root, so the root
 * shown to the client follows the rule the gate used to decide access.
 */
package com.eldanix.controller.pub;

import com.eldanix.audit.AuditService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.Flow;
import com.eldanix.model.Folder;
import com.eldanix.model.Form;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Sprint;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.FlowResponse;
import com.eldanix.payload.response.FolderResponse;
import com.eldanix.payload.response.FormResponse;
import com.eldanix.payload.response.PageResponse;
import com.eldanix.payload.response.PinThrottleResponse;
import com.eldanix.payload.response.PublicPublisherResponse;
import com.eldanix.payload.response.PublicViaResponse;
import com.eldanix.publicpages.PublicOpenCounter;
import com.eldanix.publicpages.PublicPublisherResolver;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.FlowService;
import com.eldanix.service.FolderService;
import com.eldanix.service.FormService;
import com.eldanix.service.PageService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Public, unauthenticated centralized retrieval endpoint for any WorkspaceItem.
 * Returns the appropriate DTO (PageResponse / FormResponse / FlowResponse / FolderResponse / generic map) based on the item's type.
 *
 * Current access policy:
 * - No public, unexpired item on the parent chain -> REVOKED or EXPIRED error.
 * - Required methods (PIN/OTP) must all be satisfied before rendering.
 * - Protected items expose a RESTRICTED envelope instead of a hard error so the UI can show PIN/OTP modal.
 * - Opening a public link with access granted is recorded as one anonymous view audit event.
 */
@RestController
@RequestMapping("/v1/public-items")
@RequiredArgsConstructor
public class PublicItemController {

    private final EntityManager entityManager;
    private final LoggingService loggingService;
    private final PageService pageService;
    private final FormService formService;
    private final FlowService flowService;
    private final FolderService folderService;
    private final AuditService auditService;
    private final PublicItemGate gate;

    /** Optional: when absent, no publisher is attached to responses. */
    @Autowired(required = false)
    private PublicPublisherResolver publisherResolver;

    /**
     * Package-private setter that replaces the field injection; passing null turns publisher
     * attachment off, because publisher() checks for null.
     */
    void setPublisherResolver(PublicPublisherResolver resolver) {
        this.publisherResolver = resolver;
    }

    /**
     * Actor id passed to the audit log and to the mappers; it is built the same way as the gate's
     * constant, so both sides use one anonymous identity.
     */
    private static final UUID ANONYMOUS_USER_ID = new UUID(0L, 0L);

    /** Optional: when absent, opens are not counted. */
    @Autowired(required = false)
    com.eldanix.publicpages.PublicOpenCounter openCounter;

    /* -------------------- GET /v1/public-items (root - no ID) -------------------- */

    /** Request without an id: returns a machine-readable json error. */
    @GetMapping({"", "/"})
    public ResponseEntity<ApiErrorResponse> publicItemsRoot(HttpServletRequest request) {
        // The HTTP method and URI are echoed into the message, for example "BAD_REQUEST: GET
        // /v1/public-items/ :: missing required path parameter ...".
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ApiErrorResponse(
                        false,
                        "BAD_REQUEST: " + request.getMethod() + " " + request.getRequestURI()
                                + " :: missing required path parameter '{idOrShortUrl}'",
                        "ERR_BAD_REQUEST"));
    }

    /* -------------------- GET /v1/public-items/{idOrShortUrl} -------------------- */

    @GetMapping("/{idOrShortUrl}")
    @Transactional(readOnly = true)
    public ResponseEntity<?> getPublicObject(
            @PathVariable String idOrShortUrl,
            @RequestParam(value = "pin", required = false) String pinParam,
            @RequestParam(value = "otp", required = false) String otpParam,
            HttpServletRequest request) {

        // Any exception from resolution, the gate, auditing or mapping is logged and turned into a
        // bare 500 body, so no stack detail reaches the anonymous caller.
        try {
            WorkspaceItem item = resolveItem(idOrShortUrl);
            // A deleted item gets the same 404 body as an unknown id.
            if (item == null || item.isDeleted()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(Map.of("error", "Not found", "code", "ERR_NOT_FOUND"));
            }

            // The gate only decides and has no side effects; pinParam and otpParam are null when
            // the query omits them.
            PublicItemGate.Verdict verdict = gate.check(item, pinParam, otpParam);
            Set<AccessMethod> methodsToExpose = verdict.methods();
            // Each non-OPEN status returns here, so denied requests are never audited or counted.
            switch (verdict.status()) {
                case REVOKED:
                    return ResponseEntity.status(HttpStatus.FORBIDDEN)
                            .body(Map.of("error", "Access to this link has been revoked by the owner.", "code", "ERR_ACCESS_REVOKED"));

                case EXPIRED:
                    return ResponseEntity.status(HttpStatus.GONE)
                            .body(Map.of("error", "This link has expired.", "code", "ERR_LINK_EXPIRED"));

                // The retry delay comes from the gate's PIN throttle and is non-zero only for this
                // status.
                case THROTTLED:
                    return PinThrottleResponse.tooManyAttempts(verdict.retryAfterSeconds());

                // Sent with 200 rather than an error code, so the client gets the method list it
                // needs to prompt for a PIN or OTP.
                case RESTRICTED:
                    return ResponseEntity.ok(buildRestricted(item, methodsToExpose));

                // OPEN lands here and falls out of the switch into the rendering path below.
                default:
            }

            // The audit happens before the body is built, so a view is logged even if building the
            // body later throws and becomes a 500.
            auditService.logView(ANONYMOUS_USER_ID, item.getId(), detectSelfType(item), null, request);
            countOpen(item, request);

            return ResponseEntity.ok(buildFull(item, methodsToExpose));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError()
                    .body(Map.of("error", "Internal error"));
        }
    }

    /* -------------------- Helpers -------------------- */

    private void countOpen(WorkspaceItem item, HttpServletRequest request) {
        // Without a counter bean, opens go unrecorded but the request still succeeds.
        if (openCounter == null) return;
        // Only pages, folders, forms and flows get a surface name; for example a Project view is
        // audited but never counted.
        String surface = null;
        if (item instanceof Page) surface = "page";
        else if (item instanceof com.eldanix.model.Folder) surface = "folder";
        else if (item instanceof com.eldanix.model.Form) surface = "form";
        else if (item instanceof Flow) surface = "flow";
        if (surface != null) openCounter.record(item.getId(), surface, request);
    }

    /**
     * Maps the runtime class to the audit parent type; a class none of these checks match is
     * logged as NONE.
     */
    private ParentType detectSelfType(WorkspaceItem item) {
        if (item instanceof Page) return ParentType.PAGE;
        if (item instanceof Form) return ParentType.FORM;
        if (item instanceof Flow) return ParentType.FLOW;
        if (item instanceof com.eldanix.model.Folder) return ParentType.FOLDER;
        if (item instanceof Project) return ParentType.PROJECT;
        if (item instanceof Sprint) return ParentType.SPRINT;
        if (item instanceof ProjectTask) return ParentType.PROJECTTASK;
        if (item instanceof Workspace) return ParentType.WORKSPACE;
        return ParentType.NONE;
    }

    /**
     * Builds the full body for an OPEN verdict, attaching the method chain the gate required so
     * the client sees which guards were cleared.
     */
    private Object buildFull(WorkspaceItem item, Set<AccessMethod> unionMethods) {
        if (item instanceof Page p) {
            // The page is loaded again by id through the service, and that call throws if it is
            // gone; the page's external content is then loaded onto it before mapping.
            Page full = pageService.findPageWithPayloadOrThrow(p.getId());
            pageService.loadExternalContentIfNeeded(full);
            PageResponse resp = pageService.buildPageResponse(full);
            // Non-blank draft content replaces the content; the draft fields are then blanked.
            if (full.getDraftContent() != null && !full.getDraftContent().isBlank()) {
                resp.setContent(full.getDraftContent());
                resp.setPlainText(full.getDraftPlain());
            }
            // The draft fields are blanked in every case. For example, draftContent "  " is blank,
            // so the published content stays and the drafts still become "".
            resp.setDraftContent("");
            resp.setDraftPlain("");
            resp.setHasDraft(false);
            // Null when the gate finds no public, unexpired item on the chain; otherwise it is the
            // item itself or its nearest such ancestor.
            resp.setPublicRootId(publicationRootId(p));
            // The names come from a HashSet built by the gate, so their order is not fixed, such
            // as ["OTP", "PIN"] or ["PIN", "OTP"].
            List<String> chainStr = unionMethods.stream().map(Enum::name).toList();
            resp.setMethodChain(chainStr);
            resp.setPublisher(publisher(full));
            return resp;
        }
        if (item instanceof Form form) {
            // Unlike pages and flows, the form is mapped straight from the resolved entity without
            // a reload.
            FormResponse dto = formService.mapToFormResponse(form, ANONYMOUS_USER_ID);
            dto.setPublicRootId(publicRootIdString(form));
            dto.setMethodChain(toStrings(unionMethods));
            // statusChain is null on success; the restricted builders put the failure reason there
            // instead.
            dto.setStatusChain(null);
            return dto;
        }
        if (item instanceof Flow flow) {
            // The flow is reloaded with its payload through a service call that throws when
            // absent.
            Flow full = flowService.findFlowWithPayloadOrThrow(flow.getId());
            FlowResponse dto = flowService.mapToFlowResponse(full, ANONYMOUS_USER_ID);
            dto.setPublicRootId(publicationRootId(flow));
            dto.setMethodChain(toStrings(unionMethods));
            dto.setStatusChain(null);
            return dto;
        }
        if (item instanceof com.eldanix.model.Folder folder) {
            FolderResponse dto = folderService.mapToFolderResponse(folder, ANONYMOUS_USER_ID);
            dto.setMethodChain(toStrings(unionMethods));
            dto.setStatusChain(null);
            dto.setPublicRootId(publicRootIdString(folder));
            // Set only when access comes through an ancestor, so the client can show "via" that
            // ancestor.
            dto.setPublicVia(publicVia(folder, unionMethods));
            dto.setPublisher(publisher(folder));
            return dto;
        }
        // Map.of rejects null values, so a mutable map carries the null statusChain.
        Map<String, Object> body = new LinkedHashMap<>();
        // Fallback for other item types; the type is the upper-cased class name, for example
        // Sprint becomes "SPRINT".
        body.put("id", item.getId().toString());
        body.put("type", item.getClass().getSimpleName().toUpperCase());
        body.put("name", item.getName());
        body.put("methodChain", toStrings(unionMethods));
        body.put("statusChain", null);
        return body;
    }

    /**
     * Null whenever no resolver bean is present.
     */
    private PublicPublisherResponse publisher(WorkspaceItem item) {
        return publisherResolver == null ? null : publisherResolver.of(item);
    }

    private String publicRootIdString(WorkspaceItem item) {
        java.util.UUID root = publicationRootId(item);
        return root != null ? root.toString() : null;
    }

    /**
     * Turns enum constants into names such as "PIN"; an empty set gives an empty list.
     */
    private List<String> toStrings(Set<AccessMethod> methods) {
        return methods.stream().map(Enum::name).toList();
    }

    /**
     * Builds the body for a RESTRICTED verdict, exposing the required methods so the client knows
     * which codes to ask for.
     */
    private Object buildRestricted(WorkspaceItem item, Set<AccessMethod> unionMethods) {
        // The reason is "PIN Error" whenever PIN is in the set, for example {PIN, OTP} gives "PIN
        // Error", and "OTP Error" otherwise.
        String reason = unionMethods.contains(AccessMethod.PIN) ? "PIN Error" : "OTP Error";
        if (item instanceof Page p) {
            // The page response is built from the resolved entity with no reload.
            PageResponse restrictedResp = pageService.buildRestrictedPageResponse(p, reason);
            restrictedResp.setPublicRootId(publicationRootId(p));
            List<String> chainStr = unionMethods.stream().map(Enum::name).toList();
            restrictedResp.setMethodChain(chainStr);
            return restrictedResp;
        }
        if (item instanceof Form form) {
            FormResponse dto = formService.buildRestrictedFormResponse(form, reason);
            dto.setPublicRootId(publicRootIdString(form));
            dto.setMethodChain(toStrings(unionMethods));
            dto.setStatusChain(reason);
            return dto;
        }
        if (item instanceof Flow flow) {
            FlowResponse dto = flowService.buildRestrictedFlowResponse(flow, reason);
            dto.setPublicRootId(publicationRootId(flow));
            dto.setMethodChain(toStrings(unionMethods));
            dto.setStatusChain(reason);
            return dto;
        }
        if (item instanceof com.eldanix.model.Folder folder) {
            FolderResponse dto = folderService.buildRestrictedFolderResponse(folder, reason);
            dto.setMethodChain(toStrings(unionMethods));
            dto.setStatusChain(reason);
            dto.setPublicRootId(publicRootIdString(folder));
            dto.setPublicVia(publicVia(folder, unionMethods));
            return dto;
        }
        // Map.of is usable here because every value is non-null, unlike the null statusChain in
        // buildFull.
        return Map.of(
                "id", item.getId().toString(),
                "type", item.getClass().getSimpleName().toUpperCase(),
                "restricted", true,
                "methodChain", toStrings(unionMethods),
                "statusChain", reason
        );
    }

    private java.util.UUID publicationRootId(WorkspaceItem item) {
        WorkspaceItem root = publicationRoot(item);
        return root != null ? root.getId() : null;
    }

    /**
     * Delegates to the gate so the root shown matches the one access was granted through.
     */
    private WorkspaceItem publicationRoot(WorkspaceItem item) {
        return gate.publicationRoot(item);
    }

    /**
     * When the public root that gives access is NOT the item itself ("you are viewing <child>,
     * via <publicParent>"), name the ancestor. Returns null when the item IS the root entry point
     * or no root is known.
     */
    private com.eldanix.payload.response.PublicViaResponse publicVia(WorkspaceItem item, Set<AccessMethod> requiredMethods) {
        // Walks the parent chain again through the gate, which may issue repository lookups per
        // ancestor.
        WorkspaceItem root = publicationRoot(item);
        if (root == null || item == null) return null;
        // Ids are compared rather than references, because the gate may return a different
        // instance of the same item.
        if (root.getId().equals(item.getId())) return null; // item is the entry point: no "via"
        // True if PIN or OTP is required; for example {OTP} gives true, while an empty or null set
        // gives false.
        boolean requiresCode = requiredMethods != null
                && (requiredMethods.contains(AccessMethod.PIN) || requiredMethods.contains(AccessMethod.OTP));
        return new com.eldanix.payload.response.PublicViaResponse(
                root.getId().toString(), root.getName(), requiresCode);
    }

    /* -------------------- Utils -------------------- */

    /**
     * Resolve UUID -> item. Otherwise treated as short URL and looked up in Page.
     */
    private WorkspaceItem resolveItem(String idOrShortUrl) {
        // A value that parses as a UUID is looked up by id only and never as a short URL.
        UUID maybeUuid = tryParseUuid(idOrShortUrl);
        if (maybeUuid != null) {
            ParentType pt = entityManager.detectParentType(maybeUuid);
            // NONE means no entity type owns this id, which makes the caller reply 404.
            if (pt == ParentType.NONE) return null;
            return entityManager.findWorkspaceItemById(maybeUuid, pt).orElse(null);
        }
        // Short URLs are looked up only among pages, so forms, flows and folders are reachable
        // only by UUID.
        Optional<Page> pageOpt = pageService.findByShortUrl(idOrShortUrl);
        return pageOpt.orElse(null);
    }

    private UUID tryParseUuid(String s) {
        // Any parse failure, for example "abc", yields null so the value is treated as a short
        // URL.
        try { return UUID.fromString(s); } catch (Exception e) { return null; }
    }
}
