/*
 * Spring service that relays assistant chat turns from the browser to an upstream chat-completions
 * endpoint and charges for them. Both complete and stream start with prepare, which validates the
 * turn, resolves a route of stops from the router, builds the upstream body from whitelisted
 * fields and reserves spend. Every later outcome either settles that reservation with the reported
 * token usage or records a failure, and a finally block closes the reservation. The non-streaming
 * path retries later stops on any non-2xx status. The streaming path parses SSE lines through
 * StreamState, forwards events as JSON strings to an EventEmitter, and moves to the next stop only
 * while nothing has reached the client; a shared watchdog thread closes stalled stream bodies, and
 * provider errors are mapped to client failures with secrets masked before logging.
 */
package com.eldanix.ai.assistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.ai.credits.AiRefusalBody;
import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiModel;
import com.eldanix.ai.registry.AiModels;
import com.eldanix.ai.registry.AiRouter;
import com.eldanix.ai.registry.Route;
import com.eldanix.ai.registry.Stop;
import com.eldanix.aigate.AiCatalog;
import com.eldanix.aigate.AiEstimate;
import com.eldanix.aigate.AiSpend;
import com.eldanix.config.ExternalConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AssistantChatService {

    /**
     * Connect timeout for the HTTP client built in the public constructor; per-request timeouts
     * are set separately in upstreamRequest.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Whole-request timeout used only on the non-streaming path; streaming requests use the
     * first-byte timeout instead.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(120);

    /** Upper bound on the characters a conversation may carry to the provider. */
    static final int MAX_MESSAGES_CHARS = 200_000;
    /**
     * Largest tools array prepare accepts; a request with 129 tools is rejected with
     * ASSISTANT_TOO_MANY_TOOLS before any route is resolved or spend is reserved.
     */
    static final int MAX_TOOLS = 128;

    /**
     * How many characters of a provider body loggable keeps before masking secrets in it.
     */
    private static final int LOGGED_BODY_CHARS = 500;

    /**
     * The watchdog ends a stream when no line has been read for this long, even after the first
     * token.
     */
    private static final Duration STREAM_IDLE_TIMEOUT = Duration.ofSeconds(60);
    /**
     * Hard cap on one streaming attempt, counted from when its headers arrived; each fallback
     * attempt gets its own budget because streamOnce recomputes the deadline.
     */
    private static final Duration STREAM_TOTAL_TIMEOUT = Duration.ofMinutes(10);
    /**
     * One daemon thread is shared by all concurrent streams; each streamOnce schedules its own
     * periodic check here and cancels it when reading ends, so the checks must stay short and
     * never block.
     */
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "assistant-stream-watchdog");
        thread.setDaemon(true);
        return thread;
    });

    private final ObjectMapper mapper;
    private final ExternalConfig externalConfig;
    private final AiRouter router;
    private final AiModels models;
    private final AiSpend spend;
    private final AiEstimate estimate;
    /**
     * Optional bean; when it is absent, a spend refusal carries no payers list.
     */
    @Autowired(required = false)
    private AiRefusalBody refusals;
    private final AssistantModuleAccess module;
    private final HttpClient httpClient;
    /**
     * Optional bean; when present, prepare lets it rewrite the messages from the request's
     * contexts before the size check.
     */
    @Autowired(required = false)
    private AssistantFileContextService fileContexts;

    /**
     * Sink for stream events; each call receives one serialized JSON object whose type is delta,
     * reasoning, tool_call_start, tool_call_partial, tool_calls, fallback, usage, error or done.
     */
    @FunctionalInterface
    public interface EventEmitter {
        void emit(String json) throws IOException;

        /**
         * Called between waits for the upstream headers so the client connection sees activity;
         * the default does nothing.
         */
        default void keepAlive() throws IOException {
        }
    }

    /**
     * One assistant turn: body is the browser's JSON with messages and optional tools,
     * tool_choice, model and contexts; turnId is passed on to the spend context.
     */
    public record Request(UUID userId, UUID workspaceId, UUID turnId, JsonNode body) {
    }

    /**
     * HTTP status and JSON body handed back by the non-streaming endpoints.
     */
    public record Reply(int status, String body) {
    }

    /**
     * What a resolved assistant turn hands back: either a stop to talk to with the
     * spend already reserved, or the failure to show instead.
     */
    private record Prepared(Route route, Stop stop, String body, JsonNode messages,
                            AiSpend.Reservation reservation, Failure failure) {
        /**
         * A failure found before any reservation exists, so there is nothing to settle or close.
         */
        static Prepared failed(int status, String code, String message) {
            return new Prepared(null, null, null, null, null, new Failure(status, code, message));
        }

        /**
         * A spend refusal always becomes status 402 with the refusal's code and message, plus the
         * workspace payers when the refusal bean is present.
         */
        static Prepared refused(AiSpend.Refused refused, List<Map<String, Object>> payers) {
            return new Prepared(null, null, null, null, null,
                    new Failure(402, refused.code(),
                            refused.getMessage(), payers));
        }
    }

    /**
     * Client-facing error: status, stable code, user message, and optional payers that are copied
     * into the error body or the error event.
     */
    record Failure(int status, String code, String message, List<Map<String, Object>> payers) {
        Failure(int status, String code, String message) {
            this(status, code, message, null);
        }
    }

    /** Timeouts and keep-alive interval of the streaming path, in milliseconds. */
    @Value("${assistant.first-byte-timeout-ms:15000}")
    private long firstByteTimeoutMs = 15_000;
    /**
     * The field initializers repeat the property defaults, so an instance created without property
     * injection keeps the same values. The first-token timeout counts from the arrival of headers
     * to the first event written to the client.
     */
    @Value("${assistant.first-token-timeout-ms:20000}")
    private long firstTokenTimeoutMs = 20_000;
    /**
     * Interval between keep-alives while open waits for headers, and also the longest single wait
     * in that loop.
     */
    @Value("${assistant.keep-alive-ms:5000}")
    private long keepAliveMs = 5_000;

    /**
     * Spring constructor; builds a client with only the connect timeout set, because request
     * timeouts are applied per request.
     */
    @Autowired
    public AssistantChatService(ObjectMapper mapper,
                                ExternalConfig externalConfig,
                                AiRouter router, AiModels models, AiSpend spend,
                                AiEstimate estimate,
                                AssistantModuleAccess module) {
        this(mapper, externalConfig, router, models, spend, estimate, module,
                HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build());
    }

    /**
     * Lets a caller supply its own HttpClient; the optional beans and timeout fields are not set
     * here and keep their null or default values.
     */
    AssistantChatService(ObjectMapper mapper,
                         ExternalConfig externalConfig,
                         AiRouter router, AiModels models, AiSpend spend,
                         AiEstimate estimate,
                         AssistantModuleAccess module,
                         HttpClient httpClient) {
        this.mapper = mapper;
        this.externalConfig = externalConfig;
        this.router = router;
        this.models = models;
        this.spend = spend;
        this.estimate = estimate;
        this.module = module;
        this.httpClient = httpClient;
    }

    /**
     * What the SPA needs to draw its controls: availability, the configured default
     * and the models that may be offered. The key itself never leaves the server.
     */
    public Reply describe(UUID userId) {
        // LinkedHashMap keeps the key order of the JSON view.
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("moduleEnabled", module.isModuleEnabled());
        view.put("enabled", externalConfig.isAiEnabled());
        view.put("userModelChoice", externalConfig.isUserModelChoice());

        // Without a model registry, no models are offered and groups stays empty.
        List<AiModel> showcase = models == null ? List.of() : models.forFeature(AiFeature.ASSISTANT);
        // Resolving with no requested model gives the default route that an auto-mode request
        // would get.
        Route auto = router.resolve(AiFeature.ASSISTANT, null);
        // Whether any route can answer at all.
        view.put("keyConfigured", !auto.stops().isEmpty());
        view.put("auto", true);
        view.put("groups", groups(showcase));
        view.put("models", showcase.stream().map(AssistantChatService::describeModel).toList());
        // Charged model id of the default route, or an empty string when the route has none.
        view.put("model", auto.chargedModelId() == null ? "" : auto.chargedModelId());

        // Provider list in the older shape, for clients that still read it.
        List<Map<String, Object>> legacy = legacyProviders(auto, showcase);
        view.put("providers", legacy);
        // The first legacy entry comes from the first stop of the default route, so it names the
        // provider tried first.
        view.put("provider", legacy.isEmpty() ? "" : legacy.getFirst().get("id"));
        try {
            return new Reply(200, mapper.writeValueAsString(view));
        } catch (Exception e) {
            // A serialization failure becomes a 500 error body, not an exception.
            return error(500, "ASSISTANT_CONFIG_FAILED", e.getMessage());
        }
    }

    /**
     * One entry per distinct provider type. The users' model-choice switch decides
     * whether the rest of that provider's showcase models may be picked.
     */
    private List<Map<String, Object>> legacyProviders(Route auto, List<AiModel> showcase) {
        List<Map<String, Object>> providers = new ArrayList<>();
        for (Stop stop : auto.stops()) {
            String id = stop.provider().getType();
            // Entries are keyed by provider type, so two stops whose providers share a type yield
            // one entry, built from the earlier stop.
            if (providers.stream().anyMatch(p -> id.equals(p.get("id")))) continue;

            // Showcase models that belong to this exact provider row, matched by provider id
            // rather than by type.
            List<String> ids = showcase.stream()
                    .filter(m -> stop.provider().getId().equals(m.getProviderId()))
                    .map(AiModel::getModelId)
                    .toList();
            // The stop's own model wins when it is in the showcase or the showcase is empty;
            // otherwise the first showcase model is shown. Example: stop model m3 with showcase
            // ids [m1, m2] gives m1.
            String model = ids.contains(stop.model().getModelId()) ? stop.model().getModelId()
                    : ids.isEmpty() ? stop.model().getModelId() : ids.getFirst();
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("id", id);
            one.put("label", stop.provider().getLabel() == null ? id : stop.provider().getLabel());
            one.put("model", model);
            one.put("note", stop.model().getPurpose() == null ? "" : stop.model().getPurpose());
            // With user choice on, all of this provider's showcase ids are offered, or only the
            // chosen model when there are none; with it off, only the chosen model.
            one.put("models", externalConfig.isUserModelChoice()
                    ? (ids.isEmpty() ? List.of(model) : ids) : List.of(model));
            providers.add(one);
        }
        return providers;
    }

    /** The showcase models grouped by tier, fastest first. */
    private static List<Map<String, Object>> groups(List<AiModel> showcase) {
        List<Map<String, Object>> groups = new ArrayList<>();
        // Fixed tier order; a model whose tier is outside these three never appears in groups,
        // though describe still lists it under models.
        for (String tier : List.of("FAST", "STANDARD", "PREMIUM")) {
            List<Map<String, Object>> tierModels = showcase.stream()
                    .filter(m -> tier.equals(m.getTier()))
                    .map(AssistantChatService::describeModel)
                    .toList();
            // Empty tiers are left out rather than sent as empty lists.
            if (!tierModels.isEmpty()) groups.add(Map.of("tier", tier, "models", tierModels));
        }
        return groups;
    }

    private static Map<String, Object> describeModel(AiModel m) {
        Map<String, Object> one = new LinkedHashMap<>();
        one.put("id", m.getModelId());
        // The label falls back to the model id, and a missing purpose to an empty note.
        one.put("label", m.getLabel() == null ? m.getModelId() : m.getLabel());
        one.put("tier", m.getTier());
        one.put("note", m.getPurpose() == null ? "" : m.getPurpose());
        one.put("speed", m.getSpeed());
        one.put("intelligence", m.getIntelligence());
        return one;
    }

    /**
     * Non-streaming turn: returns the provider's choices with usage and cost computed here, or an
     * error body. The finally block always closes the reservation from prepare, whether translate
     * settled it or a failure was recorded.
     */
    public Reply complete(Request turn) {
        UUID userId = turn.userId();
        JsonNode request = turn.body();
        Prepared prepared = prepare(turn, false);
        // A failed prepare made no reservation, so returning here before the try skips closing
        // one.
        if (prepared.failure() != null) return error(prepared.failure());

        Stop stop = prepared.stop();
        AiSpend.Reservation reservation = prepared.reservation();
        try {
            // The first attempt reuses the body that prepare serialized for the first stop.
            HttpResponse<String> response = httpClient.send(
                    upstreamRequest(stop, prepared.body(), false),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Nothing has been returned to the caller yet, so the next backend on the
            // route can be tried.
            while (response.statusCode() / 100 != 2) {
                // Any non-2xx status, client errors included, moves to the router's next stop;
                // when none is left, the last response falls through to translate, which maps it
                // to an error and records the failure.
                Optional<Stop> backup = router.nextAfterFailure(prepared.route(), stop);
                if (backup.isEmpty()) break;
                // Only responses that get replaced by a retry are logged here; translate logs the
                // final one.
                log.warn("Assistant provider {} answered {}: {}",
                        stop.provider().getLabel(), response.statusCode(),
                        loggable(response.body(), stop.apiKey()));
                stop = backup.get();
                // Later stops need a fresh body because upstreamBody writes that stop's model id
                // into it.
                response = httpClient.send(
                        upstreamRequest(stop, mapper.writeValueAsString(
                                upstreamBody(request, prepared.messages(), stop, false)), false),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            }
            // translate settles the reservation on success and records the failure on a non-2xx
            // status.
            return translate(stop, response.statusCode(), response.body(), reservation);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then reports the interruption as an upstream timeout.
            Thread.currentThread().interrupt();
            recordFailure(reservation, "timeout");
            return error(504, "ASSISTANT_UPSTREAM_TIMEOUT", "Модель не ответила");
        } catch (Exception e) {
            // Other failures, such as connection errors or an exception thrown while settling or
            // serializing, are recorded with the exception text and reported as 502.
            recordFailure(reservation, e.toString());
            return error(502, "ASSISTANT_UPSTREAM_ERROR", e.getMessage());
        } finally {
            closeReservation(reservation);
        }
    }

    /**
     * Streaming turn: every path that returns normally writes done last, on success or failure;
     * IOExceptions from the emitter propagate to the caller. The reservation is closed after
     * streamFrom returns or throws.
     */
    public void stream(Request turn, EventEmitter emitter) throws IOException {
        Prepared prepared = prepare(turn, true);
        if (prepared.failure() != null) {
            // Failure before any reservation: the error event carries no attempts list and is
            // followed by done.
            emitFailure(emitter, prepared.failure());
            return;
        }
        AiSpend.Reservation reservation = prepared.reservation();
        try {
            streamFrom(turn, prepared.route(), prepared.stop(), prepared.body(),
                    prepared.messages(), reservation, emitter);
        } finally {
            closeReservation(reservation);
        }
    }

    /**
     * Refusal codes that mean the account behind a key cannot be used; other stops
     * on the same key are skipped once one of them is seen.
     */
    private static final Set<String> ACCOUNT_REFUSALS =
            Set.of("PROVIDER_QUOTA", "PROVIDER_UNAUTHORIZED");

    /**
     * Streams from the chosen stop and walks the route to the next backend while the
     * failure happened before any answer reached the client.
     */
    private void streamFrom(Request turn, Route route, Stop chosen, String body,
                            JsonNode messages, AiSpend.Reservation reservation,
                            EventEmitter emitter) throws IOException {
        // Kept so the upstream body can be rebuilt for each fallback stop.
        JsonNode request = turn.body();
        // One Attempts per turn, so the error event lists every stop tried or skipped across all
        // fallbacks.
        Attempts attempts = new Attempts();
        Stop stop = chosen;
        String payload = body;
        while (true) {
            // A fresh StreamState per attempt, so tool calls, usage and the spoke flag of a failed
            // stop never carry into the next one.
            StreamState state = new StreamState();
            Refusal refusal;
            try {
                // streamOnce returns null on success, or a Refusal that says whether output had
                // already reached the client.
                refusal = streamOnce(stop, payload, state, emitter);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                recordFailure(reservation, "timeout");
                // An interrupt ends the turn at once, without trying other stops.
                attempts.failed(stop, "PROVIDER_UNAVAILABLE", null);
                emitFailure(emitter, new Failure(504,
                        "PROVIDER_UNAVAILABLE", "Модель не ответила"), attempts);
                return;
            }
            if (refusal == null) {
                // finish settles the reservation and writes the tool calls, usage and done events.
                finish(stop, state, reservation, emitter);
                return;
            }
            // Every refusal is recorded; only rate-limit refusals carry a retry delay.
            attempts.failed(stop, refusal.failure().code(), refusal.retryAfterSec());

            if (refusal.midStream()) {
                // Output has already reached the client, so no other backend is tried.
                recordFailure(reservation, refusal.reason());
                emitFailure(emitter, refusal.failure(), attempts);
                return;
            }

            // A quota or unauthorized refusal marks the whole API key, because other stops on that
            // key would be refused the same way.
            if (ACCOUNT_REFUSALS.contains(refusal.failure().code())) {
                attempts.refusedKeys.add(stop.apiKey());
                attempts.refusedCodes.put(stop.apiKey(), refusal.failure().code());
            }
            Optional<Stop> backup = router.nextAfterFailure(route, stop);
            // Stops on a key that has already been refused are recorded as skipped.
            while (backup.isPresent() && attempts.refusedKeys.contains(backup.get().apiKey())) {
                // A skipped stop reuses the code that refused its key and is flagged skipped, so
                // the client sees why it was passed over; recording it also clears retryAfterSec.
                attempts.failed(backup.get(), attempts.refusedCodes.get(backup.get().apiKey()), null);
                attempts.tried.getLast().put("skipped", true);
                backup = router.nextAfterFailure(route, backup.get());
            }
            if (backup.isEmpty()) {
                recordFailure(reservation, refusal.reason());
                // exhausted is true only when more than one entry was recorded, skipped ones
                // included. Example: stop A refused with a quota and stop B on the same key
                // skipped gives two entries, so exhausted is true; a single failed stop is not
                // reported as exhausted.
                attempts.exhausted = attempts.tried.size() > 1;
                emitFailure(emitter, refusal.failure(), attempts);
                return;
            }

            Stop next = backup.get();
            // A failure while building the next body ends the turn with PROVIDER_ERROR instead of
            // trying further stops.
            try {
                payload = mapper.writeValueAsString(upstreamBody(request, messages, next, true));
            } catch (Exception e) {
                recordFailure(reservation, e.toString());
                emitFailure(emitter, new Failure(502, "PROVIDER_ERROR",
                        "Провайдер отклонил запрос"), attempts);
                return;
            }
            // The fallback event goes out before the next attempt and tells the client which model
            // replaced which, and the code that caused it.
            ObjectNode note = mapper.createObjectNode();
            note.put("type", "fallback");
            note.put("from", modelLabel(stop));
            note.put("to", modelLabel(next));
            note.put("code", refusal.failure().code());
            emit(emitter, note);
            // The loop repeats with the new stop and payload, and its outcome goes through the
            // same checks.
            stop = next;
        }
    }

    /** Why one backend could not carry the whole answer. */
    private record Refusal(Failure failure, String reason, Integer retryAfterSec, boolean midStream) {

        /**
         * A refusal before any output, so the caller may still fall back; it carries no retry
         * delay.
         */
        static Refusal beforeAnswer(Failure failure, String reason) {
            return new Refusal(failure, reason, null, false);
        }
    }

    /** The backends one question has touched and what each of them answered. */
    private static final class Attempts {

        /**
         * Entries in attempt order, each with the model label and code, plus skipped:true on
         * skipped ones; sent as the attempts array of the error event.
         */
        private final List<Map<String, Object>> tried = new ArrayList<>();
        /**
         * API keys refused with an account-level code; later stops on these keys are skipped.
         */
        private final Set<String> refusedKeys = new HashSet<>();
        /** The refusal code that marked each refused key. */
        private final Map<String, String> refusedCodes = new LinkedHashMap<>();
        /** The delay the last recorded attempt asked for, if any. */
        private Integer retryAfterSec;
        /**
         * Set when the route ran out after more than one entry; sent as exhausted:true.
         */
        private boolean exhausted;

        /**
         * Appends one entry and overwrites retryAfterSec, so only the last entry's delay is
         * reported.
         */
        private void failed(Stop stop, String code, Integer retryAfter) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("model", modelLabel(stop));
            entry.put("code", code);
            tried.add(entry);
            retryAfterSec = retryAfter;
        }
    }

    /**
     * One streaming attempt against one stop. Returns null when the answer was
     * delivered, otherwise why it was not.
     */
    private Refusal streamOnce(Stop stop, String payload, StreamState state, EventEmitter emitter)
            throws IOException, InterruptedException {
        HttpResponse<InputStream> response;
        try {
            // open throws TimeoutException when no headers came within the first-byte timeout, and
            // ExecutionException when the request itself failed, which also covers the request's
            // own timeout.
            response = open(stop, payload, emitter);
        } catch (TimeoutException silence) {
            log.warn("Assistant provider {} sent no headers in {} ms",
                    stop.provider().getLabel(), firstByteTimeoutMs);
            return Refusal.beforeAnswer(new Failure(504,
                    "PROVIDER_UNAVAILABLE", "Модель не ответила"), "нет ответа провайдера");
        } catch (ExecutionException unreachable) {
            log.warn("Assistant provider {} unreachable: {}",
                    stop.provider().getLabel(), String.valueOf(unreachable.getCause()));
            return Refusal.beforeAnswer(new Failure(503,
                    "PROVIDER_UNAVAILABLE", "Провайдер временно недоступен"), "провайдер недоступен");
        }

        int status = response.statusCode();
        // A non-2xx reply has shown nothing to the client, so it is a refusal before answer and
        // the caller may fall back.
        if (status / 100 != 2) {
            // The provider's own explanation goes into the log instead of a bare status.
            String detail = drain(response.body());
            log.warn("Assistant provider {} answered {}: {}",
                    stop.provider().getLabel(), status, loggable(detail, stop.apiKey()));
            // Example: a 429 whose body contains insufficient_quota becomes PROVIDER_QUOTA, which
            // streamFrom treats as an account refusal.
            Failure failure = providerFailure(status, detail);
            // Retry-After is read only for rate limits.
            Integer retryAfter = "PROVIDER_RATE_LIMIT".equals(failure.code())
                    ? retryAfterSec(response) : null;
            return new Refusal(failure, status + " от провайдера", retryAfter, false);
        }
        InputStream body = response.body();
        // Time origin of the first-token and total timeouts; counting starts when headers arrive,
        // not when the request was sent.
        long open = System.nanoTime();
        // Written by the reading thread on each line and read by the watchdog thread, hence
        // atomic.
        AtomicLong lastByte = new AtomicLong(open);
        // bored means no event reached the client within the first-token timeout; tooLong means
        // the idle or total limit was hit. The watchdog sets one of them before it closes the
        // body.
        AtomicBoolean bored = new AtomicBoolean();
        AtomicBoolean tooLong = new AtomicBoolean();
        // Compared later as now - deadline < 0, the overflow-safe way to order System.nanoTime
        // values.
        long deadline = open + STREAM_TOTAL_TIMEOUT.toNanos();
        long total = TimeUnit.MILLISECONDS.toNanos(firstTokenTimeoutMs);
        // Watchdog period is a quarter of the first-token timeout, clamped to 10..1000 ms.
        // Example: 20000 ms gives 5000, clamped down to 1000; 20 ms gives 5, raised to 10.
        long check = Math.max(10, Math.min(1_000, firstTokenTimeoutMs / 4));
        ScheduledFuture<?> watch = WATCHDOG.scheduleAtFixedRate(() -> {
            long now = System.nanoTime();
            // Only events that reached the client count as the first token.
            if (!state.spoke && now - open >= total) {
                // The first-token check comes first, so a stream that stays silent is reported as
                // a refusal before answer and may fall back.
                bored.set(true);
                closeQuietly(body);
                return;
            }
            // Keeps waiting while the last line is within the idle timeout and the total deadline
            // has not passed.
            if (now - lastByte.get() < STREAM_IDLE_TIMEOUT.toNanos() && now - deadline < 0) {
                return;
            }
            tooLong.set(true);
            // Closing the body is what unblocks the reader below.
            closeQuietly(body);
        }, check, check, TimeUnit.MILLISECONDS);

        // Once a line that is not SSE appears, the rest of the body is collected and
        // read as a whole JSON answer afterwards.
        StringBuilder raw = new StringBuilder();
        // try-with-resources closes the body on every exit; the watchdog may also close it from
        // its own thread, which makes readLine throw.
        try (InputStream stream = body;
             BufferedReader lines = new BufferedReader(
                     new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = lines.readLine()) != null) {
                // Every line, keep-alive comments included, resets the idle timer.
                lastByte.set(System.nanoTime());
                // Event lines go to StreamState; once a non-event line has been seen, every later
                // line, event-shaped or not, is appended to raw.
                if (!isEventLine(line) || !raw.isEmpty()) {
                    if (line.isBlank() && raw.isEmpty()) continue;
                    raw.append(line).append('\n');
                    continue;
                }
                state.accept(line, emitter);
            }
        } catch (IOException e) {
            // An IOException caused by the watchdog closing the body is expected and handled
            // below; any other read error propagates out of the stream call.
            if (!bored.get() && !tooLong.get()) throw e;
        } finally {
            // Stops this attempt's periodic check without interrupting a run already in progress.
            watch.cancel(false);
        }

        // Nothing reached the client, so this is a refusal before answer and another stop may be
        // tried.
        if (bored.get() && !state.spoke) {
            log.warn("Assistant provider {} said nothing in {} ms",
                    stop.provider().getLabel(), firstTokenTimeoutMs);
            return Refusal.beforeAnswer(new Failure(504,
                    "PROVIDER_UNAVAILABLE", "Модель не ответила"), "модель молчит");
        }

        // Output may already have reached the client, so this refusal is marked mid-stream and no
        // fallback follows.
        if (bored.get() || tooLong.get()) {
            log.warn("Assistant provider {} went silent mid-stream", stop.provider().getLabel());
            return new Refusal(new Failure(504, "PROVIDER_UNAVAILABLE",
                    "Модель перестала отвечать"), "поток оборван", null, true);
        }

        // A body that was not SSE, such as a plain JSON completion, is parsed as a whole, and only
        // when nothing was streamed from it.
        if (!raw.isEmpty() && !state.spoke) {
            state.acceptWhole(raw.toString(), emitter);
        }
        // A 2xx reply with no visible events and no tool calls counts as empty and may fall back.
        if (!state.spoke && state.toolCalls.isEmpty()) {
            log.warn("Assistant provider {} answered 200 with nothing to show: {}",
                    stop.provider().getLabel(), loggable(raw.toString(), stop.apiKey()));
            return Refusal.beforeAnswer(new Failure(502, "PROVIDER_EMPTY_RESPONSE",
                    "Модель вернула пустой ответ"), "пустой ответ провайдера");
        }
        // null means success; finish then settles and writes the closing events.
        return null;
    }

    /** Whether the line belongs to SSE framing: blank, a field, or a comment. */
    private static boolean isEventLine(String line) {
        // Surrounding whitespace is ignored, so an indented data line still counts as SSE.
        String at = line.trim();
        return at.isEmpty()
                || at.startsWith("data:")
                || at.startsWith("event:")
                || at.startsWith("id:")
                || at.startsWith("retry:")
                || at.startsWith(":");
    }

    /**
     * Opens the stream, sending keep-alives to the client while waiting for the
     * response headers, up to the first-byte timeout.
     */
    private HttpResponse<InputStream> open(Stop stop, String payload, EventEmitter emitter)
            throws IOException, InterruptedException, TimeoutException, ExecutionException {
        // sendAsync lets this thread wake up periodically for keep-alives instead of blocking
        // inside send.
        CompletableFuture<HttpResponse<InputStream>> pending = httpClient.sendAsync(
                upstreamRequest(stop, payload, true), HttpResponse.BodyHandlers.ofInputStream());
        // Example with 15000 ms first-byte and 5000 ms keep-alive: three waits of about 5 s each
        // with a keep-alive after each, then TimeoutException.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(firstByteTimeoutMs);
        long step = TimeUnit.MILLISECONDS.toNanos(keepAliveMs);
        // Records whether the response was handed back, so the finally block cancels only a
        // request that nobody will read.
        boolean handedOff = false;
        try {
            while (true) {
                long waiting = deadline - System.nanoTime();
                if (waiting <= 0) throw new TimeoutException();
                try {
                    HttpResponse<InputStream> response =
                            pending.get(Math.min(waiting, step), TimeUnit.NANOSECONDS);
                    handedOff = true;
                    return response;
                } catch (TimeoutException keepWaiting) {
                    // An IOException from the emitter leaves open through the finally block, which
                    // cancels the pending request.
                    emitter.keepAlive();
                }
            }
        } finally {
            if (!handedOff) {
                // A response that still arrives after we stopped waiting is closed.
                pending.cancel(true);
                pending.thenAccept(late -> closeQuietly(late.body()));
            }
        }
    }

    /**
     * Closing path of a successful attempt: tool calls first, then usage, then done.
     */
    private void finish(Stop stop, StreamState state, AiSpend.Reservation reservation,
                        EventEmitter emitter) throws IOException {
        // When tool calls are incomplete, emitToolCalls has already written the error and done
        // events; the usage is still settled, and no usage event or second done follows.
        if (!state.emitToolCalls(emitter)) {
            settleQuietly(reservation, stop, state);
            return;
        }
        // Usage is taken from the state before settling; the usage event pairs these counts with
        // the settled cost.
        AiSpend.Usage usage = state.usage();
        AiSpend.Settled settled = settleQuietly(reservation, stop, state);
        // A failed settle drops the usage event, but the stream still ends with done.
        if (settled != null) {
            ObjectNode event = mapper.createObjectNode();
            event.put("type", "usage");
            event.put("promptTokens", usage.promptTokens());
            event.put("completionTokens", usage.completionTokens());
            event.put("totalTokens", usage.totalTokens());
            // Cost is kept in micro-dollars; for example 2500 micro-USD is sent as costUsd 0.0025.
            event.put("credits", estimate.credits(settled.costMicroUsd()));
            event.put("costUsd", settled.costMicroUsd() / 1_000_000.0);
            emit(emitter, event);
        }
        emitDone(emitter);
    }

    /** Settles the reservation; a failure is logged and yields null. */
    private static AiSpend.Settled settleQuietly(AiSpend.Reservation reservation, Stop stop,
                                                 StreamState state) {
        try {
            // Passes the stop's model row id and the model name the provider reported, which stays
            // null when no chunk named one.
            return reservation.settle(rowIdOf(stop), state.answeredModel, state.usage());
        } catch (RuntimeException e) {
            log.error("Assistant usage was not recorded: {}", e.toString());
            return null;
        }
    }

    /**
     * Records why the turn failed; errors from the spend store are logged and swallowed, so the
     * client still gets its error.
     */
    private static void recordFailure(AiSpend.Reservation reservation, String reason) {
        try {
            reservation.fail(reason);
        } catch (RuntimeException e) {
            log.error("Assistant failure was not recorded: {}", e.toString());
        }
    }

    /**
     * Releases the reservation after either settle or fail; it runs in finally blocks, so its
     * errors are only logged.
     */
    private static void closeReservation(AiSpend.Reservation reservation) {
        try {
            reservation.close();
        } catch (RuntimeException e) {
            log.error("Assistant reservation was not released: {}", e.toString());
        }
    }

    /** The name shown for a stop: model label, model id, or provider label. */
    static String modelLabel(Stop stop) {
        // Example: a model with a blank label and id m1 gives m1; a stop with no model gives
        // String.valueOf of the provider label.
        AiModel model = stop.model();
        if (model != null && model.getLabel() != null && !model.getLabel().isBlank()) {
            return model.getLabel();
        }
        if (model != null && model.getModelId() != null) return model.getModelId();
        return stop.provider() == null ? "" : String.valueOf(stop.provider().getLabel());
    }

    /** Only the delay-in-seconds form of Retry-After; the HTTP-date form yields null. */
    private static Integer retryAfterSec(HttpResponse<?> response) {
        // Example: Retry-After 30 gives 30, -5 is dropped as negative, and an HTTP-date value
        // fails parsing and gives null.
        HttpHeaders headers = response.headers();
        if (headers == null) return null;
        try {
            return headers.firstValue("Retry-After")
                    .map(String::trim)
                    .map(Integer::parseInt)
                    .filter(seconds -> seconds >= 0)
                    .orElse(null);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Close errors are ignored; callers only need the reader unblocked or a late body released.
     */
    private static void closeQuietly(InputStream body) {
        try {
            body.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Checks run in this order: messages, AI switch, file-context enrichment, size, tool count,
     * route, body, then spend. Each failing check returns before reserve, so only a fully prepared
     * turn holds a reservation.
     */
    private Prepared prepare(Request turn, boolean streaming) {
        UUID userId = turn.userId();
        JsonNode request = turn.body();
        // messages must be a non-empty array; a null request body also fails here.
        JsonNode messages = request == null ? null : request.get("messages");
        if (messages == null || !messages.isArray() || messages.isEmpty()) {
            return Prepared.failed(400, "ASSISTANT_MESSAGES_REQUIRED",
                    "Не переданы сообщения");
        }
        if (!externalConfig.isAiEnabled()) {
            return Prepared.failed(400, "ASSISTANT_AI_DISABLED",
                    "ИИ выключен в настройках установки");
        }
        if (fileContexts != null) {
            // Enrichment runs before the size check, so added file context counts toward the
            // character limit.
            messages = fileContexts.enrich(userId, turn.workspaceId(), messages, request.get("contexts"));
        }
        // Counted with a cap, so a huge payload is not walked in full.
        if (approximateChars(messages, MAX_MESSAGES_CHARS) > MAX_MESSAGES_CHARS) {
            return Prepared.failed(400, "ASSISTANT_REQUEST_TOO_LARGE",
                    "Переписка длиннее " + MAX_MESSAGES_CHARS + " символов, начните новый диалог");
        }
        JsonNode tools = request.get("tools");
        // Only an array-valued tools field is counted against MAX_TOOLS.
        if (tools != null && tools.isArray() && tools.size() > MAX_TOOLS) {
            return Prepared.failed(400, "ASSISTANT_TOO_MANY_TOOLS",
                    "Подключено больше " + MAX_TOOLS + " инструментов, отключите часть подключений");
        }

        // A user-requested model reaches the router only through askedModel; null lets the router
        // choose.
        Route route = router.resolve(AiFeature.ASSISTANT, askedModel(request), turn.workspaceId());
        if (route.stops().isEmpty()) {
            return Prepared.failed(400, "ASSISTANT_KEY_MISSING",
                    "Ключ модели не настроен в настройках установки");
        }
        // The first stop is tried first; later stops come from nextAfterFailure.
        Stop stop = route.stops().getFirst();
        String body;
        try {
            body = mapper.writeValueAsString(upstreamBody(request, messages, stop, streaming));
        } catch (Exception e) {
            // A body that cannot be serialized is reported as a 400 before any spend is reserved.
            return Prepared.failed(400, "ASSISTANT_BAD_REQUEST", e.getMessage());
        }
        String model = route.chargedModelId();
        // Spend is reserved against the route's charged model, which may differ from the model of
        // the stop that finally answers; settle later passes that stop's row id.
        AiSpend.Context context = new AiSpend.Context(turn.workspaceId(), userId,
                "ASSISTANT", model, turnEstimate(route), turn.turnId(), route.chargedModelRowId());
        AiSpend.Reservation reservation;
        try {
            // Refused is caught and turned into a 402 failure with the workspace payers.
            reservation = spend.reserve(context);
        } catch (AiSpend.Refused refused) {
            return Prepared.refused(refused,
                    refusals == null ? null : refusals.payers(context.workspaceId()));
        }
        return new Prepared(route, stop, body, messages, reservation, null);
    }

    /**
     * The estimate for one turn, priced from the catalog row of the charged model
     * when it is on the route, otherwise from its id.
     */
    private long turnEstimate(Route route) {
        // Example: charged row id R matches the model of the second stop, so that catalog row's
        // price is used; when no stop carries R or there is no registry, the estimate falls back
        // to the charged model id.
        Optional<AiCatalog.Price> price = models == null || route.chargedModelRowId() == null ? Optional.empty()
                : route.stops().stream()
                .map(Stop::model)
                .filter(m -> m != null && route.chargedModelRowId().equals(m.getId()))
                .findFirst()
                .flatMap(models::priceOf);
        return price.map(estimate::assistantTurn).orElseGet(() -> estimate.assistantTurn(route.chargedModelId()));
    }

    private static UUID rowIdOf(Stop stop) {
        // Null when the stop has no model, so settle gets no row id.
        return stop.model() == null ? null : stop.model().getId();
    }

    /**
     * Counts the characters of field names and values without building the text,
     * stopping once the total passes {@code cap}.
     */
    static int approximateChars(JsonNode node, int cap) {
        // Iterative walk with an explicit stack, so deep nesting cannot overflow the call stack.
        if (node == null) return 0;
        Deque<JsonNode> pending = new ArrayDeque<>();
        pending.push(node);
        int total = 0;
        // The cap is checked before each pop, so the result may exceed cap by one node's
        // contribution. Example: [{"role":"user","content":"hi"}] counts 4+7 for names and 4+2 for
        // values, total 17.
        while (!pending.isEmpty() && total <= cap) {
            JsonNode current = pending.pop();
            if (current.isObject()) {
                for (Iterator<String> names = current.fieldNames(); names.hasNext(); ) {
                    total += names.next().length();
                }
                current.elements().forEachRemaining(pending::push);
            } else if (current.isArray()) {
                current.elements().forEachRemaining(pending::push);
            } else if (current.isTextual()) {
                total += current.textValue().length();
            } else if (!current.isNull()) {
                // Numbers and booleans count by their text form, so 12 counts 2 and true counts 4;
                // JSON null counts nothing.
                total += current.asText().length();
            }
        }
        return total;
    }

    private HttpRequest upstreamRequest(Stop stop, String body, boolean streaming) {
        // Streaming requests time out with the first-byte timeout, non-streaming ones after 120 s;
        // the key is trimmed before it goes into the bearer header.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(stop.chatUrl()))
                .timeout(streaming ? Duration.ofMillis(firstByteTimeoutMs) : REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + stop.apiKey().trim())
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        // Asks for an event stream only on the streaming path.
        if (streaming) builder.header("Accept", "text/event-stream");
        return builder.build();
    }

    private void emitFailure(EventEmitter emitter, Failure failure) throws IOException {
        emitFailure(emitter, failure, null);
    }

    /**
     * Writes the error event, with the payers and the attempts made when present,
     * followed by the done event.
     */
    private void emitFailure(EventEmitter emitter, Failure failure, Attempts attempts)
            throws IOException {
        // Event shape: type error, code, message (empty when null), optional payers, and with
        // attempts also exhausted and retryAfterSec when set.
        ObjectNode event = mapper.createObjectNode();
        event.put("type", "error");
        event.put("code", failure.code());
        event.put("message", failure.message() == null ? "" : failure.message());
        if (failure.payers() != null) event.set("payers", mapper.valueToTree(failure.payers()));
        if (attempts != null && !attempts.tried.isEmpty()) {
            event.set("attempts", mapper.valueToTree(attempts.tried));
            if (attempts.exhausted) event.put("exhausted", true);
            if (attempts.retryAfterSec != null) event.put("retryAfterSec", attempts.retryAfterSec);
        }
        emit(emitter, event);
        // Every error event is followed by done, so the client can always stop reading at done.
        emitDone(emitter);
    }

    private void emitDone(EventEmitter emitter) throws IOException {
        ObjectNode done = mapper.createObjectNode();
        done.put("type", "done");
        emit(emitter, done);
    }

    private void emit(EventEmitter emitter, ObjectNode event) throws IOException {
        // Each event is written as compact JSON text from the node's toString.
        emitter.emit(event.toString());
    }

    /** Reads an error body in full; an unreadable body yields an empty string. */
    private String drain(InputStream body) {
        if (body == null) return "";
        // The stream is closed after reading, which releases the failed response.
        try (InputStream stream = body) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Accumulates what has come over the wire in one stream: usage figures, the
     * answering model, the finish reason and the tool calls.
     */
    private final class StreamState {

        /**
         * Calls keyed by index; LinkedHashMap keeps the order in which indexes first appeared,
         * which is also the order they are emitted in.
         */
        private final Map<Integer, ToolCall> toolCalls = new LinkedHashMap<>();
        /**
         * Token counts are overwritten by each chunk that carries usage, such as the closing chunk
         * that include_usage asks for.
         */
        private int promptTokens;
        private int cachedTokens;
        private int completionTokens;
        private int reasoningTokens;
        private String answeredModel;
        private String finishReason;
        /**
         * Index of the last tool call touched, or -1 before any; resolveIndex uses it for chunks
         * without an index.
         */
        private int lastIndex = -1;
        /** Set once an event has been written to the client. */
        private volatile boolean spoke;

        /**
         * The last Usage field is always 0 here.
         */
        private AiSpend.Usage usage() {
            return new AiSpend.Usage(promptTokens, cachedTokens, completionTokens, reasoningTokens, 0);
        }

        /**
         * Every client-visible event of a stream passes through here, which marks the attempt as
         * spoken and rules out fallback from then on.
         */
        private void say(EventEmitter emitter, ObjectNode frame) throws IOException {
            spoke = true;
            AssistantChatService.this.emit(emitter, frame);
        }

        /**
         * Handles one SSE line: only data lines are read, and the [DONE] marker, empty data and
         * unparseable JSON are ignored.
         */
        private void accept(String line, EventEmitter emitter) throws IOException {
            if (line == null) return;
            String content = line.trim();
            if (!content.startsWith("data:")) return;
            String json = content.substring("data:".length()).trim();
            if (json.isEmpty() || "[DONE]".equals(json)) return;
            JsonNode delta;
            try {
                delta = mapper.readTree(json);
            } catch (Exception e) {
                return;
            }

            // The last non-blank model name seen wins and is passed to settle.
            JsonNode reportedModel = delta.get("model");
            if (reportedModel != null && reportedModel.isTextual()
                    && !reportedModel.asText().isBlank()) {
                answeredModel = reportedModel.asText();
            }
            JsonNode reported = delta.get("usage");
            if (reported != null && reported.isObject()) {
                // asInt with the current value as its default keeps earlier counts when a field is
                // missing.
                promptTokens = reported.path("prompt_tokens").asInt(promptTokens);
                completionTokens = reported.path("completion_tokens").asInt(completionTokens);
                cachedTokens = reported.path("prompt_tokens_details")
                        .path("cached_tokens").asInt(cachedTokens);
                reasoningTokens = reported.path("completion_tokens_details")
                        .path("reasoning_tokens").asInt(reasoningTokens);
            }

            JsonNode choices = delta.path("choices");
            if (!choices.isArray() || choices.isEmpty()) return;
            // Only the first choice is read.
            JsonNode choice = choices.get(0);
            JsonNode reason = choice.path("finish_reason");
            if (reason.isTextual() && !reason.asText().isBlank()) {
                finishReason = reason.asText();
            }
            JsonNode node = choice.path("delta");
            // Reasoning arrives under either name depending on the provider.
            String thought = firstNonBlank(node, "reasoning_content", "reasoning");
            // Reasoning text is forwarded before the content text of the same chunk.
            if (thought != null) {
                ObjectNode reasoning = mapper.createObjectNode();
                reasoning.put("type", "reasoning");
                reasoning.put("text", thought);
                say(emitter, reasoning);
            }
            // Empty content strings are skipped, so they do not count as speaking.
            JsonNode text = node.path("content");
            if (text.isTextual() && !text.asText().isEmpty()) {
                ObjectNode out = mapper.createObjectNode();
                out.put("type", "delta");
                out.put("text", text.asText());
                say(emitter, out);
            }
            JsonNode parts = node.path("tool_calls");
            if (parts.isArray()) {
                for (JsonNode part : parts) acceptToolCall(part, emitter);
            }
        }

        /**
         * Reads a plain JSON completion returned to a streaming request by turning it
         * into a single stream chunk.
         */
        private void acceptWhole(String json, EventEmitter emitter) throws IOException {
            JsonNode whole;
            try {
                whole = mapper.readTree(json);
            } catch (Exception e) {
                return;
            }
            // Anything but a JSON object is ignored, which leaves the attempt empty so streamOnce
            // reports an empty response.
            if (whole == null || !whole.isObject()) return;
            ObjectNode chunk = mapper.createObjectNode();
            if (whole.has("model")) chunk.set("model", whole.get("model"));
            if (whole.has("usage")) chunk.set("usage", whole.get("usage"));
            // Only the first choice is converted; its message becomes the delta of a synthetic
            // chunk.
            JsonNode message = whole.path("choices").path(0);
            if (message.isObject()) {
                ObjectNode choice = chunk.putArray("choices").addObject();
                if (message.has("finish_reason")) {
                    choice.set("finish_reason", message.get("finish_reason"));
                }
                JsonNode inner = message.path("message");
                // A deep copy, so adding indexes does not change the parsed reply.
                ObjectNode piece = inner.isObject() ? (ObjectNode) inner.deepCopy()
                        : mapper.createObjectNode();
                // Calls without an index get their position in the list.
                if (piece.get("tool_calls") instanceof ArrayNode calls) {
                    for (int i = 0; i < calls.size(); i++) {
                        if (calls.get(i) instanceof ObjectNode call && !call.has("index")) {
                            // Example: two calls without indexes get 0 and 1, so resolveIndex
                            // keeps them apart instead of merging them into one call.
                            call.put("index", i);
                        }
                    }
                }
                choice.set("delta", piece);
            }
            // Reuses accept, so a whole reply produces the same events and state that a stream
            // would.
            accept("data: " + chunk, emitter);
        }

        /**
         * Returns the first listed field that holds a non-empty string, or null.
         */
        private static String firstNonBlank(JsonNode node, String... names) {
            for (String name : names) {
                JsonNode value = node.path(name);
                if (value.isTextual() && !value.asText().isEmpty()) return value.asText();
            }
            return null;
        }

        /**
         * Adds one tool-call chunk to its call, announcing a newly named call and
         * forwarding each piece of arguments as it arrives.
         */
        private void acceptToolCall(JsonNode part, EventEmitter emitter) throws IOException {
            // lastIndex is updated after resolving, so the next chunk without an index follows
            // this call.
            int slot = resolveIndex(part);
            lastIndex = slot;
            // The first chunk for an index creates the call, and later chunks add to it.
            ToolCall call = toolCalls.computeIfAbsent(slot, key -> new ToolCall());
            JsonNode id = part.get("id");
            if (id != null && id.isTextual() && !id.asText().isBlank()) call.id = id.asText();
            JsonNode function = part.path("function");
            JsonNode name = function.get("name");
            if (name != null && name.isTextual() && !name.asText().isBlank()) {
                // tool_call_start goes out only the first time a call gets a name; a later name
                // replaces it without a second start event.
                boolean announce = call.name == null;
                call.name = name.asText();
                if (announce) {
                    ObjectNode event = mapper.createObjectNode();
                    event.put("type", "tool_call_start");
                    event.put("name", call.name);
                    say(emitter, event);
                }
            }
            JsonNode arguments = function.get("arguments");
            if (arguments != null && arguments.isTextual()) {
                String slice = arguments.asText();
                // Arguments are kept whole for the final tool_calls event and also forwarded slice
                // by slice.
                call.arguments.append(slice);
                ObjectNode event = mapper.createObjectNode();
                event.put("type", "tool_call_partial");
                event.put("index", slot);
                // A slice may arrive before the name, in which case the name is sent empty.
                event.put("name", call.name == null ? "" : call.name);
                event.put("arguments", slice);
                say(emitter, event);
            }
        }

        /**
         * A chunk without an index belongs to the last call started, unless it names
         * a different call id, which starts the next one.
         */
        private int resolveIndex(JsonNode part) {
            JsonNode explicit = part.get("index");
            // An explicit numeric index always wins.
            if (explicit != null && explicit.isNumber()) return explicit.asInt();
            // The first call without an index goes to slot 0.
            if (lastIndex < 0) return 0;
            JsonNode id = part.get("id");
            String announced = id == null || !id.isTextual() ? null : id.asText();
            ToolCall current = toolCalls.get(lastIndex);
            boolean different = announced != null && !announced.isBlank()
                    && current != null && current.id != null && !announced.equals(current.id);
            // Example: the call at slot 0 has id a; a chunk with id b goes to slot 1, and a chunk
            // with id a or no id stays at 0.
            return different ? lastIndex + 1 : lastIndex;
        }

        /**
         * Writes the collected tool calls; returns false when the stream ended
         * without finishing them.
         */
        private boolean emitToolCalls(EventEmitter emitter) throws IOException {
            // No tool calls means nothing to write, which counts as success.
            if (toolCalls.isEmpty()) return true;
            if (!"tool_calls".equals(finishReason)) {
                // The stream ended with calls in it but without a tool_calls finish, so
                // the last call may be incomplete.
                AssistantChatService.this.emitFailure(emitter, new Failure(502,
                        "PROVIDER_STREAM_TRUNCATED", "Модель оборвала вызов инструмента"));
                return false;
            }
            ObjectNode out = mapper.createObjectNode();
            out.put("type", "tool_calls");
            ArrayNode array = out.putArray("calls");
            toolCalls.forEach((index, call) -> {
                ObjectNode node = array.addObject();
                // A missing id is filled as call_ plus the index, for example call_0.
                node.put("id", call.id == null ? "call_" + index : call.id);
                node.put("name", call.name == null ? "" : call.name);
                // Arguments are sent as the concatenated string, not parsed.
                node.put("arguments", call.arguments.toString());
            });
            AssistantChatService.this.emit(emitter, out);
            return true;
        }
    }

    /** A tool call assembled from its stream chunks. */
    private static final class ToolCall {

        private String id;
        private String name;
        private final StringBuilder arguments = new StringBuilder();
    }

    /**
     * Turns one non-streaming provider reply into a Reply, either recording a failure or settling
     * the reservation.
     */
    private Reply translate(Stop stop, int status, String body, AiSpend.Reservation reservation) {
        if (status / 100 != 2) {
            log.warn("Assistant provider {} answered {}: {}",
                    stop.provider().getLabel(), status, loggable(body, stop.apiKey()));
            recordFailure(reservation, status + " от провайдера");
            Failure failure = providerFailure(status, body);
            return error(failure.status(), failure.code(), failure.message());
        }
        JsonNode response;
        try {
            response = mapper.readTree(body);
        } catch (Exception e) {
            log.warn("Assistant provider {} answered with non-JSON body", stop.provider().getLabel());
            recordFailure(reservation, "нечитаемый ответ");
            return error(502, "PROVIDER_ERROR", "Модель вернула нечитаемый ответ");
        }
        // A missing or non-array choices field is an error even with status 200.
        JsonNode choices = response == null ? null : response.get("choices");
        if (choices == null || !choices.isArray()) {
            log.warn("Assistant provider {} answered without choices: {}",
                    stop.provider().getLabel(), loggable(body, stop.apiKey()));
            recordFailure(reservation, "ответ без choices");
            return error(502, "PROVIDER_ERROR", "Модель вернула ответ без вариантов");
        }

        JsonNode reported = response.path("usage");
        // Missing usage fields count as 0.
        AiSpend.Usage usage = new AiSpend.Usage(
                reported.path("prompt_tokens").asInt(0),
                reported.path("prompt_tokens_details").path("cached_tokens").asInt(0),
                reported.path("completion_tokens").asInt(0),
                reported.path("completion_tokens_details").path("reasoning_tokens").asInt(0), 0);
        // An exception thrown by settle reaches complete's generic handler, which reports 502.
        AiSpend.Settled settled = reservation.settle(rowIdOf(stop), response.path("model").asText(null), usage);
        ObjectNode usageOut = mapper.createObjectNode();
        usageOut.put("prompt_tokens", usage.promptTokens());
        usageOut.put("completion_tokens", usage.completionTokens());
        usageOut.put("total_tokens", usage.totalTokens());
        // Credits and the dollar cost both derive from the settled micro-dollar cost.
        usageOut.put("credits", estimate.credits(settled.costMicroUsd()));
        usageOut.put("cost_usd", settled.costMicroUsd() / 1_000_000.0);

        ObjectNode out = mapper.createObjectNode();
        // Only the choices and our own usage figures are passed on.
        out.set("choices", choices);
        out.set("usage", usageOut);
        try {
            return new Reply(200, mapper.writeValueAsString(out));
        } catch (Exception e) {
            return error(500, "ASSISTANT_REPLY_FAILED", e.getMessage());
        }
    }

    /** Maps a provider's error status to the failure shown to the client. */
    static Failure providerFailure(int status, String body) {
        // Order matters: 402 and quota-worded 429s are checked first, so only the remaining 429s
        // become rate limits.
        if (status == 402
                || (status == 429 && quotaExhausted(body))) {
            // A 429 whose body names an exhausted balance is a quota, not a rate limit.
            return new Failure(402, "PROVIDER_QUOTA",
                    "У провайдера модели закончился баланс");
        }
        // A rejected key is reported as 502 PROVIDER_UNAUTHORIZED, which streamFrom treats as an
        // account refusal.
        if (status == 401
                || status == 403) {
            return new Failure(502, "PROVIDER_UNAUTHORIZED",
                    "Провайдер не принял ключ установки");
        }
        if (status == 429) {
            return new Failure(429, "PROVIDER_RATE_LIMIT",
                    "Провайдер ограничил частоту запросов");
        }
        // Any 5xx becomes 503; everything else, such as 400 or 404, falls through to
        // PROVIDER_ERROR with 502.
        if (status >= 500) {
            return new Failure(503, "PROVIDER_UNAVAILABLE",
                    "Провайдер временно недоступен");
        }
        return new Failure(502, "PROVIDER_ERROR", "Провайдер отклонил запрос");
    }

    /** Phrases in an error body that mean the provider balance has run out. */
    private static final List<String> QUOTA_MARKERS = List.of(
            "insufficient_quota",
            "credit_balance_exhausted",
            "billing_hard_limit",
            "credit balance is too low");

    /** Whether the body names money running out, rather than a request rate. */
    static boolean quotaExhausted(String body) {
        // Lowercased with the ROOT locale so matching does not depend on the server locale; for
        // example Insufficient_Quota matches.
        if (body == null || body.isBlank()) return false;
        String lowered = body.toLowerCase(Locale.ROOT);
        return QUOTA_MARKERS.stream().anyMatch(lowered::contains);
    }

    /**
     * The first part of a body, fit for the log: the key, its last four characters
     * and anything shaped like a secret are masked.
     */
    static String loggable(String body, String apiKey) {
        if (body == null || body.isBlank()) return "";
        // The body is cut to 500 characters first, then masked.
        String cut = body.length() > LOGGED_BODY_CHARS ? body.substring(0, LOGGED_BODY_CHARS) : body;
        String secret = apiKey == null ? "" : apiKey.trim();
        if (!secret.isEmpty()) {
            // Example: key abcd1234efgh (12 chars) is replaced in full, then its last four
            // characters efgh wherever they still appear; keys shorter than 8 characters get only
            // the full replacement.
            cut = cut.replace(secret, "***");
            if (secret.length() >= 8) {
                cut = cut.replace(secret.substring(secret.length() - 4), "***");
            }
        }
        // Then anything like sk-, key_ or token- followed by at least four id characters,
        // case-insensitive, and any run of 32 or more hex digits.
        cut = SECRET_LIKE.matcher(cut).replaceAll("***");
        return HEX_SECRET.matcher(cut).replaceAll("***");
    }

    // A secret-like prefix followed by a separator and a body.
    private static final Pattern SECRET_LIKE = Pattern.compile(
            "(?i)(sk|key|token)[-_][A-Za-z0-9_\\-]{4,}");
    // A long hexadecimal string.
    private static final Pattern HEX_SECRET = Pattern.compile("\\b[0-9a-fA-F]{32,}\\b");

    /**
     * The upstream body is assembled from the validated fields only, so other fields
     * in the browser's request never reach a provider.
     */
    private Map<String, Object> upstreamBody(JsonNode request, JsonNode messages,
                                             Stop stop, boolean streaming) {
        // LinkedHashMap keeps model, messages, tools, tool_choice and the stream fields in that
        // order.
        Map<String, Object> out = new LinkedHashMap<>();
        // The stop's model id, so each fallback stop gets its own body.
        out.put("model", stop.modelId());
        out.put("messages", UpstreamPayload.messages(messages, mapper));
        // Tools and tool_choice are sent only when there are tools.
        JsonNode tools = UpstreamPayload.tools(request.get("tools"), mapper);
        if (!tools.isEmpty()) {
            out.put("tools", tools);
            JsonNode choice = request.get("tool_choice");
            // Only required and none pass through; any other value, including an object naming a
            // function, becomes auto.
            out.put("tool_choice", choice != null && ("required".equals(choice.asText())
                    || "none".equals(choice.asText())) ? choice.asText() : "auto");
        }
        if (streaming) {
            out.put("stream", true);
            // include_usage asks for a closing chunk with token counts, which StreamState reads
            // for settling.
            out.put("stream_options", Map.of("include_usage", true));
        }
        return out;
    }

    /**
     * Accepts a model from the user only when per-user choice is enabled and the
     * model may be chosen; otherwise the router's default is used.
     */
    private String askedModel(JsonNode request) {
        // With user choice off, any model in the request is ignored.
        if (!externalConfig.isUserModelChoice()) return null;
        JsonNode asked = request.get("model");
        if (asked == null || !asked.isTextual() || asked.asText().isBlank()) return null;
        String wanted = asked.asText().trim();
        // auto, in any letter case, leaves the choice to the router.
        if ("auto".equalsIgnoreCase(wanted)) return null;
        // Without a registry the wanted model is passed on unchecked.
        return models != null && !models.choosableByPeople(wanted) ? null : wanted;
    }

    /**
     * Body shape: {"error":{"code","message","payers"?}}, with payers only when present.
     */
    private Reply error(Failure failure) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", failure.code());
        body.put("message", failure.message() == null ? "" : failure.message());
        if (failure.payers() != null) body.put("payers", failure.payers());
        try {
            return new Reply(failure.status(), mapper.writeValueAsString(Map.of("error", body)));
        } catch (Exception e) {
            // A body built by hand if serialization fails; it carries only the code.
            return new Reply(failure.status(), "{\"error\":{\"code\":\"" + failure.code() + "\"}}");
        }
    }

    private Reply error(int status, String code, String message) {
        // Map.of rejects null values, so a null message is replaced by an empty string; the code
        // must not be null.
        Map<String, Object> body = Map.of("error", Map.of(
                "code", code, "message", message == null ? "" : message));
        try {
            return new Reply(status, mapper.writeValueAsString(body));
        } catch (Exception e) {
            return new Reply(status, "{\"error\":{\"code\":\"" + code + "\"}}");
        }
    }
}
