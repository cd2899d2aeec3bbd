/*
 * Serves admin-only HTTP endpoints that report on this API process and on four other services
 * reached over HTTP, and that patch settings or trigger actions on two of them. Every handler
 * first requires an ADMIN typ in the request's claims. It then either builds a map locally or
 * calls a remote service's /internal/admin paths through the proxy helpers, which attach the JSON
 * and token headers and turn any failure into a result map. A geoip config patch writes keys to
 * the external properties file, refreshes the context, then forwards the remaining fields to the
 * geoip service itself.
 */
package com.eldanix.config;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@Slf4j
@RestController
@Profile("server")
@RequestMapping("/data/auth/admin/api/infra")
@RequiredArgsConstructor
public class InfraServicesController {

    /**
     * Service ids serve as the serviceId path values matched by the switch statements and as the
     * serviceId field in the summary and detail maps.
     */
    private static final String SERVICE_API = "api";
    private static final String SERVICE_GEOIP = "geoip-service";
    private static final String SERVICE_PREVIEW = "layers-preview";
    private static final String SERVICE_LICENSE = "license-issuer";
    private static final String SERVICE_MCP = "layers-mcp-server";

    /**
     * Refreshed after geo keys are written to the external file, so the running context rereads
     * them; only patchGeoConfig calls it.
     */
    @Qualifier("configDataContextRefresher")
    private final ContextRefresher contextRefresher;

    /**
     * Base URLs default to loopback ports and have paths such as /internal/admin/status appended
     * directly, so a trailing slash here would give a double slash in the request path.
     */
    @Value("${infra.services.geoip.base-url:http://127.0.0.1:8081}")
    private String geoipBaseUrl;

    @Value("${infra.services.preview.base-url:http://127.0.0.1:8082}")
    private String previewBaseUrl;

    @Value("${infra.services.license.base-url:http://127.0.0.1:8083}")
    private String licenseBaseUrl;

    @Value("${infra.services.mcp.base-url:http://127.0.0.1:8084}")
    private String mcpBaseUrl;

    /**
     * Empty by default; while it is blank, adminHeaders sends no X-Internal-Admin-Token header at
     * all.
     */
    @Value("${infra.services.internal-token:}")
    private String internalToken;

    /**
     * The two geo.enrich values are injected when this bean is created and are reported by
     * buildApiDetail and buildGeoDetail; patchGeoConfig writes their keys to the external file,
     * not to these fields.
     */
    @Value("${geo.enrich.enabled:false}")
    private boolean geoEnrichEnabled;

    @Value("${geo.enrich.url:}")
    private String geoEnrichUrl;

    /**
     * Falls back to application-external.properties under file.storage.location, so that property
     * has to resolve when this one is not set.
     */
    @Value("${app.config.external-properties-path:${file.storage.location}/application-external.properties}")
    private String externalPropertiesPath;

    /**
     * The API entry is built in-process, then the four remote summaries each make one blocking
     * status call in turn, so a slow service delays the whole list; total is 5 because every
     * summary is added even when its service is down.
     */
    @GetMapping("/services")
    public ResponseEntity<?> listServices(HttpServletRequest request) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        List<Map<String, Object>> services = new ArrayList<>();
        services.add(buildApiSummary());
        services.add(buildRemoteSummary(SERVICE_PREVIEW, previewBaseUrl));
        services.add(buildRemoteSummary(SERVICE_GEOIP, geoipBaseUrl));
        services.add(buildRemoteSummary(SERVICE_LICENSE, licenseBaseUrl));
        services.add(buildRemoteSummary(SERVICE_MCP, mcpBaseUrl));
        return ResponseEntity.ok(Map.of("content", services, "total", services.size()));
    }

    /**
     * Unrecognised ids get a 200 reply with status UNKNOWN rather than an error status; only the
     * geoip detail adds apiFlags from this process's own settings.
     */
    @GetMapping("/services/{serviceId}")
    public ResponseEntity<?> getService(HttpServletRequest request, @PathVariable("serviceId") String serviceId) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        Map<String, Object> out = switch (serviceId) {
            case SERVICE_API -> buildApiDetail();
            case SERVICE_PREVIEW -> buildRemoteDetail(SERVICE_PREVIEW, previewBaseUrl);
            case SERVICE_GEOIP -> buildGeoDetail();
            case SERVICE_LICENSE -> buildRemoteDetail(SERVICE_LICENSE, licenseBaseUrl);
            case SERVICE_MCP -> buildRemoteDetail(SERVICE_MCP, mcpBaseUrl);
            default -> Map.of("serviceId", serviceId, "status", "UNKNOWN");
        };
        return ResponseEntity.ok(out);
    }

    /**
     * Only geoip and layers-preview accept a config patch; any other id gets ok false inside a 200
     * reply.
     */
    @PatchMapping(value = "/services/{serviceId}/config", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> patchServiceConfig(HttpServletRequest request,
                                                @PathVariable("serviceId") String serviceId,
                                                @RequestBody(required = false) Map<String, Object> body) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        // A missing body becomes an empty map and a "config" object is unwrapped, so both
        // {"config":{"enabled":true}} and {"enabled":true} reach patchGeoConfig as
        // {"enabled":true}.
        Map<String, Object> config = nestedConfig(body == null ? Map.of() : body);
        String actor = actor(request);
        Map<String, Object> out = switch (serviceId) {
            case SERVICE_GEOIP -> patchGeoConfig(config);
            case SERVICE_PREVIEW -> proxyPatchConfig(previewBaseUrl, config);
            default -> Map.of("ok", false, "message", "Config patch is not supported for this service");
        };
        // Logged after the switch, so a RuntimeException from writing the properties file skips
        // this line; only top-level token and apiKey of the unwrapped config are masked.
        log.info("infra.config.patch actor={} service={} payload={}", actor, serviceId, safePayload(config));
        return ResponseEntity.ok(out);
    }

    /**
     * The action segment is appended to the remote path as given and the body is forwarded
     * unchanged, with null sent as an empty JSON object; only geoip and layers-preview take
     * actions.
     */
    @PostMapping("/services/{serviceId}/actions/{action}")
    public ResponseEntity<?> runAction(HttpServletRequest request,
                                       @PathVariable("serviceId") String serviceId,
                                       @PathVariable("action") String action,
                                       @RequestBody(required = false) Map<String, Object> body) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        String actor = actor(request);
        Map<String, Object> out = switch (serviceId) {
            case SERVICE_GEOIP -> proxyPost(geoipBaseUrl + "/internal/admin/actions/" + action, body);
            case SERVICE_PREVIEW -> proxyPost(previewBaseUrl + "/internal/admin/actions/" + action, body);
            default -> Map.of("ok", false, "message", "Action is not supported for this service");
        };
        log.info("infra.action actor={} service={} action={} payload={}", actor, serviceId, action, safePayload(body));
        return ResponseEntity.ok(out);
    }

    /**
     * Reports HEALTHY without any check, since an answer from this method means this process is
     * running; uptime comes from the JVM runtime bean, and status and state hold the same value as
     * in the remote summaries.
     */
    private Map<String, Object> buildApiSummary() {
        return Map.of(
            "serviceId", SERVICE_API,
            "status", "HEALTHY",
            "state", "HEALTHY",
            "uptimeMs", ManagementFactory.getRuntimeMXBean().getUptime(),
            "lastCheckAt", Instant.now(),
            "summary", "Control plane API"
        );
    }

    /**
     * startedAt turns the JVM start time in epoch milliseconds into an Instant; config is a
     * LinkedHashMap so the two flags serialise in the order they are put.
     */
    private Map<String, Object> buildApiDetail() {
        Map<String, Object> status = Map.of(
            "state", "HEALTHY",
            "startedAt", Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime()),
            "uptimeMs", ManagementFactory.getRuntimeMXBean().getUptime()
        );
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("geoEnrichEnabled", geoEnrichEnabled);
        config.put("geoEnrichUrl", geoEnrichUrl);
        return Map.of(
            "serviceId", SERVICE_API,
            "status", status,
            "config", config,
            "diagnostics", Map.of("lastCheckAt", Instant.now())
        );
    }

    /**
     * The state comes from the remote status body: {"state":"HEALTHY"} gives HEALTHY and summary
     * Connected, an empty body gives the default DOWN and summary Unavailable, and a blank or
     * non-string state gives DOWN because asString returns "" for it.
     */
    private Map<String, Object> buildRemoteSummary(String serviceId, String baseUrl) {
        Map<String, Object> status = proxyGet(baseUrl + "/internal/admin/status");
        String state = asString(status.getOrDefault("state", "DOWN"));
        String summary = status.isEmpty() ? "Unavailable" : "Connected";
        return Map.of(
            "serviceId", serviceId,
            "status", state.isBlank() ? "DOWN" : state,
            "state", state.isBlank() ? "DOWN" : state,
            "lastCheckAt", Instant.now(),
            "summary", summary
        );
    }

    /**
     * Status and config are fetched by two separate calls, so one can fall back to its own DOWN or
     * error map while the other succeeds; diagnostics records which base URL was used.
     */
    private Map<String, Object> buildRemoteDetail(String serviceId, String baseUrl) {
        Map<String, Object> status = proxyGet(baseUrl + "/internal/admin/status");
        Map<String, Object> config = proxyGet(baseUrl + "/internal/admin/config");
        return Map.of(
            "serviceId", serviceId,
            "status", status,
            "config", config,
            "diagnostics", Map.of("lastCheckAt", Instant.now(), "baseUrl", baseUrl)
        );
    }

    /**
     * Same remote status and config as buildRemoteDetail, plus apiFlags showing this API process's
     * own geo enrichment settings.
     */
    private Map<String, Object> buildGeoDetail() {
        Map<String, Object> status = proxyGet(geoipBaseUrl + "/internal/admin/status");
        Map<String, Object> config = proxyGet(geoipBaseUrl + "/internal/admin/config");
        Map<String, Object> apiFlags = new LinkedHashMap<>();
        apiFlags.put("enabled", geoEnrichEnabled);
        apiFlags.put("serviceUrl", geoEnrichUrl);
        return Map.of(
            "serviceId", SERVICE_GEOIP,
            "status", status,
            "config", config,
            "apiFlags", apiFlags,
            "diagnostics", Map.of("lastCheckAt", Instant.now(), "baseUrl", geoipBaseUrl)
        );
    }

    /**
     * Fields are read leniently: enabled takes a boolean or a string in which only "true" in any
     * case counts as true, and serviceUrl and dbPath are trimmed with blank meaning leave
     * unchanged, so this path cannot clear the URL.
     */
    private Map<String, Object> patchGeoConfig(Map<String, Object> config) {
        Boolean enabled = asBoolean(config.get("enabled"));
        String serviceUrl = asString(config.get("serviceUrl"));
        String dbPath = asString(config.get("dbPath"));
        Boolean reload = asBoolean(config.get("reload"));
        boolean requiresRestart = false;

        // Each written key rereads and rewrites the whole file, and requiresRestart is reported
        // true whenever a key was written, even though the context is refreshed below.
        if (enabled != null) {
            updatePropertiesFile("geo.enrich.enabled", String.valueOf(enabled));
            requiresRestart = true;
        }
        if (!serviceUrl.isBlank()) {
            updatePropertiesFile("geo.enrich.url", serviceUrl);
            requiresRestart = true;
        }
        // Apply the changed properties to the running context.
        if (enabled != null || !serviceUrl.isBlank()) {
            contextRefresher.refresh();
        }

        Map<String, Object> sidecarBody = new LinkedHashMap<>();
        // dbPath and reload go to the geoip service itself in one POST; when neither is given no
        // call is made and sidecar reads ok true with skipped true.
        if (!dbPath.isBlank()) sidecarBody.put("dbPath", dbPath);
        if (reload != null) sidecarBody.put("reload", reload);
        Map<String, Object> sidecarResult = sidecarBody.isEmpty()
            ? Map.of("ok", true, "skipped", true)
            : proxyPost(geoipBaseUrl + "/internal/admin/config", sidecarBody);

        // ok is true here whatever the remote outcome; a failed forward shows only as ok false
        // inside sidecar.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("serviceId", SERVICE_GEOIP);
        out.put("ok", true);
        out.put("requiresRestart", requiresRestart);
        out.put("sidecar", sidecarResult);
        return out;
    }

    /**
     * The incoming PATCH becomes a PUT with the config wrapped again, so {"enabled":true} is sent
     * as {"config":{"enabled":true}}.
     */
    private Map<String, Object> proxyPatchConfig(String baseUrl, Map<String, Object> config) {
        return proxyPut(baseUrl + "/internal/admin/config", Map.of("config", config));
    }

    /**
     * A new RestTemplate is made per call; with its default error handling a 4xx or 5xx reply
     * throws, so refused connections and error statuses both return the state DOWN map, and a
     * reply without a body returns an empty map.
     */
    private Map<String, Object> proxyGet(String url) {
        try {
            HttpEntity<Void> entity = new HttpEntity<>(adminHeaders());
            ResponseEntity<Map> response = new RestTemplate().exchange(URI.create(url), HttpMethod.GET, entity, Map.class);
            Map<String, Object> body = response.getBody();
            return body == null ? Map.of() : body;
        } catch (Exception ex) {
            return Map.of("state", "DOWN", "error", ex.getMessage());
        }
    }

    /**
     * A null body is sent as an empty JSON object, a reply without a body counts as ok true, and
     * any failure returns ok false with the exception message.
     */
    private Map<String, Object> proxyPost(String url, Map<String, Object> body) {
        try {
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(body == null ? Map.of() : body, adminHeaders());
            ResponseEntity<Map> response = new RestTemplate().exchange(URI.create(url), HttpMethod.POST, entity, Map.class);
            Map<String, Object> responseBody = response.getBody();
            return responseBody == null ? Map.of("ok", true) : responseBody;
        } catch (Exception ex) {
            return Map.of("ok", false, "error", ex.getMessage());
        }
    }

    /**
     * PUT counterpart of proxyPost with the same null-body and failure handling; only
     * proxyPatchConfig uses it.
     */
    private Map<String, Object> proxyPut(String url, Map<String, Object> body) {
        try {
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(body == null ? Map.of() : body, adminHeaders());
            ResponseEntity<Map> response = new RestTemplate().exchange(URI.create(url), HttpMethod.PUT, entity, Map.class);
            Map<String, Object> responseBody = response.getBody();
            return responseBody == null ? Map.of("ok", true) : responseBody;
        } catch (Exception ex) {
            return Map.of("ok", false, "error", ex.getMessage());
        }
    }

    /**
     * Every proxy call sends a JSON content type; the token header is added only when the property
     * holds non-blank text.
     */
    private HttpHeaders adminHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (internalToken != null && !internalToken.isBlank()) {
            headers.set("X-Internal-Admin-Token", internalToken);
        }
        return headers;
    }

    /**
     * Expects the request attribute "claims" to hold a Claims object; no attribute or no typ claim
     * means not an admin, and typ is compared ignoring case, so "admin" also passes.
     */
    private boolean isAdmin(HttpServletRequest request) {
        Claims claims = (Claims) request.getAttribute("claims");
        if (claims == null) return false;
        String typ = claims.get("typ", String.class);
        return "ADMIN".equalsIgnoreCase(typ);
    }

    /**
     * Plain text body, shared by all four handlers when the admin check fails.
     */
    private ResponseEntity<String> unauthorizedResponse() {
        return ResponseEntity.status(401).body("Unauthorized access");
    }

    /**
     * Used only for log lines: prefers a non-blank username claim, then a non-blank subject, else
     * "unknown".
     */
    private static String actor(HttpServletRequest request) {
        Claims claims = (Claims) request.getAttribute("claims");
        if (claims == null) return "unknown";
        String username = claims.get("username", String.class);
        if (username != null && !username.isBlank()) return username;
        String sub = claims.getSubject();
        return sub != null && !sub.isBlank() ? sub : "unknown";
    }

    /**
     * Copies the map so masking never changes the payload that was forwarded; only top-level token
     * and apiKey are replaced, and nested maps are logged as they are.
     */
    private static Map<String, Object> safePayload(Map<String, Object> payload) {
        if (payload == null) return Map.of();
        Map<String, Object> out = new LinkedHashMap<>(payload);
        if (out.containsKey("token")) out.put("token", "***");
        if (out.containsKey("apiKey")) out.put("apiKey", "***");
        return out;
    }

    /**
     * When "config" holds a map, only its String-keyed entries are kept and all other top-level
     * keys are dropped: {"config":{"enabled":true},"note":"x"} gives {"enabled":true}. Otherwise
     * the body itself is returned.
     */
    private static Map<String, Object> nestedConfig(Map<String, Object> body) {
        Object nested = body.get("config");
        if (nested instanceof Map<?, ?> nestedMap) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : nestedMap.entrySet()) {
                if (entry.getKey() instanceof String key) {
                    out.put(key, entry.getValue());
                }
            }
            return out;
        }
        return body;
    }

    /**
     * Read-modify-write: existing keys are kept and only the given key is set. A read or write
     * failure surfaces as a RuntimeException from the PATCH handler.
     */
    private void updatePropertiesFile(String key, String value) {
        Path path = Path.of(externalPropertiesPath);
        Properties properties = new Properties();
        // A missing file starts from empty properties, so the first write creates a file holding
        // just this key.
        if (Files.exists(path)) {
            try {
                ExternalPropertiesStore.loadInto(properties, path);
            } catch (IOException e) {
                throw new RuntimeException("Failed to read configuration file", e);
            }
        }
        // Replaces any earlier value for this key and leaves the other loaded keys as they were.
        properties.setProperty(key, value);
        try {
            Path parentDir = path.getParent();
            if (parentDir != null) {
                // Creates missing parent directories first so the stream below can open the file.
                Files.createDirectories(parentDir);
            }
            // Opened to truncate: Properties.store writes every key again with a header comment
            // and a timestamp line, and comments from the previous file are not kept.
            try (OutputStream out = new FileOutputStream(externalPropertiesPath, false)) {
                properties.store(out, "Layers infra config — managed by Godmode");
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to update configuration file", e);
        }
    }

    /**
     * Never returns null: non-strings, including numbers and null, become "", which is why callers
     * test isBlank.
     */
    private static String asString(Object value) {
        if (value instanceof String s) return s.trim();
        return "";
    }

    /**
     * Three states: null when the value is absent or neither Boolean nor String, so callers can
     * tell "not given" apart from false.
     */
    private static Boolean asBoolean(Object value) {
        if (value instanceof Boolean b) return b;
        if (value instanceof String s) return Boolean.parseBoolean(s.trim());
        return null;
    }
}
