/*
 * Turns page HTML into a two-speaker podcast script through a routed chat model, and turns script
 * text into MP3 audio through an OpenAI-style speech endpoint. generateScript strips the HTML,
 * caps its length and builds the prompts. It then runs the call inside spend.charge, with
 * router.execute doing the dispatch and chat as the HTTP transport. Any failure except a spending
 * refusal falls back to a canned script. Both synthesis entry points wrap ttsMp3 in charged; the
 * dialogue variant calls ttsMp3 once per segment and concatenates the results. A single
 * RestTemplate is shared by all calls and gets its timeouts in configureTimeouts after injection.
 */
package com.eldanix.service.podcast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.ModelParams;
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

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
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
public class OpenAiPodcastAiClient implements PodcastAiClient {
    private static final Logger log = LoggerFactory.getLogger(OpenAiPodcastAiClient.class);

    /**
     * Empty by default; it is used only when resolveTtsApiKey does not pick the route stop's key.
     */
    @Value("${openai.api-key:}")
    private String openAiApiKey;

    @Value("${openai.url:https://api.openai.com/v1/chat/completions}")
    private String openAiChatUrl;

    @Value("${podcast.openai.chat-model:${openai.model:gpt-4o-mini}}")
    private String openAiChatModel;

    @Value("${podcast.openai.tts-url:https://api.openai.com/v1/audio/speech}")
    private String openAiTtsUrl;

    @Value("${podcast.openai.tts-model:tts-1}")
    private String openAiTtsModel;

    @Value("${podcast.openai.connect-timeout-ms:5000}")
    private int openAiConnectTimeoutMs = 5_000;

    @Value("${podcast.openai.read-timeout-ms:60000}")
    private int openAiReadTimeoutMs = 60_000;

    /**
     * Applies to the stripped plain text of the chat prompt and, combined with
     * TTS_MAX_INPUT_CHARS, to each speech input.
     */
    @Value("${podcast.openai.max-input-chars:20000}")
    private int openAiMaxInputChars = 20_000;

    private final ObjectMapper objectMapper;
    private final RestTemplate restTemplate;
    private final ExternalConfig externalConfig;
    private final AiRouter router;
    private final AiSpend spend;
    private final AiEstimate estimate;
    private final AiPayer payers;

    /**
     * MULTILINE makes ^ and $ match at every line, so an opening ``` or ```json and a closing ```
     * are removed wherever they sit on a line.
     */
    private static final Pattern FENCE =
            Pattern.compile("^```(?:json)?\\s*|\\s*```$", Pattern.MULTILINE);

    /**
     * Lowercase names that resolveTtsVoice passes through unchanged.
     */
    private static final Set<String> OPENAI_TTS_VOICES =
            Set.of("alloy", "echo", "fable", "onyx", "nova", "shimmer");

    /**
     * Zero-token usage is reported for speech calls, whose cost is not counted in tokens here.
     */
    private static final AiSpend.Usage SILENT = AiSpend.Usage.tokens(0, 0);

    /** The speech endpoint takes at most 4096 characters of input per request. */
    private static final int TTS_MAX_INPUT_CHARS = 4096;

    /**
     * The host default also serves as the voice for single-text synthesis in ttsMp3.
     */
    private static final String DEFAULT_HOST_VOICE   = "nova";
    private static final String DEFAULT_EXPERT_VOICE = "onyx";

    /** BCP-47 code → human-readable language name, used as the explicit
     *  output instruction in the dialogue-script prompt. */
    private static final Map<String, String> LANGUAGE_NAMES = Map.ofEntries(
            Map.entry("en",    "English"),
            Map.entry("en-gb", "British English"),
            Map.entry("es",    "Spanish (Español)"),
            Map.entry("fr",    "French (Français)"),
            Map.entry("hi",    "Hindi (हिन्दी)"),
            Map.entry("it",    "Italian (Italiano)"),
            Map.entry("pt",    "Portuguese (Português)"),
            Map.entry("ja",    "Japanese (日本語)"),
            Map.entry("zh",    "Chinese (中文)"),
            Map.entry("ru",    "Russian (Русский)")
    );

    /** Resolves a BCP-47 code (with or without region) to a human-readable name;
     *  unknown codes are returned unchanged, missing ones default to English. */
    static String languageDisplayName(String code) {
        // Example: "en-GB" normalizes to "en-gb" and maps to "British English"; "de" is unknown
        // and is returned exactly as passed, untrimmed.
        if (code == null || code.isBlank()) return "English";
        String normalized = code.trim().toLowerCase(Locale.ROOT);
        return LANGUAGE_NAMES.getOrDefault(normalized, code);
    }

    public OpenAiPodcastAiClient(ObjectMapper objectMapper,
                                 ExternalConfig externalConfig,
                                 AiRouter router,
                                 AiSpend spend,
                                 AiEstimate estimate,
                                 AiPayer payers) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.externalConfig = Objects.requireNonNull(externalConfig, "externalConfig");
        this.router = Objects.requireNonNull(router, "router");
        this.spend = Objects.requireNonNull(spend, "spend");
        this.estimate = Objects.requireNonNull(estimate, "estimate");
        this.payers = Objects.requireNonNull(payers, "payers");
        // This RestTemplate starts with the default request factory; configureTimeouts replaces it
        // once the bean is initialized.
        this.restTemplate = new RestTemplate();
    }

    @PostConstruct
    void configureTimeouts() {
        SimpleClientHttpRequestFactory rf = new SimpleClientHttpRequestFactory();
        // A configured value of 200 ms becomes 1000 ms; the read timeout is clamped the same way.
        rf.setConnectTimeout(Math.max(1_000, openAiConnectTimeoutMs));
        rf.setReadTimeout(Math.max(1_000, openAiReadTimeoutMs));
        restTemplate.setRequestFactory(rf);
    }

    @Override
    public boolean isConfigured() {
        // Configured means the podcast route has at least one stop; the openai.api-key property is
        // not consulted here.
        return !router.resolve(AiFeature.PODCAST, null).stops().isEmpty();
    }

    @Override
    public String generateScript(Payer payer, String contentHtml, String title, String language) {
        if (!isConfigured()) {
            throw new IllegalStateException("OpenAI API key is not configured");
        }

        // Plain text — strip HTML so token budget goes to the actual prose.
        String plain = Jsoup.parse(contentHtml == null ? "" : contentHtml).text();
        // The cap is applied after stripping, so the 20000 limit counts visible text, not markup.
        plain = cap(plain, openAiMaxInputChars);

        String safeTitle = title == null ? "" : title.trim();
        if (safeTitle.length() > 200) safeTitle = safeTitle.substring(0, 200);

        // Lower-casing lets LANGUAGE_NAMES lookups match codes such as "EN-GB".
        String lang = (language == null || language.isBlank())
                ? "en"
                : language.trim().toLowerCase(Locale.ROOT);
        String langName = languageDisplayName(lang);

        // The output language is named repeatedly in both the system and user
        // prompts, and source content in another language is to be translated.
        String system = "You write podcast dialogues. " +
                "WRITE EVERYTHING IN " + langName + " (locale code: " + lang + "). " +
                "Every spoken line, the intro, the outro, every word — " + langName + ". " +
                "Do not use any other language even if the source content is in a different language: " +
                "translate it. " +
                "Produce a natural two-speaker conversation between a HOST (curious, asks questions, leads the show) " +
                "and an EXPERT (knowledgeable, gives detailed answers, occasionally adds nuance). " +
                "Strict output format: plain text, one line per turn, each line begins with " +
                "[HOST]: or [EXPERT]: followed by what they say. " +
                "No markdown, no JSON, no stage directions, no music cues. " +
                "Aim for 8-16 turns total, alternating speakers. Both speakers MUST appear. " +
                "Open with a [HOST]: intro and close with a [HOST]: outro.";

        String user = "Source language of the page may differ from the output language. " +
                "Output language: " + langName + ".\n\n" +
                "Title: " + safeTitle + "\n\n" +
                "Page content:\n" + plain + "\n\n" +
                "Write the podcast dialogue in " + langName + " now:";

        Route route = router.resolve(AiFeature.PODCAST, null);
        String model = route.chargedModelId();
        Map<String, Object> body = new HashMap<>();
        body.put("messages", List.of(
                Map.of("role", "system", "content", system),
                Map.of("role", "user", "content", user)));
        ModelParams.temperature(body, model, 0.2);

        // Trace the requested language and the start of the system prompt.
        log.info("[podcast-llm] lang_code={} lang_name={} model={} system_first200={}",
                lang, langName, model,
                system.length() > 200 ? system.substring(0, 200) : system);

        final String content;
        try {
            // The estimate receives a quarter of the plain-text length, e.g. 20000 characters
            // gives 5000. The body is serialized lazily by the supplier, and chat performs each
            // HTTP exchange.
            content = spend.charge(context(payer, model, estimate.editor(model, plain.length() / 4)), () -> {
                Answer<JsonNode> answer = router.execute(route, AiFeature.PODCAST, () -> objectMapper.writeValueAsString(body), this::chat);
                JsonNode root = answer.value();
                JsonNode choices = root.path("choices");
                if (!choices.isArray() || choices.isEmpty()) {
                    throw new IllegalStateException("OpenAI chat response has no choices");
                }
                // A missing content field becomes "", which is then treated as blank below and
                // replaced by the fallback script.
                String text = FENCE.matcher(choices.get(0).path("message").path("content").asText(""))
                        .replaceAll("").trim();
                // The outcome carries the text, the model named in the response, and its usage
                // block for billing.
                return new AiSpend.Outcome<>(text, AiSpend.answeredModelOf(root),
                        AiSpend.usageOf(root.path("usage")));
            });
        } catch (AiSpend.Refused refused) {
            // A spending refusal is rethrown so the caller sees it, instead of getting a fallback
            // script.
            throw refused;
        } catch (Exception failure) {
            // Any other failure of the model call falls back to a canned script.
            log.warn("[podcast-llm] script generation failed, using fallback script", failure);
            // The fallback puts the whole capped page text into a single EXPERT turn.
            return fallbackScript(safeTitle, plain);
        }
        if (content == null || content.isBlank()) {
            return fallbackScript(safeTitle, plain);
        }
        log.info("[podcast-llm] script_chars={}", content.length());
        return content;
    }

    @Override
    public byte[] synthesizeMp3(Payer payer, String text, String voice, double speed) {
        String model = openAiTtsModel;
        // Speech is charged under the TTS model name with a zero estimate and SILENT usage.
        return charged(payer, model, () -> new AiSpend.Outcome<>(ttsMp3(text, voice, speed), model, SILENT));
    }

    private byte[] ttsMp3(String text, String voice, double speed) {
        String ai = externalConfig.getAiProvider();
        if ("ollama".equals(ai)) {
            throw new IllegalStateException("TTS is not available for Ollama provider");
        }

        // This passes if the route has stops, but the key actually sent comes from
        // resolveTtsApiKey below, which may differ.
        if (!isConfigured()) {
            throw new IllegalStateException("OpenAI API key is not configured");
        }

        String input = text == null ? "" : text.trim();
        if (input.isBlank()) throw new IllegalArgumentException("Empty script");
        // With the defaults, min(20000, 4096) gives 4096; longer text is truncated, not split into
        // several requests.
        input = cap(input, Math.min(openAiMaxInputChars, TTS_MAX_INPUT_CHARS));

        Map<String, Object> body = new HashMap<>();
        body.put("model", openAiTtsModel);
        body.put("voice", resolveTtsVoice(voice, DEFAULT_HOST_VOICE));
        body.put("input", input);
        body.put("response_format", "mp3");
        // The speed is clamped to [0.5, 2.0]: 3.0 becomes 2.0, 0.1 becomes 0.5, and NaN becomes
        // 1.0.
        double s = Double.isNaN(speed) ? 1.0 : Math.max(0.5, Math.min(2.0, speed));
        body.put("speed", s);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_OCTET_STREAM));

        String ttsApiKey = resolveTtsApiKey();
        if (ttsApiKey == null || ttsApiKey.isBlank()) {
            throw new IllegalStateException("OpenAI API key is not configured");
        }
        headers.setBearerAuth(ttsApiKey.trim());

        ResponseEntity<byte[]> resp;
        try {
            resp = restTemplate.exchange(
                    openAiTtsUrl,
                    HttpMethod.POST,
                    new HttpEntity<>(body, headers),
                    byte[].class
            );
        } catch (Exception e) {
            // Only the exception class name goes into the message; the original exception is kept
            // as the cause.
            throw new IllegalStateException("OpenAI TTS request failed: " + e.getClass().getSimpleName(), e);
        }

        // A response that arrives without an exception but has a non-2xx status or no body is
        // still rejected.
        if (!resp.getStatusCode().is2xxSuccessful() || resp.getBody() == null) {
            throw new IllegalStateException("OpenAI TTS request failed: http_" + resp.getStatusCode().value());
        }
        return resp.getBody();
    }

    /**
     * Transport callback for router.execute: it returns the status code with the parsed JSON and
     * does no status check itself.
     */
    private HttpResult<JsonNode> chat(Stop stop, String payload) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(stop.apiKey().trim());
        ResponseEntity<String> resp = restTemplate.exchange(
                stop.chatUrl(), HttpMethod.POST, new HttpEntity<>(payload, headers), String.class);
        if (resp.getBody() == null) {
            throw new IllegalStateException("OpenAI chat request failed: empty body");
        }
        return new HttpResult<>(resp.getStatusCode().value(), objectMapper.readTree(resp.getBody()));
    }

    /**
     * The first route stop's key is preferred when that stop's URL has the same host as the TTS
     * URL. The openai.api-key property is used otherwise.
     */
    private String resolveTtsApiKey() {
        // With the default URLs, a stop at api.openai.com matches the speech host, so that stop's
        // key is used.
        Route route = router.resolve(AiFeature.PODCAST, null);
        if (!route.stops().isEmpty() && route.stops().getFirst().apiKey() != null
                && sameHost(route.stops().getFirst().chatUrl(), openAiTtsUrl)) {
            return route.stops().getFirst().apiKey();
        }
        return openAiApiKey;
    }

    private static boolean sameHost(String a, String b) {
        try {
            String hostA = URI.create(a).getHost();
            // A malformed URI or a URI without a host yields false, so the property key is used.
            return hostA != null && hostA.equalsIgnoreCase(URI.create(b).getHost());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Produces exactly three turns in the [HOST]:/[EXPERT]: line format, with a placeholder line
     * for an empty title or empty text.
     */
    private String fallbackScript(String title, String plain) {
        String t = title == null ? "" : title.trim();
        String body = plain == null ? "" : plain.trim();
        StringBuilder sb = new StringBuilder();
        if (!t.isBlank()) {
            sb.append("[HOST]: Welcome. Today we're talking about ").append(t).append(".\n");
        } else {
            sb.append("[HOST]: Welcome to the show.\n");
        }
        if (!body.isBlank()) {
            sb.append("[EXPERT]: ").append(body).append("\n");
        } else {
            sb.append("[EXPERT]: There isn't much detail to cover today.\n");
        }
        sb.append("[HOST]: Thanks for listening.");
        return sb.toString();
    }

    @Override
    public byte[] synthesizeDialogueMp3(Payer payer,
                                        List<DialogueSegment> segments,
                                        String hostVoice,
                                        String expertVoice,
                                        double speed,
                                        BiConsumer<Integer, Integer> onSegmentDone) {
        // Rejected before charging, so an empty dialogue never reaches spend.charge.
        if (segments == null || segments.isEmpty()) {
            throw new IllegalArgumentException("Empty dialogue");
        }
        String model = openAiTtsModel;
        return charged(payer, model, () -> new AiSpend.Outcome<>(
                dialogueMp3(segments, hostVoice, expertVoice, speed, onSegmentDone), model, SILENT));
    }

    private byte[] dialogueMp3(List<DialogueSegment> segments,
                               String hostVoice,
                               String expertVoice,
                               double speed,
                               BiConsumer<Integer, Integer> onSegmentDone) {
        // The voices are resolved once here; ttsMp3 resolves them again, but valid names pass
        // through unchanged.
        String host = resolveTtsVoice(hostVoice, DEFAULT_HOST_VOICE);
        String expert = resolveTtsVoice(expertVoice, DEFAULT_EXPERT_VOICE);

        ByteArrayOutputStream combined = new ByteArrayOutputStream();
        int total = segments.size();
        for (int i = 0; i < total; i++) {
            DialogueSegment seg = segments.get(i);
            String text = seg.getText();
            // Blank segments are skipped without a request, but they still count toward progress.
            if (text != null && !text.isBlank()) {
                // Any speaker other than EXPERT, including null, gets the host voice.
                String voice = seg.getSpeaker() == DialogueSegment.Speaker.EXPERT ? expert : host;
                byte[] chunk = ttsMp3(text, voice, speed);
                if (chunk != null && chunk.length > 0) {
                    // The MP3 chunks are joined back to back into one stream.
                    try {
                        combined.write(chunk);
                    } catch (Exception e) {
                        throw new IllegalStateException("Failed to assemble dialogue audio", e);
                    }
                }
            }
            if (onSegmentDone != null) {
                // Reported after every segment, skipped ones included, so the last call is (total,
                // total).
                onSegmentDone.accept(i + 1, total);
            }
        }

        // Reached when every segment was blank or every returned chunk was empty.
        if (combined.size() == 0) {
            throw new IllegalStateException("Empty dialogue audio");
        }
        return combined.toByteArray();
    }

    /** Maps a caller-supplied voice token to a valid OpenAI TTS voice. Known
     *  OpenAI voices pass through; Kokoro-style ids with a gender prefix map
     *  to an OpenAI voice of the same gender; anything else gets the fallback. */
    static String resolveTtsVoice(String requested, String fallback) {
        if (requested == null || requested.isBlank()) return fallback;
        String v = requested.trim().toLowerCase(Locale.ROOT);
        // Example: "Nova " becomes "nova" and passes through.
        if (OPENAI_TTS_VOICES.contains(v)) return v;
        // Kokoro female prefixes (af_*, bf_*, ef_*, if_*) → OpenAI female voice.
        if (v.startsWith("af_") || v.startsWith("bf_") || v.startsWith("ef_") || v.startsWith("if_")) {
            return "nova";
        }
        // Kokoro male prefixes (am_*, bm_*, em_*, im_*).
        if (v.startsWith("am_") || v.startsWith("bm_") || v.startsWith("em_") || v.startsWith("im_")) {
            return "onyx";
        }
        // Anything unmatched, e.g. "xx_voice", gets the caller's fallback: nova for the host, onyx
        // for the expert.
        return fallback;
    }

    private AiSpend.Context context(Payer payer, String model, long estimateMicroUsd) {
        UUID userId = payer == null ? null : payer.userId();
        // With no payer, both ids stay null; otherwise the workspace is looked up from the user
        // and the page.
        UUID workspaceId = payer == null ? null : payers.workspaceOfItem(userId, payer.pageId());
        return new AiSpend.Context(workspaceId, userId, "PODCAST", model, estimateMicroUsd);
    }

    private byte[] charged(Payer payer, String model, AiSpend.Call<byte[]> call) {
        try {
            // Speech calls pass a zero estimate.
            return spend.charge(context(payer, model, 0L), call);
        } catch (RuntimeException known) {
            // Runtime exceptions, including spending refusals and the TTS failures, propagate
            // unchanged.
            throw known;
        } catch (Exception unexpected) {
            // Checked failures leave wrapped as unchecked ones.
            throw new IllegalStateException("OpenAI TTS request failed", unexpected);
        }
    }

    private String cap(String s, int maxChars) {
        if (s == null) return "";
        // A non-positive limit yields an empty string instead of throwing from substring.
        if (maxChars <= 0) return "";
        if (s.length() <= maxChars) return s;
        return s.substring(0, maxChars);
    }
}
