/*
 * Maps the mama voice endpoints under /v1/cards, active only when layers.cards.enabled is true.
 * The phrase endpoints look up MP3 recordings through MamaPhrases.pick and stream them from the
 * classpath. pickup and answer pass the caller's id and the optional Idempotency-Key to
 * CareCallService, and day-summary validates the date before asking DaySummaryService. Any
 * CareCallService.Refusal thrown from these handlers is turned into a JSON error by refused.
 */
package com.eldanix.carecall;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

// Тонкая обвязка голосовой стороны mama: звонок передаётся в CareCallService, итог дня — в DaySummaryService.
@RestController
@RequestMapping("/v1/cards")
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class CareCallController {

    private final CareCallService calls;
    private final DaySummaryService summaries;

    public CareCallController(CareCallService calls, DaySummaryService summaries) {
        this.calls = calls;
        this.summaries = summaries;
    }

    /**
     * lang defaults to ru and variant is forwarded as given, null when absent, so selection is
     * left to MamaPhrases.pick.
     */
    @GetMapping(value = "/mama/prompt", produces = "audio/mpeg")
    public ResponseEntity<ClassPathResource> prompt(@RequestParam(defaultValue = "ru") String lang,
                                                    @RequestParam(required = false) Integer variant) {
        // Нет записанной фразы — 503.
        return MamaPhrases.pick("ask", lang, variant)
                .map(ClassPathResource::new)
                .map(audio -> ResponseEntity.ok()
                        .contentType(MediaType.valueOf("audio/mpeg")).body(audio))
                .orElseGet(() -> ResponseEntity.status(503).build());
    }

    /**
     * This handler always passes a null variant, so the caller cannot choose a particular thanks
     * recording.
     */
    @GetMapping(value = "/mama/thanks", produces = "audio/mpeg")
    public ResponseEntity<ClassPathResource> thanks(@RequestParam(defaultValue = "ru") String lang) {
        return MamaPhrases.pick("thanks", lang, null)
                .map(ClassPathResource::new)
                .map(audio -> ResponseEntity.ok()
                        .contentType(MediaType.valueOf("audio/mpeg")).body(audio))
                .orElseGet(() -> ResponseEntity.status(503).build());
    }

    /**
     * Returns 204 with no body, and a missing Idempotency-Key header reaches the service as null.
     */
    @PostMapping("/mama/pickup")
    public ResponseEntity<Void> pickup(@CurrentUser UserPrincipal user,
                                       @RequestHeader(value = "Idempotency-Key", required = false)
                                       String idempotencyKey) {
        calls.pickup(user.getId(), idempotencyKey);
        return ResponseEntity.noContent().build();
    }

    /**
     * The returned Answer object is written as the JSON response body, and any IOException from
     * the service propagates out of the handler.
     */
    @PostMapping(value = "/mama/answer", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public CareCallService.Answer answer(@CurrentUser UserPrincipal user,
                                         @RequestPart(value = "audio", required = false) MultipartFile audio,
                                         @RequestParam(value = "text", required = false) String text,
                                         @RequestHeader(value = "Idempotency-Key", required = false)
                                         String idempotencyKey) throws IOException {
        // Ответ приходит записью (audio) или готовым текстом (text).
        return calls.accept(user.getId(), audio, text, idempotencyKey);
    }

    @GetMapping("/day-summary")
    public DaySummaryService.Summary summary(@CurrentUser UserPrincipal user,
                                             @RequestParam String date) throws IOException {
        // Дата строго в формате YYYY-MM-DD, иначе 400.
        LocalDate day;
        try {
            // LocalDate.parse uses the ISO local date format, so a month or day without a leading
            // zero, or any extra time part, raises DateTimeParseException.
            day = LocalDate.parse(date);
        } catch (DateTimeParseException bad) {
            // The parse error is rethrown as a Refusal, so refused below answers 400 with error
            // bad_date and the expected format as text.
            throw new CareCallService.Refusal(HttpStatus.BAD_REQUEST, "bad_date", "YYYY-MM-DD");
        }
        return summaries.get(user.getId(), day);
    }

    /** Отказ сервиса превращается в ответ с его статусом, кодом и текстом. */
    @ExceptionHandler(CareCallService.Refusal.class)
    public ResponseEntity<Map<String, Object>> refused(CareCallService.Refusal refusal) {
        // Only exceptions from this controller's handlers reach here. The body is success false
        // plus the refusal's code and text: an unparsable date, for example, gives status 400 with
        // error bad_date and text YYYY-MM-DD.
        return ResponseEntity.status(refusal.status())
                .body(Map.of("success", false, "error", refusal.code(), "text", refusal.text()));
    }
}
