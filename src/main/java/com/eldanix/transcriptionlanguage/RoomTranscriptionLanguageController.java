/*
 * Serves reading and setting of a room's transcription language. Both handlers look the room up,
 * treat deleted rooms as missing, and give the same not-found answer unless the caller moderates
 * the room or is in its call. PUT also requires moderation. It then either deletes the stored row
 * when the language is blank or absent, or checks the code with
 * RoomTranscriptionLanguage.normalize and saves a row keyed by room id that records the caller and
 * the time. Every successful answer is built by body after any write, so it shows the room id, the
 * stored language or null, and whether the caller may change it.
 */
package com.eldanix.transcriptionlanguage;

import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Read and choose a meeting's transcription language.
 *
 * Participants may read it; only those who may moderate the room may change it.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/rooms")
@PreAuthorize("isAuthenticated()")
@RequiredArgsConstructor
public class RoomTranscriptionLanguageController {

    private final RoomTranscriptionLanguageRepository languages;
    private final LiveKitService liveKitService;

    @GetMapping("/{roomId}/transcription-language")
    @Operation(summary = "Transcription language of a room's recordings")
    public ResponseEntity<Object> get(
            @PathVariable UUID roomId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal me) {

        // An empty Optional here covers both an unknown id and a deleted room, and both end in the
        // same 404.
        var room = room(roomId);
        if (room.isEmpty() || !participant(me.getId(), room.get()))
            return notFound();

        return ResponseEntity.ok(body(room.get(), me.getId()));
    }

    /**
     * An empty or absent body removes the room's chosen language.
     */
    @PutMapping("/{roomId}/transcription-language")
    @Operation(summary = "Choose the transcription language of a room's recordings")
    public ResponseEntity<Object> put(
            @PathVariable UUID roomId,
            @RequestBody(required = false) LanguageRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal me) {

        var room = room(roomId);
        if (room.isEmpty() || !participant(me.getId(), room.get()))
            return notFound();

        // This runs after the participant test, so a caller outside the room gets 404 rather than
        // 403.
        if (!liveKitService.canModerateRoom(me.getId(), room.get())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false,
                            "Only the meeting organizer can choose the language",
                            "ERR_TRANSCRIPTION_LANGUAGE_HOST_ONLY"));
        }

        // A missing body, a null field, or a whitespace-only value such as "  " all count as no
        // language.
        String raw = request == null ? null : request.language();
        if (raw == null || raw.isBlank()) {
            // No language given: drop the stored choice, if any.
            if (languages.existsById(roomId))
                languages.deleteById(roomId);
            return ResponseEntity.ok(body(room.get(), me.getId()));
        }

        // For example, " EN " becomes "en", while "eng" or "e1" fail the two-letter shape and get
        // 400.
        var normalized = RoomTranscriptionLanguage.normalize(raw);
        if (normalized.isEmpty()) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false,
                            "language must be an ISO 639-1 code such as ru or en",
                            "ERR_TRANSCRIPTION_LANGUAGE_INVALID"));
        }
        // The room id is the key, so this replaces any earlier choice, and setBy and setAt
        // describe the latest change.
        languages.save(new RoomTranscriptionLanguage(roomId, normalized.get(), me.getId(), new Date()));
        return ResponseEntity.ok(body(room.get(), me.getId()));
    }

    /** Deleted rooms count as missing. */
    private java.util.Optional<LiveKitRoom> room(UUID roomId) {
        // A deleted room is filtered out here, so every caller of room treats it as absent.
        return liveKitService.findRoomById(roomId).filter(r -> !r.isDeleted());
    }

    /**
     * Moderators of the room and participants of its call.
     */
    private boolean participant(UUID userId, LiveKitRoom room) {
        return liveKitService.canModerateRoom(userId, room)
                || liveKitService.isCallParticipant(userId, room);
    }

    /**
     * {@code canChange} uses the same check the PUT enforces, {@code liveKitService.canModerateRoom}.
     */
    private Map<String, Object> body(LiveKitRoom room, UUID userId) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("roomId", room.getId().toString());
        // The language is read after any write, so the response shows what is stored, or null when
        // no row exists.
        dto.put("language", languages.findById(room.getId())
                .map(RoomTranscriptionLanguage::getLanguage)
                .orElse(null));
        dto.put("canChange", liveKitService.canModerateRoom(userId, room));
        return dto;
    }

    /** One not-found for every case, so the endpoint does not say whether a room exists. */
    private static ResponseEntity<Object> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
    }

    /**
     * Expected JSON body shape, for example {"language": "ru"}.
     */
    public record LanguageRequest(String language) {}
}
