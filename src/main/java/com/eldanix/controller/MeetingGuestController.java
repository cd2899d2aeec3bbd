/*
 * REST endpoints for meeting speakers kept as guests of a workspace: listing them, naming them,
 * tying one to a participant account, recording an invite email, scanning a recording's speakers
 * and reconciling a workspace. Each endpoint that changes a guest first loads it to learn its
 * workspace, checks the caller's right on that workspace through the access manager, then hands
 * off to a guest service and shapes the result as JSON maps. Collaborators injected with
 * required=false may be null; endpoints that depend on them answer 501, while the list skips the
 * filter or extra data they would supply. The list runs fetch, source filter, one-row-per-person
 * reduction, extra lookups, then sort.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingGuestAppearanceRepository;
import com.eldanix.repository.MeetingGuestRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.MeetingGuestService;
import com.eldanix.service.MeetingSpeakerGuestService;
import com.eldanix.service.MeetingWorkspaceResolver;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Meeting guests — speakers of a workspace's meetings that are not resolved to a user.
 * Every endpoint is scoped to a workspace the signed-in user can view; changes need the edit right.
 */
@RestController
@RequestMapping("/v1/meetings/guests")
@Profile("!desktop")
public class MeetingGuestController {

    private final MeetingGuestRepository guestRepository;
    private final MeetingGuestService guestService;
    private final AccessManager accessManager;
    /**
     * These stay null when no matching bean exists, so every use below checks for null first.
     */
    @Autowired(required = false) private MeetingSpeakerGuestService speakerGuestService;
    @Autowired(required = false) private LiveKitRecordingRepository recordingRepository;
    @Autowired(required = false) private MeetingWorkspaceResolver workspaceResolver;
    @Autowired(required = false) private MeetingGuestAppearanceRepository appearanceRepository;
    @Autowired(required = false) private VideoAssetRepository videoAssetRepository;

    /**
     * Only the three collaborators every endpoint can rely on are constructor-injected; the
     * optional ones are filled in by field injection afterwards.
     */
    public MeetingGuestController(MeetingGuestRepository guestRepository, MeetingGuestService guestService,
                                  AccessManager accessManager) {
        this.guestRepository = guestRepository;
        this.guestService = guestService;
        this.accessManager = accessManager;
    }

    /** The workspace's open guests, optionally narrowed to those heard in one source,
     *  one row per person, most-heard first. */
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> list(@RequestParam UUID workspaceId,
                                  @RequestParam(value = "sourceAttachmentId", required = false) UUID sourceAttachmentId,
                                  @RequestParam(value = "videoId", required = false) UUID videoId,
                                  @CurrentUser UserPrincipal currentUser) {
        // The VIEW check comes before any repository read, so a caller without access learns
        // nothing about the workspace's guests.
        if (!canSee(workspaceId, currentUser)) return forbidden();
        // Rows already resolved to a user or retired are left out of the list.
        List<com.eldanix.model.MeetingGuest> rows = guestRepository.findByWorkspaceIdAndResolvedUserIdIsNullAndRetiredAtIsNull(
                workspaceId);
        // An explicit sourceAttachmentId wins over videoId; a videoId is turned into its video
        // asset's source attachment, and when neither yields a source the rows pass unfiltered.
        rows = onlyHeardIn(rows, sourceAttachmentId != null ? sourceAttachmentId : sourceOf(videoId));
        // Reducing to one row per person before the service lookups keeps those lookups to the ids
        // that will actually be returned.
        rows = withoutRepeatsOfTheSamePerson(rows);
        // Without the speaker service both maps are empty, so every guest is returned with empty
        // appearance and candidate lists.
        java.util.Map<UUID, List<com.eldanix.model.MeetingGuestAppearance>> appearances =
                speakerGuestService == null
                        ? java.util.Map.of()
                        : speakerGuestService.appearances(rows.stream()
                                .map(com.eldanix.model.MeetingGuest::getId)
                                .collect(java.util.stream.Collectors.toSet()));
        java.util.Map<UUID, List<MeetingSpeakerGuestService.RoomCandidate>> room =
                speakerGuestService == null
                        ? java.util.Map.of()
                        : speakerGuestService.roomCandidates(rows.stream()
                                .map(com.eldanix.model.MeetingGuest::getId)
                                .collect(java.util.stream.Collectors.toSet()));
        // reversed() applies only to the spoken-time key, so time runs high to low (null counts as
        // 0) while names run A to Z with null names last; for example 5000 ms "Ana", 5000 ms "Bo",
        // then a row with no spoken time.
        List<java.util.Map<String, Object>> guests = rows.stream()
                .sorted(java.util.Comparator
                        .comparingLong((com.eldanix.model.MeetingGuest guest) -> value(guest.getSpokenMs()))
                        .reversed()
                        .thenComparing(com.eldanix.model.MeetingGuest::getDisplayName,
                                java.util.Comparator.nullsLast(String::compareTo)))
                .map(guest -> toJson(guest,
                        appearances.getOrDefault(guest.getId(), List.of()),
                        room.getOrDefault(guest.getId(), List.of())))
                .toList();
        // The guest list sits under "guests" next to a success flag.
        return ResponseEntity.ok(java.util.Map.of("success", true, "guests", guests));
    }

    /**
     * Returns null for a null id, a missing repository, an unknown video or an asset without a
     * source, and null means no filtering in onlyHeardIn.
     */
    private UUID sourceOf(UUID videoId) {
        if (videoId == null || videoAssetRepository == null) return null;
        return videoAssetRepository.findById(videoId)
                .map(com.eldanix.model.VideoAsset::getSourceAttachmentId)
                .orElse(null);
    }

    private List<com.eldanix.model.MeetingGuest> onlyHeardIn(List<com.eldanix.model.MeetingGuest> rows,
                                                            UUID sourceAttachmentId) {
        // With no source or no appearance repository there is nothing to filter by, so the rows
        // come back as given.
        if (sourceAttachmentId == null || appearanceRepository == null) return rows;
        // Ids of every guest that has an appearance recorded for this source.
        java.util.Set<UUID> heard = appearanceRepository.findBySourceAttachmentId(sourceAttachmentId)
                .stream()
                .map(com.eldanix.model.MeetingGuestAppearance::getGuestId)
                .collect(java.util.stream.Collectors.toSet());
        // A row stamped with the source directly is also this source's, even if no
        // appearance names it.
        return rows.stream()
                .filter(guest -> heard.contains(guest.getId())
                        || sourceAttachmentId.equals(guest.getSourceAttachmentId()))
                .toList();
    }

    private static String sameHumanKey(com.eldanix.model.MeetingGuest guest) {
        // The words of the name after the last "guest-name:" marker, in any order, make one
        // person; rows without a name key stay apart by id.
        String raw = guest.getNameKey();
        // For example "guest-name:Maria  Souza" and "guest-name:souza maria" both give "maria
        // souza"; a key that is empty after the marker gives "", so all such rows share one key.
        if (raw == null || raw.isBlank()) return "id:" + guest.getId();
        int marker = raw.lastIndexOf("guest-name:");
        String name = marker >= 0 ? raw.substring(marker + "guest-name:".length()) : raw;
        // Locale.ROOT keeps the lowercasing the same on any server locale, and trim first stops
        // leading spaces from producing an empty first word.
        String[] words = name.toLowerCase(java.util.Locale.ROOT).trim().split("\\s+");
        java.util.Arrays.sort(words);
        return String.join(" ", words);
    }

    /** Per person, the most-heard row. */
    private static List<com.eldanix.model.MeetingGuest> withoutRepeatsOfTheSamePerson(
            List<com.eldanix.model.MeetingGuest> rows) {
        // LinkedHashMap keeps the order in which people were first seen; the caller sorts
        // afterwards anyway.
        java.util.Map<String, com.eldanix.model.MeetingGuest> best = new java.util.LinkedHashMap<>();
        for (com.eldanix.model.MeetingGuest guest : rows) {
            String key = sameHumanKey(guest);
            com.eldanix.model.MeetingGuest kept = best.get(key);
            // Strictly greater means a tie keeps the earlier row: two rows of 3000 ms keep the
            // first, and a null spoken time counts as 0.
            if (kept == null || value(guest.getSpokenMs()) > value(kept.getSpokenMs())) {
                best.put(key, guest);
            }
        }
        // List.copyOf returns an unmodifiable list, which is fine because callers only stream and
        // reassign it.
        return List.copyOf(best.values());
    }

    /**
     * Ties a guest to a participant account; refused when that account was not in any of
     * the guest's meetings.
     */
    @PostMapping("/{guestId}/participant")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> linkParticipant(@PathVariable UUID guestId,
                                             @RequestBody(required = false) java.util.Map<String, String> body,
                                             @CurrentUser UserPrincipal currentUser) {
        // The guest is loaded before any access check, so the workspace checked is the stored one
        // and never one the caller supplies; an unknown id gets 404 whatever the caller's rights.
        com.eldanix.model.MeetingGuest guest = guestRepository.findById(guestId).orElse(null);
        if (guest == null) return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Guest not found", "ERR_NOT_FOUND"));
        if (!canEdit(guest.getWorkspaceId(), currentUser)) return forbidden();
        // Availability is checked only after the EDIT check, so a caller without rights gets 403
        // even when linking is unavailable.
        if (speakerGuestService == null) return ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED)
                .body(new ApiErrorResponse(false, "Linking a guest is not available", "ERR_UNAVAILABLE"));

        // The body is optional; a missing, blank or malformed userId all end in the same 400.
        UUID userId = uuid(body == null ? null : body.get("userId"));
        if (userId == null) return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false, "A userId is required", "ERR_VALIDATION"));

        // An empty result from the service means the account was not in any of the guest's
        // meetings and becomes 409; the response sends no room candidates, since the guest is now
        // linked.
        return speakerGuestService.linkToParticipant(guestId, userId, currentUser.getId())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(java.util.Map.of(
                        "success", true,
                        "guest", toJson(saved,
                                speakerGuestService.appearances(java.util.Set.of(saved.getId()))
                                        .getOrDefault(saved.getId(), List.of()),
                                List.of()))))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.CONFLICT).body(new ApiErrorResponse(false,
                        "This account was not in any of this guest's meetings", "ERR_NOT_IN_ROOM")));
    }

    /**
     * Turns bad input into null instead of letting IllegalArgumentException escape, so callers
     * answer with a 400.
     */
    private static UUID uuid(String value) {
        if (value == null || value.isBlank()) return null;
        try { return UUID.fromString(value.trim()); } catch (IllegalArgumentException notAnId) { return null; }
    }

    /** Gives a guest a name. */
    @PostMapping("/{guestId}/name")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> setName(@PathVariable UUID guestId,
                                     @RequestBody(required = false) java.util.Map<String, String> body,
                                     @CurrentUser UserPrincipal currentUser) {
        com.eldanix.model.MeetingGuest guest = guestRepository.findById(guestId).orElse(null);
        if (guest == null) return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Guest not found", "ERR_NOT_FOUND"));
        // Naming needs EDIT on the guest's stored workspace.
        if (!canEdit(guest.getWorkspaceId(), currentUser)) return forbidden();

        String name = body == null ? null : body.get("name");
        // The name is validated before availability is checked, so with no speaker service a blank
        // name still gets 400 while a valid one gets 501; the name is passed on untrimmed.
        if (name == null || name.isBlank()) return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false, "A name is required", "ERR_VALIDATION"));
        if (speakerGuestService == null) return ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED)
                .body(new ApiErrorResponse(false, "Naming a guest is not available", "ERR_UNAVAILABLE"));

        // An empty result from the service becomes 400; on success the guest is returned with
        // fresh appearances and room candidates.
        return speakerGuestService.nameGuest(guestId, name, currentUser.getId())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(java.util.Map.of(
                        "success", true,
                        "guest", toJson(saved,
                                speakerGuestService.appearances(java.util.Set.of(saved.getId()))
                                        .getOrDefault(saved.getId(), List.of()),
                                speakerGuestService.roomCandidates(java.util.Set.of(saved.getId()))
                                        .getOrDefault(saved.getId(), List.of())))))
                .orElseGet(() -> ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "Could not name this guest", "ERR_VALIDATION")));
    }

    /** Remembers the speakers of a recording as guests of its workspace. */
    @PostMapping("/scan")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> scan(@RequestParam UUID recordingId,
                                  @CurrentUser UserPrincipal currentUser) {
        // All three optional collaborators are needed here, and their absence is reported before
        // the recording is looked up or access is checked.
        if (speakerGuestService == null || recordingRepository == null || workspaceResolver == null) {
            return ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED)
                    .body(new ApiErrorResponse(false, "Scanning speakers is not available", "ERR_UNAVAILABLE"));
        }
        LiveKitRecording recording = recordingRepository.findById(recordingId).orElse(null);
        // An unknown recording gets 404 before any access check.
        if (recording == null) return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Meeting not found", "ERR_NOT_FOUND"));
        // The workspace comes from the recording, never from the caller. If it cannot be resolved,
        // canEdit refuses, so the Map.of below never sees a null workspaceId.
        UUID workspaceId = workspaceResolver.resolve(recording);
        if (!canEdit(workspaceId, currentUser)) return forbidden();
        // The service returns a count of speakers remembered, which is reported as "guests".
        int remembered = speakerGuestService.rememberSpeakers(recording, workspaceId);
        return ResponseEntity.ok(java.util.Map.of(
                "success", true, "workspaceId", workspaceId, "guests", remembered));
    }

    /** Reconciles the workspace's guests and reports how many were retired. */
    @PostMapping("/reconcile")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> reconcile(@RequestParam UUID workspaceId,
                                       @CurrentUser UserPrincipal currentUser) {
        // Unlike the guest-level endpoints, availability is reported before the EDIT check, so a
        // caller without rights sees 501 when the service is absent.
        if (speakerGuestService == null) return ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED)
                .body(new ApiErrorResponse(false, "Reconciling guests is not available", "ERR_UNAVAILABLE"));
        if (!canEdit(workspaceId, currentUser)) return forbidden();
        // The number retired comes straight from the service for this workspace.
        return ResponseEntity.ok(java.util.Map.of(
                "success", true, "workspaceId", workspaceId,
                "retired", speakerGuestService.reconcileWorkspace(workspaceId)));
    }

    private static java.util.Map<String, Object> toJson(com.eldanix.model.MeetingGuest guest,
                                                        List<com.eldanix.model.MeetingGuestAppearance> appearances,
                                                        List<MeetingSpeakerGuestService.RoomCandidate> room) {
        // A LinkedHashMap keeps field order stable in the JSON and accepts null values, which
        // Map.of would reject for fields such as personId.
        java.util.Map<String, Object> json = new java.util.LinkedHashMap<>();
        json.put("id", guest.getId());
        json.put("name", guest.getDisplayName());
        // Only whether an invite email exists is exposed, not the address itself.
        json.put("invited", guest.getInvitedEmail() != null);
        // String.valueOf sends the recording id as text, so a null id appears as the string
        // "null".
        json.put("recordingId", String.valueOf(guest.getRecordingId()));
        json.put("origin", guest.getOrigin());
        // Participants offered as who this guest might be.
        json.put("roomCandidates", room.stream().map(candidate -> {
            java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("userId", candidate.userId());
            row.put("name", candidate.displayName());
            return row;
        }).toList());
        json.put("personId", guest.getPersonId());
        json.put("speakerKey", guest.getSpeakerKey());
        json.put("sourceAttachmentId", guest.getSourceAttachmentId());
        // The three counters go through value(), so a null counter is sent as 0.
        json.put("spokenMs", value(guest.getSpokenMs()));
        json.put("segmentCount", value(guest.getSegmentCount()));
        json.put("meetingCount", value(guest.getMeetingCount()));
        // Appearances are ordered by spoken time, longest first.
        json.put("appearances", appearances.stream()
                .sorted(java.util.Comparator.comparingLong(
                        com.eldanix.model.MeetingGuestAppearance::getSpokenMs).reversed())
                .map(appearance -> {
                    java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
                    row.put("recordingId", appearance.getRecordingId());
                    row.put("videoId", appearance.getVideoId());
                    row.put("sourceAttachmentId", appearance.getSourceAttachmentId());
                    row.put("speakerKey", appearance.getSpeakerKey());
                    row.put("spokenMs", appearance.getSpokenMs());
                    row.put("segmentCount", appearance.getSegmentCount());
                    row.put("turnCount", appearance.getTurnCount());
                    row.put("firstMs", appearance.getFirstMs());
                    row.put("lastMs", appearance.getLastMs());
                    return row;
                }).toList());
        return json;
    }

    /**
     * Null-to-zero helpers used in sorting, de-duplication and JSON, so missing counters behave as
     * 0 everywhere.
     */
    private static long value(Long value) {
        return value == null ? 0L : value;
    }

    private static int value(Integer value) {
        return value == null ? 0 : value;
    }

    /** Records the email address a guest was invited under. */
    @PostMapping("/{guestId}/email")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> setEmail(@PathVariable UUID guestId,
                                      @RequestBody java.util.Map<String, String> body,
                                      @CurrentUser UserPrincipal currentUser) {
        com.eldanix.model.MeetingGuest guest = guestRepository.findById(guestId).orElse(null);
        if (guest == null) return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Guest not found", "ERR_NOT_FOUND"));
        // Recording an email needs EDIT on the guest's stored workspace.
        if (!canEdit(guest.getWorkspaceId(), currentUser)) return forbidden();

        String email = body == null ? null : body.get("email");
        // Only the presence of "@" is checked; no other email format rule is applied here.
        if (email == null || !email.contains("@") || email.isBlank()) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "An email address is required", "ERR_VALIDATION"));
        }
        // The service's empty result means the guest could not be found at save time and becomes
        // 404; the success body is a flat map rather than the toJson shape.
        return guestService.invited(guestId, email, null)
                .<ResponseEntity<?>>map(saved -> {
                    java.util.Map<String, Object> json = new java.util.LinkedHashMap<>();
                    json.put("success", true);
                    json.put("guestId", saved.getId());
                    json.put("name", saved.getDisplayName());
                    json.put("email", saved.getInvitedEmail());
                    return ResponseEntity.ok(json);
                })
                .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Guest not found", "ERR_NOT_FOUND")));
    }

    /**
     * A missing user or workspace is refused without asking the access manager. VIEW guards the
     * list; the naming, email, linking, scan and reconcile endpoints need EDIT (canEdit).
     */
    private boolean canSee(UUID workspaceId, UserPrincipal currentUser) {
        // Short-circuiting returns false before the access manager is called when the user or
        // workspace is null.
        return currentUser != null && workspaceId != null
                && accessManager.hasPermission(currentUser.getId().toString(),
                        workspaceId,
                        AccessRight.VIEW);
    }

    /**
     * Same shape as canSee but demands EDIT; scan relies on its false for a null workspace.
     */
    private boolean canEdit(UUID workspaceId, UserPrincipal currentUser) {
        return currentUser != null && workspaceId != null
                && accessManager.hasPermission(currentUser.getId().toString(),
                        workspaceId,
                        AccessRight.EDIT);
    }

    /**
     * One shared 403 body for every refusal, giving no reason why access was denied.
     */
    private static ResponseEntity<ApiErrorResponse> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
    }
}
