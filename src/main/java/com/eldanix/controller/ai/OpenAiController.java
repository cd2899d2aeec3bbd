package com.eldanix.controller.ai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.credits.AiRefusalBody;
import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiRouter;
import com.eldanix.ai.registry.Answer;
import com.eldanix.ai.registry.HttpResult;
import com.eldanix.ai.registry.Route;
import com.eldanix.ai.registry.Stop;
import com.eldanix.aigate.AiEstimate;
import com.eldanix.aigate.AiPayer;
import com.eldanix.aigate.AiSpend;
import com.eldanix.config.ExternalConfig;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("/api/v1/openai")
@RequiredArgsConstructor
@Tag(name = "OpenAI", description = "Endpoints for calling OpenAI completions")
public class OpenAiController {

    // ────────────────────────── Dependencies ──────────────────────────
    private final ExternalConfig externalConfig;
    private final AiSpend spend;
    private final AiEstimate estimate;
    private final AiPayer payer;
    private final AiRouter router;

    /** Optional; present only when an AiRefusalBody bean exists. */
    @Autowired(required = false) private AiRefusalBody refusals;

    /** Shared Jackson mapper. */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /** Shared RestTemplate for every hop in the fallback chain. */
    private final RestTemplate restTemplate = new RestTemplate();

    // ────────────────────────── Constants ──────────────────────────
    // Branch: Allow any non-control chars (Unicode printable + \n \r \t)
    private static final java.util.regex.Pattern VALID_PROMPT =
            java.util.regex.Pattern.compile("^[\\P{C}\\n\\r\\t]+$");
    /**
     * MULTILINE makes ^ and $ match at every line, so fences on inner lines are stripped too. For
     * example, "```json\n{\"a\":1}\n```" becomes "{\"a\":1}".
     */
    private static final java.util.regex.Pattern FENCE =
            java.util.regex.Pattern.compile("^```(?:json)?\\s*|\\s*```$", java.util.regex.Pattern.MULTILINE);
    /** Rough prompt→tokens ratio used for preview estimates (chars / 4 ≈ tokens). */
    private static final int CHARS_PER_TOKEN = 4;

    // Error code for unauthenticated callers
    private static final String UNAUTHORIZED = "ERR_UNAUTHORIZED";

    /**
     * Spring's injected value replaces the field initializer; 20 000 applies when the property is
     * absent.
     */
    @Value("${openai.prompt.max-chars:20000}")
    private int maxPromptChars = 20_000; // default if not set in properties

    /**
     * Static, so the 10 permits and the per-user locks are shared by both endpoints and every
     * instance of this controller in the JVM.
     */
    private static final Semaphore GLOBAL_SEMAPHORE = new Semaphore(10);
    private static final ConcurrentHashMap<UUID, Long> userLockMap = new ConcurrentHashMap<>();
    private static final long USER_LOCK_TIMEOUT_MS = 120_000;    // 2 min timeout

    // ═══════════════════════════════════════════════════════════════
    //  SSE streaming. OpenAI itself speaks SSE
    //  (data: {"choices":[{"delta":{"content":"..."}}]}); we forward
    //  its deltas to the client as our own {"delta": "..."} events,
    //  and a failure is never a dropped pipe — the client learns
    //  about it as an {"error": ...} event.
    //
    //  The request timeout bounds only the wait for the upstream to
    //  start responding; the watchdog below cancels a provider that
    //  stopped talking or exceeded the overall ceiling.
    // ═══════════════════════════════════════════════════════════════

    /** Streaming HTTP client — JDK HttpClient, NOT RestTemplate: the
     *  latter buffers the whole upstream response before handing it
     *  over. */
    private static final HttpClient STREAM_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** Request timeout: wait for the upstream to start responding. */
    private static final Duration STREAM_TIMEOUT = Duration.ofSeconds(120);

    /** Ceiling between two received lines — a provider holding the
     *  connection open without speaking cannot block forever. */
    private static final Duration STREAM_IDLE_TIMEOUT = Duration.ofSeconds(60);

    /** Overall ceiling for one streamed answer: however fast tokens
     *  keep arriving, the reply must finish within it. */
    private static final Duration STREAM_TOTAL_TIMEOUT = Duration.ofMinutes(10);

    /** Daemon poller that enforces the ceilings by tearing the socket
     *  down — closing the stream is the only way to unblock the read
     *  loop. */
    private static final ScheduledExecutorService WATCHDOG =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // A daemon thread, so the watchdog never keeps the JVM alive on shutdown.
                Thread t = new Thread(r, "openai-stream-watchdog");
                t.setDaemon(true);
                return t;
            });

    /* ─────────────────────────── DTO ─────────────────────────── */
    @Data
    public static class PromptRequest {
        private String prompt;
        /** Spend billing workspace (optional). */
        private UUID workspaceId;
    }

    @Data
    public static class PromptResponse {
        private String requestId;
        private String content;
    }

    // ───────────────────────────────────────────────────────────
    //  POST /api/v1/openai/call-any-prompt
    // ───────────────────────────────────────────────────────────
    @PostMapping("/call-any-prompt")
    @Operation(summary = "Call OpenAI with a user-provided prompt, returning GPT response.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successful completion",
                    content = @Content(schema = @Schema(implementation = PromptResponse.class))),
            @ApiResponse(responseCode = "400", description = "Bad request / validation",
                    content = @Content(schema = @Schema(implementation = ApiErrorResponse.class))),
            @ApiResponse(responseCode = "401", description = "Authentication required",
                    content = @Content(schema = @Schema(implementation = ApiErrorResponse.class))),
            @ApiResponse(responseCode = "402", description = "Credits exhausted",
                    content = @Content(schema = @Schema(implementation = ApiErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error",
                    content = @Content(schema = @Schema(implementation = ApiErrorResponse.class)))
    })
    public ResponseEntity<?> callAnyPrompt(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            HttpServletResponse response,
            @RequestBody PromptRequest body
    ) {
        // A missing prompt becomes "" and is rejected as empty. Trimming first means surrounding
        // whitespace counts toward neither emptiness nor the length limit.
        String prompt = Optional.ofNullable(body.getPrompt()).orElse("").trim();

        // Validate
        ResponseEntity<ApiErrorResponse> invalid = validate(currentUser, prompt);
        if (invalid != null) return invalid;

        UUID userId = currentUser.getId();

        // Simultaneous user/global lock
        ResponseEntity<ApiErrorResponse> busy = acquire(userId);
        if (busy != null) return busy;

        try {
            Route route = router.resolve(AiFeature.PROMPT, null);
            if (route.stops().isEmpty()) {
                return error(HttpStatus.INTERNAL_SERVER_ERROR, "\u041c\u043e\u0434\u0435\u043b\u044c \u0434\u043b\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d\u0430", "ERR101");
            }
            String model = route.chargedModelId();
            // Charges against the route's charged model; the Outcome from answer() carries the
            // model that actually replied and its usage.
            String openAiReply = spend.charge(
                    context(userId, body, prompt, model),
                    () -> answer(route, prompt, model));

            PromptResponse ok = new PromptResponse();
            // A fresh random id per response, not derived from the upstream reply.
            ok.setRequestId(UUID.randomUUID().toString());
            ok.setContent(openAiReply);
            return ResponseEntity.ok(ok);

        } catch (AiSpend.Refused e) {
            // Refusals that carry actionable options ship them in the body's
            // `details` so the client never has to chase a link.
            return refusal(e, payer.workspaceOf(userId, body.getWorkspaceId()));
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, "OpenAI error: " + e.getMessage(), "ERR03");
        } finally {
            // Reached only after acquire() succeeded, because the earlier returns happen before
            // the try. Every successful acquire therefore gets exactly one release.
            userLockMap.remove(userId);
            GLOBAL_SEMAPHORE.release();
        }
    }

    /** Settlement context for one /prompt call: model + a preview estimated from
     *  the prompt alone, so a reservation can size its hold up front. */
    private AiSpend.Context context(UUID userId, PromptRequest body, String prompt, String model) {
        // Preview token count is prompt length / 4 with integer division. A 2,000-char prompt
        // gives 500 tokens; a 3-char prompt gives 0.
        return new AiSpend.Context(
                payer.workspaceOf(userId, body.getWorkspaceId()), userId, "PROMPT", model,
                estimate.editor(model, prompt.length() / CHARS_PER_TOKEN));
    }

    // ─────────────── lock / validation helpers ───────────────
    private ResponseEntity<ApiErrorResponse> acquire(UUID userId) {
        long now = Instant.now().toEpochMilli();
        // putIfAbsent never refreshes an existing timestamp. A lock older than
        // USER_LOCK_TIMEOUT_MS (120 000 ms) counts as abandoned, and the call proceeds without
        // replacing it.
        Long lockTs = userLockMap.putIfAbsent(userId, now);
        if (lockTs != null && (now - lockTs) < USER_LOCK_TIMEOUT_MS) {
            // Busy and validation errors go out as HTTP 200; clients must branch on the error
            // code, not the status.
            return error(HttpStatus.OK, "Previous request is still processing", "ERR106");
        }
        // The user lock is already held at this point, so a full semaphore has to undo it.
        // Otherwise the caller would be locked out for 2 minutes without ever running.
        if (!GLOBAL_SEMAPHORE.tryAcquire()) {
            userLockMap.remove(userId);
            return error(HttpStatus.OK, "Server is busy", "ERR108");
        }
        return null;
    }

    private ResponseEntity<ApiErrorResponse> validate(UserPrincipal currentUser, String prompt) {
        if (currentUser == null)
            return error(HttpStatus.UNAUTHORIZED, "Authentication required", UNAUTHORIZED);
        if (!externalConfig.isAiEnabled())
            return error(HttpStatus.FORBIDDEN, "\u0418\u0418 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u043e\u043c", "ERR_AI_DISABLED");
        if (prompt.isEmpty())
            return error(HttpStatus.OK, "Prompt is empty", "ERR102");

        // Guards against a configured limit of 0 or below, which would otherwise reject every
        // prompt.
        int safeMaxPromptChars = Math.max(1, maxPromptChars);
        if (prompt.length() > safeMaxPromptChars)
            return error(HttpStatus.OK, "Prompt exceeds " + safeMaxPromptChars + " chars", "ERR103");

        // Requires at least one character. Rejects any Unicode "other" category character
        // (controls, format characters, unassigned and so on) except newline, carriage return and
        // tab.
        if (!VALID_PROMPT.matcher(prompt).matches())
            return error(HttpStatus.OK, "Prompt contains invalid characters", "ERR104");
        return null;
    }

    // ───────────────────────────────────────────────────────────
    //  POST /api/v1/openai/call-any-prompt/stream
    //  SSE. Same auth / validation / lock / credit rules as the
    //  blocking call; reserve BEFORE the upstream request, settle
    //  when the stream ends.
    // ───────────────────────────────────────────────────────────
    @PostMapping("/call-any-prompt/stream")
    public ResponseEntity<StreamingResponseBody> callAnyPromptStream(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            HttpServletResponse response,
            @RequestBody PromptRequest body) {

        String prompt = Optional.ofNullable(body.getPrompt()).orElse("").trim();

        ResponseEntity<ApiErrorResponse> invalid = validate(currentUser, prompt);
        if (invalid != null) return asStreaming(invalid);

        UUID userId = currentUser.getId();
        ResponseEntity<ApiErrorResponse> busy = acquire(userId);
        if (busy != null) return asStreaming(busy);

        Route route;
        try {
            route = router.resolve(AiFeature.PROMPT, null);
        } catch (RuntimeException | Error e) {
            userLockMap.remove(userId);
            GLOBAL_SEMAPHORE.release();
            throw e;
        }
        if (route.stops().isEmpty()) {
            // Pre-stream exits release the locks themselves: the streaming body's finally, which
            // would otherwise do it, never runs on these paths.
            userLockMap.remove(userId);
            GLOBAL_SEMAPHORE.release();
            return asStreaming(error(HttpStatus.INTERNAL_SERVER_ERROR,
                    "\u041c\u043e\u0434\u0435\u043b\u044c \u0434\u043b\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d\u0430", "ERR101"));
        }
        String model = route.chargedModelId();

        // Reserve before a single upstream byte moves. An exhausted
        // workspace is a plain HTTP refusal, not a stream that opens
        // and immediately dies.
        AiSpend.Reservation reservation;
        try {
            reservation = spend.reserve(context(userId, body, prompt, model));
        } catch (AiSpend.Refused e) {
            userLockMap.remove(userId);
            GLOBAL_SEMAPHORE.release();
            return asStreaming(refusal(e, payer.workspaceOf(userId, body.getWorkspaceId())));
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_EVENT_STREAM);
        headers.setCacheControl("no-cache");
        headers.add("X-Accel-Buffering", "no"); // bytes, not buffers, behind nginx

        // Close the reservation and release the locks whatever path
        // streamOpenAi exits through.
        StreamingResponseBody stream = output -> {
            try {
                streamOpenAi(prompt, route, output, response, reservation);
            } finally {
                reservation.close();
                userLockMap.remove(userId);
                GLOBAL_SEMAPHORE.release();
            }
        };
        // The 200 and SSE headers are committed before any upstream call. From here on, failures
        // can reach the client only as data events.
        return new ResponseEntity<>(stream, headers, HttpStatus.OK);
    }

    /** A pre-stream refusal/error carries plain JSON — the client
     *  sniffs Content-Type to tell it from an SSE stream. */
    @SuppressWarnings("unchecked")
    private ResponseEntity<StreamingResponseBody> asStreaming(ResponseEntity<ApiErrorResponse> source) {
        // The original status and error body are preserved; only the content type marks it as
        // plain JSON.
        StreamingResponseBody body = out -> out.write(objectMapper.writeValueAsBytes(source.getBody()));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new ResponseEntity<>(body, headers, source.getStatusCode());
    }

    /**
     * Drives the fallback chain with a streaming request (first stop
     * that opens wins), forwards deltas as our own SSE protocol, and
     * settles credits from OpenAI's closing usage chunk once it stops.
     * Every failure path settles or fails the reservation.
     */
    private void streamOpenAi(String userPrompt, Route route, OutputStream out,
                              HttpServletResponse response, AiSpend.Reservation reservation) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        HttpResponse<InputStream> upstream = null;
        int status = 0;
        // Stops are tried in route order; the first 2xx response wins. `status` keeps the last one
        // seen, so the final error reports the last stop tried.
        for (Stop stop : route.stops()) {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(stop.chatUrl()))
                    .timeout(STREAM_TIMEOUT)
                    .header("Authorization", "Bearer " + stop.apiKey().trim())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            objectMapper.writeValueAsString(streamBody(userPrompt, stop.modelId())),
                            StandardCharsets.UTF_8))
                    .build();
            try {
                HttpResponse<InputStream> candidate = STREAM_CLIENT.send(
                        request, HttpResponse.BodyHandlers.ofInputStream());
                status = candidate.statusCode();
                if (status < 200 || status >= 300) {
                    closeQuietly(candidate.body());
                    continue;
                }
                upstream = candidate;
                break;
            } catch (InterruptedException e) {
                // Restores the interrupt flag and fails the reservation before throwing. The
                // caller's finally only closes the reservation.
                Thread.currentThread().interrupt();
                reservation.fail("\u043f\u043e\u0442\u043e\u043a \u043f\u0440\u0435\u0440\u0432\u0430\u043d");
                throw new IOException("OpenAI request interrupted", e);
            } catch (IOException e) {
                // A transport failure has no HTTP status. 0 marks it in the failure message.
                status = 0;
            }
        }
        if (upstream == null) {
            reservation.fail(status + " \u043e\u0442 \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u0430");
            writeEvent(writer, response, objectMapper.writeValueAsString(
                    java.util.Map.of("error", "OpenAI API error: " + status)));
            writeEvent(writer, response, "[DONE]");
            return;
        }

        InputStream body = upstream.body();
        com.fasterxml.jackson.databind.JsonNode line = null;

        // Idle watchdog: a provider that stops talking without closing
        // the socket would block the read loop forever — closing the
        // stream is the only interruption that reaches readLine().
        // Two ceilings, one poller: `lastLine` enforces the idle gap,
        // `deadline` the whole stream.
        AtomicLong lastLine = new AtomicLong(System.nanoTime());
        AtomicBoolean expired = new AtomicBoolean();
        long deadline = System.nanoTime() + STREAM_TOTAL_TIMEOUT.toNanos();
        ScheduledFuture<?> watchdog = WATCHDOG.scheduleAtFixedRate(() -> {
            long now = System.nanoTime();
            // Wakes once a second, so each ceiling is enforced to within about a second. It does
            // nothing while both hold: the last line came less than 60 s ago, and the 10-minute
            // deadline is still ahead. Writing the deadline as `now - deadline < 0` rather than
            // `now < deadline` keeps the comparison correct if System.nanoTime wraps.
            if (now - lastLine.get() < STREAM_IDLE_TIMEOUT.toNanos() && now - deadline < 0) return;
            // The flag is set before the body is closed. That way, by the time the read loop sees
            // the resulting IOException, it can tell a watchdog cut from a genuine transport
            // failure.
            expired.set(true);
            closeQuietly(body);
        }, 1, 1, TimeUnit.SECONDS);

        String answeredModel = null;
        AiSpend.Usage used = AiSpend.Usage.tokens(0, 0);
        // Closing here also closes the upstream body, which ends the connection on every exit
        // path.
        try (InputStream body2 = body; BufferedReader reader = new BufferedReader(
                new InputStreamReader(body2, StandardCharsets.UTF_8))) {
            String sseLine;
            while ((sseLine = reader.readLine()) != null) {
                // Any line resets the idle timer, including non-data lines such as blank
                // separators. A provider that sends only keep-alives is bounded by the total
                // deadline alone.
                lastLine.set(System.nanoTime());
                if (!sseLine.startsWith("data:")) continue;
                // Drops the five characters of "data:"; trim() handles both "data: x" and
                // "data:x".
                String data = sseLine.substring(5).trim();
                // "[DONE]" is not JSON, so it must be caught before readTree.
                if (data.equals("[DONE]")) break;
                line = objectMapper.readTree(data);

                String model = AiSpend.answeredModelOf(line);
                if (model != null && !model.isBlank()) answeredModel = model;
                // With include_usage, usage arrives only in the last chunk. Until then `used`
                // stays at 0 input and 0 output tokens, which is what gets settled if the stream
                // ends early.
                if (line.path("usage").isObject()) used = AiSpend.usageOf(line.path("usage"));
                // path() never returns null. The usage chunk, whose choices array is empty, yields
                // a missing node and emits no delta.
                var delta = line.path("choices").path(0).path("delta").path("content");
                if (delta.isTextual() && !delta.asText().isEmpty()) {
                    writeEvent(writer, response, objectMapper.writeValueAsString(
                            java.util.Map.of("delta", delta.asText())));
                }
            }
        } catch (IOException e) {
            // A genuine failure still settles for whatever model and usage arrived before it, then
            // rethrows. A watchdog cut is swallowed here and reported to the client as an error
            // event below.
            if (!expired.get()) {
                reservation.settle(answeredModel, used);
                throw e;
            }
            // Watchdog cut the body: settle what arrived, report below.
        } finally {
            // Stops the poller on every exit path, so it never closes a body that has already been
            // consumed or keeps ticking for a finished stream.
            watchdog.cancel(false);
        }

        if (expired.get()) {
            reservation.settle(answeredModel, used);
            writeEvent(writer, response, objectMapper.writeValueAsString(
                    java.util.Map.of("error", "\u041c\u043e\u0434\u0435\u043b\u044c \u043f\u0435\u0440\u0435\u0441\u0442\u0430\u043b\u0430 \u043e\u0442\u0432\u0435\u0447\u0430\u0442\u044c")));
            writeEvent(writer, response, "[DONE]");
            return;
        }
        reservation.settle(answeredModel, used);
        writeEvent(writer, response, "[DONE]");
    }

    /** Closes the upstream body, ignoring close failures; used by the
     *  watchdog to unblock the read loop. */
    private static void closeQuietly(InputStream body) {
        try { body.close(); } catch (IOException ignored) { }
    }

    private void writeEvent(Writer writer, HttpServletResponse response, String json) throws IOException {
        // One SSE frame: "data: " prefix, payload, blank line. Flushing both the writer and the
        // servlet response pushes each event out immediately rather than at buffer fill.
        writer.write("data: " + json + "\n\n");
        writer.flush();
        response.flushBuffer();
    }

    /** A credit refusal as an HTTP error. Refusals that carry actionable
     *  options also ship them in the body's `details` (when an
     *  AiRefusalBody is available). */
    private ResponseEntity<ApiErrorResponse> refusal(AiSpend.Refused e, java.util.UUID workspaceId) {
        // Every credit refusal is a 402. details stays null when no AiRefusalBody bean is present.
        return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED).body(
                new ApiErrorResponse(false, e.getMessage(), e.code(), null, null,
                        refusals == null ? null : refusals.details(workspaceId)));
    }

    private ResponseEntity<ApiErrorResponse> error(HttpStatus status, String msg, String code) {
        return ResponseEntity.status(status).body(new ApiErrorResponse(false, msg, code));
    }

    private Map<String, Object> streamBody(String userPrompt, String model) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("messages", List.of(
                Map.of("role", "system", "content", "You are a friendly assistant."),
                Map.of("role", "user", "content", userPrompt)));
        body.put("stream", true);
        // OpenAI summarizes usage into the final chunk only when asked.
        body.put("stream_options", Map.of("include_usage", true));
        return body;
    }

    /**
     * Drives the fallback chain and extracts token usage and the model
     * that actually answered for settlement. Returns the trimmed
     * assistant content (code fences stripped) with its usage metadata.
     */
    private AiSpend.Outcome<String> answer(Route route, String userPrompt,
                                           String model) throws Exception {
        Answer<com.fasterxml.jackson.databind.JsonNode> result = router.execute(
                route, AiFeature.PROMPT,
                () -> objectMapper.writeValueAsString(promptBody(userPrompt, model)),
                (stop, payload) -> call(stop, payload));

        com.fasterxml.jackson.databind.JsonNode node = result.value();
        var choices = node.path("choices");
        if (choices.isArray() && !choices.isEmpty()) {
            // asText() on a missing message or content yields "", which is returned as an empty
            // reply rather than an error.
            String content = choices.get(0).path("message").path("content").asText();
            return new AiSpend.Outcome<>(
                    FENCE.matcher(content).replaceAll("").trim(),
                    AiSpend.answeredModelOf(node), AiSpend.usageOf(node.path("usage")));
        }
        throw new java.io.IOException("No 'choices' field in OpenAI response");
    }

    private Map<String, Object> promptBody(String userPrompt, String model) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("messages", List.of(
                Map.of("role", "system", "content", "You are a friendly assistant."),
                Map.of("role", "user", "content", userPrompt)));
        // Temperature 0.7, applied per model by ModelParams.
        com.eldanix.ai.ModelParams.temperature(body, model, 0.7);
        return body;
    }

    /** One probe for the router — status for every reply, body only when no HTTP error status. */
    private HttpResult<com.fasterxml.jackson.databind.JsonNode> call(Stop stop, String payload)
            throws java.io.IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(stop.apiKey());
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {
            ResponseEntity<String> resp = restTemplate.exchange(
                    stop.chatUrl(), HttpMethod.POST, new HttpEntity<>(payload, headers), String.class);
            String raw = resp.getBody();
            // A 2xx response with no body counts as a failure rather than an empty answer.
            if (raw == null)
                throw new java.io.IOException("Empty response from OpenAI");
            return new HttpResult<>(resp.getStatusCode().value(), objectMapper.readTree(raw));
        } catch (HttpStatusCodeException e) {
            // An HTTP error status comes back as a result with a null body instead of an
            // exception, so the status stays visible to the router.
            return new HttpResult<>(e.getStatusCode().value(), null);
        }
    }
}
