/*
 * Serves recording notices and acknowledgments to three kinds of caller. Invite-link visitors may
 * be anonymous and are rate limited per client IP and per action. Signed-in room participants are
 * checked through participantRoom, and moderators can list who acknowledged a recording. Each
 * route first resolves the room, and a missing or unavailable room mostly answers 404
 * ROOM_NOT_FOUND. Notice, acknowledgment and listing logic is delegated to
 * MeetingRecordingConsentService, and responses are built as ordered maps.
 */
package com.eldanix.recordingconsent;

import com.eldanix.config.RateLimiter;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Уведомление о записи встречи и подтверждения участников. На профиле desktop
 * контроллер не поднимается.
 */
@Profile("!desktop")
@RestController
@RequiredArgsConstructor
public class MeetingRecordingConsentController {

    private final MeetingRecordingConsentService consents;
    private final LiveKitService liveKitService;
    private final RateLimiter rateLimiter;

    // === Участник по ссылке-приглашению (анонимно разрешено) ===

    @GetMapping("/v1/livekit/invites/{slug}/recording-notice")
    @Operation(summary = "Is the meeting behind an invite link being recorded (auth optional)")
    public ResponseEntity<Object> inviteNotice(
            @PathVariable String slug,
            @RequestParam(required = false) String guestKey,
            @AuthenticationPrincipal UserPrincipal currentUser,
            HttpServletRequest request) {
        // The limiter key is lk:recording-notice: plus the client IP, so notice and ack requests
        // use separate buckets.
        if (limited("notice", request)) return tooMany();

        Optional<LiveKitRoom> room = consents.inviteRoom(slug);
        // An unresolved slug answers 200 with recording false and acknowledged false, the same
        // body as a room that is not being recorded.
        if (room.isEmpty()) {
            return ResponseEntity.ok(noticeBody(null));
        }
        // An anonymous caller passes a null user id, and guestKey may also be null.
        return ResponseEntity.ok(noticeBody(
                consents.notice(room.get(), userId(currentUser), guestKey)));
    }

    @PostMapping("/v1/livekit/invites/{slug}/recording-ack")
    @Operation(summary = "Acknowledge that the meeting is being recorded (auth optional)")
    public ResponseEntity<Object> inviteAck(
            @PathVariable String slug,
            @RequestBody(required = false) AckRequest body,
            @AuthenticationPrincipal UserPrincipal currentUser,
            HttpServletRequest request) {
        if (limited("ack", request)) return tooMany();

        Optional<LiveKitRoom> room = consents.inviteRoom(slug);
        // Unlike the notice, acknowledging through an unresolved slug answers 404.
        if (room.isEmpty()) return notFound();
        return ack(room.get(), userId(currentUser), body, request);
    }

    // === Залогиненный участник по actual room ===

    @GetMapping("/v1/livekit/rooms/{roomId}/recording-notice")
    @Operation(summary = "Is the room being recorded, and did I acknowledge it")
    public ResponseEntity<Object> roomNotice(
            @PathVariable UUID roomId,
            @Parameter(hidden = true) @AuthenticationPrincipal UserPrincipal currentUser) {
        // participantRoom is empty for a null principal, so the getId call below is reached only
        // for signed-in participants.
        Optional<LiveKitRoom> room = participantRoom(roomId, currentUser);
        if (room.isEmpty()) return notFound();
        return ResponseEntity.ok(noticeBody(
                consents.notice(room.get(), currentUser.getId(), null)));
    }

    @PostMapping("/v1/livekit/rooms/{roomId}/recording-ack")
    @Operation(summary = "Acknowledge that the room is being recorded")
    public ResponseEntity<Object> roomAck(
            @PathVariable UUID roomId,
            @Parameter(hidden = true) @AuthenticationPrincipal UserPrincipal currentUser,
            HttpServletRequest request) {
        Optional<LiveKitRoom> room = participantRoom(roomId, currentUser);
        if (room.isEmpty()) return notFound();
        // This route takes no body, so guestKey and displayName are null; the non-null user id
        // satisfies the guest-key check in ack.
        return ack(room.get(), currentUser.getId(), null, request);
    }

    // === Организатор ===

    @GetMapping("/v1/livekit/rooms/{roomId}/recordings/{recordingId}/acks")
    @Operation(summary = "Who acknowledged a recording — for the organizer")
    public ResponseEntity<Object> acks(
            @PathVariable UUID roomId,
            @PathVariable UUID recordingId,
            @Parameter(hidden = true) @AuthenticationPrincipal UserPrincipal currentUser) {
        // A missing login answers 404 rather than 401, matching the response for an unknown room.
        if (currentUser == null) return notFound();
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId)
                .filter(r -> !r.isDeleted());
        // Deleted rooms and callers who cannot moderate get the same 404, so the response does not
        // reveal whether the room exists.
        if (room.isEmpty() || !liveKitService.canModerateRoom(currentUser.getId(), room.get())) {
            return notFound();
        }

        // Сверяем, что запись из этой комнаты, — иначе по чужому recordingId можно
        // было бы получить подтверждения чужой встречи.
        Optional<LiveKitRecording> recording = liveKitService.listRecordings(roomId).stream()
                .filter(r -> recordingId.equals(r.getId()))
                .findFirst();
        if (recording.isEmpty()) return notFound();

        // Only the user id, a guest flag, the display name and the time are returned. Guest key,
        // IP and user agent stay out of the response.
        List<Map<String, Object>> rows = consents.acksOf(recordingId).stream()
                .map(a -> {
                    Map<String, Object> dto = new LinkedHashMap<>();
                    dto.put("userId", a.getUserId() == null ? null : a.getUserId().toString());
                    dto.put("guest", a.getUserId() == null);
                    dto.put("displayName", a.getDisplayName());
                    dto.put("acknowledgedAt", a.getAcknowledgedAt());
                    return dto;
                })
                .toList();
        return ResponseEntity.ok(rows);
    }

    // ── helpers ──

    private ResponseEntity<Object> ack(
            LiveKitRoom room,
            UUID userId,
            AckRequest body,
            HttpServletRequest request) {
        // The body is optional, and a missing body acts as one with both fields null.
        String guestKey = body == null ? null : body.guestKey();
        String displayName = body == null ? null : body.displayName();

        // A signed-in caller needs no guest key. An anonymous caller without a non-blank guestKey
        // gets 400 ERR_GUEST_KEY_REQUIRED.
        if (userId == null && (guestKey == null || guestKey.isBlank())) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(
                    false, "guestKey is required", "ERR_GUEST_KEY_REQUIRED"));
        }

        Optional<MeetingRecordingAck> saved =
                consents.acknowledge(room, userId, guestKey, displayName, request);

        // An empty result still answers 200, with acknowledged false and recordingId null.
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("acknowledged", saved.isPresent());
        dto.put("recordingId", saved.map(a -> a.getRecordingId().toString()).orElse(null));
        return ResponseEntity.ok(dto);
    }

    // Участник, а не любой пользователь: иначе залогиненный посторонний
    // подтверждал бы согласие на чужой встрече.
    private Optional<LiveKitRoom> participantRoom(UUID roomId, UserPrincipal currentUser) {
        // An empty result here makes both room routes answer 404.
        if (currentUser == null) return Optional.empty();
        return liveKitService.findRoomById(roomId)
                .filter(r -> !r.isDeleted())
                .filter(r -> liveKitService.isCallParticipant(currentUser.getId(), r));
    }

    private static Map<String, Object> noticeBody(MeetingRecordingConsentService.Notice notice) {
        Map<String, Object> dto = new LinkedHashMap<>();
        // The recordingId and startedAt fields appear only while recording. For example, a null
        // notice yields just recording false and acknowledged false.
        boolean recording = notice != null && notice.recording();
        dto.put("recording", recording);
        if (recording) {
            dto.put("recordingId", notice.recordingId().toString());
            dto.put("startedAt", notice.startedAt());
        }
        dto.put("acknowledged", notice != null && notice.acknowledged());
        return dto;
    }

    // Лимит по IP клиента, отдельно для каждого вида запроса.
    private boolean limited(String what, HttpServletRequest request) {
        return rateLimiter.isRateLimited(
                "lk:recording-" + what + ":" + rateLimiter.getClientIp(request));
    }

    /**
     * Null for anonymous invite callers, which sends the service down the guest-key path.
     */
    private static UUID userId(UserPrincipal currentUser) {
        return currentUser == null ? null : currentUser.getId();
    }

    private static ResponseEntity<Object> tooMany() {
        return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(
                new ApiErrorResponse(false, "Rate limit exceeded", "ERR_RATE_LIMIT"));
    }

    private static ResponseEntity<Object> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
    }

    /**
     * Both fields are optional. guestKey identifies an anonymous caller, and displayName is passed
     * to the service as given.
     */
    public record AckRequest(String guestKey, String displayName) {}
}
