/*
 * Serves call cards for the sessions of one chat, and recording counts for sessions across chats,
 * reading from LiveKitService and TalksCallInfoService. Both endpoints first check that LiveKit is
 * configured, then parse the session ids and load all the sessions in one lookup. They skip
 * sessions that do not belong to a room the user can access, or that have no start time. Each card
 * mixes the current or past participants with the duration and recording count. The recordings
 * endpoint keeps one access result per room while it works.
 */
package com.eldanix.talks;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.LiveKitCallSession;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Call cards of a chat and the bulk recordings count for the call log badge,
 * both based on {@link TalksCallInfoService}.
 *
 * Call sessions are never created here — only read. Authz: `canAccessRoom`;
 * an inaccessible or unknown room gives a uniform 404. `LIVEKIT_DISABLED` is
 * checked before anything else.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: call cards and recordings count")
public class TalksCallsController {

    /**
     * Limit on distinct valid session ids after parsing, for both endpoints. 51 distinct ids give
     * TOO_MANY_SESSIONS, but 60 values that hold only 50 distinct ids pass.
     */
    static final int MAX_SESSIONS = 50;
    /**
     * Most user ids shown on one card.
     */
    static final int FACES = 4;

    private final LiveKitService liveKitService;
    private final TalksCallInfoService callInfo;
    private final ExternalConfig config;

    public TalksCallsController(LiveKitService liveKitService, TalksCallInfoService callInfo,
                                ExternalConfig config) {
        this.liveKitService = liveKitService;
        this.callInfo = callInfo;
        this.config = config;
    }

    /**
     * Call cards of one chat for up to 50 {@code sessionIds}. Foreign-room or
     * unknown sessions are silently skipped.
     */
    @GetMapping("/{roomId}/calls")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Call cards of a chat: duration, participants and recordings per session")
    public ResponseEntity<Object> calls(@PathVariable UUID roomId,
                                        @RequestParam(value = "sessionIds", required = false) List<String> sessionIdsParam,
                                        @CurrentUser UserPrincipal currentUser) {
        // Checked first, so callers get 503 even for rooms that do not exist.
        if (!config.isLivekitConfigured()) return disabled();
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        // A deleted room, an unknown room and a room the user cannot access all get the same 404,
        // so the answer does not show whether the room exists.
        if (room.isEmpty() || room.get().isDeleted()) return notFound();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room.get())) return notFound();

        Set<UUID> ids = parseIds(sessionIdsParam);
        if (ids.size() > MAX_SESSIONS) return tooMany();
        // With no ids, the lookup is skipped and the answer is {"items":[]}.
        Map<UUID, LiveKitCallSession> sessions = ids.isEmpty()
                ? Map.of() : liveKitService.findCallSessionsByIds(ids);
        long now = System.currentTimeMillis();
        List<Map<String, Object>> items = new ArrayList<>();
        for (UUID id : ids) {
            LiveKitCallSession s = sessions.get(id);
            // Sessions from another room or with no start time are left out without an error.
            // Cards follow the order the ids were requested in.
            if (s == null || !Objects.equals(s.getRoomId(), roomId) || s.getStartedAt() == null) continue;
            items.add(cardDto(s, now));
        }
        return ResponseEntity.ok(Map.of("items", items));
    }

    /**
     * Recordings count for up to 50 {@code sessionIds} across rooms; sessions
     * of rooms the user cannot access (or deleted rooms) are skipped.
     */
    @GetMapping("/calls/recordings-count")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "How many recordings each call session has, for the call log badge")
    public ResponseEntity<Object> recordingsCount(@RequestParam(value = "sessionIds", required = false) List<String> sessionIdsParam,
                                                  @CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) return disabled();
        Set<UUID> ids = parseIds(sessionIdsParam);
        if (ids.size() > MAX_SESSIONS) return tooMany();
        Map<UUID, LiveKitCallSession> sessions = ids.isEmpty()
                ? Map.of() : liveKitService.findCallSessionsByIds(ids);
        // Access is resolved once per room.
        Map<UUID, Boolean> access = new HashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        for (UUID id : ids) {
            LiveKitCallSession s = sessions.get(id);
            if (s == null || s.getRoomId() == null || s.getStartedAt() == null) continue;
            // Each room is looked up and checked only once. For example, 50 sessions in 2 rooms
            // cause 2 room lookups, not 50.
            boolean ok = access.computeIfAbsent(s.getRoomId(),
                    rid -> liveKitService.findRoomById(rid).filter(r -> !r.isDeleted())
                            .map(r -> liveKitService.canAccessRoom(currentUser.getId(), r)).orElse(false));
            if (!ok) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("sessionId", id.toString());
            // One count query runs per session that passes the check.
            row.put("count", callInfo.recordingCount(s.getRoomId(), s.getStartedAt(), s.getEndedAt()));
            items.add(row);
        }
        return ResponseEntity.ok(Map.of("items", items));
    }

    /** Call-card DTO of one session: an ongoing session shows the people
     *  in the call right now (latest JOINED/LEFT per identity), a finished
     *  one the distinct identities that joined. */
    Map<String, Object> cardDto(LiveKitCallSession s, long now) {
        boolean ongoing = s.getEndedAt() == null;
        // Always fetched, even for an ongoing call, because totalParticipantCount always comes
        // from it.
        List<TalksCallInfoService.InCall> ever = callInfo.everJoined(s.getRoomId(), s.getStartedAt(), s.getEndedAt());
        List<TalksCallInfoService.InCall> faces = ongoing
                ? callInfo.inCallNow(s.getRoomId(), s.getStartedAt())
                : ever;
        List<String> faceIds = new ArrayList<>();
        for (TalksCallInfoService.InCall p : faces) {
            // Takes at most FACES ids in query order. Participants with no user id are skipped and
            // do not use up a slot.
            if (p.userId() != null && faceIds.size() < FACES) faceIds.add(p.userId().toString());
        }
        long end = ongoing ? now : s.getEndedAt().getTime();
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("sessionId", s.getId().toString());
        dto.put("ongoing", ongoing);
        dto.put("startedAt", s.getStartedAt());
        dto.put("endedAt", s.getEndedAt());
        // Integer division rounds down. For example, 90,900 ms gives 90. The max keeps a start
        // time later than now at 0.
        dto.put("durationSec", Math.max(0L, (end - s.getStartedAt().getTime()) / 1000));
        // For an ongoing call, counts the people in the call now. For a finished call, counts
        // everyone who joined.
        dto.put("participantCount", ongoing ? faces.size() : ever.size());
        dto.put("totalParticipantCount", ever.size());
        dto.put("participantIds", faceIds);
        dto.put("recordingCount", callInfo.recordingCount(s.getRoomId(), s.getStartedAt(), s.getEndedAt()));
        return dto;
    }

    /** Parses a repeatable `sessionIds` query param (each value may be
     *  comma-separated) into a set of UUIDs; invalid entries are skipped. */
    static Set<UUID> parseIds(List<String> raw) {
        Set<UUID> out = new LinkedHashSet<>();
        if (raw == null) return out;
        for (String chunk : raw) {
            if (chunk == null) continue;
            // Accepts both repeated params and comma lists, so "a,b" and "a","b" give the same
            // set. Duplicates merge, and bad entries are skipped.
            for (String part : chunk.split(",")) {
                try {
                    if (!part.isBlank()) out.add(UUID.fromString(part.trim()));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return out;
    }

    private static ResponseEntity<Object> tooMany() {
        return ResponseEntity.badRequest().body(new ApiErrorResponse(
                false, "Too many sessions", "TOO_MANY_SESSIONS"));
    }

    /**
     * Answers 503 with LIVEKIT_DISABLED, which both endpoints return when LiveKit is not
     * configured.
     */
    private static ResponseEntity<Object> disabled() {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));
    }

    private static ResponseEntity<Object> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
    }
}
