/*
 * Builds a chat-completions request from a stage's model config and one request's instructions,
 * input and optional JSON schema, posts it over HTTP, and maps the reply into a MeetingAiResponse.
 * The body always carries one system and one user message; optional fields are added only when the
 * config holds a value. Every outcome, including a non-2xx status, a parse error, an I/O error or
 * an interruption, is returned as a response rather than thrown, with errors going through
 * failed(). The raw reply body is kept so that its SHA-256 hash can be attached even when the
 * reply cannot be parsed.
 */
package com.eldanix.service.meetinganalysis.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * The CHAT protocol: an OpenAI-compatible {@code /chat/completions} call whose answer is a JSON
 * object shaped by the stage's schema ({@code response_format: json_schema}).
 */
@Component
public class ChatCompletionsMeetingAiClient implements MeetingAiClient {

    /**
     * Created here rather than injected; it both serialises the request body and parses the reply
     * envelope and the model's content.
     */
    private final ObjectMapper json = new ObjectMapper();

    @Override
    public String protocol() {
        // This name is also stamped into every response built here, failed ones included.
        return "CHAT";
    }

    @Override
    public MeetingAiResponse execute(MeetingAiRequest request) {
        StageModelConfig config = request.modelConfig();
        // Taken before the body is built, so the reported latency includes serialisation as well
        // as the network round trip.
        long started = System.currentTimeMillis();
        // Declared outside the try so the catch blocks can hash whatever body arrived; it stays
        // null, and so gives a null hash, when the failure happens before a reply.
        String raw = null;
        try {
            ObjectNode body = json.createObjectNode();
            body.put("model", config.model());
            body.putArray("messages")
                    .add(json.createObjectNode().put("role", "system").put("content", nz(request.instructions())))
                    .add(json.createObjectNode().put("role", "user").put("content", nz(request.input())));
            // Without a schema no response_format is sent, and the status then depends only on
            // whether the content happens to parse as a JSON object.
            if (request.schema() != null) {
                ObjectNode format = body.putObject("response_format").put("type", "json_schema");
                format.putObject("json_schema")
                        .put("name", request.schemaName() == null ? "result" : request.schemaName())
                        .put("strict", true)
                        .set("schema", request.schema());
            }
            // A null limit leaves the key out entirely, so the provider's own default applies.
            if (config.maxOutputTokens() != null) {
                body.put("max_completion_tokens", config.maxOutputTokens());
            }
            // Reasoning effort and verbosity are sent only when the model is flagged as supporting
            // them, even if a value is configured.
            if (config.supportsReasoning() && config.reasoningEffort() != null) {
                body.put("reasoning_effort", config.reasoningEffort());
            }
            if (config.supportsVerbosity() && config.verbosity() != null) {
                body.put("verbosity", config.verbosity());
            }
            if (config.store() != null) {
                body.put("store", config.store());
            }
            // Both timeouts have a floor of 1000 ms: a readTimeoutMs of 0 or 250 becomes one
            // second.
            HttpRequest.Builder http = HttpRequest.newBuilder(URI.create(config.endpoint()))
                    .timeout(Duration.ofMillis(Math.max(1_000, config.readTimeoutMs())))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body), StandardCharsets.UTF_8));
            if (config.apiKey() != null && !config.apiKey().isBlank()) {
                http.header("Authorization", "Bearer " + config.apiKey());
            }
            // A new client is built on each call because the connect timeout comes from the
            // per-stage config.
            HttpResponse<String> answer = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(Math.max(1_000, config.connectTimeoutMs())))
                    .build()
                    .send(http.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            raw = answer.body();
            long latency = System.currentTimeMillis() - started;
            // Any 2xx passes: 201 is accepted, while 404 yields code "HTTP_404" with the raw body
            // as the message.
            if (answer.statusCode() / 100 != 2) {
                return failed(config, latency, raw, "HTTP_" + answer.statusCode(), raw);
            }
            // A malformed envelope throws here and ends up in the generic catch as
            // TRANSPORT_ERROR.
            JsonNode root = json.readTree(raw);
            // path() yields missing nodes instead of null, so a reply without choices gives null
            // text and then FAILED.
            JsonNode choice = root.path("choices").path(0);
            JsonNode message = choice.path("message");
            JsonNode usage = root.path("usage");
            MeetingAiUsage tokens = new MeetingAiUsage(
                    longOrNull(usage.path("prompt_tokens")),
                    longOrNull(usage.path("completion_tokens")),
                    longOrNull(usage.path("completion_tokens_details").path("reasoning_tokens")),
                    longOrNull(usage.path("total_tokens")));
            String refusal = message.path("refusal").isTextual() ? message.path("refusal").asText() : null;
            String text = message.path("content").isTextual() ? message.path("content").asText() : null;
            JsonNode parsed = null;
            // Content that is not JSON leaves parsed null, which later maps to FAILED with
            // INVALID_JSON.
            if (text != null) {
                try {
                    parsed = json.readTree(text);
                } catch (Exception notJson) {
                    parsed = null;
                }
            }
            // Precedence matters: a refusal wins, then finish_reason "length" even if the content
            // parsed, then the object check; content "[1,2]" parses but is not an object, so it is
            // FAILED.
            String status = refusal != null ? MeetingAiResponse.STATUS_REFUSED
                    : "length".equals(choice.path("finish_reason").asText()) ? MeetingAiResponse.STATUS_INCOMPLETE
                    : parsed != null && parsed.isObject() ? MeetingAiResponse.STATUS_COMPLETED
                    : MeetingAiResponse.STATUS_FAILED;
            // The model name falls back to the configured one when the reply omits it; a missing
            // id becomes null.
            return new MeetingAiResponse(config.provider(), protocol(), root.path("model").asText(config.model()),
                    null, root.path("id").asText(null), text, parsed, status,
                    MeetingAiResponse.STATUS_INCOMPLETE.equals(status) ? "max_output_tokens" : null,
                    refusal, tokens, latency, hash(raw),
                    MeetingAiResponse.STATUS_FAILED.equals(status) ? "INVALID_JSON" : null,
                    MeetingAiResponse.STATUS_FAILED.equals(status) ? "The answer is not a JSON object" : null,
                    Map.of());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send() cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return failed(config, System.currentTimeMillis() - started, raw, "INTERRUPTED", e.toString());
        } catch (Exception e) {
            return failed(config, System.currentTimeMillis() - started, raw, "TRANSPORT_ERROR", e.toString());
        }
    }

    /**
     * Failed responses carry no text, parsed content or refusal, and their token usage is empty.
     */
    private MeetingAiResponse failed(StageModelConfig config, long latency, String raw, String code, String message) {
        return new MeetingAiResponse(config.provider(), protocol(), config.model(), null, null, null, null,
                MeetingAiResponse.STATUS_FAILED, null, null, MeetingAiUsage.empty(), latency, hash(raw),
                code, message, Map.of());
    }

    private static Long longOrNull(JsonNode node) {
        // Only numeric nodes count; a missing field or a string such as "12" gives null, not 0.
        return node.isNumber() ? node.asLong() : null;
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }

    /**
     * Yields 64 lowercase hex characters; a null body gives null.
     */
    private static String hash(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
