/*
 * Read-only public endpoints that turn a raw UUID or a public alias into a workspace or workspace
 * item and return its public hierarchy down to a requested depth. getPublicSingle takes one path
 * segment, getPublicTwo a workspace/item pair, and getPublicWorkspaceMinimal returns a small
 * workspace summary. resolveWorkspaceId and resolveItemId share the UUID-or-alias rule, where
 * parentTypeValue 1 marks a workspace alias and any other non-null value an item alias. An item
 * must pass the optional expiry gate (410) and the public-flag check (404) before its hierarchy is
 * loaded, and a child item is wrapped under a workspace node built here. Each success logs a view
 * under a fixed viewer id; NoSuchElementException maps to 404, and any other exception is logged
 * and answered with 500.
 */
package com.eldanix.controller.pub;

import com.eldanix.audit.AuditService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Flow;
import com.eldanix.model.Folder;
import com.eldanix.model.Form;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.PublicAlias;
import com.eldanix.model.Sprint;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.HierarchyNodeResponse;
import com.eldanix.payload.response.PublicWorkspaceMinimalResponse;
import com.eldanix.service.PublicAliasService;
import com.eldanix.service.WorkspaceService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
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

@RestController
@RequiredArgsConstructor
@RequestMapping("/public")
public class PublicViewController {



    private final PublicAliasService publicAliasService;
    private final WorkspaceService workspaceService;
    private final LoggingService loggingService;
    private final AuditService auditService;

    /**
     * Optional gate for public items; when absent, no expired-link check is done.
     */
    @Autowired(required = false)
    private PublicItemGate publicItemGate;

    /**
     * Lets code in the same package set or replace the gate without field injection; passing null
     * turns the expiry check off.
     */
    void setPublicItemGate(PublicItemGate publicItemGate) {
        this.publicItemGate = publicItemGate;
    }

    /**
     * 410 GONE gate for a public item whose link has expired. Returns the ready
     * response, or null when the link is fine / gating is inactive.
     */
    private ResponseEntity<Object> expiredLink(WorkspaceItem item) {
        // The gate is asked about expiry only when publicationRoot(item) is null; when a
        // publication root is reported, hasExpiredLink is never called and the item is treated as
        // not expired here.
        if (publicItemGate != null
                && publicItemGate.publicationRoot(item) == null
                && publicItemGate.hasExpiredLink(item)) {
            return ResponseEntity.status(HttpStatus.GONE)
                    .body(new ApiErrorResponse(false, "This link has expired.", "ERR_LINK_EXPIRED"));
        }
        return null;
    }

    /**
     * The fixed viewer id passed to every auditService.logView call in this controller.
     */
    private static final UUID ANONYMOUS_USER_ID = new UUID(0L, 0L);

    /**
     * Any string that UUID.fromString rejects yields empty, which routes the caller to the alias
     * lookup instead.
     */
    private Optional<UUID> tryParseUUID(String input) {
        try {
            return Optional.of(UUID.fromString(input));
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }


    /**
     * GET /public/{aliasOne}?depth={n}
     *
     * Scénarios :
     *  - Si aliasOne == UUID :
     *      • Si UUID == workspace.id
     *          → findWorkspaceById(uuid)
     *          → getPublicWorkspaceHierarchy(uuid,depth)
     *      • Sinon (UUID est un item.id)
     *          → findItemOrThrow(uuid)
     *          → si item.isPublic()==true, getPublicItemHierarchy(uuid,depth)
     *          → sinon 404 NOT_PUBLIC
     *
     *  - Si aliasOne n’est pas un UUID :
     *      1) On cherche PublicAlias par aliasValue=aliasOne
     *      2) Si parentTypeValue == 1 → workspace → getWorkspaceByIdOrThrow(alias.workspaceId)
     *      3) Sinon → item → findItemOrThrow(alias.itemId), vérifier isPublic, puis getPublicItemHierarchy
     *
     * @param aliasOne UUID ou alias
     * @param depthParam profondeur maximale (défaut = 4, max = 10)
     */
    @GetMapping("/{aliasOne}")
    @Transactional(readOnly = true)
    public ResponseEntity<?> getPublicSingle(
            @PathVariable String aliasOne,
            @RequestParam(name = "depth", required = false) Integer depthParam,
            HttpServletRequest request
    ) {
        // Everything below sits in one try, so service failures surface as the JSON error
        // responses of the catch blocks rather than as raw exceptions.
        try {
            // The depth defaults to 4 and is capped at 10, so depth=25 becomes 10. There is no
            // lower bound, so zero or negative values reach the service unchanged.
            int depth = (depthParam == null ? 4 : depthParam);
            if (depth > 10) depth = 10;

            Optional<UUID> maybeUuid = tryParseUUID(aliasOne);
            if (maybeUuid.isPresent()) {
                // Cas 1 : aliasOne est un UUID
                UUID rawId = maybeUuid.get();

                // Vérifier si c’est une workspace directe
                Optional<Workspace> wOpt = workspaceService.findWorkspaceById(rawId);
                // A UUID that names an existing workspace always takes this branch; only when no
                // workspace matches is the same UUID tried as an item id.
                if (wOpt.isPresent()) {
                    // This branch calls neither expiredLink nor isPublic and returns whatever
                    // getPublicWorkspaceHierarchy yields for the workspace.
                    Workspace w = wOpt.get();
                    // → on récupère la hiérarchie publique pour ce workspace
                    List<HierarchyNodeResponse> hierarchy =
                            workspaceService.getPublicWorkspaceHierarchy(rawId, depth);

                    // → log view (workspace)
                    auditService.logView(
                            ANONYMOUS_USER_ID,
                            w.getId(),
                            ParentType.WORKSPACE,
                            null,
                            request
                    );

                    return ResponseEntity.ok(hierarchy);
                } else {
                    // Sinon c’est un item (page, folder, form…)
                    WorkspaceItem item = workspaceService.findItemOrThrow(rawId);

                    // Expiry is checked before the public flag, so an expired link answers 410
                    // even when the item is also not public.
                    ResponseEntity<Object> expired = expiredLink(item);
                    if (expired != null) return expired;

                    // A private item is answered with 404, not 403, like an unknown item.
                    if (!item.isPublic()) {
                        return ResponseEntity
                                .status(HttpStatus.NOT_FOUND)
                                .body(new ApiErrorResponse(false, "Item is not public", "ERR_NOT_PUBLIC"));
                    }

                    // → récupérer la hiérarchie publique pour cet item
                    List<HierarchyNodeResponse> itemHierarchy =
                            workspaceService.getPublicItemHierarchy(rawId, depth);

                    // → si l’item a un rootId ≠ son propre id, on prépend le noeud workspace
                    UUID pubRoot = item.getRootId();
                    // When the item's root id is set and differs from its own id, the root is
                    // loaded as a workspace and the item subtree is nested under it. For example,
                    // item X with root W gives [W{children: X's hierarchy}], while an item with no
                    // root, or whose root is itself, gets its own hierarchy list. Both paths log
                    // the view the same way.
                    if (pubRoot != null && !pubRoot.equals(item.getId())) {
                        Workspace rootWs = workspaceService.getWorkspaceByIdOrThrow(pubRoot);
                        HierarchyNodeResponse wsNode = buildWorkspaceNode(rootWs);
                        // This works because buildWorkspaceNode always sets a fresh mutable
                        // ArrayList as the children.
                        wsNode.getChildren().addAll(itemHierarchy);

                        // → log view (item with workspace root)
                        auditService.logView(
                                ANONYMOUS_USER_ID,
                                item.getId(),
                                detectSelfType(item),
                                null,
                                request
                        );

                        return ResponseEntity.ok(List.of(wsNode));
                    }

                    // sinon (pas de rootId ou item racine), on renvoie simplement la hiérarchie de l’item
                    // → log view (item standalone)
                    auditService.logView(
                            ANONYMOUS_USER_ID,
                            item.getId(),
                            detectSelfType(item),
                            null,
                            request
                    );

                    return ResponseEntity.ok(itemHierarchy);
                }
            }

            // Cas 2 : aliasOne n’est pas un UUID → chercher PublicAlias
            Optional<PublicAlias> paOpt = publicAliasService.findByAliasValue(aliasOne);
            // An unknown alias gives 404 and echoes the requested value in the message.
            if (paOpt.isEmpty()) {
                return ResponseEntity
                        .status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false,
                                "Alias not found: " + aliasOne,
                                "ERR_ALIAS_NOT_FOUND"));
            }

            PublicAlias pa = paOpt.get();
            Integer ptValue = pa.getParentTypeValue(); 
            // Checking for null here makes the unboxing comparison below safe.
            if (ptValue == null) {
                return ResponseEntity
                        .status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false,
                                "Alias has no parentTypeValue",
                                "ERR_ALIAS_WRONG_TYPE"));
            }

            // Only the value 1 means workspace; every other value, whatever it is, is handled as
            // an item alias.
            if (ptValue == 1) {
                // L’alias cible un workspace
                UUID wsId = pa.getWorkspaceId();
                // The workspace is loaded first so that a dangling workspace id fails as
                // NoSuchElementException or another error before the hierarchy is fetched; its id
                // is then used for the audit entry.
                Workspace w = workspaceService.getWorkspaceByIdOrThrow(wsId);

                List<HierarchyNodeResponse> hierarchy =
                        workspaceService.getPublicWorkspaceHierarchy(wsId, depth);

                // → log view (workspace)
                auditService.logView(
                        ANONYMOUS_USER_ID,
                        w.getId(),
                        ParentType.WORKSPACE,
                        null,
                        request
                );

                return ResponseEntity.ok(hierarchy);
            } else {
                // L’alias cible un item
                UUID itemId = pa.getItemId();
                // This branch repeats the UUID item branch step by step (gate, public flag,
                // hierarchy, optional workspace wrap, audit), so a change to one belongs in the
                // other and in getPublicTwo as well.
                WorkspaceItem item = workspaceService.findItemOrThrow(itemId);

                ResponseEntity<Object> expired = expiredLink(item);
                if (expired != null) return expired;

                if (!item.isPublic()) {
                    return ResponseEntity
                            .status(HttpStatus.NOT_FOUND)
                            .body(new ApiErrorResponse(false, "Item is not public", "ERR_NOT_PUBLIC"));
                }

                List<HierarchyNodeResponse> itemHierarchy =
                        workspaceService.getPublicItemHierarchy(itemId, depth);

                UUID pubRoot = item.getRootId();
                if (pubRoot != null && !pubRoot.equals(item.getId())) {
                    Workspace rootWs = workspaceService.getWorkspaceByIdOrThrow(pubRoot);
                    HierarchyNodeResponse wsNode = buildWorkspaceNode(rootWs);
                    wsNode.getChildren().addAll(itemHierarchy);

                    // → log view (item with workspace root)
                    auditService.logView(
                            ANONYMOUS_USER_ID,
                            item.getId(),
                            detectSelfType(item),
                            null,
                            request
                    );

                    return ResponseEntity.ok(List.of(wsNode));
                }

                // Sinon = renvoyer juste la hiérarchie de l’item
                // → log view (item standalone)
                auditService.logView(
                        ANONYMOUS_USER_ID,
                        item.getId(),
                        detectSelfType(item),
                        null,
                        request
                );

                return ResponseEntity.ok(itemHierarchy);
            }

        } catch (NoSuchElementException e) {
            // Every NoSuchElementException gets the code ERR_ALIAS_NOT_FOUND, even when the
            // missing entity was an item or workspace loaded by id; the exception message is sent
            // to the client as-is.
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_ALIAS_NOT_FOUND"));
        } catch (Exception e) {
            // Other failures are logged in full, while the client receives only a generic message
            // and code.
            loggingService.logException(e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false,
                            "Unexpected error in single public route",
                            "ERR_PUBLIC_INTERNAL"));
        }
    }


    /**
     * Helper to map WorkspaceItem → proper ParentType enum
     */
    private ParentType detectSelfType(WorkspaceItem item) {
        // The checks run top-down and the first match wins; an item of none of these classes is
        // audited as NONE.
        if (item instanceof Page)       return ParentType.PAGE;
        if (item instanceof Form)       return ParentType.FORM;
        if (item instanceof Flow)       return ParentType.FLOW;
        if (item instanceof Folder)     return ParentType.FOLDER;
        if (item instanceof Project)    return ParentType.PROJECT;
        if (item instanceof Sprint)     return ParentType.SPRINT;
        if (item instanceof ProjectTask)return ParentType.PROJECTTASK;
        // if Workspace somehow triggers here, return WORKSPACE
        if (item instanceof Workspace)  return ParentType.WORKSPACE;
        return ParentType.NONE;
    }
    

    /**
     * GET /public/{aliasOne}/{aliasTwo}?depth={n}
     *
     * Attend : 
     *   - aliasOne = UUID ou ALIAS d’un workspace
     *   - aliasTwo = UUID ou ALIAS d’un item (public)
     *
     * On renvoie la hiérarchie « workspace → … → item » pour l’item ciblé.
     *
     * - Si le workspace ou l'item n'est pas trouvé, on renvoie une 404.
     * - Si le lien de l'item a expiré, on renvoie une 410.
     * - Si l'item n'est pas public, on renvoie une 404.
     * - Si une exception inattendue se produit, on renvoie une 500.
     * @param aliasOne UUID ou alias
     * @param aliasTwo UUID ou alias
     * @param depthParam profondeur maximale (défaut = 4, max = 10)
     * @param request HttpServletRequest pour logging
     */
    @GetMapping("/{aliasOne}/{aliasTwo}")
    @Transactional(readOnly = true)
    public ResponseEntity<?> getPublicTwo(
            @PathVariable String aliasOne,
            @PathVariable String aliasTwo,
            @RequestParam(name = "depth", required = false) Integer depthParam,
            HttpServletRequest request
    ) {
        // Same depth rule as the single-segment route: default 4, capped at 10, no lower bound.
        try {
            int depth = (depthParam == null ? 4 : depthParam);
            if (depth > 10) depth = 10;

            // 1) Résoudre workspaceId (aliasOne peut être UUID ou alias)
            UUID wsId = resolveWorkspaceId(aliasOne);
            // Null covers a UUID that names no workspace, an unknown alias, and an alias whose
            // type is not workspace; all three give the same 404.
            if (wsId == null) {
                return ResponseEntity
                        .status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false,
                                "Workspace not found or alias invalid: " + aliasOne,
                                "ERR_ALIAS_NOT_FOUND"));
            }

            // 2) Résoudre itemId (aliasTwo peut être UUID ou alias)
            UUID itemId = resolveItemId(aliasTwo);
            // Only a non-UUID string with no item alias gives null here; a well-formed UUID always
            // passes and is checked by findItemOrThrow.
            if (itemId == null) {
                return ResponseEntity
                        .status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false,
                                "Item not found or alias invalid: " + aliasTwo,
                                "ERR_ALIAS_NOT_FOUND"));
            }

            // 3) Vérifier public et récupérer la hiérarchie propre à cet item
            WorkspaceItem item = workspaceService.findItemOrThrow(itemId);

            // The item's root id must equal the resolved workspace id, so an item cannot be
            // reached through another workspace's segment. For example, /public/W1/X with X rooted
            // at W2 gives 404, and so does an item with no root id, since equals(null) is false.
            // The mismatch reuses the unknown-item message so both cases look alike.
            if (!wsId.equals(item.getRootId())) {
                return ResponseEntity
                        .status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false,
                                "Item not found or alias invalid: " + aliasTwo,
                                "ERR_ALIAS_NOT_FOUND"));
            }

            // Expiry comes after the workspace match but before the public flag, as in the
            // single-segment route.
            ResponseEntity<Object> expired = expiredLink(item);
            if (expired != null) return expired;

            if (!item.isPublic()) {
                return ResponseEntity
                        .status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Item is not public", "ERR_NOT_PUBLIC"));
            }

            List<HierarchyNodeResponse> itemHierarchy =
                    workspaceService.getPublicItemHierarchy(itemId, depth);

            UUID itemRoot = item.getRootId();
            
            // If item is a child → prepend workspace node
            if (itemRoot != null && !itemRoot.equals(item.getId())) {
                Workspace rootWs = workspaceService.getWorkspaceByIdOrThrow(itemRoot);
                HierarchyNodeResponse wsNode = buildWorkspaceNode(rootWs);
                wsNode.getChildren().addAll(itemHierarchy);

                // → log view (item with workspace root)
                auditService.logView(
                        ANONYMOUS_USER_ID,
                        item.getId(),
                        detectSelfType(item),
                        null,
                        request
                );

                return ResponseEntity.ok(List.of(wsNode));
            }

            // If item is root → return its subtree
            // → log view (root item)
            auditService.logView(
                    ANONYMOUS_USER_ID,
                    item.getId(),
                    detectSelfType(item),
                    null,
                    request
            );

            return ResponseEntity.ok(itemHierarchy);

        } catch (NoSuchElementException e) {
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_ALIAS_NOT_FOUND"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false,
                            "Unexpected error in route with two segments",
                            "ERR_PUBLIC_INTERNAL"));
        }
    }


    /**
     * A UUID must name an existing workspace and is never tried as an alias; an alias returns its
     * stored workspace id without loading it, so existence is left to later calls by the caller. A
     * missing alias or an alias whose type is not 1 yields null.
     */
    private UUID resolveWorkspaceId(String aliasOrUuid) {
        // 1) Try parse UUID
        Optional<UUID> maybeWs = tryParseUUID(aliasOrUuid);
        if (maybeWs.isPresent()) {
            UUID raw = maybeWs.get();
            Optional<Workspace> wOpt = workspaceService.findWorkspaceById(raw);
            return wOpt.map(Workspace::getId).orElse(null);
        }
        // 2) Try find PublicAlias avec aliasValue = aliasOrUuid
        Optional<PublicAlias> paOpt = publicAliasService.findByAliasValue(aliasOrUuid);
        if (paOpt.isPresent()) {
            PublicAlias pa = paOpt.get();
            // Testing for null before unboxing keeps an alias with no type from throwing a
            // NullPointerException.
            if (pa.getParentTypeValue() != null && pa.getParentTypeValue() == 1) {
                return pa.getWorkspaceId();
            }
        }
        return null;
    }

    /**
     * Any well-formed UUID is returned without a lookup, so an unknown id only fails later in
     * findItemOrThrow. An alias counts only when its type is non-null and not 1; otherwise the
     * result is null.
     */
    private UUID resolveItemId(String aliasOrUuid) {
        // 1) Try parse UUID
        Optional<UUID> maybeId = tryParseUUID(aliasOrUuid);
        if (maybeId.isPresent()) {
            return maybeId.get();
        }
        // 2) Try find PublicAlias avec aliasValue = aliasOrUuid
        Optional<PublicAlias> paOpt = publicAliasService.findByAliasValue(aliasOrUuid);
        if (paOpt.isPresent()) {
            PublicAlias pa = paOpt.get();
            if (pa.getParentTypeValue() != null && pa.getParentTypeValue() != 1) {
                return pa.getItemId();
            }
        }
        return null;
    }

    /**
     * Builds a workspace node in the same response shape as the service's hierarchy nodes, so
     * callers can prepend it above an item subtree. Title and name both carry the workspace name,
     * and color and cover are always null. Optional UUIDs are turned into strings only when
     * present, so missing ids stay null rather than becoming the text "null".
     */
    private HierarchyNodeResponse buildWorkspaceNode(Workspace w) {
        HierarchyNodeResponse node = new HierarchyNodeResponse();
        node.setId(w.getId().toString());
        node.setTitle(w.getName());
        node.setName(w.getName());     
        node.setType("WORKSPACE");
        node.setIcon(w.getIcon());
        node.setColor(null);
        node.setDeletedAt(w.getDeletedAt());
        node.setPublicFlag(w.isPublic());
        node.setAccessMethods(w.getAccessMethods());
        // Must be a mutable list, because callers addAll the item hierarchy into it right after
        // building.
        node.setChildren(new ArrayList<>());
        // audit & system
        if (w.getCreatedBy() != null) {
            node.setCreatedBy(w.getCreatedBy().toString());
        }
        if (w.getUpdatedBy() != null) {
            node.setUpdatedBy(w.getUpdatedBy().toString());
        }
        if (w.getRootId() != null) {
            node.setRootId(w.getRootId().toString());
        }
        if (w.getPublicRootId() != null) {
            node.setPublicRootId(w.getPublicRootId().toString());
        }
        node.setCreatedAt(w.getCreatedAt());
        node.setUpdatedAt(w.getUpdatedAt());
        node.setCoverPicture(null);      // no cover picture for workspace

        return node;
    }


    /**
     * GET /public/workspaces/{aliasOrUuid}/minimal
     */
    @GetMapping("/workspaces/{aliasOrUuid}/minimal")
    @Transactional(readOnly = true)
    public ResponseEntity<?> getPublicWorkspaceMinimal(
            @PathVariable String aliasOrUuid,
            HttpServletRequest request
    ) {
        // Unlike the hierarchy routes, this one resolves the workspace with
        // findAnyWorkspaceByIdOrThrow and returns only the id, name, icon and plan.
        try {
            UUID wsId = resolveWorkspaceId(aliasOrUuid);
            if (wsId == null) {
                return ResponseEntity
                        .status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(
                                false,
                                "Workspace not found or alias invalid: " + aliasOrUuid,
                                "ERR_ALIAS_NOT_FOUND"
                        ));
            }

            // Charger le workspace (NoSuchElementException → 404)
            Workspace ws = workspaceService.findAnyWorkspaceByIdOrThrow(wsId);
            // The view is logged before the response body is built, so a later failure in building
            // it still leaves the audit entry.
            auditService.logView(
                    ANONYMOUS_USER_ID,
                    ws.getId(),
                    ParentType.WORKSPACE,
                    null,
                    request
            );
            // A workspace with no plan is reported as "FREE"; otherwise the plan enum's constant
            // name is sent.
            String plan = (ws.getPlan() != null ? ws.getPlan().name() : "FREE");

            PublicWorkspaceMinimalResponse body = new PublicWorkspaceMinimalResponse(
                    ws.getId().toString(),
                    ws.getName(),
                    ws.getIcon(),
                    plan
            );

            return ResponseEntity.ok(body);

        } catch (NoSuchElementException e) {
            // Here the 404 uses a fixed message and its own error code instead of forwarding the
            // exception text as the other routes do.
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(
                            false,
                            "Workspace not found or not public",
                            "ERR_WORKSPACE_NOT_FOUND"
                    ));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(
                            false,
                            "Unexpected error while fetching public workspace info",
                            "ERR_PUBLIC_INTERNAL"
                    ));
        }
    }
}
