/*
 * Serves a per-video question-and-answer conversation under /v1/videos/{videoId}/chat, with
 * handlers to read the history, ask a new question and clear the conversation. Each handler runs
 * the same guard in the same order: 401 when no principal is resolved, then 403 when
 * canViewVideoAsset refuses the caller, and only then a call into MeetingChatService with both the
 * video id and the caller's id. Stored messages are flattened into ordered maps by asDto, while
 * ask builds its own map from the service's Answer.
 */
package com.eldanix.controller;

import com.eldanix.model.meetingchat.MeetingChatMessage;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.VideoStatusService;
import com.eldanix.service.meetingchat.MeetingChatService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Разговор о встрече.
 *
 * <p>Каждый запрос сначала проверяет право просмотра записи через
 * {@code canViewVideoAsset}.
 */
@RestController
@RequestMapping("/v1/videos/{videoId}/chat")
@RequiredArgsConstructor
public class MeetingChatController {

    private final MeetingChatService meetingChatService;
    private final VideoStatusService videoStatusService;

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "История разговора о встрече")
    public ResponseEntity<?> history(@PathVariable UUID videoId,
                                     @CurrentUser UserPrincipal currentUser) {
        // A missing principal answers 401 before the video is looked at, so the access check below
        // always has a caller id.
        if (currentUser == null) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // The service receives the caller's id as well as the video id, so what history returns
        // depends on both.
        List<Map<String, Object>> messages = meetingChatService.history(videoId, currentUser.getId())
                .stream().map(MeetingChatController::asDto).toList();
        // The list is wrapped under a "messages" key rather than returned bare, which gives the
        // response an object shape.
        return ResponseEntity.ok(Map.of("messages", messages));
    }

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Спросить о встрече",
            description = "Отвечает по итогам, темам, решениям, обещаниям и расшифровке этой встречи. "
                    + "Расход идёт под тем же суточным потолком, что и разбор.")
    public ResponseEntity<?> ask(@PathVariable UUID videoId,
                                 @RequestBody Map<String, String> body,
                                 @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        // A null body and a body without a "question" key both give null here, and both end in the
        // same 400 as a blank string.
        String question = body == null ? null : body.get("question");
        if (question == null || question.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of(
                    "code", "ERR_QUESTION_REQUIRED",
                    "message", "Вопрос пустой"));
        }

        // The question is trimmed before it reaches the service, so "  what was decided? " is
        // passed as "what was decided?".
        MeetingChatService.Answer answer =
                meetingChatService.ask(videoId, currentUser.getId(), question.trim());

        // A LinkedHashMap is used because it accepts null values and keeps the keys in insertion
        // order (body, status, citations), whereas Map.of would throw on a null answer field.
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("body", answer.body());
        dto.put("status", answer.status());
        dto.put("citations", answer.citations());
        return ResponseEntity.ok(dto);
    }

    @DeleteMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Очистить разговор")
    public ResponseEntity<?> clear(@PathVariable UUID videoId,
                                   @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // After clearing, the handler answers 204 with no body.
        meetingChatService.clear(videoId, currentUser.getId());
        return ResponseEntity.noContent().build();
    }

    /**
     * Converts one stored message into a response map whose keys keep this order and whose values
     * may be null; the id is sent as its string form.
     */
    private static Map<String, Object> asDto(MeetingChatMessage message) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", message.getId().toString());
        dto.put("role", message.getRole());
        dto.put("body", message.getBody());
        dto.put("citations", message.getCitations());
        dto.put("status", message.getStatus());
        dto.put("createdAt", message.getCreatedAt());
        return dto;
    }
}
