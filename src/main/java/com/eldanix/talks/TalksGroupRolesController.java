/*
 * Serves per-chat settings (the threads switch), member role titles, the record of who granted
 * admin, and the role log, for rooms found through LiveKitService. Every endpoint first checks
 * that LiveKit is configured, then loads the room and returns the same 404 when it is missing,
 * deleted or not accessible to the caller, and only after that applies role checks that answer
 * 403. Settings and titles live in their own repositories keyed by room, or by room and user, and
 * a missing row is read as defaults. Admin grants and revokes pass through LiveKitController's
 * role change, and only a 2xx result leads to the title row being updated. Each write builds one
 * map that serves both as the response body and, as a copy, as an event sent to the room's members
 * through TalksEventPublisher.
 */
package com.eldanix.talks;

import com.eldanix.config.ExternalConfig;
import com.eldanix.controller.LiveKitController;
import com.eldanix.model.GroupMember;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.GroupMemberRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Group settings, role titles and "who gave admin".
 *
 * <p>Also the role log ({@link #roleLog}): who gave whom which role, when, with a reason (owner and
 * admins).
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: threads setting, role titles, who granted admin")
public class TalksGroupRolesController {

    /** Event names sent to the room's members. */
    static final String SETTINGS_EVENT = "talks_group_settings";

    /**
     * Sent after a member's title or granter changes, with the same fields as the response body
     * plus roomId.
     */
    static final String TITLE_EVENT = "talks_member_title";

    /** Maximum title length, in code points. */
    static final int MAX_TITLE = 24;

    private final LiveKitService liveKitService;
    /**
     * Admin grants and revokes call its updateGroupMemberRole; its response decides whether the
     * title row is touched at all.
     */
    private final LiveKitController liveKitController;
    /**
     * Rows keyed by room id; a room without a row is reported with threads on and no updater.
     */
    private final TalksGroupSettingsRepository settings;
    /**
     * Rows keyed by room and user, holding the role title, the granter and the grant time; a row
     * may exist for a member with neither title nor granter.
     */
    private final TalksMemberTitleRepository titles;
    private final GroupMemberRepository members;
    private final UserRepository users;
    /**
     * Its toRoom sends an event only to the given room's members.
     */
    private final TalksEventPublisher talksEvents;
    /**
     * Each endpoint checks isLivekitConfigured first and answers 503 when it is false.
     */
    private final ExternalConfig config;

    /** "Who changed a role when" — see {@link TalksRoleLog}. Optional; without it the log is empty. */
    @Autowired(required = false)
    private TalksRoleLogRepository roleLog;

    /** How many entries a role-log response holds, newest first. */
    static final int ROLE_LOG_LIMIT = 50;

    /**
     * roleLog is not a constructor argument; it is field-injected when present and stays null
     * otherwise.
     */
    public TalksGroupRolesController(
        LiveKitService liveKitService,
        LiveKitController liveKitController,
        TalksGroupSettingsRepository settings,
        TalksMemberTitleRepository titles,
        GroupMemberRepository members,
        UserRepository users,
        TalksEventPublisher talksEvents,
        ExternalConfig config
    ) {
        this.liveKitService = liveKitService;
        this.liveKitController = liveKitController;
        this.settings = settings;
        this.titles = titles;
        this.members = members;
        this.users = users;
        this.talksEvents = talksEvents;
        this.config = config;
    }

    // -------------------------------------------------------------------------------------
    //  Settings
    // -------------------------------------------------------------------------------------

    @GetMapping("/{roomId}/settings")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Chat settings shown by the web (threads on/off); not enforced by v1")
    public ResponseEntity<Object> getSettings(
        @PathVariable UUID roomId,
        @CurrentUser UserPrincipal currentUser
    ) {
        if (!config.isLivekitConfigured()) return disabled();
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        UUID me = currentUser.getId();
        // Missing, deleted and inaccessible rooms all get the same 404, so the answer does not
        // reveal which case applies.
        if (room.isEmpty() || room.get().isDeleted() || !liveKitService.canAccessRoom(me, room.get())) {
            return notFound();
        }
        // findById may be empty; null makes settingsDto report the defaults.
        Map<String, Object> out = settingsDto(roomId, settings.findById(roomId).orElse(null));
        // `canEdit` lets the client show the section read-only; the PATCH checks it again
        out.put("canEdit", canEditSettings(me, room.get()));
        return ResponseEntity.ok(out);
    }

    @PatchMapping("/{roomId}/settings")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Change chat settings (threads on/off): group admins, either side of a DM")
    public ResponseEntity<Object> patchSettings(
        @PathVariable UUID roomId,
        @RequestBody(required = false) Map<String, Object> body,
        @CurrentUser UserPrincipal currentUser
    ) {
        if (!config.isLivekitConfigured()) return disabled();
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        UUID me = currentUser.getId();
        if (room.isEmpty() || room.get().isDeleted() || !liveKitService.canAccessRoom(me, room.get())) {
            return notFound();
        }
        // Checked after the 404 branch, so only someone who can see the room gets a 403 rather
        // than a 404.
        if (!canEditSettings(me, room.get())) return forbidden();

        // The pattern accepts only a JSON boolean: "true" as a string or 1 as a number is rejected
        // with 400, just like a missing key.
        if (body == null || !(body.get("threadsOn") instanceof Boolean threadsOn)) {
            return ResponseEntity
                .badRequest()
                .body(new ApiErrorResponse(false, "threadsOn is required", "ERR_VALIDATION"));
        }

        // The first PATCH on a room creates the row, and threadsOn then overwrites the default.
        TalksGroupSettings row = settings
            .findById(roomId)
            .orElseGet(() ->
                // No row yet: threads default to on
                new TalksGroupSettings(roomId, true, null, null)
            );
        row.setThreadsOn(threadsOn);
        row.setUpdatedBy(me);
        row.setUpdatedAt(new Date());
        // The saved row is also the source of the response and the event below, so they show what
        // was stored.
        settings.save(row);

        // canEdit is added only after the event copy is made, because it describes the caller, and
        // the other members receiving the event may not be allowed to edit.
        Map<String, Object> out = settingsDto(roomId, row);
        // Only the chat's members get the event
        talksEvents.toRoom(SETTINGS_EVENT, room.get(), new LinkedHashMap<>(out));
        // The caller passed canEditSettings above, so this is true for them.
        out.put("canEdit", true);
        return ResponseEntity.ok(out);
    }

    /** Group: moderators. DM and self-chat: anyone with access to the room. */
    boolean canEditSettings(UUID me, LiveKitRoom room) {
        var type = room.getType();
        // In a DM or self-chat, seeing the room is enough to edit; every other type, groups
        // included, needs moderation rights.
        if (type == LiveKitRoomType.DM || type == LiveKitRoomType.SELF) {
            return liveKitService.canAccessRoom(me, room);
        }
        return liveKitService.canModerateRoom(me, room);
    }

    /** A chat with no row still answers `threadsOn: true` — the shape must not wobble. */
    static Map<String, Object> settingsDto(UUID roomId, TalksGroupSettings row) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("roomId", roomId.toString());
        // No row means threads on; with a row the stored flag is used.
        out.put("threadsOn", row == null || row.isThreadsOn());
        // updatedBy is a string or null, so the response keeps the same keys whether or not a row
        // exists.
        out.put("updatedBy", row != null && row.getUpdatedBy() != null ? row.getUpdatedBy().toString() : null);
        out.put("updatedAt", row != null ? row.getUpdatedAt() : null);
        return out;
    }

    // -------------------------------------------------------------------------------------
    //  Titles and who granted what
    // -------------------------------------------------------------------------------------

    @GetMapping("/{roomId}/titles")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Role titles and who granted admin, for the group's current members")
    public ResponseEntity<Object> listTitles(
        @PathVariable UUID roomId,
        @CurrentUser UserPrincipal currentUser
    ) {
        if (!config.isLivekitConfigured()) return disabled();
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        UUID me = currentUser.getId();
        if (room.isEmpty() || room.get().isDeleted() || !liveKitService.canAccessRoom(me, room.get())) {
            return notFound();
        }
        // Only groups have titles
        if (room.get().getType() != LiveKitRoomType.GROUP) {
            // Same key as the group answer, so clients can read items without checking the room
            // type first.
            return ResponseEntity.ok(Map.of("items", List.of()));
        }

        // Current membership: user id to role. Members without a user id are skipped, and any
        // title row whose user is absent from this map is filtered out below.
        Map<UUID, GroupMemberRole> roles = new HashMap<>();
        for (GroupMember m : members.findByRoomId(roomId)) {
            if (m.getUserId() != null) roles.put(m.getUserId(), m.getRole());
        }

        // Keep only the members that are actually in the chat now
        List<TalksMemberTitle> rows = titles
            .findByRoomId(roomId)
            .stream()
            .filter(t -> roles.containsKey(t.getUserId()))
            .toList();

        // Granters are collected only for members above MEMBER, since titleDto hides granter
        // fields for plain members. The LinkedHashSet removes duplicates, so one owner who granted
        // three admins is looked up once.
        Set<UUID> granters = new LinkedHashSet<>();
        for (TalksMemberTitle t : rows) {
            if (t.getGrantedBy() != null && roles.get(t.getUserId()) != GroupMemberRole.MEMBER) {
                granters.add(t.getGrantedBy());
            }
        }
        Map<UUID, String> names = new HashMap<>();
        // Skips the user query when no row needs a granter name.
        if (!granters.isEmpty()) {
            for (User u : users.findAllById(granters)) {
                // A granter missing from the user table leaves grantedByName null in the output.
                if (u != null && u.getId() != null) names.put(u.getId(), u.getName());
            }
        }

        List<Map<String, Object>> items = new ArrayList<>();
        for (TalksMemberTitle t : rows) {
            // Example: a MEMBER row with no title but a leftover grantedBy gives roleTitle null
            // and, because titleDto hides the grant, grantedBy null, so it is dropped below.
            Map<String, Object> d = titleDto(t, roles.get(t.getUserId()), names);
            // Both fields empty means the row holds only `updated_at` — nothing to show
            if (d.get("roleTitle") == null && d.get("grantedBy") == null) continue;
            items.add(d);
        }
        return ResponseEntity.ok(Map.of("items", items));
    }

    /** owner — a title for any member, admin — only for themselves. */
    @PutMapping("/{roomId}/members/{userId}/title")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Set a member's role title (≤24): owner — anyone, admin — self")
    public ResponseEntity<Object> putTitle(
        @PathVariable UUID roomId,
        @PathVariable UUID userId,
        @RequestBody(required = false) Map<String, Object> body,
        @CurrentUser UserPrincipal currentUser
    ) {
        if (!config.isLivekitConfigured()) return disabled();
        UUID me = currentUser.getId();
        // Before the role checks — an outsider must learn nothing about the room the way a 403
        // would let them.
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        // Only groups have titles, so a DM or channel of another type gets the same 404 as a room
        // that does not exist.
        if (room.isEmpty() || room.get().isDeleted() || room.get().getType() != LiveKitRoomType.GROUP
            || !liveKitService.canAccessRoom(me, room.get())) {
            return notFound();
        }

        // A caller who is not a group member has no role, which becomes null and fails both checks
        // below with 403.
        GroupMemberRole myRole = liveKitService.groupMemberRole(me, roomId).orElse(null);
        // Example: an owner may set anyone's title; admin A may set A's own title but gets 403 for
        // B; a member always gets 403.
        boolean allowed = myRole == GroupMemberRole.OWNER || (myRole == GroupMemberRole.ADMIN && me.equals(userId));
        if (!allowed) return forbidden();

        // The target must be a current member; a leftover title row alone does not count.
        Optional<GroupMember> target = members.findByRoomIdAndUserId(roomId, userId);
        if (target.isEmpty()) return notFound();

        // An absent key, null and a blank string all clear the title
        Object raw = body != null ? body.get("roleTitle") : null;
        // A number or object under roleTitle is rejected instead of being converted to text.
        if (raw != null && !(raw instanceof String)) {
            return ResponseEntity
                .badRequest()
                .body(new ApiErrorResponse(false, "roleTitle must be a string", "ERR_VALIDATION"));
        }
        // Strips surrounding whitespace, so "   " becomes empty and is turned into null on the
        // next line, clearing the title.
        String title = raw == null ? null : ((String) raw).strip();
        if (title != null && title.isEmpty()) title = null;
        // Counted in code points, not chars
        if (title != null && title.codePointCount(0, title.length()) > MAX_TITLE) {
            // Example: 24 emoji outside the BMP have length 48 but 24 code points and are
            // accepted; a 25th one gives TITLE_TOO_LONG.
            return ResponseEntity
                .badRequest()
                .body(new ApiErrorResponse(false, "roleTitle is longer than " + MAX_TITLE, "TITLE_TOO_LONG"));
        }

        // Only the title and timestamp change here; grantedBy and grantedAt on an existing row
        // stay as they were.
        TalksMemberTitle row = titles
            .findById(new TalksMemberTitle.Key(roomId, userId))
            .orElseGet(() -> TalksMemberTitle.fresh(roomId, userId));
        row.setRoleTitle(title);
        row.setUpdatedAt(new Date());
        titles.save(row);

        // The target's role was read before the save; it decides whether the granter fields appear
        // in the body and event.
        return announce(room.get(), row, target.get().getRole());
    }

    /**
     * Who gave this member which role, when and on what basis — the answer to "who gave admin".
     * Owner and admins only. A chat with no changes yet answers with an empty list, not an error.
     */
    @GetMapping("/{roomId}/role-log")
    @PreAuthorize("isAuthenticated()")
    @Operation(
        summary = "Role log of a group or channel: who gave whom which role, when (owner and admins)",
        description =
            "Newest first, up to 50 rows. `reason`: MANUAL — the owner changed the role, " +
            "TRANSFER — ownership transfer, HEIR — the owner left and the node picked the heir. " +
            "`actorId` is null when the node itself changed the role."
    )
    public ResponseEntity<Object> roleLog(
        @PathVariable UUID roomId,
        @CurrentUser UserPrincipal currentUser
    ) {
        if (!config.isLivekitConfigured()) return disabled();
        UUID me = currentUser.getId();
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        if (room.isEmpty() || room.get().isDeleted() || room.get().getType() != LiveKitRoomType.GROUP
            || !liveKitService.canAccessRoom(me, room.get())) {
            return notFound();
        }
        // Before the history: the presence of entries is itself information about the room
        GroupMemberRole myRole = liveKitService.groupMemberRole(me, roomId).orElse(null);
        // Only OWNER or ADMIN may read the log; any other role, or none, gets 403.
        if (myRole != GroupMemberRole.OWNER && myRole != GroupMemberRole.ADMIN) return forbidden();

        // Without the repository the log is an empty list, not an error. The page request caps the
        // answer at ROLE_LOG_LIMIT rows, newest first.
        List<TalksRoleLog> rows = roleLog == null
            ? List.of()
            : roleLog.findByRoomIdOrderByCreatedAtDesc(roomId, PageRequest.of(0, ROLE_LOG_LIMIT));

        // Subjects and actors are gathered into one set so all names come from a single
        // findAllById.
        Set<UUID> people = new HashSet<>();
        for (TalksRoleLog r : rows) {
            people.add(r.getUserId());
            if (r.getActorId() != null) people.add(r.getActorId());
        }
        Map<UUID, String> names = new HashMap<>();
        // A user absent from the result leaves userName or actorName null.
        users.findAllById(people).forEach(u -> names.put(u.getId(), u.getName()));

        List<Map<String, Object>> items = new ArrayList<>(rows.size());
        for (TalksRoleLog r : rows) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("userId", r.getUserId().toString());
            d.put("userName", names.get(r.getUserId()));
            // The actor is null when the node changed the role on its own
            d.put("actorId", r.getActorId() != null ? r.getActorId().toString() : null);
            d.put("actorName", r.getActorId() != null ? names.get(r.getActorId()) : null);
            // fromRole, toRole and reason are passed through as stored on the log row.
            d.put("fromRole", r.getFromRole());
            d.put("toRole", r.getToRole());
            d.put("reason", r.getReason());
            d.put("createdAt", r.getCreatedAt());
            items.add(d);
        }
        return ResponseEntity.ok(Map.of("items", items));
    }

    /** {@code "Who gave admin"}: a plain admin grant that remembers the granter. */
    @PostMapping("/{roomId}/admins/{userId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Make a member admin through the existing role change, remembering who did it")
    public ResponseEntity<Object> grantAdmin(
        @PathVariable UUID roomId,
        @PathVariable UUID userId,
        @CurrentUser UserPrincipal currentUser
    ) {
        // All permission checks and the role change itself happen in changeRole's delegate.
        return changeRole(roomId, userId, GroupMemberRole.ADMIN, currentUser);
    }

    @DeleteMapping("/{roomId}/admins/{userId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Remove admin through the existing role change and forget who granted it")
    public ResponseEntity<Object> revokeAdmin(
        @PathVariable UUID roomId,
        @PathVariable UUID userId,
        @CurrentUser UserPrincipal currentUser
    ) {
        // Revoking means setting the role to MEMBER; changeRole then clears the granter fields.
        return changeRole(roomId, userId, GroupMemberRole.MEMBER, currentUser);
    }

    /** Delegates the role change to {@link LiveKitController}, then records who granted admin. */
    private ResponseEntity<Object> changeRole(
        UUID roomId,
        UUID userId,
        GroupMemberRole role,
        UserPrincipal currentUser
    ) {
        if (!config.isLivekitConfigured()) return disabled();
        // Builds the same body shape the role-change endpoint takes from clients, with the role as
        // its enum name.
        Map<String, Object> body = new HashMap<>();
        body.put("role", role.name());
        ResponseEntity<Object> res = liveKitController.updateGroupMemberRole(roomId, userId, body, currentUser);
        // A null or non-2xx answer is returned as is: the title row is left alone and no event is
        // sent.
        if (res == null || !res.getStatusCode().is2xxSuccessful()) return res;

        TalksMemberTitle row = titles
            .findById(new TalksMemberTitle.Key(roomId, userId))
            .orElseGet(() -> TalksMemberTitle.fresh(roomId, userId));
        Date now = new Date();
        // Granting records the caller and the time; a repeat grant overwrites both with the newest
        // caller.
        if (role == GroupMemberRole.ADMIN) {
            row.setGrantedBy(currentUser.getId());
            row.setGrantedAt(now);
        } else {
            // No longer an admin: forget who granted it
            row.setGrantedBy(null);
            row.setGrantedAt(null);
        }
        row.setUpdatedAt(now);
        titles.save(row);

        // The room is reloaded after the change; if it is gone, announce only returns the body and
        // sends no event.
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        return announce(room, row, role);
    }

    /**
     * {@link #titleDto} plus `roomId` — the event payload must say which chat it is about. The event
     * goes to the chat's members only.
     */
    private ResponseEntity<Object> announce(LiveKitRoom room, TalksMemberTitle row, GroupMemberRole role) {
        // The REST body and the event use the same shape; with no room only the body is returned
        Map<UUID, String> names = new HashMap<>();
        // At most one granter, so a single findById suffices; a missing user leaves grantedByName
        // null.
        if (row.getGrantedBy() != null) {
            users.findById(row.getGrantedBy()).ifPresent(u -> names.put(u.getId(), u.getName()));
        }
        Map<String, Object> d = titleDto(row, role, names);
        // roomId goes into the response body too, not only the event, since both share this map.
        d.put("roomId", row.getRoomId().toString());
        if (room != null) {
            // The event gets its own copy of the map, separate from the response body.
            talksEvents.toRoom(TITLE_EVENT, room, new LinkedHashMap<>(d));
        }
        return ResponseEntity.ok(d);
    }

    /** The granter fields are only filled for a role above {@code MEMBER}; the title always is. */
    static Map<String, Object> titleDto(TalksMemberTitle t, GroupMemberRole role, Map<UUID, String> names) {
        // Example: a row with grantedBy set and role ADMIN shows all three granter fields; the
        // same row with role MEMBER or a null role shows them as null, while roleTitle is shown
        // either way.
        boolean granted = t.getGrantedBy() != null && role != null && role != GroupMemberRole.MEMBER;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("userId", t.getUserId().toString());
        d.put("role", role != null ? role.name() : null);
        d.put("roleTitle", t.getRoleTitle());
        d.put("grantedBy", granted ? t.getGrantedBy().toString() : null);
        d.put("grantedByName", granted ? names.get(t.getGrantedBy()) : null);
        d.put("grantedAt", granted ? t.getGrantedAt() : null);
        return d;
    }

    // -------------------------------------------------------------------------------------

    private static ResponseEntity<Object> disabled() {
        // Shared 503 answer for every endpoint when LiveKit is not configured.
        return ResponseEntity
            .status(HttpStatus.SERVICE_UNAVAILABLE)
            .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));
    }

    private static ResponseEntity<Object> notFound() {
        // Used for missing, deleted, inaccessible and wrong-type rooms, and for a target who is
        // not a member.
        return ResponseEntity
            .status(HttpStatus.NOT_FOUND)
            .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
    }

    private static ResponseEntity<Object> forbidden() {
        // Only returned after the room is known to be visible to the caller.
        return ResponseEntity
            .status(HttpStatus.FORBIDDEN)
            .body(new ApiErrorResponse(false, "Forbidden", "FORBIDDEN"));
    }
}
