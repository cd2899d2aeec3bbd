/*
 * Turns a list of texts into embedding vectors by posting them to an OpenAI-style embeddings
 * endpoint through the AI router's resolved chain for the embeddings feature. embedBatch checks
 * availability, caps each input, hands the router a payload supplier and the per-stop embed
 * callback, then rebuilds the vectors in input order from the reply's data array. The router
 * decides the model id and the chain of stops, and each stop supplies the key and base endpoint
 * used for one HTTP attempt. Every failure path returns Batch.EMPTY instead of throwing.
 */
package com.eldanix.semantic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiRouter;
import com.eldanix.ai.registry.Answer;
import com.eldanix.ai.registry.HttpResult;
import com.eldanix.ai.registry.Route;
import com.eldanix.ai.registry.Stop;
import com.eldanix.config.ExternalConfig;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class OpenAiEmbeddingClient implements EmbeddingClient {
    private static final Logger log = LoggerFactory.getLogger(OpenAiEmbeddingClient.class);

    /**
     * A value other than the public OpenAI default overrides every stop's own endpoint; see
     * resolveEmbeddingsUrl.
     */
    @Value("${openai.embeddings.url:https://api.openai.com/v1/embeddings}")
    private String configuredEmbeddingsUrl;

    @Value("${openai.embeddings.model:text-embedding-3-small}")
    private String embeddingsModel;

    @Value("${openai.embeddings.connect-timeout-ms:5000}")
    private int connectTimeoutMs = 5000;

    @Value("${openai.embeddings.read-timeout-ms:60000}")
    private int readTimeoutMs = 60_000;

    /**
     * Per-input character cap applied before sending; zero or negative turns every input into an
     * empty string.
     */
    @Value("${openai.embeddings.max-input-chars:8000}")
    private int maxInputChars = 8000;

    private final ObjectMapper objectMapper;
    private final ExternalConfig externalConfig;
    private final AiRouter router;
    private final RestTemplate restTemplate;

    public OpenAiEmbeddingClient(ObjectMapper objectMapper, ExternalConfig externalConfig, AiRouter router) {
        this.objectMapper = objectMapper;
        this.externalConfig = externalConfig;
        this.router = router;
        // The template starts with default settings; its timeouts are set in configureTimeouts,
        // because the @Value fields are only injected after the constructor has run.
        this.restTemplate = new RestTemplate();
    }

    @PostConstruct
    void configureTimeouts() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Both timeouts have a 1000 ms floor, so a configured 200 ms connect timeout becomes 1000
        // ms.
        factory.setConnectTimeout(Math.max(1000, connectTimeoutMs));
        factory.setReadTimeout(Math.max(1000, readTimeoutMs));
        restTemplate.setRequestFactory(factory);
    }

    @Override
    public String model() {
        // Prefer the router's resolved model id; fall back to the configured one.
        Route current = router.resolve(AiFeature.EMBEDDINGS, null);
        // A blank or null charged model id falls back to openai.embeddings.model, for example
        // text-embedding-3-small.
        return current.chargedModelId() != null && !current.chargedModelId().isBlank()
                ? current.chargedModelId()
                : embeddingsModel;
    }

    @Override
    public boolean isAvailable(UUID userId, String overrideApiKey) {
        // An ollama provider disables embeddings here; otherwise availability only needs the
        // resolved chain to have at least one stop.
        if ("ollama".equals(externalConfig.getAiProvider())) return false;
        return !route().stops().isEmpty();
    }

    @Override
    public Batch embedBatch(List<String> texts, UUID userId, String overrideApiKey) {
        if (texts == null || texts.isEmpty()) return Batch.EMPTY;
        if (!isAvailable(userId, overrideApiKey)) return Batch.EMPTY;

        List<String> inputs = new ArrayList<>(texts.size());
        // Null entries are sent as empty strings to keep positions aligned, and a 10000-character
        // text is cut to its first 8000 characters.
        for (String t : texts) inputs.add(cap(t == null ? "" : t, maxInputChars));

        Map<String, Object> body = Map.of("input", inputs);
        final JsonNode root;
        final String answeredModel;
        try {
            // Serialization is deferred to a supplier, and embed runs once per attempted stop.
            Answer<JsonNode> answer = router.execute(
                    route(),
                    AiFeature.EMBEDDINGS,
                    () -> objectMapper.writeValueAsString(body),
                    this::embed);
            root = answer.value();
            answeredModel = answer.answered() == null ? null : answer.answered().modelId();
        } catch (Exception e) {
            log.warn("[embeddings] request failed: {} — treating batch as unindexed", e.toString());
            return Batch.EMPTY;
        }

        try {
            JsonNode data = root.path("data");
            // A reply with 2 items for 3 inputs, or with no data array, is rejected as a whole.
            if (!data.isArray() || data.size() != inputs.size()) {
                log.warn(
                        "[embeddings] response count mismatch: got {} for {} inputs",
                        data.isArray() ? data.size() : -1, inputs.size());
                return Batch.EMPTY;
            }
            // Reassemble by the provider-reported index so a reordered array
            // cannot misalign vectors with their inputs.
            float[][] ordered = new float[inputs.size()][];
            for (JsonNode item : data) {
                // A missing index reads as -1 and is rejected as malformed.
                int index = item.path("index").asInt(-1);
                JsonNode vec = item.path("embedding");
                if (index < 0 || index >= ordered.length || !vec.isArray()) {
                    log.warn("[embeddings] malformed item in response");
                    return Batch.EMPTY;
                }
                float[] parsed = new float[vec.size()];
                for (int i = 0; i < vec.size(); i++) {
                    // JSON numbers are read as double and narrowed to float.
                    parsed[i] = (float) vec.get(i).asDouble();
                }
                // A repeated index overwrites its slot, leaving another slot null; indices 0 and 0
                // for two inputs leave slot 1 empty and the loop below returns EMPTY.
                ordered[index] = parsed;
            }
            List<float[]> result = new ArrayList<>(ordered.length);
            for (float[] v : ordered) {
                if (v == null) return Batch.EMPTY;
                result.add(v);
            }
            // The answered chain model id wins; the payload's model is only the fallback.
            String bodyModel = root.path("model").asText(null);
            // Tokens come from the usage block, and the model id is the answered stop's id when
            // non-blank, else the reply body's model field, possibly null.
            return new Batch(result,
                    promptTokensOf(root),
                    answeredModel != null && !answeredModel.isBlank() ? answeredModel : bodyModel);
        } catch (Exception e) {
            log.warn("[embeddings] could not parse response: {}", e.toString());
            return Batch.EMPTY;
        }
    }

    private static int promptTokensOf(JsonNode root) {
        JsonNode usage = root.path("usage");
        int prompt = usage.path("prompt_tokens").asInt(0);
        // When prompt_tokens is missing or zero, total_tokens is used, so usage {total_tokens: 12}
        // yields 12; with neither the result is 0.
        return prompt > 0 ? prompt : usage.path("total_tokens").asInt(0);
    }

    /** Resolves the embedding chain for the current model. */
    private Route route() {
        return router.resolve(AiFeature.EMBEDDINGS, model());
    }

    /**
     * One attempt at a resolved stop.
     */
    private HttpResult<JsonNode> embed(Stop stop, String payload) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The stop's key is trimmed so stray whitespace does not break the Authorization header.
        headers.setBearerAuth(stop.apiKey().trim());
        ResponseEntity<String> resp = restTemplate.exchange(
                resolveEmbeddingsUrl(stop),
                HttpMethod.POST,
                new HttpEntity<>(payload, headers),
                String.class);
        // An empty body is thrown as an exception so the router sees a failed attempt instead of a
        // null tree.
        if (resp.getBody() == null) {
            throw new IllegalStateException("[embeddings] пустой ответ провайдера");
        }
        // The HTTP status is passed along with the parsed tree for the router to judge.
        return new HttpResult<>(resp.getStatusCode().value(), objectMapper.readTree(resp.getBody()));
    }

    /**
     * The embeddings URL follows the resolved stop's provider. A custom
     * {@code openai.embeddings.url} (anything but the OpenAI default) wins.
     */
    private String resolveEmbeddingsUrl(Stop stop) {
        if (configuredEmbeddingsUrl != null
                && !configuredEmbeddingsUrl.isBlank()
                && !configuredEmbeddingsUrl.equals("https://api.openai.com/v1/embeddings")) {
            return configuredEmbeddingsUrl;
        }
        // With the default or blank URL, the path is appended to the stop's own endpoint.
        return stop.endpoint("/embeddings");
    }

    private static String cap(String s, int maxChars) {
        if (s == null || maxChars <= 0) return "";
        // Truncation counts Java chars, not tokens.
        return s.length() <= maxChars ? s : s.substring(0, maxChars);
    }
}
