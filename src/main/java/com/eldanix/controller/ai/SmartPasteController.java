/*
 * Handles the editor's smart-paste request: it validates the chat messages, enforces a 1 MiB body
 * limit, checks that AI is switched on and that a user is present, and then reserves credits
 * before anything is streamed. Each early failure, including a credit refusal, becomes a plain
 * JSON response with its own HTTP status. On success the handler returns a StreamingResponseBody
 * that Spring runs after the method returns. That body relays each block from
 * SmartPasteOpenAiStreamService as a Server-Sent Events `data:` frame, ending with `[DONE]`. The
 * same reservation object is settled with the provider's reported usage, or marked failed, and is
 * closed in every path.
 */
package com.eldanix.controller.ai;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.credits.AiRefusalBody;
import com.eldanix.ai.smartpaste.SmartPasteChatMessage;
import com.eldanix.ai.smartpaste.SmartPasteOpenAiStreamService;
import com.eldanix.ai.smartpaste.SmartPasteStreamOutcome;
import com.eldanix.aigate.AiEstimate;
import com.eldanix.aigate.AiPayer;
import com.eldanix.aigate.AiSpend;
import com.eldanix.config.ExternalConfig;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Controller for AI-enhanced "Smart Paste" in the text editor.
 *
 * Streams the AI response via SSE to the frontend.
 */

@Slf4j
@RestController
@RequiredArgsConstructor
public class SmartPasteController {

    public record SmartPasteRequest(List<SmartPasteChatMessage> messages, @JsonAlias("pageId") UUID itemId) {
        /**
         * Convenience constructor for callers that have no item; itemId is left null and is passed
         * to payer.workspaceOfItem as such.
         */
        public SmartPasteRequest(List<SmartPasteChatMessage> messages) {
            this(messages, null);
        }
    }

    /**
     * 1024 * 1024 = 1,048,576 bytes, the ceiling checked both against Content-Length and against
     * the re-serialized payload.
     */
    private static final long MAX_REQUEST_BYTES = 1024 * 1024;
    /**
     * Rough size heuristic: every four characters of message content count as one input token for
     * the credit estimate.
     */
    private static final int CHARS_PER_TOKEN = 4;

    private final SmartPasteOpenAiStreamService streamService;

    private final AiSpend spend;
    private final AiEstimate estimate;
    private final AiPayer payer;

    private final ExternalConfig externalConfig;

    private final ObjectMapper objectMapper;

    /**
     * Optional bean: when it is absent, a 402 body carries only code and message, without the
     * "payers" list.
     */
    @Autowired(required = false)
    private AiRefusalBody refusals;

    @PostMapping({"/smart-paste", "/v1/smart-paste"})
    public ResponseEntity<StreamingResponseBody> smartPaste(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestBody(required = false) SmartPasteRequest payload) {
        // Validation runs first so that every later step can call payload.messages() and
        // payload.itemId() without a null check on payload.
        if (!isValidMessages(payload)) {
            return jsonResponse(HttpStatus.BAD_REQUEST,
                    Map.of("error", "Missing \"messages\" field"));
        }
        // Size is checked after shape validation; a null payload can no longer reach
        // isBodyTooLarge's re-serialization path.
        if (isBodyTooLarge(request, payload)) {
            return jsonResponse(HttpStatus.PAYLOAD_TOO_LARGE,
                    Map.of("error", "Request body exceeds 1MB"));
        }
        if (!externalConfig.isAiEnabled()) {
            return jsonResponse(HttpStatus.FORBIDDEN,
                    new ApiErrorResponse(
                            false, "ИИ выключен администратором", "ERR_AI_DISABLED"));
        }
        // The missing-user check comes after the AI switch, so with AI disabled even an anonymous
        // caller gets 403 rather than 401.
        if (currentUser == null) {
            return jsonResponse(HttpStatus.UNAUTHORIZED,
                    Map.of("error", Map.of("code", "UNAUTHORIZED")));
        }

        // Reserve credits before the SSE starts, against the workspace of the
        // item given by the client. A refusal becomes a 402 JSON body with the
        // refusal extras — not an SSE stream, because the stream has not started.
        UUID userId = currentUser.getId();
        String model = streamService.resolveModel();
        // The estimate uses the resolved model and the token count from inputTokensOf, e.g. 2,000
        // characters of content give an estimate based on 500 input tokens.
        var ctx = new AiSpend.Context(payer.workspaceOfItem(userId, payload.itemId()), userId,
                "SMART_PASTE", model, estimate.editor(model, inputTokensOf(payload.messages())));
        AiSpend.Reservation reservation;
        try {
            // If reserve throws Refused, nothing has been streamed yet, so the refusal can still
            // be sent as a normal 402 JSON response.
            reservation = spend.reserve(ctx);
        } catch (AiSpend.Refused refused) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", refused.code());
            error.put("message", refused.getMessage());
            if (refusals != null) {
                error.put("payers", refusals.payers(ctx.workspaceId()));
            }
            return jsonResponse(HttpStatus.PAYMENT_REQUIRED, Map.of("error", error));
        }

        HttpHeaders headers = buildSseHeaders();
        // The lambda captures the reservation; settling, failing and closing it happen inside
        // streamResponse when Spring writes the body, not in this method.
        StreamingResponseBody responseBody = out -> streamResponse(out, response, payload.messages(), reservation);
        return new ResponseEntity<>(responseBody, headers, HttpStatus.OK);
    }

    private ResponseEntity<StreamingResponseBody> jsonResponse(HttpStatus status, Object payload) {
        // Serialization happens lazily when the body is written, so a serialization error surfaces
        // while writing rather than here.
        StreamingResponseBody body = out -> out.write(objectMapper.writeValueAsBytes(payload));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new ResponseEntity<>(body, headers, status);
    }

    private void streamResponse(OutputStream out, HttpServletResponse response, List<SmartPasteChatMessage> messages,
            AiSpend.Reservation reservation) throws IOException {
        // All frames go through this single UTF-8 writer; each frame flushes both the writer and
        // the servlet buffer so clients see blocks as they arrive.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        try {
            // Each JSON block the service emits is written immediately as its own SSE frame; the
            // returned outcome is only available once the provider stream has finished.
            SmartPasteStreamOutcome outcome = streamService.stream(messages, blockJson ->
                    writeSseData(writer, response, blockJson));
            // Settle to the model and usage the provider reported.
            reservation.settle(outcome.answeredModel(), outcome.usage());
            // A truncated answer still settles normally; the client just gets an extra
            // {"warning":"truncated"} frame before [DONE].
            if (outcome.truncated()) {
                writeSseJson(writer, response, Map.of("warning", "truncated"));
            }
            writeDone(writer, response);
        } catch (Exception ex) {
            // The stream failed after credits were reserved: mark the
            // reservation as failed, then surface the error over SSE.
            log.warn("SmartPaste stream failed: {}", ex.toString());
            // Called before trying to report the error, so the reservation is marked failed even
            // if the client connection is already gone.
            reservation.fail(ex.toString());
            try {
                writeSseJson(writer, response, Map.of("error", safeError(ex)));
                writeDone(writer, response);
            } catch (Exception ignored) {
                /* stream already broken — nothing more to write */
            }
        } finally {
            // Always close the reservation, whatever happened above.
            reservation.close();
            // Final flush errors are swallowed because the client may have disconnected; the
            // reservation has already been closed at this point.
            try {
                writer.flush();
            } catch (IOException ignored) {
            }
        }
    }

    private HttpHeaders buildSseHeaders() {
        HttpHeaders headers = new HttpHeaders();
        // SSE headers: no-cache and keep-alive keep the connection open and uncached, and
        // X-Accel-Buffering: no asks an nginx proxy not to buffer the frames.
        headers.setContentType(MediaType.parseMediaType("text/event-stream"));
        headers.setCacheControl("no-cache");
        headers.add(HttpHeaders.CONNECTION, "keep-alive");
        headers.add("X-Accel-Buffering", "no");
        return headers;
    }

    /**
     * One SSE event: "data: " + payload + a blank line, e.g. writing "[DONE]" sends "data:
     * [DONE]\n\n".
     */
    private void writeSseData(BufferedWriter writer, HttpServletResponse response, String payload) throws IOException {
        writer.write("data: ");
        writer.write(payload);
        writer.write("\n\n");
        writer.flush();
        // Pushes the bytes through the servlet response so each frame reaches the client without
        // waiting for the buffer to fill.
        response.flushBuffer();
    }

    private void writeSseJson(BufferedWriter writer, HttpServletResponse response, Object payload) throws IOException {
        writeSseData(writer, response, objectMapper.writeValueAsString(payload));
    }

    private void writeDone(BufferedWriter writer, HttpServletResponse response) throws IOException {
        writeSseData(writer, response, "[DONE]");
    }

    /**
     * Uses the exception message when it has non-blank text, otherwise the fixed "SmartPaste
     * failed" string.
     */
    private String safeError(Exception ex) {
        String message = ex.getMessage();
        if (message != null && !message.isBlank()) {
            return message;
        }
        return "SmartPaste failed";
    }

    /**
     * Sums content lengths in a long, divides by CHARS_PER_TOKEN with integer division and clamps
     * to Integer.MAX_VALUE; e.g. contents of 10 and 7 characters give 17 / 4 = 4 tokens.
     */
    private static int inputTokensOf(List<SmartPasteChatMessage> messages) {
        long chars = 0;
        for (SmartPasteChatMessage msg : messages) {
            chars += msg.content().length();
        }
        return (int) Math.min(Integer.MAX_VALUE, chars / CHARS_PER_TOKEN);
    }

    /**
     * Valid only when the list is non-empty and every entry is non-null, has a role with
     * non-whitespace text and has non-null content; empty content strings are accepted.
     */
    private boolean isValidMessages(SmartPasteRequest payload) {
        if (payload == null || payload.messages() == null || payload.messages().isEmpty()) {
            return false;
        }
        for (SmartPasteChatMessage msg : payload.messages()) {
            if (msg == null || !hasText(msg.role()) || msg.content() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Content-Length above 1 MiB means too large; a known length at or below it means fine; an
     * unknown length (-1) falls back to measuring the re-serialized payload, and a serialization
     * failure counts as not too large.
     */
    private boolean isBodyTooLarge(HttpServletRequest request, SmartPasteRequest payload) {
        long contentLength = request.getContentLengthLong();
        if (contentLength > MAX_REQUEST_BYTES) {
            return true;
        }
        if (contentLength >= 0) {
            return false;
        }
        try {
            byte[] raw = objectMapper.writeValueAsBytes(payload);
            return raw.length > MAX_REQUEST_BYTES;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True for a non-null value that still has characters after trim(); "   " counts as empty.
     */
    private boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
