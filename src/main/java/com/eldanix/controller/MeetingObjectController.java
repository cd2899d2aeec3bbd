/*
 * Serves the meeting directory's organizations, persons, aliases and relations as JSON endpoints.
 * Each handler validates its body, finds the workspace that must be checked, checks the caller's
 * VIEW or EDIT right on that workspace, and then hands the work to the directory service or the
 * attitude service. For routes that name only a record, the record is loaded through a repository
 * or workspaceOf first, so an unknown ID gives 404 before any access check runs. Results go back
 * as insertion-ordered maps under a "success" flag. Failures go back as ApiErrorResponse bodies
 * built by three shared helpers.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.MeetingObjectAlias;
import com.eldanix.model.MeetingObjectRelation;
import com.eldanix.model.MeetingObjectType;
import com.eldanix.model.MeetingOrganization;
import com.eldanix.model.MeetingPerson;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.MeetingObjectRelationRepository;
import com.eldanix.repository.MeetingOrganizationRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.MeetingObjectDirectoryService;
import com.eldanix.service.ObjectAttitudeService;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The meeting directory over HTTP: organizations, persons, their aliases and relations,
 * and the network view over them. Not registered under the desktop profile.
 *
 * <p>Everything under {@code /v1/workspaces/{workspaceId}/...} is tenant-scoped and gated
 * on that workspace; everything under {@code /v1/objects/...}, {@code /v1/organizations/...},
 * {@code /v1/persons/...} and {@code /v1/relations/...} names no workspace, so the record
 * it names is resolved to one first and gated there.
 */
@RestController
@Profile("!desktop")
public class MeetingObjectController {

    /**
     * Every create, update, archive, merge, alias and relation call goes through this service. The
     * repositories below are only used to find a record and read its workspace.
     */
    private final MeetingObjectDirectoryService directory;
    /**
     * Used only to load an organization so its workspace can be gated before the service is
     * called.
     */
    private final MeetingOrganizationRepository organizationRepository;
    private final MeetingPersonRepository personRepository;
    private final MeetingObjectRelationRepository relationRepository;
    /**
     * Used only by the attitude endpoint.
     */
    private final ObjectAttitudeService attitudeService;
    /**
     * Consulted only through canSee and canEdit, which ask for VIEW and EDIT respectively.
     */
    private final AccessManager accessManager;

    public MeetingObjectController(MeetingObjectDirectoryService directory,
                                   MeetingOrganizationRepository organizationRepository,
                                   MeetingPersonRepository personRepository,
                                   MeetingObjectRelationRepository relationRepository,
                                   ObjectAttitudeService attitudeService,
                                   AccessManager accessManager) {
        this.directory = directory;
        this.organizationRepository = organizationRepository;
        this.personRepository = personRepository;
        this.relationRepository = relationRepository;
        this.attitudeService = attitudeService;
        this.accessManager = accessManager;
    }

    // ── Organizations ────────────────────────────────────────────────────────

    @GetMapping("/v1/workspaces/{workspaceId}/organizations")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> listOrganizations(@PathVariable UUID workspaceId,
                                               @RequestParam(required = false) String query,
                                               @RequestParam(defaultValue = "0") int page,
                                               @RequestParam(defaultValue = "50") int size,
                                               @CurrentUser UserPrincipal currentUser) {
        // The access check runs before the query, so a caller without VIEW gets 403 and the
        // directory is never queried. The query may be null, and page and size (defaults 0 and 50)
        // go to the service unchanged.
        if (!canSee(workspaceId, currentUser)) return forbidden();
        Page<MeetingOrganization> found = directory.listOrganizations(workspaceId, query, page, size);
        return ResponseEntity.ok(Map.of(
                "success", true,
                "organizations", found.getContent().stream().map(MeetingObjectController::toJson).toList(),
                "page", found.getNumber(),
                "size", found.getSize(),
                "total", found.getTotalElements()));
    }

    @PostMapping("/v1/workspaces/{workspaceId}/organizations")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> createOrganization(@PathVariable UUID workspaceId,
                                                @RequestBody(required = false) OrganizationRequest body,
                                                @CurrentUser UserPrincipal currentUser) {
        // The body is validated before the access check, so a missing or blank displayName returns
        // 400 even to a caller who could not edit this workspace.
        if (body == null || body.displayName() == null || body.displayName().isBlank()) {
            return badRequest("A displayName is required");
        }
        if (!canEdit(workspaceId, currentUser)) return forbidden();

        // An empty Optional here ends in the 400 below about letters or digits. A present one is
        // passed to updateOrganization with a null display name, so only the other body fields are
        // sent on.
        var organization = directory.ensureOrganization(workspaceId, body.displayName(), currentUser.getId());
        // If the follow-up update returns empty, the record from ensureOrganization is returned as
        // it came back, rather than failing the request.
        return organization
                .map(ensured -> directory.updateOrganization(ensured.getId(), null, body.description(),
                        body.logoAttachmentId(), body.website(), body.registrationNumber()).orElse(ensured))
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(Map.of("success", true, "organization", toJson(saved))))
                .orElseGet(() -> badRequest("A displayName with letters or digits in it is required"));
    }

    /** Detail, with the names the organization answers to and the relations it plays in. */
    @GetMapping("/v1/organizations/{organizationId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> getOrganization(@PathVariable UUID organizationId,
                                             @CurrentUser UserPrincipal currentUser) {
        // The lookup comes first because only the stored record knows its workspace. A missing ID
        // yields 404 without consulting access rights.
        var organization = organizationRepository.findById(organizationId).orElse(null);
        if (organization == null) return notFound("Organization not found");
        if (!canSee(organization.getWorkspaceId(), currentUser)) return forbidden();

        // The base fields are copied into a fresh LinkedHashMap so that aliases and relations can
        // be appended after them, keeping key order stable in the response.
        Map<String, Object> json = new LinkedHashMap<>(toJson(organization));
        json.put("aliases", directory.aliasesOf("ORGANIZATION", organizationId).stream()
                .map(MeetingObjectController::toJson).toList());
        // A null date is passed here, the same value listRelations sends when no `at` parameter is
        // given.
        json.put("relations", directory.relationsOf("ORGANIZATION", organizationId, null).stream()
                .map(MeetingObjectController::toJson).toList());
        return ResponseEntity.ok(Map.of("success", true, "organization", json));
    }

    @PatchMapping("/v1/organizations/{organizationId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> updateOrganization(@PathVariable UUID organizationId,
                                                @RequestBody(required = false) OrganizationRequest body,
                                                @CurrentUser UserPrincipal currentUser) {
        // Only a null body is refused. Individual null fields are passed straight on to the
        // service.
        if (body == null) return badRequest("Nothing to change");
        var organization = organizationRepository.findById(organizationId).orElse(null);
        if (organization == null) return notFound("Organization not found");
        if (!canEdit(organization.getWorkspaceId(), currentUser)) return forbidden();

        // The record was found just above, so an empty result from the service is still reported
        // as 404.
        return directory.updateOrganization(organizationId, body.displayName(), body.description(),
                        body.logoAttachmentId(), body.website(), body.registrationNumber())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(Map.of("success", true, "organization", toJson(saved))))
                .orElseGet(() -> notFound("Organization not found"));
    }

    @DeleteMapping("/v1/organizations/{organizationId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> archiveOrganization(@PathVariable UUID organizationId,
                                                 @CurrentUser UserPrincipal currentUser) {
        var organization = organizationRepository.findById(organizationId).orElse(null);
        if (organization == null) return notFound("Organization not found");
        if (!canEdit(organization.getWorkspaceId(), currentUser)) return forbidden();

        // The response carries the record as the service returns it after archiving, not a bare
        // success flag.
        return directory.archiveOrganization(organizationId)
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(Map.of("success", true, "organization", toJson(saved))))
                .orElseGet(() -> notFound("Organization not found"));
    }

    @PostMapping("/v1/organizations/{organizationId}/merge")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> mergeOrganizations(@PathVariable UUID organizationId,
                                                @RequestBody(required = false) MergeRequest body,
                                                @CurrentUser UserPrincipal currentUser) {
        // The path ID is the organization merged away and intoId is the one it is merged into.
        // Both body checks run before any lookup.
        if (body == null || body.intoId() == null) return badRequest("An intoId is required");
        var loser = organizationRepository.findById(organizationId).orElse(null);
        if (loser == null) return notFound("Organization not found");
        if (!canEdit(loser.getWorkspaceId(), currentUser)) return forbidden();
        // A missing target is not answered with 404 here. The call proceeds, and an empty result
        // from the service becomes the 400 below.
        var winner = organizationRepository.findById(body.intoId()).orElse(null);
        // When the target exists, EDIT is required in its workspace as well as in the source's, so
        // a merge cannot pull a record into a workspace the caller cannot edit.
        if (winner != null && !canEdit(winner.getWorkspaceId(), currentUser)) return forbidden();

        // The organization returned is the one the service hands back.
        return directory.mergeOrganizations(organizationId, body.intoId(), currentUser.getId())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(Map.of("success", true, "organization", toJson(saved))))
                .orElseGet(() -> badRequest("These two cannot be merged"));
    }

    // ── Persons ──────────────────────────────────────────────────────────────

    @PostMapping("/v1/workspaces/{workspaceId}/persons")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> createPerson(@PathVariable UUID workspaceId,
                                          @RequestBody(required = false) PersonRequest body,
                                          @CurrentUser UserPrincipal currentUser) {
        // Same body-before-access order as createOrganization. A person request carries only a
        // name, so there is no follow-up update.
        if (body == null || body.displayName() == null || body.displayName().isBlank()) {
            return badRequest("A displayName is required");
        }
        if (!canEdit(workspaceId, currentUser)) return forbidden();

        // An empty result means the service rejected the name, reported as 400.
        return directory.createPerson(workspaceId, body.displayName(), currentUser.getId())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(Map.of("success", true, "person", toJson(saved))))
                .orElseGet(() -> badRequest("A displayName with letters or digits in it is required"));
    }

    @DeleteMapping("/v1/persons/{personId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> archivePerson(@PathVariable UUID personId,
                                           @CurrentUser UserPrincipal currentUser) {
        var person = personRepository.findById(personId).orElse(null);
        if (person == null) return notFound("Person not found");
        if (!canEdit(person.getWorkspaceId(), currentUser)) return forbidden();

        // As with organizations, the archived record is returned.
        return directory.archivePerson(personId)
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(Map.of("success", true, "person", toJson(saved))))
                .orElseGet(() -> notFound("Person not found"));
    }

    /**
     * Same loser/winner order and dual EDIT check as mergeOrganizations.
     */
    @PostMapping("/v1/persons/{personId}/merge")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> mergePersons(@PathVariable UUID personId,
                                          @RequestBody(required = false) MergeRequest body,
                                          @CurrentUser UserPrincipal currentUser) {
        if (body == null || body.intoId() == null) return badRequest("An intoId is required");
        var loser = personRepository.findById(personId).orElse(null);
        if (loser == null) return notFound("Person not found");
        if (!canEdit(loser.getWorkspaceId(), currentUser)) return forbidden();
        var winner = personRepository.findById(body.intoId()).orElse(null);
        if (winner != null && !canEdit(winner.getWorkspaceId(), currentUser)) return forbidden();

        // A refused person merge answers 409 with ERR_MERGE_REFUSED, unlike the 400 that
        // organizations get.
        return directory.mergePersons(personId, body.intoId(), currentUser.getId())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(Map.of("success", true, "person", toJson(saved))))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.CONFLICT).body(new ApiErrorResponse(
                        false, "These two cannot be merged; two different accounts are two people",
                        "ERR_MERGE_REFUSED")));
    }

    // ── Aliases ──────────────────────────────────────────────────────────────

    @GetMapping("/v1/objects/{objectType}/{objectId}/aliases")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> listAliases(@PathVariable String objectType,
                                         @PathVariable UUID objectId,
                                         @CurrentUser UserPrincipal currentUser) {
        // workspaceOf both proves the object exists and finds where to gate it. An unknown type or
        // ID gives 404.
        var workspaceId = workspaceOf(objectType, objectId);
        if (workspaceId == null) return notFound("Object not found");
        if (!canSee(workspaceId, currentUser)) return forbidden();

        // objectType is passed to the service as written in the path, not in its normalized form.
        return ResponseEntity.ok(Map.of("success", true, "aliases",
                directory.aliasesOf(objectType, objectId).stream().map(MeetingObjectController::toJson).toList()));
    }

    @PostMapping("/v1/objects/{objectType}/{objectId}/aliases")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> addAlias(@PathVariable String objectType,
                                      @PathVariable UUID objectId,
                                      @RequestBody(required = false) AliasRequest body,
                                      @CurrentUser UserPrincipal currentUser) {
        // The alias text is checked before the object is resolved.
        if (body == null || body.alias() == null || body.alias().isBlank()) {
            return badRequest("An alias is required");
        }
        var workspaceId = workspaceOf(objectType, objectId);
        if (workspaceId == null) return notFound("Object not found");
        if (!canEdit(workspaceId, currentUser)) return forbidden();

        // The workspace resolved from the object is stored with the alias. kind may be null.
        return directory.addAlias(workspaceId, objectType, objectId, body.alias(), body.kind(), currentUser.getId())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(Map.of("success", true, "alias", toJson(saved))))
                .orElseGet(() -> badRequest("An alias with letters or digits in it is required"));
    }

    @DeleteMapping("/v1/objects/{objectType}/{objectId}/aliases/{aliasId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> removeAlias(@PathVariable String objectType,
                                         @PathVariable UUID objectId,
                                         @PathVariable UUID aliasId,
                                         @CurrentUser UserPrincipal currentUser) {
        var workspaceId = workspaceOf(objectType, objectId);
        if (workspaceId == null) return notFound("Object not found");
        if (!canEdit(workspaceId, currentUser)) return forbidden();
        // Binds the alias to the object in the path. Without this check, removeAlias would act on
        // any aliasId, so the EDIT check above would say nothing about whose alias is removed.
        boolean ownAlias = directory.aliasesOf(objectType, objectId).stream()
                .anyMatch(alias -> aliasId.equals(alias.getId()));
        if (!ownAlias) return notFound("Alias not found");

        // removeAlias returns false when nothing was removed, which is mapped to 404.
        return directory.removeAlias(aliasId)
                ? ResponseEntity.ok(Map.of("success", true))
                : notFound("Alias not found");
    }

    // ── Relations ────────────────────────────────────────────────────────────

    @GetMapping("/v1/objects/{objectType}/{objectId}/relations")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> listRelations(@PathVariable String objectType,
                                           @PathVariable UUID objectId,
                                           @RequestParam(required = false) String at,
                                           @CurrentUser UserPrincipal currentUser) {
        var workspaceId = workspaceOf(objectType, objectId);
        if (workspaceId == null) return notFound("Object not found");
        if (!canSee(workspaceId, currentUser)) return forbidden();

        // With no `at` parameter, parseDate returns null and that null goes to the service.
        Date when;
        try {
            // Only IllegalArgumentException is caught, which is what parseDate throws for text
            // that is neither an instant nor a date.
            when = parseDate(at);
        } catch (IllegalArgumentException unparseable) {
            return badRequest("`at` must be an ISO-8601 instant");
        }
        return ResponseEntity.ok(Map.of("success", true, "relations",
                directory.relationsOf(objectType, objectId, when).stream()
                        .map(MeetingObjectController::toJson).toList()));
    }

    @PostMapping("/v1/objects/{objectType}/{objectId}/relations")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> addRelation(@PathVariable String objectType,
                                         @PathVariable UUID objectId,
                                         @RequestBody(required = false) RelationRequest body,
                                         @CurrentUser UserPrincipal currentUser) {
        // A null body or missing target ID is refused before any lookup.
        if (body == null || body.objectId() == null) return badRequest("A target objectId is required");

        var workspaceId = workspaceOf(objectType, objectId);
        if (workspaceId == null) return notFound("Object not found");
        if (!canEdit(workspaceId, currentUser)) return forbidden();

        // The source type comes from the path. The target type defaults to ORGANIZATION when the
        // body omits it.
        String targetType = body.objectType() == null ? "ORGANIZATION" : body.objectType();
        // The target is resolved the same way as the source, so an unknown target type also gives
        // 404.
        var targetWorkspace = workspaceOf(targetType, body.objectId());
        if (targetWorkspace == null) return notFound("The other object was not found");
        if (!workspaceId.equals(targetWorkspace)) {
            // A relation never crosses workspaces.
            return forbidden();
        }

        Date from;
        Date to;
        try {
            // Both dates are parsed before the service call, and either one failing rejects the
            // whole request with 400. An absent date is passed as null.
            from = parseDate(body.validFrom());
            to = parseDate(body.validTo());
        } catch (IllegalArgumentException unparseable) {
            return badRequest("validFrom and validTo must be ISO-8601 instants");
        }

        // An empty result from the service becomes 400.
        return directory.addRelation(workspaceId, objectType, objectId, targetType,
                        body.objectId(), body.kind(), body.roleTitle(), from, to, currentUser.getId())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(Map.of("success", true, "relation", toJson(saved))))
                .orElseGet(() -> badRequest("A relation needs two objects and an interval that can be true"));
    }

    @PatchMapping("/v1/relations/{relationId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> updateRelation(@PathVariable UUID relationId,
                                            @RequestBody(required = false) RelationRequest body,
                                            @CurrentUser UserPrincipal currentUser) {
        // Only a null body is refused. Each field may still be null.
        if (body == null) return badRequest("Nothing to change");
        var relation = relationRepository.findById(relationId).orElse(null);
        if (relation == null) return notFound("Relation not found");
        // The relation's stored workspace is gated, since this route names no workspace.
        if (!canEdit(relation.getWorkspaceId(), currentUser)) return forbidden();

        Date from;
        Date to;
        try {
            // Parsed the same way as in addRelation, with the same 400 on unparseable text.
            from = parseDate(body.validFrom());
            to = parseDate(body.validTo());
        } catch (IllegalArgumentException unparseable) {
            return badRequest("validFrom and validTo must be ISO-8601 instants");
        }

        // clearValidTo is a Boolean and is passed on as is, including null. Type, target and kind
        // from the body are not used here, because a relation's ends cannot be changed through
        // this path.
        // The relation was found above, so an empty result means the new window cannot be true.
        return directory.updateRelation(relationId, body.roleTitle(), from, to, body.clearValidTo())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(Map.of("success", true, "relation", toJson(saved))))
                .orElseGet(() -> badRequest("A relation needs an interval that can be true"));
    }

    @DeleteMapping("/v1/relations/{relationId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> retractRelation(@PathVariable UUID relationId,
                                             @CurrentUser UserPrincipal currentUser) {
        var relation = relationRepository.findById(relationId).orElse(null);
        if (relation == null) return notFound("Relation not found");
        if (!canEdit(relation.getWorkspaceId(), currentUser)) return forbidden();

        // An empty result after a successful lookup is still reported as 404.
        return directory.retractRelation(relationId)
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(Map.of("success", true, "relation", toJson(saved))))
                .orElseGet(() -> notFound("Relation not found"));
    }

    // ── The network view ─────────────────────────────────────────────────────

    @GetMapping("/v1/objects/{objectType}/{objectId}/attitude")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> attitude(@PathVariable String objectType,
                                      @PathVariable UUID objectId,
                                      @CurrentUser UserPrincipal currentUser) {
        // Existence and VIEW on the object's workspace are checked before the attitude is
        // computed.
        var workspaceId = workspaceOf(objectType, objectId);
        if (workspaceId == null) return notFound("Object not found");
        if (!canSee(workspaceId, currentUser)) return forbidden();

        // The raw path type and the resolved workspace are both passed to the attitude service.
        return ResponseEntity.ok(Map.of("success", true,
                "attitude", attitudeService.attitude(objectType, objectId, workspaceId)));
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** The workspace an object lives in, or null when the object itself does not exist. */
    private UUID workspaceOf(String objectType, UUID objectId) {
        // A null from normalize marks an unrecognized type and ends the lookup with null.
        String type = MeetingObjectType.normalize(objectType);
        // A null ID returns early, because Spring Data's findById rejects a null ID with an
        // exception.
        if (type == null || objectId == null) return null;
        // Every normalized type other than "PERSON" is looked up among organizations. A missing
        // record maps to null, which callers turn into 404.
        return "PERSON".equals(type)
                ? personRepository.findById(objectId).map(MeetingPerson::getWorkspaceId).orElse(null)
                : organizationRepository.findById(objectId).map(MeetingOrganization::getWorkspaceId).orElse(null);
    }

    /**
     * Accepts a full ISO-8601 instant or a bare date, read as midnight UTC. Null or blank
     * gives null; anything else throws IllegalArgumentException.
     */
    private static Date parseDate(String value) {
        // An absent or blank value means no date, not an error.
        if (value == null || value.isBlank()) return null;
        // Trimming lets values with stray surrounding spaces still parse.
        String trimmed = value.trim();
        try {
            // Instant.parse needs a full UTC instant such as yyyy-MM-ddTHH:mm:ssZ. A bare date
            // fails here and falls through to the date attempt.
            return Date.from(Instant.parse(trimmed));
        } catch (DateTimeParseException notAnInstant) {
            try {
                // A bare yyyy-MM-dd is taken as the start of that day at UTC offset zero.
                return Date.from(LocalDate.parse(trimmed).atStartOfDay(ZoneOffset.UTC).toInstant());
            } catch (DateTimeParseException notADate) {
                // The exception message is the trimmed input. Each caller catches it and replaces
                // it with its own 400 message.
                throw new IllegalArgumentException(trimmed);
            }
        }
    }

    private boolean canSee(UUID workspaceId, UserPrincipal currentUser) {
        // A null user or null workspace returns false without calling the access manager. The user
        // ID is passed as a string.
        return currentUser != null && workspaceId != null
                && accessManager.hasPermission(currentUser.getId().toString(), workspaceId, AccessRight.VIEW);
    }

    private boolean canEdit(UUID workspaceId, UserPrincipal currentUser) {
        // Same short-circuit as canSee, but asks for EDIT. Whether EDIT implies VIEW is left to
        // AccessManager.
        return currentUser != null && workspaceId != null
                && accessManager.hasPermission(currentUser.getId().toString(), workspaceId, AccessRight.EDIT);
    }

    // ── DTOs ─────────────────────────────────────────────────────────────────

    static Map<String, Object> toJson(MeetingOrganization organization) {
        // A LinkedHashMap is used because many of these fields can be null, which Map.of rejects.
        // It also keeps the keys in the order they are put.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", organization.getId());
        json.put("workspaceId", organization.getWorkspaceId());
        json.put("displayName", organization.getDisplayName());
        json.put("description", organization.getDescription());
        // logoUrl is derived from the attachment ID and is null whenever that ID is null. Both are
        // sent.
        json.put("logoUrl", attachmentUrl(organization.getLogoAttachmentId()));
        json.put("logoAttachmentId", organization.getLogoAttachmentId());
        json.put("website", organization.getWebsite());
        json.put("registrationNumber", organization.getRegistrationNumber());
        json.put("mentionCount", organization.getMentionCount());
        json.put("firstSeenAt", organization.getFirstSeenAt());
        json.put("lastSeenAt", organization.getLastSeenAt());
        json.put("status", organization.getStatus());
        json.put("mergedIntoOrganizationId", organization.getMergedIntoOrganizationId());
        return json;
    }

    static Map<String, Object> toJson(MeetingPerson person) {
        // Same null-tolerant ordered map as the organization form.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", person.getId());
        json.put("workspaceId", person.getWorkspaceId());
        json.put("displayName", person.getDisplayName());
        json.put("linkedUserId", person.getLinkedUserId());
        json.put("photoAttachmentId", person.getPhotoAttachmentId());
        // Derived the same way as logoUrl.
        json.put("photoUrl", attachmentUrl(person.getPhotoAttachmentId()));
        json.put("appearanceCount", person.getAppearanceCount());
        json.put("status", person.getStatus());
        json.put("mergedIntoPersonId", person.getMergedIntoPersonId());
        return json;
    }

    static Map<String, Object> toJson(MeetingObjectAlias alias) {
        // Used both by the alias list routes and by getOrganization's embedded aliases.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", alias.getId());
        json.put("objectType", alias.getObjectType());
        json.put("objectId", alias.getObjectId());
        json.put("alias", alias.getAlias());
        json.put("kind", alias.getKind());
        json.put("source", alias.getSource());
        return json;
    }

    static Map<String, Object> toJson(MeetingObjectRelation relation) {
        // Used by the relation routes and by getOrganization's embedded relations.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", relation.getId());
        json.put("subjectType", relation.getSubjectType());
        json.put("subjectId", relation.getSubjectId());
        json.put("objectType", relation.getObjectType());
        json.put("objectId", relation.getObjectId());
        json.put("kind", relation.getKind());
        json.put("roleTitle", relation.getRoleTitle());
        json.put("validFrom", relation.getValidFrom());
        json.put("validTo", relation.getValidTo());
        json.put("status", relation.getStatus());
        // current is not stored. It is computed at serialization time by asking the relation
        // validAt with a null date.
        json.put("current", relation.validAt(null));
        return json;
    }

    /** The API path an attachment is served at, or null when there is none. */
    private static String attachmentUrl(UUID attachmentId) {
        // For an attachment ID X, the result is "/v1/attachments/X". Without an attachment, the
        // result is null, which the LinkedHashMap callers accept.
        return attachmentId == null ? null : "/v1/attachments/" + attachmentId;
    }

    private static ResponseEntity<?> badRequest(String message) {
        // Every validation failure in this controller shares the code ERR_VALIDATION and status
        // 400.
        return ResponseEntity.badRequest().body(new ApiErrorResponse(false, message, "ERR_VALIDATION"));
    }

    private static ResponseEntity<?> notFound(String message) {
        // Used both for missing records and for empty service results after a successful lookup.
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, message, "ERR_NOT_FOUND"));
    }

    private static ResponseEntity<?> forbidden() {
        // The message is fixed, so callers cannot say which right was missing.
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
    }

    /**
     * Shared by create and PATCH. Create requires displayName, while PATCH passes every field,
     * nulls included, to the service.
     */
    public record OrganizationRequest(String displayName, String description, UUID logoAttachmentId,
                                      String website, String registrationNumber) {}
    /**
     * Holds only the name that createPerson checks and passes on.
     */
    public record PersonRequest(String displayName) {}
    /**
     * kind is optional and goes to addAlias as given.
     */
    public record AliasRequest(String alias, String kind) {}
    /**
     * addRelation uses every field but clearValidTo. updateRelation uses only roleTitle, the two
     * dates and clearValidTo.
     */
    public record RelationRequest(String objectType, UUID objectId, String kind, String roleTitle,
                                  String validFrom, String validTo, Boolean clearValidTo) {}
    /**
     * intoId is the record the path's record is merged into. It is required by both merge routes.
     */
    public record MergeRequest(UUID intoId) {}
}
