/*
 * Exposes the assistant over HTTP to signed-in users through three routes: a config read, a chat
 * turn answered as one JSON body, and the same turn streamed as server-sent events. Each turn
 * first passes the access gate, which finds the workspace. A refusal surfaces as a
 * ResponseStatusException, which is turned into a JSON error. The turn then claims a per-user slot
 * from the turn limiter, and only after that reaches the chat service. In chat the slot is
 * released right after the reply; in the streaming route it is released only when writeStream
 * finishes, so it is held for the whole stream.
 */
package com.eldanix.controller.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.ai.assistant.AssistantAccessGate;
import com.eldanix.ai.assistant.AssistantChatService;
import com.eldanix.ai.assistant.AssistantTurnLimiter;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Чат с помощником через сервер.
 * Клиент говорит OpenAI messages и получает function-calls назад;
 * ключ провайдера остаётся на сервере, а инструменты исполняет клиент.
 *
 * <p>Ходить сюда могут только вошедшие: без {@code currentUser} ответ — 401.
 */
@Slf4j
@RestController
@RequiredArgsConstructor
public class AssistantChatController {

    private final AssistantChatService assistant;
    private final AssistantAccessGate accessGate;
    /**
     * Turn slots: begin is called only after the access check passes, and every STARTED result is
     * paired with an end call in this controller.
     */
    private final AssistantTurnLimiter turns;

    @GetMapping(value = "/v1/assistant/config", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(
            summary = "Что доступно помощнику",
            description = "Провайдер, модель по умолчанию и список моделей, которые он отдаёт.")
    public ResponseEntity<String> config(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body("{\"error\":{\"code\":\"UNAUTHORIZED\"}}");
        }
        // Status and body are passed through unchanged from the service, so whatever code it picks
        // reaches the client.
        AssistantChatService.Reply reply = assistant.describe(currentUser.getId());
        return ResponseEntity.status(reply.status())
                .contentType(MediaType.APPLICATION_JSON)
                .body(reply.body());
    }

    @PostMapping(value = "/v1/assistant/chat", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(
            summary = "Ход разговора с помощником",
            description = """
                    Совместимо с OpenAI: сообщения и инструменты туда, ответ модели обратно. \
                    Ключ провайдера остаётся на сервере, вызовы инструментов исполняет клиент.""")
    public ResponseEntity<String> chat(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody(required = false) JsonNode request) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body("{\"error\":{\"code\":\"UNAUTHORIZED\"}}");
        }
        UUID userId = currentUser.getId();
        AssistantChatService.Request turn;
        try {
            // The access check runs before a slot is taken, so a refused request never occupies
            // the user's turn.
            turn = turnOf(userId, request);
        } catch (ResponseStatusException denied) {
            return jsonError(denied);
        }

        // Any outcome other than STARTED is refused: BUSY becomes 409, every other value 503.
        AssistantTurnLimiter.Outcome slot = turns.begin(userId);
        if (slot != AssistantTurnLimiter.Outcome.STARTED) {
            return busy(slot);
        }
        try {
            AssistantChatService.Reply reply = assistant.complete(turn);
            return ResponseEntity.status(reply.status())
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(reply.body());
        } finally {
            // Runs even when complete throws, so a failed turn does not keep the slot.
            turns.end(userId);
        }
    }

    @PostMapping("/v1/assistant/chat/stream")
    @Operation(
            summary = "Ход разговора с помощником потоком",
            description = """
                    То же тело, что и у /v1/assistant/chat, но ответ приходит событиями \
                    text/event-stream: delta, tool_calls, usage, error, done.""")
    public ResponseEntity<StreamingResponseBody> chatStream(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            HttpServletResponse response,
            @RequestBody(required = false) JsonNode request) {
        if (currentUser == null) {
            // Wrapped as a streaming body only because this route returns StreamingResponseBody;
            // the bytes are the same 401 JSON as the other routes.
            StreamingResponseBody unauthorized = out -> out.write(
                    "{\"error\":{\"code\":\"UNAUTHORIZED\"}}".getBytes(StandardCharsets.UTF_8));
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            return new ResponseEntity<>(unauthorized, headers, HttpStatus.UNAUTHORIZED);
        }
        UUID userId = currentUser.getId();
        AssistantChatService.Request turn;
        try {
            turn = turnOf(userId, request);
        } catch (ResponseStatusException denied) {
            // Отказ до потока — обычный JSON-ответ с тем же кодом, что у /chat.
            return streamingJson(jsonError(denied));
        }
        AssistantTurnLimiter.Outcome slot = turns.begin(userId);
        if (slot != AssistantTurnLimiter.Outcome.STARTED) {
            return streamingJson(busy(slot));
        }

        // The slot is not released here: the lambda runs after this method returns, and the
        // finally block in writeStream calls end once streaming stops.
        StreamingResponseBody body = out -> writeStream(out, response, turn);
        return new ResponseEntity<>(body, sseHeaders(), HttpStatus.OK);
    }

    /**
     * Проверка доступа — до того, как занимать место в комнате.
     */
    private AssistantChatService.Request turnOf(UUID userId, JsonNode request) {
        // The workspace id comes from the gate and turnId from the request body; both callers
        // catch the ResponseStatusException raised on refusal.
        UUID workspaceId = accessGate.requireTurnAllowed(userId, request);
        return new AssistantChatService.Request(
                userId, workspaceId, AssistantAccessGate.uuid(request, "turnId"), request);
    }

    /** Стрим с телом JSON — ошибка до начала событий, в том же контракте что /chat. */
    private static ResponseEntity<StreamingResponseBody> streamingJson(ResponseEntity<String> error) {
        // A null body becomes an empty stream, and the status code is copied, so a 409 or 503
        // stays the same on the streaming route.
        String body = error.getBody() == null ? "" : error.getBody();
        StreamingResponseBody out = sink -> sink.write(body.getBytes(StandardCharsets.UTF_8));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new ResponseEntity<>(out, headers, error.getStatusCode());
    }

    /** Код ошибки берётся из {@code reason}, если тот похож на код, иначе из статуса. */
    private static ResponseEntity<String> jsonError(ResponseStatusException denied) {
        String reason = denied.getReason() == null ? "" : denied.getReason();
        // The reason becomes the code only if the whole string is two or more uppercase letters or
        // underscores. Reason "WORKSPACE_REQUIRED" with 400 keeps that code, while reason "no
        // access" with 403 gives ASSISTANT_FORBIDDEN. In both cases the reason is also the
        // message.
        String code = reason.matches("[A-Z][A-Z_]+") ? reason : statusCode(denied.getStatusCode());
        return ResponseEntity.status(denied.getStatusCode())
                .contentType(MediaType.APPLICATION_JSON)
                .body(errorBody(code, reason));
    }

    private static ResponseEntity<String> busy(AssistantTurnLimiter.Outcome slot) {
        // BUSY gives 409 ASSISTANT_ROOM_BUSY, and any other non-STARTED outcome gives 503
        // ASSISTANT_OVERLOADED; both carry the same message.
        String code = slot == AssistantTurnLimiter.Outcome.BUSY
                ? "ASSISTANT_ROOM_BUSY" : "ASSISTANT_OVERLOADED";
        HttpStatus status = slot == AssistantTurnLimiter.Outcome.BUSY
                ? HttpStatus.CONFLICT : HttpStatus.SERVICE_UNAVAILABLE;
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(errorBody(code, "Предыдущий ход ещё идёт"));
    }

    /**
     * Fallback when the reason is not code-like: 403 and 404 have their own codes, and any other
     * status, 401 or 500 included, becomes ASSISTANT_BAD_REQUEST.
     */
    private static String statusCode(HttpStatusCode status) {
        if (status.value() == HttpStatus.FORBIDDEN.value()) {
            return "ASSISTANT_FORBIDDEN";
        }
        if (status.value() == HttpStatus.NOT_FOUND.value()) {
            return "ASSISTANT_NOT_FOUND";
        }
        return "ASSISTANT_BAD_REQUEST";
    }

    /**
     * Only the message is escaped. Backslashes go first so the backslashes added before quotes are
     * not doubled again: input a"b becomes a\"b. The code is inserted as is, and callers pass only
     * constants or a reason that matched the uppercase pattern.
     */
    private static String errorBody(String code, String message) {
        return "{\"error\":{\"code\":\"" + code + "\",\"message\":\""
                + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
    }

    private void writeStream(
            OutputStream out, HttpServletResponse response, AssistantChatService.Request turn) {
        // Buffered UTF-8 writer over the servlet stream; text stays in its buffer until one of the
        // explicit flushes below.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        try {
            // The service drives the stream through this emitter. Any IOException from emit or
            // keepAlive ends up in the first catch, which treats it as a client disconnect.
            assistant.stream(turn, new AssistantChatService.EventEmitter() {
                @Override
                public void emit(String json) throws IOException {
                    writeEvent(writer, response, json);
                }

                @Override
                public void keepAlive() throws IOException {
                    // A line starting with a colon is an SSE comment that clients ignore; it only
                    // puts traffic on the connection while no event is ready.
                    writer.write(": keep-alive\n\n");
                    writer.flush();
                    // Пинг сразу уходит клиенту, а не копится в буфере ответа.
                    response.flushBuffer();
                }
            });
        } catch (IOException clientGone) {
            // Клиент закрыл соединение.
            log.debug("Assistant stream closed early: {}", clientGone.toString());
        } catch (Exception failure) {
            // Any other failure is sent to the client as an error event with code PROVIDER_ERROR
            // and an empty message, followed by a done event.
            log.warn("Assistant stream failed: {}", failure.toString());
            try {
                writeEvent(writer, response,
                        "{\"type\":\"error\",\"code\":\"PROVIDER_ERROR\",\"message\":\"\"}");
                writeEvent(writer, response, "{\"type\":\"done\"}");
            } catch (IOException alsoGone) {
                // клиент уже отключился
            }
        } finally {
            // Releases the slot taken in chatStream however the stream ended: success, disconnect
            // or failure.
            turns.end(turn.userId());
            try {
                writer.flush();
            } catch (IOException ignored) {
                // поток уже закрыт
            }
        }
    }

    /**
     * Одно SSE-событие: строка {@code data:} и пустая строка, сразу отправленные клиенту.
     */
    private void writeEvent(
            BufferedWriter writer, HttpServletResponse response, String json) throws IOException {
        writer.write("data: ");
        writer.write(json);
        writer.write("\n\n");
        // The flush order matters. The writer first pushes its buffered chars into the servlet
        // stream, then flushBuffer sends the servlet's own buffer on to the client.
        writer.flush();
        response.flushBuffer();
    }

    private HttpHeaders sseHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("text/event-stream"));
        headers.setCacheControl("no-cache");
        headers.add("Connection", "keep-alive");
        // Asks nginx-style proxies not to buffer the response; together with no-cache, this lets
        // each event arrive as soon as it is written.
        headers.add("X-Accel-Buffering", "no");
        return headers;
    }
}
