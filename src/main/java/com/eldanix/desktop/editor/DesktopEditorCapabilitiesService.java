package com.eldanix.desktop.editor;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Discovers which Fast editors the active server has enabled, so a desktop user only sees
 * Open-in-Editor for editors their server actually serves. The active server's {@code /v1/capabilities}
 * is probed without authentication and the result is cached with a TTL; a failed probe caches nothing.
 * Per-editor configured overrides take precedence, and when both are set no probing happens at all.
 */
@Profile("desktop")
@Service
public class DesktopEditorCapabilitiesService {

    /** One editor's availability; {@code url} is the editor host (empty when disabled). */
    public record EditorCapability(boolean enabled, String url) {
        public static final EditorCapability DISABLED = new EditorCapability(false, "");

        public Map<String, Object> asMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("enabled", enabled);
            map.put("url", url);
            return map;
        }
    }

    /** Availability of both Fast editors. */
    public record EditorCapabilities(EditorCapability fastdoc, EditorCapability fastsheet) {
        public static final EditorCapabilities NONE =
                new EditorCapabilities(EditorCapability.DISABLED, EditorCapability.DISABLED);
    }

    /**
     * An entry is fresh while fetchedAt + 60s is after now. One fetched at t=0s is served until
     * just before t=60s.
     */
    static final Duration CACHE_TTL = Duration.ofSeconds(60);

    private final DesktopActiveServerResolver serverResolver;
    private final RestTemplate restTemplate;
    private final Clock clock;
    private final EditorCapability fastdocOverride;
    private final EditorCapability fastsheetOverride;

    /** serverUrl -> last successfully fetched remote result. */
    private record CacheEntry(EditorCapabilities value, Instant fetchedAt) {
    }

    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    @Autowired
    public DesktopEditorCapabilitiesService(
            DesktopActiveServerResolver serverResolver,
            @Value("${layers.desktop.editors.fastdoc-url:}") String fastdocUrl,
            @Value("${layers.desktop.editors.fastsheet-url:}") String fastsheetUrl) {
        this(serverResolver, defaultRestTemplate(), Clock.systemUTC(), fastdocUrl, fastsheetUrl);
    }

    /** Test/explicit constructor. */
    DesktopEditorCapabilitiesService(
            DesktopActiveServerResolver serverResolver,
            RestTemplate restTemplate,
            Clock clock,
            String fastdocUrl,
            String fastsheetUrl) {
        this.serverResolver = serverResolver;
        this.restTemplate = restTemplate;
        this.clock = clock;
        this.fastdocOverride = override(fastdocUrl);
        this.fastsheetOverride = override(fastsheetUrl);
    }

    private static RestTemplate defaultRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // 3s connect and 3s read limits bound how long a capabilities call can block on an
        // unreachable server. Without a fresh entry, every access re-probes.
        factory.setConnectTimeout(3_000);
        factory.setReadTimeout(3_000);
        return new RestTemplate(factory);
    }

    // Per-editor configured override: trimmed, trailing '/' stripped, and enabled == non-blank url.
    private static EditorCapability override(String url) {
        String trimmed = url == null ? "" : url.trim().replaceAll("/+$", "");
        return trimmed.isEmpty() ? EditorCapability.DISABLED : new EditorCapability(true, trimmed);
    }

    /**
     * Combined capabilities for the ACTIVE server (or the explicit {@code serverUrlOrNull} override).
     * Precedence per editor: configured override ▸ the server's reported capabilities ▸ DISABLED.
     */
    public EditorCapabilities capabilities(String serverUrlOrNull) {
        // Both editors overridden → no remote probe needed.
        if (fastdocOverride.enabled() && fastsheetOverride.enabled()) {
            // Skips both the server resolution and the network when both editors are overridden.
            return new EditorCapabilities(fastdocOverride, fastsheetOverride);
        }
        // No resolvable server gives NONE, so every editor that is not overridden is disabled.
        EditorCapabilities remote = serverResolver.resolve(serverUrlOrNull)
                .map(this::fetchCached)
                .orElse(EditorCapabilities.NONE);
        return new EditorCapabilities(
                fastdocOverride.enabled() ? fastdocOverride : remote.fastdoc(),
                fastsheetOverride.enabled() ? fastsheetOverride : remote.fastsheet());
    }

    /** The host for a doc kind iff enabled, else empty. */
    public Optional<String> editorUrl(String kind, String serverUrlOrNull) {
        EditorCapabilities caps = capabilities(serverUrlOrNull);
        // A null kind counts as unknown and is disabled. Each editor accepts two aliases.
        EditorCapability capability = switch (kind == null ? "" : kind) {
            case "word", "fastdoc" -> caps.fastdoc();
            case "cell", "fastsheet" -> caps.fastsheet();
            default -> EditorCapability.DISABLED;
        };
        return capability.enabled() ? Optional.of(capability.url()) : Optional.empty();
    }

    private EditorCapabilities fetchCached(String serverUrl) {
        String key = serverUrl.replaceAll("/+$", "");
        Instant now = clock.instant();
        CacheEntry cached = cache.get(key);
        if (cached != null && cached.fetchedAt().plus(CACHE_TTL).isAfter(now)) {
            return cached.value();
        }
        // Concurrent callers with a stale entry may each probe; the last put wins.
        EditorCapabilities fetched = fetchRemote(key);
        // A stale entry keeps being served past its TTL for as long as probes fail.
        if (fetched == null) {
            // Unreachable/Server error → fall back to whatever is cached (possibly nothing) and do NOT
            // cache the failure, so the next access re-probes.
            return cached != null ? cached.value() : EditorCapabilities.NONE;
        }
        // Stamped with the time taken before the probe, so the probe's duration counts against the
        // TTL.
        cache.put(key, new CacheEntry(fetched, now));
        return fetched;
    }

    /** Null signals "could not determine" (do not cache). A determined result is never null. */
    private EditorCapabilities fetchRemote(String serverUrl) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = restTemplate.getForObject(serverUrl + "/v1/capabilities", Map.class);
            // An empty 2xx body is a definite answer and is cached as NONE, unlike an exception.
            if (body == null) {
                return EditorCapabilities.NONE;
            }
            return new EditorCapabilities(parse(body.get("fastdoc")), parse(body.get("fastsheet")));
        } catch (Exception e) {
            // Unreachable / non-2xx / malformed → "can't determine", not a definitive "no editor".
            return null;
        }
    }

    // Enabled only when "enabled" is true AND the url is non-blank; anything else → DISABLED.
    private static EditorCapability parse(Object raw) {
        if (raw instanceof Map<?, ?> map) {
            Object url = map.get("url");
            Object enabled = map.get("enabled");
            String trimmed = url instanceof String s ? s.trim().replaceAll("/+$", "") : "";
            // Only a JSON boolean true enables an editor; the string "true" does not. The url must
            // also be non-blank after trimming.
            boolean on = Boolean.TRUE.equals(enabled) && !trimmed.isEmpty();
            return on ? new EditorCapability(true, trimmed) : EditorCapability.DISABLED;
        }
        return EditorCapability.DISABLED;
    }
}
