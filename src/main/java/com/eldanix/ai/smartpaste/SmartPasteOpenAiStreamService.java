/*
 * Sends a chat conversation to a streaming chat-completions endpoint and passes each content block
 * of the model's JSON answer to a caller-supplied BlockEmitter as soon as that block is complete.
 * stream resolves the smart-paste route from AiRouter, posts the request to each stop in turn
 * until one succeeds, and feeds the server-sent-event lines into a fresh StreamParseState. That
 * state object gathers the streamed text, tracks JSON nesting to cut out blocks mid-stream, and
 * records the model name, token usage and length truncation. When the stream ends, finish either
 * returns the outcome or, if nothing was emitted during streaming, parses the whole gathered text
 * and emits its blocks then.
 */
package com.eldanix.ai.smartpaste;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.ModelParams;
import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiRouter;
import com.eldanix.ai.registry.Route;
import com.eldanix.ai.registry.Stop;
import com.eldanix.aigate.AiSpend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Each stream call creates its own StreamParseState, so no parse state is shared between calls on
 * this instance.
 */
@Service
public class SmartPasteOpenAiStreamService {

    /**
     * Applies only to the HttpClient built by the public constructor; a client passed to the
     * package-private constructors keeps its own settings.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Set on every attempt, so each stop in the failover loop gets its own 60 seconds.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);

    /**
     * Captures the body of the first Markdown code fence, optionally tagged json in any letter
     * case: a fence opened with ```json around [ ... ] yields just [ ... ]. Used only by the
     * end-of-stream fallback.
     */
    private static final Pattern FENCED_JSON = Pattern.compile("```(?:json)?\\s*([\\s\\S]*?)```", Pattern.CASE_INSENSITIVE);

    /**
     * Allowlist of block types passed to the emitter; a block with any other type, a missing type
     * or a non-text type is dropped and not counted as emitted.
     */
    private static final Set<String> SIMPLE_BLOCK_TYPES = Set.of(
        "h1", "h2", "h3", "h4", "h5", "h6", "p", "bullet", "number", "check", "quote", "callout", "code", "table", "hr");

    /**
     * 0.1 unless the property is set; handed to ModelParams together with the model id for each
     * request.
     */
    @Value("${smartpaste.openai.temperature:0.1}")
    private double temperature;

    /**
     * 16384 unless the property is set.
     */
    @Value("${smartpaste.openai.max-tokens:16384}")
    private int maxTokens;

    private final ObjectMapper objectMapper;

    private final HttpClient httpClient;

    private final AiRouter router;

    /**
     * Container entry point: builds its own HttpClient with the connect timeout.
     */
    @Autowired
    public SmartPasteOpenAiStreamService(final ObjectMapper objectMapper, final AiRouter router) {
        this(objectMapper, HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build(), router);
    }

    /**
     * Leaves router null, so resolveModel returns null; parseSseLines works regardless because it
     * needs only the mapper and the emitter.
     */
    SmartPasteOpenAiStreamService(final ObjectMapper objectMapper, final HttpClient httpClient) {
        this(objectMapper, httpClient, null);
    }

    SmartPasteOpenAiStreamService(final ObjectMapper objectMapper, final HttpClient httpClient, final AiRouter router) {
        this.objectMapper = objectMapper;
        this.httpClient = httpClient;
        this.router = router;
    }

    /**
     * Blocks reach the emitter during this call, in the order they close, and the outcome is
     * returned after the whole stream is read. An IOException from the emitter stops reading and
     * propagates. Throws when the route has no stops or when every stop fails.
     */
    public SmartPasteStreamOutcome stream(final List<SmartPasteChatMessage> messages, final BlockEmitter emitter) throws IOException {
        final Route route = router.resolve(AiFeature.SMART_PASTE, null);
        if (route.stops().isEmpty()) {
            throw new IOException("Модель для умной вставки не настроена");
        }
        HttpResponse<InputStream> response = null;
        String lastError = "";
        // Try each configured stop in order until one answers with a 2xx status.
        for (final Stop stop : route.stops()) {
            final HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(stop.chatUrl()))
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + stop.apiKey().trim())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(buildRequestBody(messages, stop.modelId())), StandardCharsets.UTF_8))
                .build();
            final HttpResponse<InputStream> attempt;
            try {
                attempt = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            } catch (final InterruptedException e) {
                // Interruption aborts the whole failover instead of trying the next stop; the
                // interrupt flag is restored before rethrowing as IOException.
                Thread.currentThread().interrupt();
                throw new IOException("OpenAI request interrupted", e);
            } catch (final IOException unreachable) {
                // A connection failure or timeout only records the error and moves on to the next
                // stop.
                lastError = unreachable.toString();
                continue;
            }
            if (attempt.statusCode() < 200 || attempt.statusCode() >= 300) {
                // The error body is read fully so the message includes the server's explanation
                // along with the status.
                lastError = "OpenAI API error: " + attempt.statusCode() + " " + readBody(attempt.body());
                continue;
            }
            response = attempt;
            break;
        }
        // Null here means every stop failed; only the most recent failure's message is reported.
        if (response == null) {
            throw new IOException(lastError);
        }
        // Stream and reader are closed when parsing ends, including when the parser or emitter
        // throws.
        try (InputStream body = response.body();
             BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
            return parseSseLines(reader, emitter);
        }
    }

    /**
     * Same parsing as the reader path, for lines already in memory; each call gets a fresh state.
     */
    SmartPasteStreamOutcome parseSseLines(final List<String> lines, final BlockEmitter emitter) throws IOException {
        final StreamParseState state = new StreamParseState(objectMapper, emitter);
        for (final String line : lines) {
            state.acceptLine(line);
        }
        return state.finish();
    }

    private SmartPasteStreamOutcome parseSseLines(final BufferedReader reader, final BlockEmitter emitter) throws IOException {
        final StreamParseState state = new StreamParseState(objectMapper, emitter);
        String line;
        while ((line = reader.readLine()) != null) {
            state.acceptLine(line);
        }
        return state.finish();
    }

    /**
     * Maps each message to a role/content pair, turns on streaming with include_usage so token
     * counts arrive in the stream, and hands the body and model id to ModelParams for temperature
     * and output limit.
     */
    private Map<String, Object> buildRequestBody(final List<SmartPasteChatMessage> messages, final String model) {
        final List<Map<String, String>> formattedMessages = messages.stream()
            .map(m -> Map.of("role", m.role(), "content", m.content()))
            .toList();

        // LinkedHashMap keeps the keys in insertion order in the serialized JSON.
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("messages", formattedMessages);
        body.put("stream", true);
        body.put("stream_options", Map.of("include_usage", true));
        ModelParams.temperature(body, model, temperature);
        ModelParams.maxOutputTokens(body, model, maxTokens);
        return body;
    }

    public String resolveModel() {
        // Reports the route's chargedModelId without sending anything; the model named by the
        // stream itself comes back separately as answeredModel in the outcome.
        return router == null ? null : router.resolve(AiFeature.SMART_PASTE, null).chargedModelId();
    }

    /**
     * Used only for error messages: a null body or a read failure yields an empty string, so the
     * status code is still reported.
     */
    private String readBody(final InputStream body) {
        if (body == null) {
            return "";
        }
        try {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException ignored) {
            return "";
        }
    }

    /**
     * Mutable parser for one stream; lines must arrive in order because nesting and string state
     * carry from one delta to the next.
     */
    private static final class StreamParseState {

        private final ObjectMapper objectMapper;

        private final BlockEmitter emitter;

        /**
         * Every content character received, including any text around the JSON; blockStart indexes
         * into it and finish reparses it.
         */
        private final StringBuilder fullContent = new StringBuilder();

        private boolean truncated = false;

        /**
         * Last non-blank model name seen in any chunk; null if no chunk named one.
         */
        private String answeredModel;

        /**
         * Token counts from the stream's usage object; they stay zero if none arrives.
         */
        private int promptTokens;

        private int cachedTokens;

        private int completionTokens;

        private int reasoningTokens;

        /**
         * Object nesting counted outside strings; the guard in processDelta keeps it from going
         * below zero.
         */
        private int braceDepth = 0;

        /**
         * Set when a [ appears at depth zero, meaning the answer is a bare array; then no block is
         * cut out mid-stream and finish does all the parsing.
         */
        private boolean topLevelArray = false;

        /**
         * String and escape flags persist across deltas, so a string split between two chunks, or
         * an escape at the end of one chunk, is still tracked.
         */
        private boolean inString = false;

        private boolean escapeNext = false;

        /**
         * Index in fullContent of the { that opened the current depth-2 object, or -1 when none is
         * open.
         */
        private int blockStart = -1;

        /**
         * Count of blocks passed to the emitter; finish uses zero to decide on the fallback.
         */
        private int emittedBlocks = 0;

        private StreamParseState(final ObjectMapper objectMapper, final BlockEmitter emitter) {
            this.objectMapper = objectMapper;
            this.emitter = emitter;
        }

        /**
         * Only data: lines with JSON payloads count; blank lines, other event fields, the [DONE]
         * marker and unparsable payloads are skipped without error.
         */
        private void acceptLine(final String line) throws IOException {
            if (line == null) {
                return;
            }
            final String trimmed = line.trim();
            if (trimmed.isEmpty() || !trimmed.startsWith("data:")) {
                return;
            }
            final String dataPayload = trimmed.substring(5).trim();
            if (dataPayload.isEmpty() || "[DONE]".equals(dataPayload)) {
                return;
            }

            final JsonNode root;
            try {
                root = objectMapper.readTree(dataPayload);
            } catch (final Exception ignored) {
                return;
            }

            final JsonNode model = root.path("model");
            if (model.isTextual() && !model.asText().isBlank()) {
                answeredModel = model.asText();
            }
            final JsonNode reported = root.path("usage");
            if (reported.isObject()) {
                // asInt with the current value as default keeps earlier counts when a later usage
                // object lacks a field.
                promptTokens = reported.path("prompt_tokens").asInt(promptTokens);
                completionTokens = reported.path("completion_tokens").asInt(completionTokens);
                cachedTokens = reported.path("prompt_tokens_details").path("cached_tokens").asInt(cachedTokens);
                reasoningTokens = reported.path("completion_tokens_details").path("reasoning_tokens").asInt(reasoningTokens);
            }

            // A chunk without choices, such as one carrying only usage, stops here after model and
            // usage are recorded.
            final JsonNode choices = root.path("choices");
            if (!choices.isArray() || choices.isEmpty()) {
                return;
            }

            // Only the first choice is read; any others are ignored.
            final JsonNode firstChoice = choices.get(0);

            final String finishReason = firstChoice.path("finish_reason").asText("");
            if ("length".equalsIgnoreCase(finishReason)) {
                truncated = true;
            }

            // Chunks whose delta has no textual content, such as a role-only or final chunk, add
            // nothing to the text.
            final JsonNode deltaNode = firstChoice.path("delta").path("content");
            if (!deltaNode.isTextual()) {
                return;
            }

            processDelta(deltaNode.asText());
        }

        // Tracks JSON nesting across streamed chunks and emits each second-level object as soon as it closes.
        private void processDelta(final String delta) throws IOException {
            for (int i = 0; i < delta.length(); i++) {
                final char ch = delta.charAt(i);
                // Every character is appended before any check, so blockStart and the substring
                // indices line up with fullContent.
                fullContent.append(ch);

                // The character after a backslash inside a string is skipped, so an escaped quote
                // does not end the string.
                if (escapeNext) {
                    escapeNext = false;
                    continue;
                }
                if (ch == '\\' && inString) {
                    escapeNext = true;
                    continue;
                }
                if (ch == '"') {
                    inString = !inString;
                    continue;
                }
                if (inString) {
                    continue;
                }

                // A [ marks a top-level array only at depth zero; inside an object, as in
                // {"blocks":[...]}, it leaves the flag false.
                if (ch == '[' && braceDepth == 0) {
                    topLevelArray = true;
                } else if (ch == '{') {
                    braceDepth++;
                    // For {"blocks":[{"type":"p","text":"hi"}]} the inner { brings depth to 2, so
                    // its position is recorded; objects nested inside a block reach depth 3 and
                    // leave blockStart alone.
                    if (braceDepth == 2 && !topLevelArray) {
                        blockStart = fullContent.length() - 1;
                    }
                } else if (ch == '}') {
                    if (braceDepth > 0) {
                        braceDepth--;
                    }
                    // Closing back to depth 1 ends the block: the substring from blockStart to
                    // here, {"type":"p","text":"hi"} in the example, is parsed and emitted after
                    // blockStart is reset.
                    if (braceDepth == 1 && blockStart != -1) {
                        final String blockJson = fullContent.substring(blockStart);
                        blockStart = -1;
                        emitIfSimpleBlock(blockJson);
                    }
                }
            }
        }

        /**
         * A fragment that fails to parse is dropped without being counted, so finish's fallback
         * still runs if nothing else was emitted.
         */
        private void emitIfSimpleBlock(final String candidateJson) throws IOException {
            final JsonNode node;
            try {
                node = objectMapper.readTree(candidateJson);
            } catch (final Exception ignored) {
                return;
            }
            emitBlockNode(node);
        }

        private void emitBlockNode(final JsonNode node) throws IOException {
            if (!isSimpleBlock(node)) {
                return;
            }
            // The node is re-serialized through the mapper rather than passed on as the raw
            // substring.
            emitter.emit(objectMapper.writeValueAsString(node));
            emittedBlocks++;
        }

        private AiSpend.Usage usage() {
            return new AiSpend.Usage(promptTokens, cachedTokens, completionTokens, reasoningTokens, 0);
        }

        private SmartPasteStreamOutcome outcome() {
            return new SmartPasteStreamOutcome(truncated, emittedBlocks, answeredModel, usage());
        }

        // Falls back to parsing the whole collected content when nothing was emitted while streaming.
        private SmartPasteStreamOutcome finish() throws IOException {
            // Once any block went out during streaming, the gathered text is not reparsed, even if
            // other fragments were dropped.
            if (emittedBlocks > 0) {
                return outcome();
            }

            String jsonCandidate = fullContent.toString().trim();
            if (jsonCandidate.isEmpty()) {
                throw new IOException("No blocks in AI response");
            }
            // If the answer is wrapped in a Markdown fence, only the first fenced body is parsed.
            final Matcher matcher = FENCED_JSON.matcher(jsonCandidate);
            if (matcher.find()) {
                jsonCandidate = matcher.group(1).trim();
            }
            // Invalid JSON makes readTree throw a Jackson exception, which is an IOException and
            // leaves stream as such.
            final JsonNode parsed = objectMapper.readTree(jsonCandidate);
            final JsonNode blocks = resolveBlocks(parsed);
            // A blocks or children value that is not an array, or an empty array, counts as no
            // blocks.
            if (blocks == null || !blocks.isArray() || blocks.isEmpty()) {
                throw new IOException("No blocks in AI response");
            }

            for (final JsonNode block : blocks) {
                emitBlockNode(block);
            }
            // Reached when every block fails the type allowlist.
            if (emittedBlocks == 0) {
                throw new IOException("No blocks in AI response");
            }
            return outcome();
        }

        /**
         * Accepts a bare array, or an object whose blocks field, checked before children, holds
         * the list; anything else yields null.
         */
        private JsonNode resolveBlocks(final JsonNode parsed) {
            if (parsed == null || parsed.isNull()) {
                return null;
            }
            if (parsed.isArray()) {
                return parsed;
            }
            if (parsed.isObject()) {
                final JsonNode blocks = parsed.get("blocks");
                if (blocks != null) {
                    return blocks;
                }
                final JsonNode children = parsed.get("children");
                if (children != null) {
                    return children;
                }
            }
            return null;
        }

        private boolean isSimpleBlock(final JsonNode node) {
            if (node == null || !node.isObject()) {
                return false;
            }
            final JsonNode typeNode = node.get("type");
            return typeNode != null && typeNode.isTextual() && SIMPLE_BLOCK_TYPES.contains(typeNode.asText());
        }
    }

    /**
     * Called with each accepted block as a JSON string, in order of completion, on the thread
     * running stream; throwing IOException stops the stream.
     */
    @FunctionalInterface
    public interface BlockEmitter {

        void emit(String blockJson) throws IOException;
    }
}
