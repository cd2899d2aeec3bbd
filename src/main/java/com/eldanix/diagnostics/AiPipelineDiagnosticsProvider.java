/*
 * Reports the configuration and runtime health of the AI pipeline as a fixed list of diagnostic
 * checks under the module name "ai". Each call to checks() reads the settings once from the Spring
 * Environment into an AiConfig snapshot. Each check method then turns that snapshot into a
 * DiagnosticCheck with a status, a severity, a message and an ordered details map. When no AI
 * feature flag is on and no system key is set, every check reports DISABLED. Only the queue check
 * touches the database, and any counter it cannot read is reported as -1, which lowers that check
 * to WARN.
 */
package com.eldanix.diagnostics;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class AiPipelineDiagnosticsProvider implements DiagnosticProvider {

    /**
     * Source of every setting read in readConfig; values are looked up again on each checks()
     * call, not cached.
     */
    private final Environment environment;
    /**
     * Held as an ObjectProvider so this bean can still be built when no JdbcTemplate bean exists;
     * it is resolved lazily inside queue().
     */
    private final ObjectProvider<JdbcTemplate> jdbcTemplateProvider;

    public AiPipelineDiagnosticsProvider(Environment environment,
                                         ObjectProvider<JdbcTemplate> jdbcTemplateProvider) {
        this.environment = environment;
        this.jdbcTemplateProvider = jdbcTemplateProvider;
    }

    @Override
    public String module() {
        return "ai";
    }

    @Override
    public List<DiagnosticCheck> checks() {
        // The snapshot is shared by all checks in one call, so they all judge the same values, and
        // the list order below is the order of the report.
        var config = readConfig();
        return List.of(
                enabled(config),
                provider(config),
                credentials(config),
                chatEndpoint(config),
                transcriptionEndpoint(config),
                models(config),
                modelAvailability(config),
                promptBudget(config),
                autogen(config),
                queue(config),
                syntheticProbe(config)
        );
    }

    private DiagnosticCheck enabled(AiConfig config) {
        // The enabled flag is derived in readConfig from the four feature flags plus the system
        // key; it is never read from a property of its own.
        if (!config.enabled()) return disabled("ai.enabled", "AI pipeline is disabled");
        return DiagnosticCheck.of("ai.enabled", DiagnosticStatus.OK, DiagnosticSeverity.INFO,
                "AI pipeline has enabled flags or credentials",
                details("videoAiAutogenEnabled", config.videoAiAutogenEnabled(),
                        "subtitlesAiEnabled", config.subtitlesAiEnabled(),
                        "chaptersAiEnabled", config.chaptersAiEnabled(),
                        "podcastEnabled", config.podcastEnabled(),
                        "systemKeyConfigured", config.systemKeyConfigured()));
    }

    private DiagnosticCheck provider(AiConfig config) {
        if (!config.enabled()) return disabled("ai.provider", "AI provider is disabled");
        return DiagnosticCheck.of("ai.provider", DiagnosticStatus.OK, DiagnosticSeverity.INFO,
                "AI provider classified from endpoint configuration",
                details("provider", config.provider(),
                        "chatHost", host(config.chatUrl()),
                        "transcriptionHost", host(config.transcriptionUrl())));
    }

    private DiagnosticCheck credentials(AiConfig config) {
        if (!config.enabled()) return disabled("ai.credentials", "AI credentials are disabled");
        // A key is only treated as optional for OLLAMA; OPENAI and OPENAI_COMPATIBLE without a
        // system key give WARN, not FAILED.
        DiagnosticStatus status = config.systemKeyConfigured() || "OLLAMA".equals(config.provider())
                ? DiagnosticStatus.OK : DiagnosticStatus.WARN;
        return DiagnosticCheck.of("ai.credentials", status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                status == DiagnosticStatus.OK
                        ? "AI credentials are present or provider does not require a key"
                        : "AI is enabled without a system API key; user profile keys may still work",
                details("systemKeyConfigured", config.systemKeyConfigured(),
                        "provider", config.provider()));
    }

    private DiagnosticCheck chatEndpoint(AiConfig config) {
        if (!config.enabled()) return disabled("ai.chat_endpoint", "AI chat endpoint is disabled");
        // Validity only requires a scheme and a host, so a well-formed URL that points nowhere
        // still reports OK; the default OpenAI URL applies when the property is unset.
        var url = parseUrl(config.chatUrl());
        DiagnosticStatus status = url.valid() ? DiagnosticStatus.OK : DiagnosticStatus.FAILED;
        return DiagnosticCheck.of("ai.chat_endpoint", status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                status == DiagnosticStatus.OK ? "AI chat endpoint URL is valid" : "AI chat endpoint URL is invalid",
                details("scheme", url.scheme(), "host", url.host(), "port", url.port(), "path", url.path(),
                        "error", url.error()));
    }

    private DiagnosticCheck transcriptionEndpoint(AiConfig config) {
        if (!config.enabled()) return disabled("ai.transcription_endpoint", "AI transcription endpoint is disabled");
        var url = parseUrl(config.transcriptionUrl());
        DiagnosticStatus status = url.valid() ? DiagnosticStatus.OK : DiagnosticStatus.FAILED;
        return DiagnosticCheck.of("ai.transcription_endpoint", status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                status == DiagnosticStatus.OK ? "AI transcription endpoint URL is valid" : "AI transcription endpoint URL is invalid",
                details("scheme", url.scheme(), "host", url.host(), "port", url.port(), "path", url.path(),
                        "error", url.error()));
    }

    private DiagnosticCheck models(AiConfig config) {
        if (!config.enabled()) return disabled("ai.models", "AI models are disabled");
        // Only a blank chat model lowers the status; the other models are reported but never
        // judged, and details() drops any that are null.
        DiagnosticStatus status = isBlank(config.chatModel()) ? DiagnosticStatus.WARN : DiagnosticStatus.OK;
        return DiagnosticCheck.of("ai.models", status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                status == DiagnosticStatus.OK ? "AI model configuration is present" : "AI chat model is not configured",
                details("chatModel", config.chatModel(),
                        "chaptersModel", config.chaptersModel(),
                        "privilegedChaptersModel", config.privilegedChaptersModel(),
                        "whisperModel", config.whisperModel(),
                        "diarizeModel", config.diarizeModel()));
    }

    private DiagnosticCheck modelAvailability(AiConfig config) {
        if (!config.enabled()) return disabled("ai.model_availability", "AI model availability probe is disabled");
        // While the pipeline is enabled this check always reports WARN, because availability is
        // not tested in-process; the details name the external script to run instead.
        return DiagnosticCheck.of("ai.model_availability", DiagnosticStatus.WARN, DiagnosticSeverity.WARN,
                "Model availability requires an external doctor probe",
                details("provider", config.provider(),
                        "model", config.chatModel(),
                        "probe", "scripts/ai_pipeline_doctor_gate.py"));
    }

    private DiagnosticCheck promptBudget(AiConfig config) {
        if (!config.enabled()) return disabled("ai.prompt_budget", "AI prompt budget is disabled");
        // The cast to long happens before the multiply, so large settings cannot overflow int, and
        // negative settings are clamped to 0. With the defaults, 80 blocks times 400 chars gives
        // 32000; with maxBlocks set to -5, the estimate is 0.
        long approxMaxChars = (long) Math.max(0, config.chaptersMaxBlocks()) * Math.max(0, config.chaptersMaxCharsPerBlock());
        return DiagnosticCheck.of("ai.prompt_budget", DiagnosticStatus.OK, DiagnosticSeverity.INFO,
                "AI prompt budget configuration captured",
                details("chaptersMaxBlocks", config.chaptersMaxBlocks(),
                        "chaptersMaxCharsPerBlock", config.chaptersMaxCharsPerBlock(),
                        "approxChaptersTranscriptChars", approxMaxChars,
                        "podcastMaxInputChars", config.podcastMaxInputChars()));
    }

    private DiagnosticCheck autogen(AiConfig config) {
        if (!config.enabled()) return disabled("ai.autogen", "AI autogen is disabled");
        // OK needs the master autogen flag plus at least one of subtitles or chapters; the podcast
        // flag is ignored. For example, autogen on with both features off gives WARN, and so does
        // subtitles on with autogen off.
        DiagnosticStatus status = config.videoAiAutogenEnabled() && (config.subtitlesAiEnabled() || config.chaptersAiEnabled())
                ? DiagnosticStatus.OK : DiagnosticStatus.WARN;
        return DiagnosticCheck.of("ai.autogen", status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                status == DiagnosticStatus.OK
                        ? "Video AI autogen flags are aligned"
                        : "Video AI autogen is partially enabled or disabled",
                details("videoAiAutogenEnabled", config.videoAiAutogenEnabled(),
                        "subtitlesAiEnabled", config.subtitlesAiEnabled(),
                        "subtitlesAutoOnRequest", config.subtitlesAutoOnRequest(),
                        "chaptersAiEnabled", config.chaptersAiEnabled(),
                        "chaptersAutoOnRequest", config.chaptersAutoOnRequest(),
                        "podcastEnabled", config.podcastEnabled()));
    }

    private DiagnosticCheck queue(AiConfig config) {
        if (!config.enabled()) return disabled("ai.queue", "AI queue diagnostics are disabled");
        // getIfAvailable returns null rather than throwing when no JdbcTemplate bean exists, which
        // is the case handled just below.
        JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfAvailable();
        if (jdbcTemplate == null) {
            return DiagnosticCheck.of("ai.queue", DiagnosticStatus.WARN, DiagnosticSeverity.WARN,
                    "AI queue diagnostics need database access",
                    details("dbAvailable", false));
        }

        // LinkedHashMap keeps the counters in insertion order for the report; the Boolean
        // dbAvailable entry is skipped by the negative-count test below because that test only
        // looks at Long values.
        Map<String, Object> counters = new LinkedHashMap<>();
        counters.put("dbAvailable", true);
        counters.put("videoAssets", count(jdbcTemplate, "video_asset"));
        counters.put("videoSubtitleTracks", count(jdbcTemplate, "video_subtitle_track"));
        counters.put("videoChapters", count(jdbcTemplate, "video_chapter"));
        // Comparing lower(status) makes the match independent of how the status text is cased in
        // the table.
        counters.put("podcastPending", countWhere(jdbcTemplate, "podcast_job", "lower(status) = 'pending'"));
        counters.put("podcastInProgress", countWhere(jdbcTemplate, "podcast_job", "lower(status) in ('processing','generating_script','synthesizing','mixing')"));
        counters.put("podcastFailed", countWhere(jdbcTemplate, "podcast_job", "lower(status) = 'failed'"));
        // The backlog counts fully received assets (bytes received at least the total, and a total
        // above zero) that have no subtitle track for the same source attachment. The camelCase
        // column spelling is tried first and the snake_case spelling second, and the first one
        // that runs wins.
        counters.put("subtitleBacklogEstimate", countFirst(jdbcTemplate,
                "select count(*) from video_asset v where v.bytesReceived >= v.bytesTotal and v.bytesTotal > 0 " +
                        "and not exists (select 1 from video_subtitle_track s where s.sourceAttachmentId = v.sourceAttachmentId)",
                "select count(*) from video_asset v where v.bytes_received >= v.bytes_total and v.bytes_total > 0 " +
                        "and not exists (select 1 from video_subtitle_track s where s.source_attachment_id = v.source_attachment_id)"));
        // Same backlog rule as above, but matched against chapters instead of subtitle tracks.
        counters.put("chapterBacklogEstimate", countFirst(jdbcTemplate,
                "select count(*) from video_asset v where v.bytesReceived >= v.bytesTotal and v.bytesTotal > 0 " +
                        "and not exists (select 1 from video_chapter c where c.sourceAttachmentId = v.sourceAttachmentId)",
                "select count(*) from video_asset v where v.bytes_received >= v.bytes_total and v.bytes_total > 0 " +
                        "and not exists (select 1 from video_chapter c where c.source_attachment_id = v.source_attachment_id)"));

        // Any counter equal to -1, the sentinel from countFirst for an unreadable value, marks the
        // queue check as partially unavailable.
        boolean hasUnavailableCounter = counters.values().stream()
                .anyMatch(value -> value instanceof Long count && count < 0);
        DiagnosticStatus status = hasUnavailableCounter ? DiagnosticStatus.WARN : DiagnosticStatus.OK;
        return DiagnosticCheck.of("ai.queue", status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                status == DiagnosticStatus.OK ? "AI queue counters captured" : "AI queue counters partially unavailable",
                counters);
    }

    private DiagnosticCheck syntheticProbe(AiConfig config) {
        if (!config.enabled()) return disabled("ai.synthetic_probe", "AI synthetic probe is disabled");
        return DiagnosticCheck.of("ai.synthetic_probe", DiagnosticStatus.WARN, DiagnosticSeverity.WARN,
                "Synthetic transcript/summary probe is available via ops gate, not executed inside app diagnostics",
                details("probe", "scripts/ai_pipeline_doctor_gate.py", "customerDataRequired", false));
    }

    private long count(JdbcTemplate jdbcTemplate, String table) {
        // The "1=1" condition lets a full-table count reuse the filtered path unchanged.
        return countWhere(jdbcTemplate, table, "1=1");
    }

    private long countWhere(JdbcTemplate jdbcTemplate, String table, String where) {
        // The table name and condition are concatenated straight into the SQL text; the callers in
        // this class pass only fixed literals.
        return countFirst(jdbcTemplate, "select count(*) from " + table + " where " + where);
    }

    /**
     * Tries each statement in order and returns the first result that does not throw. A null
     * result becomes -1, every exception is swallowed, and -1 is returned when all statements
     * fail. For example, if the camelCase query errors and the snake_case query returns 12, the
     * result is 12.
     */
    private long countFirst(JdbcTemplate jdbcTemplate, String... sqlStatements) {
        for (String sql : sqlStatements) {
            try {
                Long value = jdbcTemplate.queryForObject(sql, Long.class);
                return value == null ? -1 : value;
            } catch (Exception ignored) {
                // Try the next known schema spelling.
            }
        }
        return -1;
    }

    private AiConfig readConfig() {
        // Without the property, the chat URL defaults to the public OpenAI chat endpoint, which
        // classifyProvider then labels OPENAI.
        String chatUrl = prop("openai.url", "https://api.openai.com/v1/chat/completions");
        String transcriptionUrl = prop("openai.audio.transcriptions.url", "https://api.openai.com/v1/audio/transcriptions");
        String provider = classifyProvider(chatUrl, transcriptionUrl);
        // A key that is absent or made only of whitespace counts as not configured.
        boolean systemKeyConfigured = !isBlank(prop("openai.api-key", ""));
        boolean videoAiAutogenEnabled = bool("video.ai.autogen.enabled", false);
        boolean subtitlesAiEnabled = bool("video.subtitles.ai.enabled", false);
        boolean chaptersAiEnabled = bool("video.chapters.ai.enabled", false);
        boolean podcastEnabled = bool("podcast.enabled", false);
        // Any single feature flag, or a system key on its own, is enough to enable the pipeline,
        // so setting just openai.api-key turns every check on.
        boolean enabled = videoAiAutogenEnabled || subtitlesAiEnabled || chaptersAiEnabled || podcastEnabled || systemKeyConfigured;

        // The chapter model and the privileged chapter model each fall back to openai.model, which
        // itself falls back to gpt-4o-mini, so leaving all three unset reports gpt-4o-mini three
        // times.
        return new AiConfig(
                enabled,
                provider,
                chatUrl,
                transcriptionUrl,
                systemKeyConfigured,
                prop("openai.model", "gpt-4o-mini"),
                prop("video.chapters.ai.model", prop("openai.model", "gpt-4o-mini")),
                prop("video.chapters.ai.model.privileged", prop("openai.model", "gpt-4o-mini")),
                prop("video.subtitles.ai.model.whisper", "whisper-1"),
                prop("video.subtitles.ai.model.diarize", "gpt-4o-transcribe-diarize"),
                videoAiAutogenEnabled,
                subtitlesAiEnabled,
                bool("video.subtitles.ai.autoOnRequest", true),
                chaptersAiEnabled,
                bool("video.chapters.ai.autoOnRequest", true),
                podcastEnabled,
                intProp("video.chapters.ai.maxBlocks", 80),
                intProp("video.chapters.ai.maxCharsPerBlock", 400),
                intProp("podcast.openai.max-input-chars", 8000)
        );
    }

    private String classifyProvider(String chatUrl, String transcriptionUrl) {
        String joined = (chatUrl + " " + transcriptionUrl).toLowerCase(Locale.ROOT);
        if (joined.contains("ollama") || joined.contains(":11434")) return "OLLAMA";
        if (joined.contains("api.openai.com")) return "OPENAI";
        return "OPENAI_COMPATIBLE";
    }

    private UrlState parseUrl(String value) {
        // A blank or null value never reaches URI parsing; it comes back invalid with port -1 and
        // the error "blank".
        if (isBlank(value)) return new UrlState(false, "", "", -1, "", "blank");
        try {
            // The value is trimmed before parsing. A relative value such as "/v1/chat" parses but
            // has no scheme or host, so it is reported as "missing scheme or host", and getPort
            // gives -1 when no port is written.
            URI uri = new URI(value.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost() == null ? "" : uri.getHost();
            boolean valid = !isBlank(scheme) && !isBlank(host);
            return new UrlState(valid, scheme, host, uri.getPort(), uri.getPath(), valid ? "" : "missing scheme or host");
        } catch (URISyntaxException e) {
            // Only the exception's simple class name is kept as the error text, not its message.
            return new UrlState(false, "", "", -1, "", e.getClass().getSimpleName());
        }
    }

    /**
     * Returns an empty string for blank or unparsable URLs, so the provider check's details show
     * an empty host instead of failing.
     */
    private String host(String value) {
        return parseUrl(value).host();
    }

    private String prop(String key, String fallback) {
        return environment.getProperty(key, fallback);
    }

    private boolean bool(String key, boolean fallback) {
        // Spring converts the property text to Boolean and uses the fallback only when the
        // property is absent.
        return environment.getProperty(key, Boolean.class, fallback);
    }

    /**
     * Surrounding whitespace is trimmed before parsing, so " 120 " gives 120, while a non-numeric
     * value such as "abc" falls back to the default rather than failing the whole report.
     */
    private int intProp(String key, int fallback) {
        try {
            return Integer.parseInt(prop(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Disabled checks carry INFO severity and an empty details map, so a switched-off pipeline
     * raises no warnings.
     */
    private DiagnosticCheck disabled(String id, String message) {
        return DiagnosticCheck.of(id, DiagnosticStatus.DISABLED, DiagnosticSeverity.INFO, message, Map.of());
    }

    /**
     * Reads the arguments as alternating key and value pairs, drops pairs whose value is null, and
     * ignores a trailing key that has no value. For example, ("a", 1, "b", null, "c") gives {a=1}.
     */
    private Map<String, Object> details(Object... values) {
        Map<String, Object> details = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            Object value = values[i + 1];
            if (value != null) details.put(String.valueOf(values[i]), value);
        }
        return details;
    }

    /**
     * An immutable snapshot of the settings taken once per checks() call; the enabled field is
     * computed, and the other fields hold raw property values or their defaults.
     */
    private record AiConfig(
            boolean enabled,
            String provider,
            String chatUrl,
            String transcriptionUrl,
            boolean systemKeyConfigured,
            String chatModel,
            String chaptersModel,
            String privilegedChaptersModel,
            String whisperModel,
            String diarizeModel,
            boolean videoAiAutogenEnabled,
            boolean subtitlesAiEnabled,
            boolean subtitlesAutoOnRequest,
            boolean chaptersAiEnabled,
            boolean chaptersAutoOnRequest,
            boolean podcastEnabled,
            int chaptersMaxBlocks,
            int chaptersMaxCharsPerBlock,
            int podcastMaxInputChars
    ) {}

    /**
     * Parsed view of an endpoint URL. The port is -1 when none is written, and the error is empty
     * only when the URL is valid.
     */
    private record UrlState(boolean valid, String scheme, String host, int port, String path, String error) {}
}
