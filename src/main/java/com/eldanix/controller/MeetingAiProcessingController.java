/*
 * Reads and toggles, for one non-deleted LiveKit room, whether its recording is to be processed by
 * AI. Both handlers resolve the room the same way and return one 404 both when the room is missing
 * and when the caller may not access it. They then pass the room and the caller's id to
 * MeetingAiProcessingService and flatten the returned View into an ordered map through asDto. The
 * toggle answers 409 with the current state whenever the service returns no view.
 */
package com.eldanix.controller;

import com.eldanix.model.LiveKitRoom;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.MeetingAiProcessingService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Состояние и выключатель обработки записи ИИ для контура livekit. */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/rooms/{roomId}/ai-processing")
@RequiredArgsConstructor
public class MeetingAiProcessingController {
    /**
     * Keeps the per-room state and decides whether a change is still allowed; this controller only
     * checks the caller and the room.
     */
    private final MeetingAiProcessingService aiProcessingService;
    private final LiveKitRoomRepository roomRepository;
    private final LiveKitService liveKitService;

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Обрабатывать ли запись этого разговора ИИ")
    public ResponseEntity<?> state(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        // A missing principal gets a bare 401 with no body.
        if (currentUser == null) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        // A room flagged as deleted is treated exactly like an unknown id.
        LiveKitRoom room = roomRepository.findById(roomId).filter(r -> !r.isDeleted()).orElse(null);
        // Missing rooms and rooms the caller cannot access share one 404, so the response does not
        // reveal whether the room id exists.
        if (room == null || !liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        return ResponseEntity.ok(asDto(aiProcessingService.state(room, currentUser.getId())));
    }

    @PatchMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Включить или выключить обработку записи ИИ",
            description = "Меняется до тех пор, пока обработка не началась. После — запрет: работа уже идёт.")
    public ResponseEntity<?> set(@PathVariable UUID roomId, @RequestBody Map<String, Boolean> body,
                                  @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        LiveKitRoom room = roomRepository.findById(roomId).filter(r -> !r.isDeleted()).orElse(null);
        if (room == null || !liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        // Expects a body such as {"enabled": false}; a null body, an absent key and an explicit
        // null all lead to the 400 below.
        Boolean enabled = body == null ? null : body.get("enabled");
        if (enabled == null) {
            return ResponseEntity.badRequest().body(Map.of(
                    "code", "ERR_ENABLED_REQUIRED",
                    "message", "Не сказано, включать или нет"));
        }
        // The service signals a refused change by returning null rather than by throwing.
        MeetingAiProcessingService.View view = aiProcessingService.setEnabled(room, currentUser.getId(), enabled);
        if (view == null) {
            // The 409 carries a freshly read state, so the client gets canChange and lockedReason
            // along with the refusal.
            return ResponseEntity.status(HttpStatus.CONFLICT).body(asDto(aiProcessingService.state(room, currentUser.getId())));
        }
        return ResponseEntity.ok(asDto(view));
    }

    /**
     * Uses a LinkedHashMap because changedBy, changedAt and lockedReason may be null, which Map.of
     * rejects; it also keeps the JSON keys in insertion order.
     */
    private static Map<String, Object> asDto(MeetingAiProcessingService.View view) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("enabled", view.enabled());
        dto.put("canChange", view.canChange());
        // The id goes out as its string form, and an absent author stays null.
        dto.put("changedBy", view.changedBy() == null ? null : view.changedBy().toString());
        dto.put("changedAt", view.changedAt());
        dto.put("lockedReason", view.lockedReason());
        return dto;
    }
}
