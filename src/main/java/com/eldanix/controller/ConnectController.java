/*
 * Serves the workspace capability graph over HTTP. Each endpoint checks the caller's rights
 * through AccessManager, then calls a profile, draft, recommendation or consent service, and
 * flattens the result into an insertion-ordered map. Workspace-scoped endpoints check VIEW, or
 * PUBLISH for the organisation card, before any service call. Item and introduction endpoints
 * first load the record, then decide rights from its owning profile or its source and target.
 * Exceptions from services become 400, and missing records and refused rights go through the
 * shared 404 and 403 helpers.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.CapabilityItem;
import com.eldanix.model.CapabilityProfile;
import com.eldanix.model.ConnectIntroductionRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.CapabilityItemRepository;
import com.eldanix.repository.CapabilityProfileRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.CapabilityDraftService;
import com.eldanix.service.CapabilityProfileService;
import com.eldanix.service.IntroductionConsentService;
import com.eldanix.service.IntroductionRecommendationService;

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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The capability graph as an HTTP contract.
 *
 * <p>Profiles, tags, recommendations and the consent flow for introductions.
 *
 * <ul>
 *   <li>Reading a workspace's profiles and recommendations, expressing interest
 *       and the inbox need {@code VIEW}; the caller only ever acts on their own
 *       accounts.
 *   <li>Editing your own profile is allowed; editing the organisation profile
 *       needs {@code PUBLISH}.
 *   <li>Accept/decline/withdraw is decided by who the pair is: A withdraws, B
 *       answers, each acts only with its own rights.
 * </ul>
 *
 * <p>Every error is {@code {success:false, message, errorCode}}. Excluded from
 * {@code desktop}.
 */
@Profile("!desktop")
@RestController
@RequiredArgsConstructor
public class ConnectController {

    /**
     * Injected through the Lombok-generated constructor. profileService both changes cards and
     * lists their items for profilePayload.
     */
    private final CapabilityProfileService profileService;
    private final CapabilityDraftService draftService;
    private final IntroductionRecommendationService recommendationService;
    private final IntroductionConsentService consentService;
    /**
     * The two repositories are used only by decideItem, to find an item's owning profile before
     * deciding rights.
     */
    private final CapabilityProfileRepository profileRepository;
    private final CapabilityItemRepository itemRepository;
    /**
     * Consulted only by canView and canAdmin, which pass the user id as a string.
     */
    private final AccessManager accessManager;

    // ---- my capability card -------------------------------------------

    @GetMapping("/v1/workspaces/{workspaceId}/connect/profile/me")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "My capability card in this workspace, with all its tags")
    public ResponseEntity<?> myProfile(@PathVariable UUID workspaceId, @CurrentUser UserPrincipal user) {
        // The rights check runs first, so a caller without VIEW never reaches getOrCreate.
        if (!canView(workspaceId, user)) return forbidden();
        // A person's card is keyed by subject type PERSON and the caller's own id, so no other
        // person's card can be reached here.
        CapabilityProfile profile = profileService.getOrCreate(workspaceId, "PERSON", user.getId());
        return ResponseEntity.ok(profilePayload(profile));
    }

    @GetMapping("/v1/workspaces/{workspaceId}/connect/profile/org")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "The organisation's capability card")
    public ResponseEntity<?> orgProfile(@PathVariable UUID workspaceId, @CurrentUser UserPrincipal user) {
        if (!canView(workspaceId, user)) return forbidden();
        // The organisation card uses the workspace id itself as its subject id, the same key
        // addOrgItem writes to.
        CapabilityProfile profile = profileService.getOrCreate(workspaceId, "ORG", workspaceId);
        return ResponseEntity.ok(profilePayload(profile));
    }

    @PutMapping("/v1/workspaces/{workspaceId}/connect/profile/me/headline")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Set my card's «Могу помочь с…/Ищу…» headline")
    public ResponseEntity<?> setMyHeadline(@PathVariable UUID workspaceId,
            @RequestBody Map<String, String> body, @CurrentUser UserPrincipal user) {
        // VIEW is enough because the card edited is always the caller's own. A missing headline
        // key reaches the service as null.
        if (!canView(workspaceId, user)) return forbidden();
        CapabilityProfile profile = profileService.setHeadline(workspaceId, "PERSON", user.getId(), body.get("headline"));
        return ResponseEntity.ok(profilePayload(profile));
    }

    @PostMapping("/v1/workspaces/{workspaceId}/connect/profile/me/items")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Add a confirmed offer/need/topic to my card")
    public ResponseEntity<?> addMyItem(@PathVariable UUID workspaceId,
            @RequestBody Map<String, String> body, @CurrentUser UserPrincipal user) {
        if (!canView(workspaceId, user)) return forbidden();
        // The subject id is taken from the principal, not the body, so a body cannot redirect the
        // item to another card.
        return addItem(workspaceId, "PERSON", user.getId(), body);
    }

    @PostMapping("/v1/workspaces/{workspaceId}/connect/profile/org/items")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Add a confirmed offer/need/topic to the org card (admin only)")
    public ResponseEntity<?> addOrgItem(@PathVariable UUID workspaceId,
            @RequestBody Map<String, String> body, @CurrentUser UserPrincipal user) {
        // Adding to the organisation card needs PUBLISH instead of VIEW.
        if (!canAdmin(workspaceId, user)) return forbidden();
        return addItem(workspaceId, "ORG", workspaceId, body);
    }

    /**
     * Shared by the person and organisation add endpoints once their rights checks have passed.
     * Only kind is validated here. Label goes to the service unchecked, and an
     * IllegalArgumentException it throws becomes a 400 carrying its message.
     */
    private ResponseEntity<?> addItem(UUID workspaceId, String subjectType, UUID subjectId, Map<String, String> body) {
        String kind = body.get("kind");
        String label = body.get("label");
        // The match is exact and case-sensitive: "OFFER" passes, while "offer", a blank value or a
        // missing key all get the 400.
        if (!isKind(kind)) {
            return badRequest("kind must be one of OFFER, NEED, TOPIC");
        }
        try {
            CapabilityItem item = profileService.addUserItem(workspaceId, subjectType, subjectId, kind, label);
            return ResponseEntity.ok(itemPayload(item));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        }
    }

    // ---- forming a card -----------------------------------------------

    @PostMapping("/v1/workspaces/{workspaceId}/connect/profile/me/draft")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Draft offers/needs/topics for my card from meeting signals — DRAFT, not published",
            description = "Reads the cross-meeting knowledge graph for the given person and proposes tags. "
                    + "Nothing is published: every result is a DRAFT the caller must confirm. "
                    + "No transcript, quote or document text is stored on a tag — only a keyword and a count.")
    public ResponseEntity<?> draftMyCard(@PathVariable UUID workspaceId, @RequestParam UUID personId,
            @CurrentUser UserPrincipal user) {
        if (!canView(workspaceId, user)) return forbidden();
        // Drafts are produced for the given personId, with the caller's id passed as the acting
        // user.
        java.util.List<CapabilityItem> drafts = draftService.draftForPerson(workspaceId, user.getId(), personId);
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("draftCount", drafts.size());
        payload.put("drafts", drafts.stream().map(ConnectController::itemPayload).toList());
        // Refinement availability is reported per calling user, alongside the draft list.
        payload.put("llmRefinementAvailable", draftService.llmRefinementAvailable(user.getId()));
        return ResponseEntity.ok(payload);
    }

    // ---- draft -> confirmed (the consent gate) ------------------------

    @PostMapping("/v1/connect/items/{itemId}/confirm")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Confirm a tag — only now is it visible to recommendations")
    public ResponseEntity<?> confirmItem(@PathVariable UUID itemId, @CurrentUser UserPrincipal user) {
        // All three tag decisions share decideItem and differ only by the action string and the
        // optional label.
        return decideItem(itemId, user, "confirm", null);
    }

    @PostMapping("/v1/connect/items/{itemId}/confirm-edited")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Confirm a tag in my own words")
    public ResponseEntity<?> confirmEdited(@PathVariable UUID itemId,
            @RequestBody Map<String, String> body, @CurrentUser UserPrincipal user) {
        // If the body has no label key, null is passed on to confirmEdited.
        return decideItem(itemId, user, "confirm-edited", body.get("label"));
    }

    @PostMapping("/v1/connect/items/{itemId}/reject")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Reject a tag — kept for provenance, never shown or matched")
    public ResponseEntity<?> rejectItem(@PathVariable UUID itemId, @CurrentUser UserPrincipal user) {
        return decideItem(itemId, user, "reject", null);
    }

    /**
     * The steps run in order: load the item, load its profile, check canEdit on that profile, then
     * dispatch. An unknown item or a dangling profile id gives 404 before any rights check. Rights
     * come from the stored profile, not from anything in the request.
     */
    private ResponseEntity<?> decideItem(UUID itemId, UserPrincipal user, String action, String label) {
        CapabilityItem item = itemRepository.findById(itemId).orElse(null);
        if (item == null) return notFound("Capability item not found");
        CapabilityProfile profile = profileRepository.findById(item.getProfileId()).orElse(null);
        if (profile == null) return notFound("Capability profile not found");
        if (!canEdit(profile, user)) return forbidden();
        try {
            // The default branch cannot be reached from the three endpoints, but it throws
            // IllegalArgumentException, so it would still end as a 400.
            CapabilityItem result = switch (action) {
                case "confirm" -> profileService.confirm(itemId, user.getId());
                case "reject" -> profileService.reject(itemId, user.getId());
                case "confirm-edited" -> profileService.confirmEdited(itemId, user.getId(), label);
                default -> throw new IllegalArgumentException("unknown action");
            };
            // The same item payload shape is returned whichever decision was taken.
            return ResponseEntity.ok(itemPayload(result));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        }
    }

    // ---- recommendations ----------------------------------------------

    @GetMapping("/v1/workspaces/{workspaceId}/connect/recommendations")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Who in this workspace is worth an introduction, and why",
            description = "Complementary needs↔offers, shared topics and shared trusted contacts, ranked. "
                    + "Grounds are safe («вы ищете X — они помогут»), never derived from raw material.")
    public ResponseEntity<?> recommendations(@PathVariable UUID workspaceId,
            @RequestParam(defaultValue = "20") int limit, @CurrentUser UserPrincipal user) {
        if (!canView(workspaceId, user)) return forbidden();
        // The limit is clamped into 1..100: 0 or -5 becomes 1, 500 becomes 100, and the default of
        // 20 passes unchanged.
        List<IntroductionRecommendationService.Recommendation> recs =
                recommendationService.recommendFor(workspaceId, "PERSON", user.getId(), Math.max(1, Math.min(limit, 100)));
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("count", recs.size());
        payload.put("recommendations", recs.stream().map(ConnectController::recommendationPayload).toList());
        return ResponseEntity.ok(payload);
    }

    // ---- introduction requests (consent) ------------------------------

    @PostMapping("/v1/workspaces/{workspaceId}/connect/introductions")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Express interest in an introduction (I am A). B is asked; nothing is revealed yet.")
    public ResponseEntity<?> express(@PathVariable UUID workspaceId,
            @RequestBody Map<String, String> body, @CurrentUser UserPrincipal user) {
        if (!canView(workspaceId, user)) return forbidden();
        // The target type defaults to PERSON. The requesting side is always the caller's person
        // card.
        String toType = body.getOrDefault("toSubjectType", "PERSON");
        // A missing, blank or malformed id all come back as null from parseUuid and end in the
        // same 400.
        UUID toId = parseUuid(body.get("toSubjectId"));
        if (toId == null) return badRequest("toSubjectId is required");
        try {
            ConnectIntroductionRequest req = consentService.express(
                    workspaceId, "PERSON", user.getId(), toType, toId, user.getId(), body.get("grounds"));
            return ResponseEntity.ok(introductionPayload(req));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        }
    }

    @PostMapping("/v1/connect/introductions/{requestId}/respond")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Answer an introduction addressed to me (I am B): accept or decline")
    public ResponseEntity<?> respond(@PathVariable UUID requestId,
            @RequestBody Map<String, Object> body, @CurrentUser UserPrincipal user) {
        // The request is loaded before the rights check, so an unknown id gives 404 rather than
        // 403.
        ConnectIntroductionRequest req = consentService.find(requestId).orElse(null);
        if (req == null) return notFound("Introduction request not found");
        if (!isTarget(req, user)) return forbidden();
        // Only a JSON boolean true accepts. The string "true", false, null or a missing key all
        // count as a decline.
        boolean accept = Boolean.TRUE.equals(body.get("accept"));
        try {
            return ResponseEntity.ok(introductionPayload(consentService.respond(requestId, user.getId(), accept)));
        } catch (IllegalStateException e) {
            return badRequest(e.getMessage());
        }
    }

    @PostMapping("/v1/connect/introductions/{requestId}/withdraw")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Withdraw my interest before B answered (I am A)")
    public ResponseEntity<?> withdraw(@PathVariable UUID requestId, @CurrentUser UserPrincipal user) {
        ConnectIntroductionRequest req = consentService.find(requestId).orElse(null);
        if (req == null) return notFound("Introduction request not found");
        // Only the user whose id equals the request's from-subject id may withdraw. The
        // from-subject type is not checked.
        if (!user.getId().equals(req.getFromSubjectId())) return forbidden();
        try {
            return ResponseEntity.ok(introductionPayload(consentService.withdraw(requestId, user.getId())));
        } catch (IllegalStateException e) {
            return badRequest(e.getMessage());
        }
    }

    @GetMapping("/v1/workspaces/{workspaceId}/connect/introductions/inbox")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Introductions awaiting my answer")
    public ResponseEntity<?> inbox(@PathVariable UUID workspaceId, @CurrentUser UserPrincipal user) {
        if (!canView(workspaceId, user)) return forbidden();
        // Pending requests are scoped to both this workspace and the calling user's id.
        List<ConnectIntroductionRequest> pending = consentService.pendingFor(workspaceId, user.getId());
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("count", pending.size());
        payload.put("pending", pending.stream().map(ConnectController::introductionPayload).toList());
        return ResponseEntity.ok(payload);
    }

    // ---- auth helpers --------------------------------------------------

    private boolean canView(UUID workspaceId, UserPrincipal user) {
        // Returns false for a null user or workspace instead of calling AccessManager.
        return user != null && workspaceId != null
                && accessManager.hasPermission(user.getId().toString(), workspaceId, AccessRight.VIEW);
    }

    private boolean canAdmin(UUID workspaceId, UserPrincipal user) {
        // Identical to canView except it requires PUBLISH.
        return user != null && workspaceId != null
                && accessManager.hasPermission(user.getId().toString(), workspaceId, AccessRight.PUBLISH);
    }

    /** Your own card: yes, if you can still see the workspace. The org card: publish rights. */
    private boolean canEdit(CapabilityProfile profile, UserPrincipal user) {
        // An organisation card is editable by anyone with PUBLISH on its workspace, whoever
        // created it.
        if ("ORG".equals(profile.getSubjectType())) {
            return canAdmin(profile.getWorkspaceId(), user);
        }
        // A person card needs both ownership and current VIEW, so a member who lost workspace
        // access can no longer change their old card.
        return user != null && user.getId().equals(profile.getSubjectId())
                && canView(profile.getWorkspaceId(), user);
    }

    /** The pair's target may answer it: you yourself, or someone with publish rights for an org. */
    private boolean isTarget(ConnectIntroductionRequest req, UserPrincipal user) {
        // For an organisation target, PUBLISH on the request's workspace stands in for being the
        // target. For a person, only an exact id match qualifies.
        if (user == null) return false;
        if ("ORG".equals(req.getToSubjectType())) {
            return canAdmin(req.getWorkspaceId(), user);
        }
        return user.getId().equals(req.getToSubjectId());
    }

    // ---- payloads ------------------------------------------------------

    private Map<String, Object> profilePayload(CapabilityProfile profile) {
        // Instance method rather than static because it calls profileService.items, a separate
        // lookup made every time a card is rendered.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("id", profile.getId());
        payload.put("workspaceId", profile.getWorkspaceId());
        payload.put("subjectType", profile.getSubjectType());
        payload.put("subjectId", profile.getSubjectId());
        payload.put("publicId", profile.getPublicId());
        payload.put("headline", profile.getHeadline());
        // The items are fetched by profile id and use the same shape as every other item response.
        payload.put("items", profileService.items(profile.getId()).stream().map(ConnectController::itemPayload).toList());
        return payload;
    }

    private static Map<String, Object> itemPayload(CapabilityItem item) {
        // This shape is shared by add, draft, confirm, reject and profile responses.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("id", item.getId());
        payload.put("kind", item.getKind());
        payload.put("label", item.getLabel());
        payload.put("status", item.getStatus());
        payload.put("origin", item.getOrigin());
        payload.put("reason", item.getReason());
        payload.put("confidence", item.getConfidence());
        return payload;
    }

    private static Map<String, Object> recommendationPayload(IntroductionRecommendationService.Recommendation rec) {
        // Copies the record's components one to one, in a fixed key order.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("subjectType", rec.subjectType());
        payload.put("subjectId", rec.subjectId());
        payload.put("publicId", rec.publicId());
        payload.put("score", rec.score());
        payload.put("grounds", rec.grounds());
        payload.put("theyCanHelpWith", rec.theyCanHelpWith());
        payload.put("youCanHelpWith", rec.youCanHelpWith());
        payload.put("sharedTopics", rec.sharedTopics());
        payload.put("sharedContactCount", rec.sharedContactCount());
        return payload;
    }

    private static Map<String, Object> introductionPayload(ConnectIntroductionRequest req) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("id", req.getId());
        payload.put("workspaceId", req.getWorkspaceId());
        payload.put("fromSubjectType", req.getFromSubjectType());
        payload.put("fromSubjectId", req.getFromSubjectId());
        payload.put("toSubjectType", req.getToSubjectType());
        payload.put("toSubjectId", req.getToSubjectId());
        payload.put("status", req.getStatus());
        payload.put("grounds", req.getGrounds());
        // Derived rather than stored: true only when the status equals exactly "MUTUAL", false for
        // every other or null status.
        payload.put("revealed", "MUTUAL".equals(req.getStatus()));
        return payload;
    }

    // ---- responses -----------------------------------------------------

    private static boolean isKind(String kind) {
        return "OFFER".equals(kind) || "NEED".equals(kind) || "TOPIC".equals(kind);
    }

    /**
     * Treats null, blank and unparseable input alike as absent. Surrounding whitespace is trimmed
     * before parsing.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static ResponseEntity<?> badRequest(String message) {
        // Every 400 carries errorCode ERR_BAD_REQUEST and the given message.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ApiErrorResponse(false, message, "ERR_BAD_REQUEST"));
    }

    private static ResponseEntity<?> notFound(String message) {
        // Every 404 carries errorCode ERR_NOT_FOUND.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, message, "ERR_NOT_FOUND"));
    }

    private static ResponseEntity<?> forbidden() {
        // All 403 responses use the fixed message "Forbidden", whatever check failed.
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
    }
}
