/*
 * Exposes the grandpa call over REST at /v1/cards/grandpa, active only when the cards layer
 * property is "true". Each endpoint passes the authenticated user's id, plus any request data,
 * straight to GrandpaCallService. A CareCallService.Refusal thrown there is turned into a JSON
 * error response.
 */
package com.eldanix.carecall;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/** Звонок дедушке: вопросы на сегодня, отметка о том, что звонок принят, и ответы голосом или текстом. */
@RestController
@RequestMapping("/v1/cards/grandpa")
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class GrandpaCallController {

    private final GrandpaCallService calls;

    public GrandpaCallController(GrandpaCallService calls) {
        this.calls = calls;
    }

    /** Что сегодня спрашивать. */
    @GetMapping("/prompt")
    public GrandpaCallService.Prompt prompt(@CurrentUser UserPrincipal user) {
        return calls.prompt(user.getId());
    }

    /** Отметка, что звонок принят. */
    @PostMapping("/pickup")
    public ResponseEntity<Void> pickup(@CurrentUser UserPrincipal user) {
        // A successful pickup replies with 204 and no body.
        calls.pickup(user.getId());
        return ResponseEntity.noContent().build();
    }

    /** Ответ на вопрос briefing'а: аудио или текст. */
    @PostMapping(value = "/answer", consumes = "multipart/form-data")
    public GrandpaCallService.Verdict answer(@CurrentUser UserPrincipal user,
                                             @RequestParam("briefingId") UUID briefingId,
                                             @RequestParam("question") int question,
                                             @RequestPart(value = "audio", required = false) MultipartFile audio,
                                             @RequestParam(value = "text", required = false) String text) {
        // The audio part and the text parameter are both optional and are forwarded as received,
        // either of them possibly null. The question is the question number within the briefing
        // given by briefingId.
        return calls.answer(user.getId(), briefingId, question, audio, text);
    }

    @ExceptionHandler(CareCallService.Refusal.class)
    public ResponseEntity<Map<String, Object>> refused(CareCallService.Refusal refusal) {
        // The HTTP status comes from the refusal itself. The body always carries success false,
        // the error code and a human-readable text.
        return ResponseEntity.status(refusal.status())
                .body(Map.of("success", false, "error", refusal.code(), "text", refusal.text()));
    }
}
