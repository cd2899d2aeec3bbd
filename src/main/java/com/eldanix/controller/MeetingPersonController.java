/*
 * Exposes REST endpoints that tie the diarized speaker keys of a recorded meeting to workspace
 * persons, list speaker and rejoin suggestions and record decisions on them, and edit, link,
 * invite, list and reconcile a workspace's persons. Meeting endpoints turn the path id into a
 * LiveKitRecording with findMeeting, derive its workspace with workspaceOf and require VIEW on it.
 * Person endpoints load the person first and check VIEW or EDIT on that person's workspace, while
 * reconcile and list check the path workspace directly. The work itself goes to
 * MeetingPersonService and the optional services, and results are flattened into maps by the
 * toJson helpers.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.model.speakeridentity.MeetingSpeakerRejoin;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.MeetingPersonService;
import com.eldanix.service.MeetingSpeakerGuestService;
import com.eldanix.service.MeetingSpeakerRejoinService;
import com.eldanix.service.MeetingWorkspaceResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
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
 * Meeting intelligence's people controller: binds the speakers of a meeting to persons and
 * manages the people of a workspace.
 * <p>
 * Not loaded in the desktop profile.
 */
@Profile("!desktop")
@RestController
public class MeetingPersonController {

    private final MeetingPersonService personService;
    private final MeetingPersonRepository personRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final AccessManager accessManager;

    /** Optional: told when a speaker has been named. */
    @Autowired(required = false)
    private MeetingSpeakerGuestService speakerGuestService;

    /** Resolves a meeting to the workspace it belongs to. */
    @Autowired(required = false)
    private MeetingWorkspaceResolver workspaceResolver;

    /** Optional: read for speaker suggestions and meeting counts. */
    @Autowired(required = false)
    private MeetingSpeakerBindingRepository bindingRepository;

    /** Optional: lists and decides rejoin suggestions. */
    @Autowired(required = false)
    private MeetingSpeakerRejoinService speakerRejoinService;

    public MeetingPersonController(MeetingPersonService personService,
                                   MeetingPersonRepository personRepository,
                                   LiveKitRecordingRepository recordingRepository,
                                   AccessManager accessManager) {
        this.personService = personService;
        this.personRepository = personRepository;
        this.recordingRepository = recordingRepository;
        this.accessManager = accessManager;
    }

    // =====================================================================================
    //  Binding a speaker of one meeting to a person
    // =====================================================================================

    /** Bind a diarized speaker to a person. Exactly one of personId / displayName / userId. */
    @PostMapping("/v1/meetings/{meetingId}/speakers/bind")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> bindSpeaker(@PathVariable UUID meetingId,
                                         @RequestBody(required = false) BindSpeakerRequest body,
                                         @CurrentUser UserPrincipal currentUser) {
        // Body validation runs before any lookup, so a malformed body gets 400 even when the
        // meeting does not exist or the caller cannot see it.
        if (body == null || body.speakerKey() == null || body.speakerKey().isBlank()) {
            return badRequest("A speakerKey is required");
        }

        // Counts how many selectors are present, and a blank displayName counts as absent. For
        // example, personId plus displayName gives 2 and is refused, and a whitespace-only
        // displayName on its own gives 0 and is also refused.
        int given = (body.personId() != null ? 1 : 0)
                + (body.displayName() != null && !body.displayName().isBlank() ? 1 : 0)
                + (body.userId() != null ? 1 : 0);
        if (given != 1) {
            return badRequest("Exactly one of personId, displayName or userId is required");
        }

        LiveKitRecording recording = findMeeting(meetingId);
        // A recording without a source attachment id is treated as not found, because the bind,
        // the guest notification and the suggestion reads are all keyed on that id.
        if (recording == null || recording.getSourceAttachmentId() == null) {
            return notFound("Meeting not found");
        }

        // workspaceOf may return null. canSee then returns false, so an unresolvable workspace
        // ends in 403, and the equals call below never runs on a null workspaceId.
        UUID workspaceId = workspaceOf(recording);
        if (!canSee(workspaceId, currentUser)) {
            return forbidden();
        }

        // The branch is picked by the one selector that passed the count. personId loads an
        // existing person by id alone, while userId and displayName go through the service's
        // ensure methods in this meeting's workspace. An empty Optional from any branch becomes
        // 404.
        Optional<MeetingPerson> person = body.personId() != null
                ? personRepository.findById(body.personId())
                : body.userId() != null
                        ? personService.ensureFromUser(workspaceId, body.userId())
                        : personService.ensurePerson(workspaceId, body.displayName());
        if (person.isEmpty()) {
            return notFound("Person not found");
        }

        // A person from another workspace cannot be bound into this meeting.
        if (!workspaceId.equals(person.get().getWorkspaceId())) {
            // The personId branch applies no workspace filter, so this check is what keeps that
            // branch within the meeting's workspace.
            return forbidden();
        }

        // An empty Optional from the service is reported as 400 ("Could not bind this speaker"),
        // not as 404.
        return personService
                .bindSpeaker(workspaceId, recording.getId(), recording.getVideoId(),
                        recording.getSourceAttachmentId(), null, body.speakerKey(),
                        person.get().getId(), currentUser.getId())
                .<ResponseEntity<?>>map(binding -> {
                    // Let the guest service know this speaker now has a name.
                    if (speakerGuestService != null) {
                        // Runs only after the service has returned a binding, and receives the
                        // same source attachment id and speaker key that were just bound.
                        speakerGuestService.speakerNamed(
                                recording.getSourceAttachmentId(), body.speakerKey(), person.get());
                    }
                    // Map.of accepts these values because none of them is null: a boolean and two
                    // freshly built maps.
                    return ResponseEntity.ok(Map.<String, Object>of(
                            "success", true,
                            "binding", toJson(binding),
                            "person", toJson(person.get())));
                })
                .orElseGet(() -> badRequest("Could not bind this speaker"));
    }

    /** Sever a binding. */
    @DeleteMapping("/v1/meetings/{meetingId}/speakers/bind")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> unbindSpeaker(@PathVariable UUID meetingId,
                                           @RequestBody(required = false) UnbindSpeakerRequest body,
                                           @CurrentUser UserPrincipal currentUser) {
        // Unlike binding, only a speakerKey is needed, because bindings are removed by source
        // attachment id and key.
        if (body == null || body.speakerKey() == null || body.speakerKey().isBlank()) {
            return badRequest("A speakerKey is required");
        }

        LiveKitRecording recording = findMeeting(meetingId);
        if (recording == null || recording.getSourceAttachmentId() == null) {
            return notFound("Meeting not found");
        }
        if (!canSee(workspaceOf(recording), currentUser)) {
            return forbidden();
        }

        // The number of removed bindings is returned as it is. A count of 0 still gets 200 with
        // success true, so unbinding a speaker that has no binding is not an error.
        int bindings = personService.unbindSpeaker(
                recording.getSourceAttachmentId(), body.speakerKey());
        return ResponseEntity.ok(Map.<String, Object>of("success", true, "removed", bindings));
    }

    /** The unconfirmed speaker suggestions of this meeting. */
    @GetMapping("/v1/meetings/{meetingId}/speakers/suggestions")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> speakerSuggestions(@PathVariable UUID meetingId,
                                                @CurrentUser UserPrincipal currentUser) {
        LiveKitRecording recording = findMeeting(meetingId);
        if (recording == null || recording.getSourceAttachmentId() == null) {
            return notFound("Meeting not found");
        }

        UUID workspaceId = workspaceOf(recording);
        if (!canSee(workspaceId, currentUser)) {
            return forbidden();
        }

        // Without the binding repository there is nothing to read.
        if (bindingRepository == null) {
            // The response keeps the normal shape, only with an empty list, so clients need no
            // separate branch for this case.
            return ResponseEntity.ok(Map.<String, Object>of("success", true, "suggestions", List.of()));
        }

        List<Map<String, Object>> suggestions = new ArrayList<>();
        for (MeetingSpeakerBinding binding
                : bindingRepository.findBySourceAttachmentId(recording.getSourceAttachmentId())) {
            // Only bindings in state SUGGESTED are listed, and CONFIRMED or any other state is
            // skipped. A null state is skipped too, because the literal is on the left of equals.
            if (!"SUGGESTED".equals(binding.getState())) {
                continue;
            }
            // The scores are added as plain values that may be null, which a HashMap accepts where
            // Map.of would throw.
            Map<String, Object> item = new HashMap<>(toJson(binding));
            item.put("score", binding.getMatchScore());
            item.put("runnerUpScore", binding.getRunnerUpScore());
            // One repository lookup per suggestion. When the person cannot be found, the item is
            // still listed, just without a person key.
            personRepository.findById(binding.getPersonId()).ifPresent(p -> item.put("person", toJson(p)));
            suggestions.add(item);
        }
        return ResponseEntity.ok(Map.<String, Object>of("success", true, "suggestions", suggestions));
    }

    // =====================================================================================
    //  Rejoins: suggest -> a person confirms
    // =====================================================================================

    /** The rejoin suggestions of this meeting. */
    @PreAuthorize("isAuthenticated()")
    @GetMapping("/v1/meetings/{meetingId}/speakers/rejoins")
    public ResponseEntity<?> speakerRejoins(@PathVariable UUID meetingId,
                                            @CurrentUser UserPrincipal currentUser) {
        LiveKitRecording recording = findMeeting(meetingId);
        if (recording == null || recording.getSourceAttachmentId() == null) {
            return notFound("Meeting not found");
        }
        if (!canSee(workspaceOf(recording), currentUser)) {
            return forbidden();
        }
        // Without the rejoin service the list is simply empty, the same fallback that the
        // suggestions endpoint uses.
        if (speakerRejoinService == null) {
            return ResponseEntity.ok(Map.<String, Object>of("success", true, "rejoins", List.of()));
        }

        List<Map<String, Object>> out = new ArrayList<>();
        for (MeetingSpeakerRejoin r :
                speakerRejoinService.suggestionsOf(recording.getSourceAttachmentId())) {
            // LinkedHashMap keeps the fields in this order in the JSON and, unlike Map.of, accepts
            // null from any of these getters.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", r.getId());
            row.put("speakerKey", r.getSpeakerKey());
            row.put("canonicalSpeakerKey", r.getCanonicalSpeakerKey());
            row.put("origin", r.getOrigin());
            row.put("state", r.getState());
            row.put("score", r.getMatchScore());
            row.put("runnerUp", r.getRunnerUpScore());
            out.add(row);
        }
        return ResponseEntity.ok(Map.<String, Object>of("success", true, "rejoins", out));
    }

    /** Record whether a rejoin suggestion is the same person. */
    @PreAuthorize("isAuthenticated()")
    @PostMapping("/v1/meetings/{meetingId}/speakers/rejoins/{rejoinId}")
    public ResponseEntity<?> decideSpeakerRejoin(@PathVariable UUID meetingId,
                                                 @PathVariable UUID rejoinId,
                                                 @RequestBody(required = false) DecideRejoinRequest body,
                                                 @CurrentUser UserPrincipal currentUser) {
        // samePerson is a boxed Boolean, so an omitted field arrives as null and gets 400 instead
        // of silently meaning false.
        if (body == null || body.samePerson() == null) {
            return badRequest("A samePerson is required");
        }
        LiveKitRecording recording = findMeeting(meetingId);
        if (recording == null || recording.getSourceAttachmentId() == null) {
            return notFound("Meeting not found");
        }
        if (!canSee(workspaceOf(recording), currentUser)) {
            return forbidden();
        }
        // With no rejoin service no rejoin can be found, so this answers 404 rather than the empty
        // list the read endpoint gives.
        if (speakerRejoinService == null) {
            return notFound("Rejoin not found");
        }

        // The rejoin must belong to this meeting: a valid id from another meeting
        // is not confirmable from this one.
        boolean ofThisMeeting = false;
        // A linear scan over this meeting's suggestions. decide is called only when the id appears
        // in suggestionsOf for this source attachment; otherwise the request gets 404 and nothing
        // changes.
        for (MeetingSpeakerRejoin r :
                speakerRejoinService.suggestionsOf(recording.getSourceAttachmentId())) {
            if (rejoinId.equals(r.getId())) {
                ofThisMeeting = true;
                break;
            }
        }
        if (!ofThisMeeting) {
            return notFound("Rejoin not found");
        }

        // The decided rejoin is checked again against this meeting's source attachment id. An
        // empty result or a rejoin from another attachment becomes 404, and on success the
        // rejoin's state after the decision is returned.
        return speakerRejoinService.decide(rejoinId, body.samePerson(), currentUser.getId())
                .filter(r -> recording.getSourceAttachmentId().equals(r.getSourceAttachmentId()))
                .<ResponseEntity<?>>map(r -> ResponseEntity.ok(Map.<String, Object>of(
                        "success", true, "state", r.getState())))
                .orElseGet(() -> notFound("Rejoin not found"));
    }

    /**
     * The field is boxed so that a missing samePerson can be told apart from false.
     */
    public record DecideRejoinRequest(Boolean samePerson) { }

    // =====================================================================================
    //  The people of a workspace
    // =====================================================================================

    /** Link a person to an existing account. */
    @PostMapping("/v1/persons/{personId}/account")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> linkAccount(@PathVariable UUID personId,
                                         @RequestBody(required = false) LinkAccountRequest body,
                                         @CurrentUser UserPrincipal currentUser) {
        if (body == null || body.userId() == null) {
            return badRequest("A userId is required");
        }

        MeetingPerson person = personRepository.findById(personId).orElse(null);
        if (person == null) {
            return notFound("Person not found");
        }
        // EDIT is checked on the person's own workspace after the person is loaded, so an unknown
        // id gets 404 before any rights check.
        if (!canEdit(person.getWorkspaceId(), currentUser)) {
            return forbidden();
        }

        // A person already linked to another account is refused.
        if (person.getLinkedUserId() != null && !person.getLinkedUserId().equals(body.userId())) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "This person is already another account",
                            "ERR_ALREADY_LINKED"));
        }

        // Reached when the person has no link yet or is already linked to this same user, so
        // repeating the call does not conflict. The acting user's id and the origin MANUAL are
        // passed to the service.
        return personService.linkAccount(personId, body.userId(), currentUser.getId(), "MANUAL")
                .<ResponseEntity<?>>map(p -> ResponseEntity.ok(Map.<String, Object>of("success", true, "person", toJson(p))))
                .orElseGet(() -> notFound("Person not found"));
    }

    /** Undo a link to an account. */
    @DeleteMapping("/v1/persons/{personId}/account")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> unlinkAccount(@PathVariable UUID personId,
                                           @CurrentUser UserPrincipal currentUser) {
        MeetingPerson person = personRepository.findById(personId).orElse(null);
        if (person == null) {
            return notFound("Person not found");
        }
        if (!canEdit(person.getWorkspaceId(), currentUser)) {
            return forbidden();
        }

        // No conflict check happens here: the service is asked to unlink whether or not a link
        // exists, and an empty result from it is reported as 404.
        return personService.unlinkAccount(personId)
                .<ResponseEntity<?>>map(p -> ResponseEntity.ok(Map.<String, Object>of("success", true, "person", toJson(p))))
                .orElseGet(() -> notFound("Person not found"));
    }

    /** Invite an external person by email. */
    @PostMapping("/v1/persons/{personId}/invite")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> invite(@PathVariable UUID personId,
                                    @RequestBody(required = false) InviteRequest body,
                                    @CurrentUser UserPrincipal currentUser) {
        // The only format check is that the address contains an @. For example, "a@" passes and
        // "ab" fails. This validation runs before the person is looked up.
        if (body == null || body.email() == null || body.email().isBlank() || !body.email().contains("@")) {
            return badRequest("An email address is required");
        }

        MeetingPerson person = personRepository.findById(personId).orElse(null);
        if (person == null) {
            return notFound("Person not found");
        }
        if (!canEdit(person.getWorkspaceId(), currentUser)) {
            return forbidden();
        }

        return personService.invite(personId, body.email(), null)
                .<ResponseEntity<?>>map(p -> ResponseEntity.ok(Map.<String, Object>of("success", true, "person", toJson(p))))
                .orElseGet(() -> notFound("Person not found"));
    }

    /** Fold a workspace's duplicate people together. */
    @PostMapping("/v1/workspaces/{workspaceId}/speakers/reconcile")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> reconcileSpeakers(@PathVariable UUID workspaceId,
                                               @CurrentUser UserPrincipal currentUser) {
        // EDIT is checked directly on the path workspace with no lookup first, and a null user or
        // null rights give 403.
        if (!canEdit(workspaceId, currentUser)) {
            return forbidden();
        }
        // The service returns how many persons it retired, and that number is echoed back under
        // retired next to the workspace id.
        int retired = personService.reconcileWorkspace(workspaceId);
        return ResponseEntity.ok(Map.<String, Object>of(
                "success", true, "workspaceId", workspaceId, "retired", retired));
    }

    /** A workspace's people, paged. */
    @GetMapping("/v1/workspaces/{workspaceId}/persons")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> list(@PathVariable UUID workspaceId,
                                  @RequestParam(required = false) String query,
                                  @RequestParam(required = false) Boolean linked,
                                  @RequestParam(defaultValue = "0") int page,
                                  @RequestParam(defaultValue = "50") int size,
                                  @CurrentUser UserPrincipal currentUser) {
        if (!canSee(workspaceId, currentUser)) {
            return forbidden();
        }

        // page and size are passed on as given, defaulting to 0 and 50. Filtering by query and by
        // linked happens in the service.
        Page<MeetingPerson> results = personService.list(workspaceId, query, linked, page, size);

        // How many meetings each person has been in, counted from their confirmed bindings
        // in one grouped query per page.
        Map<UUID, Long> appearances = meetingCounts(results.getContent());

        return ResponseEntity.ok(Map.<String, Object>of(
                "success", true,
                "persons", results.getContent().stream()
                        .map(person -> {
                            Map<String, Object> json = new LinkedHashMap<>(toJson(person));
                            // toJson has already set appearanceCount from the person. Here it is
                            // replaced by the counted value and keeps its place in the
                            // LinkedHashMap. A person with no confirmed bindings gets 0, and so
                            // does everyone when the counts could not be read.
                            json.put("appearanceCount",
                                    appearances.getOrDefault(person.getId(), 0L).intValue());
                            return json;
                        })
                        .toList(),
                "page", results.getNumber(),
                "size", results.getSize(),
                "total", results.getTotalElements()));
    }

    /**
     * Reading one person needs only VIEW on that person's workspace, checked after the person is
     * found.
     */
    @GetMapping("/v1/persons/{personId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> get(@PathVariable UUID personId,
                                 @CurrentUser UserPrincipal currentUser) {
        MeetingPerson person = personRepository.findById(personId).orElse(null);
        if (person == null) {
            return notFound("Person not found");
        }
        if (!canSee(person.getWorkspaceId(), currentUser)) {
            return forbidden();
        }
        return ResponseEntity.ok(Map.<String, Object>of("success", true, "person", toJson(person)));
    }

    /** Rename a person, or replace their photo. */
    @PatchMapping("/v1/persons/{personId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> update(@PathVariable UUID personId,
                                    @RequestBody(required = false) UpdatePersonRequest body,
                                    @CurrentUser UserPrincipal currentUser) {
        // At least one of displayName and photoAttachmentId must be non-null. An empty-string
        // displayName is not null, so it passes this check.
        if (body == null || (body.displayName() == null && body.photoAttachmentId() == null)) {
            return badRequest("Nothing to change");
        }

        MeetingPerson person = personRepository.findById(personId).orElse(null);
        if (person == null) {
            return notFound("Person not found");
        }
        if (!canEdit(person.getWorkspaceId(), currentUser)) {
            return forbidden();
        }

        // Both fields are forwarded even when one of them is null.
        return personService.update(personId, body.displayName(), body.photoAttachmentId())
                .<ResponseEntity<?>>map(p -> ResponseEntity.ok(Map.<String, Object>of("success", true, "person", toJson(p))))
                .orElseGet(() -> notFound("Person not found"));
    }

    // =====================================================================================
    //  Helpers
    // =====================================================================================

    /** The recording behind a meeting id - a recording id, a video id or a source attachment
     *  id all resolve. */
    private LiveKitRecording findMeeting(UUID meetingId) {
        // A null id short-circuits to null, and every caller maps that to 404.
        if (meetingId == null) {
            return null;
        }
        // Lookups are tried in order: recording id, then the newest recording for that video id,
        // then the recording of that source attachment. The first hit wins, so an id that matches
        // a recording id never reaches the video lookup.
        return recordingRepository.findById(meetingId)
                .or(() -> recordingRepository.findFirstByVideoIdOrderByCreatedAtDesc(meetingId))
                .or(() -> recordingRepository.findBySourceAttachmentId(meetingId))
                .orElse(null);
    }

    /** Confirmed meeting counts per person; empty when they cannot be read. */
    private Map<UUID, Long> meetingCounts(List<MeetingPerson> people) {
        // Returns an empty map without querying when the repository is absent or the page holds no
        // people, and the caller then defaults each count to 0.
        if (bindingRepository == null || people == null || people.isEmpty()) {
            return Map.of();
        }
        try {
            List<UUID> ids = people.stream().map(MeetingPerson::getId).toList();
            Map<UUID, Long> out = new LinkedHashMap<>();
            // One grouped query covers the whole page and counts only CONFIRMED bindings, with
            // each row read as [personId, count]. For example, rows [[A, 3]] for people A and B
            // give {A=3}, and B falls back to 0 in list.
            for (Object[] row : bindingRepository.countMeetingsByPerson(ids, "CONFIRMED")) {
                // Rows that are null, too short, or whose first column is not a UUID are skipped.
                // The count is read through Number, so any numeric column type works.
                if (row != null && row.length >= 2 && row[0] instanceof UUID personId) {
                    out.put(personId, ((Number) row[1]).longValue());
                }
            }
            return out;
        } catch (Exception unreadable) {
            // Any failure in the query or in the row casts degrades to no counts, so the listing
            // itself still succeeds.
            return Map.of();
        }
    }

    /**
     * The resolver is used when present; without it, the recording's own workspace id is used.
     * Either way the result may be null, which canSee and canEdit turn into 403.
     */
    private UUID workspaceOf(LiveKitRecording recording) {
        if (workspaceResolver == null) {
            // Without the resolver, the recording itself carries what it knows.
            return recording == null ? null : recording.getWorkspaceId();
        }
        return workspaceResolver.resolve(recording);
    }

    /**
     * Returns false for a null user or a null workspace without consulting the access manager,
     * which receives the user id as a string.
     */
    private boolean canSee(UUID workspaceId, UserPrincipal user) {
        return user != null && workspaceId != null
                && accessManager.hasPermission(user.getId().toString(), workspaceId, AccessRight.VIEW);
    }

    /**
     * Same as canSee but for EDIT rights. It is used by the link, unlink, invite, update and
     * reconcile endpoints.
     */
    private boolean canEdit(UUID workspaceId, UserPrincipal user) {
        return user != null && workspaceId != null
                && accessManager.hasPermission(user.getId().toString(), workspaceId, AccessRight.EDIT);
    }

    /**
     * LinkedHashMap keeps the keys in this order and accepts the null values that unset fields
     * produce.
     */
    private static Map<String, Object> toJson(MeetingPerson person) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", person.getId());
        json.put("workspaceId", person.getWorkspaceId());
        json.put("displayName", person.getDisplayName());
        json.put("linkedUserId", person.getLinkedUserId());
        json.put("linkOrigin", person.getLinkOrigin());
        json.put("photoAttachmentId", person.getPhotoAttachmentId());
        // The invited address plus a flag for whether there is one.
        json.put("invitedEmail", person.getInvitedEmail());
        json.put("invited", person.getInvitedEmail() != null);
        json.put("guestId", person.getGuestId());
        // list overwrites this stored value with the counted confirmed meetings, while get and the
        // other endpoints return it as stored.
        json.put("appearanceCount", person.getAppearanceCount());
        json.put("firstSeenAt", person.getFirstSeenAt());
        json.put("lastSeenAt", person.getLastSeenAt());
        json.put("status", person.getStatus());
        return json;
    }

    private static Map<String, Object> toJson(MeetingSpeakerBinding binding) {
        // HashMap, not Map.of: values may be null, and an immutable map throws on them.
        Map<String, Object> json = new HashMap<>();
        json.put("id", binding.getId());
        json.put("speakerKey", binding.getSpeakerKey());
        json.put("personId", binding.getPersonId());
        json.put("origin", binding.getOrigin());
        json.put("state", binding.getState());
        return json;
    }

    /**
     * Every validation failure shares ERR_VALIDATION, and only the message differs.
     */
    private static ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false, message, "ERR_VALIDATION"));
    }

    private static ResponseEntity<?> notFound(String message) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, message, "ERR_NOT_FOUND"));
    }

    /**
     * All denials share this one fixed message, whether the cause is missing rights, an unresolved
     * workspace or a person from another workspace.
     */
    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
    }

    /**
     * Every field is nullable. bindSpeaker requires a non-blank speakerKey and exactly one of the
     * other three.
     */
    public record BindSpeakerRequest(String speakerKey, UUID personId, String displayName, UUID userId) { }

    public record UnbindSpeakerRequest(String speakerKey) { }

    public record LinkAccountRequest(UUID userId) { }

    public record InviteRequest(String email) { }

    /**
     * Either field may be null, but not both, or update answers 400.
     */
    public record UpdatePersonRequest(String displayName, UUID photoAttachmentId) { }
}
